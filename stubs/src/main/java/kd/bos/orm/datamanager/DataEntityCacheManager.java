// Stand-in for the platform's cache of loaded entity rows of one entity.
package kd.bos.orm.datamanager;

import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The cache of loaded rows of one entity. The stand-in reads every load from the store, so
 * dropping rows from the cache drops the entity's cache as a whole.
 */
public class DataEntityCacheManager {

    private final String entity;

    public DataEntityCacheManager(String entity) {
        this.entity = entity;
    }

    public void removeByPrimaryKey(Object... pks) {
        SaveServiceHelper.clearDataEntityCache(entity);
    }
}
