// Stand-in for the host platform's delete service: removes rows (with their entries) from the store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, filters);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return EntityStore.deleteByIds(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }
}
