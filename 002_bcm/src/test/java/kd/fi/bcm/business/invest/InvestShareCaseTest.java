package kd.fi.bcm.business.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import host.Start;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionServiceHelper;

/**
 * The share case each merge node keeps its shareholdings under (its setting, else the
 * model's default case, made when missing), the user's permission on a case, and the elimination
 * templates assigned to the merge nodes.
 */
class InvestShareCaseTest {

    /**
     * Sub1's long number starts with Sub's. Case 302 is set for Sub twice, under ranges "10" and
     * "110". Relation 321 starts with no share case. E1 is assigned to Group under range "110" and
     * E2 to Sub under "10". Case 302's modifier, 2002, is not the manager 1001.
     */
    static final String DATA = InvTestData.model()
            .member("bcm_entitymembertree", 1005, "Sub", 100, 1001, "Entity!Group!Sub", false, ",\"currency\":4001,\"isindependentorg\":false")
            .member("bcm_entitymembertree", 1006, "D", 100, 1005, "Entity!Group!Sub!D", true, ",\"currency\":4001,\"isindependentorg\":true")
            .member("bcm_entitymembertree", 1007, "Sub1", 100, 1001, "Entity!Group!Sub1", false, ",\"currency\":4001,\"isindependentorg\":false")
            .member("bcm_entitymembertree", 1008, "D1", 100, 1007, "Entity!Group!Sub1!D1", true, ",\"currency\":4001,\"isindependentorg\":true")
            .add("bcm_invsharecase", "{\"id\":302,\"number\":\"SubCase\",\"name\":\"sub\",\"model\":1,\"scope\":\"2\",\"modifier\":2002}")
            .add("bcm_invsharecaseset", "{\"id\":311,\"model\":1,\"scenario\":7001,\"sharecase\":302,\"entity\":1005,\"range\":\"10\"}")
            .add("bcm_invsharecaseset", "{\"id\":312,\"model\":1,\"scenario\":7001,\"sharecase\":302,\"entity\":1005,\"range\":\"110\"}")
            .add("bcm_invsharerela", "{\"id\":321,\"model\":1,\"shareholder\":8002,\"investeecompany\":1003,\"sharescale\":50,\"investdate\":\"2024-01-01\"}")
            .add("bcm_invelimtemplatebase", "{\"id\":331,\"number\":\"E1\",\"billno\":\"E1\",\"name\":\"E1\",\"model\":1}")
            .add("bcm_invelimtemplatebase", "{\"id\":332,\"number\":\"E2\",\"billno\":\"E2\",\"name\":\"E2\",\"model\":1}")
            .add("bcm_invelimtplassign", "{\"id\":341,\"model\":1,\"template\":331,\"entity\":1001,\"range\":\"110\",\"isexcept\":\"0\"}")
            .add("bcm_invelimtplassign", "{\"id\":342,\"model\":1,\"template\":332,\"entity\":1005,\"range\":\"10\",\"isexcept\":\"0\"}")
            .json();

    @Test
    void findsShareCasesAndTemplates() {
        Start.boot(DATA);
        // Model 1 and scenario MRpt (7001). The result maps each merge node id to its share case
        // id.
        Map<Long, Long> cases = InvShareCaseSetHelper.findShareCaseByOrg(1L, 7001L, Sets.newHashSet(1001L, 1005L));
        assertEquals(302L, cases.get(1005L));
        // Group has no setting: the default case is made for the model and the shareholdings without a case go under it
        DynamicObject defaultCase = QueryServiceHelper.queryOne("bcm_invsharecase", "id", new QFilter[]{new QFilter("number", "=", "defaultInvest")});
        assertNotNull(defaultCase);
        assertEquals(defaultCase.getLong("id"), cases.get(1001L));
        // a sibling whose long number merely starts with Sub's is not below Sub
        assertEquals(defaultCase.getLong("id"), InvShareCaseSetHelper.findShareCaseByOrg(1L, 7001L, Sets.newHashSet(1007L)).get(1007L));
        assertEquals(defaultCase.getLong("id"),
                QueryServiceHelper.queryOne("bcm_invsharerela", "sharecase", new QFilter[]{new QFilter("id", "=", 321L)}).getLong("sharecase"));

        // a case kept for its last modifier only is read-only to another user (not a model manager); the default case
        // is open to all, and a manager may change any case
        assertFalse(InvShareCaseHelper.isReadOnly(InvShareCaseHelper.getInvShareCaseById(302L)));
        // User 2003 is neither the case's modifier nor a model manager.
        RequestContext.get().setUserId("2003");
        assertTrue(InvShareCaseHelper.isReadOnly(InvShareCaseHelper.getInvShareCaseById(302L)));
        assertFalse(InvShareCaseHelper.isReadOnly(InvShareCaseHelper.getInvShareCaseById(defaultCase.getLong("id"))));
        // Restores the model manager, so the template query below runs as before.
        RequestContext.get().setUserId("1001");

        // a template assigned to Group with its subordinate merge nodes reaches Sub too
        Map<Long, Set<String>> templates = new InvTemplateDistributionServiceHelper(1L, "bcm_invelimtplassign")
                .queryTemplateByEntityIds(Sets.newHashSet(1001L, 1005L));
        assertEquals(Sets.newHashSet("E1"), templates.get(1001L));
        // Sub gets its own E2 and also E1 from Group.
        assertEquals(Sets.newHashSet("E1", "E2"), templates.get(1005L));
    }
}
