/*
 * Gives every linkage record in t_bcm_linkage that has no row in t_bcm_applyscenarioconfig one
 * applicable-scenario row, copied from the linkage's own scenario. upgrade() does this for all
 * models, and updateByModelId() for one model. Both log any failure and rethrow it as a
 * KDBizException.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 *<pre>
 *当前单据未配置适用情景数据做数据升级</pre>
 */
public class LinkAdjustScenarioUpgradeService extends BcmUpgradeService {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(LinkAdjustScenarioUpgradeService.class);

    @Override
    public Map<String, Object> upgrade() {
        try {
            updateLinkAdjustTmplScenario(null);
        } catch (Exception e) {
            logger.error("升级适用情景失败",e);
            throw new KDBizException(e, new ErrorCode("",e.getMessage()));
        }
        return super.upgrade();
    }

    public void updateByModelId(long newModelId) {
        try {
            updateLinkAdjustTmplScenario(newModelId);
        } catch (Exception e) {
            logger.error("升级适用情景失败，newModelId=" + newModelId,e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }


    /**
     * The left join with b.fid null selects only linkages with no config row, so a rerun inserts
     * nothing for linkages already handled. Each new row gets fid equal to the linkage id, a fresh
     * global entry id, seq 1, the linkage's scenario, scope "10" and isexcept "0".
     */
    private void updateLinkAdjustTmplScenario(Long modelId) {

        String sql = "select a.fid as fid ,a.fscenarioid as fscenarioid from t_bcm_linkage a left join t_bcm_applyscenarioconfig b on a.fid = b.fid where b.fid  is  null ";
        if (modelId != null) {
            sql += " and a.fmodelid = " + modelId;
        }
        DataSet ds = DB.queryDataSet("find_linkadjustscenario_data", DBRoute.of("bcm"), sql, null);
        List<Object[]> paramList = new ArrayList<>(16);
        while (ds != null && ds.hasNext()) {
            Row row = ds.next();
            paramList.add(new Object[]{row.getLong("fid"), GlobalIdUtil.genGlobalLongId(), 1, row
                .getLong("fscenarioid"), "10", "0"});
        }
        // The insert is skipped when every linkage already has a config row.
        if (paramList.size() > 0) {
            String insertSql = "INSERT INTO t_bcm_applyscenarioconfig (fid,fentryid,fseq,fscenarioid,fscope,fisexcept) VALUES (?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("bcm"), insertSql, paramList);
        }
    }
}
