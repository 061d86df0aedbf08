/*
 * Lists the messages that merge-control processing reports when it skips an organization, fails a
 * step or shows a flow status. Each constant pairs a code with a bridge holding the default
 * Chinese text, a resource key and the project name. getText resolves the text through that bridge
 * and leaves any format placeholders unfilled, so callers format it themselves, e.g.
 * String.format(NONE_PERM.getText(), orgName).
 */
package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum MergeMessage {
    /**
     * Placeholder count varies by constant: texts with "%s" take one argument, texts with "%1$s"
     * and "%2$s" take two, and some, like this one, take none.
     */
    EMPTY_DATA("", new MultiLangEnumBridge("无可处理的数据", "MergeMessage_0", "fi-bcm-business")),
    NONE_PERM("", new MultiLangEnumBridge("%s被跳过处理：无该组织操作权限", "MergeMessage_1", "fi-bcm-business")),
    HAS_ARCHIVE("", new MultiLangEnumBridge("%s被跳过处理：组织已归档", "MergeMessage_2", "fi-bcm-business")),
    HAS_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：默认币流程已提交", "MergeMessage_3", "fi-bcm-business")),
    NOT_CALC("", new MultiLangEnumBridge("%s被跳过处理：计算未完成", "MergeMessage_4", "fi-bcm-business")),
    NOT_SETTLE("", new MultiLangEnumBridge("%s被跳过处理：总账未结账", "MergeMessage_5", "fi-bcm-business")),
    MUST_HIGN("", new MultiLangEnumBridge("%s被跳过处理：请求的审批环节必须高于已审批环节", "MergeMessage_6", "fi-bcm-business")),
    /**
     * Positional placeholders let a translated text reorder its two arguments without changing the
     * caller's argument order.
     */
    CANT_HIGN("", new MultiLangEnumBridge("%1$s被跳过处理：请求的审批环节不能高于下级组织%2$s", "MergeMessage_7", "fi-bcm-business")),
    CANT_LOW("", new MultiLangEnumBridge("%1$s被跳过处理：请求的审批环节不能低于上级组织%2$s", "MergeMessage_17", "fi-bcm-business")),
    HAS_PCCOMMIT("", new MultiLangEnumBridge("%1$s被跳过处理：组织%2$s下折算币已提交", "MergeMessage_8", "fi-bcm-business")),
    HAS_PROCESSING("", new MultiLangEnumBridge("%s被跳过处理：流程状态为处理中", "MergeMessage_9", "fi-bcm-business")),
    NOT_CONVERT("", new MultiLangEnumBridge("%s被跳过处理：折算未完成", "MergeMessage_10", "fi-bcm-business")),
    NOT_SUBMIT("", new MultiLangEnumBridge("%s被跳过处理：默认币流程未提交", "MergeMessage_11", "fi-bcm-business")),
    NOT_ARCHIVE("", new MultiLangEnumBridge("%s被跳过处理：组织未归档", "MergeMessage_12", "fi-bcm-business")),
    NONE_TASK("", new MultiLangEnumBridge("%s被跳过处理：无可处理的流程任务", "MergeMessage_13", "fi-bcm-business")),
    /**
     * ONLY_ONE, SKIP_SUBMIT, SKIP_ARCHIVE and NONE_STEP have no placeholder, so String.format
     * ignores any extra arguments passed with them.
     */
    ONLY_ONE("", new MultiLangEnumBridge("处理失败：非明细组织只能选一条", "MergeMessage_14", "fi-bcm-business")),
    SKIP_SUBMIT("", new MultiLangEnumBridge("处理失败：所属组织默认币流程未提交，所有数据不做处理", "MergeMessage_15", "fi-bcm-business")),
    SKIP_ARCHIVE("", new MultiLangEnumBridge("处理失败：所属组织默认币流程未归档，所有数据不做处理", "MergeMessage_16", "fi-bcm-business")),
    PARENT_HASSUBMIT("", new MultiLangEnumBridge("%1$s处理失败:上级组织%2$s默认币流程已提交", "MergeMessage_18", "fi-bcm-business")),
    /**
     * TIP_SCHEMA takes one argument and is a tip, not a skip or failure reason.
     */
    TIP_SCHEMA("",
            new MultiLangEnumBridge("切换到视图[%s]", "MergeMessage_20", "fi-bcm-business")),
    /**
     * The three FLOW_ constants are plain status labels with no placeholders.
     */
    FLOW_PENDING("", new MultiLangEnumBridge("待处理", "MergeMessage_21", "fi-bcm-business")), //待处理
    FLOW_UNDONE("", new MultiLangEnumBridge("处理中", "MergeMessage_22", "fi-bcm-business")), //处理中
    FLOW_SUBMIT("", new MultiLangEnumBridge("已提交", "MergeMessage_23", "fi-bcm-business")), //已提交
    /**
     * NOT_CHECKUP is the only constant whose code is not empty.
     */
    NOT_CHECKUP("005", new MultiLangEnumBridge("%s处理失败：勾稽检查不通过", "MergeMessage_24", "fi-bcm-business")),
    NONE_STEP("", new MultiLangEnumBridge("处理失败：审批环节不存在", "MergeMessage_25", "fi-bcm-business")),
    HAS_PCNOTCOMMIT("", new MultiLangEnumBridge("%1$s跳过处理：下级组织%2$s折算币流程未提交", "MergeMessage_26", "fi-bcm-business")),
    ROOT_CANTPC("", new MultiLangEnumBridge("%1$s被跳过处理：根节点无需处理折算币", "MergeMessage_27", "fi-bcm-business")),
    SKIP_NONEPC("", new MultiLangEnumBridge("%1$s被跳过处理：不涉及折算", "MergeMessage_28", "fi-bcm-business")),
    NONE_PARENTPERM("", new MultiLangEnumBridge("%s被跳过处理：无当前组织或者父级组织读写权限", "MergeMessage_29", "fi-bcm-business")),
    NO_CHECKSTATUS("", new MultiLangEnumBridge("%s被跳过处理：对账状态未确认", "MergeMessage_30", "fi-bcm-business")),
    HAS_CHECKED("", new MultiLangEnumBridge("%s被跳过处理：对账状态已确认", "MergeMessage_41", "fi-bcm-business")),
    NO_ORGPERM("", new MultiLangEnumBridge("存在无读写权限的组织[%s]，取消处理", "MergeMessage_31", "fi-bcm-business")),
    PARENT_NOTVERSIONED("", new MultiLangEnumBridge("上级“%s”未版本化，下级不能处理", "MergeMessage_32", "fi-bcm-business")),
    CHILD_NOTVERSIONED("", new MultiLangEnumBridge("下级“%s”已版本化，上级不能撤销", "MergeMessage_33", "fi-bcm-business")),
    ONLY_VERSIONED("", new MultiLangEnumBridge("只有版本化情景才支持此操作", "MergeMessage_34", "fi-bcm-business")),
    CHK_CHECKING("", new MultiLangEnumBridge("%s被跳过处理：正在执行勾稽检查，不能提交流程", "MergeMessage_40", "fi-bcm-business")),
    HAS_VERSIONED("", new MultiLangEnumBridge("%s被跳过处理：已版本化无需处理", "MergeMessage_36", "fi-bcm-business")),
    NOT_VERSIONED("", new MultiLangEnumBridge("%s被跳过处理：未版本化无需处理", "MergeMessage_37", "fi-bcm-business")),
    NONE_WRITEPERM("", new MultiLangEnumBridge("%s被跳过处理：无当前组织读写权限", "MergeMessage_38", "fi-bcm-business")),
    NOT_OPENPERIOD("", new MultiLangEnumBridge("%s被跳过处理：数据期间未打开", "MergeMessage_39", "fi-bcm-business"));
    /**
     * Every constant supplies a non-null code; all but NOT_CHECKUP pass the empty string.
     */
    private final String code;
    /**
     * Each constant uses its own resource key, though the key numbers do not follow declaration
     * order: MergeMessage_17 sits between _7 and _8.
     */
    private final MultiLangEnumBridge bridge;

    private MergeMessage(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Most constants return "", so this value cannot tell them apart; compare the enum constants
     * themselves instead.
     */
    public String getCode() {
        return code;
    }

    /**
     * The text is loaded anew through loadKDString on each call rather than cached in the enum.
     */
    public String getText() {
        return bridge.loadKDString();
    }


}
