/*
 * Loads formula definitions published by external applications. Each enabled bcm_formularegister
 * row names a microservice whose JSON reply is parsed into an ExternalFormulaConfig. Replies are
 * stored in bcm_formulabackup, so a later failed call can fall back to the last stored reply. The
 * list is built inside a common-cache loader, and the lookups by formula name read through it and
 * throw when no config holds the name.
 */
package kd.fi.bcm.business.formula.register;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * <h3>外部公式加载器</h3>
 *
 */
public class ExternalFormulaLoader {

    /**
     * Lazily created singleton guarded by lock in getInstance; the second null check inside
     * synchronized keeps two racing threads from each creating an instance.
     */
    private static ExternalFormulaLoader loader;

    private static Object lock = new Object();

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(false, ExternalFormulaLoader.class);

    private ExternalFormulaLoader() {
    }

    public static ExternalFormulaLoader getInstance() {
        if (loader != null) {
            return loader;
        }

        synchronized (lock) {
            if (loader != null) {
                return loader;
            }

            loader = new ExternalFormulaLoader();
        }

        return loader;
    }


    /**
     * 外部公式配置的缓存key
     */
    private static final String loaded_external_formula_config = "externalFormulaConfig";

    public List<ExternalFormulaConfig> loadExternalFormulaConfig() {
        // The query, the service calls and the backup writes all run inside the loader given to
        // the common cache under this key, and callers get the list through that cache.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(loaded_external_formula_config, () -> {
            log.startWatch();
            Collection<DynamicObject> colls = QueryServiceHelper.query("bcm_formularegister",
                    "id,cloudid,appid,service,method,classpath",
                    QFilter.of("isenable=?", "1").toArray());
            Set<Long> formulaIds = colls.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            // Stored replies are read before any service call, so each failed row can fall back to
            // its own backup by id.
            Map<Object, DynamicObject> data = getFormulaBackUpData(formulaIds);

            List<ExternalFormulaConfig> configs = new ArrayList<>();
            List<DynamicObject> updataBackUpData = new ArrayList<>(colls.size());
            for (DynamicObject dyna : colls) {
                String cloudId = dyna.getString("cloudid");
                String appId = dyna.getString("appid");
                String serviceName = dyna.getString("service");
                String methodName = dyna.getString("method");
                String clazzPath = dyna.getString("classpath");
                Long formulaId = dyna.getLong("id");
                // The backup row reuses the register row's id, which is how the fallback and the
                // delete-then-save in updataFormulaBackUpData match replies to registrations.
                DynamicObject backupDy = BusinessDataServiceHelper.newDynamicObject("bcm_formulabackup");
                backupDy.set("appid", appId);
                backupDy.set("id", formulaId);
                try {
                    String json = "";
                    // A non-empty classpath routes the call through
                    // invokeBizServiceByGivenClassPath, and an empty or null one uses
                    // invokeService; the reply is cast to String, so it must be JSON text.
                    if (StringUtils.isNotEmpty(clazzPath)) {
                        json = (String) MsServiceHelper.invokeBizServiceByGivenClassPath(cloudId, appId, clazzPath, serviceName, methodName);
                    } else {
                        json = (String) MsServiceHelper.invokeService(cloudId, appId, serviceName, methodName);
                    }
                    backupDy.set("backupdata", json);
                    // The row is queued only after the call returns, so a throwing call leaves
                    // that registration's previous backup unchanged.
                    updataBackUpData.add(backupDy);
                    ExternalFormulaConfig config = getConfigFormJson(json,clazzPath);
                    // An empty reply yields a null config, and the registration is skipped without
                    // error.
                    if (config != null) {
                        configs.add(config);
                    }
                } catch (Exception e) {
                    regiestErrorLog(appId);
                    log.error(String.format("loadExternalFormulaConfig failed,cloudId::%s, appId::%s, serviceName::%s, methodName::%s", cloudId, appId, serviceName, methodName), e);
                    if(data.get(formulaId) != null){
                        ExternalFormulaConfig config = getConfigFormJson(data.get(formulaId).getString("backupdata"),clazzPath);
                        if (config != null) {
                            configs.add(config);
                        }
                    }
                }

            }
            updataFormulaBackUpData(updataBackUpData);
            log.info("loaded external formula config ");
            return configs;
        });

    }

    private Map<Object, DynamicObject> getFormulaBackUpData( Set<Long> formulaIds){
        Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache(formulaIds.toArray(), "bcm_formulabackup");
        return data;
    }

    /**
     * The reply's formula_catalog_list and formula_def_list values are themselves JSON strings, so
     * each is parsed a second time. The register row's classpath is then copied onto the service
     * config.
     */
    private ExternalFormulaConfig getConfigFormJson(String json ,String clazzPath){
        if(StringUtils.isEmpty(json)){
            return null;
        }
        Map<String, String> jsonArr = (Map<String, String>) JSON.parseObject(json, Map.class);
        Pair<List<ExternalFormulaCatlog>, ExternalFormulaServiceConfig> catlog = parseFormulaCatlogConfig(jsonArr.get("formula_catalog_list"));
        List<Map> formulas = parseFormulaConfig(jsonArr.get("formula_def_list"));
        ExternalFormulaConfig config = new ExternalFormulaConfig();
        config.setCatlogs(catlog.p1);
        config.setServiceConfig(catlog.p2);
        catlog.p2.setClazzPath(clazzPath);
        config.setFormulas(formulas);
        return config;
    }


    /**
     * Replaces stored backups by deleting rows with the same ids and saving the new rows, under a
     * distributed lock waited on for up to 5000 ms. If the lock is not obtained nothing is
     * written, and an error inside is only logged, not rethrown.
     */
    private void updataFormulaBackUpData(  List<DynamicObject> data){
        if(data.isEmpty()){
            return;
        }
        try (DLock lock = DLock.create("loaded external formula config " ) ){
            try {
                if (lock.tryLock(5000)) {
                    try {
                        Set<Object> ids  = data.stream().map(s -> s.get("id")).collect(Collectors.toSet());
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_formulabackup"),ids.toArray());
                        SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
                    } finally {
                        lock.unlock();
                    }
                }
            }catch (Throwable e){
                log.error(String.format("loaded external formula config %s",e.getMessage()));
            }
        }
    }

    /**
     * Saves a bcm_datacollectlog row of ERROR type with model 0 and the current time, whose
     * localized message names the failed app.
     */
    private void regiestErrorLog(String appId) {
        DynamicObject error = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        error.set("model", 0L);
        error.set("collecttime", TimeServiceHelper.now());
        String errorMsg = String.format(ResManager.loadKDString("%s 应用公式注册失败，请在执行日志列表页面重新注册。", "ExternalFormulaLoader_1", "fi-bcm-business", new Object[0]), appId);
        error.set("error", errorMsg);
        error.set("type", DataCollectLogEnum.ERROR.index);
        SaveServiceHelper.save(new DynamicObject[]{error});
    }

    /**
     * 根据公式名称获取服务配置
     *
     * @param formulaName 公式名称
     */
    public ExternalFormulaServiceConfig getFormulaServiceConfig(String formulaName) {

        // Configs are searched in query order and the first one that contains the name wins; a
        // name found in none of them throws a RuntimeException.
        List<ExternalFormulaConfig> configs = loadExternalFormulaConfig();
        for (ExternalFormulaConfig cfg : configs) {
            if (cfg.containsFormula(formulaName)) {
                return cfg.getServiceConfig();
            }
        }
        throw new RuntimeException(String.format("not found formula [%s] service", formulaName));
    }

    /**
     * 根据formulaNumber获取formulaconfig
     *
     * @param formulaName
     */
    public Map getFormulaConfig(String formulaName) {

        // Same search as getFormulaServiceConfig, but it returns the formula's own definition map
        // and uses a localized miss message.
        List<ExternalFormulaConfig> configs = loadExternalFormulaConfig();
        for (ExternalFormulaConfig cfg : configs) {
            if (cfg.containsFormula(formulaName)) {
                return cfg.getFormulaByName(formulaName);
            }
        }
        String errorMsg = String.format(ResManager.loadKDString("%s 公式不存在，如为二开公式，请在执行日志列表页面重新注册。", "ExternalFormulaLoader_2", "fi-bcm-business", new Object[0]), formulaName);
        throw new RuntimeException(errorMsg);
    }

    /**
     * 解析外部服务提供的formula_catalog数据
     *
     * @param json
     */
    private Pair<List<ExternalFormulaCatlog>, ExternalFormulaServiceConfig> parseFormulaCatlogConfig(String json) {

        // Expects a catalogs array of objects with name and number, and an mservice object giving
        // cloudId, appId, service, method and batchMethod.
        ExternalFormulaServiceConfig service = new ExternalFormulaServiceConfig();
        Map<String, Object> catlogMap = (Map<String, Object>) JSON.parseObject(json, Map.class);
        List<Map<String, String>> items = (List<Map<String, String>>) catlogMap.get("catalogs");
        List<ExternalFormulaCatlog> catlogs = new ArrayList<>(items.size());
        for (Map<String, String> item : items) {
            catlogs.add(ExternalFormulaCatlog.of(item.get("name"), item.get("number")));
        }

        Map<String, String> serviceCfg = (Map<String, String>) catlogMap.get("mservice");
        service.setCloudId(serviceCfg.get("cloudId"));
        service.setAppId(serviceCfg.get("appId"));
        service.setService(serviceCfg.get("service"));
        service.setMethod(serviceCfg.get("method"));
        service.setBatchMethod(serviceCfg.get("batchMethod"));
        return Pair.onePair(catlogs, service);
    }

    /**
     * 解析外部服务提供的formula_def数据
     *
     * @param json
     */
    private List<Map> parseFormulaConfig(String json) {

        // Each element of the formula_def_list array becomes one untyped map, which
        // FormulaConfig.readFormula later reads for number, name, catalog and params.
        List<Map> formulas = JSON.parseArray(json, Map.class);
        return formulas;
    }

}
