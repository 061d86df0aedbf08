/*
 * Defines the three outcomes of a batch check: all succeeded, all failed, or mixed. Each outcome
 * carries a multilingual label bridge and a string index.
 */
package kd.fi.bcm.common.enums.report;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum CheckResultEnum {
    SUCCESS(new MultiLangEnumBridge("全部成功","CheckResultEnum_99", "fi-bcm-common"), "1"), // 成功

    FAIL(new MultiLangEnumBridge("全部失败","CheckResultEnum_100", "fi-bcm-common"), "2"), // 失败

    OTHER(new MultiLangEnumBridge("部分成功，部分失败","CheckResultEnum_101", "fi-bcm-common"), "3"); // 其它

    private MultiLangEnumBridge bridge;
    /**
     * The public index codes "1", "2" and "3" correspond to SUCCESS, FAIL and OTHER.
     */
    public final String index;

    private CheckResultEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }
}
