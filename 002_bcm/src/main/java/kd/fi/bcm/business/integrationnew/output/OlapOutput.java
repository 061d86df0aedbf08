/*
 * Turns the run's result into cube saves. output builds the common members once, then a member map
 * for each value. It groups cells by the ordered list of their dimensions, so each save carries
 * one dimension layout, and sums values that land on the same cell. Clearing comes after every
 * value is checked but before any save. Traces are written after the saves under one
 * DataTrace2FromService id, and reportList and InsertOlapCount are left in the context for the
 * caller.
 */
package kd.fi.bcm.business.integrationnew.output;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimDefaults;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Writes the values of an integration run into the model's cube. A value goes to the cell of the
 * run's organisation, year, period, scenario and currency, the target defaults of the scheme, the
 * targets of its mapped row and the members the value itself names (they win in that order);
 * values of one cell are summed. Values that are no numbers, carry an error, or go to a member
 * the model does not have are not written (the latter are listed in the run's "reportList"). A
 * replace import clears the run's range first. The count of cells written is the run's
 * "InsertOlapCount"; the traces of the values are kept for the cells.
 */
public class OlapOutput implements IOutput {

    /**
     * Target members that leave the dimension to the common members or to the value's own
     * properties; IGNORE is compared without regard to case.
     */
    private static final String ALL = "*";
    private static final String IGNORE = "IGNORE";

    private final IIntegrateContext ctx;

    public OlapOutput(IIntegrateContext ctx) {
        this.ctx = ctx;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void output() {
        String modelNum = ctx.getModel().p2;
        Set<String> modelDims = new HashSet<>();
        // Dimension numbers of the model; only these keys of a value's properties become members,
        // so notes such as isNumber or error never turn into dimensions.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter("model", QCP.equals, ctx.getModel().p1).toArray())) {
            modelDims.add(dim.getString("number"));
        }
        // Insertion order fixes the dimension order of every cell: entity, year, period, scenario
        // when present, currency, then the default dimensions.
        Map<String, String> common = new LinkedHashMap<>();
        common.put(DimTypesEnum.ENTITY.getNumber(), ctx.getOrg().p2);
        common.put(DimTypesEnum.YEAR.getNumber(), ctx.getFy().p2);
        common.put(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriod().p2);
        if (ctx.getScene() != null) {
            common.put(DimTypesEnum.SCENARIO.getNumber(), ctx.getScene().p2);
        }
        common.put(DimTypesEnum.CURRENCY.getNumber(), ctx.getCurrency().p2);
        // Only the first default member of each target dimension is taken; a default on a
        // dimension already present replaces that member but keeps its position.
        for (MappedDimDefaults defaults : ctx.getTargetDefaultValsMap().values()) {
            if (!defaults.getDefVals().isEmpty()) {
                common.put(defaults.getDimItem().getNumber(), defaults.getDefVals().get(0).getNumber());
            }
        }

        // cells by their dimensions (in order), then by their members
        Map<List<String>, Map<List<String>, BigDecimal>> cells = new LinkedHashMap<>();
        // Values that carry a trace, keyed by their full member map, for saveTraces.
        Map<Map<String, String>, List<ValueItem>> traces = new LinkedHashMap<>();
        List<String> unmapped = new ArrayList<>();
        for (Map.Entry<MappedRow, ValueList> e : ctx.getResult().entrySet()) {
            for (ValueItem item : e.getValue().getValues()) {
                // Only BigDecimal values without an error property reach the cube; a text result
                // or a failed formula is skipped without a report.
                if (!(item.getValue() instanceof BigDecimal) || item.getProperty("error") != null) {
                    continue;
                }
                // Each value starts from a fresh copy, so members set for one value never carry
                // over to the next.
                Map<String, String> members = new LinkedHashMap<>(common);
                for (MappedTargetItem target : e.getKey().getTargMapped().values()) {
                    String number = target.getNumber();
                    // A "*" or IGNORE target writes nothing here, so the dimension keeps whatever
                    // the common members or the value's properties give it.
                    if (!ALL.equals(number) && !IGNORE.equalsIgnoreCase(number)) {
                        members.put(target.getMappedDim().getNumber(), number);
                    }
                }
                // Properties override mapped targets, e.g. a mapped Account of 1000 with property
                // Account=1001 gives 1001.
                item.getProperties().forEach((k, v) -> {
                    if (modelDims.contains(k) && v instanceof String) {
                        members.put(k, (String) v);
                    }
                });
                // fitDim and fitNumber are applied last, so they win over both targets and
                // properties.
                Object fitDim = item.getProperty("fitDim");
                if (modelDims.contains(fitDim) && item.getProperty("fitNumber") instanceof String) {
                    members.put((String) fitDim, (String) item.getProperty("fitNumber"));
                }
                // A value with any unknown or null member is dropped whole and reported once as
                // "dimension:member".
                String missing = missingMember(modelNum, members);
                if (missing != null) {
                    unmapped.add(missing);
                    continue;
                }
                // Key lists compare element by element, so values with the same dimensions in the
                // same order share a group, e.g. 10 and 5 on identical members merge into one cell
                // of 15.
                List<String> dims = new ArrayList<>(members.keySet());
                cells.computeIfAbsent(dims, k -> new LinkedHashMap<>())
                        .merge(new ArrayList<>(members.values()), (BigDecimal) item.getValue(), BigDecimal::add);
                if (item.getDataTraceFrom() != null) {
                    traces.computeIfAbsent(members, k -> new ArrayList<>()).add(item);
                }
            }
        }
        // reportList is created only when absent, so entries already in it are kept.
        if (!unmapped.isEmpty()) {
            List<String> reportList = (List<String>) ctx.getCustomParam("reportList");
            if (reportList == null) {
                reportList = new ArrayList<>();
                ctx.putCustomParam("reportList", reportList);
            }
            reportList.addAll(unmapped);
        }
        // The clear uses the common members as its only range and runs even when no cell is
        // written.
        clearByImportMode(common);
        int count = 0;
        String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // One save per dimension layout; each cell's member array lines up with dims by position.
        for (Map.Entry<List<String>, Map<List<String>, BigDecimal>> group : cells.entrySet()) {
            String[] dims = group.getKey().toArray(new String[0]);
            SaveCommandInfo info = new SaveCommandInfo();
            info.setDimensions(dims);
            info.setMeasures(money);
            CellSet cellSet = new CellSet(dims, new String[] {money});
            cellSet.setFromQuery(false);
            group.getValue().forEach((members, value) -> cellSet.set(members.toArray(new String[0]), money, value));
            OlapServiceHelper.saveData(info, cellSet, modelNum);
            // Counts distinct cells, not values: two values summed into one cell count once.
            count += group.getValue().size();
        }
        ctx.putCustomParam("InsertOlapCount", count);
        saveTraces(traces);
    }

    /** The first member the model does not have, as "dimension:member"; null when it has them all. */
    private static String missingMember(String modelNum, Map<String, String> members) {
        // Checks in map order, so the reported member is the first failing dimension in the cell's
        // order; a null member fails without a lookup.
        for (Map.Entry<String, String> m : members.entrySet()) {
            if (m.getValue() == null
                    || IDNumberTreeNode.NotFoundTreeNode.equals(MemberReader.findMemberByNumber(modelNum, m.getKey(), m.getValue()))) {
                return m.getKey() + ":" + m.getValue();
            }
        }
        return null;
    }

    private void clearByImportMode(Map<String, String> common) {
        List<Map<String, String>> range = new ArrayList<>();
        range.add(common);
        // A non-empty result of the clear is kept as cleanedRptScopes.
        String cleared = DIIntegrationUtil.clearDataByImportMode(Pair.onePair(ctx.getModel().p1, ctx.getModel().p2),
                Pair.onePair(ctx.getSchema().p1, ctx.getSchema().p2), range);
        if (!cleared.isEmpty()) {
            ctx.putCustomParam("cleanedRptScopes", cleared);
        }
    }

    private void saveTraces(Map<Map<String, String>, List<ValueItem>> traces) {
        if (traces.isEmpty()) {
            return;
        }
        // Uses the run's dataTraceId when set, otherwise a new global id.
        Long saveId = (Long) ctx.getCustomParam("dataTraceId");
        DataTrace2FromService service = new DataTrace2FromService(ctx.getModel().p1, saveId == null ? GlobalIdUtil.genGlobalLongId() : saveId);
        // Each traced value is staged against its cell's members, then saveCellDataPremanent
        // stores the staged rows in one step.
        traces.forEach((members, items) -> items.forEach(item -> service.saveCellDataTemp(members, item.getDataTraceFrom(), 2)));
        service.saveCellDataPremanent();
    }
}
