// Stands in for the host platform: the file service (an in-memory store).
package kd.bos.fileservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    public static void upload(String path, byte[] data) {
        FILES.put(path, data.clone());
    }

    public static byte[] download(String path) {
        byte[] data = FILES.get(path);
        return data == null ? null : data.clone();
    }
}
