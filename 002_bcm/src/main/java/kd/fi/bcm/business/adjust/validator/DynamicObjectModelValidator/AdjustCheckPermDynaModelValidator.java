/*
 * Blocks adjustments that the current user may not edit, first by permission class and then by
 * dimension member. beforeValidate loads the model's permission service and, for non-admin users,
 * the permission-class maps for adjustments and template catalogs. validateSingle needs those
 * fields to be set before it runs. For admins validateSingle returns at once, so the maps, which
 * stay null for admins, are never read. permSign decides whether read-only access also blocks the
 * operation. setSkipOrg makes the Entity dimension block only members with no permission at all.
 */
package kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

public class AdjustCheckPermDynaModelValidator extends AbstractDynamicModelValidator {
  /**
   * Set in beforeValidate for the context's model and used by every later check.
   */
  private PermissionService permissionService;


  /**
   * Permission-class ids of adjustments keyed by code: ids under "1" are reported as no permission
   * and ids under "2" as read-only. It is null for admin users.
   */
  private ArrayListMultimap<String, Long> permCalssMap = null;
  /**
   * The same code-to-id map, built for template catalogs.
   */
  private ArrayListMultimap<String, Long> calPermCalssMap = null;
  /**
   * true by default, so read-only also fails. The boolean constructor can set it to false, so that
   * only members or classes with no permission fail.
   */
  private boolean permSign = true;

  private boolean isSkipOrg = false;

  public AdjustCheckPermDynaModelValidator() {
  }

  public AdjustCheckPermDynaModelValidator(boolean permSign) {
    this.permSign = permSign;
  }

  /**
   * Returns this so the call can be chained after the constructor; nothing in the class resets the
   * flag.
   */
  public AdjustCheckPermDynaModelValidator setSkipOrg() {
    isSkipOrg = Boolean.TRUE;
    return this;
  }

