/*
 * Adjustments are built here from a template's JSON lines in three steps: generate finds the
 * organisation, selectTemplates picks and orders the templates, and each template is then cleared
 * of its earlier output and rebuilt. createFromTemplate makes one head with newHead and one detail
 * row per line with newRow, then hands both to InvElimGenerateService.save, which returns the
 * number saved. The log joiner is shared state: generate writes failures to it and save receives
 * it as well. It is never reset, so it accumulates over every call of generate on one instance.
 * The setters must be called before generate to take effect.
 */
package kd.fi.bcm.business.adjust.operation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 通用底稿生成分录: generates the automatic adjustments of one organisation from the common
 * adjustment templates (bcm_papertemplate of the report-adjustment type) assigned to it, in the
 * templates' execution order. Elimination entries (type 1) come from templates of relation
 * processes and are booked on the organisation as merge node; adjustment entries (type 2) come
 * from templates of single-organisation processes and are booked on the organisation itself.
 * The adjustments a template generated before for the organisation and period are cleared
 * first; the new ones are checked, saved audited and written to the cube.
 * <p>
 * A template's lines are its data: a JSON array with one object a line, holding the line's group
 * number (groupnum), sequence (dseq), description, debit and credit amounts and, for the
 * dimensions the line sets, the member number under the dimension's field (e.g.
 * "account":"1001"). Dimensions a line leaves out take the template's common dimension member.
 */
public class AdjustBatchCreateCommonEntryOperation {

    private final AdjustOperationContext ctx;
    private final Long orgId;
    private final Set<Long> commonPaperIds;
    /**
     * Any value other than 1 selects templates of non-relation processes (see selectTemplates).
     */
    private int elimTemplateType = 1;
    private List<String> specifiedProcess;
    /**
     * Each failure is added as "template number : message", joined with ";".
     */
    private final StringJoiner log = new StringJoiner(";");

    public AdjustBatchCreateCommonEntryOperation(AdjustOperationContext ctx, Long orgId) {
        // A null template set means every template assigned to the organisation.
        this(ctx, orgId, null);
    }

    /**
     * @param commonPaperIds the templates to generate from; null or empty for all assigned ones
     */
    public AdjustBatchCreateCommonEntryOperation(AdjustOperationContext ctx, Long orgId, Set<Long> commonPaperIds) {
        this.ctx = ctx;
        this.orgId = orgId;
        this.commonPaperIds = commonPaperIds;
    }

    /**
     * 1 elimination entries, 2 adjustment entries.
     */
    public void setElimTemplateType(int elimTemplateType) {
        this.elimTemplateType = elimTemplateType;
    }

    /**
     * Only templates of these processes are generated (elimination entries only); null for all.
     */
    public void setSpecifiedProcess(List<String> specifiedProcess) {
        this.specifiedProcess = specifiedProcess;
    }

