/*
 * Holds one node of an adjustment conversion path: an entity member id, source and target currency
 * member ids, and dimension selections kept both as member ids and as member numbers.
 * queryDimMemNode resolves a selected member id through the thread cache, and getShowMsg turns the
 * ids into a readable label. The maps are created once, so clear can reset the node for reuse.
 */
package kd.fi.bcm.business.adjust.convert;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * @Description: 调整表折算路径节点
 */
public class AdjustConvertPathNode {

    /**
     * Entity member id; getShowMsg resolves it with findEntityMemberById.
     */
    private Long cvtOrg;

    /**
     * The two currency member ids are resolved by model number in getShowMsg.
     */
    private Long srcCurrency;

    private Long tarCurrency;

    /**
     * 维度选值
     *
     * e.g. 维度编码、成员id
     */
    private final Map<String, Long> dimComb = new HashMap<>(16);

    /**
     * 维度选值
     *
     * e.g. 维度编码、成员编码
     */
    private final Map<String, String> dimNumCombMap = new HashMap<>(16);


    public Long getCvtOrg() {
        return cvtOrg;
    }

    public void setCvtOrg(Long cvtOrg) {
        this.cvtOrg = cvtOrg;
    }

    public Long getSrcCurrency() {
        return srcCurrency;
    }

    public void setSrcCurrency(Long srcCurrency) {
        this.srcCurrency = srcCurrency;
    }

    public Long getTarCurrency() {
        return tarCurrency;
    }

    public void setTarCurrency(Long tarCurrency) {
        this.tarCurrency = tarCurrency;
    }

    /**
     * A repeated dimension number overwrites the earlier member id, so each dimension holds at
     * most one selection.
     */
    public void setDimComb(String dimNum, Long memId) {
        this.dimComb.put(dimNum, memId);
    }

    public void setDimNumComb(String dimNum, String memNum) {
        this.dimNumCombMap.put(dimNum, memNum);
    }

    /**
     * Both getters return the live maps, so changes made by callers show up in this node.
     */
    public Map<String, String> getDimNumCombMap() {
        return dimNumCombMap;
    }

    public Map<String, Long> getDimComb() {
        return dimComb;
    }

    public IDNumberTreeNode queryDimMemNode(Long modelId, String dimNum) {
        return BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId) ,dimNum, dimComb.get(dimNum));
    }

    public String getShowMsg(Long modelId) {
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, this.cvtOrg);
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode srcCurrencyNode = MemberReader.findCurrencyMemberById(modelNum, this.srcCurrency);
        IDNumberTreeNode tarCurrencyNode = MemberReader.findCurrencyMemberById(modelNum, this.tarCurrency);

        StringBuilder sb = new StringBuilder();
        // A member that cannot be found adds an empty part. For example, entity E1 with currencies
        // CNY and USD gives E1(CNY->USD), and an unknown target currency gives E1(CNY->).
        sb.append(IDNumberTreeNode.NotFoundTreeNode == entityMember ? "" : entityMember.getNumber())
                .append("(")
                .append(IDNumberTreeNode.NotFoundTreeNode == srcCurrencyNode ? "" : srcCurrencyNode.getNumber()).append("->")
                .append(IDNumberTreeNode.NotFoundTreeNode == tarCurrencyNode ? "" : tarCurrencyNode.getNumber())
                .append(")");
        return sb.toString();
    }

    /**
     * Only the three ids and dimComb are reset; entries in dimNumCombMap are kept.
     */
    public void clear() {
        this.cvtOrg = null;
        this.srcCurrency = null;
        this.tarCurrency = null;
        this.dimComb.clear();
    }
}
