/*
 * Validates a shared adjustment against its target consolidation node, stopping at the first rule
 * broken, so each adjustment gets at most one error message. The target entity node is looked up
 * once and reused by every check. Write permission is checked first. Then, for processes that are
 * not relation processes, the my-company member is checked when it resolves to the related-entity
 * variable. Last, for single-currency adjustments, the source and target currencies must match and
 * DEJE or DADJ may not target a leaf node.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator.shareOper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;

public class AdjustCommonShareTarCheckValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        final String process = adjust.getString("process");
        // The target node comes from the adjustment's own entity field; when it is not found, the
        // permission check below is skipped rather than reported.
        IDNumberTreeNode comParentNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", DynUtils.getBaseId(adjust, "entity"));
        // 校验分录归属组织是否有写入权限
        if (comParentNode != IDNumberTreeNode.NotFoundTreeNode){
            if (!PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(comParentNode.getDimId(), comParentNode.getId())){
                addErrorMessage(adjust,
                        String.format(ResManager.loadKDString("目标合并节点[%s]没有写入权限，不能进行操作。", "AbstractShareEntryTask_10", "fi-bcm-business",
                                new Object[0]), comParentNode.getNumber()));
                return;
            }
        }
        // Only the first commembentry row whose dimension is the my-company dimension is examined;
        // the break after it ends the scan whether or not that row had a member id.
        if (!OrgRelaProcessMembPool.isRelaProcess(process)) {
            for (DynamicObject entry : adjust.getDynamicObjectCollection("commembentry")) {
                if (DimTypesEnum.MYCOMPANY.getNumber().equals(entry.getString("comdimension.number"))) {
                    long commembid = entry.getLong("commembid");
                    if (commembid != 0) {
                        IDNumberTreeNode node = BcmThreadCache.findNodeById(getCtx().getModelNum(),
                                DimTypesEnum.MYCOMPANY.getNumber(), commembid);
                        // When the member is the related-entity system variable, the my-company
                        // dimension is searched by the target node's number; that member must
                        // exist and must not have label storage.
                        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                        IDNumberTreeNode mc = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), comParentNode.getNumber());
                        if (mc == IDNumberTreeNode.NotFoundTreeNode) {
                            addErrorMessage(adjust, String.format(
                                    ResManager.loadKDString("我方组织解析找不到指定成员%s。",
                                            "AbstractShareEntryTask_11", "fi-bcm-business",
                                            new Object[0]),
                                    comParentNode.getNumber()));
                            return;
                        }
                        if (StorageTypeEnum.LABEL == mc.getStorageType()) {
                            addErrorMessage(adjust,
                                    String.format(ResManager.loadKDString(
                                            "我方组织编码%s 不能为标签类。", "AbstractShareEntryTask_5",
                                            "fi-bcm-business", new Object[0]), comParentNode.getNumber()));
                            return;
                        }
                        }
                    }
                    break;
                }
            }
        }
        // Multi-currency adjustments skip every remaining check, including the DEJE/DADJ leaf rule
        // below.
        if (!adjust.getBoolean("multiplecurrency")) {
            // For relation processes the source is the target node itself; otherwise it is the
            // entity of the first data row.
            IDNumberTreeNode srcNode = OrgRelaProcessMembPool.isRelaProcess(process) ? comParentNode :
                    BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", adjustDataList.get(0).getLong("entity.id"));
            if (IDNumberTreeNode.NotFoundTreeNode == srcNode) {
                addErrorMessage(adjust,
                        String.format(ResManager.loadKDString("%s查询不到分录所属组织。",
                                "AbstractShareEntryTask_6", "fi-bcm-business", new Object[0]),
                                adjust.getString("number")));
                return;
            }

            String srcCurrency = srcNode.getCurrency();
            String tarCurrency = comParentNode.getCurrency();

            // A missing default currency on either side is reported before comparing, because the
            // equals call below needs srcCurrency to be non-null.
            if (srcCurrency == null || tarCurrency == null) {
                addErrorMessage(adjust,
                        String.format(ResManager.loadKDString("%s查询不到组织的默认币。",
                                "AbstractShareEntryTask_7", "fi-bcm-business", new Object[0]),
                                adjust.getString("number")));
                return;
            }
            // For RAdj each side is compared by its parent's currency unless that parent is the
            // root node numbered Entity. For example, a source under parent P uses P's currency,
            // while a target placed directly under Entity keeps its own currency.
            if ("RAdj".equals(process)) {
                if (!srcNode.getParent().getNumber().equals("Entity")) {
                    srcCurrency = srcNode.getParent().getCurrency();
                }
                if (!comParentNode.getParent().getNumber().equals("Entity")) {
                    tarCurrency = comParentNode.getParent().getCurrency();
                }
            }
            if (!srcCurrency.equals(tarCurrency)) {
                addErrorMessage(adjust,
                        String.format(ResManager.loadKDString("%s共享组织的币别与被共享组织的币别不一致。",
                                "AbstractShareEntryTask_8", "fi-bcm-business", new Object[0]),
                                adjust.getString("number")));
                return;
            }
            // DEJE and DADJ may only target non-leaf nodes, and this is checked only after the
            // currency rules have passed.
            if (comParentNode.isLeaf() && ("DEJE".equals(process) || "DADJ".equals(process))) {
                addErrorMessage(adjust,
                        String.format(ResManager.loadKDString("%sDADJ和DEJE只能在合并节点之间进行共享。",
                                "AbstractShareEntryTask_9", "fi-bcm-business", new Object[0]),
                                adjust.getString("number")));
                return;
            }
        }
    }
}
