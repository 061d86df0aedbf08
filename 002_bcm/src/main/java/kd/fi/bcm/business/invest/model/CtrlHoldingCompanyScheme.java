package kd.fi.bcm.business.invest.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 控股公司方案: the controlling holding companies of a model, for the consolidation scheme, scenario,
 * year and period. An entity member names its holding company (ctrlorg); the holding company heads
 * the merge nodes that carry its number. Holding companies only count when the model's "总分"
 * (totalscore) ownership switch is on.
 */
public class CtrlHoldingCompanyScheme {

    private final long modelId;
    private final long cslschemeId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private Map<String, CtrlOrgPeekPool> ctrlPeekConfigSetting;
    private Map<String, String> org2CtrlOrg;

    public CtrlHoldingCompanyScheme(Long modelId, Long cslschemeId, Long scenarioId, Long fyId, Long periodId) {
        // Null ids become 0. A model id of 0 makes loadSetting load nothing.
        this.modelId = modelId == null ? 0L : modelId;
        this.cslschemeId = cslschemeId == null ? 0L : cslschemeId;
        this.scenarioId = scenarioId == null ? 0L : scenarioId;
        this.fyId = fyId == null ? 0L : fyId;
        this.periodId = periodId == null ? 0L : periodId;
    }

    /**
     * By organisation number, the merge nodes of its holding company; read on first use.
     */
    public Map<String, CtrlOrgPeekPool> getCtrlPeekConfigSetting() {
        // loadSetting fills both maps, so whichever getter runs first triggers the single load.
        if (ctrlPeekConfigSetting == null) {
            loadSetting();
        }
        return ctrlPeekConfigSetting;
    }

    /**
     * The number of the holding company of the invested company; null when it has none.
     */
    public String searchCtrlHoldingCompany(String investOrg) {
        if (org2CtrlOrg == null) {
            loadSetting();
        }
        // The load still happens first; a null investOrg then gives null.
        return investOrg == null ? null : org2CtrlOrg.get(investOrg);
    }

    private void loadSetting() {
        ctrlPeekConfigSetting = new LinkedHashMap<>(8);
        org2CtrlOrg = new LinkedHashMap<>(8);
        // With the switch off, both maps stay empty, so every lookup gives null or nothing.
        if (modelId == 0L || !InvRelationSetHelper.isTotalScore(modelId)) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        QFilter filter = new QFilter("model", "=", modelId).and("ctrlorg", "!=", 0L);
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "number,ctrlorg.number", filter.toArray())) {
            String number = row.getString("number");
            String ctrlOrg = row.getString("ctrlorg.number");
            // The first row of a number wins; later rows with the same number are skipped.
            if (ctrlOrg == null || ctrlOrg.isEmpty() || org2CtrlOrg.containsKey(number)) {
                continue;
            }
            org2CtrlOrg.put(number, ctrlOrg);
            CtrlOrgPeekPool pool = new CtrlOrgPeekPool(ctrlOrg);
            // The pool's merge nodes are the non-leaf members found for the holding company's
            // number.
            for (IDNumberTreeNode node : MemberReader.findEntityMemberByPredicate(modelNum, ctrlOrg, n -> !n.isLeaf())) {
                pool.addMergeOrgNode(new MergeOrgNode(node.getId(), node.getNumber()));
            }
            ctrlPeekConfigSetting.put(number, pool);
        }
    }

    @Override
    public String toString() {
        return String.format("CtrlHoldingCompanyScheme[model=%s, cslscheme=%s, scenario=%s, year=%s, period=%s]", modelId, cslschemeId,
                scenarioId, fyId, periodId);
    }
}
