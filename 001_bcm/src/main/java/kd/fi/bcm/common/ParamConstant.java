package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Process members and patterns used by the check formulas and the report status of a check.
 */
public class ParamConstant {

    /** Processes of the individual report in the parent's currency (input, report adjustment, total). */
    public static final List<String> RptProcess = Collections.unmodifiableList(Arrays.asList("IRpt", "RAdj", "Rpt"));

    /** Processes of the individual report in the elimination currency. */
    public static final List<String> ERptProcess = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERAdj", "ERpt"));

    /** Every process a merge check may look at. */
    public static final List<String> MergeProcess = Collections.unmodifiableList(Arrays.asList("IRpt", "RAdj", "Rpt",
            "EIRpt", "ERAdj", "ERpt", "ADJ", "CADJ", "EJE", "CCADJ", "DADJ", "DEJE", "CS", "PC", "CC"));

    /** The processes of a merge check in the elimination currency. */
    public static final List<String> MergeEcProcess = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERAdj",
            "ERpt", "ADJ", "CADJ", "EJE", "CCADJ", "DADJ", "DEJE", "CS", "PC", "CC"));

    /** Processes whose check status is the merge status of the org. */
    public static final List<String> MERGE_STATUS_PROCESS = Collections.unmodifiableList(Arrays.asList("ADJ", "CADJ",
            "EJE", "CCADJ", "DADJ", "DEJE", "CS", "PC", "CC"));

    /** Processes that carry a status of their own in the report list. */
    public static final List<String> REPORT_LIST_STATUS_PROCESS = Collections.unmodifiableList(Arrays.asList("Rpt",
            "ERpt", "ADJ", "CADJ", "EJE", "CCADJ", "DADJ", "DEJE", "CS", "PC", "CC"));

    /** A detail process and the process that totals it (and carries its status). */
    public static final Map<String, String> CHILD_PROCESS_2_PARENT;

    /** The dimensions a check formula takes from its context when it does not name them. */
    public static final DimTypesEnum[] CONTEXT_DIMENSIONS_ENUM = {DimTypesEnum.ENTITY, DimTypesEnum.SCENARIO,
            DimTypesEnum.YEAR, DimTypesEnum.PERIOD, DimTypesEnum.PROCESS, DimTypesEnum.CURRENCY, DimTypesEnum.AUDITTRIAL};

    /** A factor of a check formula: letters followed by digits, such as A1 or AB12. */
    public static final Pattern PATTERN_FORMULA = Pattern.compile("[A-Za-z]+\\d+");

    /** A number in a formula's result text, with an optional sign and fraction. */
    public static final Pattern PATTERN_NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    static {
        // A capacity of 8 holds the four entries without resizing.
        Map<String, String> map = new HashMap<>(8);
        // The input and report adjustment processes roll up to Rpt. Their E-prefixed versions roll
        // up to ERpt. Rpt and ERpt have no parent here, so a lookup of them gives null.
        map.put("IRpt", "Rpt");
        map.put("RAdj", "Rpt");
        map.put("EIRpt", "ERpt");
        map.put("ERAdj", "ERpt");
        // Wrapped as unmodifiable so callers cannot change this shared constant.
        CHILD_PROCESS_2_PARENT = Collections.unmodifiableMap(map);
    }

    private ParamConstant() {
    }

    /**
     * Functions that limit an extension field in the include (position 9) or except (position
     * 10) scope of a column-sum formula; the code is what the scope text keeps.
     */
    public enum MethodEnum {
        /**
         * Every function appears twice under the same input name: include=true for the include
         * scope and include=false for the except scope.
         */
        IN("in", true, "in"),
        LIKE("like", true, "like"),
        GREATER_THAN("greaterThan", true, "gt"),
        LESS_THAN("lessThan", true, "lt"),
        IS_EMPTY("isEmpty", true, "isempty"),
        IS_NOT_EMPTY("isNotEmpty", true, "isnotempty"),
        /**
         * The except variants keep the negated code. So in becomes notin, greaterThan becomes le
         * (not greater means less or equal), and lessThan becomes ge.
         */
        NOT_IN("in", false, "notin"),
        NOT_LIKE("like", false, "notlike"),
        NOT_GREATER_THAN("greaterThan", false, "le"),
        NOT_LESS_THAN("lessThan", false, "ge"),
        /**
         * Negating isEmpty gives isnotempty, and the reverse. So NOT_IS_EMPTY shares its code with
         * IS_NOT_EMPTY, and the code alone does not tell which one was chosen.
         */
        NOT_IS_EMPTY("isEmpty", false, "isnotempty"),
        NOT_IS_NOT_EMPTY("isNotEmpty", false, "isempty");

        private final String input;
        private final boolean include;
        private final String code;

        MethodEnum(String input, boolean include, String code) {
            this.input = input;
            this.include = include;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /** The include method written as input (ignoring case and blanks); null if none. */
        public static MethodEnum getInMethodEnumByInput(String input) {
            return byInput(input, true);
        }

        /** The except method written as input (ignoring case and blanks); null if none. */
        public static MethodEnum getExceptMethodEnumByInput(String input) {
            return byInput(input, false);
        }

        private static MethodEnum byInput(String input, boolean include) {
            if (input == null) {
                return null;
            }
            // For example, " GreaterThan " becomes "greaterthan", which matches "greaterThan"
            // lower-cased. Locale.ENGLISH keeps this independent of the default locale, such as
            // Turkish dotted i.
            String name = input.trim().toLowerCase(Locale.ENGLISH);
            // Only blanks at the ends are removed, so "greater Than" matches nothing.
            for (MethodEnum e : values()) {
                // Each input occurs once per scope, so the first match is the only match.
                if (e.include == include && e.input.toLowerCase(Locale.ENGLISH).equals(name)) {
                    return e;
                }
            }
            // An unknown function gives null, not an exception, so the caller decides how to
            // report it.
            return null;
        }
    }
}
