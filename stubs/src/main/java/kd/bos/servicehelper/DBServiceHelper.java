// Stand-in for the host platform's id service: ids from the one store's sequence.
package kd.bos.servicehelper;

import kd.bos.db.DataStore;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(DataStore.nextId(), 36).toUpperCase();
    }
}
