/*
 * Carries a multi-currency elimination forward into a new period and saves a new one, checking
 * that amounts entered before conversion are converted at the rates found for the target period.
 * Each test boots an in-memory model from a JSON data set built by AdjTestData and runs one piece
 * of production code against it. The carry-forward test runs ContinueOperationTask, the save test
 * passes rows built by newRow to AdjustOperationHelper.saveDataWithCheck, and the last test calls
 * ConvertInputMoneyHandler directly on one money node. Results are read back as stored rows
 * through QueryServiceHelper or as cube cells through AdjTestData.
 */
package kd.fi.bcm.business.adjust.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjTestData;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.handler.ConvertInputMoneyHandler;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.task.batchOperationTask.ContinueOperationTask;

/**
 * A multi-currency elimination entered in USD on the merge node Group is carried forward
 * into M02, where its CNY amounts are converted again at M02's rates of the rate org RS01 - the
 * closing rate for Cash, the average rate for Loan.
 */
class AdjustConvertTest {

    /**
     * Builds one bcm_rptadjustdata row of adjustment 700 as JSON, with the amount before
     * conversion on the given side and the converted amount already applied at rate 7; the
     * summoney fields are positive for a debit and negated otherwise, so row(702, 2102, 100,
     * "credit") gives cvtbeforecredit 100, cvtbeforesummoney -100, credit 700 and summoney -700.
     */
    static String row(int id, int account, int before, String side) {
        return "{\"id\":" + id + ",\"adjust\":700,\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"process\":3001,"
                + "\"entity\":1002,\"merge\":1001,\"currency\":4001,\"account\":" + account + ",\"internalcompany\":8009,\"changetype\":9101,"
                + "\"cvtbefore" + side + "\":" + before + ",\"cvtbeforesummoney\":" + ("debit".equals(side) ? before : -before)
                + ",\"rate\":7,\"" + side + "\":" + before * 7 + ",\"summoney\":" + ("debit".equals(side) ? before * 7 : -before * 7)
                + ",\"isdefaultcurrency\":true,\"groupnum\":\"1\",\"dseq\":\"" + id + "\",\"entrysource\":\"3\",\"entryrowtype\":\"0\"}";
    }

    /**
     * Adds a USD currency, a process member 3009 numbered USD, the rate org RS01, one rate record
     * of RS01 from 3009 to currency 4001 for period 6002 only (7.2 period end, 7.1 average), and
     * adjustment 700 whose amounts were entered in USD. The two replace calls work on the finished
     * JSON text, giving every record whose drcrdirect is 1 or 2 its own exchange and entryrate
     * settings; they only take effect if json() writes drcrdirect exactly as quoted, and the test
     * expects Cash to come out at 7.2 and Loan at 7.1.
     */
    static final String DATA = AdjTestData.model()
            .add("bcm_currencymembertree", "{\"id\":4003,\"number\":\"USD\",\"name\":\"USD\",\"model\":1,\"dimension\":103,\"parent\":4000,"
                    + "\"longnumber\":\"Currency!USD\",\"level\":2,\"isleaf\":true,\"dseq\":4003,\"storagetype\":\"1\"}")
            .add("bcm_processmembertree", "{\"id\":3009,\"number\":\"USD\",\"name\":\"USD\",\"model\":1,\"dimension\":102,\"parent\":3000,"
                    + "\"longnumber\":\"Process!USD\",\"level\":2,\"isleaf\":true,\"dseq\":3009,\"storagetype\":\"1\"}")
            .add("bcm_entitymembertree", "{\"id\":1011,\"number\":\"RS01\",\"name\":\"RS01\",\"model\":1,\"dimension\":100,\"parent\":1000,"
                    + "\"longnumber\":\"Entity!RS01\",\"level\":2,\"isleaf\":true,\"dseq\":1011,\"storagetype\":\"1\",\"isexchangerate\":true}")
            .add("bcm_exchagerate", "{\"id\":950,\"model\":1,\"scene\":7001,\"fy\":5001,\"period\":6002,\"entity\":1011,\"source\":3009,"
                    + "\"target\":4001,\"periodend\":7.2,\"average\":7.1}")
            .add("bcm_rptadjust", "{\"id\":700,\"number\":\"EL-1\",\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"entity\":1001,"
                    + "\"process\":\"EJE\",\"status\":\"3\",\"entrysource\":\"0\",\"sourcetype\":1,\"balancetype\":1,\"journaltype\":1,"
                    + "\"multiplecurrency\":true,\"cvtbeforecurrency\":4003}")
            .add("bcm_rptadjustdata", row(701, 2101, 100, "debit"))
            .add("bcm_rptadjustdata", row(702, 2102, 100, "credit"))
            .json().replace("\"drcrdirect\":\"1\"", "\"drcrdirect\":\"1\",\"exchange\":\"2\",\"entryrate\":\"2\"")
            .replace("\"drcrdirect\":\"2\"", "\"drcrdirect\":\"2\",\"exchange\":\"3\",\"entryrate\":\"3\"");

