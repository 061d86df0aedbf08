/*
 * Builds the elimination papers of one merge node. generatePaper resolves the node and picks the
 * assigned, filtered templates through selectTemplates. It loads the node's static and dynamic
 * ratios once through selectRelations, then hands each template to generate, which floats and
 * calculates the spread and calls savePaper. The constructor ids and the filters set through the
 * setters are shared state read by every step, so the setters must be called before generatePaper.
 * Each template is handled on its own, so a failure in one is recorded and the others still run.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 权益抵销底稿生成: generates the elimination papers (bcm_invlimsheetentity) of a merge node for a
 * period from the investment sheet templates assigned to it that are enabled and effective in the
 * scenario, year and period (of each template number its latest version). A paper floats one line
 * of its template for each shareholding relation of the node of the template's relation types -
 * the static ratios by relation type, the dynamic ratios by change type - and calculates its
 * formulas; a template without such relations gives no paper unless empty papers are wanted.
 * Papers generated before are replaced; papers changed by hand are kept.
 */
public class InvElimPaperGenerateService {

    /**
     * Fixed context of every query and of each saved paper; orgId is the merge node whose existing
     * papers are looked up and whose papers are written.
     */
    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final long orgId;
    /**
     * Optional filters set through the setters below and read only while generatePaper runs.
     */
    private Set<String> templateList;
    private boolean generateEmptySheet;
    private List<String> specifiedProcess;

    public InvElimPaperGenerateService(long modelId, long scenarioId, long fyId, long periodId, long orgId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.orgId = orgId;
    }

    /**
     * Only the templates of these numbers; null or empty for all.
     */
    public void setTemplateList(Set<String> templateList) {
        this.templateList = templateList;
    }

    /**
     * Whether templates without relations still give an (empty) paper.
     */
    public void setInvestGenWay(boolean generateEmptySheet) {
        this.generateEmptySheet = generateEmptySheet;
    }

    /**
     * Only templates of these processes; null for all.
     */
    public void setSpecifiedProcess(List<String> specifiedProcess) {
        this.specifiedProcess = specifiedProcess;
    }

