/*
 * Imports a USD to CNY closing rate of 7.2, runs a rule whose runConvert converts E1's May scope
 * from USD to CNY, and checks both currencies' Cash cells. The source holds 100 USD, so the
 * converted cell must be 100 × 7.2 = 720 CNY, while the USD cell stays at 100. The rate has to be
 * imported before the rule runs, since the conversion reads it.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.convert.ConvertRunTest;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * The rule function runConvert converts an org's cells from its currency (USD) into the
 * target currency (CNY) at the closing rate through the conversion service (ConvertService).
 */
class ConvertServiceTest {

    /**
     * Reads one Cash cell of E1 for May in the given currency; Account is the only row dimension,
     * so the result map is keyed by account number.
     */
    private static Object cash(String currency) {
        SelectCommandInfo info = new SelectCommandInfo();
        info.setMeasures(Arrays.asList("FMONEY"));
        info.addFilter("Entity", "E1");
        info.addFilter("Currency", currency);
        info.addFilter("Process", "IRpt");
        info.addFilter("Year", "FY2024");
        info.addFilter("Period", "M_M05");
        info.addFilter("Scenario", "MRpt");
        info.addFilter("ChangeType", "EOP");
        info.addFilter("Account", "Cash");
        info.setDimensions(new java.util.ArrayList<>(Arrays.asList("Account")));
        return OlapServiceHelper.queryData(info, "M1").get("Cash");
    }

    @Test
    void runConvertConvertsTheScopeIntoTheTargetCurrency() {
        Start.boot(ConvertRunTest.DATA);
        // The fixed scope whose rate table the import fills: model, scenario, year, May, and
        // member 1011.
        FixedItem may = FixedItem.newOne(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(7001L, "MRpt"),
                SimpleItem.newOne(5001L, "FY2024"), SimpleItem.newOne(6005L, "M_M05"), SimpleItem.newOne(1011L, "RS01"));
        Table<String, String, BigDecimal> rates = HashBasedTable.create();
        rates.put("USD", "CNY", new BigDecimal("7.2"));
        // A failed import would leave the conversion without a rate, so it is checked here.
        assertFalse(ExchageRateServiceHelper.sysImportRate(may, rates).isError());

        BizRuleExecParam param = new BizRuleExecParam("M1");
        // The rule runs for E1 in USD on the IRpt process; the script's scope names the same org,
        // year, period and scenario.
        param.getCommonParam().addCommonParamPair("Entity", 1020L, "E1").addCommonParamPair("Year", 5001L, "FY2024")
                .addCommonParamPair("Period", 6005L, "M_M05").addCommonParamPair("Scenario", 7001L, "MRpt")
                .addCommonParamPair("Currency", 4003L, "USD").addCommonParamPair("Process", 3011L, "IRpt");
        param.addBizRuleList(Pair.onePair(501L,
                "runConvert(scope(\"Entity@E1\", \"Year@FY2024\", \"Period@M_M05\", \"Scenario@MRpt\"), \"USD\", \"CNY\");"));
        Map<Long, String> errors = RuleExecuteServiceHelper.excuteScript4ReportParams("M1", Collections.singletonList(param),
                ApplicationTypeEnum.CM);

        assertTrue(errors.isEmpty(), errors.toString());
        // 100 USD at 7.2 gives 720; compareTo ignores any scale difference.
        assertEquals(0, new BigDecimal("720").compareTo(new BigDecimal(String.valueOf(cash("CNY")))));
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(String.valueOf(cash("USD")))));
    }
}
