/*
 * Adds a default applicable-scenario row for each conversion-difference entity that has no config
 * entry, across the models returned by getCmAndRptModel. upgrade collects the model ids,
 * getConvertDiffScenes builds one parameter array per entity lacking a config, and all arrays go
 * into t_bcm_applyscenarioconfig in one batch insert. A second run adds nothing for entities that
 * already got a row, because the select skips them.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class ConvertDiffScenesUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {

        List<Pair<Long, String>> allModels = getCmAndRptModel();
        // Returning here also keeps the IN list built in getConvertDiffScenes from being empty.
        if (allModels.isEmpty()) {
            return success();
        }

        // 第一步，查出所有模型中，尚未配置适用场景的差异主体记录
        Set<Long> modelIds = allModels.stream().map(s->s.p1).collect(Collectors.toSet());
        List<Object[]> paramList = getConvertDiffScenes(modelIds);

        // 第二步，批量插入适用场景配置
        String updateSql = "insert into t_bcm_applyscenarioconfig(fid, fentryid, fseq, fisexcept, fscenarioid, fscope) values(?,?,?,?,?,?)";
        try {
            // Failures are logged and rethrown, so a failed insert is not reported as success.
            DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramList);
        } catch (Exception e) {
            log.error(String.format("ConvertDiffScenesUpgradeService - message: %s",
                    e.getMessage()));
            throw new RuntimeException(e);
        }

        return success();
    }

    private List<Object[]> getConvertDiffScenes(Set<Long> modelIds) {

        List<Object[]> paramsList = new ArrayList<>();

        paramsList.clear();

        // 拼接SQL  从数据库select数据
        String sql = "select a.fid as fid ,a.fscenarioid as fscenarioid ,b.fentryid" +
                " as fentryid from t_bcm_convertdiffentity a left join t_bcm_applyscenarioconfig b " +
                "on b.fid=a.fid where a.fmodelid in ( "
                + Joiner.on(",").join(modelIds) + ")";

        // The left join gives an entity without config one row with null fentryid, which becomes
        // one insert; an entity with several configs gives several rows, all skipped.
        return DB.query(DBRoute.of("bcm"), sql,
                new Object[0], resultSet -> {
                    // 遍历结果集
                    while (resultSet.next()) {
                        // 已有适用场景配置的记录跳过
                        if (resultSet.getObject("fentryid") !=null && resultSet.getLong("fentryid") !=0) {
                            continue;
                        }
                        // 添加到List中
                        Object[] param = new Object[6];

                        // Order matches the insert columns: fid links back to the entity, fentryid
                        // is a fresh global id, fseq, fisexcept and fscope take fixed values, and
                        // the scenario is copied from the entity.
                        param[0] = resultSet.getLong("fid");
                        param[1] = GlobalIdUtil.genGlobalLongId();
                        param[2] = 0;
                        param[3] = "0";
                        param[4] = resultSet.getLong("fscenarioid");
                        param[5] = "10";

                        paramsList.add(param);

                    }
                    return paramsList;
                });
    }

}
