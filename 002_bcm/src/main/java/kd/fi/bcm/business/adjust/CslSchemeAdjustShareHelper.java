package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 共享分录处理: share adjustments are copies of a source adjustment booked on another merge node;
 * the source keeps the relation in its shareentry rows (shareadjust, shareorg).
 */
public class CslSchemeAdjustShareHelper {

    private CslSchemeAdjustShareHelper() {
    }

    /**
     * Takes back the share adjustments of sources that are being sent back: their data leaves the
     * cube, they are deleted and the sources' rows pointing to them are removed.
     *
     * @param share2SrcMap share adjustment id to its source adjustment; nothing is done for null or
     *                     an empty map
     */
    public static void handleShareEntry(long modelId, long scene, long year, long period, Map<Long, DynamicObject> share2SrcMap) {
        if (share2SrcMap == null || share2SrcMap.isEmpty()) {
            return;
        }
        Set<Long> srcIds = new HashSet<>(share2SrcMap.size());
        share2SrcMap.values().forEach(src -> srcIds.add(src.getLong("id")));
        deleteShareAdjusts(modelId, scene, year, period, share2SrcMap.keySet(), srcIds);
    }

    /**
     * Removes the share adjustments from the cube and the store, and drops the rows of the
     * sources' share entries that point to them.
     */
    public static void deleteShareAdjusts(long modelId, long scene, long year, long period, Collection<Long> shareIds, Collection<Long> srcIds) {
        if (shareIds == null || shareIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(shareIds);
        AdjustCheckServiceHelper.doSysToMdd(modelId, scene, year, period, ids, false);
        DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[] {new QFilter("adjust", "in", ids)});
        DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[] {new QFilter("id", "in", ids)});
        if (srcIds == null || srcIds.isEmpty()) {
            return;
        }
        Set<Long> removed = new HashSet<>(ids);
        DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_rptadjust", "id,allshareorg,shareentry.shareadjust,shareentry.shareorg",
                new QFilter("id", "in", new ArrayList<>(srcIds)).toArray());
        for (DynamicObject source : sources) {
            source.getDynamicObjectCollection("shareentry").removeIf(row -> removed.contains(DynUtils.getBaseId(row, "shareadjust")));
        }
        SaveServiceHelper.save(sources);
    }
}
