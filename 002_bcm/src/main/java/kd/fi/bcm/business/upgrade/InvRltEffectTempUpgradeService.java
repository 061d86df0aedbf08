/*
 * Copies investment-relation template links into the effect-template table for models that have no
 * rows there yet. Model ids are read once and handled ten at a time. Each batch gathers the ids of
 * its relation and dynamic stock-ratio records and drops every model that already has one of those
 * ids in the effect-template table. For the models left, it reads each record's template rows from
 * two temp tables and batch-inserts one effect-template row per template row in a transaction. The
 * batch list is shared with the helper, which empties it after each run.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.util.BatchProcessHelper;

public class InvRltEffectTempUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        doUpgrade(queryAllModel());
        return success();
    }

    //按照模型批次升级，避免数据量大一次会溢出
    public void doUpgrade(Collection<Long> modelIds) {
        Iterator<Long> iterator = modelIds.iterator();
        List<String> batch = new LinkedList<>();
        while (iterator.hasNext()) {
            Long modelId = iterator.next();
            batch.add(String.valueOf(modelId));
            // The batch fills to ten and is cleared inside upgradeIfTrue, so 23 models run as 10,
            // then 10, then 3 on the line below.
            upgradeIfTrue(batch.size() == 10, batch);
        }
        // Handles the remainder smaller than ten; with no models at all, nothing runs.
        upgradeIfTrue(!batch.isEmpty(), batch);
    }

    /**
     * Runs one batch when the flag is set and always clears the list afterwards, which both
     * callers rely on to start the next batch empty.
     */
    private void upgradeIfTrue(boolean isUpgrade, List<String> modelIds) {
        if (isUpgrade) {
            Pair<Map<String, Long>, Multimap<Long, String>> pair = queryRltByModel(modelIds);
            // No relation or ratio records exist for these models, so there is nothing to copy.
            if (pair.p2.isEmpty()) {
                modelIds.clear();
                return;
            }
            List<String> needUpdateRltIds = findNeedUpgrade(pair);
            old2NewTable(needUpdateRltIds);
            modelIds.clear();
        }
    }

    /**
     * Works by pruning: the pair's model-to-ids multimap is changed in place, and whatever ids
     * remain are returned. Each model is all or nothing, so if even one of its ids already exists
     * in the effect-template table, all of that model's ids are removed.
     */
    private List<String> findNeedUpgrade(Pair<Map<String, Long>, Multimap<Long, String>> pair) {
        Map<String, Long> id2Model = pair.p1;
        Multimap<Long, String> model2Ids = pair.p2;
        // Ids are split into groups of 5000 to keep each IN list bounded; the ids are numeric
        // strings joined straight into the SQL.
        BatchProcessHelper.batchConsume(new ArrayList<>(id2Model.keySet()), 5000, group -> {
            String sql = "select fid from t_bcm_invrlteffecttemp where fid in (%1$s)";
            String finalSql = String.format(sql, String.join(",", group));
            try (DataSet rs = DB.queryDataSet("select_Rlt_temp_001", DBRoute.of("bcm"), finalSql)) {
                while (rs.hasNext()) {
                    Row row = rs.next();
                    String id = row.getString("fid");
                    // Found ids come from id2Model's own key set, so the lookup is expected to
                    // hit; removing an absent key such as 0 leaves the multimap unchanged.
                    Long modelId = id2Model.getOrDefault(id, 0L);
                    model2Ids.removeAll(modelId);
                }
            }
        });
        List<String> rltIds = new LinkedList<>();
        model2Ids.forEach((k, v) -> {
            rltIds.add(v);
        });
        return rltIds;
    }

    /**
     * Each row built here holds the record id, a fresh entry id and the template base-data id, in
     * the order of the insert's three placeholders.
     */
    private void old2NewTable(Collection<String> needUpdateRltIds) {
        if (needUpdateRltIds.isEmpty()) {
            return;
        }
        List<Object[]> modelIds = new LinkedList<>();
        GlobalIdDistributer idBuilder = new GlobalIdDistributer();
        BatchProcessHelper.batchConsume(new ArrayList<>(needUpdateRltIds), 5000, group -> {
            String querySql = "select fid,fpkid,fbasedataid from t_bcm_invrelation_temp where fid in (%1$s)";
            String finalSql = String.format(querySql, String.join(",", group));
            try (DataSet rs = DB.queryDataSet("select_Rlt_temp_000", DBRoute.of("bcm"), finalSql)) {
                while (rs.hasNext()) {
                    Row next = rs.next();
                    Object[] row = new Object[3];
                    row[0] = next.getLong("fid");
                    // One generator instance is shared by both queries, so every inserted row gets
                    // its own entry id.
                    row[1] = idBuilder.getLongId();
                    row[2] = next.getLong("fbasedataid");
                    modelIds.add(row);
                }
            }
        });

        // The same ids are run against the dynamic stock-ratio template table because the list
        // mixes both kinds of record; an id with no rows in a table adds nothing.
        BatchProcessHelper.batchConsume(new ArrayList<>(needUpdateRltIds), 5000, group -> {
            String querySqlDy = "select fid,fpkid,fbasedataid from t_bcm_dynstockratiotemp where fid in (%1$s)";
            String finalSqlDy = String.format(querySqlDy, String.join(",", group));
            try (DataSet rsDy = DB.queryDataSet("select_RltDy_temp_000", DBRoute.of("bcm"), finalSqlDy)) {
                while (rsDy.hasNext()) {
                    Row next = rsDy.next();
                    Object[] row = new Object[3];
                    row[0] = next.getLong("fid");
                    row[1] = idBuilder.getLongId();
                    row[2] = next.getLong("fbasedataid");
                    modelIds.add(row);
                }
            }
        });

        // Only fid, fentryid and ftempid vary; template type, sequence, flags, group and number
        // are fixed for every migrated row.
        String insertSql = "INSERT INTO t_bcm_invrlteffecttemp (fid, fentryid, fseq, ftemtype, ftempid, fisexcept, fgroupid, fnumber) " + "VALUES(?, ?, 0, 'bcm_invelimtemplatebase', ?, '0', 0, '')";
        if (!modelIds.isEmpty()) {
            PlatUtil.executeWithTX((tx) -> {
                DB.executeBatch(DBRoute.of("bcm"), insertSql, modelIds);
            });
        }
    }

    private List<Long> queryAllModel() {
        String sql = "select fid from t_bcm_model";
        DataSet rs = DB.queryDataSet("select_model_000", DBRoute.of("bcm"), sql);
        List<Long> modelIds = new LinkedList<>();
        while (rs.hasNext()) {
            Row next = rs.next();
            Long id = next.getLong("fid");
            modelIds.add(id);
        }
        return modelIds;
    }

    /**
     * Builds two lookups from both tables: id to model for the existence check, and model to its
     * ids for per-model pruning. Both tables feed one map, so an id found in both keeps the model
     * from the later read.
     */
    private Pair<Map<String, Long>, Multimap<Long, String>> queryRltByModel(Collection<String> modelStrIds) {
        String sql = "select fid,fmodelid from t_bcm_invrelation where fmodelid in (%1$s)";
        String finalSql = String.format(sql, String.join(",", modelStrIds));
        Map<String, Long> id2Model = new HashMap<>(16);
        Multimap<Long, String> model2Ids = HashMultimap.create();
        try (DataSet ds = DB.queryDataSet("select_InvRlt_000", DBRoute.of("bcm"), finalSql)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Long modelId = next.getLong("fmodelid");
                String id = next.getString("fid");
                id2Model.put(id, modelId);
                model2Ids.put(modelId, id);
            }
        }
        // 同时查询多维股权比例表
        String sqlDy = "select fid,fmodelid from t_bcm_dynamicstockratio where fmodelid in (%1$s)";
        String finalSqlDy = String.format(sqlDy, String.join(",", modelStrIds));
        try (DataSet rsDy = DB.queryDataSet("select_InvRltDy_000", DBRoute.of("bcm"), finalSqlDy)) {
            while (rsDy.hasNext()) {
                Row next = rsDy.next();
                Long modelId = next.getLong("fmodelid");
                String id = next.getString("fid");
                id2Model.put(id, modelId);
                model2Ids.put(modelId, id);
            }
        }
        return Pair.onePair(id2Model, model2Ids);
    }
}
