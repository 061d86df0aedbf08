/*
 * Copies cube data for change-case page dimensions after a merge and records how each run went.
 * reRunAfterMerge walks the page dimensions, pairs each one with its change case and runs it,
 * collecting the updated page dimension and a log record into one batch that is saved at the end.
 * run builds a cube query for the source entity, scenario, year, period and process, then narrows
 * it by the case's dimension scopes. It writes each nonzero amount back with only Entity and
 * Period replaced by the target ones. The ExecuteContext supplies the model, scenario and year for
 * every run.
 */
package kd.fi.bcm.business.invest.changecase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Runs the change cases of page dimensions after a merge: the data of the case's process that the
 * source organisation has in the source period, within the case's dimension scopes, is written to
 * the target organisation (under its target parent) in the target period - negated for a case
 * that charges against. Each page dimension's status and a handling log record the outcome.
 */
public class InvCasePageDimRunService {

    /**
     * Gives the model id and cube number, the scenario and the fiscal year; the same values serve
     * every page dimension a call handles.
     */
    private final ExecuteContext ctx;

    public InvCasePageDimRunService(ExecuteContext ctx) {
        this.ctx = ctx;
    }

    /**
     * @param dimAndCase the page dimensions by id and the change case of each page dimension
     */
    public void reRunAfterMerge(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase) {
        List<DynamicObject> toSave = new ArrayList<>();
        // Each page dimension is handled on its own: a missing case or an exception inside run
        // marks only that one as failed, and the loop moves on.
        dimAndCase.p1.forEach((dimId, pageDim) -> {
            // The case map is keyed by the page dimension's id, not by the case id, so both maps
            // must share keys.
            DynamicObject changeCase = dimAndCase.p2.get(dimId);
            long caseId = pageDim.getLong("case.id");
            InvCaseHandleRunStatusEnum status;
            String reason;
            if (changeCase == null) {
                status = InvCaseHandleRunStatusEnum.FAIL;
                reason = ResManager.loadKDString("变动方案不存在。", "InvCasePageDimRunService_0", "fi-bcm-business", new Object[0]);
            } else {
                try {
                    int count = run(pageDim, changeCase);
                    status = InvCaseHandleRunStatusEnum.SUCCESS;
                    reason = String.format(ResManager.loadKDString("写入%s条数据。", "InvCasePageDimRunService_1", "fi-bcm-business", new Object[0]), count);
                } catch (Exception e) {
                    status = InvCaseHandleRunStatusEnum.FAIL;
                    reason = ThrowableHelper.toString(e);
                }
            }
            // The status is set on the page dimension whatever the outcome, so a later rerun
            // replaces the earlier status.
            pageDim.set("status", status.getIndex());
            toSave.add(pageDim);
            toSave.add(InvChangeHandleServiceHelper.buildLogDynamicObject(dimId, caseId, status, reason));
        });
        // Everything is saved in one call after the loop; an empty input map writes nothing.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    private int run(DynamicObject pageDim, DynamicObject changeCase) {
        long modelId = ctx.getModel().id;
        String cube = ctx.getModel().number;
        String process = changeCase.getString("process.number");
        // For a relation process, the Entity member in the cube is a parent_child pair rather than
        // a plain organisation number.
        boolean rela = OrgRelaProcessMembPool.isRelaProcess(process);
        IDNumberTreeNode srcOrg = MemberReader.findEntityMemberById(cube, pageDim.getLong("org.id"));
        IDNumberTreeNode tarOrg = MemberReader.findEntityMemberById(cube, pageDim.getLong("tarorg.id"));
        IDNumberTreeNode tarParent = MemberReader.findEntityMemberById(cube, pageDim.getLong("tarparentorg.id"));
        // Example: source org A under parent P gives P_A, and a source at the root, with no
        // parent, falls back to A. The target always takes the target parent stored on the page
        // dimension, not the tree parent.
        String srcEntity = rela && srcOrg.getParent() != null ? srcOrg.getParent().getNumber() + "_" + srcOrg.getNumber() : srcOrg.getNumber();
        String tarEntity = rela ? tarParent.getNumber() + "_" + tarOrg.getNumber() : tarOrg.getNumber();
        String srcPeriod = MemberReader.findPeriodMemberById(cube, pageDim.getLong("period.id")).getNumber();
        String tarPeriod = MemberReader.findPeriodMemberById(cube, pageDim.getLong("tarperiod.id")).getNumber();
        // When set, every copied amount is written with its sign flipped.
        boolean chargeAgainst = changeCase.getBoolean(InvChangeCaseService.CHARGE_AGAINST);

        SchemeContext sctx = new SchemeContext(modelId);
        String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addMeasures(money);
        // Scenario and Year come from the execute context, so source and target share them; only
        // Entity and Period differ between the read and the write.
        sql.addFilter("Entity", srcEntity);
        sql.addFilter("Scenario", ctx.getScenario().number);
        sql.addFilter("Year", ctx.getFy().number);
        sql.addFilter("Period", srcPeriod);
        // With no process on the case, the query spans every process.
        if (process != null) {
            sql.addFilter("Process", process);
        }
        // Each scope adds a filter on its dimension that lists every member its member and range
        // cover. A scope whose dimension the scheme no longer has is skipped, which leaves that
        // dimension unfiltered.
        DynamicObjectCollection scopes = changeCase.getDynamicObjectCollection(InvChangeCaseService.DIM_SCOPE);
        for (DynamicObject scope : scopes) {
            Dimension dim = sctx.getDimensionById(scope.getLong("dimension.id"));
            if (dim == null) {
                continue;
            }
            Set<String> members = new HashSet<>(16);
            long memberId = scope.getLong(InvChangeCaseService.MEMBER_ID);
            String number = MemberReader.findMemberById(modelId, dim.getEntity(), memberId).getNumber();
            new MembRangeItem(dim.getEntity(), memberId, number, scope.getInt(InvChangeCaseService.SCOPE), false, modelId)
                    .matchItems(item -> members.add(item.number));
            sql.addFilter(dim.getNumber(), members.toArray(new String[0]));
        }
        // Every dimension of the scheme is selected, so each row read carries a full coordinate to
        // write back.
        String[] selects = sctx.getDimensions().stream().map(Dimension::getNumber).toArray(String[]::new);
        sql.addSelectField(selects);
        CellSet cells = new CellSet(selects, new String[] {money});
        cells.setFromQuery(false);
        int count = 0;
        try (MDResultSetReader rs = OlapServiceHelper.queryDataReader(sql)) {
            while (rs.next()) {
                BigDecimal value = rs.getBigDecimal(money);
                // Null and zero amounts are not copied and are not counted.
                if (value == null || value.signum() == 0) {
                    continue;
                }
                String[] members = new String[selects.length];
                for (int i = 0; i < selects.length; i++) {
                    String dim = selects[i];
                    // Every coordinate except Entity and Period is kept as read. For example, with
                    // chargeAgainst set, a source amount of 100 lands on tarEntity and tarPeriod
                    // as -100.
                    members[i] = "Entity".equals(dim) ? tarEntity : "Period".equals(dim) ? tarPeriod : rs.getString(dim);
                }
                cells.set(members, money, chargeAgainst ? value.negate() : value);
                count++;
            }
        }
        // The cube is written only when at least one cell was filled; the count returned is the
        // number of nonzero source rows.
        if (count > 0) {
            SaveCommandInfo info = new SaveCommandInfo();
            info.setMeasures(money);
            info.setDimensions(selects);
            OlapServiceHelper.saveData(info, cells, cube);
        }
        return count;
    }
}
