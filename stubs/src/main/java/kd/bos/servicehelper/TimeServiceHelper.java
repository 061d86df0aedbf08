// Stand-in for the host platform's time service: the machine's clock.
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.Date;

public class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    public static Timestamp getTimeStamp() {
        return new Timestamp(System.currentTimeMillis());
    }
}
