/*
 * Fills in own-company (fmycompanyid) and intercompany (fintercompanyid) member ids that are still
 * 0 on investment elimination template entries (t_bcm_invelimtplentry) and investment sheet rows
 * (t_bcm_invsheetrow). For rows whose flag column is '3', the id comes from a per-model lookup of
 * the member numbered MCNone or ICNone. For flags '1' and '2', fixed ids 32 and 33 are written.
 * The two lookup maps are built first and passed to the four update methods, which share one
 * query-then-batch-update pattern. upgrade() covers every model; upgradeByModel() limits the
 * lookups and updates to one model.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;

/**
 * 投资抵销模板及底稿的本方组织、往来组织数据升级
 * */
public class InvTemplateMcAndIcUpgradeService extends BcmUpgradeService {

    /**
     * All work runs in one required transaction, so a failure in any step undoes every earlier
     * update of this call. super.upgrade() is reached only when nothing threw.
     */
    @Override
    public Map<String, Object> upgrade() {

        try (TXHandle tx = TX.required("InvTemplateMcAndIcUpgradeService")) {

            try {
                // A null model adds no model filter, so the maps hold one entry per model that has
                // the member.
                Map<Long, Long> mcnoneMap = getMCnoneMap(null);
                    Map<Long, Long> icnoneMap = getICnoneMap(null);
                    // Template entries are done before sheet rows, but each step filters on its
                    // own rows still at 0, so the order only matters for log reading. Each map is
                    // reused for both tables.
                    updataMcnoneIds(mcnoneMap,null);
                    updataIcnoneIds(icnoneMap,null);

                    updataPaperMcnoneIds(mcnoneMap,null);
                    updataPaperIcnoneIds(icnoneMap,null);

                // Each statement touches only rows whose id is still 0, so a rerun leaves
                // already-filled rows alone. Flags '1' and '2' never overlap with the '3' rows
                // handled above.
                DB.execute(BCMConstant.DBROUTE, "update t_bcm_invelimtplentry set fmycompanyid = 32 where fcbmycompany ='1' and fmycompanyid=0;");
                DB.execute(BCMConstant.DBROUTE, "update t_bcm_invelimtplentry set fintercompanyid = 32 where fcbintercompany ='1' and fintercompanyid=0; ");
                DB.execute(BCMConstant.DBROUTE, "update t_bcm_invelimtplentry set fmycompanyid = 33 where fcbmycompany ='2' and fmycompanyid=0; ");
                DB.execute(BCMConstant.DBROUTE, "update t_bcm_invelimtplentry set fintercompanyid = 33 where fcbintercompany ='2' and fintercompanyid=0;");
                DB.execute(BCMConstant.DBROUTE, "update t_bcm_invsheetrow set fmycompanyid = 32 where fcbmycompany ='1' and fmycompanyid=0;");
                DB.execute(BCMConstant.DBROUTE, "update t_bcm_invsheetrow set fintercompanyid = 32 where fcbintercompany ='1' and fintercompanyid=0;");
                DB.execute(BCMConstant.DBROUTE, "update t_bcm_invsheetrow set fmycompanyid = 33 where fcbmycompany ='2' and fmycompanyid=0;");
                DB.execute(BCMConstant.DBROUTE, "update t_bcm_invsheetrow set fintercompanyid = 33 where fcbintercompany ='2' and fintercompanyid=0;");

            } catch (Exception ex) {
                // The rollback also covers batches that were already executed. The exception is
                // then rethrown as a KDBizException carrying the original message.
                tx.markRollback();
                log.error("InvTemplateRelationTypeUpgradeService error", ex);
                throw new KDBizException(ex, new ErrorCode("error", ex.getMessage()));
            }
        }

        return super.upgrade();
    }

