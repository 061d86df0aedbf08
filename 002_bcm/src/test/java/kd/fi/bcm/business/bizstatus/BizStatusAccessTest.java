/*
 * Checks the status codes BizStatusServer gives to cells of a report and how NoPermAccess masks a
 * spreadsheet. data builds one model whose accounts, processes, audit trails, currencies and
 * entities carry the flags the rules read, with user 1001 as model manager. A member permission
 * row for user 1002 on A2 is also included. Each test boots that data, sometimes again with
 * function permissions or a merge-control row added. Each test then asks a server built on an
 * area, either the whole model or orgArea's entity A, for the codes of member combinations built
 * by comb and input.
 */
package kd.fi.bcm.business.bizstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.access.NoPermAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.permission.power.PermItemConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

/** Cell editability - member rules, input combinations, redirected members, member permissions, flow status. */
class BizStatusAccessTest {

    /**
     * The expected codes come from StatusCodeEnum, so the assertions follow the enum's values
     * rather than fixed numbers.
     */
    private static final int EDITABLE = StatusCodeEnum.Editable.getCode();
    private static final int SELF = StatusCodeEnum.MemberSelfControl.getCode();
    private static final int INPUT = StatusCodeEnum.InputMemberControl.getCode();
    private static final int NOPERM = StatusCodeEnum.NoPermControl.getCode();
    private static final int REDIRECT = StatusCodeEnum.RedirectMemberAccess.getCode();

