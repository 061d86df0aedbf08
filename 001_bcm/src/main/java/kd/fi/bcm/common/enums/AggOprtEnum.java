/*
 * Maps aggregation operators between three keys: the operator symbol held in name, the numeric
 * code "1" to "6" held in sign, and localized labels. Lookups scan values() in declaration order.
 * getAggOprtEnumByname matches the symbol and throws on a miss, getAggOprtEnumBynameNoThrow
 * matches it and returns null instead, and getAggOprtEnumBySign matches the code and throws.
 * Labels come from the private static helpers, once when the constants are constructed and again
 * on each getDescription or getMiniDesc call.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 
 * <li>功能描述：聚合算法 </li>
 */
public enum AggOprtEnum {
	
	ADD("+","1" , getADD(),getMiniADD()),
	
	SUBSTRACT("-", "2" , getSUBSTRACT(),getMiniSUBSTRACT()),
	
	MULTI("*", "3" , getMULTI(),getMiniMULTI()),
	
	DIVIDE("/", "4" , getDIVIDE(),getMiniDIVIDE()),

	SKIP("~","5",getSKIP(),getMiniSKIP()),
	
	NONE("^","6",getSKIP(),getMiniSKIP());

	/**
	 * Operator symbol such as "+" or "~", which the name lookups match; it is not the constant's
	 * Java name.
	 */
	public final String name;
	/**
	 * Numeric code kept as text, "1" for ADD through "6" for NONE; getAggOprtEnumBySign matches
	 * against it.
	 */
	public final String sign;
	public final String description;
	public final String desc;

	private AggOprtEnum(final String name, String sign, String description,String desc) {
		this.name = name;
		this.sign = sign;
		this.description = description;
		this.desc = desc;
	}

	public String getName() {
		return name;
	}
	
	
	public String getSign() {
		return sign;
	}
	
	/**
	 * Parses the text code, so MULTI's "3" gives 3.
	 */
	public int getIntSign() {
		return Integer.parseInt(sign); 
	}

	/**
	 * Switches on sign and loads the localized text again on every call, so the label follows the
	 * current language rather than the one captured in description at class initialization. The
	 * stored field is returned only for a code that no case matches.
	 */
	public String getDescription() {
		
		switch (sign) {
		case "1":
			return getADD();
		case "2":
			return getSUBSTRACT();
		case "3":
			return getMULTI();
		case "4":
			return getDIVIDE();
		case "5":
			return getSKIP();
		case "6":
			return getNONE();
		default:
			return this.description;
		}
		
	}
	
	public String getMiniDesc() {
		switch (sign) {
		case "1":
			return getMiniADD();
		case "2":
			return getMiniSUBSTRACT();
		case "3":
			return getMiniMULTI();
		case "4":
			return getMiniDIVIDE();
		case "5":
			return getMiniSKIP();
		case "6":
			return getNONE();
		default:
			return this.desc;
		}
	}

	/**
	 * 
	 * <li>功能描述：根据算法名称获取算法枚举</li>
	 */
	public static AggOprtEnum getAggOprtEnumByname(String name) {
		
		for (AggOprtEnum aggOprtEnum : AggOprtEnum.values()) {
			// A null name matches no constant here, so it reaches the exception below.
			if(aggOprtEnum.getName().equals(name)) {
				return aggOprtEnum;
			}
		}
		throw new RuntimeException(String.format(ResManager.loadKDString("不存在的聚合算法符号 : “%s”。", "AggOprtEnum_5", "fi-bcm-common", new Object[0]), name));
	}

	/**
	 * Uses the same scan as getAggOprtEnumByname but returns null instead of throwing, so callers
	 * must check the result for null.
	 */
	public static AggOprtEnum getAggOprtEnumBynameNoThrow(String name) {

		for (AggOprtEnum aggOprtEnum : AggOprtEnum.values()) {
			if(aggOprtEnum.getName().equals(name)) {
				return aggOprtEnum;
			}
		}
		return null;
	}
	
	/**
	 * 
	 * <li>功能描述：根据算法序号获取算法枚举</li>
	 */
	public static AggOprtEnum getAggOprtEnumBySign(String sign) {
		
		for (AggOprtEnum aggOprtEnum : AggOprtEnum.values()) {
			if(aggOprtEnum.getSign().equals(sign)) {
				return aggOprtEnum;
			}
		}
		throw new RuntimeException(String.format(ResManager.loadKDString("不存在的聚合算法符号 : “%s”。", "AggOprtEnum_5", "fi-bcm-common", new Object[0]), sign));
	}
	
	
	private static String getADD() {
		return ResManager.loadKDString("加（+）", "AggOprtEnum_6",
				"fi-bcm-common", new Object[0]);
	}
	
	/**
	 * The short labels are fixed full-width-bracketed symbols built without a resource lookup.
	 */
	private static String getMiniADD() {
		return "（+）";
	}
	
	private static String getSUBSTRACT() {
		return ResManager.loadKDString("减（-）", "AggOprtEnum_7",
				"fi-bcm-common", new Object[0]);
	}
	
	private static String getMiniSUBSTRACT() {
		return "（-）";
	}
	
	private static String getMULTI() {
		return ResManager.loadKDString("乘（*）", "AggOprtEnum_8",
				"fi-bcm-common", new Object[0]);
	}
	
	private static String getMiniMULTI() {
		return "（*）";
	}
	
	private static String getDIVIDE() {
		return ResManager.loadKDString("除（/）", "AggOprtEnum_9",
				"fi-bcm-common", new Object[0]);
	}
	
	private static String getMiniDIVIDE() {
		return "（/）";
	}
	
	private static String getSKIP() {
		return ResManager.loadKDString("忽略（~）", "AggOprtEnum_10",
				"fi-bcm-common", new Object[0]);
	}
	private static String getMiniSKIP() {
		return "（~）";
	}
	private static String getNONE() {
		return ResManager.loadKDString("不参与聚合", "AggOprtEnum_11",
				"fi-bcm-common", new Object[0]);
	}



}
