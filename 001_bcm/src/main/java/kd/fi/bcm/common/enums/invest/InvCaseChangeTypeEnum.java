/*
 * Lists the organisation change types used by investment cases. The first four take their index
 * and label from OrgBizChangeTypeEnum, so they stay equal to the general change types. The last
 * two add their own indexes, "21" and "22".
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
* @description:
* 组织业务变动类型枚举: 公司
 */
public enum InvCaseChangeTypeEnum {
	NOTCONTROLNEW(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue(),OrgBizChangeTypeEnum.mergerNewlyAdded.getBridge()),
	CONTROLNEW(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue(),OrgBizChangeTypeEnum.sameControlNewlyAdded.getBridge()),
	CONTROLDEAL(OrgBizChangeTypeEnum.sameControlDisposal.getValue(),OrgBizChangeTypeEnum.sameControlDisposal.getBridge()),
	NOTCONTROLDEAL(OrgBizChangeTypeEnum.liquidationDisposal.getValue(),OrgBizChangeTypeEnum.liquidationDisposal.getBridge()),
	DEALPARENT("21",new MultiLangEnumBridge("同控处置的共同父级","InvCaseChangeTypeEnum_0","fi-bcm-common")),
	NEWPARENT("22",new MultiLangEnumBridge("同控新增的共同父级","InvCaseChangeTypeEnum_1","fi-bcm-common"));

	private String index;
	private MultiLangEnumBridge bridge;

	InvCaseChangeTypeEnum(String index, MultiLangEnumBridge bridge) {
		this.index = index;
		this.bridge = bridge;
	}

	public String getIndex() {
		return index;
	}

	public String getText() { return bridge.loadKDString(); }

	/**
	 * Compares each constant's index to the argument. An unknown or null index returns null.
	 */
	public static InvCaseChangeTypeEnum getByChangeType(String index) {
		for (InvCaseChangeTypeEnum value : values()) {
			if (value.getIndex().equals(index)) {
				return value;
			}
		}
		return null;
	}
}
