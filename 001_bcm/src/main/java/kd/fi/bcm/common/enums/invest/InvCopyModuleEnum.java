/*
 * Names the modules that can be copied from consolidation information. Each module links a lookup
 * key, a localized label, the entity to copy and the value stored in the document. getModuleEnumBy
 * turns a key string back into a module and fails hard on an unknown key.
 */
package kd.fi.bcm.common.enums.invest;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 合并信息复制模块
 */
public enum InvCopyModuleEnum {

    MERGE_NODE("mergenode", new MultiLangEnumBridge("合并节点信息", "InvCopyModuleEnum_1", "fi-bcm-common"), "bcm_mergesetentity", "0"),
    MERGE_STRUCT("mergestruct", new MultiLangEnumBridge("合并架构信息", "InvCopyModuleEnum_2", "fi-bcm-common"), "bcm_mergestructinfo", "1"),
    INVEST_REF("investref", new MultiLangEnumBridge("静态股比信息", "InvCopyModuleEnum_3", "fi-bcm-common"), "bcm_invrelation", "2"),
    DYNAMICTYPE_REF("dynamictype", new MultiLangEnumBridge("动态股比信息", "InvCopyModuleEnum_4", "fi-bcm-common"), "bcm_dynamicstockratio", "3"),
    /**
     * COPY_ALL_STRUCT targets the same entity as MERGE_STRUCT, so entityName does not pick out a
     * single module; type and mappingStr do.
     */
    COPY_ALL_STRUCT("copyallstruct", new MultiLangEnumBridge("全量架构复制", "InvCopyModuleEnum_5", "fi-bcm-common"), "bcm_mergestructinfo", "4");

    private String type;
    private String entityName;
    private MultiLangEnumBridge bridge;
    private String mappingStr;//单据中实际保存内容

    InvCopyModuleEnum(String type, MultiLangEnumBridge bridge, String entityName, String mappingStr) {
        this.type = type;
        this.bridge = bridge;
        this.entityName = entityName;
        this.mappingStr = mappingStr;
    }

    public String type() {
        return this.type;
    }


    public String getMappingStr() {
        return mappingStr;
    }

    public String text() {
        return this.bridge.loadKDString();
    }

    public String entityName() {
        return this.entityName;
    }

    /**
     * Unlike the lookups in the other enums, this one throws KDBizException on an unknown key, and
     * a null key throws NullPointerException because equals is called on the argument.
     */
    public static InvCopyModuleEnum getModuleEnumBy(String s) {
        InvCopyModuleEnum[] invCopyModuleEnums = InvCopyModuleEnum.values();
        for (InvCopyModuleEnum module : invCopyModuleEnums) {
            if (s.equals(module.type())) {
                return module;
            }
        }
        throw new KDBizException("error copy module: " + s);
    }

}
