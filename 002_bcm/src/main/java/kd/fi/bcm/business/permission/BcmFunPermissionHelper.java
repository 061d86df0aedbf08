/*
 * Decides whether a user of a model may only see data of organisations that have submitted, from
 * the user's root permission and the report-entry permissions.
 */
package kd.fi.bcm.business.permission;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.permission.power.PermItemConstant;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 合并功能权限
 */
public class BcmFunPermissionHelper {

    private static final String REPORT_ENTITY = "bcm_reportlistentity";

    private BcmFunPermissionHelper() {
    }

    /**
     * 是否只能查看已提交组织的数据：非体系管理员，在报表录入上有查询权而无保存权的用户
     */
    public static boolean needCheckMGStatus(long userId, long modelId) {
        // Users with root permission on the model are never restricted, and no permission lookup
        // is done for them.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return false;
        }
        String appId = AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId();
        // Only a query result of exactly 1 together with a save result of exactly 0 restricts the
        // user; any other pair of codes gives false.
        return PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, appId, REPORT_ENTITY, PermItemConstant.QUERY) == 1
                && PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, appId, REPORT_ENTITY, PermItemConstant.SAVE) == 0;
    }
}
