/*
 * Formats numeric strings with comma thousands grouping through DecimalFormat; null, empty and
 * non-numeric input is returned as given. The overloads differ only in the decimal part: a
 * caller-given suffix, exactly two places, or up to six places without trailing zeros.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.common.StringUtils;

public class NumberQuantileValueUtil {

	public static String change2QuantileValue(String value, String scaleStr) {
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		if (NumberUtils.isNumber(value)) {
			BigDecimal bd = new BigDecimal(value);
			// scaleStr is appended to the integer pattern: ".000" formats "1234.5" as "1,234.500".
			return parseNumber(",###,##0" + scaleStr, bd);
		}
		return value;
	}

	public static String change2QuantileValue(String value) {
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		if (NumberUtils.isNumber(value)) {
			BigDecimal bd = new BigDecimal(value);
			// For example "-1234.5" becomes "-1,234.50".
			return parseNumber(",###,##0.00", bd);
		}
		return value;
	}
/**
 * 不补零
 */
	@SDKMark
	public static String change2QuantileValueNoEndZero(String value) {
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		if (NumberUtils.isNumber(value)) {
			BigDecimal bd = new BigDecimal(value);
			// Optional digits drop trailing zeros: "1234.5000" gives "1,234.5", and digits past
			// the sixth decimal are rounded away.
			return parseNumber(",###,##0.######", bd);
		}
		return value;
	}

	public static String parseNumber(String pattern, BigDecimal bd) {
		DecimalFormat df = new DecimalFormat(pattern);
		return df.format(bd);
	}
}
