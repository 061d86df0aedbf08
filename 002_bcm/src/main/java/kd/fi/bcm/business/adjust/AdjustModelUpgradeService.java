package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 新增维度后升级调整数据: after a dimension is added to a model, the existing adjustments and
 * adjustment templates get it as a common dimension fixed to its default member, and the
 * adjustments' detail rows get that member in the dimension's field.
 */
public class AdjustModelUpgradeService {

    private final long modelId;
    private final long dimensionId;
    private final String fieldmapped;
    private final long defaultValue;
    /**
     * Column name part: the detail column is f<fieldmapped>id.
     */
    private final String membermodel;

    public AdjustModelUpgradeService(long modelId, long dimensionId, String fieldmapped, long defaultValue, String membermodel) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.fieldmapped = fieldmapped;
        this.defaultValue = defaultValue;
        this.membermodel = membermodel;
    }

    /**
     * Fills the new dimension's field of the model's detail rows that have none with the default
     * member, and adds the common dimension to the model's adjustments.
     */
    public void upgradeRptAdjustData() {
        // %<s reuses the previous argument, so all three columns are f<fieldmapped>id (e.g. "xx"
        // gives fxxid). Only rows with 0 or null are changed; members already set are kept.
        DB.execute(BCMConstant.DBROUTE, String.format("update t_bcm_rptadjustdata set f%sid = ? where fmodelid = ? and (f%<sid = 0 or f%<sid is null)", fieldmapped),
                new Object[] {defaultValue, modelId});
        // The update bypasses the data entity layer, so its cache is cleared before the
        // adjustments are loaded below.
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
        addCommonDimension("bcm_rptadjust", new QFilter("model", "=", modelId).toArray());
    }

    /**
     * Adds the common dimension to the model's adjustment templates; true when done.
     */
    public boolean upgradeAdjustCommonTemplateData() {
        // Only templates of the adjustment type are changed.
        QFilter qf = new QFilter("model", "=", modelId).and("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        addCommonDimension("bcm_papertemplate", qf.toArray());
        // Always true; nothing here reports a failure.
        return true;
    }

    private void addCommonDimension(String entity, QFilter[] filters) {
        Object[] ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1).toArray();
        if (ids.length == 0) {
            return;
        }
        DynamicObject[] heads = BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
        List<DynamicObject> changed = new ArrayList<>(heads.length);
        for (DynamicObject head : heads) {
            // A head that already has the dimension, common or spread, is skipped. That makes a
            // second run change nothing.
            boolean present = head.getDynamicObjectCollection("commembentry").stream()
                    .anyMatch(row -> DynUtils.getBaseId(row, "comdimension") == dimensionId)
                    || head.getDynamicObjectCollection("spreadmembentry").stream()
                    .anyMatch(row -> DynUtils.getBaseId(row, "spreaddimension") == dimensionId);
            if (present) {
                continue;
            }
            // Next seq after the highest: seqs 0, 1, 2 give 3; an empty entry starts at 0.
            int seq = head.getDynamicObjectCollection("commembentry").stream().mapToInt(row -> row.getInt("seq")).max().orElse(-1) + 1;
            DynamicObject row = head.getDynamicObjectCollection("commembentry").addNew();
            row.set("comdimension", dimensionId);
            row.set("commembid", defaultValue);
            row.set("seq", seq);
            // Set only where the row type has the field.
            if (row.containsProperty("comentitysign")) {
                row.set("comentitysign", membermodel);
            }
            changed.add(head);
        }
        // Only changed heads are saved. When none changed, nothing is saved.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
