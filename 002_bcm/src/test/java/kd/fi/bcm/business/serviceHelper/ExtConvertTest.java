/*
 * Checks extension-model currency conversion end to end. It boots the convert test data extended
 * with group G1 and model EM1, imports a USD-to-CNY closing rate, and saves one USD extension row
 * for E1. It then runs the conversion along a USD-then-CNY currency path. The CNY rows are read
 * back from bcm_extenddata to check that dimensions and the text field carry over, and that a
 * second run leaves one row, not two. The rate import and the save come before the conversion,
 * which reads what they store.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.ConvertRunTest;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Extension-model currency conversion - the extension data rows an org stored in its own
 * currency are written again in its parent's currency, the amount field at the closing rate.
 */
class ExtConvertTest {

    /** The data of ConvertRunTest with an extension group G1 (an amount converted at the closing rate, a remark) and its model EM1. */
    private static final String DATA = ConvertRunTest.DATA.replace("\"bcm_periodsetting\":[",
            "\"bcm_structofextend\":[{\"id\":50,\"number\":\"G1\",\"model\":1,\"grouptype\":\"1\",\"isparticipmerge\":false,\"level\":1},"
                    + "{\"id\":51,\"number\":\"Amount\",\"model\":1,\"parent\":50,\"fieldmapped\":\"numext1\",\"datatype\":\"1\",\"exchange\":\"2\",\"level\":2},"
                    + "{\"id\":52,\"number\":\"Remark\",\"model\":1,\"parent\":50,\"fieldmapped\":\"textext1\",\"datatype\":\"3\",\"level\":2}],"
                    + "\"bcm_extendsmodel\":[{\"id\":60,\"number\":\"EM1\",\"model\":1,\"extendsgroup\":50,\"enable\":true,\"isconvert\":true}],"
                    + "\"bcm_extmodelfield\":[{\"id\":61,\"extmodelid\":60,\"extfield\":51,\"sequence\":2},{\"id\":62,\"extmodelid\":60,\"extfield\":52,\"sequence\":3}],"
                    + "\"bcm_extmodeldim\":[{\"id\":63,\"extmodelid\":60,\"dimension\":101,\"sequence\":1}],"
                    + "\"bcm_periodsetting\":[");

    /**
     * One test covers save, convert and re-run in order, because each step reads what the step
     * before it stored.
     */
    @Test
    void extensionRowsAreConvertedIntoTheParentCurrency() {
        // Boots with the extended DATA so that group G1, its mapped fields numext1 and textext1,
        // and model EM1 with its Account dimension exist before any save.
        Start.boot(DATA);
        // These members key the imported rate; MRpt, FY2024 and M_M05 are the same members the
        // execute context below uses.
        FixedItem may = FixedItem.newOne(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(7001L, "MRpt"),
                SimpleItem.newOne(5001L, "FY2024"), SimpleItem.newOne(6005L, "M_M05"), SimpleItem.newOne(1011L, "RS01"));
        // The row key is the source currency and the column key the target: one rate of 7.2 from
        // USD to CNY.
        Table<String, String, BigDecimal> rates = HashBasedTable.create();
        rates.put("USD", "CNY", new BigDecimal("7.2"));
        // The import is checked on its own so that a failure here is not mistaken for a conversion
        // failure.
        assertFalse(ExchageRateServiceHelper.sysImportRate(may, rates).isError());

        // Model M1, group G1 and extension model EM1; the fixed dimensions below pin every row of
        // this save to E1, MRpt, FY2024, M_M05, IRpt and USD.
        EDSaveComInfo info = new EDSaveComInfo("M1", "G1", "EM1");
        info.addfixedDimension("Entity", "E1");
        info.addfixedDimension("Scenario", "MRpt");
        info.addfixedDimension("Year", "FY2024");
        info.addfixedDimension("Period", "M_M05");
        info.addfixedDimension("Process", "IRpt");
        info.addfixedDimension("Currency", "USD");
        // The column order fixes the value order of each row: Amount takes 12.5 and Remark takes
        // "loan", while the single Account dimension takes "Cash".
        info.setCols(new String[]{"Amount", "Remark"});
        info.setDims(new String[]{"Account"});
        info.addValue(new Object[]{new BigDecimal("12.5"), "loan"}, new String[]{"Cash"});
        // Stores one USD row, the only source row in EM1.
        ExtDataServiceHelper.saveData(info);

        // Context for E1 (id 1020) in the same model, year, period and scenario as the saved row.
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(1L, "M1"), SimpleItem.newOne(1020L, "E1"),
                SimpleItem.newOne(5001L, "FY2024"), SimpleItem.newOne(6005L, "M_M05"), SimpleItem.newOne(7001L, "MRpt"), true);
        // The path runs from USD, the currency the row was saved in, to CNY, the currency the
        // converted rows are expected in.
        ctx.setNowPaths(Arrays.asList(Pair.onePair(4003L, "USD"), Pair.onePair(4001L, "CNY")));
        ResultBox result = ExtConvertServiceHelper.convertExtModels(ctx, false);
        // The message text is shown on failure, so a conversion error explains itself.
        assertFalse(result.isError(), result.getMessageText());

        // Filtering on CNY leaves out the saved USD source row, so only rows written by the
        // conversion are counted.
        DynamicObjectCollection converted = QueryServiceHelper.query("bcm_extenddata", "account,process,numext1,textext1,entity",
                new QFilter[]{new QFilter("datamodel", "=", "EM1"), new QFilter("currency", "=", "CNY")});
        assertEquals(1, converted.size());
        DynamicObject row = converted.get(0);
        // Account, process and entity come over unchanged from the source row; only the currency
        // differs.
        assertEquals("Cash", row.getString("account"));
        assertEquals("IRpt", row.getString("process"));
        assertEquals("E1", row.getString("entity"));
        assertEquals(0, new BigDecimal("94").compareTo(row.getBigDecimal("numext1")), row.getBigDecimal("numext1").toString());
        // Remark has no exchange setting in DATA and comes over as it was saved.
        assertEquals("loan", row.getString("textext1"));

        // a second run replaces the converted rows instead of adding to them
        ExtConvertServiceHelper.convertExtModels(ctx, false);
        // Still exactly one CNY row after the second run.
        assertEquals(1, QueryServiceHelper.query("bcm_extenddata", "id",
                new QFilter[]{new QFilter("datamodel", "=", "EM1"), new QFilter("currency", "=", "CNY")}).size());
    }
}