    /**
     * dseq is id - 99, so Entity (100) is 1 and Period (107) is 8. Only Account gets ismemberperm,
     * so member permissions are checked on accounts alone.
     */
    private static String dim(int id, String number, String entity) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"model\":1,\"membermodel\":\"" + entity + "\",\"dseq\":" + (id - 99)
                + ("Account".equals(number) ? ",\"ismemberperm\":true" : "") + "}";
    }

    /**
     * A null parent makes a top-level member at level 1. Otherwise the member sits at level 2
     * under the given parent, and `more` adds extra properties such as the currency or
     * storagetype.
     */
    private static String memb(int id, String number, int dim, Integer parent, String more) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"model\":1,\"dimension\":" + dim
                + (parent == null ? ",\"level\":1" : ",\"parent\":" + parent + ",\"level\":2") + more + "}";
    }

    /**
     * `more` is appended inside "entities", so callers add further tables with a leading comma.
     * userId sets the current user: 1001 is the model manager, and 1002 is the user with the
     * permission row on A2 (id 2003).
     */
    private static String data(String userId, String more) {
        return "{\"context\":{\"userId\":\"" + userId + "\"},\"entities\":{"
                + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
                + "\"bcm_dimension\":[" + dim(100, "Entity", "bcm_entitymembertree") + "," + dim(101, "Account", "bcm_accountmembertree") + ","
                + dim(102, "Process", "bcm_processmembertree") + "," + dim(103, "AuditTrail", "bcm_audittrialmembertree") + ","
                + dim(104, "Currency", "bcm_currencymembertree") + "," + dim(105, "Scenario", "bcm_scenemembertree") + ","
                + dim(106, "Year", "bcm_fymembertree") + "," + dim(107, "Period", "bcm_periodmembertree") + "],"
                + "\"bcm_currencymembertree\":[" + memb(3001, "CNY", 104, null, "") + "," + memb(3002, "USD", 104, null, "") + ","
                + memb(3003, "EC", 104, null, "") + "],"
                + "\"bcm_entitymembertree\":[" + memb(1000, "Entity", 100, null, "") + "," + memb(1001, "G", 100, 1000, ",\"currency\":3001") + ","
                + memb(1002, "A", 100, 1001, ",\"currency\":3001") + "," + memb(1003, "B", 100, 1001, ",\"currency\":3002,\"isexchangerate\":true") + "],"
                + "\"bcm_accountmembertree\":[" + memb(2000, "Account", 101, null, "") + "," + memb(2001, "AP", 101, 2000, "") + ","
                + memb(2002, "A1", 101, 2001, "") + "," + memb(2003, "A2", 101, 2001, "") + ","
                + memb(2004, "A3", 101, 2001, ",\"storagetype\":\"6\"") + "," + memb(2005, "A4", 101, 2001, ",\"assostoremem\":2002") + "],"
                + "\"bcm_processmembertree\":[" + memb(4001, "EIRpt", 102, null, ",\"datasource\":\"1\"") + ","
                + memb(4002, "IRpt", 102, null, ",\"datasource\":\"1\"") + "," + memb(4003, "ERAdj", 102, null, ",\"datasource\":\"2\"") + "],"
                + "\"bcm_audittrialmembertree\":[" + memb(5001, "EntityInput", 103, null, ",\"datasource\":\"1\"") + ","
                + memb(5002, "CWP", 103, null, ",\"datasource\":\"2\"") + "," + memb(5003, "ADJ", 103, null, ",\"datasource\":\"3\"") + "],"
                + "\"bcm_scenemembertree\":[" + memb(6001, "MRpt", 105, null, "") + "],"
                + "\"bcm_fymembertree\":[" + memb(7001, "FY2024", 106, null, "") + "],"
                + "\"bcm_periodmembertree\":[" + memb(8001, "M_M01", 107, null, "") + "],"
                + "\"bcm_modelmanager\":[{\"model\":1,\"user\":1001}],"
                + "\"bcm_memberperm\":[{\"model\":1,\"user\":1002,\"dimension\":101,\"memberid\":2003,\"perm\":2}]" + more + "}}";
    }

    /**
     * A LinkedHashMap keeps the dimensions in the same order for every combination.
     */
    private static Map<String, String> comb(String entity, String account, String process, String at, String currency) {
        Map<String, String> comb = new LinkedHashMap<>();
        comb.put("Entity", entity);
        comb.put("Account", account);
        comb.put("Process", process);
        comb.put("AuditTrail", at);
        comb.put("Currency", currency);
        return comb;
    }

    /**
     * The usual input cell is process EIRpt, trail EntityInput and currency EC, with only the
     * entity and account varying.
     */
    private static Map<String, String> input(String entity, String account) {
        return comb(entity, account, "EIRpt", "EntityInput", "EC");
    }

    /** The area of one organisation (with its scenario, year and period) of the report. */
    private static QueryStatusCommandInfo orgArea() {
        // Only Entity A, Scenario, Year and Period are common dimensions, so the account in each
        // combination decides redirects and permissions.
        QueryStatusCommandInfo info = new QueryStatusCommandInfo("M1");
        info.addCommonDim("Entity", 1002L, "A");
        info.addCommonDim("Scenario", 6001L, "MRpt");
        info.addCommonDim("Year", 7001L, "FY2024");
        info.addCommonDim("Period", 8001L, "M_M01");
        return info;
    }

    /**
     * A function permission record for user 1002 on model 1, naming the report list and the given
     * permission item.
     */
    private static String funcPerm(String item) {
        return "{\"user\":1002,\"objentity\":\"bcm_model\",\"objid\":1,\"appid\":\"cm\",\"entitynum\":\"bcm_reportlistentity\",\"permitem\":\"" + item + "\"}";
    }

    @Test
    void managerCellsFollowMemberAndInputRulesAndRedirects() {
        Start.boot(data("1001", ""));
        // the entity varies by row: summary and label accounts, the exchange-rate organisation B
        // (judged with the area, though not first) and the merge node G outside the CWP trail are
        // locked by the member rule; the adjustment trail, and IRpt in the organisation's own
        // currency, by the input rule
        BizStatusServer server = new BizStatusServer(new BizStatusContext(new QueryStatusCommandInfo("M1")));
        List<Map<String, String>> combs = Arrays.asList(input("A", "A1"), input("A", "AP"), input("A", "A3"), input("B", "A1"),
                comb("G", "A1", "IRpt", "EntityInput", "EC"), comb("G", "A1", "ERAdj", "CWP", "EC"),
                comb("A", "A1", "EIRpt", "ADJ", "EC"), comb("A", "A1", "IRpt", "EntityInput", "EC"),
                comb("A", "A1", "IRpt", "EntityInput", "USD"));
        // In order: A1 is open; AP (summary), A3 (storagetype 6), organisation B and G under IRpt
        // are locked by the member rule. G under CWP is open. The ADJ trail and IRpt in EC are
        // locked by the input rule, while IRpt in USD is open.
        assertEquals(Arrays.asList(EDITABLE, SELF, SELF, SELF, SELF, EDITABLE, INPUT, INPUT, EDITABLE), server.getStatusCodes(combs));
        // a second area on the same server is judged on its own: its exchange-rate organisation is locked
        BizStatusServer reused = new BizStatusServer(new BizStatusContext(new QueryStatusCommandInfo("M1")));
        // The first call judges only organisation A; the following call on the same server must
        // still lock B.
        reused.getStatusCodes(Arrays.asList(input("A", "A1")));
        assertEquals(Arrays.asList(SELF), reused.getStatusCodes(Arrays.asList(input("B", "A1"))));

        // within one organisation's area a member whose data is kept on another is not entered
        BizStatusServer orgServer = new BizStatusServer(new BizStatusContext(orgArea()));
        // A4 stores its data on A1 through assostoremem 2002, so it is reported as redirected
        // while A1 stays editable.
        assertEquals(Arrays.asList(EDITABLE, REDIRECT), orgServer.getStatusCodes(Arrays.asList(input("A", "A1"), input("A", "A4"))));
    }

    /**
     * Row 0 holds two data cells, 10 on A1 (2002) and 11 on A2 (2003), each tagged with its member
     * list. Row 1 holds plain text that masking must not touch. withArea adds an area spanning
     * A1:B2.
     */
    private static SpreadManager sheet(boolean withArea) {
        SpreadManager sm = new SpreadManager();
        Sheet sheet = sm.getBook().addSheet("Sheet1");
        sheet.getCell(1, 0, true).setValue("head");
        Dimension account = new Dimension("Account", "Account", "A");
        for (int col = 0; col < 2; col++) {
            Cell cell = sheet.getCell(0, col, true);
            cell.setMdDataDomain(true);
            cell.setValue(new BigDecimal(10 + col));
            List<IDimMember> members = new ArrayList<>(1);
            members.add(new DimMember(2002L + col, "A" + (col + 1), "A" + (col + 1), account));
            cell.setUserObject(Cell.KEY_MEMBER, members);
        }
        if (withArea) {
            sm.getAreaManager().addArea(new PositionInfo("A1", "A1:B2"), new RowDimDomain(), new ColumnDimDomain());
        }
        return sm;
    }

    /**
     * Values are returned in the order A1 cell, A2 cell, text cell.
     */
    private static List<Object> values(SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        return Arrays.asList(sheet.getCell(0, 0).getValue(), sheet.getCell(0, 1).getValue(), sheet.getCell(1, 0).getValue());
    }

    @Test
    void memberPermissionsAndFlowStatusLockOrHideCells() {
        // With both QUERY and SAVE granted, only the member permission row on A2 limits user 1002.
        String both = ",\"perm_userfunc\":[" + funcPerm(PermItemConstant.QUERY) + "," + funcPerm(PermItemConstant.SAVE) + "]";
        Start.boot(data("1002", both));
        // a user who may save: the member without permission is locked and hidden, the rest open
        BizStatusServer server = new BizStatusServer(new BizStatusContext(orgArea()));
        assertEquals(Arrays.asList(EDITABLE, NOPERM), server.getStatusCodes(Arrays.asList(input("A", "A1"), input("A", "A2"))));
        SpreadManager sm = sheet(false);
        ((NoPermAccess) BizStatusAccessFactory.create(StatusCodeEnum.NoPermControl, new BizStatusContext(orgArea()))).encryptedSpreadModel(sm);
        // The cell on A2 is replaced by "******" while A1 keeps 10 and the text stays.
        assertEquals(Arrays.asList(new BigDecimal(10), "******", "head"), values(sm));
        // without permission on a member fixed for the whole sheet, every cell is locked
        QueryStatusCommandInfo fixed = new QueryStatusCommandInfo("M1");
        // Clearing the common dimensions and fixing Account to A2 applies the missing permission
        // to the whole sheet, so even an A1 combination is locked.
        fixed.setCommonDims(null);
        fixed.addFixDimension("Account", "A2");
        assertEquals(NOPERM, new BizStatusServer(new BizStatusContext(fixed)).getStatusCode(input("A", "A1")));

        // a user who may only query sees an organisation only once its flow is submitted
        String queryOnly = ",\"perm_userfunc\":[" + funcPerm(PermItemConstant.QUERY) + "]";
        // Booting again replaces the data, so user 1002 now holds QUERY alone.
        Start.boot(data("1002", queryOnly));
        assertEquals(Arrays.asList(NOPERM, NOPERM),
                new BizStatusServer(new BizStatusContext(orgArea())).getStatusCodes(Arrays.asList(input("A", "A1"), input("A", "A2"))));
        sm = sheet(true);
        ((NoPermAccess) BizStatusAccessFactory.create(StatusCodeEnum.NoPermControl, new BizStatusContext(orgArea()))).encryptedSpreadModel(sm);
        // With an area on the sheet and no submitted flow, both data cells are masked and only the
        // text is kept.
        assertEquals(Arrays.asList("******", "******", "head"), values(sm));

        // The merge-control row for entity A (1002) in this scenario, year and period opens A1
        // again, while A2 stays locked by the member permission.
        Start.boot(data("1002", queryOnly + ",\"bcm_mergecontrol\":[{\"id\":9001,\"model\":1,\"scenario\":6001,\"year\":7001,\"period\":8001,"
                + "\"entity\":1002,\"currencynumber\":\"CNY\",\"flowstatus\":\"C\",\"calculatestatus\":\"C\",\"archivestatus\":\"A\"}]"));
        assertEquals(Arrays.asList(EDITABLE, NOPERM),
                new BizStatusServer(new BizStatusContext(orgArea())).getStatusCodes(Arrays.asList(input("A", "A1"), input("A", "A2"))));
    }
}
