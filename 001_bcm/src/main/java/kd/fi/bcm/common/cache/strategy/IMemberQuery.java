/*
 * Reads one dimension member tree: its tree entity, and all of a model's nodes.
 */
package kd.fi.bcm.common.cache.strategy;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * 一棵维度成员树的读取：从成员树实体读出模型的全部成员并建成节点
 */
public interface IMemberQuery {

    /**
     * 成员树实体，如 bcm_entitymembertree
     */
    String getEntityName();

    MemberReader.NodeList getAllNodes(String modelNum);
}
