/*
 * Turns each SQL-style pattern of the item into a regex and matches when the whole value fits any
 * one of them; a null value never matches.
 */
package kd.fi.bcm.business.integrationnew.filter;

import java.util.regex.Pattern;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * The value fits the item's pattern, written as in SQL: "%" any run of characters, "_" one
 * character (e.g. "10%" fits "1001").
 */
public class LikeFilter implements IFilter<String> {

    @Override
    public boolean isMatched(MappedSourceItem item, String value, IIntegrateContext ctx) {
        if (value == null) {
            return false;
        }
        for (String pattern : item.getNumbers()) {
            if (toRegex(pattern).matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quotes each character other than % and _ separately, so '.' or '+' in a member stays
     * literal; DOTALL lets % and _ cover line breaks too.
     */
    private static Pattern toRegex(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                sb.append(".*");
            } else if (c == '_') {
                sb.append('.');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }
}
