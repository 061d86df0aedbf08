/*
 * Reads the audit-log transaction-type configuration from the bcm_configsetting row numbered
 * AuditLogTransactionType, falling back to a built-in JSON.
 */
package kd.fi.bcm.common.auditlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审计日志配置
 */
public class LogESHelper {

    /** 系统参数：审计日志操作分类（JSON：[{key, showName, metaEntities}]） */
    public static final String TRANSACTION_TYPE_PARAM = "AuditLogTransactionType";

    private LogESHelper() {
    }

    /**
     * 操作分类配置：系统参数 AuditLogTransactionType 的 JSON；未配置时只有"业务规则"（biz_rule）一类，其余操作都归入它
     */
    public static String getTransactionLogTypeConfigurationJson() {
        DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting", "config",
                new QFilter("number", "=", TRANSACTION_TYPE_PARAM).toArray());
        String json = config == null ? null : config.getString("config");
        // A missing row, a null config or a blank one all give the default: one entry with key
        // biz_rule, a localized showName and an empty metaEntities array.
        if (json != null && !json.trim().isEmpty()) {
            return json;
        }
        return "[{\"key\":\"biz_rule\",\"showName\":\"" + ResManager.loadKDString("业务规则", "LogESHelper_0", "fi-bcm-common", new Object[0])
                + "\",\"metaEntities\":[]}]";
    }
}
