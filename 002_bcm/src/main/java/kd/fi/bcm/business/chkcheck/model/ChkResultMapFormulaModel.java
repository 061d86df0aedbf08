package kd.fi.bcm.business.chkcheck.model;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;

import kd.fi.bcm.common.ParamConstant;

/**
 * The result text of a check formula whose factors cannot be shown one by one (a judging or
 * extension-data formula) as a template for display: every number of the result becomes a placeholder
 * "#{nK}" with the number as its value, so each can be formatted.
 */
public class ChkResultMapFormulaModel extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    private final String formulaExpression;

    public ChkResultMapFormulaModel(String formula, String result) {
        String text = result == null ? "" : result;
        StringBuffer sb = new StringBuffer();
        Matcher m = ParamConstant.PATTERN_NUMBER.matcher(text);
        int i = 0;
        while (m.find()) {
            String key = "n" + i++;
            put(key, m.group());
            // The replacement is quoted so that "#{nK}" goes in literally. Keys follow match
            // order: the first number is n0, the next n1, and so on.
            m.appendReplacement(sb, Matcher.quoteReplacement("#{" + key + "}"));
        }
        m.appendTail(sb);
        // Text with no number keeps none of its words: a single empty placeholder "r" stands in,
        // so the expression always has at least one key.
        if (isEmpty()) {
            put("r", "");
            this.formulaExpression = "#{r}";
        } else {
            this.formulaExpression = sb.toString();
        }
    }

    public String getFormulaExpression() {
        return formulaExpression;
    }
}
