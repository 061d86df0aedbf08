/*
 * A read-only variant of LoadDynamicModel: reads work as in the parent, and set discards every
 * write.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 只读模型：忽略对属性的修改
 */
public class LoadFromCacheDynamicModel extends LoadDynamicModel {
    public LoadFromCacheDynamicModel(String algoKey, DynamicObject data) {
        super(algoKey, data);
    }

    @Override
    public void set(String propertyName, Object value) {

    }
}
