/*
 * Boots the host from DATA, which holds one enabled formula-register row whose classpath names the
 * nested LedgerService and whose method is getFormulaConfig. The first test checks that the
 * external formula config is loaded, backed up and registered, and that TACCT then evaluates in a
 * batch and in a single calculation. The second test checks the collect service on the same
 * formula. LedgerService answers with the registration JSON and with batch results taken from its
 * fixed balance map. Each test boots the host itself and rereads the formula config before it
 * calculates.
 */
package kd.fi.bcm.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.register.ExternalFormulaConfig;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.formula.register.FormulaRegister;

/**
 * Formulas registered by an external service, and their calculation (single and collect).
 */
class FormulaRegistryTest {

    /** The calculators the formulas below run with (FormulaEnum names them, instantiated by reflection). */
    static final String[] CALCULATORS = {"kd.fi.bcm.business.formula.calculate.excelformula.ExcelFunctionCalculate",
            "kd.fi.bcm.business.formula.calculate.external.ExternalCalculate"};


    /**
     * The register row has id 7; the backup row queried in the first test is looked up by this
     * same id.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_formularegister\":[{\"id\":7,\"cloudid\":\"fi\",\"appid\":\"tgl\",\"service\":\"LedgerFormulaService\","
            + "\"method\":\"getFormulaConfig\",\"classpath\":\"kd.fi.bcm.business.formula.FormulaRegistryTest$LedgerService\","
            + "\"isenable\":true}]}}";

    /**
     * The stand-in of a ledger product's formula service: registers TACCT(account) and answers the
     * balance of each account.
     */
    public static class LedgerService {

        /**
         * Balances by account number; an account missing here makes batchCalc put a null value
         * into its answer row.
         */
        private static final Map<String, BigDecimal> BALANCES = new HashMap<>();

        static {
            BALANCES.put("1001", new BigDecimal("100.50"));
            BALANCES.put("2001", new BigDecimal("40"));
        }

        /**
         * Both entries of the answer are JSON text stored as strings inside the outer object, not
         * nested objects. The mservice part names calc as the method and batchCalc as the batch
         * method, which the first test reads back through getBatchMethod. The definition declares
         * TACCT with one parameter, account, and marks it as supporting batch calls.
         */
        public String getFormulaConfig() {
            JSONObject catalog = new JSONObject();
            catalog.put("catalogs", JSON.parseArray("[{\"name\":\"Ledger\",\"number\":\"tgl\"}]"));
            catalog.put("mservice", JSON.parseObject("{\"cloudId\":\"fi\",\"appId\":\"tgl\",\"service\":\"LedgerFormulaService\","
                    + "\"method\":\"calc\",\"batchMethod\":\"batchCalc\"}"));
            JSONObject config = new JSONObject();
            config.put("formula_catalog_list", catalog.toJSONString());
            config.put("formula_def_list", "[{\"number\":\"TACCT\",\"name\":\"Ledger balance\",\"catalog\":\"tgl\","
                    + "\"isSupportedBatch\":true,\"param\":[{\"number\":\"account\",\"name\":\"Account\"}]}]");
            return config.toJSONString();
        }

        /**
         * The request's param object maps each code to an argument array, and the first argument
         * is the account. One row {id: code, v: balance} is answered per key, e.g. {"k1":["1001"]}
         * gives [{"id":"k1","v":100.50}].
         */
        public String batchCalc(String json) {
            JSONObject request = JSON.parseObject(json);
            List<Map<String, Object>> answer = new ArrayList<>();
            JSONObject params = request.getJSONObject("param");
            for (String code : params.keySet()) {
                String account = params.getJSONArray(code).getString(0);
                Map<String, Object> row = new HashMap<>();
                row.put("id", code);
                row.put("v", BALANCES.get(account));
                answer.add(row);
            }
            return JSON.toJSONString(answer);
        }
    }

    @Test
    void registeredFormulaIsLoadedBackedUpAndCalculated() {
        Start.boot(DATA);
        List<ExternalFormulaConfig> configs = ExternalFormulaLoader.getInstance().loadExternalFormulaConfig();
        // The single register row gives exactly one external config.
        assertEquals(1, configs.size());
        assertEquals("batchCalc", configs.get(0).getServiceConfig().getBatchMethod());
        // The definition's number is TACCT, yet the lookup by the lowercase name succeeds.
        assertTrue(FormulaRegister.isExternalFormula("tacct"));
        DynamicObject backup = QueryServiceHelper.queryOne("bcm_formulabackup", "id,appid,backupdata",
                new QFilter[]{new QFilter("id", "=", 7L)});
        assertNotNull(backup);
        assertTrue(backup.getString("backupdata").contains("TACCT"));
        // The config is reread after loading so that the check below sees the registered
        // definitions.
        FormulaConfig.getInstance().redoReadConfig();
        assertTrue(FormulaRegister.getExcelNotSupportFormulas().contains("tacct"));

        CalculateService service = new CalculateService(new CalContext("M1", "E01", "FY2024", "M_M05", "MRpt", "CNY"));
        ExpressStatus es = service.addCalculateExpress("TACCT(\"1001\")*2+TACCT(\"2001\")");
        // An unknown function is still accepted when added; its evaluation below yields an
        // Exception object instead of throwing.
        ExpressStatus bad = service.addCalculateExpress("NOSUCHFUN(1)");
        // Both expressions are computed in one batch before either is evaluated.
        service.batchCalculate();
        // 100.50 * 2 + 40 = 241.00; compareTo ignores scale, so a result such as 241.0 also
        // passes.
        assertEquals(0, new BigDecimal("241.00").compareTo((BigDecimal) service.evalExpress(es)));
        assertInstanceOf(Exception.class, service.evalExpress(bad));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) service.singleCalculate("ROUND(4.6,0)")));
        // Account 2001 has balance 40, which is above 10, so the IF takes its first branch.
        assertEquals("yes", service.singleCalculate("IF(TACCT(\"2001\")>10,\"yes\",\"no\")"));
    }

    @Test
    void collectFormulasAreCalculatedOnceAndServedByText() {
        Start.boot(DATA);
        FormulaConfig.getInstance().redoReadConfig();
        CalContext ctx = new CalContext("M1", "E01", "FY2024", "M_M05", "MRpt", "CNY");
        CollectCalculateService collect = new CollectCalculateService(ctx);
        collect.addCollectCalculateExpress("TACCT(\"1001\")");
        collect.calculateCollect();
        assertFalse(collect.getCollectResultSet().isEmpty());
        // containsValue uses BigDecimal.equals, which compares scale, so the stored result must be
        // exactly 100.50 with two decimals.
        assertTrue(collect.getCollectResultSet().containsValue(new BigDecimal("100.50")));
    }
}
