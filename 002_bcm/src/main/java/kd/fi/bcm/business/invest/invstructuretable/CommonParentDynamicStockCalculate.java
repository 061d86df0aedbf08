/*
 * Computes dynamic stock-ratio rows for same-control common-parent cases, in four steps that
 * calculateResult runs in fixed order. Equity records (bcm_invsharerela) in the same-control
 * business types are grouped per investee into ShareRelaPair objects. Entity change records are
 * grouped per organisation, covering those investees and their controlling-holding merge nodes.
 * Each pair is then linked to those change records, and every matched record pair under a listed
 * merge node adds a disposal and a newly added entry to DynamicStockNode tables. Those nodes are
 * finally turned into rows filled with context values; each step reads maps filled by the one
 * before.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgBizTypeSameControlPairModel;
import kd.fi.bcm.business.invest.invstructuretable.model.ShareRelaPair;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.model.CtrlOrgPeekPool;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.invest.model.MergeOrgNode;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 同控共同父级动态股比抵消计算
 */
class CommonParentDynamicStockCalculate extends AbstractDynamicStockCalculate {
    /**
     * Controlling-holding configuration for the context's model, scenario, year and period; used
     * both to widen the change-record query and to attach merge nodes' change records to each
     * pair.
     */
    private final CtrlHoldingCompanyScheme ctrlHoldingScheme;
    /**
     * Filled by sortInvestBizRecord, read by sortChangeTypeRecord for its query keys and by
     * collectOrgSameControlPath, which clears it at the end.
     */
    private final Map<String/*投资单位*/, ShareRelaPair> num2ShareRelaPairMap = new HashMap<>(16);
    private final Map<String/*组织*/, OrgBizTypeSameControlPairModel> num2OrgBizPairMap = new HashMap<>(16);
    /**
     * Common parent number to a shareholder-by-investee table of nodes; filled through
     * queryDynamicStockNode and read by buildResult.
     */
    private final Map<String/*共同父级*/, Table<String/*持股单位*/, String/*被投资单位*/, DynamicStockNode>> merge2relaKey2NodeMap = new HashMap<>(16);

    public CommonParentDynamicStockCalculate(InvStructureContext ctx, InvDynamicStockParam param) {
        super(ctx, param);
        this.ctrlHoldingScheme = new CtrlHoldingCompanyScheme(getCtx().getModelId(), 0L, getCtx().getScenarioId(), getCtx().getFyId(), getCtx().getPeriodId());
    }

    @Override
    public List<DynamicObject> calculateResult() {
        getCtx().addTag(ResManager.loadKDString("同控共同父级开始计算", "InvDynamicStockService_17", "fi-bcm-business"), () -> "start");
        //增加同控关联业务类型
        Set<String> defaultBizTypes = new HashSet<>(2);
        defaultBizTypes.add(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue());
        defaultBizTypes.add(OrgBizChangeTypeEnum.sameControlDisposal.getValue());
        // Same-control newly added and disposal are the default types; the resolved set derived
        // from them for the model filters both queries below.
        Set<String> bizTypeScope = InvDynamicStockRatioHelper.resolveBizTypeScope(getCtx().getModelId(), defaultBizTypes);
        getCtx().addTag(ResManager.loadKDString("查询变更记录范围", "InvDynamicStockService_18", "fi-bcm-business"), () -> bizTypeScope);
        //查询权益信息维护数据
        sortInvestBizRecord(bizTypeScope);
        //查询维度变更记录
        sortChangeTypeRecord(bizTypeScope);
        //执行配对，收集同控共同父级路径
        collectOrgSameControlPath();
        //处理计算结果
        return buildResult();
    }

    /**
     * Keeps only nodes whose id is among the context's effective organisations; null input gives
     * an empty set.
     */
    public Set<String> getNumbers(List<IDNumberTreeNode> nodes) {
        Set<Long> effectiveOrg = getCtx().getEffectiveOrg();
        Set<String> numbers = new HashSet<>();
        if (nodes != null) {
            for (IDNumberTreeNode node : nodes) {
                if (effectiveOrg.contains(node.getId())) {
                    numbers.add(node.getNumber());
                }
            }
        }
        return numbers;
    }

