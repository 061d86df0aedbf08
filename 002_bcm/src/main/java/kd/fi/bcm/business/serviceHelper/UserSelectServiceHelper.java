/*
 * Reads and writes a user's saved selection in bcm_userselect. The selection holds the chosen
 * model, entity, year, period, scenario, currency, version and consolidation scheme for an
 * application, and can be kept per form. Reads go through queryUserSelect, which takes the newest
 * row by modifydate and blanks a period not linked to the scenario.
 * transformDynamicObjectToUserSelect then turns that row into a UserSelectModel, or an empty one
 * when the model no longer exists. saveUserSelect updates the matching row or creates one, keeping
 * only members found in the model's member trees, while a separate app-cache slot per user and
 * model holds a selected entity id.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectEntryModel;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.UserSelectEntryTypeEnum;
import kd.fi.bcm.common.log.DebugHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class UserSelectServiceHelper{
    /**
     * Field list used by default and by saveUserSelect's load; it names model, scenario and
     * period, so queries using it get the period check in queryUserSelect.
     */
    public static final String defaultFileds = "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel";
    public static UserSelectModel getUserSelect(String userId, String selectFileds, ApplicationTypeEnum application) {
        // Cached per thread under userId + appnum + the field string's hash.
        // getUserSelectDynamicObject(String, String, ApplicationTypeEnum) builds the same key from
        // the same query, so either call fills the cache for the other. Only rows whose formid is
        // a single space (the form-independent selection), whose modifydate is set and whose model
        // is audited qualify.
        DynamicObject dynamicObjec = (DynamicObject) ThreadCache.get(userId + application.getAppnum() + selectFileds.hashCode(),
            () -> queryUserSelect(selectFileds,
                new QFilter[] { new QFilter("modifier", "=", Long.valueOf(userId)),new QFilter("application", "=", application.index),new QFilter("modifydate", "is not null",null),
                    new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()),
                    new QFilter("formid","="," ")}));
        return transformDynamicObjectToUserSelect(dynamicObjec,false);
    }

    public static String getDefaultFileds(String formID) {
        // formID must not be null; the report list gets the default fields plus each dimension
        // member's dimension, member model and leaf flag.
        if (formID.equals("bcm_report_list"))
            return "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme"+
                ",period.dimension,period.dimension.membermodel,period.isleaf"+
                ",currency.dimension,currency.dimension.membermodel,currency.isleaf"+
                ",scenario.dimension,scenario.dimension.membermodel,scenario.isleaf"+
                ",year.dimension,year.dimension.membermodel,year.isleaf"+
                ",entity.dimension,entity.dimension.membermodel,entity.isleaf,dmmodel";
        return defaultFileds;
    }

    public static UserSelectModel getUserSelectByForm(String userId, String selectFileds, ApplicationTypeEnum application, String form) {
        // An empty form falls back to the cached form-independent lookup; a named form is queried
        // on every call without the thread cache.
        if (StringUtils.isEmpty(form)) {
            return getUserSelect(userId, selectFileds, application);
        } else {
            DynamicObject dynamicObjec = queryUserSelect(selectFileds,
                    new QFilter[] { new QFilter("modifier", "=", Long.valueOf(userId)),
                            new QFilter("application", "=", application.index),
                            new QFilter("modifydate", "is not null", null),
                            new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()),
                            new QFilter("formid", "=", form) });
            return transformDynamicObjectToUserSelect(dynamicObjec,false);
        }
    }

    public static UserSelectModel getDmUserSelectByForm(String userId, String selectFileds,
                                                      ApplicationTypeEnum application) {
            DynamicObject dynamicObject = null;
            // Same filters as getUserSelect but uncached, and isDm true makes the existence check
            // test dmmodel against fidm_model instead of model against bcm_model.
            dynamicObject = queryUserSelect(selectFileds,
                    new QFilter[] { new QFilter("modifier", "=", Long.valueOf(userId)),
                            new QFilter("application", "=", application.index),
                            new QFilter("modifydate", "is not null", null),
                            new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()),
                            new QFilter("formid", "=", " ") });
            return transformDynamicObjectToUserSelect(dynamicObject,true);
    }

    public static List<UserSelectEntryModel> getUserSelectEntryByForm(IFormView formView, Long userId) {
        // Unlike the other reads, this loads by user, application and blank formid only, with no
        // model status or modifydate filter; it returns null when no record exists and an empty
        // list when the record has no entries.
        DynamicObject userSelect = BusinessDataServiceHelper.loadSingle("bcm_userselect",
                "userselectentry.data,userselectentry.type,userselectentry.id",
                new QFilter[]{new QFilter("modifier", "=", userId),
                        new QFilter("application", "=", ModelUtil.queryApp(formView).index),
                        new QFilter("formid", "=", " ")});
        if (null == userSelect) {
            return null;
        }
        DynamicObjectCollection userSelectEntry = userSelect.getDynamicObjectCollection("userselectentry");
        return dynamicObjectCol2UserSelectEntry(userSelectEntry);
    }

    private static List<UserSelectEntryModel> dynamicObjectCol2UserSelectEntry(DynamicObjectCollection userSelectEntry) {
        return userSelectEntry.stream().map(entry -> {
            UserSelectEntryModel userSelectEntryModel = new UserSelectEntryModel();
            userSelectEntryModel.setEntityId(entry.getString("id"));
            userSelectEntryModel.setData(entry.getString("data"));
            // The stored int type is mapped back to its enum value.
            userSelectEntryModel.setType(UserSelectEntryTypeEnum.getUserSelectEntryTypeEnumByType(entry.getInt("type")));
            return userSelectEntryModel;
        }).collect(Collectors.toList());
    }

    public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject dynamicObject,Boolean isDm) {
        UserSelectModel userSelect = new UserSelectModel();
            // A missing row, or a row whose model has since gone, yields a UserSelectModel with
            // nothing set rather than null, so callers see an empty selection.
            if (dynamicObject == null)
                return userSelect;
            String formName = "bcm_model";
            String model = dynamicObject.getString("model");
            // isDm is unboxed here, so it must not be null.
            if(isDm){
                formName = "fidm_model";
                model = dynamicObject.getString("dmmodel");
            }
            if (!QueryServiceHelper.exists(formName, model)) {
                return userSelect;
            }
            userSelect.setId(dynamicObject.getString("id"));
            userSelect.setModel(dynamicObject.getString("model"));
            userSelect.setDmmodel(dynamicObject.getString("dmmodel"));
            userSelect.setOrg(dynamicObject.getString("entity"));
            userSelect.setCurrency(dynamicObject.getString("currency"));
            userSelect.setModifier(dynamicObject.getString("modifier"));
            userSelect.setPeriod(dynamicObject.getString("period"));
            userSelect.setScene(dynamicObject.getString("scenario"));
            userSelect.setYear(dynamicObject.getString("year"));
            userSelect.setVersion(dynamicObject.getString("version"));
            userSelect.setApplication(ApplicationTypeEnum.getApplication(dynamicObject.getString("application")));
            userSelect.setOnlyModel(dynamicObject.getBoolean("onlymodel"));
            userSelect.setFormid(dynamicObject.getString("formid"));
            userSelect.setCslScheme(dynamicObject.getString("cslscheme"));
            // Flags are stored as strings and only "1" reads as true, so null or "0" give false.
            userSelect.setIsSummury("1".equals(dynamicObject.getString("issummury")));
            userSelect.setAdjustListType("1".equals(dynamicObject.getString("isadjustlisttype")));
            // containsProperty guards field lists that omit config, such as defaultFileds; the
            // parsed JSON object's map becomes the model's config.
            if (dynamicObject.containsProperty("config") && StringUtils.isNotBlank(dynamicObject.getString("config"))) {
                JSONObject configObj = JSON.parseObject(dynamicObject.getString("config"));
                userSelect.setConfig(configObj.getInnerMap());
            }
            return userSelect;

    }

    public static DynamicObject getUserSelectDynamicObject(String userId, String selectFields, ApplicationTypeEnum application) {
        DynamicObject dyn = (DynamicObject) ThreadCache.get(userId + application.getAppnum() + selectFields.hashCode(),
                () -> queryUserSelect(selectFields,
                        new QFilter[] { new QFilter("modifier", "=", Long.valueOf(userId)),new QFilter("application", "=", application.index),new QFilter("modifydate", "is not null",null),
                                new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()),
                                new QFilter("formid","="," ")}));
        return dyn;
    }

    public static DynamicObject queryUserSelect(String selectFields, QFilter[] qFilters) {
        // Ordering by modifydate descending with a limit of 1 picks the most recently saved match.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userselect", selectFields, qFilters, "modifydate desc", 1);
        if (doc == null || doc.isEmpty()) {
            return null;
        }
        DynamicObject dyn = doc.get(0);
        //剔除无效的时间维成员
        if (selectFields.contains("model") && selectFields.contains("scenario") && selectFields.contains("period")) {
            // Runs only when model, scenario and period were selected, and is skipped when the
            // scenario or period is 0. For example, if scenario 100's sceneperiod links periods 5
            // and 6 and the saved period is 7, no member matches. The period then becomes 0 in the
            // returned object only; the stored row is not changed here.
            long modelId = dyn.getLong("model");
            long scenarioId = dyn.getLong("scenario");
            long periodId = dyn.getLong("period");
            if (scenarioId != 0 && periodId != 0) {
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", modelId);
                qf.add("sceneperiod.id", "=", scenarioId);
                qf.add("sceneperiod.fbasedataid", "=", periodId);
                if (!QueryServiceHelper.exists("bcm_scenemembertree", qf.toArray())) {
                    dyn.set("period", 0L);
                }
            }
        }
        return dyn;
    }

    public static DynamicObjectCollection queryUserSelectCollection(String selectFileds, QFilter[] qFilters) {
        // No row limit, ordering or period check, unlike queryUserSelect.
        DynamicObjectCollection userSelectCollection = QueryServiceHelper.query("bcm_userselect", selectFileds, qFilters);
        return userSelectCollection;
    }
    public static DynamicObjectCollection queryUserSelectCollection(String selectFileds, QFilter[] qFilters, String orderby) {
        DynamicObjectCollection userSelectCollection = QueryServiceHelper.query("bcm_userselect", selectFileds, qFilters, orderby);
        return userSelectCollection;
    }
    public static void saveUserSelect(UserSelectModel userSelectModel) {
        // 判断参数是否为空
        if (userSelectModel == null || StringUtils.isEmpty(userSelectModel.getModifier())) {
            return;
        }
        DynamicObject userSelect = null;
        try {
            // The row is matched on formid, model, modifier and application; a blank formid
            // matches the single-space value used for the form-independent selection.
            // getApplication() must not be null here and below.
            QFilter qf = new QFilter("formid", "=", " ");
            if (StringUtils.isNotEmpty(userSelectModel.getFormid())) {
                qf = new QFilter("formid", "=", userSelectModel.getFormid());
            }
            userSelect = BusinessDataServiceHelper.loadSingle("bcm_userselect",defaultFileds+",userselectentry.data,userselectentry.type,config",
                    new QFilter[] { qf, new QFilter("model", "=", LongUtil.toLong(userSelectModel.getModel())),
                            new QFilter("modifier", "=", LongUtil.toLong(userSelectModel.getModifier())),
                            new QFilter("application", "=", userSelectModel.getApplication().index) });
        }
        catch (Exception e) {
            // Dumps the entity type definitions for diagnosis before rethrowing the load failure
            // as unchecked.
            DebugHelper.debugDataObjectType(new String[] { "bcm_userselect","bcm_model" });
            throw new RuntimeException(e);
        }
        DynamicObject userSelectObject;
        if (userSelect == null) {
            userSelectObject = BusinessDataServiceHelper.newDynamicObject("bcm_userselect");
        }
        else {
            userSelectObject = userSelect;
        }
        // A null model keeps the loaded row's model. modelId is read back from the object, so the
        // member checks below use whichever model ends up on the row; on a new row with no model
        // it is 0.
        if (Objects.nonNull(userSelectModel.getModel())) {
            userSelectObject.set("model", userSelectModel.getModel());
        }
        long modelId = userSelectObject.getLong("model");
        // With onlyModel set, only dmmodel and the common fields below change, so stored dimension
        // members and entries stay as they were.
        if (!userSelectModel.isOnlyModel()) {
            // Each dimension member is written only when given and found in that model's member
            // tree; an unknown id leaves the previous value in place instead of storing it.
            if (StringUtils.isNotEmpty(userSelectModel.getOrg()) && MemberReader.findMemberById(modelId, "bcm_entitymembertree", LongUtil.toLong(userSelectModel.getOrg())) != IDNumberTreeNode.NotFoundTreeNode) {
                userSelectObject.set("entity", userSelectModel.getOrg());
            }

            if (StringUtils.isNotEmpty(userSelectModel.getYear()) && MemberReader.findMemberById(modelId, "bcm_fymembertree", LongUtil.toLong(userSelectModel.getYear())) != IDNumberTreeNode.NotFoundTreeNode) {
                userSelectObject.set("year", userSelectModel.getYear());
            }

            if (StringUtils.isNotEmpty(userSelectModel.getScene()) && MemberReader.findMemberById(modelId, "bcm_scenemembertree", LongUtil.toLong(userSelectModel.getScene())) != IDNumberTreeNode.NotFoundTreeNode) {
                userSelectObject.set("scenario", userSelectModel.getScene());
            }
            // Period is also tested when isSPConfig is true, even if the period string is empty.
            if ((StringUtils.isNotEmpty(userSelectModel.getPeriod()) || userSelectModel.isSPConfig()) && MemberReader.findMemberById(modelId, "bcm_periodmembertree", LongUtil.toLong(userSelectModel.getPeriod())) != IDNumberTreeNode.NotFoundTreeNode) {
                userSelectObject.set("period", userSelectModel.getPeriod());
            }
            if (StringUtils.isNotEmpty(userSelectModel.getCurrency()) && MemberReader.findMemberById(modelId, "bcm_currencymembertree", LongUtil.toLong(userSelectModel.getCurrency())) != IDNumberTreeNode.NotFoundTreeNode) {
                userSelectObject.set("currency", userSelectModel.getCurrency());
            }
            // version is stored without any membership check.
            if (StringUtils.isNotEmpty(userSelectModel.getVersion())) {
                userSelectObject.set("version", userSelectModel.getVersion());
            }
            if (StringUtils.isNotEmpty(userSelectModel.getCslScheme()) && CslSchemeServiceHelper.existsScheme(modelId, LongUtil.toLong(userSelectModel.getCslScheme()))) {
                userSelectObject.set("cslscheme", userSelectModel.getCslScheme());
            }
            // New entries are merged into the entries of the record, whether it is stored or new.
            // A null list clears all entries.
            if (null != userSelectModel.getUserSelectEntryModel()) {
                DynamicObjectCollection userSelectEntry = userSelectObject.getDynamicObjectCollection("userselectentry");
                clearAndSetUserSelectEntry(userSelectEntry, userSelectModel);
                userSelectObject.set("userselectentry", userSelectEntry);
            } else {
                userSelectObject.set("userselectentry", new DynamicObjectCollection());
            }
            // Stored as "1" or "0", which transformDynamicObjectToUserSelect reads back as
            // booleans.
            userSelectObject.set("isSummury", userSelectModel.isSummury() ? "1" : "0");
            userSelectObject.set("isadjustlisttype", userSelectModel.isAdjustListType() ? "1" : "0");
        }
        if(StringUtils.isNotEmpty(userSelectModel.getDmmodel())) {
            userSelectObject.set("dmmodel", userSelectModel.getDmmodel());
        }
        userSelectObject.set("modifier", userSelectModel.getModifier());
        // Stamping the current time makes this the newest row, which queryUserSelect's modifydate
        // descending order picks first.
        userSelectObject.set("modifydate", TimeServiceHelper.now());
        userSelectObject.set("application", userSelectModel.getApplication().index);
        userSelectObject.set("onlymodel", userSelectModel.isOnlyModel() ? "1" : "0");
        // formid is stored as given, not replaced by the single space used in the lookup above.
        userSelectObject.set("formid", userSelectModel.getFormid());
        // Config merges into the stored JSON: keys from the model overwrite stored keys of the
        // same name and others remain. For example, stored {"a":1,"b":2} plus {"b":3} saves
        // {"a":1,"b":3}; a null or empty config leaves the stored value untouched.
        if (userSelectModel.getConfig() != null && !userSelectModel.getConfig().isEmpty()) {
            JSONObject configObj = new JSONObject();
            String configStr = userSelectObject.getString("config");
            if (StringUtils.isNotBlank(configStr)) {
                configObj = JSON.parseObject(configStr);
            }
            configObj.putAll(userSelectModel.getConfig());
            userSelectObject.set("config", configObj.toJSONString());
        }
        SaveServiceHelper.save(new DynamicObject[] { userSelectObject });
    }

    private static void clearAndSetUserSelectEntry(DynamicObjectCollection userSelectEntry, UserSelectModel userSelectModel) {
        // Collectors.groupingBy rejects a null key, so every entry model must carry a type.
        Map<UserSelectEntryTypeEnum, List<UserSelectEntryModel>> entryMapGroupByType = userSelectModel.getUserSelectEntryModel().stream().collect(Collectors.groupingBy(UserSelectEntryModel::getType));
        entryMapGroupByType.keySet().forEach(type -> {
            // Only types present in the new list are replaced. For example, stored rows of types 1
            // and 2 plus a new list of two type-1 rows keeps the type-2 row, removes the old
            // type-1 rows and appends the two new ones.
            userSelectEntry.removeIf(entry -> type.getType().equals(entry.getInt("type")));
            List<UserSelectEntryModel> userSelectEntryModels = entryMapGroupByType.get(type);
            userSelectEntryModels.forEach(userSelectEntryModel -> {
                DynamicObject dynamicObject = userSelectEntry.addNew();
                dynamicObject.set("data",userSelectEntryModel.getData());
                dynamicObject.set("type",userSelectEntryModel.getType().getType());
            });
        });
    }

    public static Object getEntity(Long userId, Long modelId) {
        // Every caller passes userId first, so the key reads SelectedEntity_<userId>_<modelId>;
        // userId 7 and modelId 42 give "SelectedEntity_7_42". Get and set agree because they pass
        // the arguments in the same order.
        return AppCacheServiceHelper.get(getEntityKey(userId, modelId),Object.class);
    }

    public static Object getEntity(Long userId, Long modelId, Function<IFormView,Object> function, IFormView formView) {
        // The function's result wins and is returned as a String; only a null result falls back to
        // the cached value, which is returned as stored.
        Object result = function.apply(formView);
        if(result == null){
            return AppCacheServiceHelper.get(getEntityKey(userId, modelId),Object.class);
        }
        return String.valueOf(result);
    }

    public static void setEntity(Long userId, Long modelId,Object id) {
        AppCacheServiceHelper.put(getEntityKey(userId, modelId),id);
    }

    /**
     * The parameter names stand as written; the first placeholder receives whatever is passed
     * first.
     */
    private static String getEntityKey(Long modelId, Long userId) {
        return String.format("SelectedEntity_%s_%s", modelId, userId);
    }

    @SDKMark
    public static DynamicObject getUserSelectDynamicObject(String modelid, String userId, String selectFileds, ApplicationTypeEnum application) {
        // Uncached, and filtered on the given model instead of model status, so a row for an
        // unaudited model can come back; queryUserSelect's period check still applies.
        DynamicObject dynamicObjec = queryUserSelect(selectFileds,
                new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelid)),
                new QFilter("modifier", "=", LongUtil.toLong(userId)),
                new QFilter("modifydate", "is not null", null),
                new QFilter("application", "=", application.index),
                new QFilter("formid","="," ")});
        return dynamicObjec == null ? null : dynamicObjec;
    }
}