    /**
     * @return the number of papers generated, and the messages of the templates that failed or
     *         were kept
     */
    public Pair<Integer, String> generatePaper() {
        // The node is resolved in the model's member tree; when it is missing the result is -1
        // with a message, and nothing is queried or saved.
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, orgId);
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            return Pair.onePair(-1, String.format(ResManager.loadKDString("组织%s不存在。", "InvElimPaperGenerateService_0", "fi-bcm-business", new Object[0]), orgId));
        }
        StringJoiner messages = new StringJoiner(";");
        int count = 0;
        // Relations are loaded lazily, at most once, and shared by all templates, so no relation
        // query runs when no template qualifies.
        Map<String, List<RelationLine>> relations = null;
        for (DynamicObject template : selectTemplates(org)) {
            // A failure of one template, even an Error since Throwable is caught, is recorded as
            // "number : trace" and the loop goes on with the next template.
            try {
                if (relations == null) {
                    relations = selectRelations(org);
                }
                if (generate(org, template, relations)) {
                    count++;
                }
            } catch (Throwable t) {
                messages.add(template.getString("number") + " : " + ThrowableHelper.toString(t));
            }
        }
        // The message is null rather than empty when no template threw; the count leaves out
        // templates that were skipped.
        return Pair.onePair(count, messages.length() == 0 ? null : messages.toString());
    }

    private List<DynamicObject> selectTemplates(IDNumberTreeNode org) {
        // Template numbers assigned to the node are gathered from every value of the assignment
        // map, so duplicates collapse into one set.
        Map<Long, Set<String>> assigned = new InvTemplateDistributionServiceHelper(modelId, "bcm_templateassignrecord")
                .queryTemplateByEntityIds(Collections.singleton(org.getId()));
        Set<String> numbers = new HashSet<>();
        assigned.values().forEach(numbers::addAll);
        // The wanted numbers narrow the assigned ones by intersection; wanted numbers not assigned
        // to the node are ignored.
        if (templateList != null && !templateList.isEmpty()) {
            numbers.retainAll(templateList);
        }
        // Returning early skips the chain filter and the load when nothing is left to generate.
        if (numbers.isEmpty()) {
            return Collections.emptyList();
        }
        // The chain keeps the ids of investment-elimination templates that match the scenario, the
        // year and period, and an enabled status; a null or empty result means no template
        // applies.
        Set<Long> ids = new PaperTmplChainFilter(modelId, PaperTemplateTypeEnum.INVELIM, true)
                .addFilter(new SceneFilter(scenarioId))
                .addFilter(new YearPeriodFilter(fyId, periodId))
                .addFilter(new StatusFilter(Boolean.TRUE))
                .doFilter(null);
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        // The load is limited to ids that passed the filters and to the wanted numbers, and is
        // sorted by number so the map below keeps that order.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("id", "in", ids);
        qf.add("number", "in", numbers);
        Map<String, DynamicObject> latest = new LinkedHashMap<>(16);
        for (DynamicObject dy : BusinessDataServiceHelper.load("bcm_papertemplate", "id,number,name,process,versionnumber,invrelationtype,data,spreadtype", qf.toArray(), "number")) {
            // The process filter is applied in memory; when a list is set, a template whose
            // process number is not in it is skipped.
            if (specifiedProcess != null && !specifiedProcess.contains(dy.getString("process.number"))) {
                continue;
            }
            // Of rows sharing a number, the highest versionnumber wins and on a tie the one loaded
            // first stays; for example, T01 v1 and T01 v2 leave only T01 v2.
            latest.merge(dy.getString("number"), dy, (a, b) -> a.getInt("versionnumber") >= b.getInt("versionnumber") ? a : b);
        }
        return new ArrayList<>(latest.values());
    }

    /** A shareholding relation a paper floats a line for. */
    private static final class RelationLine {
        /**
         * head carries the holder, investee and type data passed to the float; investNumber is
         * used only to order lines inside a paper.
         */
        final InvLimSheetHeadInfo head;
        final String investNumber;

        RelationLine(InvLimSheetHeadInfo head, String investNumber) {
            this.head = head;
            this.investNumber = investNumber;
        }
    }

    /**
     * The relations of the merge node by relation type number: the static ratios of the period and
     * the enabled dynamic ratios by change type, each in its order.
     */
    private Map<String, List<RelationLine>> selectRelations(IDNumberTreeNode org) {
        // Insertion-ordered, so types keep the order in which they are first met, with static
        // ratios before dynamic ones.
        Map<String, List<RelationLine>> byType = new LinkedHashMap<>(8);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", fyId);
        qf.add("period", "=", periodId);
        // Static ratios match the org's base tree node id, while the dynamic ones below match the
        // node id itself as merge; deleted rows are excluded.
        qf.add("orgunit", "=", org.getBaseTreeNode().getId());
        qf.add("isdelete", "=", Boolean.FALSE);
        Map<String, DynamicObject> types = new LinkedHashMap<>(8);
        // All relation types of the model, keyed by number, supply the name and category of each
        // static ratio.
        QueryServiceHelper.query("bcm_invrelatype", "number,name,categorized", new QFBuilder("model", "=", modelId).toArray())
                .forEach(d -> types.put(d.getString("number"), d));
        for (DynamicObject dy : QueryServiceHelper.query("bcm_invrelation",
                "shareholder.id holder,investeecompany.id invest,investeecompany.number investnum,invrelatype typenum,relaseq", qf.toArray(), "relaseq")) {
            DynamicObject type = types.get(dy.getString("typenum"));
            // A type missing from the map or without a category falls back to the relation
            // category; a missing type also takes its number as its name.
            String categorized = type == null || type.getString("categorized") == null ? InvRelationTypeConstant.CatalogEnum.relation.getCode()
                    : type.getString("categorized");
            byType.computeIfAbsent(dy.getString("typenum"), k -> new ArrayList<>()).add(new RelationLine(new InvLimSheetHeadInfo(dy.getLong("holder"),
                    dy.getLong("invest"), dy.getString("typenum"), type == null ? dy.getString("typenum") : type.getString("name"), categorized),
                    dy.getString("investnum")));
        }
        // Dynamic ratios are limited to enabled rows at group change-type level, ordered by
        // seqnum, and always get the change-type category.
        QFBuilder dq = new QFBuilder("model", "=", modelId);
        dq.add("scenario", "=", scenarioId);
        dq.add("year", "=", fyId);
        dq.add("period", "=", periodId);
        dq.add("merge", "=", org.getId());
        dq.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        dq.add("status", "=", InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode());
        for (DynamicObject dy : QueryServiceHelper.query(InvDynamicStockRatioConstant.ENTITY_TYPE,
                "shareholder.id holder,investeecompany.id invest,investeecompany.number investnum,invchangetype.number typenum,invchangetype.name typename,seqnum",
                dq.toArray(), "seqnum")) {
            // Change types share the map with relation types, so a change type whose number equals
            // a relation type number adds to that list after its static lines.
            byType.computeIfAbsent(dy.getString("typenum"), k -> new ArrayList<>()).add(new RelationLine(new InvLimSheetHeadInfo(dy.getLong("holder"),
                    dy.getLong("invest"), dy.getString("typenum"), dy.getString("typename"), InvRelationTypeConstant.CatalogEnum.change_type.getCode()),
                    dy.getString("investnum")));
        }
        return byType;
    }

    private boolean generate(IDNumberTreeNode org, DynamicObject template, Map<String, List<RelationLine>> relations) {
        // Relation type numbers chosen on the template; an empty selection takes the lines of
        // every type.
        Set<String> types = template.getDynamicObjectCollection("invrelationtype").stream()
                .map(d -> d.getString("fbasedataid.number")).filter(Objects::nonNull).collect(Collectors.toSet());
        List<InvLimSheetHeadInfo> relas = new ArrayList<>();
        relations.forEach((type, lines) -> {
            if (types.isEmpty() || types.contains(type)) {
                // Within each type, lines are sorted by investee number, with null read as the
                // empty string. The sort is stable, so lines of one investee keep their query
                // order; for example, investees B, A, B give A, B, B.
                lines.stream().sorted(Comparator.comparing(l -> l.investNumber == null ? "" : l.investNumber)).forEach(l -> relas.add(l.head));
            }
        });
        // Without lines, a paper is made only when empty papers are wanted, and it then floats no
        // relation line.
        if (relas.isEmpty() && !generateEmptySheet) {
            return false;
        }
        // An existing hand-made paper is left as it is and counts as not generated; any other
        // existing paper is replaced in savePaper.
        DynamicObject old = findPaper(template.getLong("id"));
        if (old != null && SheetStatusEnum.HAND.status().equals(old.getString("from"))) {
            return false;
        }
        String data = template.getString("data");
        // A template without spread data gives no paper and is skipped without a message.
        if (data == null || data.trim().isEmpty()) {
            return false;
        }
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(data);
        InvestFormulaContext ctx = new InvestFormulaContext(modelId, scenarioId, fyId, periodId);
        Object cslscheme = org.getProperty("cslscheme.id");
        // The node's consolidation scheme feeds the formula context, and 0 is used when the node
        // has none.
        ctx.setCslschemeId(cslscheme == null ? 0L : Long.valueOf(cslscheme.toString()));
        String spreadType = template.getString("spreadtype");
        // The spread type is stored on the first sheet, so entry generation later reads it from
        // the paper rather than from the template.
        sm.getBook().getSheet(0).putUserObject("spreadtype", spreadType);
        InvestSpreadFormulaHandler handler = new InvestSpreadFormulaHandler(ctx);
        // Lines are floated before calculation so that the formulas of every floated line exist
        // when the sheet is calculated.
        handler.autoFloatFormula(sm, org.getId(), relas, spreadType);
        handler.calculateSpreadManagerFormulas(org.getId(), sm);
        savePaper(org, template, sm, old);
        return true;
    }

    /**
     * Reads only id and from, which decide between keeping and replacing the paper of this
     * template for the node and period.
     */
    private DynamicObject findPaper(long templateId) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", fyId);
        qf.add("period", "=", periodId);
        qf.add("org", "=", orgId);
        qf.add("template", "=", templateId);
        return QueryServiceHelper.queryOne("bcm_invlimsheetentity", "id,from", qf.toArray());
    }

    private void savePaper(IDNumberTreeNode org, DynamicObject template, SpreadManager sm, DynamicObject old) {
        if (old != null) {
            // The old paper is deleted and a new record is saved, rather than the old one being
            // updated in place.
            DeleteServiceHelper.delete("bcm_invlimsheetentity", new QFBuilder("id", "=", old.getLong("id")).toArray());
        }
        DynamicObject paper = BusinessDataServiceHelper.newDynamicObject("bcm_invlimsheetentity");
        paper.set("model", modelId);
        paper.set("scenario", scenarioId);
        paper.set("year", fyId);
        paper.set("period", periodId);
        paper.set("org", org.getId());
        paper.set("template", template.getLong("id"));
        // The paper number joins the template and node numbers; for example, T01 and node 1001
        // give T01_1001.
        paper.set("number", template.getString("number") + "_" + org.getNumber());
        paper.set("name", template.getString("name"));
        paper.set("data", JsonSerializerUtil.toJson(sm));
        // Marked as stored from generation, unlike hand-made papers, so a later run may replace
        // it.
        paper.set("from", SheetStatusEnum.STORAGE.status());
        // Modifier and time are the current user and the server time of this run.
        paper.set("modifier", RequestContext.get().getCurrUserId());
        paper.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {paper});
    }
}
