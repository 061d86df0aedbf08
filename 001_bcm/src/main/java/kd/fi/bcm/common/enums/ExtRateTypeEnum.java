/*
 * Pairs each exchange-rate option with a fixed, non-localized display name and a string code: "1",
 * "2", "0" or "4".
 */
package kd.fi.bcm.common.enums;

public enum ExtRateTypeEnum {

	DEFAULT("期末汇率","1"),
	CUR("平均汇率","2"),
	NUM("不折算","0"),
	ONE("汇率为1","4");
	public final String name;
	public final String index;
	
	private ExtRateTypeEnum(String name,String index) {
		this.name=name;
		this.index=index;
	}
	
	public String getOIndex() {
		return index;
	}
	
	public String getName() {
		return name;
	}

}
