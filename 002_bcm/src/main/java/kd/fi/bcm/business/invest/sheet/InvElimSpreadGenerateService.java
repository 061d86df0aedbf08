/*
 * Turns stored elimination papers into adjustments. generate loads the papers and, for each one,
 * clears the entries its template produced before and recalculates the spread. It then reads the
 * relation lines from the sheet and the cell positions from the template's layout, builds a head
 * and rows for each template entry and line, and saves them. Progress is reported to the observer,
 * and failures go to errMsg, a field that keeps its messages for the life of the instance. Papers
 * are handled one by one in number order, and one paper's failure does not stop the rest.
 */
package kd.fi.bcm.business.invest.sheet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 权益底稿生成分录: generates the elimination entries of the elimination papers of a merge node for a
 * period (or of the papers selected). Each entry of a paper's template (bcm_invsheetttplentrys)
 * gives an adjustment for each line of the paper whose relation type is the entry's (every line
 * when the entry names none): a row for each row of the entry, its debit and credit the values of
 * the line in the paper's columns (rows for a paper floating across columns) that the template's
 * layout (bcm_invsheetacclayout) gives for the row's extension fields. The paper's formulas are
 * calculated again first; the entries the papers' templates generated before are cleared.
 */
public class InvElimSpreadGenerateService {

    /**
     * Fixed context of the adjustment operation; orgId is the merge node whose papers are read
     * when none are selected, and the org of each adjustment.
     */
    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final long orgId;
    /**
     * When set, the paper query filters on these ids instead of on the node.
     */
    private final List<DynamicObject> selectedSheets;
    private BiConsumer<String, Integer> observer;
    private List<String> specifiedProcess;
    /**
     * Insertion-ordered and de-duplicated, so a message repeated by two papers appears once, in
     * first order; it is not cleared between calls of generate.
     */
    private final Set<String> errMsg = new LinkedHashSet<>();

    public InvElimSpreadGenerateService(long modelId, long scenarioId, long fyId, long periodId, long orgId) {
        this(modelId, scenarioId, fyId, periodId, orgId, null);
    }

