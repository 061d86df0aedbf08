/*
 * Calls EntityMemberMsService through the test host to create and rename entity members of model
 * MOD1, then reads the stored rows back. The fixture has two users, and only user 1001 manages the
 * model, while the request context starts as user 1002. Requests whose applicantId is 1001
 * succeed, and one whose applicantId is 1002 is refused with nothing written.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class EntityMemberMsServiceTest {

    /**
     * Root Entity (100) has one leaf child G01 (101), which the tests use as the parent of the new
     * members.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1002\"},\"entities\":{"
            + "\"bos_user\":[{\"id\":1001,\"number\":\"admin\"},{\"id\":1002,\"number\":\"clerk\"}],"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"MOD1\"}],"
            + "\"bcm_modelmanager\":[{\"id\":5,\"model\":1,\"user\":1001}],"
            + "\"bcm_dimension\":[{\"id\":10,\"number\":\"Entity\",\"model\":1,\"membermodel\":\"bcm_entitymembertree\"}],"
            + "\"bcm_entitymembertree\":[{\"id\":100,\"number\":\"Entity\",\"longnumber\":\"Entity\",\"model\":1,\"dimension\":10,\"level\":1},"
            + "{\"id\":101,\"number\":\"G01\",\"longnumber\":\"Entity!G01\",\"model\":1,\"dimension\":10,\"parent\":100,\"level\":2,\"isleaf\":true}]}}";

    /**
     * Rebooting before each test means members created in one test are not seen by the other.
     */
    @BeforeEach
    void boot() {
        Start.boot(DATA);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String method, String json) throws Exception {
        // The service takes the model number and the member list JSON as two positional arguments,
        // sent as a JSON array.
        return (Map<String, Object>) Start.run("service", "EntityMemberMsService", method, com.alibaba.fastjson.JSON.toJSONString(new String[]{"MOD1", json}));
    }

    private static DynamicObject member(String number) {
        // parent.number is aliased to parentnum, which is the field the assertions read.
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "name,longnumber,parent.number parentnum,isleaf",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void createsTwoMembersUnderTheParentThenRenamesOne() throws Exception {
        // C02 carries no applicantId, yet the call still has to return an empty map.
        Map<String, Object> created = call("batchCreateEntity", "[{\"number\":\"C01\",\"name\":\"Company 1\",\"parentNum\":\"G01\",\"applicantId\":1001},"
                + "{\"number\":\"C02\",\"name\":\"Company 2\",\"parentNum\":\"G01\"}]");
        assertTrue(created.isEmpty(), created.toString());
        // The long number extends the parent's, G01's Entity!G01, with the new number.
        assertEquals("Entity!G01!C02", member("C02").getString("longnumber"));
        assertEquals("G01", member("C01").getString("parentnum"));
        // G01 was stored as a leaf; gaining children has to clear that flag.
        assertTrue(!member("G01").getBoolean("isleaf"));

        Map<String, Object> updated = call("batchUpdateEntity", "[{\"number\":\"C01\",\"name\":\"Company One\",\"applicantId\":1001}]");
        assertTrue(updated.isEmpty(), updated.toString());
        assertEquals("Company One", member("C01").getString("name"));
        // The update lists only C01, so C02 keeps its name.
        assertEquals("Company 2", member("C02").getString("name"));
    }

    @Test
    void refusesBadJsonAndAUserWhoDoesNotManageTheModel() throws Exception {
        // Truncated JSON gives a failure map whose errorMsg starts with the parse-failure text.
        Map<String, Object> bad = call("batchCreateEntity", "[{\"number\":");
        assertEquals(false, bad.get("success"));
        assertTrue(String.valueOf(bad.get("errorMsg")).startsWith("paramJson parse fail."));

        Map<String, Object> denied = call("batchCreateEntity", "[{\"number\":\"C03\",\"parentNum\":\"G01\",\"applicantId\":1002}]");
        assertEquals(false, denied.get("success"));
        // queryOne returns null when no row matches, which shows the refused member was not
        // stored.
        assertEquals(null, member("C03"));
    }
}
