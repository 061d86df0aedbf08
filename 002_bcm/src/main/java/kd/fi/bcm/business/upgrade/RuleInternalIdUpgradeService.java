/*
 * Gives every business rule whose finternalid is 0 a unique internal id above the current maximum.
 * One query lists the rules that need an id, and another reads internal ids in descending order so
 * that its first row holds the maximum. Ids are then handed out in sequence and written back in
 * one batch update, without an explicit transaction.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;

/**
 * 将业务规则的finternalid补充完整
 */
public class RuleInternalIdUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {

        try (DataSet ds1 = DB.queryDataSet("", BCMConstant.DBROUTE, "select fid id from t_bcm_bizrule where finternalid = 0")) {
            try (DataSet ds2 = DB.queryDataSet("", BCMConstant.DBROUTE, "select finternalid from t_bcm_bizrule order by finternalid desc")) {
                //查询规则中当前最大的internalid
                long max = getMaxInternal(ds2);
                Map<Long, Long> map = new HashMap<>(16);
                for (Row row : ds1) {
                    Long id = row.getLong("id");
                    // Post-increment hands out consecutive values: with a maximum of 41 and three
                    // rules at 0, the rules receive 42, 43 and 44.
                    map.put(id, max++);
                }
                if (map.size() > 0) {
                    String updateSql = "update t_bcm_bizrule set finternalid = ? where fid = ?";
                    List<Object[]> paramsList = new ArrayList<>();
                    map.forEach((key, value) -> {
                        Object[] param = new Object[2];
                        param[0] = value;
                        param[1] = key;
                        paramsList.add(param);
                    });
                    int[] ints = DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
                    log.info("update amount: " + ints.length);
                }
            }
        }

        return success();
    }

    /**
     * Returns the first row's value plus one, or 1 when the table has no rows. If every rule is
     * still 0, numbering starts at 1.
     */
    private static long getMaxInternal(DataSet ds2) {
        return ds2.hasNext() ? ds2.next().getLong("finternalid") + 1 : 1;
    }
}
