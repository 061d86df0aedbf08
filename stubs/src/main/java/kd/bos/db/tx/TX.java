// Stand-in for the host platform's transactions: required joins the thread's open transaction or
// begins one; requiresNew begins one on a connection of its own until it closes.
package kd.bos.db.tx;

import kd.bos.db.DataStore;

public class TX {

    private TX() {
    }

    public static TXHandle required() {
        return DataStore.begin(false);
    }

    public static TXHandle required(String key) {
        return required();
    }

    public static TXHandle requiresNew() {
        return DataStore.begin(true);
    }

    public static TXHandle requiresNew(String key) {
        return requiresNew();
    }

    public static TXHandle notSupported() {
        return DataStore.begin(true);
    }
}
