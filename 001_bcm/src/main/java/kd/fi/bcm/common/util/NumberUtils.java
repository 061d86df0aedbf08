/*
 * Tests whether text is a decimal number, with BigDecimal parsing as the judge. It also tests
 * whether such a number is negative once thousands separators are removed.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;

/**
 * 数值文本
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * 是否十进制数（可带符号、小数点与科学计数），如 -1.5、3、2E3
     */
    public static boolean isNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            // BigDecimal's parser decides the format, so forms like "+3", ".5" and "2E3" pass,
            // while "1,000" and "NaN" fail.
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 是否负数（可带千分位），如 -1.5、-1,234.50；非数值为否
     */
    public static boolean isNegativeNumber(String text) {
        if (text == null) {
            return false;
        }
        // Every comma is dropped before parsing, so "-1,234.50" becomes "-1234.50" with signum -1.
        String plain = text.trim().replace(",", "");
        return isNumber(plain) && new BigDecimal(plain).signum() < 0;
    }
}
