/*
 * Generates automatic elimination or adjustment entries for one merge node and period from
 * investment templates. A caller builds the service, optionally sets the template type,
 * currencies, detail organisation and processes, and then calls generate. generate loads the
 * templates assigned to the node and loads the node's shareholding relations once. For each
 * template it clears earlier automatic entries if asked, keeps the relations the template matches,
 * calculates every row formula on a spreadsheet and saves one adjustment per relation. A failure
 * in one template goes to the shared log and does not stop the others. The static helpers take
 * their context as a parameter and can be used on their own.
 */
package kd.fi.bcm.business.invest.elimination;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestCalContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 权益抵销分录生成: generates the investment elimination (or adjustment) entries of a merge node for a
 * period from the investment elimination templates (bcm_invelimtemplatebase) assigned to it. Each
 * shareholding relation of the node - the static ratios (bcm_invrelation) by relation type number and
 * the dynamic ratios (bcm_dynamicstockratio) by change type - that a template's relation type
 * matches gives one adjustment of the template: a row for each template row, booked on the
 * organisation its combination names ($INVESTORG, $HOLDERORG or a member), its debit and credit
 * the values of the row's formulas for the relation (shareholder and invested company). The
 * entries the node's templates generated before are cleared first.
 */
public class InvElimGenerateService {

    /**
     * Used both to load the templates and to pick out, from a relation's effecttemp rows, the rows
     * that point at this kind of template.
     */
    private static final String TEMPLATE_ENTITY = "bcm_invelimtemplatebase";

    private final AdjustOperationContext ctx;
    /**
     * The merge node: templates and relations are chosen for it, and it becomes the belongorg of
     * every adjustment built and of every entry cleared.
     */
    private final long orgId;
    /**
     * Passed into both the formula context and the calculation context as the consolidation
     * scheme.
     */
    private final long cslId;
    private final boolean clearBefore;
    private final Set<Long> investedTemplateIds;
    /**
     * Only the number is read, by currencyNumber; the id is kept but not used here.
     */
    private Pair<String, Long> unitCurrency;
    /**
     * 1 by default, so without setElimTemplateType only non-adjustment templates are generated.
     */
    private int elimTemplateType = 1;
    /**
     * Only the number (p2) is read: relations are kept when their invested company has that
     * number.
     */
    private Pair<Long, String> detailEntity;
    private Pair<Long, String> detailEntityCurrency;
    private List<String> specifiedProcess;
    /**
     * Collects per-template failures, joined by semicolons, and is returned by generate.
     */
    private final StringJoiner log = new StringJoiner(";");

    public InvElimGenerateService(long modelId, long scenarioId, long fyId, long periodId, long orgId, long cslId, boolean clearBefore) {
        // Chains with a null template set, which means every assigned template.
        this(modelId, scenarioId, fyId, periodId, orgId, cslId, clearBefore, null);
    }

    /**
     * @param clearBefore         whether the entries generated before are cleared first
     * @param investedTemplateIds the templates to generate from; null or empty for all assigned
     */
    public InvElimGenerateService(long modelId, long scenarioId, long fyId, long periodId, long orgId, long cslId, boolean clearBefore,
            Set<Long> investedTemplateIds) {
        this.ctx = new AdjustOperationContext(modelId, scenarioId, fyId, periodId);
        this.orgId = orgId;
        this.cslId = cslId;
        this.clearBefore = clearBefore;
        this.investedTemplateIds = investedTemplateIds;
    }

    /**
     * The currency the entries are in (the merge node's currency); by default the node's own.
     */
    public InvElimGenerateService addUnitCurrency(String number, long id) {
        this.unitCurrency = Pair.onePair(number, id);
        return this;
    }

    /**
     * 1 elimination templates, 2 adjustment templates.
     */
    public InvElimGenerateService setElimTemplateType(int elimTemplateType) {
        this.elimTemplateType = elimTemplateType;
        return this;
    }

    /**
     * The detail organisation (id, number) of a leaf the entries are generated for: only its
     * relations, booked on it in its currency.
     */
    public void setDetailEntity(Pair<Long, String> detailEntity) {
        this.detailEntity = detailEntity;
    }

