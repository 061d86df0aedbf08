/*
 * Checks every detail row of an adjustment against the dimension member rules before the data may
 * be saved. Only rows flagged as default currency and accepted by needCheck are checked. Each
 * dimension's member is looked up in the thread cache, and a member that cannot be found is
 * skipped. A resolved member then goes through the rules: label members, leaf or non-leaf level,
 * merge-node ancestry for Entity, account settings, and system variables for MyCompany. Each
 * failing rule adds a row error and moves to the next dimension, so a row gets at most one error
 * per dimension but can collect several in total.
 */
package kd.fi.bcm.business.adjust.validator.DynamicObjectModelValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;

public class AdjustCheckDimMemDynaModelValidator extends AbstractDynamicModelValidator {
  @Override
  protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
    // The model number, scheme dimensions and process are read once per adjustment and shared by
    // all of its rows.
    String modelNum = _ctx().getModelNum();
    List<Dimension> dimensions = _ctx().getSctx().getDimensions();
    String process = adjust.getString("process");
    // The process belongs to the header, so the merge-node rule later applies to every row or to
    // none.
    boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(process);

    adjustDataList.forEach(rowData -> {
      if (rowData.getBoolean("isdefaultcurrency") && needCheck(rowData)) {
        for (Dimension dim : dimensions) {
          long memberId = rowData.getBaseDataId(dim.getFieldmapped());
          IDNumberTreeNode dimTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memberId);
          // A member that is missing from the cache is not reported here; its dimension is simply
          // skipped.
          if (dimTree == null || IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
            continue;
          } else {
            // 标签类成员不允许录入数据
            if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
              addRowErrorMsg(rowData, String.format(labelTextMessage(), dim.getName()));
              continue;
            }

            // DADJ和DEJE业务类型下不能存在明细组织
            if ("Entity".equals(dim.getNumber())) {
              // For Entity the rule is the reverse of other dimensions: a leaf entity fails only
              // under DADJ or DEJE, and a non-leaf entity always passes this step.
              if (dimTree.isLeaf() && ("DADJ".equals(process) || "DEJE".equals(process))) {
                addRowErrorMsg(rowData, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。",
                    "AdjustCheckDimMemValidator_5", "fi-bcm-business"));
                continue;
              }
            } else {
              // 非组织维度：成员不能存在非明细成员
              if (!dimTree.isLeaf()) {
                addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s", "AdjustCheckDimMemValidator_6",
                    "fi-bcm-business"), dim.getName(), dimTree.getName()));
                continue;
              }
            }

            // 明细组织为合并节点下明细组织
            if ("Entity".equals(dim.getNumber())) {
              // When the process is a related one, the row's merge member must be an ancestor of
              // the row's entity. If the merge member is not found, the check is skipped.
              if (relaProcess) {
                Long mergeId = rowData.getBaseDataId("merge");
                IDNumberTreeNode mergeTree = BcmThreadCache.findNodeById(modelNum, dim.getNumber(), mergeId);
                if (mergeTree == null || IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)) {
                  continue;
                } else {
                  // Ancestry is tested on the long number as text: for entity A!M!E1 and merge
                  // number M, the text !M! is found and the row passes.
                  if (!dimTree.getLongNumber().contains("!" + mergeTree.getNumber() + "!")) {
                    addRowErrorMsg(rowData,
                        String.format(
                            ResManager.loadKDString("组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。",
                                "AdjustCheckDimMemValidator_4", "fi-bcm-business"), rowData.getString("entity.longnumber"),
                            rowData.getString("entity.longnumber")));
                  }
                }
              }
            } else if ("Account".equals(dim.getNumber())) {
              // 计算类科目不允许录入数据
              if ((Boolean.TRUE.equals(ObjectConverter.convert(dimTree.getProperty("iscaltype"), Boolean.class, false)))) {
                addRowErrorMsg(rowData, calAcctTextMessage());
                continue;
              }
              // 文本、日期、枚举类科目不可操作
              DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
              if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType
                  || DataTypeEnum.ENUMTP == accountType) {
                addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可进行操作。", "AdjustCopyOperation_3", "fi-bcm-business"), dimTree.getNumber(), accountType.getName()));
                continue;
              }
              // An account whose direction equals the NONE index is rejected.
              if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
                addRowErrorMsg(rowData, acctDirectTextmessage());
                continue;
              }
              // checkAccountDimVal adds its own row error, so here the code only moves on when the
              // check fails.
              if(!checkAccountDimVal(dimTree.getId(),rowData)){
                continue;
              };
            } else if ("MyCompany".equals(dim.getNumber()) && SystemVarsEnum.isDimVars(dimTree.getNumber())) {
              // 内部公司维度成员不能为系统变量
              addRowErrorMsg(rowData, varTestMessage());
              continue;
            }
          }
        }
      }
    });
  }

  /**
   * 校验科目设置的有效性
   *
   * @param accId
   */
  private boolean checkAccountDimVal(Long accId, IDynamicObjectModel rowData) {
    // Converts the account's allowed member ids per dimension into member numbers. For example, an
    // account limited to members a and b of dimension X gives X -> {a, b}. The row's member of X
    // is then looked up by id, and its number must be in that set.
    Map<String, Set<String>> accResult = new HashMap<>(16);
    Map<String, Set<Long>> acc = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, _ctx().getModelId());
    if (acc != null && !acc.isEmpty()) {
      acc.forEach((dimNum, ids) -> {
        accResult.put(dimNum,
            ids.stream().map(id -> BcmThreadCache.findNodeById(_ctx().getModelNum(), dimNum, id).getNumber())
                .collect(Collectors.toSet()));
      });
    }
    // An account with no validity settings yields an empty map, and the row passes.
    if (!accResult.isEmpty()) {
      Set<String> noCheckDimSet = new HashSet<>(16);
      // Maps each scheme dimension number to the member id the row holds for it.
      Map<String, Long> dimMemMap = _ctx().getSctx().getDimensions().stream().collect(
          Collectors.toMap(Dimension::getNumber, dim -> rowData.getBaseDataId(dim.getFieldmapped())));
      for (Map.Entry<String, Set<String>> enrty : accResult.entrySet()) {
        String dimNum = enrty.getKey();
        Long memId = dimMemMap.get(dimNum);
        IDNumberTreeNode memNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), dimNum, memId);
        // A member that cannot be resolved is skipped. A resolved member outside the allowed set
        // adds its dimension's display name, and all such names go into one message.
        if (memNode != IDNumberTreeNode.NotFoundTreeNode && !enrty.getValue().contains(memNode.getNumber())) {
          noCheckDimSet.add(_ctx().getSctx().getDimensionByNumber(dimNum).getName());
        }
      }

      if(!noCheckDimSet.isEmpty()){
        addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%s下的维度成员不符合科目有效性设置,请检查。",
            "AdjustCheckDimMemValidator_0", "fi-bcm-business"), noCheckDimSet));
        // The set is cleared before the method returns false.
        noCheckDimSet.clear();
        return false;
      }

    }
    return true;
  }


  /**
   * These message builders are public static so that other classes can build the same localized
   * texts.
   */
  public static String acctDirectTextmessage() {
    String message = ResManager.loadKDString("请检查科目是否存在借贷算法。", "AdjustCheckDimMemValidator_2", "fi-bcm-business");
    return message;
  }

  public static String calAcctTextMessage() {
    String message = ResManager.loadKDString("包含计算类科目，请检查。", "AdjustCheckDimMemValidator_1", "fi-bcm-business");
    return message;
  }

  /**
   * The %s placeholder expects the dimension name, which validateSingle fills in with
   * String.format.
   */
  public static String labelTextMessage() {
    String message = ResManager.loadKDString("%s下的维度成员不能为标签类成员,请检查。", "AdjustCheckDimMemValidator_3",
        "fi-bcm-business");
    return message;
  }

  public static String varTestMessage() {
    String message = ResManager.loadKDString("%s下的维度成员无法解析,请检查。", "AdjustCheckDimMemValidator_3", "fi-bcm-business");
    return message;
  }

}