    @Test
    void carriedForwardAmountsAreConvertedAtTheNewPeriodsRates() {
        Start.boot(DATA);
        ContinueOperationTask task = new ContinueOperationTask();
        // The task targets period 6002 while the user parameters name 6001 as the source, so rows
        // stored at rate 7 have to be converted again rather than copied.
        task.set_ctx(new AdjustOperationContext(1L, 7001L, 5001L, 6002L));
        task.setPkIds(Arrays.asList(700L));
        Map<String, Object> params = new HashMap<>();
        params.put("srcScene", 7001L);
        params.put("srcYear", 5001L);
        params.put("srcPeriod", 6001L);
        task.setUserDefineParam(params);
        // The log is passed as the first assertion's message, so a failed carry-forward prints
        // what the task recorded.
        AdjRecordLog log = new AdjRecordLog();
        task.setLog(log);
        task.doJob();

        // Keyed by account number, each entry holds the net converted amount, the rate and the net
        // amount before conversion; a second row of the same account would overwrite the first,
        // which the size check of 2 would catch.
        Map<String, BigDecimal[]> rows = new HashMap<>();
        QueryServiceHelper.query("bcm_rptadjustdata", "account.number a,debit,credit,rate,cvtbeforedebit,cvtbeforecredit",
                new QFilter[]{new QFilter("period", "=", 6002L)}).forEach(r -> rows.put(r.getString("a"),
                        new BigDecimal[]{r.getBigDecimal("debit").subtract(r.getBigDecimal("credit")), r.getBigDecimal("rate"),
                                r.getBigDecimal("cvtbeforedebit").subtract(r.getBigDecimal("cvtbeforecredit"))}));
        assertEquals(2, rows.size(), log.toString());
        // Cash, a debit of 100 USD at the 6002 period-end rate 7.2, gives 720 rather than the 700
        // stored in 6001.
        assertEquals(0, new BigDecimal("720").compareTo(rows.get("Cash")[0]), () -> Arrays.toString(rows.get("Cash")));
        assertEquals(0, new BigDecimal("7.2").compareTo(rows.get("Cash")[1]));
        // The amount before conversion is carried over unchanged.
        assertEquals(0, new BigDecimal("100").compareTo(rows.get("Cash")[2]));
        // Loan, a credit of 100 USD at the average rate 7.1, gives -710.
        assertEquals(0, new BigDecimal("-710").compareTo(rows.get("Loan")[0]), () -> Arrays.toString(rows.get("Loan")));
    }

