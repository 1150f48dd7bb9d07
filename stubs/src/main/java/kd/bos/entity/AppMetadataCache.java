// Stands in for the host platform: the cache of app metadata.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
