/*
 * Normalizes a measure value before it is written to the multidimensional store. Every Number
 * becomes a BigDecimal, text that parses as a number becomes a BigDecimal, other text becomes a
 * String, and null, BigDecimal and all other types pass through unchanged.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 写入多维库的度量值：数值统一为 BigDecimal，数值文本转为数值，其余文本照旧
 */
public class OlapMeasureHandleUtil {

    private OlapMeasureHandleUtil() {
    }

    public static Object handleMeasure(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // NaN and the infinities have no BigDecimal form, so they are rejected with a
            // localized message that names the value.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new KDBizException(String.format(ResManager.loadKDString("度量值无效：%s。", "OlapMeasureHandleUtil_0", "fi-bcm-common", new Object[0]), value));
            }
            // Converting through toString rather than the exact binary value keeps 0.1 as 0.1
            // instead of a long binary expansion.
            return new BigDecimal(value.toString());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            // Numeric text is converted after trimming, while other text is kept untrimmed: " 12 "
            // gives 12 and " ab " stays " ab ".
            return NumberUtils.isNumber(text) ? new BigDecimal(text) : value.toString();
        }
        return value;
    }
}
