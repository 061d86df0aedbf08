/*
 * Supports the script translate function in two steps. checkParamAndSetDefault resolves and
 * validates the five members a translation needs. translate takes that map, finds the
 * organisation's own currency, and sends a convert request to the conversion service. The map from
 * the first call is the input to the second. translate reads its entries without null checks, so
 * it relies on the first call's check having run.
 */
package kd.fi.bcm.computing.bizrule.formula;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 规则函数 translate：把组织的本位币数据折算到目标币，由折算服务执行。
 */
public class BizRuleTranslateFormulaHelper {

    private BizRuleTranslateFormulaHelper() {
    }

    /**
     * The members of the translation by dimension number: the organisation (the context one when
     * entCode is empty), the target currency, and the context's scenario, year and period.
     */
    public static Map<String, IDNumberTreeNode> checkParamAndSetDefault(IOutline outline, String entCode, String tarCurrency) {
        String modelNum = outline.getModelNum();
        Map<String, Pair<Long, String>> items = outline.getComputingContext().getScopeItems();
        // An empty or blank entCode falls back to the entity number in the context scope;
        // otherwise entCode is trimmed, so " E01 " becomes "E01".
        String entity = entCode == null || entCode.trim().isEmpty()
                ? (items.get(PresetConstant.ENTITY_DIM) == null ? null : items.get(PresetConstant.ENTITY_DIM).p2) : entCode.trim();
        // Insertion order is kept, so the check below reports the first bad dimension in this
        // order: entity, currency, scenario, year, period.
        Map<String, IDNumberTreeNode> members = new LinkedHashMap<>(8);
        // A missing number maps to the not-found node rather than to null, so the single check
        // below covers both cases.
        members.put(PresetConstant.ENTITY_DIM, entity == null ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findEntityMemberByNum(modelNum, entity));
        members.put(PresetConstant.CURRENCY_DIM, tarCurrency == null ? IDNumberTreeNode.NotFoundTreeNode
                : MemberReader.findCurrencyMemberByNum(modelNum, tarCurrency.trim()));
        // Scenario, year and period always come from the context scope, never from the arguments.
        for (String dim : new String[]{PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM}) {
            Pair<Long, String> pair = items.get(dim);
            members.put(dim, pair == null ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findMemberByNumber(modelNum, dim, pair.p2));
        }
        // The first entry that is null or NotFoundTreeNode throws, naming its dimension number.
        members.forEach((dim, node) -> {
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                throw new BizRuleException(String.format(ResManager.loadKDString("translate函数缺少有效的%s维度成员。",
                        "BizRuleTranslateFormulaHelper_0", "fi-bcm-computing", new Object[0]), dim));
            }
        });
        return members;
    }

    /**
     * Translates the organisation's data from its own currency to the target currency; nothing to
     * do when they are the same.
     */
    public static void translate(IOutline outline, Map<String, IDNumberTreeNode> dimAndMemMap, String entCode, String tarCurrency) {
        String modelNum = outline.getModelNum();
        IDNumberTreeNode entity = dimAndMemMap.get(PresetConstant.ENTITY_DIM);
        IDNumberTreeNode target = dimAndMemMap.get(PresetConstant.CURRENCY_DIM);
        // The source currency is the organisation member's own currency number, read from the node
        // rather than from the map.
        String srcCurrency = entity.getCurrency();
        if (srcCurrency == null || srcCurrency.isEmpty()) {
            throw new BizRuleException(String.format(ResManager.loadKDString("组织%s未设置本位币。",
                    "BizRuleTranslateFormulaHelper_1", "fi-bcm-computing", new Object[0]), entity.getNumber()));
        }
        // Compared by number: a source of CNY and a target of CNY return here without calling the
        // service.
        if (srcCurrency.equals(target.getNumber())) {
            return;
        }
        // Looked up only for its id, which is used in the currency scope below.
        IDNumberTreeNode source = MemberReader.findCurrencyMemberByNum(modelNum, srcCurrency);
        Pair<Long, String> model = Pair.onePair(MemberReader.findModelIdByNum(modelNum), modelNum);
        ConvertParam param = new ConvertParam(null, Pair.onePair(target.getId(), target.getNumber()), model);
        // Entity, scenario, year and period are fixed to the checked members. Currency is fixed
        // separately to the source, because the map's currency entry is the target.
        for (String dim : new String[]{PresetConstant.ENTITY_DIM, PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM}) {
            IDNumberTreeNode node = dimAndMemMap.get(dim);
            param.addFixScope(dim, node.getNumber(), node.getId());
        }
        param.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency, source.getId());
        // The param is sent in its string form to the convert method of the fi/bcm ConvertService;
        // the call's result is not used.
        DispatchServiceHelper.invokeBizService("fi", "bcm", "ConvertService", "convert", new Object[]{param.toString()});
    }
}
