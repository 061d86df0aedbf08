/*
 * Maps each dimension's number, such as "Entity", to the entity number of its member tree and to a
 * localized display name, with static lookups between these three keys. Lookups by number ignore
 * case, while lookups by entity number or by name compare exactly. A name is compared in the
 * current language, since getName reloads it through the bridge. A miss falls back to
 * "bcm_userdefinedmembertree" when an entity number is asked for, and to an empty string for names
 * and numbers.
 */
package kd.fi.bcm.common.enums;

import com.google.common.collect.Lists;

import java.util.List;

public enum DimEntityNumEnum {
	ENTITY("Entity", "bcm_entitymembertree", new MultiLangEnumBridge("组织", "DimEntityNumEnum_0", "fi-bcm-common")),
	ACCOUNT("Account", "bcm_accountmembertree", new MultiLangEnumBridge("科目", "DimEntityNumEnum_1", "fi-bcm-common")),
	YEAR("Year", "bcm_fymembertree", new MultiLangEnumBridge("财年", "DimEntityNumEnum_2", "fi-bcm-common")),
	PERIOD("Period", "bcm_periodmembertree", new MultiLangEnumBridge("期间", "DimEntityNumEnum_3", "fi-bcm-common")),
	SCENARIO("Scenario", "bcm_scenemembertree", new MultiLangEnumBridge("情景", "DimEntityNumEnum_4", "fi-bcm-common")),
	PROCESS("Process", "bcm_processmembertree", new MultiLangEnumBridge("过程", "DimEntityNumEnum_5", "fi-bcm-common")),
	CURRENCY("Currency", "bcm_currencymembertree", new MultiLangEnumBridge("币别", "DimEntityNumEnum_6", "fi-bcm-common")),
	AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree", new MultiLangEnumBridge("审计线索", "DimEntityNumEnum_7", "fi-bcm-common")),
	CHANGETYPE("ChangeType", "bcm_changetypemembertree", new MultiLangEnumBridge("变动类型", "DimEntityNumEnum_8", "fi-bcm-common")),
	INTERCOMPANY("InternalCompany", "bcm_icmembertree", new MultiLangEnumBridge("往来组织", "DimEntityNumEnum_9", "fi-bcm-common")),
	MULTIGAAP("MultiGAAP", "bcm_rulemembertree", new MultiLangEnumBridge("多准则", "DimEntityNumEnum_10", "fi-bcm-common")),
	DATASORT("DataSort", "bcm_datasortmembertree", new MultiLangEnumBridge("数据分类", "DimEntityNumEnum_11", "fi-bcm-common")),
    DATETYPE("DataType", "eb_datetypemembertree", new MultiLangEnumBridge("数据类别", "DimEntityNumEnum_12", "fi-bcm-common")),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree", new MultiLangEnumBridge("我方组织", "DimEntityNumEnum_13", "fi-bcm-common")),
    METRIC("Metric", "eb_metricmembertree", new MultiLangEnumBridge("度量值", "DimEntityNumEnum_14", "fi-bcm-common")),
    EXTENDS("Extends", "bcm_structofextend", new MultiLangEnumBridge("拓展维", "DimEntityNumEnum_15", "fi-bcm-common"));

	private String number;
	private String entityNum;
	private String name;
	private MultiLangEnumBridge bridge;

	DimEntityNumEnum(String number, String entityNum, MultiLangEnumBridge bridge) {
		this.entityNum = entityNum;
		this.number = number;
		this.bridge = bridge;
	}

	/**
	 * Throws NullPointerException on a null number, because number is the receiver of
	 * equalsIgnoreCase. "account" and "ACCOUNT" both give "bcm_accountmembertree", and an unknown
	 * number such as "Custom1" gives the user-defined tree.
	 */
	public static String getEntieyNumByNumber(String number) {
		DimEntityNumEnum[] dimEntityNumEnums = DimEntityNumEnum.values();
		for (DimEntityNumEnum dimEntityNum : dimEntityNumEnums) {
			if (number.equalsIgnoreCase(dimEntityNum.getNumber()))
				return dimEntityNum.getEntityNum();
		}
		return "bcm_userdefinedmembertree";
	}

	public static String getNameByNumber(String number) {
		DimEntityNumEnum[] dimEntityNumEnums = DimEntityNumEnum.values();
		for (DimEntityNumEnum dimEntityNum : dimEntityNumEnums) {
			if (number.equalsIgnoreCase(dimEntityNum.getNumber()))
				return dimEntityNum.getName();
		}
		return "";
	}

	/**
	 * Matches against the name in the current language, so a name given in another language misses
	 * and yields the user-defined tree.
	 */
	public static String getEntityNumByName(String name) {
		DimEntityNumEnum[] dimEntityNumEnums = DimEntityNumEnum.values();
		for (DimEntityNumEnum dimEntityNum : dimEntityNumEnums) {
			if (name.equals(dimEntityNum.getName()))
				return dimEntityNum.getEntityNum();
		}
		return "bcm_userdefinedmembertree";
	}

	/**
	 * Inverse of getEntieyNumByNumber for the listed trees only; "bcm_userdefinedmembertree"
	 * belongs to no constant here, so it maps to an empty string.
	 */
	public static String getNumberByEntieyNum(String entityNum) {
		DimEntityNumEnum[] dimEntityNumEnums = DimEntityNumEnum.values();
		for (DimEntityNumEnum dimEntityNum : dimEntityNumEnums) {
			if (entityNum.equals(dimEntityNum.getEntityNum()))
				return dimEntityNum.getNumber();
		}
		return "";
	}

	public static String getNameByEntieyNum(String entityNum) {
		DimEntityNumEnum[] dimEntityNumEnums = DimEntityNumEnum.values();
		for (DimEntityNumEnum dimEntityNum : dimEntityNumEnums) {
			if (entityNum.equals(dimEntityNum.getEntityNum()))
				return dimEntityNum.getName();
		}
		return "";
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Loaded on each call rather than stored, so the result follows the current language.
	 */
	public String getName() {
		return bridge.loadKDString();
	}

	public String getEntityNum() {
		return entityNum;
	}

	/**
	 * Normalizes casing to the declared form, e.g. "period" becomes "Period"; an unmatched input
	 * is returned unchanged rather than blank.
	 */
	public static String getNumberByLowercaseNumber(String number) {
		DimEntityNumEnum[] dimEntityNumEnums = DimEntityNumEnum.values();
		for (DimEntityNumEnum dimEntityNum : dimEntityNumEnums) {
			if (number.equalsIgnoreCase(dimEntityNum.getNumber()))
				return dimEntityNum.getNumber();
		}
		return number;
	}

	/**
	 * 判断是否为合并维度。
	 */
	public static boolean isMergeDim(String entityName) {
		// The Account, ChangeType, DataSort and MultiGAAP trees, plus the user-defined tree, count
		// as merge dimensions. The comparison is exact, so the argument must be an entity number,
		// not a dimension number.
		List<String> dims = Lists.newArrayList(ACCOUNT.getEntityNum(), CHANGETYPE.getEntityNum(),
				DATASORT.getEntityNum(), MULTIGAAP.getEntityNum());
		return dims.contains(entityName) || "bcm_userdefinedmembertree".equals(entityName);
	}
}
