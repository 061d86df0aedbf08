// Stand-in for the host platform's base data entity type; the stand-in's schema entities are all
// of this type.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The fields of the entity by name. */
    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }
}
