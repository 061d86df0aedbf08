/*
 * Checks the member-tree lookups of TreeStructureServiceHelper against a small organisation tree
 * booted into the test host: direct children, a member by number, a member's long number and a
 * member's parent number. The fixture holds a shared copy of A1 under B and an exchange-rate
 * member FX, and the assertions show that the lookups pass over both. getLongNumber is called once
 * through Start.run, with its arguments as a JSON array, and also called directly.
 */
package kd.fi.bcm.computing.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.WrappedException;

import host.Start;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.exception.ScriptAnalyzeException;

class TreeStructureServiceHelperTest {

    /**
     * Entity name of the member table; it is both the dimension's membermodel and the first
     * argument of every lookup.
     */
    private static final String ORG = "bcm_entitymembertree";

    /** Entity > A (A1, A2), B (a shared A1), FX (an exchange-rate organisation). */
    private static final String DATA = "{\"entities\":{"
            + "\"bcm_model\":[{\"id\":10,\"number\":\"M1\",\"shownumber\":\"M1\"}],"
            + "\"bcm_dimension\":[{\"id\":20,\"number\":\"Entity\",\"shortnumber\":\"E\",\"model\":10,\"membermodel\":\"" + ORG + "\",\"dseq\":1}],"
            + "\"" + ORG + "\":["
            + org(101, "Entity", 0, 1, "Entity", false, "1", 0, false) + ","
            + org(102, "A", 101, 2, "Entity!A", false, "1", 0, false) + ","
            + org(103, "B", 101, 2, "Entity!B", false, "1", 0, false) + ","
            + org(104, "A1", 102, 3, "Entity!A!A1", true, "1", 0, false) + ","
            + org(105, "A2", 102, 3, "Entity!A!A2", true, "1", 0, false) + ","
            + org(106, "A1", 103, 3, "Entity!B!A1", true, "3", 104, false) + ","
            + org(107, "FX", 101, 2, "Entity!FX", true, "1", 0, true) + "]}}";

    /**
     * Builds one member row as JSON; name repeats number and dseq repeats id, so children sort in
     * id order. The row with storage "3" and copyfrom 104 is the shared A1 under B.
     */
    private static String org(long id, String number, long parent, int level, String longNumber, boolean leaf, String storage,
            long copyFrom, boolean exchangeRate) {
        // The booleans go through %s and print as bare true or false, so they stay JSON booleans
        // rather than strings.
        return String.format("{\"id\":%d,\"number\":\"%s\",\"name\":\"%s\",\"model\":10,\"dimension\":20,\"parent\":%d,\"level\":%d,"
                + "\"longnumber\":\"%s\",\"isleaf\":%s,\"storagetype\":\"%s\",\"copyfrom\":%d,\"isexchangerate\":%s,\"dseq\":%d}",
                id, number, number, parent, level, longNumber, leaf, storage, copyFrom, exchangeRate, id);
    }

    @Test
    void childrenSelfAndBaseMembersComeFromTheMemberTree() throws Exception {
        // Every lookup below reads the booted rows, so the boot has to come first.
        Start.boot(DATA);

        // The map's keys are member ids; copying them into a HashSet makes the comparison ignore
        // order.
        Set<Object> rootChildren = new HashSet<>(TreeStructureServiceHelper.getDirectChild(ORG, 101L, "id,number").keySet());
        assertEquals(new HashSet<>(List.of(102L, 103L)), rootChildren, "exchange-rate organisations are not children");
        List<IDNumberTreeNode> children = TreeStructureServiceHelper.getDirectChild(ORG, 102L, "id,number", "M1");
        // Compared as a list, so order counts: A1 (dseq 104) comes before A2 (dseq 105).
        assertEquals(List.of("A1", "A2"), children.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toList()));
        // A leaf gives an empty list, not null.
        assertTrue(TreeStructureServiceHelper.getDirectChild(ORG, 104L, "id,number", "M1").isEmpty());

        // Number A1 matches both row 104 and its copy 106; the expected answer is the stored row.
        assertEquals(104L, TreeStructureServiceHelper.getSelfByNumber("Entity", ORG, "A1", "M1", "id,number").getLong("id"),
                "the stored member, not its shared copy");
        // An unknown number surfaces as the script engine's WrappedException, with the
        // ScriptAnalyzeException inside it.
        WrappedException missing = assertThrows(WrappedException.class,
                () -> TreeStructureServiceHelper.getSelfByNumber("Entity", ORG, "ZZ", "M1", "id,number"));
        assertTrue(missing.getWrappedException() instanceof ScriptAnalyzeException);

        // The last argument, 10, is the model id.
        assertEquals("Entity!A!A2", Start.run("call", "kd.fi.bcm.computing.util.TreeStructureServiceHelper.getLongNumber",
                "[\"" + ORG + "\",\"Entity\",\"A2\",10]"));
        assertEquals("Entity!A!A1", TreeStructureServiceHelper.getLongNumber(ORG, "Entity", "A1", 10L));
        // Unlike getSelfByNumber, an unknown number here raises KDBizException directly.
        assertThrows(KDBizException.class, () -> TreeStructureServiceHelper.getLongNumber(ORG, "Entity", "ZZ", 10L));

        // A1 also sits under B as a copy, but its parent comes from the stored row under A.
        assertEquals("A", TreeStructureServiceHelper.getParentOrgBaseNumber("M1", "A1"));
        assertEquals("Entity", TreeStructureServiceHelper.getParentOrgBaseNumber("M1", "B"));
    }
}