    /**
     * @param selectedSheets the papers (with id and template) to generate from; null for all of the
     *                       merge node
     */
    public InvElimSpreadGenerateService(long modelId, long scenarioId, long fyId, long periodId, long orgId, List<DynamicObject> selectedSheets) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.orgId = orgId;
        this.selectedSheets = selectedSheets;
    }

    /**
     * Told the progress (a description, percent) as papers are handled.
     */
    public void setObserver(BiConsumer<String, Integer> observer) {
        this.observer = observer;
    }

    /**
     * Only papers of templates of these processes; null for all.
     */
    public void setSpecifiedProcess(List<String> specifiedProcess) {
        this.specifiedProcess = specifiedProcess;
    }

    /**
     * The messages of what failed.
     */
    public Set<String> getErrMsg() {
        return errMsg;
    }

    /**
     * @return the number of adjustments generated, the templates whose papers generated without
     *         failure, and the messages joined
     */
    public Tuple<Integer, Set<Long>, String> generate() {
        // One context is shared by clearing, head and row building, and saving for every paper.
        AdjustOperationContext ctx = new AdjustOperationContext(modelId, scenarioId, fyId, periodId);
        String modelNum = ctx.getModelNum();
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, orgId);
        Set<Long> success = new LinkedHashSet<>();
        int count = 0;
        // A missing node ends the run with count 0, no success and the message, before any paper
        // is read.
        if (org == IDNumberTreeNode.NotFoundTreeNode) {
            errMsg.add(String.format(ResManager.loadKDString("组织%s不存在。", "InvElimSpreadGenerateService_0", "fi-bcm-business", new Object[0]), orgId));
            return new Tuple<>(0, success, String.join(";", errMsg));
        }
        List<DynamicObject> papers = loadPapers();
        for (int i = 0; i < papers.size(); i++) {
            DynamicObject paper = papers.get(i);
            DynamicObject template = paper.getDynamicObject("template");
            if (template == null) {
                continue;
            }
            // Papers without a template, or whose template process is outside the list, are
            // skipped without a message but still count in the progress divisor.
            if (specifiedProcess != null && !specifiedProcess.contains(template.getString("process.number"))) {
                continue;
            }
            // Progress is the share of papers already passed; for example, with 4 papers it reads
            // 0, 25, 50 and 75 before the final 100.
            notify(String.format(ResManager.loadKDString("正在生成底稿%s的分录", "InvElimSpreadGenerateService_1", "fi-bcm-business", new Object[0]),
                    paper.getString("number")), 100 * i / papers.size());
            StringJoiner log = new StringJoiner(";");
            try {
                count += generate(ctx, org, paper, template, log);
                // A template counts as a success only when saving logged nothing; a logged message
                // marks it failed, though its count was already added.
                if (log.length() == 0) {
                    success.add(template.getLong("id"));
                } else {
                    errMsg.add(log.toString());
                }
            } catch (Throwable t) {
                // Thrown failures, Errors included, are recorded with the paper number, and the
                // next paper is handled.
                errMsg.add(paper.getString("number") + " : " + ThrowableHelper.toString(t));
            }
        }
        notify(ResManager.loadKDString("生成分录完成", "InvElimSpreadGenerateService_2", "fi-bcm-business", new Object[0]), 100);
        return new Tuple<>(count, success, String.join(";", errMsg));
    }

    /**
     * Progress reports are dropped when no observer is set.
     */
    private void notify(String desc, int progress) {
        if (observer != null) {
            observer.accept(desc, progress);
        }
    }

    private List<DynamicObject> loadPapers() {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", fyId);
        qf.add("period", "=", periodId);
        // Selected papers are matched by id within the period, without the node filter; an empty
        // selection returns no papers rather than falling back to the node's papers.
        if (selectedSheets != null) {
            Set<Object> ids = new HashSet<>();
            selectedSheets.forEach(d -> ids.add(d.getLong("id")));
            if (ids.isEmpty()) {
                return Collections.emptyList();
            }
            qf.add("id", "in", ids);
        } else {
            qf.add("org", "=", orgId);
        }
        List<DynamicObject> papers = new ArrayList<>();
        // Papers come sorted by number, which orders the progress steps and the messages.
        Collections.addAll(papers, BusinessDataServiceHelper.load("bcm_invlimsheetentity", "id,number,data,template,template.process,template.spreadtype", qf.toArray(), "number"));
        return papers;
    }

    private int generate(AdjustOperationContext ctx, IDNumberTreeNode org, DynamicObject paper, DynamicObject template, StringJoiner log) {
        long templateId = template.getLong("id");
        // Clearing comes first, so the template's earlier entries are gone even when this paper
        // yields no row or fails later.
        InvElimGenerateService.clearGenerated(ctx, orgId, Collections.singleton(templateId), ElimRptAdjSourceTypeEnum.SHEETINV.getValue());
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(paper.getString("data"));
        InvestFormulaContext fctx = new InvestFormulaContext(modelId, scenarioId, fyId, periodId);
        Object cslscheme = org.getProperty("cslscheme.id");
        fctx.setCslschemeId(cslscheme == null ? 0L : Long.valueOf(cslscheme.toString()));
        // Formulas are recalculated so the values read below reflect current data, not the values
        // saved with the paper.
        new InvestSpreadFormulaHandler(fctx).calculateSpreadManagerFormulas(org.getId(), sm);
        Sheet sheet = sm.getBook().getSheet(0);

        Map<String, String> positions = new HashMap<>(16);
        // The layout maps each extension dimension id, as text, to a position; the rows'
        // expressions are looked up in this map, and a missing key gives a zero value.
        for (DynamicObject layout : QueryServiceHelper.query("bcm_invsheetacclayout", "extdimid,position", new QFBuilder("template", "=", templateId).toArray())) {
            positions.put(String.valueOf(layout.getLong("extdimid")), layout.getString("position"));
        }
        String process = template.getString("process.number");
        // For a relation process the node id is passed to heads and rows; otherwise 0 is passed.
        boolean rela = OrgRelaProcessMembPool.isRelaProcess(process);
        // The spread type saved on the sheet at paper generation wins over the template's current
        // one.
        String spreadType = sheet.getUserObject("spreadtype") == null ? template.getString("spreadtype") : sheet.getUserObject("spreadtype").toString();
        // With float rows each relation line is a sheet row and positions name columns; otherwise
        // lines are columns and positions name rows.
        boolean floatRow = InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
        List<Line> lines = lines(sheet, spreadType, floatRow);

        List<DynamicObject> heads = new ArrayList<>();
        Map<Long, List<DynamicObject>> rowMap = new LinkedHashMap<>();
        List<DynamicObject> allRows = new ArrayList<>();
        QFBuilder eq = new QFBuilder("model", "=", modelId);
        eq.add("sheettemplate", "=", templateId);
        // All fields of the entry entity are loaded so the entries' sub-entries and references can
        // be read; entries are handled in number order.
        String fields = String.join(",", EntityMetadataCache.getDataEntityType("bcm_invsheetttplentrys").getAllFields().keySet());
        for (DynamicObject entry : BusinessDataServiceHelper.load("bcm_invsheetttplentrys", "id," + fields, eq.toArray(), "number")) {
            String relationType = entry.getString("relationtype.number");
            List<InvElimTemplateEntry> rows = new ArrayList<>();
            entry.getDynamicObjectCollection("invelimtplentry").forEach(r -> rows.add(InvElimTemplateEntry.load2ModelFromSheetSet(r)));
            for (Line line : lines) {
                // An entry with a relation type takes only lines of that type; a null or empty
                // type takes all lines.
                if (relationType != null && !relationType.isEmpty() && !relationType.equals(line.relationType)) {
                    continue;
                }
                // An unknown balance type index falls back to BALANCE.
                BalanceTypeEnum balance = BalanceTypeEnum.getEnumByIndex(entry.getInt("balancetype"));
                DynamicObject head = InvElimGenerateService.newHead(ctx, entry.getString("name"), entry.getString("remark"), process,
                        entry.getString("journaltype"), (balance == null ? BalanceTypeEnum.BALANCE : balance).getIndex(),
                        entry.getString("linkcreatetype"), templateId, rela ? org.getId() : 0L, orgId, ElimRptAdjSourceTypeEnum.SHEETINV.getValue());
                // The adjust catalog is set only when the entry names one, that is, when its id is
                // not 0.
                if (entry.getLong("adjustcatalog.id") != 0L) {
                    head.set("adjustcatalog", entry.getLong("adjustcatalog.id"));
                }
                List<DynamicObject> adjRows = new ArrayList<>();
                // seq counts only kept rows; with three rows where the second is all zero, the
                // kept rows get 1 and 2.
                int seq = 0;
                for (InvElimTemplateEntry row : rows) {
                    // Debit and credit each come from the line's cell at the position the layout
                    // gives for the row's expression.
                    BigDecimal debit = value(sheet, line, positions.get(row.getRuleExpr()), floatRow);
                    BigDecimal credit = value(sheet, line, positions.get(row.getRuleExprDept()), floatRow);
                    if (debit.signum() == 0 && credit.signum() == 0) {
                        continue;
                    }
                    adjRows.add(InvElimGenerateService.newRow(ctx, head, row, line.holder, line.invest, org, rela, process, org.getCurrency(),
                            debit, credit, ++seq));
                }
                // A head with no non-zero row is dropped, so no empty adjustment is saved.
                if (adjRows.isEmpty()) {
                    continue;
                }
                heads.add(head);
                // rowMap ties each head's id to its rows, and allRows holds every row of the paper
                // for one save.
                rowMap.put(head.getLong("id"), adjRows);
                allRows.addAll(adjRows);
            }
        }
        // Saves all heads of the paper together, returns the count reported by the save, and
        // writes problems to log under the paper number.
        return InvElimGenerateService.save(ctx, heads, rowMap, allRows, log, paper.getString("number"));
    }

    /** A relation line of a paper. */
    private static final class Line {
        /**
         * row and col are the 0-based cell of the line's formulas; holder and invest are member
         * numbers, and relationType is the value stored on the type cell.
         */
        int row;
        int col;
        String holder;
        String invest;
        String relationType;
    }

    private List<Line> lines(Sheet sheet, String spreadType, boolean floatRow) {
        List<Line> lines = new ArrayList<>();
        // The relation count is stored on the sheet when the paper is floated; no count or 0 gives
        // no lines.
        Integer count = (Integer) sheet.getUserObject("inv_relation_count");
        if (count == null || count == 0) {
            return lines;
        }
        PositionInfo p = new PositionInfo(sheet, floatRow);
        InvPaperSheetIteratorService heads = new InvPaperSheetIteratorService(sheet, spreadType);
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (int k = 0; k < count; k++) {
            Line line = new Line();
            // Line k is k rows below the formula start for float rows, or else k columns to the
            // right; for example, start row 5 and count 3 give rows 5, 6 and 7.
            line.row = floatRow ? p.formulaStartRow() + k : p.formulaStartRow();
            line.col = floatRow ? p.formulaStartCol() : p.formulaStartCol() + k;
            // The line's header cells give its relation type, a shareholder id looked up in
            // bcm_icmembertree, and an investee id looked up in the entity tree, the two ids being
            // turned into numbers.
            heads.findHeadCells(line.row, line.col, (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
                line.relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
                Object holderId = shareholderCell.getUserObject("id");
                Object investId = investedCell.getUserObject("id");
                if (holderId != null) {
                    line.holder = MemberReader.findMemberById(modelNum, "bcm_icmembertree", Long.valueOf(holderId.toString())).getNumber();
                }
                if (investId != null) {
                    line.invest = MemberReader.findEntityMemberById(modelNum, Long.valueOf(investId.toString())).getNumber();
                }
            });
            // Lines lacking a shareholder or investee are left out, so there may be fewer lines
            // than the count.
            if (line.holder != null && line.invest != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * The value of the line at the position (a column letter for lines that are rows, a row number
     * for lines that are columns); 0 for no position or an empty cell.
     */
    private static BigDecimal value(Sheet sheet, Line line, String position, boolean floatRow) {
        if (position == null || position.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // The position is trimmed and upper-cased with a fixed locale, so "ab" and "AB" name the
        // same column.
        String pos = position.trim().toUpperCase(Locale.ENGLISH);
        int row = line.row;
        int col = line.col;
        if (pos.chars().allMatch(Character::isDigit)) {
            // Digits are a 1-based row number made 0-based, and the line's column is kept; for
            // example, "12" reads row 11.
            row = Integer.parseInt(pos) - 1;
        } else if (pos.chars().allMatch(Character::isLetter)) {
            // Letters are a base-26 column name made 0-based; for example, "C" gives 2 and "AB"
            // gives 1*26+2-1 = 27.
            int c = 0;
            for (char ch : pos.toCharArray()) {
                c = c * 26 + (ch - 'A' + 1);
            }
            col = c - 1;
        } else {
            // Mixed text such as "C5" is read as neither a row nor a column and gives 0.
            return BigDecimal.ZERO;
        }
        Cell cell = sheet.getCell(row, col, false);
        // A missing cell reads as null, which gives 0 below.
        Object v = cell == null ? null : cell.getValue();
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            // Other numbers go through their text to BigDecimal; for example, an Integer 7 gives
            // 7.
            return new BigDecimal(v.toString());
        }
        try {
            // Text is parsed after trimming; blank or non-numeric text gives 0 instead of failing
            // the paper.
            return v == null || Objects.toString(v).trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
