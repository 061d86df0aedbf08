/*
 * Upgrade step that renumbers the seq of every enumeration item, counting from 1 within each
 * model. Items are read sorted by model, dimension and id and grouped per model in that order.
 * Numbering therefore runs across a model's dimensions without restarting: items 10 and 12 in
 * dimension d1 and item 11 in d2 get 1, 2 and 3. Updates are sent in batches of 1000.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.BCMConstant;

/**
 * 枚举项：按模型分组排定seq，模型内按维度、id顺序编号
 *
 */
public class EnumItemSeqUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        String sql = "select fid, fmodelid,fdimensionid from t_bcm_enumitem order by fmodelid,fdimensionid,fid";
        DataSet rows = DB.queryDataSet("select_all_enum_item", DBRoute.of("bcm"), sql);
        //模型id -> 枚举项id
        Map<Long, LinkedList<Long>> modelMaps = new HashMap<>(16);
        while (rows.hasNext()) {
            Row rowData = rows.next();
            // The linked lists keep the SQL order. The map's order across models does not matter,
            // because each model numbers independently.
            LinkedList<Long> ids = modelMaps.computeIfAbsent(rowData.getLong("fmodelid"), k -> new LinkedList<>());
            ids.add(rowData.getLong("fid"));
        }

        if (modelMaps.isEmpty()) {
            return success();
        }
        List<Object[]> paramsList =new ArrayList<>(16);
        String upSql = "update t_bcm_enumitem set fseq = ? where fid = ?";
        modelMaps.forEach((k,v)->{
            // A fresh counter per model restarts numbering at 1.
            AtomicInteger seq = new AtomicInteger(1);
            v.forEach(id ->{
                Object[] param = new Object[2];
                param[0] = seq.getAndIncrement();
                param[1] = id;
                paramsList.add(param);
                if(paramsList.size()==1000){
                    DB.executeBatch(BCMConstant.DBROUTE, upSql, paramsList);
                    paramsList.clear();
                }
            });

        });
        // Sends whatever remains below 1000 after all models.
        if(paramsList.size()>0){
            DB.executeBatch(BCMConstant.DBROUTE,upSql,paramsList);
            paramsList.clear();
        }

        return success();
    }
}
