package kd.fi.bcm.business.convert.ctx;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;

/**
 * Gives rate formulas the rates of the rate row being calculated: a name in a formula is a rate
 * account (e.g. ClosingRate) or its column (e.g. periodend), valued from the current row.
 */
public class RateFormulaProvider implements IExternalDataProvider {

    private final ICalContext ctx;
    private Map<Long, List<DynamicObject>> originData = Collections.emptyMap();
    private DynamicObject curobj;

    public RateFormulaProvider(ICalContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The precision of a rate row, 15 when it has none.
     */
    public static int getPrecision(DynamicObject rate) {
        Object precision = rate.get("precision");
        // A rate row without a precision value is rounded to 15 places.
        return precision == null ? 15 : rate.getInt("precision");
    }

    /**
     * The rate rows by rate org id.
     */
    public Map<Long, List<DynamicObject>> getOriginData() {
        return originData;
    }

    public void setOriginData(Map<Long, List<DynamicObject>> originData) {
        // A null map is stored as an empty one, so readers never see null.
        this.originData = originData == null ? Collections.emptyMap() : originData;
    }

    /**
     * The rows of the rate org set as the context's "orgId", all rows when it is 0 or not set.
     */
    public List<DynamicObject> getMainData() {
        Object orgId = ctx.getProperty("orgId");
        // A missing or non-numeric orgId counts as 0, so every org's rows are returned.
        long id = orgId instanceof Number ? ((Number) orgId).longValue() : 0L;
        if (id == 0L) {
            return originData.values().stream().flatMap(List::stream).collect(Collectors.toList());
        }
        // An org with no rows gives an empty list, not null.
        return originData.getOrDefault(id, Collections.emptyList());
    }

    public void setCurobj(DynamicObject curobj) {
        this.curobj = curobj;
    }

    /**
     * The reverse rate row of a row: the one whose fromid is the row, or the row its fromid names.
     */
    public DynamicObject getMutualObj(long id) {
        DynamicObject self = null;
        for (List<DynamicObject> rows : originData.values()) {
            for (DynamicObject row : rows) {
                // A row that points back at the id is the reverse row and wins at once. The row
                // with the id itself is only remembered for the second pass.
                if (row.getLong("fromid") == id) {
                    return row;
                }
                if (row.getLong("id") == id) {
                    self = row;
                }
            }
        }
        // A row not found, or one without a fromid, has no reverse row.
        if (self == null || self.getLong("fromid") == 0L) {
            return null;
        }
        long masterId = self.getLong("fromid");
        for (List<DynamicObject> rows : originData.values()) {
            for (DynamicObject row : rows) {
                if (row.getLong("id") == masterId) {
                    return row;
                }
            }
        }
        return null;
    }

    @Override
    public boolean containsKey(String key) {
        // A key is known only while a current row is set and has the key's column.
        return curobj != null && key != null && curobj.containsProperty(column(key));
    }

    @Override
    public Object get(String key) {
        // Null when no current row is set.
        return curobj == null ? null : curobj.getBigDecimal(column(key));
    }

    private static String column(String key) {
        // Formula names, whether rate account or column, are mapped to the real rate column of the
        // row.
        return ExchangeRateShareSceneHelper.getRealRateNumber(key);
    }
}
