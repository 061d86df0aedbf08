package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Numbers of system members used in conversion formulas: the rate accounts of the period, and
 * the same of the previous period ("pre" in front).
 */
public class SysMembConstant {

    public static final List<String> rateNumbers = Collections.unmodifiableList(Arrays.asList(
            "ClosingRate", "AverageRate", "UserdefinedRate", "BOYRate", "BOYAverageRate", "BOYUserdefinedRate"));

    /**
     * Same order as rateNumbers, so index i names the same rate in both lists, for example
     * ClosingRate and preClosingRate.
     */
    public static final List<String> preRateNumbers = Collections.unmodifiableList(Arrays.asList(
            "preClosingRate", "preAverageRate", "preUserdefinedRate", "preBOYRate", "preBOYAverageRate",
            "preBOYUserdefinedRate"));

    private SysMembConstant() {
    }

    /** Whether two member numbers name the same member (case is not told apart). */
    public static boolean isEquals(String a, String b) {
        // Two nulls are equal, and null never equals a number. "closingrate" equals "ClosingRate",
        // whereas contains on the lists above needs the exact case.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
