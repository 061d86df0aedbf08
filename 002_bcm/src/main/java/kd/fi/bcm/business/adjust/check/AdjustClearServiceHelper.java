/*
 * Deletes adjustment entry detail rows. batchDeleteAdjust and batchDeleteAutoAdjust pass the whole
 * job to AdjustClearOperation and differ only in the auto-elimination flag.
 * batchDeleteAutoAdjustGroup works inside a new transaction and deletes only the detail rows whose
 * group number is listed for their entry. It first widens the id-to-groups map with linked source
 * entries, then collects the matching detail rows and their trace tags. It deletes mapping rows
 * and detail rows, calling doSysToMdd before and after the delete for audited entries. Finally it
 * updates the entry headers through updateAdjustTimeMsg and publishes the trace log.
 */
package kd.fi.bcm.business.adjust.check;

import com.google.common.collect.HashMultimap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 调整分录清除工具类
 */
public class AdjustClearServiceHelper {

    public static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustClearServiceHelper.class);

    /**
     * Clears entries as a user does: not flagged as auto-elimination, unlike batchDeleteAutoAdjust,
     * so the status, permission and archive checks apply.
     */
    public static OperationResult batchDeleteAdjust(String orginSign, long modelId, long scene, long year, long period, List<Long> pkIds) {
        AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scene, year, period, pkIds);
        clearOperation.setAutoElim(false);
        clearOperation.setOriginalSign(orginSign);
        clearOperation.excute();
        return clearOperation.getOperationResult();
    }

    /**
     * Same steps as batchDeleteAdjust, but the operation is flagged as auto-elimination.
     */
    public static OperationResult batchDeleteAutoAdjust(String orginSign, long modelId, long scene, long year, long period, List<Long> pkIds) {
        AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scene, year, period, pkIds);
        clearOperation.setAutoElim(true);
        clearOperation.setOriginalSign(orginSign);
        clearOperation.excute();
        return clearOperation.getOperationResult();
    }

    public static void batchDeleteAutoAdjustGroup(String orginSign, long modelId, long scene, long year, long period, HashMultimap<Long, String> idGroup) {
        // All queries, deletes and the header update run in one new transaction.
        PlatUtil.executeWithTXNew(tx -> {
            AdjustCheckContext ctx = new AdjustCheckContext(modelId, scene, year, period);
            // Trace entries are keyed by the context's dimension keys, marked as deletions, and
            // carry a source text naming orginSign.
            ctx.getTraceLog().setDimKeys(Arrays.asList(ctx.getDimKeys()));
            ctx.getTraceLog().setOperTypeEnum(AdjustOperTypeEnum.DELETEOPERATION);
            ctx.getTraceLog().setSpecialSourceKey(String.format(ResManager.loadKDString("来源为：%s单条反确认的分录清除操作", "AdjustClearServiceHelper_2", "fi-bcm-business", new Object[0]), orginSign));
            try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,linkagelinksource", new QFBuilder("id", "in", idGroup.keySet()).toArray(), null)) {
                // 关联调整的来源分录，同组一起清除
                ds.forEachRemaining(row -> {
                    // The null check comes first so the Long is not unboxed when it is null. The
                    // source entry inherits the linking entry's group numbers, and the caller's
                    // map is widened in place. For example, {10→G1} with row 10 linked to source
                    // 20 becomes {10→G1, 20→G1}.
                    if (row.getLong("linkagelinksource") != null && row.getLong("linkagelinksource") != 0) {
                        idGroup.putAll(row.getLong("linkagelinksource"), idGroup.get(row.getLong("id")));
                    }
                });
            }

            Set<Long> needBackSet = new HashSet<>(16);
            Set<Long> toDelDetailSet = new HashSet<>(16);
            try (DataSet ds1 = QueryServiceHelper.queryDataSet("", "bcm_rptadjustdata", getEntryFieldStr(ctx.getSctx()),
                    new QFBuilder("adjust", "in", idGroup.keySet()).toArray(), null)) {
                ds1.forEachRemaining(row -> {
                    // HashMultimap.get returns an empty set for an unknown key, so grpSet is never
                    // null.
                    Set<String> grpSet = idGroup.get(row.getLong("adjust.id"));
                    // Only rows whose group number is listed are deleted. For example, if entry 10
                    // maps to {G1} and has rows in G1 and G2, only the G1 row goes.
                    if (grpSet.contains(row.getString("groupnum"))) {
                        toDelDetailSet.add(row.getLong("id"));
                        packAuditLogStr(ctx, row);
                    }
                    // Checked for every returned row, matched or not, so any audited entry in
                    // idGroup is collected.
                    if (RptAdjustStatusEnum.AUDIT.status().equals(row.getString("adjust.status"))) {
                        needBackSet.add(row.getLong("adjust.id"));
                    }
                });
            }

            if (!needBackSet.isEmpty()) {
                // Called with false before the deletes and with true after them, and only for
                // audited entries.
                AdjustCheckServiceHelper.doSysToMdd(modelId, scene, year, period, needBackSet, false);
            }
            // Removes mapping rows whose elimentry points at a detail row that is about to be
            // deleted.
            BusinessDataWriter.delete("bcm_linkadjust_mapping",
                    new QFilter[]{new QFilter("elimentry", "in", toDelDetailSet)});
            // Deletes the collected detail rows by primary key, using the bcm_rptadjustdata entity
            // type.
            BusinessDataWriter.delete(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata").getDynamicObjectType(), toDelDetailSet.toArray());
            if (!needBackSet.isEmpty()) {
                AdjustCheckServiceHelper.doSysToMdd(modelId, scene, year, period, needBackSet, true);
            }

            // Updates the headers of every entry in idGroup, including linked sources, even if
            // none of its rows matched.
            updateAdjustTimeMsg(idGroup.keySet());
            ctx.getTraceLog().publish();
        });
    }

    /**
     * Builds the tag from the row's values for each scheme dimension, joined with "|" in scheme
     * order, plus the entry number. The amount is given lazily from summoney.
     */
    private static void packAuditLogStr(AdjustCheckContext ctx, Row row) {
        StringJoiner sb = new StringJoiner("|");
        for (Dimension dim : ctx.getSctx().getDimensions()) {
            sb.add(row.getString(dim.getNumber()));
        }
        ctx.getTraceLog().addTag(String.format(ResManager.loadKDString("分录编码%1$s ：%2$s",
                "AdjustClearOperation_5", "fi-bcm-business", new Object[0]), row.getString("adjust.number"), sb), () -> row.getBigDecimal("summoney"));
    }

    public static void updateAdjustTimeMsg(Set<Long> keySet) {
        // Ids are turned into strings and deduplicated before being joined into the IN list.
        String[] succids = keySet.stream().map(Object::toString).distinct().toArray(String[]::new);
        final SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");
        // Wraps the formatted time in a JDBC timestamp escape so that SQL can use it as a literal.
        String nowtime = String.format("{ts'%s'}", df.format(TimeServiceHelper.now()));
        StringJoiner sqlHelper = new StringJoiner(" ");
        // Blanks fspreadjson and fdata with a single space.
        sqlHelper.add("update t_bcm_rptadjust set fspreadjson = ' ' , fdata = ' '");
        // The modifier comes from getCurrUserId, while the submitter and reviewer below come from
        // getUserId.
        sqlHelper.add(",fmodifierid = " + RequestContext.get().getCurrUserId());
        sqlHelper.add(",fmodifytime = " + nowtime);
        // Entries in status 3 or 4 get a new submitter and submit time; only status 3 also gets a
        // new reviewer and review time.
        sqlHelper.add(String.format(",fsubmitterid = (case when fstatus in ('3','4') then %s else fsubmitterid end)", RequestContext.get().getUserId()));
        sqlHelper.add(String.format(",fsubmittime = (case when fstatus in ('3','4') then %s else fsubmittime end)", nowtime));
        sqlHelper.add(String.format(",freviewerid = (case when fstatus = '3' then %s else freviewerid end)", RequestContext.get().getUserId()));
        sqlHelper.add(String.format(",freviewtime = (case when fstatus = '3' then %s else freviewtime end)", nowtime));
        sqlHelper.add(String.format("where fid in (%s) ", String.join(",", succids)));
        DB.execute(BCMConstant.DBROUTE, sqlHelper.toString());
        // The raw SQL update bypasses the ORM, so the cached bcm_rptadjust objects are cleared.
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
    }

    /**
     * Each dimension column is aliased to its dimension number, Entity from olaporg and others
     * from the mapped field's number, so that packAuditLogStr can read
     * row.getString(dim.getNumber()). Field order follows the HashSet, and duplicate entries
     * collapse to one.
     */
    private static String getEntryFieldStr(SchemeContext sctx) {
        Set<String> fields = new HashSet<>(20);
        for (Dimension dim : sctx.getDimensions()) {
            if ("Entity".equals(dim.getNumber())) {
                fields.add("olaporg as Entity");
            } else {
                fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
            }
        }
        fields.add("groupnum");
        fields.add("summoney");
        fields.add("id");
        fields.add("adjust.id");
        fields.add("adjust.status");
        fields.add("adjust.number");
        return String.join(",", fields);
    }
}
