package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The processes whose data is kept on the parent-child relation of two orgs (the member
 * "Parent_Child" of the entity dimension) rather than on an org itself: the adjustments and
 * eliminations made at a merge node and the contributions to it.
 */
public class OrgRelaProcessMembPool {

    /**
     * The set is unmodifiable and keeps insertion order, so callers can iterate it in a fixed
     * order but cannot change it.
     */
    private static final Set<String> RELA_PROCESS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "ADJ", "CADJ", "EJE", "EICA", "EIT", "EOE", "ECF", "EOther", "CCADJ", "PC", "CC")));

    private OrgRelaProcessMembPool() {
    }

    public static Set<String> getRelaProcessMembPool() {
        return RELA_PROCESS;
    }

    public static boolean isRelaProcess(String process) {
        // Blanks at the ends are ignored, but case is not: "adj" is not a relation process. Null
        // gives false.
        return process != null && RELA_PROCESS.contains(process.trim());
    }
}
