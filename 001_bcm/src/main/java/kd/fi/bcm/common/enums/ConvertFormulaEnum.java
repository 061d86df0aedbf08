/*
 * Lists currency translation rules, each pairing a localized formula description with a numeric
 * index and a CVT expression prefix. getConvertFormulaByIndex resolves a rule from its index. The
 * description is then read through getFormula and the expression through getCvtFactor.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum ConvertFormulaEnum {
	BALANCE1(getBALANCE1(), 11, "CVT(\"cvtfactor@CurrPeriodSumAmount\")*"),
	PROFITLOSS1(getPROFITLOSS1(), 21, "CVT(\"cvtfactor@PeriodYDTSumAmount\")*"),
	PROFITLOSS2(getPROFITLOSS2(), 22,
			"CVT(\"cvtfactor@PreYDTSumCvtAmount\")+CVT(\"cvtfactor@PeriodSumAmount\")*"),
	PROFITLOSS3(getPROFITLOSS3(), 23, "CVT(\"cvtfactor@PeriodSumAmount\")*"),
	RIGHTS1(getRIGHTS1(), 31,
			"CVT(\"cvtfactor@PrePeriodSumCvtAmount\")+CVT(\"cvtfactor@PeriodSumAmount\")*"),
	RIGHTS2(getRIGHTS2(), 32,
			"CVT(\"cvtfactor@BeginYSumCvtAmount\")+CVT(\"cvtfactor@PeriodYDTSumAmount\")*");


	/**
	 * Loaded once when the constant is created, so it keeps the language active at class
	 * initialization; getFormula returns it only for an index that has no case of its own.
	 */
	private String formula;
	/**
	 * The tens digit groups the rules: 1x for BALANCE, 2x for PROFITLOSS and 3x for RIGHTS.
	 */
	public final int index;
	/**
	 * Each expression ends with a multiplication sign, so it is incomplete until the caller
	 * appends the operand to multiply by.
	 */
	public final String cvtFactor;

	ConvertFormulaEnum(String formula, int number, String cvtFactor) {
		this.formula = formula;
		this.index = number;
		this.cvtFactor = cvtFactor;
	}

	// Reloads the localized text on each call so the current language is used
	public String getFormula() {
		switch (index) {
			case 11 :
				return getBALANCE1();
			case 21 :
				return getPROFITLOSS1();
			case 22 :
				return getPROFITLOSS2();
			case 23:
				return getPROFITLOSS3();
			case 31 :
				return getRIGHTS1();
			case 32 :
				return getRIGHTS2();
			default :
				return formula;
		}
	}

	public int getIndex() {
		return this.index;
	}

	public String getCvtFactor() {
		return cvtFactor;
	}

	/**
	 * Scans the constants in declaration order and returns the one whose index matches. For
	 * example, 22 gives PROFITLOSS2, while 24 matches nothing and raises a KDBizException whose
	 * localized message includes the index.
	 */
	public static ConvertFormulaEnum getConvertFormulaByIndex(int index) {
		ConvertFormulaEnum[] values = ConvertFormulaEnum.values();
		for (ConvertFormulaEnum convertFormulaEnum : values) {
			if (convertFormulaEnum.getIndex() == index)
				return convertFormulaEnum;
		}
		throw new KDBizException(String.format(
				ResManager.loadKDString("错误的ConvertFormulaEnum索引: “%s”。", "ConvertFormulaEnum_6", "fi-bcm-common", new Object[0]), index));
	}

	private static String getBALANCE1() {
		return ResManager.loadKDString("折算后金额=折算前数*适用汇率", "ConvertFormulaEnum_0", "fi-bcm-common", new Object[0]);
	}

	private static String getPROFITLOSS1() {
		return ResManager.loadKDString("折算后本年累计金额=折算前本年累计数*适用汇率", "ConvertFormulaEnum_1", "fi-bcm-common", new Object[0]);
	}

	private static String getPROFITLOSS2() {
		return ResManager.loadKDString("折算后本年累计金额=上期折算后本年累计数+折算前本期发生数*适用汇率", "ConvertFormulaEnum_2", "fi-bcm-common", new Object[0]);
	}

	private static String getPROFITLOSS3() {
		return ResManager.loadKDString("折算后本期金额=折算前本期发生数*适用汇率", "ConvertFormulaEnum_3", "fi-bcm-common", new Object[0]);
	}

	private static String getRIGHTS1() {
		return ResManager.loadKDString("折算后金额=上期折算后数+折算前本期发生数*适用汇率", "ConvertFormulaEnum_4", "fi-bcm-common", new Object[0]);
	}

	private static String getRIGHTS2() {
		return ResManager.loadKDString("折算后金额=年初折算后数+折算前本年累计数*适用汇率", "ConvertFormulaEnum_5", "fi-bcm-common", new Object[0]);
	}
}
