/*
 * Boots an in-memory platform on model test data plus one relation type. It then drives the
 * investment extension-data helper through a save, a query, a second save, a refused save and a
 * delete for one holder–investee pair. The info builder and the read query use the same model,
 * group, extension and fixed dimensions, so what one writes the other finds. read maps each
 * extension member to its row id, which is how the test shows that the second save reuses the
 * first save's rows. The steps must run in this order, because each one works on the rows the
 * previous one left.
 */
package kd.fi.bcm.business.invest.extdim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.InvTestData;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;

/**
 * Extension data of a shareholding relation saved (a value a member), read, updated in
 * place and deleted; a relation type the model lacks is refused.
 */
class InvestExtDataTest {

    /**
     * Relation type number "1" is the only type added, so relations of type "1" can be saved and
     * any other number, such as BD999, is absent.
     */
    static final String DATA = InvTestData.model()
            .add("bcm_invrelatype", "{\"id\":501,\"number\":\"1\",\"name\":\"direct\",\"model\":1,\"categorized\":\"1\"}")
            .json();

    /**
     * Each call describes one relation, holder A and investee B under Group, with two value
     * columns: Goodwill at index 0 and Remark at index 1. Each column is stored as its own row
     * keyed by its extension member. With null values the info still names the relation, which is
     * all the delete at the end passes.
     */
    private static InvEDSaveComInfo info(String relationType, String categorized, Object goodwill, Object remark) {
        InvEDSaveComInfo info = new InvEDSaveComInfo("M1", "InvGroup", "InvExt");
        info.setUnitOrg("Group");
        info.setSharehold("A");
        info.setInvestOrg("B");
        info.setRelationType(relationType);
        info.setCategorized(categorized);
        info.addfixedDimension("Scenario", "MRpt");
        info.addfixedDimension("Year", "FY2024");
        info.addfixedDimension("Period", "M01");
        info.setColsAndValues(new EDColumn[]{new EDColumn("Goodwill", 0), new EDColumn("Remark", 1)}, new Object[]{goodwill, remark});
        return info;
    }

    /**
     * The map is keyed by extension member, so the two columns give a map of size 2. The holder
     * and investee checks run on every row, so a row of any other relation fails the test.
     */
    private static Map<String, Object> read() {
        EdQueryComInfo query = new EdQueryComInfo("M1", "InvGroup", "InvExt");
        query.addDimFilter("Scenario", "MRpt");
        query.addDimFilter("Year", "FY2024");
        query.addDimFilter("Period", "M01");
        query.addFilter("org", "Group");
        query.setExtselects(InvExtDataConstant.getSelectField());
        InvEDResultSet rs = InvExtDataServiceHelper.queryData(query);
        Map<String, Object> values = new HashMap<>();
        while (rs.next()) {
            assertEquals("A", rs.getHoldCompany());
            assertEquals("B", rs.getInvCompany());
            values.put(rs.getExtendMember(), rs.getId());
        }
        rs.close();
        return values;
    }

    @Test
    void savesReadsAndDeletesExtensionData() {
        Start.boot(DATA);
        InvExtDataServiceHelper.saveData(Collections.singletonList(info("1", "1", new BigDecimal("100"), "first")));
        Map<String, Object> saved = read();
        assertEquals(2, saved.size());
        // Goodwill is numeric and is read back from numext. compareTo ignores scale, so 100 and
        // 100.00 both match.
        assertEquals(0, new BigDecimal("100").compareTo(QueryServiceHelper.queryOne("bcm_extenddata_inv", "numext",
                new QFilter[]{new QFilter("id", "=", saved.get("Goodwill"))}).getBigDecimal("numext")));

        // saved again (in a new request) the relation's rows are updated, not added
        ThreadCache.clear();
        InvExtDataServiceHelper.saveData(Collections.singletonList(info("1", "1", new BigDecimal("120"), "second")));
        Map<String, Object> updated = read();
        // Equal maps mean the same two ids under the same two members, so the second save
        // overwrote its values instead of adding rows.
        assertEquals(saved, updated);
        // Remark is a text column and is read from textext; it now holds the second save's value.
        assertEquals("second", QueryServiceHelper.queryOne("bcm_extenddata_inv", "textext",
                new QFilter[]{new QFilter("id", "=", updated.get("Remark"))}).getString("textext"));

        // This overload of saveData takes a single info. Its relation type is missing from the
        // model, and the thrown message must name that type.
        KDBizException unknown = assertThrows(KDBizException.class, () -> InvExtDataServiceHelper.saveData(info("BD999", "2", 1, "x")));
        assertTrue(unknown.getMessage().contains("BD999"));

        // Delete returns the number of rows removed: 2, one for each column. After it the read
        // finds nothing.
        assertEquals(2, InvExtDataServiceHelper.deleteDataBySaveInfo(info("1", "1", null, null)));
        assertTrue(read().isEmpty());
    }
}