    public void setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
        this.detailEntityCurrency = detailEntityCurrency;
    }

    /**
     * Only templates of these processes; null for all.
     */
    public void setSpecifiedProcess(List<String> specifiedProcess) {
        this.specifiedProcess = specifiedProcess;
    }

    /**
     * The year and period ids a formula's year and period (CurrentYear, LastYear, CurrentPeriod,
     * LastPeriod, a member number or nothing for the current one) name, seen from the given ones.
     */
    public static Tuple<Long, Long> cvtPeriodAndYear(Long modelId, Long scenarioId, Long yearId, Long periodId, String fyNum, String periodNum) {
        // The helper returns the year number (p1) and the period number (p2); both are mapped to
        // ids through the model's number.
        Pair<String, String> numbers = InvestServiceHelper.cvtPeriodAndYear(modelId, scenarioId, yearId, periodId, fyNum, periodNum);
        String modelNum = MemberReader.findModelNumberById(modelId);
        return new Tuple<>(MemberReader.findFyMemberByNum(modelNum, numbers.p1).getId(), MemberReader.findPeriodMemberByNum(modelNum, numbers.p2).getId());
    }

    /**
     * @return the number of adjustments generated and the messages of what failed
     */
    public Pair<Integer, String> generate() {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelId(), orgId);
        // Both null and the not-found sentinel count as a missing organisation; nothing is cleared
        // or generated in that case.
        if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
            return Pair.onePair(0, String.format(ResManager.loadKDString("组织%s不存在。", "InvElimGenerateService_0", "fi-bcm-business", new Object[0]), orgId));
        }
        List<InvElimTemplateModel> templates = selectTemplates(org);
        if (templates.isEmpty()) {
            // With no assigned template the count is 0 and the log is returned as it stands.
            return Pair.onePair(0, log.toString());
        }
        // Relations are loaded once and shared by every template below.
        List<RelaModel> relations = selectRelations(org);
        int count = 0;
        for (InvElimTemplateModel template : templates) {
            // Each template is handled inside its own try, so a failure while clearing,
            // calculating or saving one template is logged under its number and the rest still
            // run.
            try {
                if (clearBefore) {
                    // Only automatic entries of this template and node are cleared. They are
                    // cleared even when no relation matches, so stale entries go away without new
                    // ones taking their place.
                    clearGenerated(ctx, orgId, Collections.singleton(template.getTemplateId()), ElimRptAdjSourceTypeEnum.AUTO.getValue());
                }
                List<RelaModel> matched = new ArrayList<>();
                for (RelaModel rela : relations) {
                    if (matches(template, rela)) {
                        matched.add(rela);
                    }
                }
                count += createFromTemplate(template, matched, org);
            } catch (Throwable t) {
                log.add(template.getNumber() + " : " + AdjustmentServiceHelper.toString_Adj(t));
            }
        }
        return Pair.onePair(count, log.toString());
    }

    private List<InvElimTemplateModel> selectTemplates(IDNumberTreeNode org) {
        // The assignment result maps an entity id to template numbers; with one entity asked for,
        // all the numbers are pooled into one set.
        Map<Long, Set<String>> assigned = new InvTemplateDistributionServiceHelper(ctx.getModelId(), "bcm_invelimtplassign")
                .queryTemplateByEntityIds(Collections.singleton(org.getId()));
        Set<String> numbers = new HashSet<>();
        assigned.values().forEach(numbers::addAll);
        if (numbers.isEmpty()) {
            return Collections.emptyList();
        }
        QFBuilder qf = new QFBuilder("model", "=", ctx.getModelId());
        qf.add("number", "in", numbers);
        // An explicit template set narrows the assigned templates further, so a template not
        // assigned to the node is never picked.
        if (investedTemplateIds != null && !investedTemplateIds.isEmpty()) {
            qf.add("id", "in", investedTemplateIds);
        }
        List<InvElimTemplateModel> templates = new ArrayList<>();
        for (DynamicObject dy : BusinessDataServiceHelper.load(TEMPLATE_ENTITY, "id", qf.toArray(), "billno")) {
            InvElimTemplateModel template = InvElimTemplateModel.load2Model(dy);
            boolean adjustment = template.isUsedInvAdjElimTmpl();
            // Type 2 takes adjustment templates of any process; any other type takes the rest,
            // limited to specifiedProcess when it is set. Example: with type 1 and processes [X],
            // a non-adjustment template of process X is kept, while one of process Y and every
            // adjustment template are not.
            boolean wanted = elimTemplateType == 2 ? adjustment
                    : !adjustment && (specifiedProcess == null || specifiedProcess.contains(template.getProcess()));
            if (wanted) {
                templates.add(template);
            }
        }
        return templates;
    }

    /**
     * The relations of the merge node in the period: its static ratios by relation type and its
     * dynamic ratios by change type; with a detail organisation only those in it.
     */
    private List<RelaModel> selectRelations(IDNumberTreeNode org) {
        List<RelaModel> relations = new ArrayList<>();
        String modelNum = ctx.getModelNum();
        QFBuilder qf = new QFBuilder("model", "=", ctx.getModelId());
        qf.add("scenario", "=", ctx.getScenarioId());
        qf.add("year", "=", ctx.getFyId());
        qf.add("period", "=", ctx.getPeriodId());
        // Static ratios are filtered on the base tree node's id, while the dynamic ratios below
        // are filtered on the node's own id.
        qf.add("orgunit", "=", org.getBaseTreeNode().getId());
        qf.add("isdelete", "=", Boolean.FALSE);
        Map<String, String> categories = relationCategories();
        for (DynamicObject dy : BusinessDataServiceHelper.load("bcm_invrelation", "id", qf.toArray(), "relaseq")) {
            RelaModel rela = newRela(modelNum, dy.getString("shareholder.number"), dy.getString("investeecompany.number"));
            if (rela == null) {
                continue;
            }
            rela.setRelationType(dy.getString("invrelatype"));
            // A relation type number not found in bcm_invrelatype falls back to the relation
            // category.
            rela.setCategorized(categories.getOrDefault(rela.getRelationType(), InvRelationTypeConstant.CatalogEnum.relation.getCode()));
            collectEffectTemplates(rela, dy.getDynamicObjectCollection("effecttemp"));
            relations.add(rela);
        }
        QFBuilder dq = new QFBuilder("model", "=", ctx.getModelId());
        dq.add("scenario", "=", ctx.getScenarioId());
        dq.add("year", "=", ctx.getFyId());
        dq.add("period", "=", ctx.getPeriodId());
        dq.add("merge", "=", org.getId());
        // Only enabled dynamic ratios at change-type level count. Their change type number stands
        // in for the relation type, and their category is always change type.
        dq.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
        dq.add("status", "=", InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode());
        for (DynamicObject dy : BusinessDataServiceHelper.load(InvDynamicStockRatioConstant.ENTITY_TYPE, "id", dq.toArray(), "seqnum")) {
            RelaModel rela = newRela(modelNum, dy.getString("shareholder.number"), dy.getString("investeecompany.number"));
            if (rela == null) {
                continue;
            }
            rela.setRelationType(dy.getString("invchangetype.number"));
            rela.setCategorized(InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            collectEffectTemplates(rela, dy.getDynamicObjectCollection("effecttemp"));
            relations.add(rela);
        }
        if (detailEntity != null) {
            // Applied after both loads, so the filter covers static and dynamic relations alike.
            relations.removeIf(r -> !detailEntity.p2.equals(r.getInvCompanyNum()));
        }
        return relations;
    }

    /** The category of each relation type of the model, by its number. */
    private Map<String, String> relationCategories() {
        // Loaded once per selectRelations call; if a number appears twice, the last category read
        // is kept.
        Map<String, String> categories = new HashMap<>(8);
        QueryServiceHelper.query("bcm_invrelatype", "number,categorized", new QFBuilder("model", "=", ctx.getModelId()).toArray())
                .forEach(d -> categories.put(d.getString("number"), d.getString("categorized")));
        return categories;
    }

    private static RelaModel newRela(String modelNum, String holderNum, String investNum) {
        // A row missing either number yields no relation, and the caller skips it.
        if (holderNum == null || investNum == null) {
            return null;
        }
        IDNumberTreeNode holder = MemberReader.findMemberByNumber(modelNum, "InternalCompany", holderNum);
        IDNumberTreeNode invest = MemberReader.findEntityMemberByNum(modelNum, investNum);
        // Only the invested company must be found. The shareholder is looked up in the
        // InternalCompany dimension, and its id and name are copied as returned.
        if (invest == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        RelaModel rela = new RelaModel();
        rela.holdCompanyId = holder.getId();
        rela.holdCompanyNum = holderNum;
        rela.holdCompanyName = holder.getName();
        rela.invCompanyId = invest.getId();
        rela.invCompanyNum = investNum;
        rela.invCompanyName = invest.getName();
        return rela;
    }

    /**
     * The templates the relation names as applying (dispenseTmplIds) or excepted (property
     * "exceptTmplIds").
     */
    private static void collectEffectTemplates(RelaModel rela, DynamicObjectCollection effectTemp) {
        Set<Long> excepted = new HashSet<>();
        if (effectTemp != null) {
            for (DynamicObject row : effectTemp) {
                // Rows that point at other kinds of template are ignored.
                if (!TEMPLATE_ENTITY.equals(row.getString("temtype"))) {
                    continue;
                }
                long tempId = row.getLong("temp.id");
                // A row marked not applicable excepts the template; any other row names it as
                // applying.
                if (InvStaticStockRatioConstant.ExceptEnum.NOT_APPLICABLE.getCode().equals(row.getString("isexcept"))) {
                    excepted.add(tempId);
                } else {
                    rela.dispenseTmplIds.add(tempId);
                }
            }
        }
        // Stored even when empty, so matches always finds a set for relations built here.
        rela.put("exceptTmplIds", excepted);
    }

    /**
     * A template serves a relation when its relation type is the relation's (by category and
     * number), the relation does not except it, and - for a template effective only where linked -
     * the relation names it.
     */
    private static boolean matches(InvElimTemplateModel template, RelaModel rela) {
        Pair<String, String> relaType = template.getRelaType();
        // The relation type numbers must be equal, and a template without one matches nothing.
        if (relaType == null || relaType.p2 == null || !relaType.p2.equals(rela.getRelationType())) {
            return false;
        }
        // Categories are compared only when both sides have one, so a template with no category
        // accepts static and dynamic relations of that number alike.
        if (relaType.p1 != null && rela.getCategorized() != null && !relaType.p1.equals(rela.getCategorized())) {
            return false;
        }
        Set<Long> excepted = rela.get("exceptTmplIds");
        if (excepted != null && excepted.contains(template.getTemplateId())) {
            return false;
        }
        // An onlyLinked template needs the relation to name it in effecttemp; any other template
        // serves every relation that passed the checks above.
        return !template.isOnlyLinked() || rela.getDispenseTmplIds().contains(template.getTemplateId());
    }

    private int createFromTemplate(InvElimTemplateModel template, List<RelaModel> relations, IDNumberTreeNode org) {
        if (relations.isEmpty() || template.getEntries().isEmpty()) {
            return 0;
        }
        // For a relation process, the adjustment's entity and each row's merge member are the
        // node; otherwise the head's entity is 0.
        boolean rela = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());
        // the debit and credit formula of each row of each relation, calculated together
        List<String> formulas = new ArrayList<>();
        List<RelaModel> formulaRelas = new ArrayList<>();
        for (RelaModel r : relations) {
            for (InvElimTemplateEntry entry : template.getEntries()) {
                formulas.add(entry.getRuleExpr());
                formulas.add(entry.getRuleExprDept());
                formulaRelas.add(r);
                formulaRelas.add(r);
            }
        }
        // All formulas of the template are calculated in one sheet run, so the amounts come back
        // in the order the formulas were added.
        List<BigDecimal> amounts = calculate(org, formulas, formulaRelas);
        List<DynamicObject> heads = new ArrayList<>(relations.size());
        Map<Long, List<DynamicObject>> rowMap = new LinkedHashMap<>(relations.size());
        List<DynamicObject> allRows = new ArrayList<>();
        // Advanced for every entry, skipped or not, so it stays aligned with the formula layout.
        int index = 0;
        for (RelaModel r : relations) {
            // Each relation gets its own head with a new id, belonging to orgId and marked as
            // automatic.
            DynamicObject head = newHead(ctx, template.getName(), template.getDesc(), template.getProcess(), template.getJournaltype(),
                    template.getBalanceType().getIndex(), template.getLinkCreateType().getValue(), template.getTemplateId(), rela ? org.getId() : 0L, orgId,
                    ElimRptAdjSourceTypeEnum.AUTO.getValue());
            // A template catalog of 0 or null leaves adjustcatalog unset.
            if (template.getTemplatecatalog() != null && template.getTemplatecatalog() != 0L) {
                head.set("adjustcatalog", template.getTemplatecatalog());
            }
            List<DynamicObject> rows = new ArrayList<>(template.getEntries().size());
            int seq = 0;
            for (InvElimTemplateEntry entry : template.getEntries()) {
                BigDecimal debit = amounts.get(index++);
                BigDecimal credit = amounts.get(index++);
                // A row whose debit and credit are both zero is left out without using a sequence
                // number, so dseq runs 1, 2, 3 across the rows kept.
                if (debit.signum() == 0 && credit.signum() == 0) {
                    continue;
                }
                rows.add(newRow(ctx, head, entry, r.getHoldCompanyNum(), r.getInvCompanyNum(), org, rela, template.getProcess(), currencyNumber(org),
                        debit, credit, ++seq));
            }
            // A relation with no nonzero row gives no adjustment at all.
            if (rows.isEmpty()) {
                continue;
            }
            heads.add(head);
            rowMap.put(head.getLong("id"), rows);
            allRows.addAll(rows);
        }
        // The count returned is what save reports as saved, not the number of heads built.
        return save(ctx, heads, rowMap, allRows, log, template.getNumber());
    }

    private String currencyNumber(IDNumberTreeNode org) {
        // Precedence is the detail organisation's currency, then the unit currency, then the
        // node's own.
        if (detailEntityCurrency != null) {
            return detailEntityCurrency.p2;
        }
        return unitCurrency != null ? unitCurrency.p1 : org.getCurrency();
    }

    /**
     * The values of the formulas, each for the shareholder and invested company of its relation:
     * resolved as the formulas of an elimination paper are, on a sheet of the merge node, and
     * calculated; a blank formula is 0.
     */
    private List<BigDecimal> calculate(IDNumberTreeNode org, List<String> formulas, List<RelaModel> relas) {
        InvestFormulaContext fctx = new InvestFormulaContext(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        fctx.setMergeOrgId(org.getId());
        fctx.setCslschemeId(cslId);
        SpreadManager sm = new SpreadManager();
        // One scratch sheet: formula i goes in cell (i, 0), so its row matches its index in the
        // amounts list.
        Sheet sheet = sm.getBook().addSheet("invelim");
        sheet.putUserObject("dataunit", 0);
        fctx.setSheet(sm);
        for (int i = 0; i < formulas.size(); i++) {
            String formula = formulas.get(i);
            // A blank formula leaves its cell empty, and an empty cell reads back as 0 below.
            if (formula == null || formula.trim().isEmpty()) {
                continue;
            }
            RelaModel r = relas.get(i);
            InvCalcLine line = new InvCalcLine();
            line.setHolder(r.getHoldCompanyNum());
            line.setInvest(r.getInvCompanyNum());
            line.setHolderId(r.getHoldCompanyId());
            line.setInvestId(r.getInvCompanyId());
            line.setRelationType(r.getRelationType());
            line.setCatalog(r.getCategorized());
            line.setRow(i);
            line.setCol(0);
            // A leading = is dropped before parsing, so "=A" and "A" give the same formula.
            String trimmed = formula.trim().startsWith("=") ? formula.trim().substring(1) : formula.trim();
            // The walk rewrites the parsed formula for this line's shareholder, invested company,
            // relation type and category, so one template formula gives a different value for each
            // relation.
            sheet.getCell(i, 0).setFormula(InvestFormulaParseHelper.walkExpress(fctx, InvestFormulaParseHelper.parseFormula(trimmed), line).toString());
        }
        // Calculated under the node's number and the chosen currency, with the ids the formula
        // functions read set as properties.
        CalContext calContext = new InvestCalContext(ctx.getModelNum(), org.getNumber(), ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(),
                currencyNumber(org));
        calContext.setProperty("cslscheme", cslId);
        calContext.setProperty("model", ctx.getModelId());
        calContext.setProperty("modelId", ctx.getModelId());
        calContext.setProperty("yearId", ctx.getFyId());
        calContext.setProperty("periodId", ctx.getPeriodId());
        calContext.setProperty("scenarioId", ctx.getScenarioId());
        calContext.setProperty("orgId", org.getId());
        calContext.setProperty("orgUnitNumber", org.getNumber());
        ReportCalculateHelper.calculateSheet(sheet, calContext);
        List<BigDecimal> amounts = new ArrayList<>(formulas.size());
        for (int i = 0; i < formulas.size(); i++) {
            // Read without creating cells, so an empty cell comes back null and becomes 0.
            Cell cell = sheet.getCell(i, 0, false);
            amounts.add(toAmount(cell == null ? null : cell.getValue()));
        }
        return amounts;
    }

    private static BigDecimal toAmount(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // A number that is not a BigDecimal goes through its string form; for example, an
            // Integer 5 becomes 5 and a Double 1.5 becomes 1.5.
            return new BigDecimal(value.toString());
        }
        if (value != null) {
            try {
                // Text is trimmed and parsed, and text that is not a number counts as 0.
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Clears the adjustments the templates generated (with the source type) for the organisation
     * and period.
     */
    public static void clearGenerated(AdjustOperationContext ctx, long belongOrg, Collection<Long> templateIds, int sourceType) {
        // An empty template set clears nothing and runs no query.
        if (templateIds.isEmpty()) {
            return;
        }
        QFilter qf = new QFilter("model", "=", ctx.getModelId()).and("scenario", "=", ctx.getScenarioId())
                .and("year", "=", ctx.getFyId()).and("period", "=", ctx.getPeriodId())
                .and("template", "in", templateIds).and("belongorg", "=", belongOrg)
                .and("sourcetype", "=", sourceType);
        List<Long> ids = new ArrayList<>();
        // Primary keys come back as objects and are turned into longs through their string form.
        QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", qf.toArray(), null, -1).forEach(id -> ids.add(Long.valueOf(id.toString())));
        if (!ids.isEmpty()) {
            AdjustClearOperation clear = new AdjustClearOperation(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), ids);
            // Flagged as an automatic elimination clear and tagged with this class's name through
            // setOriginalSign.
            clear.setAutoElim(true);
            clear.setOriginalSign("InvElimGenerateService");
            clear.excute();
        }
    }

    /**
     * A new audited adjustment of the period, generated from a template.
     */
    public static DynamicObject newHead(AdjustOperationContext ctx, String name, String description, String process, String journalType,
            int balanceType, String linkCreateType, long templateId, long entity, long belongOrg, int sourceType) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        // A fresh global id; createFromTemplate keys the rows in rowMap by this id, so it must be
        // set here.
        head.set("id", GlobalIdUtil.genGlobalLongId());
        head.set("model", ctx.getModelId());
        head.set("scenario", ctx.getScenarioId());
        head.set("year", ctx.getFyId());
        head.set("period", ctx.getPeriodId());
        head.set("name", name);
        head.set("description", description);
        head.set("process", process);
        // A blank journal type becomes 1; any other value is parsed as an integer.
        head.set("journaltype", journalType == null || journalType.isEmpty() ? 1 : Integer.parseInt(journalType));
        head.set("balancetype", balanceType);
        head.set("linkcreatetype", linkCreateType);
        head.set("template", templateId);
        head.set("entity", entity);
        head.set("belongorg", belongOrg);
        head.set("sourcetype", sourceType);
        head.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
        // Created already audited and not yet checked.
        head.set("status", RptAdjustStatusEnum.AUDIT.status());
        head.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        head.set("linkagelinksource", 0L);
        head.set("iscontinuous", 1);
        head.set("creator", ctx.getUser());
        head.set("createtime", TimeServiceHelper.now());
        return head;
    }

    /**
     * A row of the adjustment from a template row, for the shareholder and invested company: the
     * organisation its combination names (the invested company when none), the other party as
     * intercompany, the members the template row sets, and for the other dimensions their "None"
     * member.
     */
    public static DynamicObject newRow(AdjustOperationContext ctx, DynamicObject head, InvElimTemplateEntry entry, String holder, String invest,
            IDNumberTreeNode org, boolean rela, String process, String currency, BigDecimal debit, BigDecimal credit, int seq) {
        String modelNum = ctx.getModelNum();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("id", GlobalIdUtil.genGlobalLongId());
        row.set("model", ctx.getModelId());
        row.set("adjust", head);
        row.set("scenario", ctx.getScenarioId());
        row.set("year", ctx.getFyId());
        row.set("period", ctx.getPeriodId());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
        // An unknown process number leaves the process as 0.
        row.set("process", processNode == IDNumberTreeNode.NotFoundTreeNode ? 0L : processNode.getId());
        String entityNum = resolveOrg(entry.getEntityComb(), holder, invest);
        String otherParty = entityNum.equals(holder) ? invest : holder;
        Map<String, String> numbers = new HashMap<>(entry.getMembers());
        numbers.put("entity", entityNum);
        // putIfAbsent keeps an intercompany member that the template row sets itself, while entity
        // and currency always override the row.
        numbers.putIfAbsent("internalcompany", otherParty);
        numbers.put("currency", currency);
        for (Dimension dim : ctx.getSctx().getDimensions()) {
            String field = dim.getFieldmapped();
            // Scenario, year, period and process were set above from the context, and dimensions
            // without a mapped field are skipped.
            if (field == null || "scenario".equals(field) || "year".equals(field) || "period".equals(field) || "process".equals(field)) {
                continue;
            }
            String number = numbers.get(field);
            if (number == null) {
                // A dimension with no value under its mapped field falls back to the row's
                // user-defined members, looked up by dimension number.
                number = entry.getUserDefined().get(dim.getNumber());
            }
            IDNumberTreeNode node = number == null ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findMemberByNumber(modelNum, dim.getNumber(), number);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                // A missing or unknown number falls back to the dimension's short number plus
                // None; if that is not found either, the field stays unset.
                node = MemberReader.findMemberByNumber(modelNum, dim.getNumber(), dim.getShortnum() + "None");
            }
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                row.set(field, node.getId());
            }
        }
        if (rela) {
            row.set("merge", org.getId());
        }
        row.set("debit", debit);
        row.set("credit", credit);
        // The net amount is debit minus credit; for example, 100 debit and 30 credit give 70.
        row.set("summoney", debit.subtract(credit));
        row.set("cvtbeforedebit", BigDecimal.ZERO);
        row.set("cvtbeforecredit", BigDecimal.ZERO);
        row.set("cvtbeforesummoney", BigDecimal.ZERO);
        row.set("isdefaultcurrency", true);
        row.set("groupnum", "1");
        row.set("dseq", String.valueOf(seq));
        row.set("description", entry.getDescription());
        row.set("entrysource", String.valueOf(EntrySourceEnum.AUTOCREATE.getValue()));
        row.set("checkrecordentry", 0L);
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(modelNum, row, rela);
        return row;
    }

    /**
     * Numbers, checks and saves the adjustments (audited, written to the cube); the messages of what
     * failed go to the log. Gives the number saved.
     */
    public static int save(AdjustOperationContext ctx, List<DynamicObject> heads, Map<Long, List<DynamicObject>> rowMap, List<DynamicObject> rows,
            StringJoiner log, String source) {
        if (heads.isEmpty()) {
            return 0;
        }
        // Heads get their numbers, and the common member entries are rebuilt from heads and rows,
        // before the save.
        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", heads);
        AdjustmentServiceHelper.rebuildAdjustCommembEntry(ctx.getModelId(), heads, rows);
        // Any earlier isSysToMDD value is removed before the flag is set, so the flag is not added
        // twice.
        ctx.getUserObject().removeAll("isSysToMDD");
        ctx.addUserObject("isSysToMDD", Boolean.TRUE);
        OperationResult result = AdjustOperationHelper.saveDataWithCheck(ctx, heads, rowMap);
        // Each error message goes to the log, and any overall message is added too, prefixed with
        // source.
        result.getAllErrorInfo().forEach(info -> log.add(info.getMessage()));
        if (result.getMessage() != null) {
            log.add(source + " : " + result.getMessage());
        }
        // Success ids are deduplicated before counting, so an id reported twice counts once.
        return (int) result.getSuccessPkIds().stream().distinct().count();
    }

    private static String resolveOrg(String comb, String holder, String invest) {
        // A blank combination books on the invested company.
        if (comb == null || comb.trim().isEmpty()) {
            return invest;
        }
        String c = comb.trim();
        // Matched case-insensitively, with HOLDER and INVESTORG as short forms. Any other text is
        // trimmed and used as a member number; for example, " M01 " becomes M01.
        if ("$HOLDERORG".equalsIgnoreCase(c) || "HOLDER".equalsIgnoreCase(c)) {
            return holder;
        }
        if ("$INVESTORG".equalsIgnoreCase(c) || "INVESTORG".equalsIgnoreCase(c)) {
            return invest;
        }
        return c;
    }
}
