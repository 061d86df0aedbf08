/*
 * Generates adjustment entries from merged intercompany data and clears them again, reporting each
 * outcome as a two-entry code/message map. Both public operations call the context's init before
 * anything reads its ids or numbers. They then build one operation context from its model,
 * scenario, year and period, which every clear, head, row and save call of the run shares.
 * Generation clears each template's earlier automatic adjustments just before generating for it,
 * so the clear happens even when that template then yields no rows.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 内部交易调整分录: the adjustments of the merged intercompany data of a merge organisation. Each
 * adjustment entry of an intercompany template (bcm_invsheetttplentrys of the template) gives, for
 * each merged row of the template's merge extension model (the organisation's data in its
 * currency), an adjustment: a row for each row of the entry, its debit and credit the row's values
 * in the extension fields the entry row names, booked on the seller (the row's organisation) or
 * the buyer (its counterparty) as the entry row's combination says. The adjustments the
 * templates generated before are cleared first.
 */
public class AdjustRecordService {

    /**
     * Supplies the model, scenario, year, period, currency, merge organisation, template and
     * process ids and member numbers; each public method calls init on it before reading it.
     */
    private final AdjustICContext ac;

    public AdjustRecordService(AdjustICContext ac) {
        this.ac = ac;
    }

    /**
     * @return "code" 0 with the number generated in "message", or -1 with why it failed
     */
    public Map<String, String> generateAdjustInfo() {
        try {
            // init runs inside the try so that a failure in it comes back as code -1 rather than
            // as a thrown exception.
            ac.init();
            AdjustOperationContext ctx = newContext();
            // Passed to each save call; any text in it after all templates makes the whole result
            // -1, whatever count was reached.
            StringJoiner log = new StringJoiner(";");
            int count = 0;
            for (Long tmplId : ac.getTmpIds()) {
                // Cleared one template at a time with the AUTO source type, right before that
                // template's generation.
                InvElimGenerateService.clearGenerated(ctx, ac.getMergeOrgId(), Collections.singleton(tmplId), ElimRptAdjSourceTypeEnum.AUTO.getValue());
                count += generate(ctx, tmplId, log);
            }
            if (log.length() > 0) {
                return result("-1", log.toString());
            }
            // The message carries the summed count, e.g. 3 entries generated gives 生成3张调整分录。
            return result("0", String.format(ResManager.loadKDString("生成%s张调整分录。", "AdjustRecordService_0", "fi-bcm-business", new Object[0]), count));
        } catch (Exception e) {
            // Any exception, including one from init, becomes code -1 with the text the adjustment
            // helper renders for it.
            return result("-1", AdjustmentServiceHelper.toString_Adj(e));
        }
    }

    /**
     * Deletes the adjustments the templates generated for the organisation and period (when the
     * merge is sent back).
     */
    public Map<String, String> deleteAdjustForBack() {
        try {
            ac.init();
            AdjustOperationContext ctx = newContext();
            // Unlike generation, all templates are cleared in a single call with the whole id set,
            // and nothing is regenerated.
            InvElimGenerateService.clearGenerated(ctx, ac.getMergeOrgId(), new HashSet<>(ac.getTmpIds()), ElimRptAdjSourceTypeEnum.AUTO.getValue());
            return result("0", "");
        } catch (Exception e) {
            return result("-1", AdjustmentServiceHelper.toString_Adj(e));
        }
    }

    private AdjustOperationContext newContext() {
        return new AdjustOperationContext(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId());
    }

    /**
     * Sized for its two keys, code and message.
     */
    private static Map<String, String> result(String code, String message) {
        Map<String, String> result = new HashMap<>(2);
        result.put("code", code);
        result.put("message", message);
        return result;
    }

