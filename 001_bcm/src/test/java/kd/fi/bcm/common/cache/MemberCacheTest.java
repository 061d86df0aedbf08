/*
 * Tests reading dimension member trees through MemberReader against data loaded by Start.boot. The
 * first test checks how a tree is linked and indexed, then how a cached tree hides later database
 * writes until its dimension cache is invalidated or another node's change time is set, and how
 * clearing every cache reloads it. The second test turns on a system property and reads a tree
 * whose root row carries a modify time.
 */
package kd.fi.bcm.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.cache.strategy.MemberQueryStrategy;
import kd.fi.bcm.common.enums.CacheTypeEnum;

class MemberCacheTest {

    /**
     * Model M1 has Entity and Period dimensions; the entity tree has E1 under P1 (1003), a share
     * copy of E1 under P2 (1004, storagetype 3, copyfrom 1003), and X with status A.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
            + "\"bcm_dimension\":[{\"id\":100,\"number\":\"Entity\",\"model\":1,\"membermodel\":\"bcm_entitymembertree\",\"dseq\":1},"
            + "{\"id\":101,\"number\":\"Period\",\"model\":1,\"membermodel\":\"bcm_periodmembertree\",\"dseq\":2}],"
            + "\"bcm_entitymembertree\":["
            + "{\"id\":1000,\"number\":\"Entity\",\"model\":1,\"dimension\":100,\"level\":1,\"dseq\":1,\"longnumber\":\"Entity\"},"
            + "{\"id\":1001,\"number\":\"P1\",\"model\":1,\"dimension\":100,\"parent\":1000,\"level\":2,\"dseq\":1,\"longnumber\":\"Entity!P1\"},"
            + "{\"id\":1002,\"number\":\"P2\",\"model\":1,\"dimension\":100,\"parent\":1000,\"level\":2,\"dseq\":2,\"longnumber\":\"Entity!P2\"},"
            + "{\"id\":1003,\"number\":\"E1\",\"model\":1,\"dimension\":100,\"parent\":1001,\"level\":3,\"dseq\":1,\"isleaf\":true,"
            + "\"longnumber\":\"Entity!P1!E1\",\"storagetype\":\"1\"},"
            + "{\"id\":1004,\"number\":\"E1\",\"model\":1,\"dimension\":100,\"parent\":1002,\"level\":3,\"dseq\":2,\"isleaf\":true,"
            + "\"longnumber\":\"Entity!P2!E1\",\"storagetype\":\"3\",\"copyfrom\":1003},"
            + "{\"id\":1005,\"number\":\"X\",\"model\":1,\"dimension\":100,\"parent\":1002,\"level\":3,\"dseq\":3,\"status\":\"A\"}],"
            + "\"bcm_periodmembertree\":["
            + "{\"id\":2000,\"number\":\"Period\",\"model\":1,\"dimension\":101,\"level\":1,\"dseq\":0},"
            + "{\"id\":2001,\"number\":\"M_M01\",\"model\":1,\"dimension\":101,\"parent\":2000,\"level\":2,\"dseq\":1,\"isleaf\":true}]}}";

    @Test
    void memberTreesAreReadCachedInvalidatedAndReloadedWhenStale() throws Exception {
        Start.boot(DATA);
        // load and read: tree links, share nodes, parent_son index, long numbers; status A left out
        IDNumberTreeNode e1 = MemberReader.findEntityMemberByNum("M1", "E1");
        assertEquals(1003L, e1.getId());
        // E1 resolves to the base node 1003 rather than the share 1004, and its parent_son number
        // joins the parent's and its own number: P1_E1.
        assertEquals("P1_E1", e1.getParent_SonNumber());
        assertEquals(1, e1.getShareNodes().size());
        // The share is found by its parent_son number P2_E1 and links back to the very base node
        // object, and by long number to the same share object.
        IDNumberTreeNode share = MemberReader.findEntityMemberByNum("M1", "P2_E1");
        assertEquals(1004L, share.getId());
        assertSame(e1, share.getBaseTreeNode());
        assertSame(share, MemberReader.findMemberByLongNumber("M1", "Entity", "Entity!P2!E1"));
        // X is expected to be absent because of its status A; the lookup yields the shared
        // NotFoundTreeNode instance, not a new node.
        assertSame(IDNumberTreeNode.NotFoundTreeNode, MemberReader.findEntityMemberByNum("M1", "X"));
        // The root is looked up by model id 1 instead of number M1; both getAllChildren calls are
        // expected to give two nodes.
        IDNumberTreeNode root = MemberReader.findEntityMemberById(1L, 1000L);
        assertEquals(2, root.getAllChildren(2).size());
        assertEquals(2, root.getAllChildren(1).size());
        assertEquals("M_M01", MemberReader.findPeriodMemberById("M1", 2001L).getNumber());

        // cached: a member written afterwards is not seen until the dimension cache is invalidated
        DB.execute(DBRoute.of("bcm"), "insert into t_bcm_structofent (fid, fnumber, fmodelid, fdimensionid, fparentid, flevel, fdseq, fstatus) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{1006L, "E2", 1L, 100L, 1001L, 3, 2, "C"});
        // E2 (1006) under P1 is in the database now, but the tree read above is still served from
        // cache, so E2 is not found.
        assertSame(IDNumberTreeNode.NotFoundTreeNode, MemberReader.findEntityMemberByNum("M1", "E2"));
        // Invalidating by model number and member entity drops that tree; the next read reloads it
        // with E2, and P1 now has two children, E1 and E2.
        GlobalCacheServiceHelper.invalidateAboutDim("M1", "bcm_entitymembertree");
        assertEquals(1006L, MemberReader.findEntityMemberByNum("M1", "E2").getId());
        assertEquals(2, MemberReader.findEntityMemberByNum("M1", "P1").getChildren().size());

        // sync: another node marks the tree changed; a new request (thread) reloads it
        DB.execute(DBRoute.of("bcm"), "update t_bcm_structofent set fnumber = ? where fid = ?", new Object[]{"E2X", 1006L});
        // The short sleep makes the change stamp written next later than the moment the tree was
        // loaded.
        Thread.sleep(5);
        SyncCacheUtil.updateAppCacheTime(GlobalCacheServiceHelper.packAboutDimCacheKey("M1", "bcm_entitymembertree"));
        // The same thread still sees E2; only the read in the supplyAsync call, which runs on a
        // pool thread, is expected to reload and see E2X.
        assertEquals("E2", MemberReader.findEntityMemberById("M1", 1006L).getNumber());
        String inNewRequest = CompletableFuture.supplyAsync(() -> MemberReader.findEntityMemberById("M1", 1006L).getNumber()).get();
        assertEquals("E2X", inNewRequest);

        // all caches cleared
        DB.execute(DBRoute.of("bcm"), "update t_bcm_structofent set fnumber = ? where fid = ?", new Object[]{"E2Y", 1006L});
        // invalidateAnyCache(null) and ThreadCache.clear() together are expected to drop both the
        // shared and the per-thread copy, so E2Y is read.
        GlobalCacheServiceHelper.invalidateAnyCache(null);
        ThreadCache.clear();
        assertEquals("E2Y", MemberReader.findEntityMemberById("M1", 1006L).getNumber());
        // The read above refills the dimension member cache under the key model|entity, here
        // M1|bcm_entitymembertree.
        assertTrue(GlobalCacheServiceHelper.getCache(CacheTypeEnum.DimMemberCache).getIfPresent("M1|bcm_entitymembertree") != null);
    }

    @Test
    void aBroadcastTreeIsRefreshedInPlaceWithItsRoot() throws Exception {
        // Set before booting and cleared in finally, so later tests in the same JVM run without
        // it.
        System.setProperty("fi.bcm.dimcache.open", "true");
        try {
            Start.boot("{\"entities\":{\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
                    + "\"bcm_dimension\":[{\"id\":102,\"number\":\"InternalCompany\",\"model\":1,\"membermodel\":\"bcm_icmembertree\",\"dseq\":1}],"
                    + "\"bcm_icmembertree\":[{\"id\":3000,\"number\":\"ICEntity\",\"model\":1,\"dimension\":102,\"level\":1,\"dseq\":1,\"modifytime\":\"2099-01-01 00:00:00\"},"
                    + "{\"id\":3001,\"number\":\"IC1\",\"model\":1,\"dimension\":102,\"parent\":3000,\"level\":2,\"dseq\":1,\"isleaf\":true}]}}");
            assertEquals(3001L, MemberReader.findMemberByNumber("M1", "InternalCompany", "IC1").getId());
            // a changed root member is re-read into the cached tree in place
            MemberReader.NodeList tree = MemberQueryStrategy.getStrategy("bcm_icmembertree", "").getAllNodes("M1");
            assertEquals("ICEntity", tree.getId2Node().get(3001L).getParent().getNumber());
        } finally {
            System.clearProperty("fi.bcm.dimcache.open");
        }
    }
}
