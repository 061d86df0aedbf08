// Stand-in for the host platform's ORM entry point: new data objects of an entity and new ids.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.EntityMetadataCache;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public long genLongId(String entity) {
        return DataStore.nextId();
    }
}
