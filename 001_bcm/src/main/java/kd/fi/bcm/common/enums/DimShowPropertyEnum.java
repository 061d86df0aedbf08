/*
 * Holds, for each dimension member tree, the ordered list of property keys to show, keyed by the
 * tree's entity number in sign. getEnumBySign picks a constant by an exact sign match, and
 * getShowlist hands back its keys. ALL, with sign "all", carries a combined list covering most of
 * the keys used by the others. Two trees have a second constant with the same sign and a one-key
 * difference: ACCOUNT01 swaps "drcrdirect" for "drcrdirect1", and SCENARIO1 swaps "dchangetype"
 * for "enablehisrec".
 */
package kd.fi.bcm.common.enums;

public enum DimShowPropertyEnum {
	ALL("all", new String[] { "number", "name", "effdate", "expdate", "aggoprt", "storagetype", "currency", "ctrlorg",
			"isinnerorg", "accounttype", "drcrdirect", "datatype", "enablehisrec", "dchangetype", "dproperty",
			"changeway", "memberid", "modifier", "modifytime", "bizchangetype", "bizeffdate", "showdproperty", "vtype",
			"versiontype", "dimensionrang", "description", "drcrdirect1" }),
	ENTITY("bcm_entitymembertree", new String[] { "number", "name", "aggoprt", "storagetype", "currency", "ctrlorg",
			"isinnerorg", "bizchangetype", "bizeffdate", "modifier", "modifytime", "showdproperty" }),
	ACCOUNT("bcm_accountmembertree", new String[] { "number", "name", "aggoprt", "storagetype", "accounttype",
			"drcrdirect", "datatype", "modifier", "modifytime", "showdproperty" }),
	ACCOUNT01("bcm_accountmembertree", new String[] { "number", "name", "aggoprt", "storagetype", "accounttype",
			"drcrdirect1", "datatype", "modifier", "modifytime", "showdproperty" }),
	PERIOD("bcm_periodmembertree", new String[] { "number", "name", "effdate", "expdate", "aggoprt", "storagetype",
			"modifier", "modifytime", "showdproperty" }),
	SCENARIO("bcm_scenemembertree", new String[] { "number", "name", "aggoprt", "storagetype", "dchangetype",
			"modifier", "modifytime", "showdproperty" }),
	SCENARIO1("bcm_scenemembertree", new String[] { "number", "name", "aggoprt", "storagetype", "enablehisrec",
			"modifier", "modifytime", "showdproperty" }),
	YEAR("bcm_fymembertree", new String[] { "number", "name", "aggoprt", "storagetype", "modifier", "modifytime",
			"showdproperty" }),
	PROCESS("bcm_processmembertree", new String[] { "number", "name", "aggoprt", "storagetype", "modifier",
			"modifytime", "showdproperty" }),
	CURRENCY("bcm_currencymembertree", new String[] { "number", "name", "aggoprt", "storagetype", "modifier",
			"modifytime", "showdproperty" }),
	AUDITTRIAL("bcm_audittrialmembertree", new String[] { "number", "name", "aggoprt", "storagetype", "modifier",
			"modifytime", "showdproperty" }),
	CHANGETYPE("bcm_changetypemembertree", new String[] { "number", "name", "aggoprt", "storagetype", "modifier",
			"modifytime", "showdproperty" }),
	INTERCOMPANY("bcm_icmembertree", new String[] { "number", "name", "aggoprt", "storagetype", "description",
			"modifier", "modifytime", "showdproperty" }),
	MULTIGAAP("bcm_rulemembertree", new String[] { "number", "name", "aggoprt", "storagetype", "modifier", "modifytime",
			"showdproperty" }),
	USERDEFINED("bcm_userdefinedmembertree", new String[] { "number", "name", "aggoprt", "storagetype", "modifier",
			"modifytime", "showdproperty" }),
	VERSION("bcm_eb_versionmembertree", new String[] { "number", "name", "aggoprt", "storagetype", "modifier",
			"modifytime", "showdproperty", "vtype" }),
	DATASORT("bcm_datasortmembertree", new String[] { "number", "name", "aggoprt", "storagetype", "modifier",
			"modifytime", "showdproperty" }),
	/**
	 * Unlike the other trees, this list omits aggoprt, storagetype and showdproperty and adds
	 * versiontype, dimensionrang and description.
	 */
	DATATYPE("eb_datetypemembertree", new String[] { "number", "name", "modifier", "modifytime", "versiontype","dimensionrang" , "description" }),
	MYCOMPANY("bcm_mycompanymembertree", new String[] { "number", "name", "aggoprt", "storagetype", "modifier",
			"modifytime", "showdproperty" }),
	/**
	 * Uses the dotted key "parent.name" and datatype in place of the aggoprt key that most other
	 * lists carry.
	 */
	EXTENDS("bcm_structofextend", new String[] { "number", "name", "parent.name", "storagetype", "datatype",
			"modifier", "modifytime", "showdproperty" });

	/**
	 * Entity number of the member tree the list belongs to, or "all" for the combined list.
	 */
	private String sign;

	private String[] showlist;

	DimShowPropertyEnum(String sign, String[] showlist) {
		this.sign = sign;
		this.showlist = showlist;
	}

	public String getSign() {
		return this.sign;
	}

	/**
	 * Returns the array itself, not a copy, so any write to it changes what every later caller
	 * sees for this constant.
	 */
	public String[] getShowlist() {
		return this.showlist;
	}

	/**
	 * Compares case-sensitively and returns the first constant in declaration order. A sign shared
	 * by two constants therefore yields the earlier one: "bcm_accountmembertree" gives ACCOUNT and
	 * "bcm_scenemembertree" gives SCENARIO. An unknown sign throws RuntimeException rather than
	 * returning null.
	 */
	public static DimShowPropertyEnum getEnumBySign(String sign, String appId) {
		DimShowPropertyEnum[] properties = values();
		for (DimShowPropertyEnum dimShowProperty : properties) {
			if (dimShowProperty.getSign().equals(sign)) {
				return dimShowProperty;
			}
		}
		throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", new Object[] { sign }));
	}
}
