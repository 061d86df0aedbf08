// Stand-in for the host platform's save service: writes data objects (and their entries) to the one
// store, new ones with a new id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.EntityStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        return EntityStore.save(objects);
    }

    public static Object[] save(DynamicObject[] objects, OperateOption option) {
        return EntityStore.save(objects);
    }

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        return EntityStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        EntityStore.save(objects);
    }

    public static void update(DynamicObject[] objects, OperateOption option) {
        EntityStore.save(objects);
    }

    public static void update(DynamicObject object) {
        EntityStore.save(new Object[]{object});
    }

    /** The stand-in keeps no cache of data objects: every read goes to the store. */
    public static void clearDataEntityCache(String entity) {
    }
}
