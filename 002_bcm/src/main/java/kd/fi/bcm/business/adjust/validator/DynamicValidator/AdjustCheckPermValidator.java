/*
 * Checks whether the current user may act on an adjustment and on the dimension members its rows
 * use. beforeValidate must run first. It decides whether the model is in the user's limited model
 * list; if not, it loads the permission-class maps for the adjustment entity and the template
 * catalog, where key "1" holds ids without permission and key "2" holds read-only ids.
 * validateSingle then runs the permission-class check and, only when that passes, the member
 * check. permSign decides whether read-only counts as a failure, and setSkipOrg limits Entity to
 * the no-permission test.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

public class AdjustCheckPermValidator extends AbstractValidator {

    /**
     * Recomputed on every beforeValidate; when true, none of the checks below run.
     */
    private boolean isModelOwner = false;
    /**
     * Loaded once per instance and then reused, since beforeValidate fills it only while it is
     * null. It is keyed by permission level and holds adjustment ids.
     */
    private ArrayListMultimap<String, Long> permCalssMap = null;
    /**
     * Same layout as permCalssMap, but its ids are template catalogs.
     */
    private ArrayListMultimap<String, Long> calPermCalssMap = null;
    // 校验方式（false：校验无权限，true：校验无权限和只读权限）
    private boolean permSign = true;

    //组织维度是否只校验无权限
    private boolean isSkipOrg = false;

    /**
     * Keeps the default, under which read-only members and classes also fail.
     */
    public AdjustCheckPermValidator() {

    }

    /**
     * Pass false to fail only on missing permission.
     */
    public AdjustCheckPermValidator(boolean permSign) {
        this.permSign = permSign;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public AdjustCheckPermValidator setSkipOrg() {
        isSkipOrg = true;
        return this;
    }

    @Override
    protected void beforeValidate() {
        isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        if (!isModelOwner && permCalssMap == null) {
            permCalssMap = PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(getModelId()), RequestContext.get().getUserId());
        }
        if (!isModelOwner && calPermCalssMap == null) {
            calPermCalssMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(getModelId()), RequestContext.get().getUserId());
        }
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // Both checks record their own errors; the && makes the member check run only after the
        // class check has passed.
        if (!isModelOwner && checkAdjustPermClass(adjust) && checkAdjustDimMemPerm(adjust, adjustDataList)) {
        }
    }

    /**
     * Tests the adjustment id for no permission, then for read-only when permSign is set, and then
     * runs the same two tests on its template catalog. The first hit records one adjustment-level
     * error and returns false. A catalog id of 0 means none is set and skips the catalog tests.
     */
    private boolean checkAdjustPermClass(DynamicObject adjust) {
        if (!isModelOwner) {
            List<Long> noPermIds = permCalssMap.get("1");
            if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(adjust.getLong("id"))) {
                addErrorMessage(adjust, ResManager.loadKDString("绑定权限类无权", "AdjustCheckPermValidator_1", "fi-bcm-business",
                        new Object[0]));
                return false;
            }
            if (permSign) {
                List<Long> readOnlyIds = permCalssMap.get("2");
                if (!CollectionUtils.isEmpty(readOnlyIds) && readOnlyIds.contains(adjust.getLong("id"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("绑定权限类只读", "AdjustCheckPermValidator_2", "fi-bcm-business",
                            new Object[0]));
                    return false;
                }
            }
            long templatecatalog = DynUtils.getBaseId(adjust, "templatecatalog");
            if (templatecatalog != 0) {
                List<Long> noPermCalIds = calPermCalssMap.get("1");
                if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalog)) {
                    addErrorMessage(adjust, ResManager.loadKDString("分类绑定权限类无权", "AdjustCheckPermValidator_3",
                            "fi-bcm-business", new Object[0]));
                    return false;
                }

                if (permSign) {
                    List<Long> readOnlyCalIds = calPermCalssMap.get("2");
                    if (!CollectionUtils.isEmpty(readOnlyCalIds) && readOnlyCalIds.contains(templatecatalog)) {
                        addErrorMessage(adjust, ResManager.loadKDString("分类绑定权限类只读", "AdjustCheckPermValidator_4",
                                "fi-bcm-business", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when no checked row used a denied member. In a related-merge process, the
     * header entity is the merge node and is tested on its own, and Entity is then left out of the
     * row tests.
     */
    private boolean checkAdjustDimMemPerm(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        //关联合并组织处理
        boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
        if (hasMerge) {
            IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(getModelNum(), AdjustmentServiceHelper.transformDimid(adjust, "entity"));
            // An unknown merge node is not reported.
            if (mergeTree != IDNumberTreeNode.NotFoundTreeNode && isNoPerm(mergeTree.getDimId(), "Entity", mergeTree.getId())) {
                addErrorMessage(adjust, String.format(ResManager.loadKDString("合并节点[%1$s]%2$s，不能进行操作。",
                        "AdjustCheckPermValidator_5", "fi-bcm-business", new Object[0]), mergeTree.getNumber(), getPermMsg()));
                return false;
            }
        }
        Set<String> errorMsg = new HashSet<>(16);
        Map<String, Set<Long>> dim2memIdSet = new HashMap<>(16);
        for (Dimension dim : getSctx().getDimensions()) {
            if (hasMerge && "Entity".equals(dim.getNumber())) {
                continue;
            }
            // Distinct member ids are gathered from all rows, so each dimension needs one
            // permission query instead of one per row.
            Set<Long> memIdSet = adjustDataList.parallelStream().map(adjustData -> DynUtils.getBaseId(adjustData, dim.getFieldmapped())).collect(Collectors.toSet());
            // The set kept holds the denied ids. For Entity under setSkipOrg, and whenever
            // permSign is false, these are the members with no permission. Otherwise they are all
            // ids minus those with write permission, which leaves both no-permission and read-only
            // ones; for example, ids {1,2,3} with write permission on 2 leave {1,3}.
            if (this.isSkipOrg && "Entity".equals(dim.getNumber())) {
                memIdSet = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(dim.getId(), dim.getEntity(), memIdSet);
            } else if (this.permSign) {
                memIdSet.removeAll(PermissionServiceImpl.getInstance(getModelId()).matchWritePermMembers(dim.getId(), dim.getEntity(), memIdSet));
            } else {
                memIdSet = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(dim.getId(), dim.getEntity(), memIdSet);
            }
            dim2memIdSet.put(dim.getNumber(), memIdSet);
        }
        Set<String> noPermSet = new HashSet<>(16);
        // Only default-currency rows that pass needCheck are reported, even though ids from every
        // row were queried.
        adjustDataList.stream().filter(p -> p.getBoolean("isdefaultcurrency") && needCheck(p)).forEach(adjustData -> {
            for (Dimension dim : getSctx().getDimensions()) {
                if (hasMerge && "Entity".equalsIgnoreCase(dim.getFieldmapped())) {
                    continue;
                }
                long dimMemId = DynUtils.getBaseId(adjustData, dim.getFieldmapped());
                // An id of 0 means the row has no member for the dimension, so it is skipped.
                if (dimMemId != 0 && dim2memIdSet.getOrDefault(dim.getNumber(), Collections.emptySet()).contains(dimMemId)) {
                    IDNumberTreeNode memNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), dim.getNumber(), dimMemId);
                    // Entries read like DimName[number]. noPermSet builds one row's message, while
                    // errorMsg keeps every entry for the return value.
                    noPermSet.add(dim.getName().concat("[").concat(memNode.getNumber()).concat("]"));
                    errorMsg.add(dim.getName().concat("[").concat(memNode.getNumber()).concat("]"));
                }
            }
            if (!noPermSet.isEmpty()) {
                addRowErrorMsg(adjustData, String.format(ResManager.loadKDString("以下维度%1$s%2$s，不能进行操作。",
                        "AdjustCheckPermValidator_6", "fi-bcm-business", new Object[0]), noPermSet, getPermMsg()));
                // Clearing lets the next row start with an empty set.
                noPermSet.clear();
            }
        });
        return errorMsg.isEmpty();
    }

    /**
     * Applies, to a single member, the same three modes used for row members.
     */
    private boolean isNoPerm(long dimId, String dimNum, long membId) {
        if (isSkipOrg && dimNum.equals("Entity")) {
            return PermissionServiceImpl.getInstance(getModelId()).hasNoPerm(dimId, membId);
        }
        if (permSign) {
            return !PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(dimId, membId);
        } else {
            return PermissionServiceImpl.getInstance(getModelId()).hasNoPerm(dimId, membId);
        }
    }

    @Override
    protected String getValidatorKey() {
        return "CheckDimMemberPerm";
    }

    /**
     * Describes the failure in the wording that matches the permSign mode.
     */
    private String getPermMsg() {
        return permSign ? ResManager.loadKDString("无权或者只读", "AdjustCheckPermValidator_7", "fi-bcm-business", new Object[0])
                : ResManager.loadKDString("无权", "AdjustCheckPermValidator_8", "fi-bcm-business", new Object[0]);
    }
}
