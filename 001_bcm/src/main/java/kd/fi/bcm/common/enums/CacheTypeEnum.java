/*
 * Lists the cache regions; RegionLocalCache names its memory cache after each constant's name().
 */
package kd.fi.bcm.common.enums;

/**
 * Regions of the local caches.
 */
public enum CacheTypeEnum {
    CommonCache("common"),
    DimMemberCache("dimmember"),
    TemplateModelReadCache("templatemodel"),
    BizStatusCache("bizstatus"),
    TemporaryCache("temporary");

    private final String region;

    CacheTypeEnum(String region) {
        this.region = region;
    }
}
