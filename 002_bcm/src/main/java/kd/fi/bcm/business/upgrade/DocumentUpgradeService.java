/*
 * Upgrade step that assigns a number to every document model. For each model it reads that model's
 * documents. The one whose name equals the localized report-compiling label gets "doc_report", and
 * every other one gets "doc" followed by its id. All numbers for one model are written in a single
 * batch inside a transaction.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.db.SQLBuilder4RDB;

/**
 * update t_bcm_docmodel set fnumber = (case when fname = '报表编制' then 'doc_report' else concat('doc', fid) end);
 *
 */
public class DocumentUpgradeService extends BcmUpgradeService {

    private static final Log logger = LogFactory.getLog(DocumentUpgradeService.class);

    @Override
    public Map<String, Object> upgrade() {
        DataSet modelSet = DB.queryDataSet("DocumentUpgradeService", BCMConstant.DBROUTE, "select fid from t_bcm_model");
        for (Row row : modelSet) {
            Long modelId = row.getLong("fid");
            if(modelId == null || modelId == 0){
                logger.error("model is not exist, skip");
                continue;
            }
            DataSet docs = DB.queryDataSet("DocumentUpgradeService", BCMConstant.DBROUTE, "select fid,fname from t_bcm_docmodel where fmodelid = ?", new Object[]{modelId});

            // The label comes from the resource manager, so the comparison matches the name in the
            // current language resource. It is loaded once per model.
            String reportName = ResManager.loadKDString("报表编制", "DocumentManagePlugin_1",
                    "fi-bcm-formplugin");
            SQLBuilder4RDB updateSql = new SQLBuilder4RDB();
            updateSql.append("update t_bcm_docmodel set fnumber = ? where fid = ?");
            List<Object[]> paramList = new ArrayList<>(16);
            for (Row doc : docs){
                String name  = doc.getString("fname");
                long id = doc.getLong("fid");
                if(reportName.equals(name)){
                    paramList.add(new Object[]{"doc_report",id});
                }else {
                    // A document with id 123, for example, gets number "doc123".
                    paramList.add(new Object[]{"doc" + id,id});
                }
            }
            // Models without documents skip the transaction entirely.
            if(!paramList.isEmpty()){
                try (TXHandle tx = TX.required("DocumentUpgradeService")){
                    try {
                        DB.executeBatch(BCMConstant.DBROUTE, updateSql.toString(), paramList);
                    }catch (Exception e){
                        // A failed batch marks the transaction for rollback and rethrows the
                        // error, which ends the loop, so later models are not processed.
                        tx.markRollback();
                        log.error("DocumentUpgradeService error", e);
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
        return success();
    }
}
