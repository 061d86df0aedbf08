package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 调整分录折算服务 for detail rows held as DynamicObject: converts the rows of multi-currency
 * adjustments on relation processes from the amounts before conversion to each row's currency,
 * with the entry rate of the row's account, on the model, scenario, year and period given. The
 * work is done by NewAdjustConvertService.
 */
public class AdjustConvertService {

    private final NewAdjustConvertService service;

    public AdjustConvertService(long modelId, long scenarioId, long fyId, long periodId) {
        this.service = new NewAdjustConvertService(new AdjustOperationContext(modelId, scenarioId, fyId, periodId));
    }

    /**
     * Converts the rows in place, adjustment by adjustment. A row's adjustment is its "adjust"
     * value: the header object itself, or else the id of a stored header.
     */
    public void batchConvert(List<DynamicObject> entries) {
        // Null or empty input does nothing and loads nothing.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // One key is generated per call and shared by every head and row wrapped below.
        String algoKey = GlobalIdUtil.genStringId();
        Map<Long, IDynamicObjectModel> heads = new LinkedHashMap<>(16);
        Map<Long, List<IDynamicObjectModel>> rows = new LinkedHashMap<>(16);
        for (DynamicObject entry : entries) {
            long adjustId = DynUtils.getBaseId(entry, "adjust");
            // A header is resolved once per adjustment id; later rows of the same adjustment only
            // join its row list.
            if (!heads.containsKey(adjustId)) {
                Object adjust = entry.get("adjust");
                // The row's own header object is used only when it carries the "process" field;
                // otherwise the full header is loaded from bcm_rptadjust by id.
                DynamicObject head = adjust instanceof DynamicObject && ((DynamicObject) adjust).containsProperty("process")
                        ? (DynamicObject) adjust
                        : BusinessDataServiceHelper.loadSingle(adjustId, "bcm_rptadjust");
                heads.put(adjustId, new LoadDynamicModel(algoKey, head));
            }
            rows.computeIfAbsent(adjustId, k -> new ArrayList<>(16)).add(new LoadDynamicModel(algoKey, entry));
        }
        // Conversion data for all headers is prepared in one call, before the first adjustment is
        // converted.
        service.prepareConvertData(new ArrayList<>(heads.values()));
        // Adjustments are converted in the order their first row appeared, as the LinkedHashMap
        // keeps it.
        heads.forEach((adjustId, head) -> service.singleConvert(head, rows.get(adjustId), false));
    }

    /**
     * The rate from the path's source to its target currency for its organisation and dimension
     * members, as a factor to multiply by.
     */
    public BigDecimal resolveConvertPathRate(AdjustConvertPathNode convertPath) {
        return service.resolveConvertPathRate(convertPath);
    }
}
