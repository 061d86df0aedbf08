package kd.fi.bcm.common.bizrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.rule.CheckMethodEnum;

/**
 * Constants of configured business-rule logic: which methods a condition may use and how each
 * method is written, and the form that edits each kind of logic.
 */
public class BizRuleConstant {

    /** Methods written as ctx.dim.field op value. */
    public static final List<CheckMethodEnum> COMMON_METHOD = Collections.unmodifiableList(Arrays.asList(
            CheckMethodEnum.EQUAL, CheckMethodEnum.NOT_EQUAL));

    /** Methods that test org validity through the dimension object (orgs only). */
    public static final List<CheckMethodEnum> VALID_METHOD = Collections.unmodifiableList(Arrays.asList(
            CheckMethodEnum.VALID_LEAF, CheckMethodEnum.NOT_VALID_LEAF, CheckMethodEnum.VALID_CHILD,
            CheckMethodEnum.NOT_VALID_CHILD, CheckMethodEnum.VALID_SUBORDINATE, CheckMethodEnum.NOT_VALID_SUBORDINATE));

    /** The methods of a condition that can only be equal or not. */
    public static final List<CheckMethodEnum> EQUAL_METHOD = COMMON_METHOD;

    /** The methods of a condition that can be equal or not, or in a list or not. */
    public static final List<CheckMethodEnum> EQUAL_AND_INCLUDE_METHOD = Collections.unmodifiableList(Arrays.asList(
            CheckMethodEnum.EQUAL, CheckMethodEnum.NOT_EQUAL, CheckMethodEnum.INCLUDE, CheckMethodEnum.NOT_INCLUDE));

    /** Conditions (yes/no properties) limited to EQUAL_METHOD. */
    public static final List<String> SUPPORT_EQUAL_METHOD = Collections.unmodifiableList(Arrays.asList("isIC", "isDependent"));

    /** Conditions limited to EQUAL_AND_INCLUDE_METHOD. */
    public static final List<String> SUPPORT_EQUAL_AND_INCLUDE_METHOD = Collections.unmodifiableList(Arrays.asList(
            "number", "currency", "properties"));

    /** The form that edits each kind of rule logic. */
    public static final Map<String, String> LOGIC_FORM_MAP;

    static {
        // Capacity 4 holds both entries without a resize (threshold 3 at load factor 0.75). The
        // map is then wrapped unmodifiable, so callers can only read it.
        Map<String, String> map = new HashMap<>(4);
        // Keys are the kinds of logic and values are form numbers. A kind not listed here gets
        // null from get.
        map.put("calculate", "bcm_bizrulelogicalcal");
        map.put("condition", "bcm_bizrulelogicalif");
        LOGIC_FORM_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * This class holds constants only and is never instantiated.
     */
    private BizRuleConstant() {
    }
}
