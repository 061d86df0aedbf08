// Stand-in for the host platform's bill entity type: an entity type with a display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        // Gives the entity's name here, where the platform gives the display name set in the
        // entity's metadata.
        return new LocaleString(getName());
    }
}
