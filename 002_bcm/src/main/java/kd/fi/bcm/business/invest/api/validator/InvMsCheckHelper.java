package kd.fi.bcm.business.invest.api.validator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.invest.api.dto.InvMsResult;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 投资微服务参数校验: the checks every investment API call makes before it runs.
 */
public class InvMsCheckHelper {

    /** The form the ownership-setting functions belong to. */
    private static final String PERM_ENTITY = "bcm_invrelation_search";

    private InvMsCheckHelper() {
    }

    /**
     * Checks the request: every field of the dto must be given (a message per missing field, keyed
     * by field name), the model must exist and the current user must hold the function permission
     * permItemId on it (or the model's root permission); then bizCheck adds the business errors to
     * the same map. Null when all passed, else the failure: NO_PERMISSION with menuName, or
     * PARAM_ERROR with the messages by field.
     */
    public static InvMsResult checkDto(Object dto, Long modelId, String permItemId, String menuName,
            Consumer<Map<String, String>> bizCheck) {
        // LinkedHashMap keeps the messages in the order they were found: the dto's own fields
        // first, then those of each superclass.
        Map<String, String> errors = new LinkedHashMap<>(8);
        if (dto == null) {
            errors.put("dto", ResManager.loadKDString("参数不能为空。", "InvMsCheckHelper_0", "fi-bcm-business", new Object[0]));
            return InvMsResult.fail(InvMsResult.ResultEnum.PARAM_ERROR).setData(errors);
        }
        // Walks up the superclasses so inherited fields are checked too, and stops before Object.
        for (Class<?> c = dto.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Primitive fields always hold a value and static fields are not part of the
                // request, so neither can be missing.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    if (field.get(dto) == null) {
                        errors.put(field.getName(), String.format(ResManager.loadKDString("%s不能为空。", "InvMsCheckHelper_1", "fi-bcm-business",
                                new Object[0]), field.getName()));
                    }
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is reported under its own name instead of
                    // failing the whole check.
                    errors.put(field.getName(), e.getMessage());
                }
            }
        }
        // With no modelId, both the model existence check and the permission check are skipped.
        if (modelId != null) {
            if (!QueryServiceHelper.exists("bcm_model", modelId)) {
                errors.put("modelId", String.format(ResManager.loadKDString("体系%s不存在。", "InvMsCheckHelper_2", "fi-bcm-business",
                        new Object[0]), modelId));
            } else if (!hasPermission(modelId, permItemId)) {
                // A missing permission returns at once and drops the field messages collected so
                // far. bizCheck is not run.
                return InvMsResult.fail(InvMsResult.ResultEnum.NO_PERMISSION).setData(menuName);
            }
        }
        if (bizCheck != null) {
            // bizCheck also runs when fields are null or the model does not exist, so it must cope
            // with null fields.
            bizCheck.accept(errors);
        }
        return errors.isEmpty() ? null : InvMsResult.fail(InvMsResult.ResultEnum.PARAM_ERROR).setData(errors);
    }

    private static boolean hasPermission(long modelId, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        // Root permission on the model grants every function, whatever permItemId is.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            return true;
        }
        String appId = AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId();
        // Only a result of 1 counts as granted.
        return PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId, appId, PERM_ENTITY, permItemId) == 1;
    }
}
