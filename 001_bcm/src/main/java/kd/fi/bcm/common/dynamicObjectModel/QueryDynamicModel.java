/*
 * Reads work as in LoadDynamicModel, except that both reference getters always return null and
 * never convert the stored value.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryDynamicModel extends LoadDynamicModel {
    public QueryDynamicModel(DynamicObject data) {
        super(data);
    }

    public QueryDynamicModel(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }

    @Override
    public DynamicObject getDynamicObject(String propertyName) {
        return null;
    }

    @Override
    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return null;
    }
}
