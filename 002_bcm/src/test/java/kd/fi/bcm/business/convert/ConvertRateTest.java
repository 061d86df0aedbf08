/*
 * Exercises the rate and conversion helpers against ExchangeRateTest's data, with org E1 added and
 * tied to rate scheme 1011 (RS01). It imports a single USD-to-CNY rate of 8, then checks how E1's
 * scheme, auto-convert flag and rates are read back, in both directions and for a pair with no
 * row. The closing rate it reads then feeds a formula-engine expression. Last, a one-currency
 * conversion path returns no errors.
 */
package kd.fi.bcm.business.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateTest;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

/**
 * The parts below the report conversion run: an org's rate scheme and its rates from one
 * currency to another (direct or reversed), a conversion expression of factors evaluated on the
 * formula engine, and a conversion path that is not source and target converting nothing.
 */
class ConvertRateTest {

    /** The rate data of ExchangeRateTest with an org E1 converted by the rate scheme RS01. */
    static final String DATA = ExchangeRateTest.DATA.replace("\"bcm_entitymembertree\":[",
            "\"bcm_entitymembertree\":[{\"id\":1020,\"number\":\"E1\",\"model\":1,\"dimension\":100,\"parent\":1000,\"level\":2,"
                    + "\"isleaf\":true,\"dseq\":1020,\"storagetype\":\"1\",\"longnumber\":\"Entity!E1\",\"isautoconvert\":true,"
                    + "\"ratescheme\":1011},");

    @Test
    void orgRatesAreReadDirectOrReversedAndConversionExpressionsEvaluate() {
        // The data loaded here supplies org E1 (id 1020) and the ids used by every lookup below.
        Start.boot(DATA);
        // Ids match the loaded data: model 1 M1, scenario 7001 MRpt, year 5001 FY2024, period 6005
        // M_M05, and scheme 1011, which is E1's ratescheme value.
        FixedItem may = FixedItem.newOne(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(7001L, "MRpt"),
                SimpleItem.newOne(5001L, "FY2024"), SimpleItem.newOne(6005L, "M_M05"), SimpleItem.newOne(1011L, "RS01"));
        // Rows are the source currency and columns the target, so this one cell is the stored
        // USD-to-CNY rate.
        Table<String, String, BigDecimal> imported = HashBasedTable.create();
        imported.put("USD", "CNY", new BigDecimal("8"));
        // The reads below depend on this import succeeding for the same model, scenario, year,
        // period and scheme.
        assertFalse(ExchageRateServiceHelper.sysImportRate(may, imported).isError());

        // E1's ratescheme id 1011 resolves to the scheme's number, RS01.
        assertEquals("RS01", ExchangeQueryHelper.getRateSchemaByOrg("M1", "MRpt", "FY2024", "M_M05", "E1"));
        // Ids run in model, scenario, year, period order, matching the FixedItem above.
        BaseData base = new BaseData(1L, 7001L, 5001L, 6005L);
        SimpleVo e1 = SimpleVo.newOne("E1", 1020L);
        // E1 carries isautoconvert true in DATA.
        assertTrue(ExchangeQueryHelper.getAutoConvertByOrg(base, e1));

        // Asking in the stored direction returns the row as it is, marked to multiply.
        RateModel direct = ExchangeQueryHelper.getRateData(base, e1, "USD", "CNY");
        assertTrue(direct.isMultiply());
        // compareTo is used instead of equals because BigDecimal equals also compares scale, so 8
        // and 8.00 would differ.
        assertEquals(0, new BigDecimal("8").compareTo(direct.getPeriodendRate()));
        // The same stored rate comes back unchanged rather than inverted to 0.125; the false
        // multiply flag tells the caller to divide by 8.
        RateModel reversed = ExchangeQueryHelper.getRateData(base, e1, "CNY", "USD");
        assertFalse(reversed.isMultiply(), "the rate CNY to USD is read from the row USD to CNY and divides");
        assertEquals(0, new BigDecimal("8").compareTo(reversed.getPeriodendRate()));
        // With no row in either direction, the shared EMPTY_RATE_MODEL constant comes back, so
        // assertSame checks identity, not equality.
        assertSame(RateModel.EMPTY_RATE_MODEL, ExchangeQueryHelper.getRateData(base, e1, "EUR", "JPY"));

        // Factor names are the identifiers used in the expression; the engine resolves each one
        // through factors::get.
        Map<String, Object> factors = new HashMap<>();
        factors.put("EndPeriodSumAmount", new BigDecimal("100"));
        factors.put("ClosingRate", direct.getPeriodendRate());
        factors.put("PreEndPeriodSumCvtAmount", new BigDecimal("50"));
        CalculateEngine engine = CalculateEngine.engine(factors::get);
        // Traced: 100 × 8 + 50 = 850. The result is compared through its string form as a
        // BigDecimal.
        assertEquals(0, new BigDecimal("850").compareTo(new BigDecimal(
                engine.calculate("EndPeriodSumAmount*ClosingRate+PreEndPeriodSumCvtAmount").toString())));
        // An unbalanced parenthesis makes calculate return an exception object rather than throw,
        // which is why the return value itself is checked.
        assertInstanceOf(Exception.class, engine.calculate("EndPeriodSumAmount*("));

        // A path that is not exactly source and target converts nothing.
        assertTrue(ConvertServiceHelper.convertByPath(Arrays.asList(Pair.onePair(4001L, "CNY")), Pair.onePair(1L, "M1"),
                Pair.onePair(1020L, "E1"), Pair.onePair(5001L, "FY2024"), Pair.onePair(6005L, "M_M05"),
                Pair.onePair(7001L, "MRpt")).isEmpty());
    }
}
