/*
 * Maps each special-expression type code to a parameter count. searchEnumByType walks the
 * constants in declaration order and returns the first whose code equals the given one, or null
 * when none matches.
 */
package kd.fi.bcm.fel.enums;

import kd.fi.bcm.fel.common.StringUtils;

public enum Inv_SpecExprEnum {
	/**
	 * Each constant pairs a single-digit type code with the parameter count that paramSize
	 * reports.
	 */
	SPEC_V_ORG_PROCESS_PARM("0", 5), SPEC_CURRENCY_PARM("1", 4), SPEC_ORG_PARM("2", 4), SPEC_JL_DIM_PARM("3", 4);

	private String type;

	private int paramSize;

	private Inv_SpecExprEnum(String type, int paramSize) {
		this.type = type;
		this.paramSize = paramSize;
	}

	public String type() {
		return type;
	}

	public int paramSize() {
		return paramSize;
	}

	public static Inv_SpecExprEnum searchEnumByType(final String type) {
		for (final Inv_SpecExprEnum value : values()) {
			if (StringUtils.equals(value.type, type)) {
				return value;
			}
		}
		return null;
	}

}
