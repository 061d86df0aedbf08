/*
 * Base for dynamic stock-ratio calculators. A subclass builds result rows in calculateResult from
 * the shared InvStructureContext, the parameter object and a decimal scale. It may call
 * keepModifyDynamicStock to copy earlier manually set ratios onto the new rows. Those earlier rows
 * come from a map supplied through setModifyDynamicStockMap.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;

/**
 * 动态股比计算处理基类
 */
abstract class AbstractDynamicStockCalculate {

    private InvStructureContext ctx;

    private InvDynamicStockParam param;

    /**
     * Earlier rows keyed by InvDynamicStockRatioHelper.packKey of merge, shareholder, investee and
     * change type; while null, keepModifyDynamicStock returns without touching the new row.
     */
    private Map<String, DynamicObject> modifyDynamicStockMap;

    /**
     * Scale a subclass passes to its nodes; stays null unless setScale is called before
     * calculation.
     */
    private Integer scale;

    AbstractDynamicStockCalculate(InvStructureContext ctx,InvDynamicStockParam param){
        this.ctx =ctx;
        this.param = param;
    }

    /**
     * 动态股比计算
     *
     * @return
     */
    abstract List<DynamicObject> calculateResult();

    public InvStructureContext getCtx() {
        return ctx;
    }

    public Integer scale() {
        return this.scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public void setParam(InvDynamicStockParam param){
        this.param = param;
    }

    public InvDynamicStockParam getParam(){
        return this.param;
    }

    public void setModifyDynamicStockMap(Map<String, DynamicObject> modifyDynamicStockMap) {
        this.modifyDynamicStockMap = modifyDynamicStockMap;
    }

    /**
     * 保留手工设定的动态股权比例
     *
     * @param merge
     * @param shareHolder
     * @param investCompany
     * @param changeType
     * @param minComDy
     */
    protected void keepModifyDynamicStock(String merge, String shareHolder, String investCompany, String changeType, DynamicObject minComDy) {
        if (modifyDynamicStockMap == null) {
            return;
        }
        // Removing rather than reading applies each earlier row at most once: a second call with
        // the same four keys finds nothing and leaves the new row as computed.
        DynamicObject oldData = modifyDynamicStockMap.remove(InvDynamicStockRatioHelper.packKey(merge, shareHolder, investCompany, changeType));
        if (oldData != null) {
            int status = oldData.getInt("status");
            long sharecaseId = oldData.getLong("sharecase");
            BigDecimal openscale = oldData.getBigDecimal("openscale");
            BigDecimal confirmopenscale = oldData.getBigDecimal("confirmopenscale");
            BigDecimal changescale = oldData.getBigDecimal("changescale");
            BigDecimal confirmchangescale = oldData.getBigDecimal("confirmchangescale");
            // Confirmed ratios and status are restored when the old row has status 1, has no share
            // case (id 0), or has a confirmed opening or change scale that differs from the
            // computed one, e.g. openscale 0.6 against confirmopenscale 0.55.
            if (1 == status || sharecaseId == 0
                    || openscale.compareTo(confirmopenscale) != 0 || changescale.compareTo(confirmchangescale) != 0) {
                getCtx().addTag(ResManager.loadKDString("保留手工修改", "InvDynamicStockService_26", "fi-bcm-business"), oldData::toString);

                // 修改标志-恢复上次设定的值
                minComDy.set("confirmopenscale", oldData.get("confirmopenscale"));
                minComDy.set("confirmchangescale", oldData.get("confirmchangescale"));
                minComDy.set("confirmsharescale", oldData.get("confirmsharescale"));
                minComDy.set("status", oldData.get("status"));
            }
            // The sequence number is carried over whenever a matching old row exists, even when
            // the confirmed values are not restored.
            minComDy.set("seqnum", oldData.get("seqnum"));
        }
    }
}
