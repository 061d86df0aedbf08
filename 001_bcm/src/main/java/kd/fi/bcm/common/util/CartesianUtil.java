package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cartesian products of value lists.
 */
public class CartesianUtil {

    private CartesianUtil() {
    }

    /**
     * Every combination taking one value of each array in order, e.g. [a,b] and [x] give [a,x] and
     * [b,x]; an empty array gives no combination.
     */
    public static List<List<String>> cartesianProduct(String[][] values) {
        List<List<String>> result = new ArrayList<>();
        // Starts from one empty combination, so an empty outer array gives a single empty
        // combination.
        result.add(Collections.emptyList());
        for (String[] column : values) {
            // The result size is the product of the lengths: arrays of 2, 3 and 4 values give 24
            // combinations.
            List<List<String>> next = new ArrayList<>(result.size() * Math.max(1, column.length));
            for (List<String> prefix : result) {
                for (String v : column) {
                    List<String> combination = new ArrayList<>(prefix);
                    combination.add(v);
                    next.add(combination);
                }
            }
            result = next;
        }
        return result;
    }
}
