/*
 * Defines the comparison operators for data-integration filter conditions. Each operator carries a
 * numeric code, an SQL fragment template, a text key and a localized label. Callers resolve an
 * operator by code or by text key, and then ask how many operand values it needs before they build
 * the fragment from its sign.
 */
package kd.fi.bcm.common.enums.integration.di;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DiConditionEnum {

	/**
	 * In each sign, "?" marks a bound parameter, and IN and NOT_IN use "%s" so that a list of
	 * placeholders can be formatted in.
	 */
	EQUALS("1", "=?", "equal", new MultiLangEnumBridge("等于", "DiConditionEnum_0", "fi-bcm-common")),
	NOT_EQUALS("2", "!=?", "not_equal", new MultiLangEnumBridge("不等于", "DiConditionEnum_1", "fi-bcm-common")),
	GT("3", ">?", "more", new MultiLangEnumBridge("大于", "DiConditionEnum_2", "fi-bcm-common")),
	GTE("4", ">=?", "more_equal", new MultiLangEnumBridge("大于等于", "DiConditionEnum_3", "fi-bcm-common")),
	LT("5", "<?", "less", new MultiLangEnumBridge("小于", "DiConditionEnum_4", "fi-bcm-common")),
	LTE("6", "<=?", "less_equal", new MultiLangEnumBridge("小于等于", "DiConditionEnum_5", "fi-bcm-common")),
	IN("7", "in(%s)", "in", new MultiLangEnumBridge("在..中", "DiConditionEnum_6", "fi-bcm-common")),
	NOT_IN("8", "not in(%s)", "not_in", new MultiLangEnumBridge("不在..中", "DiConditionEnum_7", "fi-bcm-common")),
	BETWEEN("9", "between ? and ?", "between", new MultiLangEnumBridge("在..之间", "DiConditionEnum_8", "fi-bcm-common")),
	/**
	 * LIKE, NOT_LIKE's positive twin, LLIKE and RLIKE share the sign "like ?", so the sign alone
	 * cannot tell them apart; only number and code can.
	 */
	LIKE("10", "like ?", "like", new MultiLangEnumBridge("包含", "DiConditionEnum_9", "fi-bcm-common")),
	NOT_LIKE("11", "not like ?", "not_like", new MultiLangEnumBridge("不包含", "DiConditionEnum_10", "fi-bcm-common")),
	LLIKE("12", "like ?", "left", new MultiLangEnumBridge("以..开始", "DiConditionEnum_11", "fi-bcm-common")),
	RLIKE("13", "like ?", "right", new MultiLangEnumBridge("以..结束", "DiConditionEnum_12", "fi-bcm-common")),
	NULL("14", "is null", "null", new MultiLangEnumBridge("为空", "DiConditionEnum_13", "fi-bcm-common")),
	NOT_NULL("15", "is not null", "not_null", new MultiLangEnumBridge("不为空", "DiConditionEnum_14", "fi-bcm-common"));

	private String code;
	private String sign;
	private String number;
	private MultiLangEnumBridge name;

	DiConditionEnum(String code, String sign, String number, MultiLangEnumBridge name) {
		this.code = code;
		this.sign = sign;
		this.number = number;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Scans every constant in declaration order and returns null for an unknown code. A null
	 * argument also gives null, because code.equals(null) is false.
	 */
	public static DiConditionEnum getEnumByCode(String code) {
		for (DiConditionEnum value : DiConditionEnum.values()) {
			if (value.code.equals(code)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Works like getEnumByCode but matches the text key, for example "between" gives BETWEEN; an
	 * unmatched or null key returns null.
	 */
	public static DiConditionEnum getEnumByNumber(String number) {

		for (DiConditionEnum value : DiConditionEnum.values()) {
			if (value.number.equals(number)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * The three operand checks split all 15 constants into disjoint groups: 3 multi-value
	 * (BETWEEN, IN, NOT_IN), 2 with no value (NULL, NOT_NULL) and the other 10 single-value.
	 */
	public boolean isMultiCondValue() {
		if (this == BETWEEN || this == IN || this == NOT_IN) {
			return true;
		}
		return false;
	}

	public boolean isSingleCondValue() {
		if (!isMultiCondValue() && this != NULL && this != NOT_NULL) {
			return true;
		}
		return false;
	}

	public boolean isNonCondValue() {
		if (this == NULL || this == NOT_NULL) {
			return true;
		}
		return false;
	}

	public String getSign() {
		return sign;
	}

	public MultiLangEnumBridge getName() {
		return name;
	}
}
