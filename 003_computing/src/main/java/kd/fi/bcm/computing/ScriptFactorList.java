/*
 * Collects formula factors for scripts, each wrapped as v('...'), and renders them joined by an
 * operator. Strings are used as given, and ScriptMembers become dimensionNumber@memberNumber. add
 * merges all its arguments into one factor, while addAll makes one factor per element.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;

import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;

/**
 * description  脚本因子列表
 */
@KSObject
public class ScriptFactorList implements ScriptObject {

    /**
     * Format of a single factor: the whole joined argument text sits inside one pair of quotes.
     */
    private static final String vFunctionStr = "v('%s')";
    private ArrayList<String> factors = new ArrayList<>();

    /**
     * 添加因子，所有参数合并为一个因子
     *
     * @param objects 字符串/ScriptMemeber
     */
    public void add(Object... objects) {
        ArrayList<String> result = new ArrayList<>();
        for (Object factor : objects) {
            if (factor instanceof String) {
                result.add(factor.toString());
            } else {
                if (factor instanceof ScriptMember) {
                    ScriptMember scriptMember = (ScriptMember) factor;
                    result.add(scriptMember.getDimension().getNumber() + "@" + scriptMember.number);
                } else {
                    // Any other type, numbers included, is rejected, and nothing from this call is
                    // added because the factor is appended only after the loop.
                    throw new UnsupportedOperationException(String.format("Object type (%s) is not supported", factor.getClass()));
                }
            }
        }
        // Example: add('Account@A1', member E1 of dimension Entity) appends
        // v('Account@A1,Entity@E1').
        factors.add(String.format(vFunctionStr, String.join(",", result)));
    }

    /**
     * 批量添加因子，每个元素单独作为一个因子
     * @param objArray 因子列表<br/>
     *                 字符串/ScriptMemeber
     */
    public void addAll(Object[] objArray) {
        for (Object factor : objArray) {
            String result;
            if (factor instanceof String) {
                result = (String) factor;
            } else {
                if (factor instanceof ScriptMember) {
                    ScriptMember scriptMember = (ScriptMember) factor;
                    result = scriptMember.getDimension().getNumber() + "@" + scriptMember.number;
                } else {
                    throw new UnsupportedOperationException(String.format("Object type (%s) is not supported", factor.getClass()));
                }
            }
            // Each element becomes its own factor, so addAll(['a','b']) appends v('a') and v('b').
            // An unsupported element throws after earlier elements were already appended.
            factors.add(String.format(vFunctionStr, result));
        }
    }

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName != null && !propertyName.isEmpty()) {
            // 'size' is the only property answered; every other name returns null.
            if (propertyName.equals("size")) {
                return factors.size();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Factors are summed by default, as in v('a')+v('b'); an empty list yields an empty
        // string.
        return toString("+");
    }


    /**
     * 获取字符串
     *
     * @param operator 操作符
     * @return java.lang.String
     */
    public String toString(String operator) {
        return String.join(operator, factors);
    }

}
