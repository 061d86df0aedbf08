package kd.fi.bcm.business.invest.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 控股公司方案: the controlling holding companies of a model (entity members marked ctrlorg) and the
 * merge nodes each heads, for the consolidation scheme, scenario, year and period. Holding
 * companies only count when the model's "总分" (totalscore) ownership switch is on.
 */
public class CtrlHoldingCompanyScheme {

    private final long modelId;
    private final long cslschemeId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private Map<String, CtrlOrgPeekPool> ctrlPeekConfigSetting;

    public CtrlHoldingCompanyScheme(Long modelId, Long cslschemeId, Long scenarioId, Long fyId, Long periodId) {
        this.modelId = modelId == null ? 0L : modelId;
        this.cslschemeId = cslschemeId == null ? 0L : cslschemeId;
        this.scenarioId = scenarioId == null ? 0L : scenarioId;
        this.fyId = fyId == null ? 0L : fyId;
        this.periodId = periodId == null ? 0L : periodId;
    }

    /**
     * The holding companies by number, with the merge nodes of the entity tree that carry their
     * number; read on first use.
     */
    public Map<String, CtrlOrgPeekPool> getCtrlPeekConfigSetting() {
        if (ctrlPeekConfigSetting == null) {
            ctrlPeekConfigSetting = loadSetting();
        }
        return ctrlPeekConfigSetting;
    }

    /**
     * The holding company that controls the invested company: the nearest superior (in any of the
     * company's places in the entity tree) that is a holding company; null when there is none.
     */
    public String searchCtrlHoldingCompany(String investOrg) {
        Map<String, CtrlOrgPeekPool> setting = getCtrlPeekConfigSetting();
        if (setting.isEmpty() || investOrg == null) {
            return null;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (IDNumberTreeNode node : MemberReader.findEntityMemberByPredicate(modelNum, investOrg, n -> true)) {
            for (IDNumberTreeNode p = node.getParent(); p != null && p != IDNumberTreeNode.NotFoundTreeNode; p = p.getParent()) {
                if (setting.containsKey(p.getNumber())) {
                    return p.getNumber();
                }
            }
        }
        return null;
    }

    private Map<String, CtrlOrgPeekPool> loadSetting() {
        if (modelId == 0L || !InvRelationSetHelper.isTotalScore(modelId)) {
            return Collections.emptyMap();
        }
        Map<String, CtrlOrgPeekPool> setting = new LinkedHashMap<>(8);
        String modelNum = MemberReader.findModelNumberById(modelId);
        QFilter filter = new QFilter("model", "=", modelId).and("ctrlorg", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "number", filter.toArray())) {
            String number = row.getString("number");
            CtrlOrgPeekPool pool = setting.computeIfAbsent(number, CtrlOrgPeekPool::new);
            for (IDNumberTreeNode node : MemberReader.findEntityMemberByPredicate(modelNum, number, n -> !n.isLeaf())) {
                if (pool.getMergeOrgNodeList().stream().noneMatch(m -> m.getId() == node.getId())) {
                    pool.addMergeOrgNode(new MergeOrgNode(node.getId(), node.getNumber()));
                }
            }
        }
        return setting;
    }

    @Override
    public String toString() {
        return String.format("CtrlHoldingCompanyScheme[model=%s, cslscheme=%s, scenario=%s, year=%s, period=%s]", modelId, cslschemeId,
                scenarioId, fyId, periodId);
    }
}
