/*
 * Links detail scenes that have no consolidation scheme yet to every consolidation scheme of their
 * model. Schemes with node type '1', other than DefaultRateScheme, are grouped by model. Level-2
 * scenes absent from t_bcm_scenecslscheme are then matched against that map by model id. Each
 * matched scene yields one row per scheme of its model, keyed by a new global id. The rows are
 * inserted in batches inside one transaction that rolls back and rethrows on error, and the result
 * comes from the parent upgrade.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;

import org.apache.commons.collections.CollectionUtils;

public class SceneCslschemeUpgradeService extends BcmUpgradeService {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(SceneCslschemeUpgradeService.class);

    @Override
    public Map<String, Object> upgrade() {
        String sqlCsl = "select fid, fmodel from t_bcm_cslscheme where fnodetype = '1' and fnumber != 'DefaultRateScheme'";
        DataSet cslRows = DB.queryDataSet("select_all_cslscheme", DBRoute.of("bcm"), sqlCsl);
        Map<Long, List<Long>> model2csls = new HashMap<>(16);
        while (cslRows.hasNext()) {
            Row next = cslRows.next();
            Long cslId = next.getLong("fid");
            Long modelId = next.getLong("fmodel");
            // Grouping by model lets each scene find its candidate schemes with a single map
            // lookup.
            model2csls.computeIfAbsent(modelId, k -> new ArrayList<>(10)).add(cslId);
        }
        // With no schemes there is nothing to link, so the scene query is skipped.
        if (model2csls.size() > 0) {
            String sqlScene = "select fid, fmodelid from t_bcm_structofscene where flevel = 2 and fid not in (select fid from t_bcm_scenecslscheme)";
            DataSet sceneRows = DB.queryDataSet("select_all_scene", DBRoute.of("bcm"), sqlScene);
            List<Tuple<Long, Long, List<Long>>> model2sId2cslList = new ArrayList<>(10);
            while (sceneRows.hasNext()) {
                Row next = sceneRows.next();
                Long modelId = next.getLong("fmodelid");
                List<Long> cslIds = model2csls.get(modelId);
                // 这里表明是明细情景并且没有选择模型合并方案的情景
                if (CollectionUtils.isNotEmpty(cslIds)) {
                    Long sceneId = next.getLong("fid");
                    Tuple<Long, Long, List<Long>> tuple = Tuple.create(modelId, sceneId, cslIds);
                    model2sId2cslList.add(tuple);
                }
            }

            if (model2sId2cslList.size() > 0) {
                String insertSql = "insert into t_bcm_scenecslscheme (fpkid, fid, fbasedataid) values (?, ?, ?)";
                Iterator<Tuple<Long, Long, List<Long>>> iterator = model2sId2cslList.iterator();
                List<Object[]> params = new ArrayList<>(30);
                try (TXHandle tx = TX.required("bcm_SceneCslschemeUpgradeService")) {
                    try {
                        while (iterator.hasNext()) {
                            Tuple<Long, Long, List<Long>> next = iterator.next();
                            Long scId = next.p2;
                            List<Long> cslIds = next.p3;
                            // For example, a scene in a model with schemes A and B produces two
                            // rows: (new id, scene, A) and (new id, scene, B).
                            for (Long cslId : cslIds) {
                                Object[] param = new Object[]{GlobalIdUtil.genGlobalLongId(), scId, cslId};
                                params.add(param);
                            }
                            // The buffer is flushed and reused only when its size is exactly 5000
                            // after a scene's rows are added. Whatever remains is written by the
                            // batch after the loop.
                            if (params.size() == 5000) {
                                DB.executeBatch(DBRoute.of("bcm"), insertSql, params);
                                params.clear();
                            }
                        }
                        if (params.size() > 0) {
                            DB.executeBatch(DBRoute.of("bcm"), insertSql, params);
                        }
                    } catch (Exception ex) {
                        tx.markRollback();
                        LOG.error(ex.getMessage(), ex);
                        // Rethrowing after markRollback makes the upgrade fail instead of
                        // returning a result, and the rollback discards any batches already
                        // inserted.
                        throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), ex.getMessage());
                    }
                }
            }
        }

        return super.upgrade();
    }

}
