// Stand-in for the host platform's data writer: saves and deletes rows of an entity or of an entry.
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        return EntityStore.save(objects);
    }

    public static void update(DynamicObjectType type, Object[] objects) {
        EntityStore.save(objects);
    }

    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return EntityStore.deleteByIds(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }
}
