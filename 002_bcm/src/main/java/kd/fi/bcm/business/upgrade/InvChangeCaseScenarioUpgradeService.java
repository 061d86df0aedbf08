/*
 * Upgrade step that gives each case row in t_bcm_invcaseentity a default apply-scenario config row
 * when it has none. Each such case gets one inserted row with seq 1, a new global entry id, the
 * case's own scenario id, scope "10" and exception flag "0". upgrade runs this for all models,
 * while updateByModelId limits it to one model. Both entry points log a failure and rethrow it as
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
 * 方案适用情景字段值初始化
 *
 */
public class InvChangeCaseScenarioUpgradeService extends BcmUpgradeService {
    protected static WatchLogger logger;

    static {
        logger = BcmLogFactory.getWatchLogInstance(InvChangeCaseScenarioUpgradeService.class);
    }

    @Override
    public Map<String, Object> upgrade() {
        try {
            updateInvCaseScenario(null);
        } catch (Exception e) {
            logger.error("升级适用情景失败",e);
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }
        return super.upgrade();
    }

    public void updateByModelId(long newModelId){
        try {
            updateInvCaseScenario(newModelId);
        } catch (Exception e) {
            logger.error("升级适用情景失败，newModelId="+newModelId,e);
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }
    }

    private void updateInvCaseScenario(Long newModelId) {
        // The left join with a null check selects only cases that have no config yet, so rerunning
        // inserts nothing for cases already handled.
        String sql ="select a.fid as fid ,a.fscenarioid as fscenarioid from t_bcm_invcaseentity a left join t_bcm_applyscenarioconfig b on a.fid = b.fid where b.fid  is  null";
        if(newModelId != null){
            // The long model id is appended to the SQL text, adding a per-model condition to the
            // where clause.
            sql = sql + " and a.fmodelid = " + newModelId;
        }
        DataSet ds = DB.queryDataSet("find_invcasescenario",DBRoute.of("bcm"),sql,null);
        List<Object[]> paramList =new ArrayList<>(16);
        while (ds!=null && ds.hasNext()){
            Row row = ds.next();
            Object[] param = new Object[6];
            param[0] = row.getLong("fid");
            // Each inserted config is the first entry under its case and shares the case's fid.
            param[1] = 1;
            param[2] = GlobalIdUtil.genGlobalLongId();
            param[3] = row.getLong("fscenarioid");
            param[4] = "10";//全部
            param[5] = "0";//不除外
            paramList.add(param);
        }
        // Nothing is written when no case lacks a config.
        if(paramList.size()>0){
            String insertSql ="INSERT INTO t_bcm_applyscenarioconfig (fid,fseq,fentryid,fscenarioid,fscope,fisexcept) VALUES (?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("bcm"),insertSql,paramList);
        }
    }
}
