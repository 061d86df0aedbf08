package kd.fi.bcm.business.integration.mapping;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * This program's reports as a product (the target of the ledger products): its dimensions are
 * those of the scheme's model (bcm_dimension), their members in each dimension's member entity.
 * Every dimension of the model but the scenario, the process and the audit trail needs a mapping.
 */
class NGProduct implements IProduct {

    /**
     * Dimension numbers that may stay unmapped. checkDimNumbers and checkEnableMissDim split the
     * unmapped dimensions by this set, so each unmapped dimension lands in exactly one of them.
     */
    private static final Set<String> MAY_MISS = new HashSet<>(java.util.Arrays.asList("Scenario", "Process", "AuditTrail"));

    @Override
    public String getDimEntity() {
        return "bcm_dimension";
    }

    @Override
    public boolean isMulti(String view) {
        // A member here always takes a single value.
        return false;
    }

    @Override
    public String getDimEntityName(Long id) {
        // Null when no dimension has the id.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[] {new QFilter("id", "=", id)});
        return dim == null ? null : dim.getString("membermodel");
    }

    @Override
    public QFilter getDimQFilter(IDataModel model, IFormView view) {
        // Assumes the page's model field is set; getLong on a null model throws.
        DynamicObject bcmModel = (DynamicObject) model.getValue("model");
        return new QFilter("model", "=", bcmModel.getLong("id"));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel model, IFormView view) {
        DynamicObject bcmModel = (DynamicObject) model.getValue("model");
        return new QFilter("model", "=", bcmModel.getLong("id"));
    }

    /** A scheme going to the reports must name its model: the model's dimensions are its own. */
    @Override
    public void preOutEntityData(DynamicObject dataobject) {
        if (dataobject.get("model") == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "IProduct_22", "fi-bcm-business", new Object[0]));
        }
    }

    /** The model's dimensions (but those that may miss) that no dimension mapping of the scheme targets. */
    @Override
    public Map<String, DynamicObject> checkDimNumbers(DynamicObject view) {
        Map<String, DynamicObject> missing = new LinkedHashMap<>();
        for (DynamicObject dim : unmapped(view).values()) {
            if (!MAY_MISS.contains(dim.getString("number"))) {
                missing.put(dim.getString("number"), dim);
            }
        }
        return missing;
    }

    /** The model's dimensions that no mapping of the scheme targets and that may stay so. */
    @Override
    public Map<String, DynamicObject> checkEnableMissDim(DynamicObject view) {
        Map<String, DynamicObject> missing = new LinkedHashMap<>();
        for (DynamicObject dim : unmapped(view).values()) {
            if (MAY_MISS.contains(dim.getString("number"))) {
                missing.put(dim.getString("number"), dim);
            }
        }
        return missing;
    }

    private static Map<String, DynamicObject> unmapped(DynamicObject scheme) {
        Set<String> mapped = new HashSet<>();
        // Collects the target dimension numbers of every dimension mapping of the scheme.
        // Dimensions are matched by number, not id.
        for (DynamicObject dimMap : BusinessDataServiceHelper.load("bcm_isdimmap", "isdimmaptargentry.tagdimension",
                new QFilter[] {new QFilter("scheme", "=", scheme.getLong("id"))})) {
            dimMap.getDynamicObjectCollection("isdimmaptargentry").forEach(e -> mapped.add(e.getString("tagdimension.number")));
        }
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        Object model = scheme.get("model");
        // The scheme may hold its model as a loaded object or as a bare id.
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : scheme.getLong("model");
        // Sorted by dseq, so the result, and both lists built from it, keep the model's dimension
        // order.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,dseq", new QFilter[] {new QFilter("model", "=", modelId)},
                "dseq")) {
            if (!mapped.contains(dim.getString("number"))) {
                result.put(dim.getString("number"), dim);
            }
        }
        return result;
    }

    @Override
    public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
        // One {number, name} row per entry, in the map's order; an empty map gives an empty array.
        String[][] rows = new String[targMissCheckDim.size()][];
        int i = 0;
        for (DynamicObject dim : targMissCheckDim.values()) {
            rows[i++] = new String[] {dim.getString("number"), dim.getString("name")};
        }
        return rows;
    }

    @Override
    public String byFrom() {
        return null;
    }

    /** Organisation, account and change type are mapped together, in that order. */
    @Override
    public String[][] getCombineSeq() {
        // Each inner array is one group.
        return new String[][] {{"Entity"}, {"Account"}, {"ChangeType"}};
    }

    @Override
    public boolean hasExpr() {
        return false;
    }
}
