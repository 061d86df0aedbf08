/*
 * Boots an Entity tree with a root, P1 over E1 and E2, and P2 over E3, and checks two things on
 * it. First, how a DimensionScope resolves include and exclude member ranges into member numbers
 * and ids. Second, how PermissionServiceImpl sorts members into no, read and write permission from
 * the bcm_memberperm records. The model is then rebooted with a bcm_modelmanager row for the same
 * user, and a new service instance taken after that reboot passes every permission check.
 */
package kd.fi.bcm.business.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;

/** Dimension-scope schemes (include and exclude ranges) and member permissions. */
class SchemeScopePermissionTest {

    /**
     * Member tree entity name of the Entity dimension, passed to every permission call.
     */
    private static final String ENTITY = "bcm_entitymembertree";

    /**
     * managers is spliced in after the bcm_memberperm array, so a non-empty value must start with
     * a comma and add another entity list, as the second boot does. Member ids are 1000 root, 1001
     * P1, 1002 P2, 1003 E1, 1004 E2 and 1005 E3; permission records exist only for E1 and E2.
     */
    private static String data(String managers) {
        return "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
                + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
                + "\"bcm_dimension\":[{\"id\":100,\"number\":\"Entity\",\"shortnumber\":\"E\",\"model\":1,\"membermodel\":\"" + ENTITY + "\",\"dseq\":1}],"
                + "\"" + ENTITY + "\":["
                + "{\"id\":1000,\"number\":\"Entity\",\"model\":1,\"dimension\":100,\"level\":1,\"dseq\":1,\"longnumber\":\"Entity\"},"
                + "{\"id\":1001,\"number\":\"P1\",\"model\":1,\"dimension\":100,\"parent\":1000,\"level\":2,\"dseq\":1,\"longnumber\":\"Entity!P1\"},"
                + "{\"id\":1002,\"number\":\"P2\",\"model\":1,\"dimension\":100,\"parent\":1000,\"level\":2,\"dseq\":2,\"longnumber\":\"Entity!P2\"},"
                + "{\"id\":1003,\"number\":\"E1\",\"model\":1,\"dimension\":100,\"parent\":1001,\"level\":3,\"dseq\":1,\"isleaf\":true,\"longnumber\":\"Entity!P1!E1\"},"
                + "{\"id\":1004,\"number\":\"E2\",\"model\":1,\"dimension\":100,\"parent\":1001,\"level\":3,\"dseq\":2,\"isleaf\":true,\"longnumber\":\"Entity!P1!E2\"},"
                + "{\"id\":1005,\"number\":\"E3\",\"model\":1,\"dimension\":100,\"parent\":1002,\"level\":3,\"dseq\":1,\"isleaf\":true,\"longnumber\":\"Entity!P2!E3\"}],"
                + "\"bcm_memberperm\":[{\"model\":1,\"user\":1001,\"dimension\":100,\"memberid\":1003,\"perm\":1},"
                + "{\"model\":1,\"user\":1001,\"dimension\":100,\"memberid\":1004,\"perm\":2}]"
                + managers + "}}";
    }

    @Test
    void schemeScopeResolvesIncludeMinusExcludeAndPermissionsFollowRecords() {
        Start.boot(data(""));
        // Scheme context for model 1; looking up the dimension by number and by short number E
        // gives equal Dimension objects.
        SchemeContext ctx = new SchemeContext(1L);
        Dimension entity = ctx.getDimensionByNumber("Entity");
        assertEquals(entity, ctx.getDimensionByShortNum("E"));

        // the whole tree taken in, the P2 branch left out; the base members of P1 only
        DimensionScope scope = new DimensionScope("1", entity);
        scope.addDimeMemRange(1000L, 50);
        scope.addDimeMemRange(1002L, 50, 1);
        assertEquals(new HashSet<>(Arrays.asList("Entity", "P1", "E1", "E2")), scope.getResolveScopes());
        // The same four members by id: 1000, 1001, 1003 and 1004.
        assertEquals(new HashSet<>(Arrays.asList(1000L, 1001L, 1003L, 1004L)), scope.getResolveScopeIds());
        assertTrue(scope.contains("E2"));
        assertFalse(scope.contains("E3"));
        DimensionScope base = new DimensionScope("1", entity);
        // A range on P1 with code 90 resolves to E1 and E2 only, without P1 itself.
        base.addDimeMemRange(1001L, 90);
        assertEquals(new HashSet<>(Arrays.asList("E1", "E2")), base.getResolveScopes());

        // permissions: E1 read only, E2 none, the rest read and write (no default record)
        PermissionService perm = PermissionServiceImpl.getInstance(1L);
        // Every member except the root and P2; the three match calls below split this list
        // exactly, into 1004, 1003, and 1001 with 1005.
        List<Long> all = Arrays.asList(1001L, 1003L, 1004L, 1005L);
        assertEquals(new HashSet<>(Arrays.asList(1004L)), perm.matchNoPermMembers(100L, ENTITY, all));
        assertEquals(new HashSet<>(Arrays.asList(1003L)), perm.matchReadPermMembers(100L, ENTITY, all));
        // P1 and E3 have no record and come out writable.
        assertEquals(new HashSet<>(Arrays.asList(1001L, 1005L)), perm.matchWritePermMembers(100L, ENTITY, all));
        // The by-number variant answers with member numbers, here E2.
        assertEquals(new HashSet<>(Arrays.asList("E2")), perm.matchNoPermMembersByNum(100L, ENTITY, Arrays.asList("E1", "E2", "E3")));
        assertTrue(perm.hasReadPerm(100L, 1003L));
        assertFalse(perm.hasWriteOrReadPerm(100L, 1004L));
        // True only while no listed member lacks permission: writable 1001 and readable 1003 pass,
        // while a list including 1004 fails.
        assertTrue(perm.isAllReadOrWritePerm(100L, ENTITY, Arrays.asList(1001L, 1003L)));
        assertFalse(perm.isAllReadOrWritePerm(100L, ENTITY, Arrays.asList(1003L, 1004L)));

        // a model manager writes everywhere
        Start.boot(data(",\"bcm_modelmanager\":[{\"model\":1,\"user\":1001}]"));
        PermissionService admin = PermissionServiceImpl.getInstance(1L);
        assertTrue(admin.isAdmin());
        assertTrue(admin.matchNoPermMembers(100L, ENTITY, all).isEmpty());
        // E2, which had neither read nor write for the plain user, is writable for the manager.
        assertTrue(admin.hasWritePerm(100L, 1004L));
    }
}
