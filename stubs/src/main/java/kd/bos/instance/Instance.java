// Stand-in for the host platform's instance information: which apps this node serves. The system
// property bcm.appids (comma separated) names them; without it the node serves every app and the
// apps are not split.
package kd.bos.instance;

public class Instance {

    private Instance() {
    }

    public static String[] getAppIds() {
        String ids = System.getProperty("bcm.appids");
        return ids == null || ids.trim().isEmpty() ? null : ids.trim().split("\\s*,\\s*");
    }

    public static boolean isAppSplit() {
        return getAppIds() != null;
    }
}
