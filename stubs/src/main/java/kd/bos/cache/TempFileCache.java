// Stands in for the host platform: the temporary file cache that hands out download URLs.
package kd.bos.cache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TempFileCache {
    public static String saveAsUrl(String name, byte[] data) {
        try {
            Path base = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "fea-temp"));
            Path file = Files.createTempDirectory(base, "f").resolve(name);
            Files.write(file, data);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }
}
