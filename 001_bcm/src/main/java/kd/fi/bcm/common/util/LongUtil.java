/*
 * Converts values to longs, where null or blank text becomes 0 and non-numeric text throws
 * NumberFormatException from Long parsing.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.fi.bcm.fel.common.StringUtils;

public class LongUtil {

    private LongUtil() {
    }

    public static Long toLong(Object obj) {
        if (obj == null)  return 0L;
        return toLong(obj.toString());
    }

    private static Long toLong(String str){
        if(StringUtils.isBlank(str)) return 0L;
        return Long.valueOf(str);
    }

    /**
     * Null or empty input yields a new empty list, and each blank element maps to 0.
     */
    public static List<Long> toLongList(Collection<String> list) {
        List<Long> result = new ArrayList<>();
        if(list == null || list.size() <= 0){
            return result;
        }
        list.forEach(id -> result.add(toLong(id)));
        return result;
    }

    /**
     * True only for a non-null value whose long is non-zero. Objects that are not Long are parsed
     * from toString, so Integer 5 gives true and "abc" throws.
     */
    public static boolean isvalidLong(Object obj){
        if(Objects.isNull(obj)){
            return false;
        }
        long temp;
        if(obj instanceof Long){
            temp = (Long) obj;
        }else {
            temp = Long.parseLong(obj.toString());
        }
        return temp != 0L;
    }

}
