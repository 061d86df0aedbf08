/*
 * Loads a bcm_ratecvtset record into a scheme whose details map each dimension to a DimensionScope
 * built from that dimension's entry rows. toDy writes the scheme back into a new bcm_ratecvtset
 * object.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 汇率折算设置方案 (bcm_ratecvtset): a scope of dimension members (its entryentity rows: dimension,
 * dimensionmember, scope) for which adjustment amounts are kept as entered rather than converted
 * with the entry rate. The type tells the kind of setting.
 */
public class RateCvtSetScheme extends AbstractScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int type;

    /**
     * Model id, number and name go to AbstractScheme; the entry rows are turned into details at
     * the end of construction.
     */
    public RateCvtSetScheme(DynamicObject scheme) {
        super(scheme.getLong("model.id"), scheme.getString("number"), scheme.getString("name"), false, "ratecvtset");
        this.type = scheme.getInt("type");
        setSeq(scheme.getInt("seq"));
        initSchemeDetails(scheme.getDynamicObjectCollection("entryentity"));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        // Null or empty entries leave the scheme details unset.
        if (schemedetailDys == null || schemedetailDys.isEmpty()) {
            return;
        }
        SchemeContext sctx = new SchemeContext(getModel());
        // Rows are grouped by dimension id. For example, two rows for dimension 7 and one for
        // dimension 9 become two scopes, one of them holding two rows.
        Map<Long, List<DynamicObject>> byDim = schemedetailDys.stream()
                .collect(Collectors.groupingBy(row -> row.getLong("dimension.id")));
        Map<Dimension, DimensionScope> details = new HashMap<>(byDim.size());
        byDim.forEach((dimId, rows) -> {
            Dimension dim = sctx.getDimensionById(dimId);
            // A dimension id that the SchemeContext cannot resolve has its rows dropped.
            if (dim != null) {
                details.put(dim, new DimensionScope(Long.toString(getModel()), dim, rows));
            }
        });
        setSchemeDetails(details);
    }

    @Override
    @SuppressWarnings("unchecked")
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_ratecvtset");
        dy.set("model", getModel());
        dy.set("number", getNumber());
        dy.set("name", getName());
        dy.set("seq", getSeq());
        dy.set("type", type);
        DynamicObjectCollection rows = dy.getDynamicObjectCollection("entryentity");
        // Each non-null scope appends its own rows to entryentity. The cast relies on every detail
        // being a DimensionScope.
        getSchemeDetails().forEach((dim, scope) -> {
            if (scope != null) {
                ((DimensionScope) scope).getDys(rows);
            }
        });
        return dy;
    }
}
