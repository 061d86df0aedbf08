package kd.fi.bcm.business.invest.sheet.formula;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.PositionInfo;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 投资公式上下文: the model, scenario, year and period an investment sheet is worked on, the merge
 * organisation (and its consolidation scheme) the sheet belongs to, the sheet itself with its float
 * direction and shareholding relations, and the cell references met while resolving formulas
 * (to detect circular references).
 */
public class InvestFormulaContext extends AbstractContext {

    private Long mergeOrgId;
    private Long cslschemeId;
    private IDNumberTreeNode mergeNode;
    private SpreadManager sheet;
    private boolean flowRow;
    private List<InvLimSheetHeadInfo> relas = new ArrayList<>(16);
    private SchemeContext sctx;

    /** position -> positions its formula refers to */
    private final Map<String, Set<String>> refPosPool = new HashMap<>(16);

    public InvestFormulaContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    /**
     * A different merge organisation drops the node looked up for the previous one.
     */
    public void setMergeOrgId(Long mergeOrgId) {
        // Objects.equals also treats a change to or from null as a new organisation; setting the
        // same id again keeps the cached node.
        if (!Objects.equals(this.mergeOrgId, mergeOrgId)) {
            this.mergeNode = null;
        }
        this.mergeOrgId = mergeOrgId;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    /**
     * The entity member of the merge organisation, looked up once per merge organisation.
     */
    public IDNumberTreeNode queryMergeOrg() {
        if (mergeNode == null) {
            // A null result is not remembered, so the member is looked up again on the next call.
            mergeNode = MemberReader.findEntityMemberById(getModelNum(), mergeOrgId);
        }
        return mergeNode;
    }

    public SpreadManager getSheet() {
        return sheet;
    }

    public void setSheet(SpreadManager sheet) {
        this.sheet = sheet;
    }

    /**
     * True when the relations float down rows (one row a relation), false when they float across
     * columns.
     */
    public boolean isFlowRow() {
        return flowRow;
    }

    public void setFlowRow(boolean flowRow) {
        this.flowRow = flowRow;
    }

    public List<InvLimSheetHeadInfo> getRelas() {
        return relas;
    }

    public void setRelas(List<InvLimSheetHeadInfo> relas) {
        // Null becomes an empty list, so isRefInDataPos can always fall back to relas.size().
        this.relas = relas == null ? new ArrayList<>(0) : relas;
    }

    /**
     * The dimensions of the model, read on first use.
     */
    public SchemeContext getSctx() {
        if (sctx == null) {
            sctx = new SchemeContext(getModelId());
        }
        return sctx;
    }

    /**
     * How far a float runs across the sheet: its column count when relations float down rows, its
     * row count when they float across columns.
     */
    public int getMaxFloatCount() {
        Sheet effective = effectiveSheet();
        // For example, with flowRow true on a sheet of 20 columns and 300 rows this gives 20.
        return flowRow ? effective.getMaxColumnCount() : effective.getMaxRowCount();
    }

    /**
     * The cell of the sheet at the position; with create false null when the sheet has none there.
     */
    public Cell getCell(int row, int col, boolean create) {
        return effectiveSheet().getCell(row, col, create);
    }

    /**
     * Whether the cell lies in the data area of the sheet, where one line (row or column) is
     * floated for each shareholding relation.
     */
    public boolean isRefInDataPos(int row, int col) {
        Sheet effective = effectiveSheet();
        // A relation count stored on the sheet wins over the relations held here; relas.size() is
        // used only when the sheet holds none.
        Integer count = (Integer) effective.getUserObject("inv_relation_count");
        PositionInfo p = new PositionInfo(effective, flowRow);
        p.resetFloatCount(getMaxFloatCount(), count == null ? relas.size() : count);
        return p.isFormulaFloatArea(row, col);
    }

    /**
     * Records that the formula at srcPos refers to tarPos. Refused (false) when tarPos is srcPos
     * itself or already refers back to srcPos directly or through other cells, since that would
     * make the references circular.
     */
    public boolean addExrToRefPosPool(String srcPos, String tarPos) {
        // Checking this before adding keeps the pool free of cycles. For example, with A1->B1 and
        // B1->C1 recorded, adding C1->A1 is refused because A1 already reaches C1. A refused pair
        // is never recorded.
        if (Objects.equals(srcPos, tarPos) || reaches(tarPos, srcPos)) {
            return false;
        }
        // A pair recorded twice is kept once, and the call still returns true.
        refPosPool.computeIfAbsent(srcPos, k -> new HashSet<>(4)).add(tarPos);
        return true;
    }

    private boolean reaches(String from, String to) {
        Set<String> seen = new HashSet<>(16);
        Deque<String> todo = new ArrayDeque<>();
        todo.push(from);
        while (!todo.isEmpty()) {
            String pos = todo.pop();
            // Each position is expanded only once, so positions reached by several paths don't
            // loop or repeat work.
            if (!seen.add(pos)) {
                continue;
            }
            for (String next : refPosPool.getOrDefault(pos, Collections.emptySet())) {
                // The start position is never compared with the target itself; addExrToRefPosPool
                // catches srcPos equal to tarPos before calling this.
                if (next.equals(to)) {
                    return true;
                }
                todo.push(next);
            }
        }
        return false;
    }

    /**
     * Forgets the sheet, its relations and the references met, so the context can serve another
     * sheet of the same period.
     */
    public void clear() {
        // The model, period, merge organisation id, scheme id and sctx are kept. The cached merge
        // node is dropped, so it is read again on next use.
        sheet = null;
        flowRow = false;
        relas = new ArrayList<>(16);
        refPosPool.clear();
        mergeNode = null;
    }

    private Sheet effectiveSheet() {
        // This is always the first sheet of the book holding the set sheet. It throws a
        // NullPointerException when no sheet is set, as after clear.
        return sheet.getBook().getSheet(0);
    }
}