    /**
     * 权益信息维护记录分类
     *
     * @param bizTypeScope
     */
    private void sortInvestBizRecord(Set<String> bizTypeScope) {
        getCtx().addTag(ResManager.loadKDString("权益信息维护记录分类", "InvDynamicStockService_19", "fi-bcm-business"), () -> "start");
        QFBuilder qf = new QFBuilder("model", "=", getCtx().getModelId());
        qf.add("sharecase", "=", getCtx().getShareCaseId());
        qf.add("investeecompany.number", "in", getNumbers(getCtx().queryMergeOrg().getAllChildren(0)));
        qf.add("invchangetype.number", "in", bizTypeScope);
        // Only an upper date bound: records before the period start are fetched too and marked as
        // not current below.
        qf.add("investdate", "<=", getCtx().getEndDate());
        Set<String> invSelectFieldSet = InvDynamicStockRatioHelper.getInvShareRelaSelectField();
        // Adds the derived relatedBizType column; rows are then sorted newest first and by that
        // column within one date, so each pair receives its records in that order.
        invSelectFieldSet.add(InvDynamicStockRatioHelper.getBizTypeScopeFieldStr(getCtx().getModelId(), "invchangetype.number", "relatedBizType"));
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invsharerela", String.join(",", invSelectFieldSet), qf.toArray(), null).orderBy(new String[]{"investdate desc", "relatedBizType asc"});
        DynamicObjectCollection shareRelaDyList = ORMUtil.toDynamicObjectCollection(ds, "bcm_invsharerela");

        // 排序+分类：（日期、变动类型）、（日期、同控共同父级新增）、（日期、同控共同父级处置）
        shareRelaDyList.forEach(shareRelaDy -> {
            getCtx().addTag(ResManager.loadKDString("权益信息维护记录遍历配对", "InvDynamicStockService_20", "fi-bcm-business"), shareRelaDy::toString);
            String investeecompany = shareRelaDy.getString("investeecompany.number");
            // A record is current when its investdate is on or after the period start date.
            boolean isCurPeriod = getCtx().getStartDate().compareTo(shareRelaDy.getDate("investdate")) <= 0;
            ShareRelaPair sameControlPath = num2ShareRelaPairMap.computeIfAbsent(investeecompany, path ->
                    isCurPeriod ? new ShareRelaPair(getCtx()) : null);//仅统计范围期间数据
            if (sameControlPath != null) {
                sameControlPath.addShareRelaDy(shareRelaDy, shareRelaDy.getString("relatedBizType"), isCurPeriod);
            }
        });
        getCtx().addTag(ResManager.loadKDString("权益信息维护记录配对结果如下", "InvDynamicStockService_21", "fi-bcm-business"), () -> num2ShareRelaPairMap);
        getCtx().addTag(ResManager.loadKDString("权益信息维护记录分类", "InvDynamicStockService_19", "fi-bcm-business"), () -> "end");
    }

