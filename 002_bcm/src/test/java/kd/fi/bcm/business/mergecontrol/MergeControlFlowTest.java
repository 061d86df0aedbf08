/*
 * Boots a one-model world with a parent G over two leaf entities, then drives entity A through
 * commit, archive, archive cancel and send-back, checking the bcm_mergecontrol row and the
 * bcm_flowtask records after each step. A is in CNY and already calculated; B is in USD and not
 * calculated. Each MergeStatus is built from a StatusContext, and each step relies on the state
 * the previous one left. The archive runs on the committed row, the send-back runs after the
 * archive is undone, and the back task is matched against the commit task id saved earlier. A
 * direct MergeControlService commit for B shows that a refused commit leaves B's row as it was.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.status.MergeStatus;
import kd.fi.bcm.business.taskmanage.status.StatusContext;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;

class MergeControlFlowTest {

    /**
     * Entity tree: root 1000 over G (1001), which is over leaves A (1002, currency 3001 CNY) and B
     * (1003, currency 3002 USD). Control row 7001 belongs to A with calculatestatus C, and row
     * 7002 to B with calculatestatus A. Both rows start with flowstatus B and archivestatus A, and
     * later assertions use these as the before and reset values. The three flow steps are ordered
     * by sort 1 to 3.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
            + "\"bcm_dimension\":[{\"id\":100,\"number\":\"Entity\",\"model\":1,\"membermodel\":\"bcm_entitymembertree\",\"dseq\":1},"
            + "{\"id\":101,\"number\":\"Currency\",\"model\":1,\"membermodel\":\"bcm_currencymembertree\",\"dseq\":2},"
            + "{\"id\":102,\"number\":\"Scenario\",\"model\":1,\"membermodel\":\"bcm_scenemembertree\",\"dseq\":3},"
            + "{\"id\":103,\"number\":\"Year\",\"model\":1,\"membermodel\":\"bcm_fymembertree\",\"dseq\":4},"
            + "{\"id\":104,\"number\":\"Period\",\"model\":1,\"membermodel\":\"bcm_periodmembertree\",\"dseq\":5}],"
            + "\"bcm_currencymembertree\":[{\"id\":3001,\"number\":\"CNY\",\"model\":1,\"dimension\":101,\"level\":1,\"isleaf\":true},"
            + "{\"id\":3002,\"number\":\"USD\",\"model\":1,\"dimension\":101,\"level\":1,\"isleaf\":true}],"
            + "\"bcm_scenemembertree\":[{\"id\":4001,\"number\":\"MRpt\",\"model\":1,\"dimension\":102,\"level\":1,\"isleaf\":true}],"
            + "\"bcm_fymembertree\":[{\"id\":5001,\"number\":\"FY2024\",\"model\":1,\"dimension\":103,\"level\":1,\"isleaf\":true}],"
            + "\"bcm_periodmembertree\":[{\"id\":2001,\"number\":\"M_M01\",\"model\":1,\"dimension\":104,\"level\":1,\"isleaf\":true}],"
            + "\"bcm_entitymembertree\":["
            + "{\"id\":1000,\"number\":\"Entity\",\"model\":1,\"dimension\":100,\"level\":1,\"dseq\":1,\"longnumber\":\"Entity\"},"
            + "{\"id\":1001,\"number\":\"G\",\"model\":1,\"dimension\":100,\"parent\":1000,\"level\":2,\"dseq\":1,\"currency\":3001,\"longnumber\":\"Entity!G\"},"
            + "{\"id\":1002,\"number\":\"A\",\"model\":1,\"dimension\":100,\"parent\":1001,\"level\":3,\"dseq\":1,\"isleaf\":true,\"currency\":3001,\"longnumber\":\"Entity!G!A\"},"
            + "{\"id\":1003,\"number\":\"B\",\"model\":1,\"dimension\":100,\"parent\":1001,\"level\":3,\"dseq\":2,\"isleaf\":true,\"currency\":3002,\"longnumber\":\"Entity!G!B\"}],"
            + "\"bcm_flowstep\":[{\"id\":6001,\"number\":\"S\",\"name\":\"开始\",\"model\":1,\"sort\":1,\"steptype\":\"1\"},"
            + "{\"id\":6002,\"number\":\"R\",\"name\":\"复核\",\"model\":1,\"sort\":2,\"steptype\":\"2\"},"
            + "{\"id\":6003,\"number\":\"C\",\"name\":\"上报\",\"model\":1,\"sort\":3,\"steptype\":\"3\"}],"
            + "\"bcm_mergecontrol\":["
            + "{\"id\":7001,\"model\":1,\"scenario\":4001,\"year\":5001,\"period\":2001,\"entity\":1002,\"currencynumber\":\"CNY\","
            + "\"calculatestatus\":\"C\",\"flowstatus\":\"B\",\"checkstatus\":\"B\",\"archivestatus\":\"A\"},"
            + "{\"id\":7002,\"model\":1,\"scenario\":4001,\"year\":5001,\"period\":2001,\"entity\":1003,\"currencynumber\":\"USD\","
            + "\"calculatestatus\":\"A\",\"flowstatus\":\"B\",\"checkstatus\":\"B\",\"archivestatus\":\"A\"}]}}";

    /**
     * Reads one bcm_mergecontrol row by id, fetching only the fields the assertions inspect. After
     * a commit, flowtask holds the id of the bcm_flowtask record for that step.
     */
    private static DynamicObject row(long id) {
        return QueryServiceHelper.queryOne("bcm_mergecontrol", "id,flowstatus,flowtask,archivestatus",
                new QFilter[] {new QFilter("id", "=", id)});
    }

    /**
     * Uses the ids of model M1, scenario MRpt, year FY2024 and period M_M01 from DATA, so every
     * status object points at the same cells as the control rows. The operation chooses which
     * status MergeStatus acts on, submit or archive.
     */
    private static StatusContext statusContext(long orgId, TaskRelaOperEnum oper) {
        StatusContext ctx = new StatusContext(1L, 4001L, 5001L, 2001L, orgId);
        ctx.setRelaOperEnum(oper);
        return ctx;
    }

    @Test
    void submitsApprovesArchivesAndSendsBackThroughTheTaskStatus() {
        // Loads DATA as the starting store; every status call and query below sees the rows it
        // defines.
        Start.boot(DATA);

        // commit A's own currency from its task: the row is committed and a task records the step
        ResultBox committed = new MergeStatus(statusContext(1002L, TaskRelaOperEnum.MergeEcSubmit)).finish();
        // finish() reports success through getData() as Boolean.TRUE.
        assertEquals(Boolean.TRUE, committed.getData());
        DynamicObject a = row(7001L);
        assertEquals(StageOpTypeEnum.COMMIT.getCode(), a.getString("flowstatus"));
        // Saved for the final send-back check, where the back task must name this id as lasttask.
        long commitTask = a.getLong("flowtask");
        DynamicObject task = QueryServiceHelper.queryOne("bcm_flowtask", "id,flowstep,action,bizid,lasttask",
                new QFilter[] {new QFilter("id", "=", commitTask)});
        // The commit is recorded against step 6003, the step with the highest sort (3), and bizid
        // ties the task to control row 7001.
        assertEquals(6003L, task.getLong("flowstep"));
        assertEquals(StageOpTypeEnum.COMMIT.getCode(), task.getString("action"));
        assertEquals(7001L, task.getLong("bizid"));
        // A fresh MergeStatus on the same context reads the committed state back; its show() text,
        // turned to a string, must end with the given suffix.
        assertTrue(String.valueOf(new MergeStatus(statusContext(1002L, TaskRelaOperEnum.MergeEcSubmit)).show()).endsWith("已提交"));

        // archive needs the commit; B is not calculated, so its commit is refused and nothing moves
        assertEquals(Boolean.TRUE, new MergeStatus(statusContext(1002L, TaskRelaOperEnum.MergeArchive)).finish().getData());
        // Archiving the committed row moves archivestatus from its starting value A to D.
        assertEquals("D", row(7001L).getString("archivestatus"));
        // Parameters for a direct stage operation on B: stageoptype carries the commit code, and
        // isEc and includeson are passed as plain strings.
        Map<String, Object> data = new HashMap<>();
        data.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
        data.put("isEc", "EC");
        data.put("includeson", "0");
        // The FixedItem names model, scenario, year, period and entity by id and number, matching
        // the cells of control row 7002.
        FixedItem b = FixedItem.newOne(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(4001L, "MRpt"), SimpleItem.newOne(5001L, "FY2024"),
                SimpleItem.newOne(2001L, "M_M01"), SimpleItem.newOne(1003L, "B"));
        // stageOp returns its outcome in a ResultBox; on refusal isSuccess() is false and the
        // message text contains the refused entity's number, B.
        ResultBox refused = MergeControlService.getInstance().stageOp(b, data);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessageText().contains("B"));
        // The refused commit leaves row 7002 at its starting flowstatus B.
        assertEquals("B", row(7002L).getString("flowstatus"));

        // an archived organization is not sent back; after cancelling the archive it goes back to
        // the start, and the back task points at the commit task it undoes
        assertEquals(Boolean.TRUE, new MergeStatus(statusContext(1002L, TaskRelaOperEnum.MergeArchive)).cancel().getData());
        assertEquals("A", row(7001L).getString("archivestatus"));
        // cancel() on the submit status performs the send-back, and it must come after the archive
        // cancel above; the two calls cannot swap order.
        ResultBox back = new MergeStatus(statusContext(1002L, TaskRelaOperEnum.MergeEcSubmit)).cancel();
        assertEquals(Boolean.TRUE, back.getData());
        a = row(7001L);
        // The send-back restores flowstatus B and resets flowtask to 0, so the row no longer
        // points at the commit task.
        assertEquals("B", a.getString("flowstatus"));
        assertEquals(0L, a.getLong("flowtask"));
        // Looks up the back task by its action code alone; queryOne gives one row, which fits here
        // because only one send-back ran.
        DynamicObject backTask = QueryServiceHelper.queryOne("bcm_flowtask", "id,action,lasttask",
                new QFilter[] {new QFilter("action", "=", StageOpTypeEnum.BACK.getCode())});
        // lasttask links the back task to the commit task it undoes, using the id saved right
        // after the commit.
        assertEquals(commitTask, backTask.getLong("lasttask"));
    }
}
