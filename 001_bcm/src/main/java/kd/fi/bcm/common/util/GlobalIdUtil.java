/*
 * Generates global ids through DBServiceHelper, singly or in batches.
 */
package kd.fi.bcm.common.util;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 全局主键生成
 */
public class GlobalIdUtil {

    private GlobalIdUtil() {
    }

    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return DBServiceHelper.genLongIds("", count);
    }

    public static String genStringId() {
        return DBServiceHelper.genStringId();
    }

    public static String[] genStringIds(int count) {
        // One service call per id; count 0 gives an empty array and a negative count throws
        // NegativeArraySizeException.
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