    /**
     * 维度变更记录分类
     *
     * @param bizTypeScope
     */
    private void sortChangeTypeRecord(Set<String> bizTypeScope) {
        getCtx().addTag(ResManager.loadKDString("维度变更记录分类", "InvDynamicStockService_22", "fi-bcm-business"), () -> "start");
        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", getCtx().getModelId());
        // Queries change records for each investee collected above plus the merge nodes configured
        // for it as a controlling holder.
        qb.add("number", "in", resolveCtrlHolderSet(num2ShareRelaPairMap.keySet()));
        qb.add("bizchangerds.changetype", "in", bizTypeScope);
        qb.add("bizchangerds.bizeffdate", "<=", getCtx().getEndDate());
        Set<String> bizSelectFieldSet = InvDynamicStockRatioHelper.getChangeTypeBizSelectField();
        bizSelectFieldSet.add("longnumber");
        bizSelectFieldSet.add(InvDynamicStockRatioHelper.getBizTypeScopeFieldStr(getCtx().getModelId(), "bizchangerds.changetype", "relatedChangetype"));
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_entitymembertree", String.join(",", bizSelectFieldSet), qb.toArray(), null).orderBy(new String[]{"bizeffdate desc", "relatedChangetype asc"});
        // 排序+分类：（日期、变动类型）、（日期、同控共同父级新增）、（日期、同控共同父级处置）
        try (DataSet rows = ds) {
            rows.forEachRemaining(p -> {
                getCtx().addTag(ResManager.loadKDString("权益信息维护记录遍历配对", "InvDynamicStockService_20", "fi-bcm-business"),
                        () -> String.format(
                                ResManager.loadKDString("编码%1$s长编码%2$s变更日期%3$s变动类型%4$s", "InvDynamicStockService_23", "fi-bcm-business"),
                                p.getString("number"), p.getString("longnumber"), p.get("bizeffdate"), p.get("relatedChangetype")));
                // Same current-period test as for equity records, using bizeffdate.
                boolean isCurPeriod = getCtx().getStartDate().compareTo(p.getDate("bizeffdate")) <= 0;
                //按组织归集维度变更记录
                num2OrgBizPairMap.computeIfAbsent(p.getString("number"), a -> new OrgBizTypeSameControlPairModel(getCtx()))
                        .addOrgBizTypeRecord(p.getLong("id"), p.getString("relatedChangetype"), isCurPeriod);
            });
        }
        getCtx().addTag(ResManager.loadKDString("维度变更记录分类", "InvDynamicStockService_22", "fi-bcm-business"), () -> "end");
    }

    /**
     * 解析控股节点集合：控股组织则基于控股归集配置取机构树节点
     *
     * @param orgNums
     * @return
     */
    private Set<String> resolveCtrlHolderSet(Set<String> orgNums) {
        // Each input number is kept, and a number with a controlling-holding pool also adds its
        // merge node numbers; e.g. {A} whose pool lists M1 and M2 gives {A, M1, M2}.
        Set<String> ctrlHolderSet = new HashSet<>(orgNums.size());
        for (String orgNum : orgNums) {
            CtrlOrgPeekPool ctrlPool = ctrlHoldingScheme.getCtrlPeekConfigSetting().get(orgNum);
            if (ctrlPool != null) {
                ctrlPool.getMergeOrgNodeList().forEach(p -> ctrlHolderSet.add(p.getNumber()));
                getCtx().addTag(ResManager.loadKDString("解析控股组织对应的合并节点", "InvDynamicStockService_24", "fi-bcm-business"), () -> String.format("%s -> %s", orgNum, ctrlPool.getMergeOrgNodeList().stream().map(MergeOrgNode::getNumber).collect(Collectors.toList())));
            }
            ctrlHolderSet.add(orgNum);
        }
        return ctrlHolderSet;
    }

    /**
     * 查询路径，获取同控共同父级抵消数据
     */
    private void collectOrgSameControlPath() {
        for (Map.Entry<String, ShareRelaPair> p : this.num2ShareRelaPairMap.entrySet()) {
            String investNum = p.getKey();
            ShareRelaPair shareRelaPair = p.getValue();
            //查询投资单位同控安排
            shareRelaPair.addOrgBizTypePair(this.num2OrgBizPairMap.get(investNum));
            //查询投资单位控股组织同控安排
            CtrlOrgPeekPool ctrlPool = this.ctrlHoldingScheme.getCtrlPeekConfigSetting().get(investNum);
            if (ctrlPool != null) {
                for (MergeOrgNode mergeOrgNode : ctrlPool.getMergeOrgNodeList()) {
                    // Change records of every merge node configured for the investee as
                    // controlling holder are attached as well.
                    shareRelaPair.addOrgBizTypePair(num2OrgBizPairMap.get(mergeOrgNode.getNumber()));
                }
            }
            //通过记录配对，查询同控安排中的单位路径
            shareRelaPair.forEach((recordPair, mergeNum) -> {
                // Only merge nodes in the parameter's organisation list produce entries.
                if (getParam().getOrgUnitNumLists().contains(mergeNum)) {
                    // 处置数据
                    DynamicObject disposalRecord = recordPair.p1;
                    String disShareHolder = disposalRecord.getString("shareholder.number");
                    String disInvest = disposalRecord.getString("investeecompany.number");
                    // Disposal and addition can have different shareholder and investee keys, so
                    // each side looks up its own node in the merge node's table.
                    DynamicStockNode dynamicStockNode = queryDynamicStockNode(mergeNum, disShareHolder, disInvest);
                    dynamicStockNode.addChildDynamicStockInfo(disposalRecord, OrgBizChangeTypeEnum.sameControlParentDisposal.getValue());
                    // 新增数据
                    DynamicObject addNewRecord = recordPair.p2;
                    String addShareHolder = addNewRecord.getString("shareholder.number");
                    String addInvest = addNewRecord.getString("investeecompany.number");
                    DynamicStockNode dynamicStockNode2 = queryDynamicStockNode(mergeNum, addShareHolder, addInvest);
                    dynamicStockNode2.addChildDynamicStockInfo(addNewRecord, OrgBizChangeTypeEnum.sameControlParentNewlyAdded.getValue());
                }
            });
        }
        // The pairs are not needed once their records sit in the node tables.
        this.num2ShareRelaPairMap.clear();
    }

