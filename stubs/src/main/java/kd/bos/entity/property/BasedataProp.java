// Stand-in for the host platform's base data reference property of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String column, String refEntity) {
        super(name, Kind.REF, column, refEntity);
    }

    /** The entity referred to. */
    public String getBaseEntityId() {
        return getRefEntity();
    }
}
