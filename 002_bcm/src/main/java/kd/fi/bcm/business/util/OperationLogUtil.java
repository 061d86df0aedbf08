/*
 * Builds and writes operation-log entries. A bare entry first takes user, org, time and client
 * from the request context; the richer builder adds app id, entity, operation name, a description
 * prefixed with the model's short number, and trace data. Write methods may then override the app
 * id from a form view and remap the "api" client type to "web" with a client name. Finally they
 * hand the entries to the log service, one at a time or in one batch. writeConfigLog compares row
 * show flags with values cached in the page cache and logs what was switched on or off.
 */
package kd.fi.bcm.business.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.trace.OlapComTraceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class OperationLogUtil {

    /**
     * 业务域名称
     */
    public static final String BIZAPPID = "cm";

    /**
     * Field keys read from the entry rows in writeConfigLog.
     */
    private static final String PRESETNAME = "presetname";
    private static final String ISSHOW = "isshow";
    private static final String WEB = "web";
    private static final String API = "api";

    /**
     * @param opName      操作名称
     * @param opDescription 操作描述
     * @param modelId   模型
     * @param bizEntityNumber  表单标识
     * @return 返回AppLogInfo
     */
    public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String bizEntityNumber) {
        // Request-derived fields are set first, then the descriptive fields on the same object.
        AppLogInfo logInfo  = buildLogInfo();
        buildLogInfo(logInfo, opName, opDescription, modelId, bizEntityNumber);
        return logInfo;
    }

    /**
      *
      * @param logInfo     操作实体对象
      * @param opName      操作名称
      * @param opDescription 操作描述
      * @param modelId   模型
      * @param bizEntityNumber  表单标识
      */
     public static void buildLogInfo(AppLogInfo logInfo, String opName, String opDescription, Long modelId, String bizEntityNumber){
         // No view is passed here, so the app id comes from a value already on the entry, the
         // thread-cached current app, or BIZAPPID.
         setAppId(null,logInfo);
         logInfo.setBizObjID(bizEntityNumber);
         logInfo.setOpName(opName);
         String jointDesc = opDescription;
         // A null or zero model id leaves the description as given. Otherwise short number "M1"
         // and description "save" give "M1 save", and an empty short number also leaves it
         // unchanged.
         if (null != modelId && 0 != modelId) {
             String modelNumber = "";

             modelNumber = MemberReader.findModelSNumberById(modelId);

             if (StringUtils.isNotEmpty(modelNumber)) {
                 jointDesc = modelNumber + " " + opDescription;
             }
         }

         logInfo.setOpDescription(jointDesc);
         // Trace data is attached last, after the description is final.
         OlapComTraceUtil.setTraceLog(logInfo);
     }




    /**
     * 初始化AppLogInfo
     *
     * @return 初始化后的AppLogInfo
     */
    public static AppLogInfo buildLogInfo() {
        // Needs a request context on the current thread. The client is used as both type and name
        // until changeClientType rewrites them.
        RequestContext rc = RequestContext.get();
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(rc.getCurrUserId());
        logInfo.setOrgID(rc.getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(rc.getClient());
        logInfo.setClientIP(rc.getLoginIP());
        logInfo.setClientName(rc.getClient());
        return logInfo;
    }

    /**
     * 转换用户日志中的客户端类型, 将api客户端归为web.
     * @param logInfo 操作实体对象
     */
    private static void changeClientType(AppLogInfo logInfo){
        // Net effect: an "api" entry becomes "web" with the EPM client name. The following call
        // then sees "web" and changes nothing, and any other client type is left as is.
        if("api".equals(logInfo.getClientType())){
            logInfo.setClientType("web");
            logInfo.setClientName(ResManager.loadKDString("EPM客户端", "OperationActionHelper_1", "fi-bcm-business", new Object[0]));
        }
        changeClientType(logInfo,false);
    }

    private static void changeClientType(AppLogInfo logInfo, boolean isEPM){
        // isEPM chooses between the EPM client name and "OpenAPI"; entries that are not "api" are
        // untouched.
        if("api".equals(logInfo.getClientType())){
            logInfo.setClientType("web");
            logInfo.setClientName(isEPM ? ResManager.loadKDString("EPM客户端", "OperationActionHelper_1", "fi-bcm-business", new Object[0]): "OpenAPI");
        }
    }


    /**
     * 批量写入操作日志
     *
     * @param view        表单视图
     * @param opName        操作名称
     * @param opDescriptions 描述列表
     * @param modelId  模型
     */
    public static void batchWriteOperationLog(IFormView view, String opName, List<String> opDescriptions, Long modelId) {
        // Read before the empty check, so the view and its model must be present even when there
        // are no descriptions.
        String bizEntityNumber=view.getModel().getDataEntityType().getName();
        if (CollectionUtils.isNotEmpty(opDescriptions)) {
            // One entry per description, all sharing the same operation name and entity.
            List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
            for (String opDescription : opDescriptions) {
                AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId,bizEntityNumber);
                // Called again with the view, so the form's app id, when present, replaces the one
                // set while building.
                setAppId(view,logInfo);
                changeClientType(logInfo);
                appLogInfoList.add(logInfo);
            }
            //创建日志服务对象
            ILogService logService = ServiceFactory.getService(ILogService.class);
            // All entries go out in a single addBatchLog call; a null or empty list writes
            // nothing.
            logService.addBatchLog(appLogInfoList);
        }
    }

    /**
     *
     * @param opName opName        操作名称
     * @param opDescriptions 描述列表
     * @param modelId  模型
     * @param bizEntityNumber 业务对象实体编码
     */
    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId,String bizEntityNumber){
        // Defaults to the EPM client name for "api" requests.
        batchWriteOperationLog(opName, opDescriptions, modelId, bizEntityNumber,  true);
    }

    /**
     *
     * @param opName opName        操作名称
     * @param opDescriptions 描述列表
     * @param modelId  模型
     * @param bizEntityNumber 业务对象实体编码
     * @param isEPM 是否是EPM客户端, false表示OpenAPI
     */
    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId,String bizEntityNumber, boolean isEPM) {
        if (CollectionUtils.isNotEmpty(opDescriptions)) {
            List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
            for (String opDescription : opDescriptions) {
                AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId,bizEntityNumber);
                // No view is involved, so the app id stays as buildLogInfo set it.
                changeClientType(logInfo, isEPM);
                appLogInfoList.add(logInfo);
            }
            //创建日志服务对象
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addBatchLog(appLogInfoList);
        }
    }

    /**
     * 写入操作日志
     * 注意: 这个方法默认是设置系统的操作日志,进行了 应用域的设置,如果进行界面操作请使用
     *     writeOperationLog（IFormView view, String opName, String opDescription, Long modelId)方法
     *
     * @param opName        操作名称
     * @param opDescription 操作描述
     * @param modelId  模型
     * @param bizEntityNumber 表单标识
     */
    public static void writeOperationLog(String opName, String opDescription, Long modelId,String bizEntityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Single system-level entry whose app id comes from the thread cache or BIZAPPID.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId,bizEntityNumber);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }


    /**
     * 写入操作日志
     *
     * @param view        表单视图
     * @param opName        操作名称
     * @param opDescription 操作描述
     * @param modelId  模型
     */
    @Deprecated
    public static void writeOperationLog(IFormView view, String opName, String opDescription, Long modelId) {
        // The view's entity name becomes the business object id, and its app id later overrides
        // the default.
        String bizEntityNumber=view.getModel().getDataEntityType().getName();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId,bizEntityNumber);
        setAppId(view,logInfo);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }

    private static void setAppId(IFormView view, AppLogInfo logInfo) {
        //界面传入时取界面的应用
        if(Objects.nonNull(view)){
            String appId = view.getFormShowParameter().getAppId();
            if(StringUtils.isNotEmpty(appId)){
                logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
                // Returning here keeps the thread cache and default from overriding the view's
                // app.
                return;
            }
        }
        //已设置应用则不再处理
        if (StringUtils.isNotEmpty(logInfo.getBizAppID())) {
            return;
        }
        String appId = BIZAPPID;
        Object cacheAppId = ThreadCache.get("current_app_id");
        if (Objects.nonNull(cacheAppId)) {
            appId = (String) cacheAppId;
        }
        logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
    }

    public static void writeOperationLog(AppLogInfo logInfo) {
        // Writes a caller-built entry unchanged apart from the client-type remap; no app id is set
        // here.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }

    /**
     * 记录环境配置日志
     */
    public static void writeConfigLog(DynamicObjectCollection entry, IPageCache pageCache, IFormView view, long modelId, boolean isOpen) {
        // Nothing is logged unless there are rows and the view has a parent, because the entries
        // are written against the parent view.
        if (entry != null && entry.size() > 0 && view.getParentView() != null) {
            ArrayList<String> openList = new ArrayList<>(entry.size());
            ArrayList<String> closeList = new ArrayList<>(entry.size());
            String pageId = view.getPageId();
            for (DynamicObject row : entry) {
                // 判断是否有修改
                String persetname = row.getString(PRESETNAME);
                // The original flag is cached under presetname + pageId and removed either way, so
                // each call consumes it; a missing or empty original records no change.
                String originStatus = pageCache.get(persetname + pageId);
                pageCache.remove(persetname + pageId);
                // Compares the row's flag as a string with the cached string; a difference goes to
                // the open or close list according to the current boolean.
                if (StringUtils.isNotEmpty(originStatus) && !row.getString(ISSHOW).equals(originStatus)) {
                    if (row.getBoolean(ISSHOW)) {
                        openList.add(persetname);
                    } else {
                        closeList.add(persetname);
                    }
                }
            }
            if (!openList.isEmpty()) {
                // Format: entity number, changed names joined by spaces, ISOPEN or ISSHOW per
                // isOpen, then enable and success. Example: number "R1" with A and B opened gives
                // "R1 A B , <item>;<enable><success>".
                String openResult = String.format("%s %s , %s;%s%s", view.getModel().getDataEntity().getString(
                        "number"), Joiner.on(" ").join(openList), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        OpItemEnum.ENABLE.getName(), ResultStatusEnum.SUCCESS.getName());
                writeOperationLog(view.getParentView(), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        openResult, modelId);
            }
            if (!closeList.isEmpty()) {
                // Same layout for switched-off rows with the disable text, so one call writes at
                // most two entries.
                String closeResult = String.format("%s %s , %s;%s%s", view.getModel().getDataEntity().getString(
                        "number"), Joiner.on(" ").join(closeList), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        OpItemEnum.DISABLE.getName(), ResultStatusEnum.SUCCESS.getName());
                writeOperationLog(view.getParentView(), isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        closeResult, modelId);
            }
        }
    }
}
