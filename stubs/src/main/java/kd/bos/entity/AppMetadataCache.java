// Stand-in for the host platform's application metadata: every application number names an
// application of the same id.
package kd.bos.entity;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
