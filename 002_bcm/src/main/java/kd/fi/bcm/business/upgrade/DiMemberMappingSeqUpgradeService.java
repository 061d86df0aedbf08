/*
 * Recomputes the ordering column of group mappings: it reads the ids of schemes whose catalog has
 * ftype '2', then, inside a required transaction, rewrites fseq for mappings of those schemes. A
 * failing update marks the transaction for rollback and is rethrown as KDBizException; with no
 * matching schemes nothing is updated.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;

/**
 * 升级处理 修正方案成员映射顺序列的值
 *
 */
public class DiMemberMappingSeqUpgradeService extends BcmUpgradeService {
	@Override
	public Map<String, Object> upgrade() {
        String sql = "select fid from t_bcm_isscheme where fschemecatalogid in (select fid from t_bcm_schemecatalog where ftype = '2')";
        DataSet dataSet = DB.queryDataSet("queryDiScheme", BCMConstant.DBROUTE, sql);
        List<Long> ids = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            ids.add(next.getLong("fid"));
        }

        try (TXHandle tx = TX.required("bcm_DiMemberMappingSeqUpgradeService")) {
            try {
                if (!ids.isEmpty()) {
                    SqlBuilder sb = new SqlBuilder();
                    // Level dominates order: flevel 3 with forder 7 gives 30007, which sorts after
                    // every level-2 row as long as forder stays below 10000.
                    sb.append("update t_bcm_isgroupmap set fseq = flevel * 10000 + forder where ");
                    sb.appendIn("fschemeid", ids.toArray());
                    DB.execute(BCMConstant.DBROUTE, sb);
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), ex.getMessage());
            }
        }

        return super.upgrade();
	}
}
