/*
 * Fuses several manual elimination entries (bcm_rptadjust headers) into one new source entry, then
 * retires the originals. doJob loads the selected headers into a table keyed by entry source and
 * header id, pulls in any linkage sources they reference, and rejects share entries. It then picks
 * a main entry and validates every candidate against it: details, scenario, lock, status,
 * permissions and header fields. It works out which common dimensions must become spread
 * dimensions and finally, in one transaction, repoints all detail rows to a freshly numbered copy
 * of the main entry. The isSuccess flag, cleared by addErrorOper, is what stops each later stage
 * from running once any error has been reported.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

public class MixOperationTask extends AbstractLightWeightOperationTask {

    /**
     * Header fields that queryAdjustElimData always selects so each candidate row can be compared
     * with the main entry. Adding a field here also adds it to that query.
     */
    private static final Set<String> checkSingleElimFieldSet = Collections.unmodifiableSet(new HashSet<String>(){
        {
            add("sourcetype");
            add("journaltype");
            add("bussnesstype");
            add("entity.number");
            add("balancetype");
            add("linkcreatetype");
            add("templatecatalog.number");
            add("multiplecurrency");
            add("cvtbeforecurrency.id");
        }
    });

    /**
     * 操作是否通过
     */
    private boolean isSuccess = true;





    /**
     * Runs the whole fusion. Each stage returns early when an earlier one reported an error, so
     * the order of calls below matters.
     */
    @Override
    public void doJob() {
        // Resets the flag so a reused task instance does not inherit a failure from a previous
        // run.
        isSuccess = true;
        // Row key is the header's entrysource value and column key is the header id, so rows of
        // one kind can be read with row(...).
        Table<String, Long, Row> toMixElimTable = queryAdjustElimData(getPkIds());
        // 修复数据
        repairMixAdjustElimData(toMixElimTable);
        // A live view of the SOURCE row, so it also reflects rows added by the repair step just
        // above.
        Map<Long, Row> sourceMap = toMixElimTable.row(ElimHeaderSourceEnum.SOURCE.getValue());
        // At least two plain source entries are required, because fusing a single entry would only
        // copy it.
        if (toMixElimTable.row(ElimHeaderSourceEnum.SOURCE.getValue()).size() < 2) {
            addWarnOper(ResManager.loadKDString("源分录数少于两个，无需进行融合。", "MixOperationTask_1", "fi-bcm-business", new Object[0]));
            return;
        }
        // Share and share-linkage entries cannot be fused. Each one is reported separately, so the
        // user sees every offending number and not just the first.
        if(toMixElimTable.containsRow(ElimHeaderSourceEnum.SHARE.getValue())){
            toMixElimTable.row(ElimHeaderSourceEnum.SHARE.getValue()).forEach((pkId, share) -> {
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)为共享分录，无法参与融合。","MixOperationTask_2","fi-bcm-business"), share.getString("number")));
            });
        }
        if(toMixElimTable.containsRow(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue())){
            toMixElimTable.row(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()).forEach((pkId, share) -> {
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)为共享-联动分录，无法参与融合。","MixOperationTask_3","fi-bcm-business"), share.getString("number")));
            });
        }
        // addErrorOper has cleared isSuccess if any share entry was found, which stops the job
        // here.
        if(!isSuccess || sourceMap.isEmpty()){
            return;
        }
        // The main entry is the first id, in the user's selection order, that is a plain source.
        // If there is none, the first key of sourceMap is used, and that order comes from the hash
        // map, so it is not defined.
        Optional<Long> srcOp = getPkIds().stream().filter(sourceMap::containsKey).findFirst();
        DynamicObject mainElim = BusinessDataServiceHelper.loadSingle(srcOp.orElseGet(() -> sourceMap.keySet().iterator().next()), "bcm_rptadjust");
        // Deep copy that later becomes the new fused header. The loaded mainElim stays unchanged
        // and is used for comparisons and permission lookups.
        DynamicObject mainElimClone = AdjustOperationHelper.copyDynamicObject(mainElim, true);
        // Validation covers source-linkage entries as well as plain sources, so both SOURCE and
        // SOURCE_LINKAGE rows are merged into one map.
        Map<Long, Row> sourceMapClone = new HashMap<>(sourceMap);
        sourceMapClone.putAll(toMixElimTable.row(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()));
        checkMainElimProperty(mainElim, sourceMapClone, mainElimClone);
        // Only plain source entries take part in the common-dimension comparison.
        Set<String> toMoveDimSet = checkCommembentrys(mainElim, sourceMap);
        doMixOperation(mainElim, mainElimClone, toMixElimTable, toMoveDimSet);
    }

    /**
     * Adds the source entries referenced by any loaded row's linkagelinksource, so linkage entries
     * are fused together with their source. Only one level is followed: references held by the
     * newly loaded rows are not expanded.
     */
    private void repairMixAdjustElimData(Table<String, Long, Row> toMixElimTable) {
        // Ids of 0 or null mean "no linkage source". The set removes them and also removes
        // duplicates when several rows point to the same source.
        Set<Long> linkSourceIdSet = toMixElimTable.values().stream().map(p -> p.getLong("linkagelinksource")).collect(Collectors.toSet());
        linkSourceIdSet.remove(0L);
        linkSourceIdSet.remove(null);
        if(!CollectionUtil.isEmpty(linkSourceIdSet)) {
            // New rows are merged into the same table, so doJob's later row(...) views include
            // them.
            toMixElimTable.putAll(queryAdjustElimData(linkSourceIdSet));
            // The task's id list is widened to the union of the selected ids and the added
            // sources, which also affects the cached permission-class batch and the record-log
            // count.
            linkSourceIdSet.addAll(getPkIds());
            setPkIds(new ArrayList<>(linkSourceIdSet));
            getRecordLog().setCount(getPkIds().size());
        }
    }

    /**
     * 检查底层分录属性是否一致
     *
     * @param mainElim 主分录
     * @param rowMap 其它分录
     * @param mainElimClone copy主分录
     * @see ElimHeaderSourceEnum
     */
    private void checkMainElimProperty(DynamicObject mainElim
                                      ,Map<Long, Row> rowMap
                                      ,DynamicObject mainElimClone){
        // Checks stop at the first failing stage of the main entry, but every candidate entry is
        // checked in full so that all problems are reported together.
        if(!isSuccess){
            return;
        }
        // Entry-source codes of detail lines. A manual entry with any detail line carrying one of
        // these codes is treated as automatic and rejected further below.
        List<String> entrySourceList = Arrays.asList(String.valueOf(2)
                , String.valueOf(6)
                , String.valueOf(9)
                , String.valueOf(1)
                , String.valueOf(5)
                , String.valueOf(8)
                , String.valueOf(0)
                , String.valueOf(10)
        );
        // An empty template catalog is treated as "root", so an entry without a catalog matches
        // both another empty one and one whose catalog number is "root".
        String templatecatalog = StringUtil.isEmptyString(mainElim.getString("templatecatalog.number")) ? "root" : mainElim.getString("templatecatalog.number");
        List<String> errorFieldList = new ArrayList<>(checkSingleElimFieldSet.size());
        // Only default-currency detail rows are loaded, keyed by header id, and are used for both
        // the detail-org check and the per-entry checks.
        HashMultimap<Long, Row> entrysMap = queryAdjustEntryData(
                new QFBuilder("adjust", "in", rowMap.keySet()).add("isdefaultcurrency", "=", "1"));
        // HashMultimap.get returns an empty set, never null, when the main entry has no details.
        Set<Row> mainChildEntrys = entrysMap.get(mainElim.getLong("id"));
        if(mainChildEntrys.isEmpty()){
            addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)无明细行，无法参与融合。","MixOperationTask_4","fi-bcm-business"), mainElim.getString("number")));
            return;
        }
        // The two consolidation modes use different organisations. With a relation process the
        // header's entity (the consolidation node) is used. Otherwise the single entity found on
        // the main entry's detail lines is used.
        boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(mainElim.getString("process"));
        //底层合并方式的过程
        String mainBelongOrg = mainElim.getString("entity.number");
        if(!isRelaProcess) {
            //合并节点的分录的明细组织
            Set<String> belongOrgSet = entrysMap.get(mainElim.getLong("id")).stream()
                    .map(p -> p.getString("entity.number"))
                    .collect(Collectors.toSet());
            // Fusion needs one organisation. For example, details on ORG1 and ORG2 give a set of
            // size 2, and the entry is rejected.
            if(belongOrgSet.size() != 1){
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)存在多个明细组织，无法参与融合。","MixOperationTask_5","fi-bcm-business"), mainElim.getString("number")));
                return;
            }
            mainBelongOrg = belongOrgSet.iterator().next();
        }
        // Resolves the organisation number to a member of the current model. A miss returns the
        // NotFoundTreeNode sentinel and is not null, hence the identity check.
        IDNumberTreeNode mainBelongOrgNode = MemberReader.findEntityMemberByNum(_ctx().getModelNum(), mainBelongOrg);
        //不存在归属组织
        if(mainBelongOrgNode == IDNumberTreeNode.NotFoundTreeNode){
            addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)%2$s为空，无法参与融合。","MixOperationTask_6","fi-bcm-business")
                    , mainElim.getString("number")
                    , isRelaProcess ? ResManager.loadKDString("合并节点","MixOperationTask_7", "fi-bcm-business") :
                            ResManager.loadKDString("明细组织","MixOperationTask_8", "fi-bcm-business")));
            return;
        }
        // The fused header takes this organisation as both its entity and its belonging
        // organisation, whichever mode produced it.
        mainElimClone.set("entity", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree", mainBelongOrgNode.getId()));
        mainElimClone.set("belongorg", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree", mainBelongOrgNode.getId()));
        //原始分录的权限
        PermissionService permissionService = PermissionServiceImpl.getInstance(_ctx().getModelId());
        //权限控制
        DynamicObject permClass = getPermissionClassById(mainElim.getLong("id"));
        // Administrators skip every permission check in this block. Other users need write access
        // to the permission class, the template catalog, the organisation and the other dimension
        // members.
        if(!permissionService.isAdmin()){
            //分录权限类是否有写权限
            if(permClass != null && !"3".equals(PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(),
                    UserTypeEnum.USER.getIndex(), permClass.getString("permclass.id"), _ctx().getModelId() + ""))){
                addErrorOper(String.format(ResManager.loadKDString("分录(%s)权限类无权或者只读，无法参与融合。","MixOperationTask_9","fi-bcm-business"), mainElim.getString("number")));
                return;
            }
            //模板分类是否有写权限
            long templatecatalogId = mainElim.getLong("templatecatalog.id");
            // Catalog id 0 means the entry has no catalog, so there is nothing to check.
            if (templatecatalogId != 0l) {
                // 显示权限管控
                ArrayListMultimap<String, Long> calPermCalssMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(_ctx().getModelId()),
                        RequestContext.get().getUserId());
                // In the permission map, key "1" lists catalogs without permission and key "2"
                // lists read-only catalogs. Either blocks the fusion.
                List<Long> noPermCalIds = calPermCalssMap.get("1");
                if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalogId)) {
                    addErrorOper(String.format(ResManager.loadKDString("分录(%s)分类权限类无权，无法参与融合。","MixOperationTask_10","fi-bcm-business"), mainElim.getString("number")));
                    return;
                }
                List<Long> readOnlyCalIds = calPermCalssMap.get("2");
                if (!CollectionUtils.isEmpty(readOnlyCalIds) && readOnlyCalIds.contains(templatecatalogId)) {
                    addErrorOper(String.format(ResManager.loadKDString("分录(%s)分类权限类只读，无法参与融合。","MixOperationTask_11","fi-bcm-business"), mainElim.getString("number")));
                    return;
                }
            }
            //分录权限类是否有写权限
            if(permClass != null && !"3".equals(PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(),
                    UserTypeEnum.USER.getIndex(), permClass.getString("permclass.id"), _ctx().getModelId() + ""))){
                addErrorOper(String.format(ResManager.loadKDString("分录(%s)权限类无权或者只读，无法参与融合。","MixOperationTask_9","fi-bcm-business"), mainElim.getString("number")));
                return;
            }
            //归属组织是否有写权限
            Dimension orgDim = _ctx().getSctx().getDimensionByNumber("Entity");
            if(!permissionService.hasWritePerm(orgDim.getId(), mainBelongOrgNode.getId())){
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)%2$s无写入权限，无法参与融合。","MixOperationTask_12","fi-bcm-business")
                        , mainElim.getString("number")
                        , isRelaProcess ? ResManager.loadKDString("合并节点","MixOperationTask_7", "fi-bcm-business") :
                        ResManager.loadKDString("明细组织","MixOperationTask_8", "fi-bcm-business")));
                return;
            }
            //权限控制
            //其它维度成员的权限
            QFBuilder qf = new QFBuilder("adjust", "in", rowMap.keySet())
                    .add("isdefaultcurrency", "=", "1");
            // The filter starts from the always-false condition 1=2 and ORs in the
            // no-or-read-permission filter of every non-Entity dimension. A detail row therefore
            // matches if any of its members lacks write permission.
            QFilter permQf = null;
            for (Dimension dim : _ctx().getSctx().getDimensions()) {
                if(!"Entity".equals(dim.getNumber())) {
                    if(permQf == null){
                        permQf = new QFilter("1", "=", 2);
                    }
                    permQf.or(permissionService.getNoOrReadPermFilter(dim.getId(), dim.getEntity(), dim.getFieldmapped()));
                }
            }
            // The permission filter is added only when the model has at least one dimension other
            // than Entity.
            if(permQf != null) {
                qf.add(permQf);
            }
            try(DataSet ds = QueryServiceHelper.queryDataSet("checkEntryPerm"
                    , "bcm_rptadjustdata", "adjust", qf.toArray()
                    , null, -1)) {
                // Remembers which entries were already reported, so an entry with many restricted
                // detail rows yields a single error.
                Set<Long> noOrReadPermAdjustSet = new HashSet<>(rowMap.size());
                ds.forEachRemaining(p -> {
                    long adjustId = p.getLong("adjust");
                    if(noOrReadPermAdjustSet.add(adjustId)) {
                        addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)无写入权限，无法参与融合。","MixOperationTask_13","fi-bcm-business"), rowMap.get(adjustId).getString("number")));
                    }
                });
            }
        }
        // Any permission error stops the checks before the per-entry loop.
        if(!isSuccess){
            return;
        }
        // Copied into an effectively final local so the lambda below can read it.
        String finalMainBelongOrg = mainBelongOrg;
        // Each candidate, including the main entry itself, is checked. A return inside this lambda
        // only skips the remaining checks for that entry and moves on to the next one.
        rowMap.forEach((pkId, sourceRow) -> {
            Long sceneId = DynUtils.getBaseId(mainElim, "scenario");
            String status = sourceRow.getString("status");
            // Assumes sourcetype always holds an integer. A non-numeric value would throw
            // NumberFormatException and abort the loop.
            int sourceType = Integer.parseInt(sourceRow.getString("sourcetype"));
            Set<Row> childEntrys = entrysMap.get(pkId);
            if(childEntrys.isEmpty()){
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)无明细行，无法参与融合。","MixOperationTask_4","fi-bcm-business"), sourceRow.getString("number")));
                return;
            }
            // The scenario and the lock check use the main entry's scenario, so this rejects every
            // candidate when the main entry was not loaded in the context's scenario.
            if(sceneId != _ctx().getScenarioId()){
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)是源情景的数据，无法参与融合。","MixOperationTask_14","fi-bcm-business"), sourceRow.getString("number")));
                return;
            }
            //是否已锁定
            if(MergeControlHelper.isQuoteLocked(_ctx().getModelId(), sceneId, _ctx().getFyId()
                    , _ctx().getPeriodId()
                    , BcmThreadCache.findMemberByNum(_ctx().getModelNum(), "Entity", finalMainBelongOrg).getId())) {
                addErrorOper(AdjustSceneVersionValidator.packErrorMsg(finalMainBelongOrg, _ctx().getFyNum(), _ctx().getPeriodNum()));
                return;
            }
            //状态是否为保存或者打回
            if(!RptAdjustStatusEnum.SAVE.status().equals(status)
                    && !RptAdjustStatusEnum.BACK.status().equals(status)){
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)不为保存或者打回，无法参与融合。","MixOperationTask_15","fi-bcm-business"), sourceRow.getString("number")));
                return;
            }
            //自动生成的分录不能融合
            if(ElimRptAdjSourceTypeEnum.AUTO.getValue() == sourceType
                    || ElimRptAdjSourceTypeEnum.SHEETINV.getValue() == sourceType
                    || ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue() == sourceType){
                // Entries generated automatically, spreadsheet-based or common-paper entries
                // cannot be fused, whatever their fields contain.
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)为自动分录，无法参与融合。","MixOperationTask_16","fi-bcm-business"), sourceRow.getString("number")));
                return;
            }
            //手动分录需要判断明细是否来自自动生成
            if(ElimRptAdjSourceTypeEnum.MANUAL.getValue() == sourceType
                    && childEntrys.stream().anyMatch(entry -> entrySourceList.contains(entry.getString("entrysource")))){
                addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)为自动分录，无法参与融合。","MixOperationTask_16","fi-bcm-business"), sourceRow.getString("number")));
                return;
            }else
            //其它来源的分录需要与主分录判断部分属性一致
            {
                // Runs for every entry not rejected above, manual ones included. Mismatching
                // fields are collected into errorFieldList so one message lists all of them.
                if(ObjectUtils.notEqual(sourceRow.getString("journaltype"), mainElim.getString("journaltype"))){
                    errorFieldList.add(ResManager.loadKDString("分录类型", "MixOperationTask_17", "fi-bcm-business"));
                }
                // The organisation comparison is in the else branch, so it is skipped when the
                // business type already differs.
                if(ObjectUtils.notEqual(sourceRow.getString("bussnesstype"), mainElim.getString("bussnesstype"))){
                    errorFieldList.add(ResManager.loadKDString("业务类型", "MixOperationTask_18", "fi-bcm-business"));
                }else
                //合并方式不同显示字段不同
                if(isRelaProcess){
                    // For a relation process the candidate's header entity must equal the main
                    // node. Otherwise every one of the candidate's detail lines must carry the
                    // main detail organisation.
                    if(ObjectUtils.notEqual(sourceRow.getString("entity.number"), finalMainBelongOrg)){
                        errorFieldList.add(ResManager.loadKDString("合并节点", "MixOperationTask_7", "fi-bcm-business"));
                    }
                }else if(childEntrys.stream().anyMatch(entry -> ObjectUtils.notEqual(entry.getString("entity.number"), finalMainBelongOrg))){
                    errorFieldList.add(ResManager.loadKDString("明细组织", "MixOperationTask_8", "fi-bcm-business"));
                }
                //联动分录不校验平衡类型
                if(ElimRptAdjSourceTypeEnum.LINK.getValue() != sourceType
                        && ObjectUtils.notEqual(sourceRow.getString("balancetype"), mainElim.getString("balancetype"))){
                    // Balance type is compared only for entries whose source type is not LINK.
                    errorFieldList.add(ResManager.loadKDString("平衡类型", "MixOperationTask_19", "fi-bcm-business"));
                }
                if(ObjectUtils.notEqual(sourceRow.getString("linkcreatetype"), mainElim.getString("linkcreatetype"))){
                    errorFieldList.add(ResManager.loadKDString("联动生成方式", "MixOperationTask_20", "fi-bcm-business"));
                }
                //是否多币别
                if("1".equals(sourceRow.getString("multiplecurrency")) != "1".equals(mainElim.getString("multiplecurrency"))){
                    // The flags are compared as booleans, so any value other than "1" counts as
                    // "not multi-currency". For example, null and "0" match.
                    errorFieldList.add(ResManager.loadKDString("是否多币别", "MixOperationTask_21", "fi-bcm-business"));
                }
                //输入币别也一致
                if(ObjectUtils.notEqual(sourceRow.getLong("cvtbeforecurrency.id"), mainElim.getLong("cvtbeforecurrency.id"))){
                    errorFieldList.add(ResManager.loadKDString("输入币别", "MixOperationTask_22", "fi-bcm-business"));
                }
                //分录分类一致
                String templatecatalogOther = StringUtil.isEmptyString(sourceRow.getString("templatecatalog.number")) ? "root" : sourceRow.getString("templatecatalog.number");
                if(ObjectUtils.notEqual(templatecatalogOther, templatecatalog)){
                    errorFieldList.add(ResManager.loadKDString("分录分类", "MixOperationTask_23", "fi-bcm-business"));
                }
                //权限类一致
                DynamicObject permClassOther = getPermissionClassById(pkId);
                // A mismatch is flagged when only the candidate has a permission class, or when
                // both have one with different ids. A main entry with a class and a candidate
                // without one is accepted.
                if(permClass == null && permClassOther != null
                        || (permClass != null && permClassOther != null && permClass.getLong("permclass.id") != permClassOther.getLong("permclass.id"))){
                    errorFieldList.add(ResManager.loadKDString("权限类", "MixOperationTask_24", "fi-bcm-business"));
                }

                // errorFieldList is shared across iterations, so it is cleared after reporting to
                // keep one entry's fields out of the next entry's message.
                if(!CollectionUtil.isEmpty(errorFieldList)){
                    addErrorOper(String.format(ResManager.loadKDString("分录(%1$s)%2$s字段不一致，无法参与融合。","MixOperationTask_25","fi-bcm-business"), sourceRow.getString("number"), errorFieldList));
                    errorFieldList.clear();
                }

            }
        });
    }

    /**
     * The permission-class map for all current task ids is read through ThreadCache under a fixed
     * key. The batch query runs on first use and later calls reuse it, so it reflects getPkIds()
     * as it was at that first call. This returns null for an entry without a class.
     */
    private DynamicObject getPermissionClassById(Long pkId){
        return ((Map<Long, DynamicObject>)
                ThreadCache.get("batchGetPermissionClass"
                        , () -> PermClassEntityHelper.batchGetPermissionClassByEntityAndId(_ctx().getModelId()
                                , "bcm_rptadjust", new HashSet<>(getPkIds()))))
                .get(pkId);
    }

    /**
     * 检查共同维度分录和广播维度分录，返回需要移动到广播维度的集合
     * @param elim 主底层分录
     * @param rowMap 其他各分录集合
     * @return 需要移动到广播维度的集合
     */
    private Set<String> checkCommembentrys(DynamicObject elim
            , Map<Long, Row> rowMap){
        // Returns the names of dimensions that must move from common to spread on the fused
        // header. Returns an empty set after an earlier failure, so doMixOperation gets a usable
        // value even though it will return early.
        if(!isSuccess){
            return Collections.emptySet();
        }
        Set<String> toMoveDimSet = new HashSet<>(16);
        Set<String> spreadmembentrys = new HashSet<>(16);
        // Ids are Long keys rendered as decimal strings and joined into the IN lists of the two
        // SQL queries below.
        String[] successIds = rowMap.keySet().stream().map(Object::toString).distinct()
                .toArray(String[]::new);
        // Collects every dimension that is already a spread dimension on any source entry. Ids
        // unknown to the current scheme are ignored.
        try(DataSet ds = DB.queryDataSet("QUERY_SPREADMEMBENTRY", BCMConstant.DBROUTE
                , String.format("SELECT distinct FdimensionID FROM t_bcm_rptadjustspreaddim WHERE FID IN (%s)", String.join(",", successIds)))){
            ds.forEachRemaining(row -> {
                Dimension dim1 = _ctx().getSctx().getDimensionById(row.getLong("FdimensionID"));
                if (dim1 != null){
                    spreadmembentrys.add(dim1.getNumber());
                }
            });
        }
        // Maps each of the main entry's common dimensions that is not spread elsewhere to its
        // member number. This is the baseline for comparison.
        Map<Dimension, String> commembentrys = new HashMap<>();
        for (DynamicObject commembentry : elim.getDynamicObjectCollection("commembentry")) {
            Dimension dim = _ctx().getSctx().getDimensionById(commembentry.getLong("comdimension.id"));
            if(dim != null) {
                // A dimension that is common on the main entry but spread on another entry cannot
                // stay common after fusion, so it moves.
                if (spreadmembentrys.contains(dim.getNumber())) {
                    toMoveDimSet.add(dim.getNumber());
                } else {
                    commembentrys.put(dim, BcmThreadCache.findNodeById(_ctx().getModelNum(), dim.getNumber(), DynUtils.getBaseId(commembentry, "commembid")).getNumber());
                }
            }
        }
        // Compares each source entry's common members with the baseline. For example, if main has
        // Account = A1 and another entry has Account = A2, Account moves to spread. Dimensions
        // common only on other entries are ignored.
        try (DataSet ds = DB.queryDataSet("QUERY_COMMONMEMBENTRY", BCMConstant.DBROUTE
                , String.format("SELECT FID,FdimensionID,FMemberid FROM t_bcm_rptadjustcomdim WHERE FID IN (%s)", String.join(",", successIds)))) {
            ds.forEachRemaining(row -> {
                Dimension dim1 = _ctx().getSctx().getDimensionById(row.getLong("FdimensionID"));
                // The member is compared by number resolved from its id, so two ids with the same
                // number count as equal.
                if (dim1 != null && commembentrys.containsKey(dim1) && !("Entity".equals(dim1.getNumber()))) {
                    //公共分录中存在维度，需要比较公共分录维度成员
                    if(!StringUtil.equals(commembentrys.get(dim1), BcmThreadCache.findNodeById(_ctx().getModelNum(), dim1.getNumber(), row.getLong("FMemberid")).getNumber())){
                        toMoveDimSet.add(dim1.getNumber());
                    }
                }
            });
        }
        // Entity is never moved, even if the spread-dimension query listed it.
        toMoveDimSet.remove("Entity");
        return toMoveDimSet;
    }

    /**
     * 底层分录融合
     * @param mainElim 主源分录
     * @param mainElimClone 拷贝的主源分录
     * @param toMixElimTable 融合的底层分录
     * @param toMoveDimSet 需要移动到广播的维度集合
     */
    private void doMixOperation(DynamicObject mainElim
            ,DynamicObject mainElimClone
            , Table<String, Long, Row> toMixElimTable
            , Set<String> toMoveDimSet){
        // Builds the fused header from the clone and repoints all detail rows of every fused entry
        // to it. The old headers are deleted afterwards.
        if(!isSuccess){
            return;
        }
        //所有底层分录也变化groupnum和showseq
        List<Long> pkList = new ArrayList<>(toMixElimTable.values().size());
        //重置拷贝的主源分录
        clearElim(mainElimClone);
        //取号
        AdjustOperationHelper.batchGetNumbers("bcm_rptadjust", Collections.singletonList(mainElimClone));
        //来源类型改为手动
        mainElimClone.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
        //名称
        mainElimClone.set("name", String.format(ResManager.loadKDString("%s_融合", "MixOperationTask_27","fi-bcm-business"), mainElimClone.getString("name")));
        //更新共同维度
        mainElimClone.getDynamicObjectCollection("commembentry")
                .removeIf(commembentry -> {
                    // The predicate also clears every kept entry's id, so the saved rows are
                    // inserted as new rows rather than tied to the main entry's existing ones.
                    commembentry.set("id", null);
                    return toMoveDimSet.contains(commembentry.getString("comdimension.number"));
                });
        //更新广播维度
        DynamicObjectCollection spreadmembentrys = mainElimClone.getDynamicObjectCollection("spreadmembentry");
        // Existing spread rows are likewise detached from the original by clearing their ids.
        spreadmembentrys.forEach(spreadmembentry -> spreadmembentry.set("id", null));
        // Adds one spread row per dimension moved off the common entries.
        toMoveDimSet.forEach(toMoveDim -> {
            DynamicObject spreadmembentry = spreadmembentrys.addNew();
            Dimension dim = _ctx().getSctx().getDimensionByNumber(toMoveDim);
            spreadmembentry.set("spreaddimension", dim.getId());
        });
        //更新明细信息
        DynamicObject entityDy = mainElimClone.getDynamicObject("entity");
        // The batch update, header save, deletion of old headers and permission-class copy run
        // together in a new transaction. Detail rows are repointed before the old headers are
        // deleted.
        PlatUtil.executeWithTXNew(tx -> {
            List<Object[]> paramsList = new ArrayList<>(toMixElimTable.values().size());
            // Display sequence restarts at 1 for the fused header and follows the table's
            // iteration order across all fused entries.
            int showseq = 1;
            for (Row row : toMixElimTable.values()) {
                Object[] param = new Object[6];
                param[0] = entityDy.getLong("id");
                // The new id assigned in clearElim becomes the adjust id of every detail row.
                param[1] = mainElimClone.get("id");
                // Appended to each detail row's description, so the source entry's name and
                // description stay visible after fusion.
                param[2] = String.format(ResManager.loadKDString("（源名称 ： %1$s ; 源说明 : %2$s）","MixOperationTask_28","fi-bcm-business"), row.getString("name"), row.getString("description"));
                // A linkage entry's rows are grouped with its source entry by appending the
                // source's number, not their own. That source must be in the table, which the
                // repair step makes sure of.
                if(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(row.getString("entrysource"))){
                    //联动源是取源同组
                    param[3] =  toMixElimTable.get(ElimHeaderSourceEnum.SOURCE.getValue(), row.getLong("linkagelinksource")).getString("number");
                }else {
                    param[3] = row.getString("number") ;
                }
                // The sequence values follow the table's iteration order, not the user's selection
                // order.
                param[4] = showseq++;
                param[5] = row.getLong("id");
                // Every fused header id, main one included, is collected here for deletion and
                // cleanup.
                pkList.add(row.getLong("id"));
                paramsList.add(param);
                addSuccessCount();
            }
            // Parameter order in the statement is merge org, new adjust id, description suffix,
            // group suffix, showseq and old adjust id. It must match the order of the param array
            // filled above.
            StringJoiner sqlBuilder = new StringJoiner(" ");
            sqlBuilder.add("update t_bcm_rptadjustdata set");
            sqlBuilder.add("fmergeid = ?").add(", ");
            sqlBuilder.add("fadjustid = ?").add(", ");
            // Entry-source codes are rewritten in SQL: codes in the listed set become '3' and all
            // others become '4'.
            sqlBuilder.add("fentrysource = case when fentrysource in ('1','3','5','7','8','0','10') then '3' else '4' end ").add(",");
            sqlBuilder.add("fdescription = concat(fdescription,?)").add(",");
            sqlBuilder.add("fgroupnum = concat(fgroupnum,concat('_',?))").add(",");
            sqlBuilder.add("fshowseq = ?");
            sqlBuilder.add("where fadjustid = ?");
            // One batched UPDATE per old header, matched on fadjustid, moves all of its detail
            // rows at once.
            DB.executeBatch(BCMConstant.DBROUTE, sqlBuilder.toString(), paramsList);
            // The fused header is saved after its detail rows already point to its id.
            SaveServiceHelper.save(new DynamicObject[]{mainElimClone});
            DeleteServiceHelper.delete("bcm_rptadjust", new QFBuilder("id", "in", pkList).toArray());
            // The main entry's permission class record is pointed at the new header id and saved,
            // so the fused entry keeps the main entry's permission class.
            doSaveCopyAdjustPermClass(mainElimClone, getPermissionClassById(mainElim.getLong("id")));
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
        });
        // Attachments of the old headers are moved, and their permission-class records deleted, on
        // a pool thread after the transaction. This work is not part of the transaction.
        ThreadPoolService.runInThread(() -> {
            AdjustAttachmentHelper.moveAttachment(pkList.stream().map(Object::toString).collect(Collectors.toSet()), mainElimClone.getString("id"));
            PermClassEntityHelper.deleteEntities(pkList, _ctx().getModelId());
        });
    }

    /**
     * 保存拷贝底层分录权限
     * @param elimClone 底层分录
     * @param permClass 底层分录权限
     */
    private void doSaveCopyAdjustPermClass(DynamicObject elimClone ,DynamicObject permClass) {
        // Nothing is saved when the main entry has no permission class.
        if(permClass != null){
            permClass.set("entityid", elimClone.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{permClass});
        }
    }

    /**
     * 查询底层分录数据
     */
    private Table<String, Long, Row> queryAdjustElimData(Collection<Long> pkIds) {
        // Selects the fields the checks need, plus the fields in checkSingleElimFieldSet.
        Set<String> selectFieldSet = new HashSet<>();
        selectFieldSet.add("number");
        selectFieldSet.add("status");
        selectFieldSet.add("name");
        selectFieldSet.add("description");
        //联动源
        selectFieldSet.add("linkagelinksource");
        selectFieldSet.add("entrysource");
        //分录来源类型
        selectFieldSet.add("sourcetype");
        //合并节点的过程
        selectFieldSet.add("process");
        //模板分类
        selectFieldSet.add("templatecatalog.id");
        //各种分录一致
        selectFieldSet.addAll(checkSingleElimFieldSet);
        // Rows are keyed first by entrysource and then by id. A header id appears once, under its
        // own entry source.
        Table<String, Long, Row> link2pk2ElimTable = HashBasedTable.create();
        try(DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(selectFieldSet, new QFBuilder("id", "in", pkIds), null, -1)) {
            while (ds.hasNext()) {
                // persist() copies the row out of the DataSet so it stays readable after the try
                // block closes the set.
                Row row = ((AbstractRow) ds.next()).persist();
                link2pk2ElimTable.put(row.getString("entrysource"), row.getLong("id"), row);
            }
        }
        return link2pk2ElimTable;
    }

    /**
     * 查询底层分录明细数据
     */
    private HashMultimap<Long, Row> queryAdjustEntryData(QFBuilder qf) {
        // Only the adjust id, entry source and organisation number of each detail row are read.
        // That is enough for the detail-org, auto-detail and empty-detail checks.
        Set<String> selectFieldSet = new HashSet<>();
        selectFieldSet.add("adjust");
        selectFieldSet.add("entrysource");
        selectFieldSet.add("entity.number");
        // Groups detail rows by their header id. Ids with no rows give an empty set on lookup.
        HashMultimap<Long, Row> link2pk2EntryMap = HashMultimap.create();
        try(DataSet ds = AdjustQueryServiceHelper.queryAdjustEntryDataSet(selectFieldSet, qf, null, -1)) {
            while (ds.hasNext()) {
                // Rows are persisted for the same reason as in queryAdjustElimData.
                Row row = ((AbstractRow) ds.next()).persist();
                link2pk2EntryMap.put(row.getLong("adjust"), row);
            }
        }
        return link2pk2EntryMap;
    }

    /**
     * Turns the copied main entry into a new unsubmitted header. It gets a new id, the current
     * user as creator and modifier, and the current time. Share, extension and workflow fields are
     * cleared, and the status is set to temp-save and unchecked, with no linkage source.
     */
    private DynamicObject clearElim(DynamicObject newElim) {
        // The new id must be set before doMixOperation reads it for the detail-row update and the
        // attachment move.
        newElim.set("id", getIdDistributor().getLongId());
        newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
        newElim.set("creator", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),"bos_user", Long.valueOf(RequestContext.get().getCurrUserId())));
        newElim.set("createtime", TimeServiceHelper.now());
        newElim.set("modifier", AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),"bos_user", Long.valueOf(RequestContext.get().getCurrUserId())));
        newElim.set("modifytime", TimeServiceHelper.now());
        newElim.getDynamicObjectCollection("shareentry").clear();
        newElim.set("allshareorg", null);
        newElim.set("entrysource",  ElimHeaderSourceEnum.SOURCE.getValue());
        newElim.set("extend", null);
        newElim.set("extendfrom", null);
        newElim.set("submitter", null);
        newElim.set("submittime", null);
        newElim.set("cancelsubmitter", null);
        newElim.set("cancelsubmittime", null);
        newElim.set("ratifier", null);
        newElim.set("ratifytime", null);
        newElim.set("cancelratifier", null);
        newElim.set("cancelratifytime", null);
        newElim.set("reviewer", null);
        newElim.set("reviewtime", null);
        newElim.set("callbacker", null);
        newElim.set("callbacktime", null);
        newElim.set("spreadjson", null);
        newElim.set("data", null);
        newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        newElim.set("iscontinuous", 1);
        newElim.set("linkagelinksource", 0L);
        newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        newElim.set("checkrecord", null);
        newElim.getDynamicObjectCollection("shareentry").clear();
        return newElim;
    }

    /**
     * Every error also clears isSuccess, which the later stages check to stop the job.
     */
    @Override
    void addErrorOper(String msg) {
        super.addErrorOper(msg);
        isSuccess = false;
    }

    /**
     * Returning false means this task does not ask to be forced into batch execution.
     */
    @Override
    public boolean isForceBatch() {
        return false;
    }
}