    /**
     * @return the number of adjustments generated, and the messages of the templates that failed
     */
    public Pair<Integer, String> generate() {
        // When the organisation is missing, nothing is cleared or generated and the count is 0.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelId(), orgId);
        if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
            return Pair.onePair(0, String.format(ResManager.loadKDString("组织%s不存在。",
                    "AdjustBatchCreateCommonEntryOperation_0", "fi-bcm-business", new Object[0]), orgId));
        }
        int count = 0;
        for (CommonAdjustTemplateModel template : selectTemplates(org)) {
            // Each template is cleared and rebuilt inside its own try, so a failure in one
            // template, even an Error, is logged and the remaining templates still run.
            try {
                clearGenerated(template);
                count += createFromTemplate(template, org);
            } catch (Throwable t) {
                log.add(template.getNumber() + " : " + AdjustmentServiceHelper.toString_Adj(t));
            }
        }
        // The count is the sum of what save returned for each template that finished.
        return Pair.onePair(count, log.toString());
    }

    private List<CommonAdjustTemplateModel> selectTemplates(IDNumberTreeNode org) {
        // Assignment is looked up by the organisation's number and the report-adjustment template
        // type.
        Collection<Long> assigned = AdjustTemplateHelper.getAssignOrgNumToTempIdCache(ctx.getModelId(), ctx.getScenarioId(),
                org.getNumber(), TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        Set<Long> ids = new HashSet<>(assigned);
        // This keeps only requested templates that are also assigned: assigned {1,2,3} and
        // requested {2,5} give {2}. A requested template that is not assigned is dropped.
        if (commonPaperIds != null && !commonPaperIds.isEmpty()) {
            ids.retainAll(commonPaperIds);
        }
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<CommonAdjustTemplateModel> templates = new ArrayList<>();
        for (CommonAdjustTemplateModel template : AdjustTemplateHelper.getTemplateListCache(ctx.getModelId(), ctx.getScenarioId(), ids)) {
            boolean rela = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());
            // Type 1 wants relation processes, further limited by the process list when one is
            // set; any other type wants only non-relation processes, and the process list is
            // ignored.
            boolean wanted = elimTemplateType == 1
                    ? rela && (specifiedProcess == null || specifiedProcess.contains(template.getProcess()))
                    : !rela;
            if (wanted) {
                templates.add(template);
            }
        }
        // The sort is stable, so templates with the same execution order keep the order the cache
        // returned them in.
        templates.sort(Comparator.comparingInt(CommonAdjustTemplateModel::getExecuteOrder));
        return templates;
    }

    private void clearGenerated(CommonAdjustTemplateModel template) {
        // The filter reaches only adjustments this template generated for this organisation in the
        // context's scenario, year and period. Adjustments from other sources or other templates
        // are left alone.
        QFilter qf = new QFilter("model", "=", ctx.getModelId()).and("scenario", "=", ctx.getScenarioId())
                .and("year", "=", ctx.getFyId()).and("period", "=", ctx.getPeriodId())
                .and("template", "=", template.getId()).and("belongorg", "=", orgId)
                .and("sourcetype", "=", ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue());
        List<Long> ids = new ArrayList<>();
        // Primary keys come back as objects and are converted through their string form to Long.
        QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", qf.toArray(), null, -1).forEach(id -> ids.add(Long.valueOf(id.toString())));
        if (!ids.isEmpty()) {
            AdjustClearOperation clear = new AdjustClearOperation(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), ids);
            clear.setAutoElim(true);
            // Labels the clear with this class's name as the place it was started from.
            clear.setOriginalSign("AdjustBatchCreateCommonEntryOperation");
            clear.excute();
        }
    }

    private int createFromTemplate(CommonAdjustTemplateModel template, IDNumberTreeNode org) {
        // Null or blank data counts as no lines. The template's earlier adjustments have already
        // been cleared by then, so it ends with none, and no head is built.
        JSONArray lines = template.getData() == null || template.getData().trim().isEmpty() ? new JSONArray() : JSON.parseArray(template.getData());
        if (lines.isEmpty()) {
            return 0;
        }
        boolean rela = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());
        DynamicObject head = newHead(template, org, rela);
        // The map is keyed by the dimension's mapped field, for example "account". Only entries
        // with both a dimension and a member are kept.
        Map<String, Long> commonMembers = new HashMap<>(16);
        for (CommDimensionEntry entry : template.getCommDimensionEntries()) {
            if (entry.getDimension() != null && entry.getMember() != null) {
                commonMembers.put(entry.getDimension().getFieldmapped(), entry.getMember().getId());
            }
        }
        List<DynamicObject> rows = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            // The one-based position is passed as the default dseq for lines that have none.
            rows.add(newRow(head, lines.getJSONObject(i), commonMembers, org, rela, template.getProcess(), i + 1));
        }
        Map<Long, List<DynamicObject>> rowMap = new HashMap<>(2);
        rowMap.put(head.getLong("id"), rows);
        // The single head is keyed by its id to all the rows; save gets the log and the template
        // number for its own messages.
        return InvElimGenerateService.save(ctx, new ArrayList<>(Collections.singletonList(head)), rowMap, rows, log, template.getNumber());
    }

    private DynamicObject newHead(CommonAdjustTemplateModel template, IDNumberTreeNode org, boolean rela) {
        // The organisation's id goes in for relation processes and 0 otherwise, with orgId passed
        // in every case.
        DynamicObject head = InvElimGenerateService.newHead(ctx, template.getName(), template.getDescription(), template.getProcess(),
                String.valueOf(template.getJournaltype()), template.getBalancetype(), template.getLinkCreateType(), template.getId(),
                rela ? org.getId() : 0L, orgId, ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue());
        head.set("bussnesstype", template.getBussnesstype());
        // Only the string "1" turns multiple currency on.
        head.set("multiplecurrency", "1".equals(template.getMultiplecurrency()));
        // An id of 0 means the template has no before-conversion currency, and the head field is
        // left unset.
        if (template.getCvtBeforeCurrencyId() != 0L) {
            head.set("cvtbeforecurrency", template.getCvtBeforeCurrencyId());
        }
        for (CommDimensionEntry entry : template.getCommDimensionEntries()) {
            if (entry.getDimension() == null) {
                continue;
            }
            DynamicObject row = head.getDynamicObjectCollection("commembentry").addNew();
            row.set("comdimension", entry.getDimension().getId());
            // The Entity common dimension always takes the generating organisation, whatever
            // member the template holds; other dimensions take the template member, or 0 when none
            // is set.
            row.set("commembid", "Entity".equals(entry.getDimension().getNumber()) ? org.getId()
                    : entry.getMember() == null ? 0L : entry.getMember().getId());
            row.set("seq", entry.getSeq());
        }
        for (SpreadDimensionEntry entry : template.getSpreadDimensionEntries()) {
            if (entry.getDimension() == null) {
                continue;
            }
            DynamicObject row = head.getDynamicObjectCollection("spreadmembentry").addNew();
            row.set("spreaddimension", entry.getDimension().getId());
            row.set("spreadmembid", entry.getMember() == null ? 0L : entry.getMember().getId());
            row.set("seq", entry.getSeq());
        }
        return head;
    }

    private DynamicObject newRow(DynamicObject head, JSONObject line, Map<String, Long> commonMembers, IDNumberTreeNode org,
                                 boolean rela, String process, int index) {
        String modelNum = ctx.getModelNum();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("id", GlobalIdUtil.genGlobalLongId());
        row.set("model", ctx.getModelId());
        row.set("adjust", head);
        row.set("scenario", ctx.getScenarioId());
        row.set("year", ctx.getFyId());
        row.set("period", ctx.getPeriodId());
        row.set("process", MemberReader.findProcessMemberByNum(modelNum, process).getId());
        for (Dimension dim : ctx.getSctx().getDimensions()) {
            String field = dim.getFieldmapped();
            // These four come from the context and the template process above, so line values for
            // them are ignored.
            if ("scenario".equals(field) || "year".equals(field) || "period".equals(field) || "process".equals(field)) {
                continue;
            }
            String number = line.getString(field);
            Long memberId = null;
            // A member number on the line wins. A number that is not found under the dimension is
            // written as 0, not as no value.
            if (number != null && !number.isEmpty()) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getNumber(), number);
                memberId = node == IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
            } else if (commonMembers.containsKey(field) && (rela || !"entity".equals(field))) {
                memberId = commonMembers.get(field);
            } else if ("entity".equals(field) && !rela) {
                memberId = org.getId();
            } else if ("currency".equals(field)) {
                IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(modelNum, org.getCurrency());
                memberId = currency == IDNumberTreeNode.NotFoundTreeNode ? 0L : currency.getId();
            }
            // A field still without a member is left unset. For example, entity in a relation
            // process with neither a line value nor a common member stays empty.
            if (memberId != null) {
                row.set(field, memberId);
            }
        }
        if (rela) {
            // Only relation processes carry the merge node, which is the generating organisation.
            row.set("merge", org.getId());
        }
        BigDecimal debit = line.getBigDecimal("debit") == null ? BigDecimal.ZERO : line.getBigDecimal("debit");
        BigDecimal credit = line.getBigDecimal("credit") == null ? BigDecimal.ZERO : line.getBigDecimal("credit");
        row.set("debit", debit);
        row.set("credit", credit);
        // Missing amounts count as zero, and the sum is debit minus credit: debit 100 and credit
        // 30 give 70, and credit alone of 30 gives -30.
        row.set("summoney", debit.subtract(credit));
        row.set("cvtbeforedebit", BigDecimal.ZERO);
        row.set("cvtbeforecredit", BigDecimal.ZERO);
        row.set("cvtbeforesummoney", BigDecimal.ZERO);
        row.set("isdefaultcurrency", true);
        // Lines without a group number all fall into group "1". Lines without dseq use their
        // one-based position in the array.
        row.set("groupnum", line.getString("groupnum") == null ? "1" : line.getString("groupnum"));
        row.set("dseq", line.getString("dseq") == null ? String.valueOf(index) : line.getString("dseq"));
        row.set("description", line.getString("description"));
        row.set("entrysource", String.valueOf(EntrySourceEnum.AUTOCREATE.getValue()));
        row.set("checkrecordentry", 0L);
        // Called after every dimension, amount and the merge node are set, so it sees the finished
        // row.
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(modelNum, row, rela);
        return row;
    }
}