    /**
     * The method joins entries to their template to learn each entry's fmodelid, then maps that
     * model to its MCNone id. It collects (memberId, entryId) pairs and runs a single batch
     * update. For example, with mcnoneMap {100→555}, entry 7 of model 100 yields [555, 7]. An
     * entry of model 200, which has no map entry, is skipped and keeps 0.
     */
    private void updataMcnoneIds(Map<Long, Long> mcnoneMap,Long modeId) {
        StringBuilder tmpquerysql = new StringBuilder();
        tmpquerysql.append("select invtpl.fid,invtpl.fmodelid,inventry.fentryid from  t_bcm_invelimtemplate invtpl join t_bcm_invelimtplentry inventry on invtpl.fid=inventry.fid  where fcbmycompany ='3' and fmycompanyid=0");
        if(modeId!=null){
            // The model id is appended as a number, narrowing the query to that model's templates.
            tmpquerysql.append(" and invtpl.fmodelid= ").append(modeId).append(";");
        }
        String sql = "update t_bcm_invelimtplentry  set fmycompanyid=? where fentryid=? ";
        DataSet dataSet = DB.queryDataSet("select_gettmpData_000", DBRoute.of("bcm"), tmpquerysql.toString());
        List<Object[]> paramsList = new ArrayList<>();
        // A null DataSet is treated like an empty result, so nothing is updated.
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            Long modelid = row.getLong("fmodelid");
            Long fentryid = row.getLong("fentryid");
            Object[] param = new Object[2];
            Optional<Long> optional = Optional.ofNullable(mcnoneMap.get(modelid));
            if (!optional.isPresent()){
                continue;
            }
            param[0]=optional.get();
            param[1]=fentryid;
            paramsList.add(param);
        }
        // When no entry matched a mapped model, no update statement is issued.
        if (paramsList.size()>0) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
    }

    /**
     * This method does the same as updataMcnoneIds, but for sheet rows. The model comes from
     * t_bcm_invsheetentry joined to t_bcm_invsheetrow on fid.
     */
    private void updataPaperMcnoneIds(Map<Long, Long> mcnoneMap,Long modeId) {
        StringBuilder tmpquerysql = new StringBuilder();
        tmpquerysql.append("select invtpl.fid,invtpl.fmodelid,inventry.fentryid from  t_bcm_invsheetentry invtpl join t_bcm_invsheetrow inventry on invtpl.fid=inventry.fid  where fcbmycompany ='3' and fmycompanyid=0 ");
        if(modeId!=null){
            tmpquerysql.append(" and invtpl.fmodelid= ").append(modeId).append(";");
        }
        String sql = "update t_bcm_invsheetrow  set fmycompanyid=? where fentryid=? ";
        DataSet dataSet = DB.queryDataSet("select_gettmpData_000", DBRoute.of("bcm"), tmpquerysql.toString());
        List<Object[]> paramsList = new ArrayList<>();
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            Long modelid = row.getLong("fmodelid");
            Long fentryid = row.getLong("fentryid");
            Object[] param = new Object[2];
            Optional<Long> optional = Optional.ofNullable(mcnoneMap.get(modelid));
            if (!optional.isPresent()){
                continue;
            }
            param[0]=optional.get();
            param[1]=fentryid;
            paramsList.add(param);
        }
        if (paramsList.size()>0) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
    }

    /**
     * This method fills fintercompanyid on sheet rows flagged '3' with the ICNone id of the row's
     * model. Rows of models absent from icnoneMap are skipped and stay 0.
     */
    private void updataPaperIcnoneIds(Map<Long, Long> icnoneMap,Long modeId) {
        StringBuilder tmpquerysql = new StringBuilder();
        tmpquerysql.append("select invtpl.fid,invtpl.fmodelid,inventry.fentryid from  t_bcm_invsheetentry invtpl join t_bcm_invsheetrow inventry on invtpl.fid=inventry.fid  where fcbintercompany ='3'  and fintercompanyid=0");
        if(modeId!=null){
            tmpquerysql.append(" and invtpl.fmodelid= ").append(modeId).append(";");
        }
        String sql = "update t_bcm_invsheetrow  set fintercompanyid=? where fentryid=? ";
        DataSet dataSet = DB.queryDataSet("select_gettmpData_000", DBRoute.of("bcm"), tmpquerysql.toString());
        List<Object[]> paramsList = new ArrayList<>();
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            Long modelid = row.getLong("fmodelid");
            Long fentryid = row.getLong("fentryid");
            Object[] param = new Object[2];
            Optional<Long> optional = Optional.ofNullable(icnoneMap.get(modelid));
            if (!optional.isPresent()){
                continue;
            }
            param[0]=optional.get();
            param[1]=fentryid;
            paramsList.add(param);
        }
        if (paramsList.size()>0) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
    }


    /**
     * This method fills fintercompanyid on template entries flagged '3' with their model's ICNone
     * id, using the same pattern as updataMcnoneIds.
     */
    private void updataIcnoneIds(Map<Long, Long> icnoneMap,Long modeId) {
        StringBuilder tmpquerysql = new StringBuilder();
        tmpquerysql.append( "select invtpl.fid,invtpl.fmodelid,inventry.fentryid from  t_bcm_invelimtemplate invtpl join t_bcm_invelimtplentry inventry on invtpl.fid=inventry.fid  where fcbintercompany ='3' and fintercompanyid=0" );
        if(modeId!=null){
            tmpquerysql.append(" and invtpl.fmodelid= ").append(modeId).append(";");
        }
        String sql = "update t_bcm_invelimtplentry  set fintercompanyid=? where fentryid=? ";
        DataSet dataSet = DB.queryDataSet("select_gettmpData_000", DBRoute.of("bcm"), tmpquerysql.toString());
        List<Object[]> paramsList = new ArrayList<>();
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            Long modelid = row.getLong("fmodelid");
            Long fentryid = row.getLong("fentryid");
            Object[] param = new Object[2];
            Optional<Long> optional = Optional.ofNullable(icnoneMap.get(modelid));
            if (!optional.isPresent()){
                continue;
            }
            param[0]=optional.get();
            param[1]=fentryid;
            paramsList.add(param);
        }
        if (paramsList.size()>0) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
    }

    /**
     * The result maps each model id to the fid of the member numbered 'MCNone' in
     * t_bcm_structofmycompany. The containsKey check keeps the first row read per model, so if a
     * model had two such rows, the later one is ignored. Models without the member are absent,
     * which makes the update methods skip their rows.
     */
    private Map<Long, Long> getMCnoneMap(Long model) {
        StringBuilder typesql = new StringBuilder();
        typesql.append("select fmodelid,fid,fnumber from t_bcm_structofmycompany where  fnumber='MCNone'");
        if(model!=null){
            typesql.append(" and fmodelid =").append(model).append(";");
        }
        DataSet dataSet = DB.queryDataSet("select_getMcnoneData_000", DBRoute.of("bcm"), typesql.toString());
        Map<Long, Long> typeMap = new HashMap<>(16);
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            Long modelId = row.getLong("fmodelid");
            Long memberId = row.getLong("fid");
            if (!typeMap.containsKey(modelId)) {
                typeMap.put(modelId, memberId);
            }
        }
        return typeMap;
    }

    /**
     * The result maps each model id to the fid of the member numbered 'ICNone' in
     * t_bcm_structoficentity. The first row read per model wins.
     */
    private Map<Long, Long> getICnoneMap(Long model) {
        StringBuilder typesql = new StringBuilder();
        typesql.append("select fmodelid,fid,fnumber from t_bcm_structoficentity where  fnumber='ICNone'");
        if(model!=null){
            typesql.append(" and fmodelid =").append(model).append(";");
        }
        DataSet dataSet = DB.queryDataSet("select_getIcnoneData_000", DBRoute.of("bcm"), typesql.toString());
        Map<Long, Long> typeMap = new HashMap<>(16);
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            Long modelId = row.getLong("fmodelid");
            Long memberId = row.getLong("fid");
            if (!typeMap.containsKey(modelId)) {
                typeMap.put(modelId, memberId);
            }
        }
        return typeMap;
    }


    /**
     * This method runs the same four lookup-based updates as upgrade(), restricted to one model in
     * its own transaction. It does not run the fixed 32/33 statements and does not call
     * super.upgrade(). Passing null processes every model.
     */
    public void upgradeByModel(Long model) {

        try (TXHandle tx = TX.required("InvTemplateRelationTypeUpgradeService")) {

            try {
                Map<Long, Long> mcnoneMap = getMCnoneMap(model);
                Map<Long, Long> icnoneMap = getICnoneMap(model);

                updataMcnoneIds(mcnoneMap,model);
                updataIcnoneIds(icnoneMap,model);

                updataPaperMcnoneIds(mcnoneMap,model);
                updataPaperIcnoneIds(icnoneMap,model);
            } catch (Exception ex) {
                tx.markRollback();
                log.error("InvTemplateRelationTypeUpgradeService error", ex);
                throw new KDBizException(ex, new ErrorCode("error", ex.getMessage()));
            }
        }
    }


}