    /**
     * Builds one head per entry and merged data row that yields at least one nonzero line, then
     * saves all of them for the template in one call; returns what save returns, or 0 when the
     * template, its merge extension model or its data are missing.
     */
    private int generate(AdjustOperationContext ctx, Long tmplId, StringJoiner log) {
        DynamicObject template = IntrTemplateHelper.getTemplateInfo(ac.getModelId(), tmplId);
        // Without a merge extension model number there is no merged data to read, so the template
        // is skipped.
        if (template == null || template.getString("mergenode.number") == null) {
            return 0;
        }
        String modelNum = MemberReader.findModelNumberById(ac.getModelId());
        // The p2 of each pair is a member number; this reads the merge organisation's own merged
        // rows in the context currency only.
        List<DynamicObject> data = QueryIntrDataHelper.queryMergeData(ac.getModel().p2, template.getString("mergenode.number"), ac.getMergeOrgNumber(),
                ac.getScenario().p2, ac.getYear().p2, ac.getPeriod().p2, ac.getCurrency().p2);
        if (data.isEmpty()) {
            return 0;
        }
        ExtendsModel extModel = new ExtendsModel(template.getLong("mergenode.id"));
        ExtFieldMappedService mapService = new ExtFieldMappedService(ac.getModelId(), extModel.getExtendsGroupNumber());
        String process = processNumber(modelNum);
        // Decides whether each head carries the merge organisation as its relation organisation
        // (otherwise 0), and is passed on to every row.
        boolean rela = OrgRelaProcessMembPool.isRelaProcess(process);
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, ac.getMergeOrgId());
        List<DynamicObject> heads = new ArrayList<>();
        // Keyed by the id newHead gave each head; insertion order keeps rows grouped in the order
        // their heads were made.
        Map<Long, List<DynamicObject>> rowMap = new LinkedHashMap<>();
        List<DynamicObject> allRows = new ArrayList<>();
        // Every field of the entry entity is loaded, so the nested invelimtplentry rows and header
        // fields such as balancetype and journaltype are present.
        String entryFields = String.join(",", EntityMetadataCache.getDataEntityType("bcm_invsheetttplentrys").getAllFields().keySet());
        for (DynamicObject entry : BusinessDataServiceHelper.load("bcm_invsheetttplentrys", "id," + entryFields,
                new QFBuilder("model", "=", ac.getModelId()).add("sheettemplate", "=", tmplId).toArray(), "number")) {
            List<InvElimTemplateEntry> rows = new ArrayList<>();
            // A set, so an expression named by several rows, or as both debit and credit, is
            // mapped once.
            Set<String> fields = new HashSet<>();
            entry.getDynamicObjectCollection("invelimtplentry").forEach(r -> {
                InvElimTemplateEntry row = InvElimTemplateEntry.load2ModelFromSheetSet(r);
                rows.add(row);
                if (row.getRuleExpr() != null && !row.getRuleExpr().trim().isEmpty()) {
                    fields.add(row.getRuleExpr());
                }
                if (row.getRuleExprDept() != null && !row.getRuleExprDept().trim().isEmpty()) {
                    fields.add(row.getRuleExprDept());
                }
            });
            // With no expressions the map is empty: every columns.get gives null, every amount is
            // zero, and the entry yields no heads.
            Map<String, String> columns = fields.isEmpty() ? new HashMap<>(0) : mapService.getColsFieldMapped(fields.toArray(new String[0]));
            // An unknown index gives null, which falls back to BALANCE when the head is built.
            BalanceTypeEnum balance = BalanceTypeEnum.getEnumByIndex(entry.getInt("balancetype"));
            for (DynamicObject d : data) {
                String seller = d.getString("entity");
                String buyer = d.getString("internalcompany");
                // A head is made for every data row before it is known whether any line qualifies;
                // it is kept only if at least one does.
                DynamicObject head = InvElimGenerateService.newHead(ctx, entry.getString("name"), entry.getString("remark"), process,
                        entry.getString("journaltype"), (balance == null ? BalanceTypeEnum.BALANCE : balance).getIndex(), entry.getString("linkcreatetype"),
                        tmplId, rela ? ac.getMergeOrgId() : 0L, ac.getMergeOrgId(), ElimRptAdjSourceTypeEnum.AUTO.getValue());
                List<DynamicObject> adjRows = new ArrayList<>();
                // Counts kept lines only, so skipped rows leave no gaps: three kept lines get 1,
                // 2, 3.
                int seq = 0;
                for (InvElimTemplateEntry row : rows) {
                    BigDecimal debit = amount(d, columns.get(row.getRuleExpr()));
                    BigDecimal credit = amount(d, columns.get(row.getRuleExprDept()));
                    // Skipped when both amounts are zero, which includes expressions with no
                    // mapped column and data rows lacking that column.
                    if (debit.signum() == 0 && credit.signum() == 0) {
                        continue;
                    }
                    adjRows.add(InvElimGenerateService.newRow(ctx, head, row, seller, buyer, org, rela, process, ac.getCurrency().p2, debit, credit, ++seq));
                }
                if (!adjRows.isEmpty()) {
                    heads.add(head);
                    rowMap.put(head.getLong("id"), adjRows);
                    allRows.addAll(adjRows);
                }
            }
        }
        // All entries of the template are saved together, with the template number passed along.
        return InvElimGenerateService.save(ctx, heads, rowMap, allRows, log, template.getString("number"));
    }

    /** The process the adjustments are booked in: the first one asked for, else the intercompany elimination process (EICA). */
    private String processNumber(String modelNum) {
        // Only the first requested process is used; an id not found in the process tree falls back
        // to EICA, as when none is requested.
        if (ac.getProcessIds() != null && !ac.getProcessIds().isEmpty()) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, "bcm_processmembertree", ac.getProcessIds().get(0));
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                return node.getNumber();
            }
        }
        return "EICA";
    }

    private static BigDecimal amount(DynamicObject row, String column) {
        // Zero when the expression has no mapped column or the data row does not have that
        // property.
        if (column == null || !row.containsProperty(column)) {
            return BigDecimal.ZERO;
        }
        Object v = row.get(column);
        // Other numeric types go through their string form, e.g. an Integer 5 gives 5 and a Double
        // 1.5 gives 1.5; null and non-numbers give zero.
        return v instanceof BigDecimal ? (BigDecimal) v : v instanceof Number ? new BigDecimal(v.toString()) : BigDecimal.ZERO;
    }
}
