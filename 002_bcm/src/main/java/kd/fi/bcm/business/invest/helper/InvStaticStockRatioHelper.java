/*
 * Reads and writes investment relation rows in bcm_invrelation and the effective-template entries
 * attached to them. Reads filter on model, scenario, year, period and a set of org units. New
 * relations are saved through the platform save service. Existing ones are updated with a batched
 * SQL statement, and then their template entries are replaced by deleting them by relation id and
 * inserting them again.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 静态持股比例查询帮助类
 */
public class InvStaticStockRatioHelper {

    /**
     * 批量查询投资关系
     */
    public static DynamicObjectCollection loadRelationByF7(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> baseIds, String selectFields) {
        // All five conditions must hold, and the org unit must be one of baseIds.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                .add("scenario", "=", scenarioId)
                .add("year", "=", yearId)
                .add("period", "=", periodId)
                .add("orgunit", "in", baseIds);
        return QueryServiceHelper.query("bcm_invrelation", selectFields,
                qfBuilder.toArray());
    }

    /**
     * An empty set returns at once without any call. Otherwise the rows are saved using the entity
     * type taken from a fresh bcm_invrelation object.
     */
    public static void newAddSave(Set<DynamicObject> dynamicObjects) {
        if (dynamicObjects.isEmpty()) {
            return;
        }
        DynamicObject stockRatio = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
        SaveServiceHelper.save(stockRatio.getDynamicObjectType(), dynamicObjects.toArray(new Object[0]));
    }

    public static void updateStockRadioInfo(Set<DynamicObject> needUpdateData) {
        if (needUpdateData.isEmpty()) {
            return;
        }
        // The 19 placeholders are filled in this column order, with fid last as the WHERE key.
        String updateSql = "UPDATE t_bcm_invrelation SET fmodelid=?, fscenarioid=?, ffyid=?, fperiodid=?, forgunitid=?, fshareholderid=?, finvesteecompanyid=?, fequvscale=?, fconfirmscale=?, fminconfirmscale=?, fisusedinvrule=?, fmodifierid=?, fmodifytime=?, fisconfirmed=?, fisdelete=?, fseq=?, finvrelatype=?,fsharecaseid=? WHERE fid=?";
        List<Object[]> paramsList = new ArrayList(16);
        List<Object[]> insertParamsList = new ArrayList(16);
        GlobalIdDistributer idDistributor = new GlobalIdDistributer();
        for (DynamicObject dyn : needUpdateData) {
            // Each index must line up with its placeholder in updateSql. For example, params[18]
            // is the row id that the WHERE clause matches.
            Object[] params = new Object[19];
            params[0] = dyn.getLong("model");
            params[1] = dyn.getLong("scenario");
            params[2] = dyn.getLong("year");
            params[3] = dyn.getLong("period");
            params[4] = dyn.getLong("orgunit");
            params[5] = dyn.getLong("shareholder");
            params[6] = dyn.getLong("investeecompany");
            params[7] = dyn.getBigDecimal("equvscale");
            params[8] = dyn.getBigDecimal("confirmscale");
            params[9] = dyn.getBigDecimal("minconfirmscale");
            params[10] = dyn.get("isusedinvrule");
            params[11] = dyn.get("modifier");
            params[12] = dyn.get("modifytime");
            params[13] = dyn.get("isconfirmed");
            params[14] = dyn.get("isdelete");
            params[15] = dyn.get("relaseq");
            params[16] = dyn.get("invrelatype");
            // fsharecaseid is always written as 0, whatever the row holds.
            params[17] = 0L;
            params[18] = dyn.get("id");
            paramsList.add(params);
            //查询生效模板信息
            DynamicObjectCollection invElimTemplate = dyn.getDynamicObjectCollection("effecttemp");
            // Template sequence numbers restart at 0 for each relation. The entry ids come from
            // idDistributor.
            int i = 0;
            for (DynamicObject d : invElimTemplate) {
                Object[] insertParams = new Object[8];
                insertParams[0] = dyn.getLong("id");
                insertParams[1] = idDistributor.getLongId();
                insertParams[2] = i++;
                insertParams[3] = d.get("temtype");
                insertParams[4] = d.get("temp");
                insertParams[5] = d.get("isexcept");
                insertParams[6] = d.get("group");
                insertParams[7] = d.get("number");
                insertParamsList.add(insertParams);
            }

        }
        // The relation rows are updated first. Then template entries for the same ids are deleted
        // from both tables and reinserted only into t_bcm_invrlteffecttemp.
        DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
        String deleteTemplateSql = "delete from t_bcm_invrelation_temp where fid in (%s)";
        // Ids are placed directly into the IN list, and the set removes duplicates. The list is
        // never empty because the method returns early on empty input.
        String rltIds = String.join(",", needUpdateData.stream().map(e -> e.getString("id")).collect(Collectors.toSet()));
        DB.execute(BCMConstant.DBROUTE, String.format(deleteTemplateSql, rltIds));
        String deleteNewTemplateSql = "DELETE FROM t_bcm_invrlteffecttemp WHERE fid in (%s)";
        DB.execute(BCMConstant.DBROUTE, String.format(deleteNewTemplateSql, rltIds));
        // The insert runs only when at least one relation had template entries.
        if (!insertParamsList.isEmpty()) {
            String insetTemplate = "INSERT INTO t_bcm_invrlteffecttemp (fid, fentryid, fseq, ftemtype, ftempid, fisexcept, fgroupid, fnumber) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
            DB.executeBatch(BCMConstant.DBROUTE, insetTemplate, insertParamsList);
        }
    }
}
