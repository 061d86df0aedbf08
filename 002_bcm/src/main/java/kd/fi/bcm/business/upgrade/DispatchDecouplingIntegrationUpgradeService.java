/*
 * Upgrade step that fills the sub-page configuration of integration-type dispatch parameters. For
 * every model it reads the model's intelligent schedules and their entries. For each entry whose
 * operation matches the integration dispatch type, it looks up the parameter's row in
 * t_bcm_dspparamentity_s. getParams builds a JSON string from the matching t_bcm_dspparamentity
 * row and its linked scheme ids. That string is queued as an update when the row exists with a
 * blank config, or as an insert when no row exists. Queued rows are written in batches of 1000,
 * and leftovers are flushed after all models.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.DispatchTypeEnum;

/**
 * dispatchDecouplingIntegrationUpgradeService
 *
 */
public class DispatchDecouplingIntegrationUpgradeService extends BcmUpgradeService {
    private static final Log logger = LogFactory.getLog(DispatchDecouplingIntegrationUpgradeService.class);
    @Override
    public Map<String, Object> upgrade() {
        DataSet modelSet = DB.queryDataSet("t_bcm_modelUpgradeService", BCMConstant.DBROUTE, "select fid from t_bcm_model ");
        //批量更新
        List<Object[]> updateList = new ArrayList<>(16);
        //批量插入
        List<Object[]> insertList =new ArrayList<>(16);

        // Both statements take parameters in the same order, config then id, so the array from
        // getParams serves either one.
        String insertSql = "insert into t_bcm_dspparamentity_s (fsubpageconfig,fid) values (?,?)";
        String upSql = "update t_bcm_dspparamentity_s set fsubpageconfig = ? where fid = ?";

        for (Row row: modelSet){
            Long modelId = row.getLong("fid");
            // Null or zero model ids are logged and skipped.
            if(modelId == null || modelId == 0){
                logger.error("model is not exist, skip");
                continue;
            }
            DataSet intelSchedules = DB.queryDataSet("T_BCM_IntelScheduleUpgradeService", BCMConstant.DBROUTE,
                    "select fid,fname from T_BCM_IntelSchedule where fmodelid = ?", new Object[]{modelId});

            for (Row intelSchedule: intelSchedules){
                Long id = intelSchedule.getLong("fid");
                DataSet intelScheduleEntry = DB.queryDataSet("T_BCM_IntelScheduleEntryUpgradeService", BCMConstant.DBROUTE,
                        "select fid,fexecparamid,fexecoperation from T_BCM_IntelScheduleEntry where fid = ?", new Object[]{id});

                for (Row scheduleEntry: intelScheduleEntry){

                    // The enum value is the receiver of equals, so a null operation simply fails
                    // the match.
                    String operation = scheduleEntry.getString("fexecoperation");
                    //只处理集成类型的调度
                    if(DispatchTypeEnum.INTEGRATION.getValue().equals(operation)){
                        Long paramId = scheduleEntry.getLong("fexecparamid");
                        DataSet intelScheduleEntry_s = DB.queryDataSet("t_bcm_dspparamentity_sUpgradeService", BCMConstant.DBROUTE,
                                "select fid,fsubpageconfig from t_bcm_dspparamentity_s where fid= ?", new Object[]{paramId});
                        //判断第二张表有没有对应字段， 有就更新，没有就插入
                        if(intelScheduleEntry_s.hasNext()){
                            // Only the first matching row is read. The data set is closed before
                            // any continue, so it is released on every branch.
                            Row entry_s = intelScheduleEntry_s.next();
                            String subPageConfig = entry_s.getString("fsubpageconfig");
                            intelScheduleEntry_s.close();
                            // A config that is non-empty after trimming is kept as is, so
                            // rerunning the upgrade does not overwrite it.
                            if (subPageConfig != null && !"".equals(subPageConfig.trim())){
                                continue;
                            }
                            Object[] params = getParams(paramId);
                            // A null result means the parameter row itself was not found, so
                            // nothing is queued for this entry.
                            if (params != null ){
                                updateList.add(params);
                            }
                            // Flushes at exactly 1000 queued rows and clears the list so the next
                            // batch starts empty.
                            if(updateList.size() == 1000){
                                DB.executeBatch(BCMConstant.DBROUTE,upSql,updateList);
                                updateList.clear();
                            }
                        }
                        //没有记录时新增一条数据
                        else {
                            // No row exists yet, so the built config is queued for insert under
                            // the parameter's id.
                            intelScheduleEntry_s.close();
                            Object[] params = getParams(paramId);
                            if (params != null) {
                                insertList.add(params);
                            }
                            if(insertList.size() == 1000){
                                DB.executeBatch(BCMConstant.DBROUTE,insertSql,insertList);
                                insertList.clear();
                            }
                        }
                    }
                }
            }
        }

        // Writes rows left below the 1000 threshold. Pending updates are sent before pending
        // inserts.
        if (updateList.size() > 0){
            DB.executeBatch(BCMConstant.DBROUTE,upSql,updateList);
            updateList.clear();
        }

        if(insertList.size() > 0){
            DB.executeBatch(BCMConstant.DBROUTE,insertSql,insertList);
            insertList.clear();
        }

        return success();
    }

    /**
     * Returns {json, paramId}, or null when t_bcm_dspparamentity has no row for paramId.
     */
    private Object[] getParams(Long paramId) {
        DataSet paramEntity = DB.queryDataSet("DispatchDecouplingIntegrationUpgradeService", BCMConstant.DBROUTE
                , "select fid,fperiodid,fyearid,fcollectstatus,fmulentity,fscenarioid from t_bcm_dspparamentity where fid = ?"
                , new Object[]{paramId});
        //再将方案查询出来
        DataSet schemeEntity = DB.queryDataSet("DispatchDecouplingIntegrationUpgradeService",BCMConstant.DBROUTE,"select fbasedataid from t_bcm_dspisscheme where fid = ?",new Object[]{paramId});
        List<String> schemes  = new ArrayList<>(8);
        for (Row scheme: schemeEntity){
            schemes.add(scheme.getString("fbasedataid"));
        }
        // Scheme ids are comma-joined: rows 11 and 12 give "11,12", and no rows give an empty
        // string.
        String schemeStr = String.join(",",schemes);

        if(paramEntity.hasNext()){
            Row param = paramEntity.next();
            Map<String,String> data = new HashMap<>();
            data.put("year",param.getString("fyearid"));
            data.put("period",param.getString("fperiodid"));
            data.put("scenario",param.getString("fscenarioid"));
            data.put("collectstatus",param.getString("fcollectstatus"));
            data.put("isscheme",schemeStr);
            data.put("entity",param.getString("fmulentity"));
            // The serialized map is the text later written to fsubpageconfig.
            String s = SerializationUtils.toJsonString(data);
            paramEntity.close();
            Object[] params = new Object[2];
            params[0] = s;
            params[1] = paramId;
            return params;
        }
        paramEntity.close();
        return null;
    }
}
