// Stands in for the host platform: date helpers.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {
    public static Date now() {
        return new Date();
    }
}
