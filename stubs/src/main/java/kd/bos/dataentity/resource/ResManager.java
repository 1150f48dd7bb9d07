// Stands in for the host platform: the resource manager for localized texts.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        // Ignores the resource key and project; the platform looks the text up by key.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
