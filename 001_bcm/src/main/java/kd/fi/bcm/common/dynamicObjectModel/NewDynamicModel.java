/*
 * Creates a fresh DynamicObject for the named entity and wraps it. The algo key defaults to the
 * entity name.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NewDynamicModel extends LoadDynamicModel {
    public NewDynamicModel(String entityName) {
        this(entityName, entityName);
    }

    public NewDynamicModel(String algoKey, String entityName) {
        super(algoKey, BusinessDataServiceHelper.newDynamicObject(entityName));
    }

    @Override
    public void set(String propertyName, Object value) {
        // A DynamicObject value is stored as its "id" property, so the field gets the key rather
        // than the object.
        if (value instanceof DynamicObject) {
            super.set(propertyName, ((DynamicObject) value).get("id"));
        } else {
            super.set(propertyName, value);
        }
    }
}
