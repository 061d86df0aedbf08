/*
 * Manages the investment relation settings kept per model in bcm_invrelationset. It builds a
 * settings object from flags, saves default settings together with an upgrade init in one PlatUtil
 * transaction call, replaces a model's settings, and reads them whole or one field at a time.
 * Every read is a QueryServiceHelper.queryOne filtered on model. When nothing is stored, accuracy
 * falls back to "2" and totalscore falls back to false.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.Sets;

import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.upgrade.InvRelationTypeCombo2BaseDataUpgradeService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

public class InvRelationSetHelper {

    public static void saveRelationParam(long modelId) {
        // Of the defaults written here, only directeown, indireownsum and intrashareeown are true.
        // totalscore and accuracy are left unset.
        boolean directeown = true;
        boolean indireownsum = true;
        boolean indireownmul = false;
        boolean inshareeown = false;
        boolean intrashareeown = true;
        boolean showinvalidentity = false;
        boolean supportruleexc = false;
        boolean includesameparent = false;

        DynamicObject inv = saveParamData(modelId, directeown, indireownsum,
            indireownmul, inshareeown, intrashareeown, showinvalidentity, supportruleexc, includesameparent);
        // The save and the InvRelationTypeCombo2BaseDataUpgradeService init for this model run
        // inside the same PlatUtil.executeWithTX callback.
        PlatUtil.executeWithTX(txHandle -> {SaveServiceHelper.save(new DynamicObject[] {inv});
            new InvRelationTypeCombo2BaseDataUpgradeService().doInit(Sets.newHashSet(modelId));});
    }

    /**
     * Only builds an unsaved object. The caller decides how and when to save it.
     */
    public static DynamicObject saveParamData(long modelId, Boolean directeown, Boolean indireownsum,
        Boolean indireownmul, Boolean inshareeown, Boolean intrashareeown, Boolean showinvalidentity,Boolean supportruleexc, Boolean includesameparent) {
        DynamicObject invParam = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationset");
        invParam.set("model", modelId);
        invParam.set("directeown", directeown);
        invParam.set("indireownsum", indireownsum);
        invParam.set("indireownmul", indireownmul);
        invParam.set("inshareeown", inshareeown);
        invParam.set("intrashareeown", intrashareeown);
        invParam.set("showinvalidentity", showinvalidentity);
        invParam.set("supportruleexc",supportruleexc);
        invParam.set("includesameparent",includesameparent);
        return invParam;
    }

    public static void consumeBy(long modelId, Consumer<DynamicObject> consumer) {
        // The consumer can receive null when the model has no record, the same case queryAccuracy
        // and isTotalScore guard against.
        DynamicObject invParams = QueryServiceHelper.queryOne("bcm_invrelationset",
            "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,totalscore,accuracy,supportruleexc,includesameparent",
            new QFilter[] {new QFilter("model", "=", modelId)});
        consumer.accept(invParams);
    }

    public static void doSave(long modelId, Supplier<DynamicObject> supplier) {
        // The supplier runs before the delete, so an exception there leaves the stored records
        // untouched.
        DynamicObject invParam = supplier.get();
        // Every existing record of the model is deleted and the supplied one is saved, which
        // leaves the model with just this one.
        DeleteServiceHelper.delete("bcm_invrelationset", new QFilter[] {new QFilter("model", "=", modelId)});
        SaveServiceHelper.save(invParam.getDataEntityType(), new DynamicObject[] {invParam});
    }

    public static String queryAccuracy(long modelId) {
        DynamicObject config = QueryServiceHelper.queryOne("bcm_invrelationset", "accuracy",
            new QFilter("model", "=", modelId).toArray());
        // A missing record or blank accuracy gives "2". Otherwise the value is trimmed, so " 4 "
        // becomes "4".
        return config != null && !StringUtils.isBlank(config.getString("accuracy")) ? config.getString("accuracy").trim() : "2";
    }


    public static DynamicObject queryRelationSet(long modelId) {
        DynamicObject invParams = QueryServiceHelper.queryOne("bcm_invrelationset",
            "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,totalscore,accuracy,supportruleexc,includesameparent",
            new QFilter[] {new QFilter("model", "=", modelId)});
        return invParams;
    }

    /**
     * 查询总分开关
     *
     * @param modelId
     * @return
     */
    public static boolean isTotalScore(long modelId) {
        // The value is cached through ThreadCache under the key
        // "<modelId>_CtrlHoldingCompanyPeekSetting". A missing record counts as false.
        return (Boolean) ThreadCache.get(modelId + "_CtrlHoldingCompanyPeekSetting", () -> {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invrelationset", "totalscore",
                    new QFBuilder("model", "=", modelId).toArray());
            return dynamicObject != null && dynamicObject.getBoolean("totalscore");
        });
    }
}
