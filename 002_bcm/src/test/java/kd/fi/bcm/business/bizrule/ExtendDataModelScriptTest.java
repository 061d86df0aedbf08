package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.VarProviderImpl;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;

/**
 * Job 36: a business rule's data model functions (XDM.model.insertRow, getColSum, setColValue,
 * delRows ...) read and write the extension data rows of the rule's context only.
 */
class ExtendDataModelScriptTest {

    /** The helper the script engine calls by name. */
    static final String HELPER = "kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper";

    private static String dim(long id, String number, String shortNumber, String tree) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"shortnumber\":\"%s\",\"model\":1,\"membermodel\":\"%s\","
                + "\"issysdimension\":true,\"dseq\":%d}", id, number, shortNumber, tree, id);
    }

    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"MOD1\"}],"
            + "\"bcm_dimension\":[" + dim(11, "Entity", "E", "bcm_entitymembertree") + "," + dim(13, "Year", "FY", "bcm_fymembertree") + ","
            + dim(14, "Period", "P", "bcm_periodmembertree") + "," + dim(15, "Scenario", "S", "bcm_scenemembertree") + ","
            + dim(16, "Currency", "C", "bcm_currencymembertree") + "," + dim(17, "Process", "BP", "bcm_processmembertree") + ","
            + dim(18, "AuditTrail", "AT", "bcm_audittrialmembertree") + "," + dim(19, "Extends", "X", "bcm_structofextend") + "],"
            + "\"bcm_entitymembertree\":[{\"id\":21,\"number\":\"E1\",\"model\":1,\"dimension\":11,\"level\":1,\"isleaf\":true},"
            + "{\"id\":22,\"number\":\"E2\",\"model\":1,\"dimension\":11,\"level\":1,\"isleaf\":true}],"
            + "\"bcm_audittrialmembertree\":[{\"id\":81,\"number\":\"EntityInput\",\"model\":1,\"dimension\":18}],"
            + "\"bcm_structofextend\":[{\"id\":90,\"number\":\"Extends\",\"model\":1,\"dimension\":19,\"level\":1},"
            + "{\"id\":91,\"number\":\"G1\",\"model\":1,\"dimension\":19,\"parent\":90,\"level\":2,\"grouptype\":\"1\"},"
            + "{\"id\":92,\"number\":\"AMT\",\"model\":1,\"dimension\":19,\"parent\":91,\"level\":3,\"isleaf\":true,\"fieldmapped\":\"numext1\",\"datatype\":\"1\"},"
            + "{\"id\":93,\"number\":\"NOTE\",\"model\":1,\"dimension\":19,\"parent\":91,\"level\":3,\"isleaf\":true,\"fieldmapped\":\"textext1\",\"datatype\":\"3\"}],"
            + "\"bcm_extendsmodel\":[{\"id\":95,\"number\":\"DM1\",\"model\":1,\"enable\":true,\"extendsgroup\":91}],"
            + "\"bcm_extmodelfield\":[{\"id\":96,\"extmodelid\":95,\"extfield\":92,\"sequence\":1},{\"id\":97,\"extmodelid\":95,\"extfield\":93,\"sequence\":2}],"
            // a row of another company, which the rule of E1 leaves alone
            + "\"bcm_extenddata\":[{\"id\":70,\"modelnumber\":\"MOD1\",\"extendsgroup\":\"G1\",\"datamodel\":\"DM1\",\"org\":\"E2\",\"entity\":\"E2\","
            + "\"scenario\":\"Actual\",\"year\":\"FY2024\",\"period\":\"M_M01\",\"currency\":\"CNY\",\"process\":\"IRpt\",\"audittrail\":\"EntityInput\","
            + "\"numext1\":7,\"textext1\":\"b\"}]}}";

    private static ScriptAllMemberExtDimensionNode dataModel() {
        BizRuleExecParam.CommonParam context = new BizRuleExecParam("MOD1").getCommonParam();
        context.addCommonParamPair("Entity", 21L, "E1").addCommonParamPair("Year", 31L, "FY2024").addCommonParamPair("Period", 41L, "M_M01")
                .addCommonParamPair("Scenario", 51L, "Actual").addCommonParamPair("Currency", 61L, "CNY").addCommonParamPair("Process", 71L, "IRpt");
        OlapConnection conn = new OlapConnection("MOD1");
        Outline outline = Outline.create(conn);
        Map<String, Object> args = new HashMap<>();
        args.put("ctx", ComputingContext.create(conn, outline, context));
        args.put("outline", outline);
        // what the script XDM.DM1 names
        ScriptDimension xdm = (ScriptDimension) new VarProviderImpl(conn, args, outline).get("XDM", null);
        return (ScriptAllMemberExtDimensionNode) xdm.__getUndefinedProperty("DM1");
    }

    private static Map<String, String> notes() {
        Map<String, String> notes = new HashMap<>();
        QueryServiceHelper.query("bcm_extenddata", "entity,numext1,textext1", new QFilter[] {new QFilter("datamodel", "=", "DM1")})
                .forEach(r -> notes.put(r.getString("entity") + ":" + r.getBigDecimal("numext1").stripTrailingZeros().toPlainString(),
                        r.getString("textext1")));
        return notes;
    }

    @Test
    void theDataModelFunctionsOfARuleWorkOnTheRowsOfItsContext() {
        Start.boot(DATA);
        ScriptAllMemberExtDimensionNode dm = dataModel();
        // rows named by fields, or given whole (audit trail and all fields), are kept until save()
        dm.insertRow(new Object[] {"AuditTrail,AMT,NOTE", new Object[] {"EntityInput", 100, "a"}});
        dm.insertRow(new Object[] {new Object[] {"EntityInput", 30, "b"}});
        assertEquals(1, notes().size());
        dm.save();
        assertEquals(3, notes().size());
        assertEquals("a", notes().get("E1:100"));

        assertEquals(0, new BigDecimal("130").compareTo(dm.getColSum(new Object[] {"AMT"})));
        assertArrayEquals(new Object[] {"a", "b"}, (Object[]) dm.getColValue(new Object[] {"NOTE"}));
        ScriptMemberExtDimensionNode amt = (ScriptMemberExtDimensionNode) dm.__getUndefinedProperty("AMT");
        ScriptMemberExtDimensionNode note = (ScriptMemberExtDimensionNode) dm.__getUndefinedProperty("NOTE");
        dm.setColValue(new Object[] {"big", "NOTE", dm.XDMScope(new Object[] {amt.in("100")})});
        dm.delRows(new Object[] {dm.XDMScope(new Object[] {note.in("b")})});
        Map<String, String> left = notes();
        assertEquals(2, left.size());
        assertEquals("big", left.get("E1:100"));
        assertEquals("b", left.get("E2:7"));
    }
}
