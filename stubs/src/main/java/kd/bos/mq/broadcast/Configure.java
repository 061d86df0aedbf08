// Stand-in for the host platform's broadcast configuration: the apps that take broadcasts, from
// the system property mq.broadcast.appids (comma separated; "bcm" when not set).
package kd.bos.mq.broadcast;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Configure {

    private Configure() {
    }

    public static Set<String> getSupportBroadcastAppids() {
        return new LinkedHashSet<>(Arrays.asList(System.getProperty("mq.broadcast.appids", "bcm").trim().split("\\s*,\\s*")));
    }
}
