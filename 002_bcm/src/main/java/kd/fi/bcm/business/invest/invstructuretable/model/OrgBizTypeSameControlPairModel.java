/*
 * Pairs same-control newly-added and disposal business-type records of investment organisations,
 * keeping one SameControlPairArrayStack per organisation "cslscheme.id" value. For each accepted
 * record it merges the organisation's parent path into either a newly-added or a disposal
 * OrgPathNode. getCommonPathList then returns, per scheme, the parent nodes the two sides share,
 * which ShareRelaPair intersects with its own record pairs.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
 * 投资组织对的影响系数 - 三要素之业务类型配对模型
 */
public class OrgBizTypeSameControlPairModel {
    private final AbstractContext ctx;
    /** 单模型下可能包含多个同控制组, 每个同控制组都需要独立配对关联的投资组织的【业务类型】 */
    private final Map<Long, SameControlPairArrayStack> isOrgBizPairMap = new HashMap<>(5);
    /** 当期新增的投资组织的关联父级路径 */
    private final OrgPathNode newlyAddOrgPathNode = new OrgPathNode();
    /** 当期处置的投资组织的关联父级路径 */
    private final OrgPathNode disposalOrgPathNode = new OrgPathNode();

    public OrgBizTypeSameControlPairModel(AbstractContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 获取投资组织配对中当期新增&处置的共同关联父级路径
     * @return {@link Map<Long, List<IDNumberTreeNode>>} key-同控制组, value-对应同控制组下共同关联父级路径
     */
    public Map<Long, List<IDNumberTreeNode>> getCommonPathList() {
        // Without records on both sides nothing can be shared, so an empty immutable map comes
        // back.
        if (newlyAddOrgPathNode.isEmpty() || disposalOrgPathNode.isEmpty()) {
            return Collections.emptyMap();
        }
        return newlyAddOrgPathNode.getCommonPathList(disposalOrgPathNode);
    }

    /**
     * 投资组织业务类型 - 配对策略实现
     * @param bizOrgId 投资组织id
     * @param bizTypeStr 投资组织业务类型
     * @param isCurPeriod 组织业务类型是否当期新建的记录
     * @return true-记录已加入配对， false-记录被忽略
     */
    public boolean addOrgBizTypeRecord(Long bizOrgId, String bizTypeStr, boolean isCurPeriod) {
        IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", bizOrgId);
        // The stack is chosen by the organisation's scheme id, so records of different schemes
        // never pair with each other.
        SameControlPairArrayStack controlStack = isOrgBizPairMap.computeIfAbsent(orgNode.getProperty("cslscheme.id"), a -> new SameControlPairArrayStack());
        if (controlStack.push(bizOrgId, bizTypeStr, isCurPeriod)) {
            // 分别合并新增、处置的投资组织的父级路径
            if (OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(bizTypeStr)) {
                newlyAddOrgPathNode.mergeOrgNode(orgNode);
            } else {
                disposalOrgPathNode.mergeOrgNode(orgNode);
            }
            return true;
        }
        return false;
    }
}
