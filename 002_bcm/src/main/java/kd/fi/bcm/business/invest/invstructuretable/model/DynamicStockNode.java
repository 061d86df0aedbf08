package kd.fi.bcm.business.invest.invstructuretable.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
 * 动态股比节点: the shareholding changes of one shareholder in one invested company under one merge
 * node. The node of the pair holds a child node per change type; each child holds the shareholding
 * records of its change type and gives the dynamic stock ratio rows (bcm_dynamicstockratio): one
 * summary row of its change type (level 2) and one detail row per record (level 3), with the
 * holding before, the change and the holding after.
 */
public class DynamicStockNode {

    private final InvStructureContext ctx;
    private final Integer scale;
    /**
     * Insertion order keeps child nodes in the order their change types first arrive.
     */
    private final Map<String, DynamicStockNode> childStockNodeMap = new LinkedHashMap<>(4);
    private final List<DynamicObject> records = new ArrayList<>(4);
    /** the change type of a child node; null for the node of the pair */
    private final String changeType;

    public DynamicStockNode(InvStructureContext ctx, Integer scale) {
        this(ctx, scale, null);
    }

    private DynamicStockNode(InvStructureContext ctx, Integer scale, String changeType) {
        this.ctx = ctx;
        this.scale = scale;
        this.changeType = changeType;
    }

    /**
     * Adds a shareholding record (with id, changescale, sharescale, investdate) to the child node of
     * the change type (a change-type number, or the value of an OrgBizChangeTypeEnum).
     */
    public void addChildDynamicStockInfo(DynamicObject record, String changeType) {
        // Records go only to the child. The pair's own node holds none, so its genDynamicObject
        // gives no rows.
        childStockNodeMap.computeIfAbsent(changeType, k -> new DynamicStockNode(ctx, scale, k)).records.add(record);
    }

    /** The child nodes by change type. */
    public Map<String, DynamicStockNode> getChildStockNodeMap() {
        return childStockNodeMap;
    }

    /**
     * The rows of this node's records: nothing when it holds none, else the level-2 summary of the
     * records followed by a level-3 row for each, in date order. The change type of the rows is the
     * model's change type of the node's key (by number, or by the number of the preset type whose
     * value the key is); model, period, organisations and status are left to the caller.
     */
    public List<DynamicObject> genDynamicObject() {
        List<DynamicObject> rows = new ArrayList<>(records.size() + 1);
        if (records.isEmpty()) {
            return rows;
        }
        long changeTypeId = resolveChangeTypeId(changeType);
        List<DynamicObject> sorted = new ArrayList<>(records);
        // Records without an investdate sort first.
        sorted.sort(Comparator.comparing(r -> r.getDate("investdate"), Comparator.nullsFirst(Comparator.naturalOrder())));

        // Stays null until the first record. records is non-empty here, so it is set before the
        // summary row.
        BigDecimal open = null;
        BigDecimal change = BigDecimal.ZERO;
        BigDecimal end = BigDecimal.ZERO;
        List<DynamicObject> details = new ArrayList<>(sorted.size());
        for (DynamicObject r : sorted) {
            BigDecimal rChange = nvl(r.getBigDecimal("changescale"));
            BigDecimal rEnd = nvl(r.getBigDecimal("sharescale"));
            // The holding before is derived from the record. For example, sharescale 60 with
            // changescale 20 gives an opening of 40.
            BigDecimal rOpen = rEnd.subtract(rChange);
            if (open == null) {
                open = rOpen;
            }
            change = change.add(rChange);
            end = rEnd;
            details.add(newRow(InvDynamicStockRatioConstant.LevelEnum.detail.getCode(), changeTypeId, rOpen, rChange, rEnd));
        }
        // The summary is the first record's opening, the sum of the changes, and opening plus sum.
        // For example, 40→60 (+20) then 60→55 (-5) give 40, 15 and 55.
        rows.add(newRow(InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode(), changeTypeId, open, change, open.add(change)));
        rows.addAll(details);
        return rows;
    }

    private long resolveChangeTypeId(String changeType) {
        if (changeType == null) {
            return 0L;
        }
        Map<String, ChangeTypeModel> models = ctx.invChangetypeModel();
        ChangeTypeModel model = models.get(changeType);
        if (model == null) {
            // Fallback: a key that is not a model change-type number is read as a preset value.
            // Its code is tried as a number, then as a model type's real change type.
            OrgBizChangeTypeEnum preset = OrgBizChangeTypeEnum.getEnumByValue4Rule(changeType);
            if (preset != null) {
                model = models.get(preset.getCode());
                if (model == null) {
                    model = models.values().stream().filter(m -> preset.getCode().equals(m.getRealChangeType())).findFirst().orElse(null);
                }
            }
        }
        // 0 when nothing matches; newRow then leaves the change type unset.
        return model == null ? 0L : model.getId();
    }

    private DynamicObject newRow(int level, long changeTypeId, BigDecimal open, BigDecimal change, BigDecimal end) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(InvDynamicStockRatioConstant.ENTITY_TYPE);
        row.set(InvDynamicStockRatioConstant.LEVEL, level);
        if (changeTypeId != 0L) {
            row.set(InvDynamicStockRatioConstant.CHANGE_TYPE, changeTypeId);
        }
        row.set(InvDynamicStockRatioConstant.OPEN, round(open));
        row.set(InvDynamicStockRatioConstant.CHANGE, round(change));
        row.set(InvDynamicStockRatioConstant.SHARE, round(end));
        // The confirmed ratios start equal to the computed ones. keepModified compares the two to
        // detect hand edits.
        row.set(InvDynamicStockRatioConstant.CONFIRM_OPEN, round(open));
        row.set(InvDynamicStockRatioConstant.CONFIRM_CHANGE, round(change));
        row.set(InvDynamicStockRatioConstant.CONFIRM_SHARE, round(end));
        return row;
    }

    private BigDecimal round(BigDecimal v) {
        // HALF_UP: with a scale of 2, 33.335 becomes 33.34.
        return scale == null ? v : v.setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