    /**
     * Builds an unsaved row in memory under head, carrying only the amount before conversion on
     * one side and its signed sum; rate and converted amounts are left for the save to fill in.
     */
    static DynamicObject newRow(DynamicObject head, long id, long account, int before, boolean debit) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("id", id);
        row.set("adjust", head);
        row.set("model", 1L);
        row.set("scenario", 7001L);
        row.set("year", 5001L);
        row.set("period", 6001L);
        row.set("process", 3001L);
        row.set("entity", 1002L);
        row.set("merge", 1001L);
        row.set("currency", 4001L);
        row.set("account", account);
        row.set("internalcompany", 8009L);
        row.set("changetype", 9101L);
        row.set(debit ? "cvtbeforedebit" : "cvtbeforecredit", new BigDecimal(before));
        row.set("cvtbeforesummoney", new BigDecimal(debit ? before : -before));
        row.set("isdefaultcurrency", true);
        row.set("groupnum", "1");
        row.set("dseq", String.valueOf(id));
        row.set("entrysource", "3");
        row.set("entryrowtype", "0");
        return row;
    }

    @Test
    void savedMultiCurrencyEliminationGetsItsCurrenciesAndRateDifferences() {
        // The replaces splice extra records into the JSON text: a conversion setting MC1 with
        // entity 1001 and currency 4004, USD rates for period 6001 to CNY (7.2 / 7.1) and to EUR
        // (0.9 / 0.8), and the EUR member. Each replace needs its quoted prefix to appear in
        // DATA's JSON, otherwise the text stays as it was and the data is not added.
        Start.boot(DATA.replace("\"entities\":{", "\"entities\":{"
                + "\"bcm_entrycvtcurrency\":[{\"id\":960,\"number\":\"MC1\",\"model\":1,\"businesstype\":\"5\",\"entryentity\":["
                + "{\"dimensionnum\":\"Entity\",\"memberid\":1001,\"scope\":10},{\"dimensionnum\":\"Currency\",\"memberid\":4004}]}],")
                .replace("\"bcm_exchagerate\":[", "\"bcm_exchagerate\":["
                        + "{\"id\":951,\"model\":1,\"scene\":7001,\"fy\":5001,\"period\":6001,\"entity\":1011,\"source\":3009,\"target\":4001,"
                        + "\"periodend\":7.2,\"average\":7.1},"
                        + "{\"id\":952,\"model\":1,\"scene\":7001,\"fy\":5001,\"period\":6001,\"entity\":1011,\"source\":3009,\"target\":4004,"
                        + "\"periodend\":0.9,\"average\":0.8},")
                .replace("\"bcm_currencymembertree\":[", "\"bcm_currencymembertree\":[{\"id\":4004,\"number\":\"EUR\",\"name\":\"EUR\",\"model\":1,"
                        + "\"dimension\":103,\"parent\":4000,\"longnumber\":\"Currency!EUR\",\"level\":2,\"isleaf\":true,\"dseq\":4004},"));
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        head.set("id", 900L);
        head.set("number", "MC-1");
        head.set("model", 1L);
        head.set("scenario", 7001L);
        head.set("year", 5001L);
        head.set("period", 6001L);
        head.set("entity", 1001L);
        head.set("process", "EJE");
        head.set("bussnesstype", "EJE");
        head.set("status", "3");
        head.set("balancetype", 1);
        head.set("entrysource", "0");
        head.set("sourcetype", 1);
        head.set("multiplecurrency", true);
        head.set("cvtbeforecurrency", 4003L);
        // The rows are handed over grouped by their head's id, here 900.
        Map<Long, List<DynamicObject>> rows = new HashMap<>();
        rows.put(900L, new ArrayList<>(Arrays.asList(newRow(head, 901, 2101, 100, true), newRow(head, 902, 2102, 100, false))));
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 7001L, 5001L, 6001L);
        ctx.addUserObject("isSysToMDD", Boolean.TRUE);
        OperationResult result = AdjustOperationHelper.saveDataWithCheck(ctx, new ArrayList<>(Arrays.asList(head)), rows);
        // Only head 900 is expected to succeed; the error info and message explain a failure.
        assertEquals(Arrays.asList(900L), result.getSuccessPkIds(), result.getAllErrorInfo() + " " + result.getMessage());

        // Rows are summed per currency, account and entryrowtype, so rows sharing a key add up
        // into one net amount, debit minus credit.
        Map<String, BigDecimal> saved = new HashMap<>();
        QueryServiceHelper.query("bcm_rptadjustdata", "currency.number c,account.number a,entryrowtype t,debit,credit",
                new QFilter[]{new QFilter("adjust", "=", 900L)}).forEach(r -> saved.merge(r.getString("c") + ":" + r.getString("a") + ":" + r.getString("t"),
                        r.getBigDecimal("debit").subtract(r.getBigDecimal("credit")), BigDecimal::add));
        // Five keys: the four converted rows plus one EUR rate-difference row, while CNY gets no
        // difference row although its 720 against 710 also differs by 10.
        assertEquals(5, saved.size(), saved.toString());
        // CNY uses the 6001 rates spliced in above: 100 at 7.2 for Cash, and 100 at 7.1 for Loan
        // below.
        assertEquals(0, new BigDecimal("720").compareTo(saved.get("CNY:Cash:0")), saved.toString());
        assertEquals(0, new BigDecimal("-710").compareTo(saved.get("CNY:Loan:0")), saved.toString());
        // EUR uses its own rates: 100 at 0.9 gives 90 for Cash, and Loan below takes the average
        // 0.8.
        assertEquals(0, new BigDecimal("90").compareTo(saved.get("EUR:Cash:0")), saved.toString());
        assertEquals(0, new BigDecimal("-80").compareTo(saved.get("EUR:Loan:0")), saved.toString());
        // EUR 90 against 80: the difference of 10 is booked on the group's last row, on the credit side
        assertEquals(0, new BigDecimal("-10").compareTo(saved.get("EUR:Loan:2")), saved.toString());
        // the default currency goes into the cube, on the merge node's child the org belongs to
        assertEquals(0, new BigDecimal("720").compareTo(AdjTestData.cellValue("Group_A", "Cash", "EJE")));
    }

    @Test
    void aRateNotFoundWhileEnteringARowIsReportedOnTheRow() {
        Start.boot(DATA);
        // A USD amount of 100 on Cash is marked as changed and its CNY counterpart left without an
        // amount, so the handler has to convert it.
        CurrencyMoneyNode usd = new CurrencyMoneyNode("USD");
        usd.setAccNum("Cash");
        usd.setSummoney(new BigDecimal(100));
        usd.setChanged(true);
        CurrencyMoneyNode cny = new CurrencyMoneyNode("CNY");
        cny.setAccNum("Cash");
        ConvertMoneyNode node = new ConvertMoneyNode(usd, cny, true);
        // Entity 1002, account 2101 and change type 9101 are the dimensions the converted amount
        // belongs to.
        node.getDimComb().put("Entity", 1002L);
        node.getDimComb().put("Account", 2101L);
        node.getDimComb().put("ChangeType", 9101L);
        // M01 has no rate of RS01: the amount stays empty and the error goes with the row
        new ConvertInputMoneyHandler(new AdjustOperationContext(1L, 7001L, 5001L, 6001L)).resolveInputValue(node);
        assertEquals(null, cny.getSummoney());
        // The whole message is compared; it names the adjustment's conversion USD to CNY, account
        // Cash, change type EOP and the missing rate.
        assertEquals(Arrays.asList("A(USD->CNY)折算失败,失败原因为：科目[Cash],变动类型[EOP]设置的[期末汇率]不存在，请先在汇率管理中维护对应汇率。"),
                node.getErrorMsgs());
    }
}