    /**
     * 结果构建
     */
    private List<DynamicObject> buildResult() {
        List<DynamicObject> result = new ArrayList<>();
        merge2relaKey2NodeMap.forEach((mergeNum, stockNodeTable) -> {
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(getCtx().getModelNum(), mergeNum);
            Long storgeId = mergeNode.getBaseTreeNode().getId();
            // Merge nodes whose base tree node maps to a different share case than the parameter's
            // are skipped whole.
            if (!getParam().shareCaseId().equals(getParam().getOrgToCaseMap().get(storgeId))) {
                return;
            }
            for (Table.Cell<String, String, DynamicStockNode> cell : stockNodeTable.cellSet()) {
                // The row key is looked up as an InternalCompany member and the column key as an
                // Entity member.
                IDNumberTreeNode shareholder = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "InternalCompany", cell.getRowKey());
                IDNumberTreeNode investeecompany = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "Entity", cell.getColumnKey());
                // Each row the node produces comes back with its change type. Every row gets the
                // context's model, scenario, year, period and share case, status 0, and the
                // current user and time.
                InvDynamicStockRatioHelper.iteratorDynamicStockNode(cell.getValue(), (changeType, tempDy) -> {
                    tempDy.set("model", getCtx().getModelId());
                    tempDy.set("scenario", getCtx().getScenarioId());
                    tempDy.set("year", getCtx().getFyId());
                    tempDy.set("period", getCtx().getPeriodId());
                    tempDy.set("status", "0");
                    tempDy.set("modifytime", getCtx().curDate());
                    tempDy.set("modifierid", RequestContext.getOrCreate().getCurrUserId());
                    tempDy.set("sharecase", getCtx().getShareCaseId());
                    tempDy.set("shareholder", shareholder.getId());
                    tempDy.set("investeecompany", investeecompany.getId());
                    tempDy.set("merge", mergeNode.getId());
                    //保留手工修改的动态股比
                    if (getParam().calType() == 2 && tempDy.getInt("level") == 2) {
                        keepModifyDynamicStock(mergeNode.getNumber(), shareholder.getNumber(), investeecompany.getNumber(), changeType, tempDy);
                    }
                    result.add(tempDy);
                });
            }
        });
        getCtx().addTag(ResManager.loadKDString("同控共同父级结束计算", "InvDynamicStockService_25", "fi-bcm-business"), () -> "end");
        return result;
    }

    /**
     * 获取节点抵消数据
     *
     * @param mergeNum
     * @param shareholder
     * @param investeecompany
     * @return
     */
    private DynamicStockNode queryDynamicStockNode(String mergeNum, String shareholder, String investeecompany) {
        // Creates the merge node's table and the node on first use, so repeated calls with the
        // same three keys return the same node; new nodes take the current scale.
        Table<String, String, DynamicStockNode> table = this.merge2relaKey2NodeMap.computeIfAbsent(mergeNum, a -> HashBasedTable.create());
        DynamicStockNode stockNode = table.get(shareholder, investeecompany);
        if (stockNode == null) {
            stockNode = new DynamicStockNode(getCtx(),scale());
            table.put(shareholder, investeecompany, stockNode);
        }
        return stockNode;
    }

}
