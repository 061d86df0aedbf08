/*
 * Creates and edits the organisation members of a model that is named by its number, and saves
 * each batch in one call. Both batch methods first resolve the model id. They then build or load
 * every member in memory, checking numbers and looking up currency, scheme and
 * control-organisation ids as they go. Any lookup that fails throws a KDBizException before
 * anything is saved. Only after the loop are the objects passed to SaveServiceHelper inside
 * PlatUtil.executeWithTXNew, and only after that is the entity dimension's cache invalidated.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.api.CreateEntityDTO;
import kd.fi.bcm.business.dimension.api.UpdateEntityDTO;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 维度成员维护: organisation members (bcm_entitymembertree) made and changed in batches.
 */
public class MemberServiceHelper {

    private static final String ENTITY = "bcm_entitymembertree";

    private MemberServiceHelper() {
    }

    /**
     * Treats both null and 0 from the lookup as an unknown model, and throws with the model number
     * in the message.
     */
    private static long modelIdOf(String modelNum) {
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        if (modelId == null || modelId == 0L) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系%s不存在。", "MemberServiceHelper_0",
                    "fi-bcm-business", new Object[0]), modelNum));
        }
        return modelId;
    }

    /**
     * Loads only id and number; here it only tests whether a number is already taken in the model.
     */
    private static DynamicObject findByNumber(String entity, long modelId, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, "id,number",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, number)});
    }

    /**
     * Unlike findByNumber, this throws when the number is absent, so callers get either an id or
     * an exception.
     */
    private static long idOf(String entity, long modelId, String number, String what) {
        DynamicObject dy = QueryServiceHelper.queryOne(entity, "id",
                new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, number)});
        if (dy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s编码%2$s不存在。", "MemberServiceHelper_1",
                    "fi-bcm-business", new Object[0]), what, number));
        }
        return dy.getLong("id");
    }

    /**
     * 批量新增组织: each organisation under its parent (parents first when they are made in the
     * same batch), with its currency, properties and its business change; all or none are saved.
     */
    public static void batchCreateEntity(String modelNum, List<CreateEntityDTO> params) {
        long modelId = modelIdOf(modelNum);
        // Every new member is stamped with this id of the model's Entity dimension.
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.ENTITY.getNumber());
        // made holds the new members by number, in input order, so later rows can name earlier
        // ones as parent or control organisation; parents holds the parents loaded from the
        // database, by id.
        Map<String, DynamicObject> made = new LinkedHashMap<>();
        Map<Long, DynamicObject> parents = new HashMap<>();
        for (CreateEntityDTO p : params) {
            if (p.getNumber() == null || p.getNumber().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("组织编码不能为空。", "MemberServiceHelper_2", "fi-bcm-business", new Object[0]));
            }
            // Checking made as well as the database also catches a number repeated within the same
            // batch.
            if (made.containsKey(p.getNumber()) || findByNumber(ENTITY, modelId, p.getNumber()) != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织编码%s已存在。", "MemberServiceHelper_3",
                        "fi-bcm-business", new Object[0]), p.getNumber()));
            }
            // A parent made earlier in this batch is used directly. It must come before its
            // children in the list, or the database lookup below throws.
            DynamicObject parent = made.get(p.getParentNum());
            if (parent == null) {
                // With no parent number, the member goes under the member whose number equals the
                // Entity dimension number.
                String parentNum = p.getParentNum() == null || p.getParentNum().isEmpty() ? DimEntityNumEnum.ENTITY.getNumber() : p.getParentNum();
                parent = BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,longnumber,level,isleaf",
                        new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, parentNum)});
                if (parent == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("上级组织%s不存在。", "MemberServiceHelper_4",
                            "fi-bcm-business", new Object[0]), parentNum));
                }
                // Keyed by id, so a parent shared by several new members is saved only once.
                parents.put(parent.getLong("id"), parent);
            }
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            long id = GlobalIdUtil.genGlobalLongId();
            org.set("id", id);
            org.set("model", modelId);
            org.set("dimension", dimId);
            org.set("number", p.getNumber());
            org.set("name", p.getName());
            org.set("simplename", p.getSimpleName());
            org.set("parent", parent.getLong("id"));
            // longnumber is the parent's path plus this number, joined by '!': parent path 'G!E'
            // and number 'E01' give 'G!E!E01', and a parent with an empty path gives just 'E01'.
            org.set("longnumber", parent.getString("longnumber") == null || parent.getString("longnumber").isEmpty()
                    ? p.getNumber() : parent.getString("longnumber") + "!" + p.getNumber());
            org.set("level", parent.getInt("level") + 1);
            org.set("isleaf", true);
            // dseq places the member after its siblings: 3 children of the parent already stored
            // plus 1 made earlier in this batch gives 3 + 1 + 1 = 5.
            org.set("dseq", QueryServiceHelper.query(ENTITY, "id", new QFilter[] {new QFilter("parent", QCP.equals, parent.getLong("id"))}).size()
                    + (int) made.values().stream().filter(m -> m.getLong("parent") == org.getLong("parent")).count() + 1);
            // An empty aggregation operator defaults to "1".
            org.set("aggoprt", p.getAggoprt() == null || p.getAggoprt().isEmpty() ? "1" : p.getAggoprt());
            org.set("storagetype", "2");
            org.set("status", "C");
            org.set("isindependentorg", p.isIndependentOrg());
            org.set("isinnerorg", p.isInnerOrg());
            if (p.getCtrlOrg() != null && !p.getCtrlOrg().isEmpty()) {
                // The control organisation may be a member of this batch, found in made; otherwise
                // it must already exist in the model.
                DynamicObject ctrl = made.get(p.getCtrlOrg());
                org.set("ctrlorg", ctrl != null ? ctrl.getLong("id") : idOf(ENTITY, modelId, p.getCtrlOrg(), p.getCtrlOrg()));
            }
            if (p.getSchemeNum() != null && !p.getSchemeNum().isEmpty()) {
                org.set("cslscheme", idOf("bcm_cslscheme", modelId, p.getSchemeNum(), p.getSchemeNum()));
            }
            if (p.getCurrency() != null && !p.getCurrency().isEmpty()) {
                long cur = idOf("bcm_currencymembertree", modelId, p.getCurrency(), p.getCurrency());
                org.set("currency", cur);
                // A currency also opens a currency change record that starts at the effect date,
                // which may be null.
                DynamicObject rd = org.getDynamicObjectCollection("currencychangerds").addNew();
                rd.set("currencyrds", cur);
                rd.set("currencyeffdate", p.getEffectDate());
            }
            if (p.getChangeType() != null && !p.getChangeType().isEmpty()) {
                DynamicObject rd = org.getDynamicObjectCollection("bizchangerds").addNew();
                rd.set("changetype", p.getChangeType());
                rd.set("bizeffdate", p.getEffectDate());
            }
            org.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            org.set("modifytime", new Date());
            // The parent stops being a leaf. This change is saved because the parent sits either
            // in parents or in made.
            parent.set("isleaf", false);
            made.put(p.getNumber(), org);
        }
        // Loaded parents go first in the save array, followed by the new members in input order.
        List<DynamicObject> save = new ArrayList<>(parents.values());
        save.addAll(made.values());
        PlatUtil.executeWithTXNew(tx -> SaveServiceHelper.save(save.toArray(new DynamicObject[0])));
        // Reached only if the save returns, so a failed save leaves the cache untouched.
        GlobalCacheServiceHelper.invalidateAllAboutDim(modelNum, ENTITY);
    }

    /**
     * 批量修改组织: names, currency (with a currency change from the effective date) and the
     * business change of the organisations; all or none are saved.
     */
    public static void batchUpdateEntity(String modelNum, List<UpdateEntityDTO> params) {
        long modelId = modelIdOf(modelNum);
        List<DynamicObject> save = new ArrayList<>(params.size());
        for (UpdateEntityDTO p : params) {
            // The currency and business change records are loaded so that new rows are added after
            // the existing ones.
            DynamicObject org = BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,simplename,currency,modifier,modifytime,"
                    + "currencychangerds.currencyrds,currencychangerds.currencyeffdate,currencychangerds.currencyexpdate,"
                    + "bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate",
                    new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("number", QCP.equals, p.getNumber())});
            if (org == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织编码%s不存在。", "MemberServiceHelper_5",
                        "fi-bcm-business", new Object[0]), p.getNumber()));
            }
            if (p.getName() != null && !p.getName().isEmpty()) {
                org.set("name", p.getName());
            }
            // Unlike name, simpleName is set whenever it is not null, so an empty string clears
            // it.
            if (p.getSimpleName() != null) {
                org.set("simplename", p.getSimpleName());
            }
            if (p.getCurrency() != null && !p.getCurrency().isEmpty()) {
                long cur = idOf("bcm_currencymembertree", modelId, p.getCurrency(), p.getCurrency());
                DynamicObjectCollection rds = org.getDynamicObjectCollection("currencychangerds");
                for (DynamicObject rd : rds) {
                    // Open currency records are closed at the new effect date: a record with no
                    // expiry gets expiry D, and a new record then starts at D. With no effect
                    // date, the old records stay open.
                    if (rd.getDate("currencyexpdate") == null && p.getEffectDate() != null) {
                        rd.set("currencyexpdate", p.getEffectDate());
                    }
                }
                DynamicObject rd = rds.addNew();
                rd.set("currencyrds", cur);
                rd.set("currencyeffdate", p.getEffectDate());
                org.set("currency", cur);
            }
            if (p.getChangeType() != null && !p.getChangeType().isEmpty()) {
                DynamicObject rd = org.getDynamicObjectCollection("bizchangerds").addNew();
                rd.set("changetype", p.getChangeType());
                rd.set("bizeffdate", p.getEffectDate());
            }
            org.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            org.set("modifytime", new Date());
            save.add(org);
        }
        // All checks ran in the loop above, so a missing member or currency anywhere in the batch
        // stops it before this save.
        PlatUtil.executeWithTXNew(tx -> SaveServiceHelper.save(save.toArray(new DynamicObject[0])));
        GlobalCacheServiceHelper.invalidateAllAboutDim(modelNum, ENTITY);
    }
}
