package kd.fi.bcm.business.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;

/**
 * 多维数据库工具
 */
public class OlapUtils {

    private OlapUtils() {
    }

    /**
     * The factor a child adds to its parent with, from the member's aggregation operator: 1 adds,
     * -1 subtracts, 0 leaves the child out of the parent.
     */
    public static AggFactorMetadataItem createAggFactorMetadataItem(String member, Integer aggOprt) {
        // A null operator is taken as 1, so the child adds to its parent.
        return new AggFactorMetadataItem(member, aggOprt == null ? 1 : aggOprt);
    }
}
