/*
 * Lists the shareholding ratio types used in investment calculations. Each type has a localized
 * name and a string number from "0" to "10", and the only public lookup turns a stored number into
 * its display name.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 
* @description: 
* 持股类型
 */
public enum HolderTypeEnum {
	equivalentAdd(new MultiLangEnumBridge("确定等效持股比例（加法）","HolderTypeEnum_0","fi-bcm-common"),"0"),
	littleAdd(new MultiLangEnumBridge("少数股东持股比例（加法）","HolderTypeEnum_1","fi-bcm-common"),"1"),
	direct(new MultiLangEnumBridge("直接持股比例","HolderTypeEnum_2","fi-bcm-common"),"2"),
	equivalentMulti(new MultiLangEnumBridge("确定等效持股比例（乘法）","HolderTypeEnum_3","fi-bcm-common"),"3"),
	littleMulti(new MultiLangEnumBridge("少数股东持股比例（乘法）","HolderTypeEnum_4","fi-bcm-common"),"4"),
	little(new MultiLangEnumBridge("少数股东持股比例","HolderTypeEnum_5","fi-bcm-common"),"5"),
	PeriodEndScale(new MultiLangEnumBridge("确定期末股比","HolderTypeEnum_6","fi-bcm-common"),"6"),
	ChangeScale(new MultiLangEnumBridge("确定变动股比","HolderTypeEnum_7","fi-bcm-common"),"7"),
	PeriodBeginScale(new MultiLangEnumBridge("确定期初股比","HolderTypeEnum_8","fi-bcm-common"),"8"),
	UniteScale(new MultiLangEnumBridge("联合持股比例","HolderTypeEnum_9","fi-bcm-common"),"9"),
	DefindScale(new MultiLangEnumBridge("持股比例","HolderTypeEnum_10","fi-bcm-common"),"10");

	/**
	 * The fields have package access, not private, so other code in this package can read them
	 * directly.
	 */
	MultiLangEnumBridge name;
	String number;

	HolderTypeEnum(MultiLangEnumBridge bridge, String number) {
		this.name = bridge;
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name.loadKDString();
	}

	/**
	 * Returns null instead of failing when the number matches no type, so callers must handle a
	 * missing name.
	 */
	public static String getNameByNumber(String number){
		HolderTypeEnum e = getEnumByNumber(number);
		return e == null ? null : e.getName();
	}

	private static HolderTypeEnum getEnumByNumber(String number){
		// Objects.equals lets a null number pass without an exception. No constant has a null
		// number, so that case ends in null.
		Optional<HolderTypeEnum> first = Stream.of(values()).filter(e -> Objects.equals(number, e.getNumber())).findFirst();
		return first.orElse(null);
	}
}