  @Override
  protected void beforeValidate() {
    this.permissionService = PermissionServiceImpl.getInstance(_ctx().getModelId());
    // The maps are loaded only for non-admin users.
    if (!this.permissionService.isAdmin()) {
      permCalssMap = PermClassEntityHelper.getPermissionMap("bcm_rptadjust",
          String.valueOf(_ctx().getModelId()), RequestContext.get().getUserId());
    }
    if (!this.permissionService.isAdmin()) {
      calPermCalssMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog",
          String.valueOf(_ctx().getModelId()), RequestContext.get().getUserId());
    }
  }

  @Override
  protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
    if (permissionService.isAdmin()) {
      return;
    }
    // 检查当前调整分录的分类权限
    if (checkAdjustPermClass(adjust)) {
      // 检查调整分录关联维度成员的编辑数据权限和查询数据权限
      if (checkAdjustDimMemPerm(adjust, adjustDataList)) {
        return;
      }
    }
  }

  /**
   * 检查调整分录的分类权限
   *
   * @param adjust
   * @return true-ok; false-not ok;
   */
  private boolean checkAdjustPermClass(IDynamicObjectModel adjust) {
    // An adjustment listed under "1" fails whatever permSign is; the "2" list is consulted only
    // when permSign is true.
    List<Long> noPermIds = permCalssMap.get("1");
    if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(adjust.getLong("id"))) {
      addErrorMessage(adjust, ResManager.loadKDString("绑定权限类无权", "AdjustCheckPermValidator_1", "fi-bcm-business"));
      return false;
    }
    if (this.permSign) {
      List<Long> readOnlyIds = permCalssMap.get("2");
      if (!CollectionUtils.isEmpty(readOnlyIds) && readOnlyIds.contains(adjust.getLong("id"))) {
        addErrorMessage(adjust, ResManager.loadKDString("绑定权限类只读", "AdjustCheckPermValidator_2", "fi-bcm-business"));
        return false;
      }
    }
    // An id of 0 means no template catalog is set, so the catalog checks are skipped.
    long templatecatalog = adjust.getBaseDataId("templatecatalog");
    if (templatecatalog != 0L) {
      List<Long> noPermCalIds = calPermCalssMap.get("1");
      if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalog)) {
        addErrorMessage(adjust, ResManager.loadKDString("分类绑定权限类无权", "AdjustCheckPermValidator_3", "fi-bcm-business"));
        return false;
      }
      if (this.permSign) {
        List<Long> readOnlyCalIds = calPermCalssMap.get("2");
        if (!CollectionUtils.isEmpty(readOnlyCalIds) && readOnlyCalIds.contains(templatecatalog)) {
          addErrorMessage(adjust, ResManager.loadKDString("分类绑定权限类只读", "AdjustCheckPermValidator_4", "fi-bcm-business"));
          return false;
        }
      }
    }
    return true;
  }

  /**
   * 检查调整分录的维度编辑数据权限和维度查询数据权限
   *
   * @param adjust
   * @param adjustDataList
   * @return
   */
  private boolean checkAdjustDimMemPerm(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
    // For a related process the header entity acts as the merge node and needs write permission
    // regardless of permSign. A failure here returns before any row is examined.
    boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
    //对单行进行检查--主要检查合并节点
    if (hasMerge) {
      IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(_ctx().getModelNum(), adjust.getBaseDataId("entity"));
      if (mergeTree != IDNumberTreeNode.NotFoundTreeNode && !this.permissionService.hasWritePerm(mergeTree.getDimId(), mergeTree.getId())) {
        addErrorMessage(adjust, String.format(ResManager.loadKDString("合并节点[%1$s]%2$s，不能进行操作。", "AdjustCheckPermValidator_5", "fi-bcm-business"), mergeTree.getNumber(), getPermMsg()));
        return false;
      }
    }
    // Collects, for each dimension, the flagged member ids across all rows, so each dimension
    // needs one permission query instead of one per row.
    Map<String, Set<Long>> dim2memIdSet = new HashMap<>();
    // 所有行按维度汇聚后，再分别判断是否存在不可编辑数据权限
    for (Dimension dim : _ctx().getSctx().getDimensions()) {
      if (hasMerge && "Entity".equals(dim.getNumber())) {
        continue;
      }
      // Rows without a member contribute 0 to the set; the row loop below ignores 0.
      Set<Long> memIdSet = adjustDataList.parallelStream().map(adjustData -> adjustData.getBaseDataId(dim.getFieldmapped()))
          .collect(Collectors.toSet());
      // With setSkipOrg, Entity is flagged only for members with no permission, even when permSign
      // is true.
      if (isSkipOrg && "Entity".equals(dim.getNumber())) {
        dim2memIdSet.put(dim.getNumber(), permissionService.matchNoPermMembers(dim.getId(), dim.getEntity(), memIdSet));
        continue;
      }
      if (permSign) {
        // Removing the writable members leaves those that are read-only or have no permission.
        memIdSet.removeAll(permissionService.matchWritePermMembers(dim.getId(), dim.getEntity(), memIdSet));
        dim2memIdSet.put(dim.getNumber(), memIdSet);
      } else {
        dim2memIdSet.put(dim.getNumber(), permissionService.matchNoPermMembers(dim.getId(), dim.getEntity(), memIdSet));
      }
    }
    Set<String> noPermSet = new HashSet<>(16);
    // Only default-currency rows are reported; each reports its flagged members as dimension
    // name[member number].
    adjustDataList.stream().filter(p -> p.getBoolean("isdefaultcurrency")).forEach(adjustData -> {
      for (Dimension dim : _ctx().getSctx().getDimensions()) {
        if (hasMerge && "Entity".equalsIgnoreCase(dim.getFieldmapped())) {
          continue;
        }
        long dimMemId = adjustData.getBaseDataId(dim.getFieldmapped());
        if (dimMemId != 0L && dim2memIdSet.getOrDefault(dim.getNumber(), Collections.emptySet()).contains(dimMemId)) {
          IDNumberTreeNode memNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), dim.getNumber(), dimMemId);
          noPermSet.add(dim.getName().concat("[").concat(memNode.getNumber()).concat("]"));
        }
      }
      if (!noPermSet.isEmpty()) {
        addRowErrorMsg(adjustData,
            String.format(ResManager.loadKDString("以下维度%1$s%2$s，不能进行操作。", "AdjustCheckPermValidator_6", "fi-bcm-business"), noPermSet, getPermMsg()));
        // The set is shared across rows and is emptied after each message so that the next row
        // starts fresh.
        noPermSet.clear();
      }
    });

    // Row problems are reported as messages rather than by the return value; only the merge-node
    // failure returns false.
    return true;
  }

  private String getPermMsg() {
    // The wording matches the rule in force: no permission or read-only when permSign is true, and
    // no permission otherwise.
    return this.permSign ? ResManager.loadKDString("无权或者只读", "AdjustCheckPermValidator_7", "fi-bcm-business")
        : ResManager.loadKDString("无权", "AdjustCheckPermValidator_8", "fi-bcm-business");
  }
}
