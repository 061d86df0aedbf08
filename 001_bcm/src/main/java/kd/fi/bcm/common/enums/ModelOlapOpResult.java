/*
 * Lists the outcomes of a model OLAP operation, each with a multilingual label and a string code;
 * the codes are not sequential, and BEGIN is "6".
 */
package kd.fi.bcm.common.enums;

public enum ModelOlapOpResult {
	SUCCESS(new MultiLangEnumBridge("成功", "ModelOlapOpResult_0", "fi-bcm-common"), "1"),
    FAIL(new MultiLangEnumBridge("失败", "ModelOlapOpResult_1", "fi-bcm-common"), "0"),
    INTERRUPT(new MultiLangEnumBridge("中断", "ModelOlapOpResult_2", "fi-bcm-common"), "2"),
    BEGIN(new MultiLangEnumBridge("开始", "ModelOlapOpResult_3", "fi-bcm-common"), "6");

    private MultiLangEnumBridge bridge;
    public final String index;

    ModelOlapOpResult(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    /**
     * The label is fetched from the bridge on every call rather than stored as text.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
