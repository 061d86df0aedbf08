/*
 * Inspects entity metadata.
 */
package kd.fi.bcm.common.util;

import kd.bos.entity.EntityMetadataCache;

/**
 * 实体元数据
 */
public class DataEntityUtils {

    private DataEntityUtils() {
    }

    /**
     * 实体是否有存储类型字段（有共享成员的成员树）
     */
    public static boolean isIncludeShareField(String entityNumber) {
        // True exactly when the entity's type declares a storagetype property.
        return EntityMetadataCache.getDataEntityType(entityNumber).findProperty("storagetype") != null;
    }
}
