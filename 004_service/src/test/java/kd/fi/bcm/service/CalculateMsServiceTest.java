/*
 * Runs a business-rule script that calls esp, multiplies its result by 100 and saves it to the
 * Equity account, then reads that cell back from the cube. The fixture adds one direct
 * shareholding with equvscale 60 for org 1001, scenario 7001, year 5001 and period 6001, together
 * with a period setting for the same org and period. The test expects the saved cell to be 60, so
 * esp yields 0.6 and 0.6 × 100 = 60.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.invest.InvTestData;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * The rule function esp reads a shareholding ratio through the formula service
 * (CalculateMsService) and the rule saves it.
 */
class CalculateMsServiceTest {

    static final String DATA = InvTestData.model()
            .add("bcm_invrelatype", "{\"id\":501,\"number\":\"1\",\"name\":\"direct\",\"model\":1,\"categorized\":\"1\"}")
            .add("bcm_invrelation", "{\"id\":51,\"model\":1,\"scenario\":7001,\"year\":5001,\"period\":6001,\"orgunit\":1001,"
                    + "\"shareholder\":8002,\"investeecompany\":1003,\"invrelatype\":\"1\",\"equvscale\":60,\"confirmscale\":60,"
                    + "\"minconfirmscale\":0,\"isdelete\":false}")
            .add("bcm_periodsetting", "{\"id\":81,\"model\":1,\"entity\":1001,\"scenario\":7001,\"year\":5001,\"period\":6001,\"datastatus\":true}")
            .json();

    /**
     * Reads the FMONEY of Group for one account; only the first row's first value is used, and
     * null comes back when there is no row.
     */
    private static Object cell(String account) {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addFilter("Entity", "Group");
        select.addFilter("Account", account);
        select.addMeasures("FMONEY");
        // try-with-resources closes the reader even if reading fails.
        try (OlapDataReader reader = new OlapCommand(new OlapConnection("M1"), select).executeReader()) {
            return reader.next() ? reader.getValue(0) : null;
        }
    }

    private static Map<Long, String> runRule(String script) {
        BizRuleExecParam param = new BizRuleExecParam("M1");
        // Each pair gives a dimension's member id and number; Group 1001, FY2024 5001, M01 6001
        // and MRpt 7001 match the shareholding row's org, year, period and scenario.
        param.getCommonParam().addCommonParamPair("Entity", 1001L, "Group").addCommonParamPair("Year", 5001L, "FY2024")
                .addCommonParamPair("Period", 6001L, "M01").addCommonParamPair("Scenario", 7001L, "MRpt")
                .addCommonParamPair("Currency", 4001L, "CNY").addCommonParamPair("Process", 3001L, "EJE")
                .addCommonParamPair("InternalCompany", 8009L, "ICNone");
        param.addBizRuleList(Pair.onePair(1L, script));
        // Returns error text by rule id; an empty map means the rule ran without error.
        return RuleExecuteServiceHelper.excuteScript4ReportParams("M1", Collections.singletonList(param), ApplicationTypeEnum.CM);
    }

    @Test
    void espReadsTheRatioThroughTheFormulaService() {
        Start.boot(DATA);
        Map<Long, String> errors = runRule("save(\"Account@Equity\", esp(\"1\", \"2\", \"A\", \"B\") * 100);");
        assertTrue(errors.isEmpty(), errors.toString());
        // compareTo ignores scale (60 against 60.00), and String.valueOf accepts whatever numeric
        // type the cube returns.
        assertEquals(0, new BigDecimal("60").compareTo(new BigDecimal(String.valueOf(cell("Equity")))));
    }
}
