/*
 * Defines the types a dimension member can have. Each constant pairs a multilingual label bridge
 * with an integer index, read through getIndex and getName.
 */
package kd.fi.bcm.common.enums.dimension;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DimMemTypeEnum {
    SYSMEM(new MultiLangEnumBridge("系统预置成员", "DimMemTypeEnum_0", "fi-bcm-common"), 1) //系统结构预置成员
    , UNSYSMEM(new MultiLangEnumBridge("非系统预置成员", "DimMemTypeEnum_1", "fi-bcm-common"), 0)
    , IMPORTMEM(new MultiLangEnumBridge("引入成员", "DimMemTypeEnum_2", "fi-bcm-common"), 2) //系统结构引入成员
    , SHAREMEM(new MultiLangEnumBridge("共享成员", "DimMemTypeEnum_3", "fi-bcm-common"), 4)  // 共享
    , FLOATMEM(new MultiLangEnumBridge("浮动新增", "DimMemTypeEnum_4", "fi-bcm-common"), 5)
    , INTEGRATION(new MultiLangEnumBridge("集成新增","DimMemTypeEnum_6", "fi-bcm-common"), 6)
    , ORGSEQMEMBER(new MultiLangEnumBridge("组织拼接序号成员", "DimMemTypeEnum_7", "fi-bcm-common"), 7) // 组织维组织拼接序号
    , CURBYORGMEM(new MultiLangEnumBridge("通过组织引入的币别", "DimMemTypeEnum_5", "fi-bcm-common"), 9)
    , INTERFACE(new MultiLangEnumBridge("接口新增","DimMemTypeEnum_10", "fi-bcm-common"), 10);

    private String name;
    private int index;
    private MultiLangEnumBridge bridge;

    /**
     * The index comes from the second constructor argument, not from ordinal(), so position and
     * index differ; for example UNSYSMEM is declared second but has index 0, and CURBYORGMEM has
     * 9.
     */
    DimMemTypeEnum(MultiLangEnumBridge bridge, int index) {
        this.bridge = bridge;
        this.index = index;
    }

    /**
     * The text is fetched from the bridge on every call, so it reflects whatever the bridge yields
     * at that moment.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public int getIndex() {
        return index;
    }
}
