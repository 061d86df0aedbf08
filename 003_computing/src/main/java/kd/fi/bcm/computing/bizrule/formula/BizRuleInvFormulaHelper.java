package kd.fi.bcm.computing.bizrule.formula;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 规则函数 inv：取投资变动金额，由公式服务按 Inv 公式（被投资公司、投资科目、变动类型、币别、取数方式）计算。
 * 维度参数形如 "E@被投资公司,A@科目,CT@变动类型,C@币别"（维度可写编码或简码），被投资公司和币别缺省取上下文。
 * 取数方式：1 本期，2 本年累计，3 截至期末累计。
 */
public class BizRuleInvFormulaHelper {

    private static final List<String> TYPES = Arrays.asList("1", "2", "3");

    private BizRuleInvFormulaHelper() {
    }

    /**
     * The formula's dimension members by dimension number, with the investee and currency taken
     * from the context when not given; account and change type are required.
     */
    public static Map<String, String> checkParamAndSetDefault(IOutline outline, String dimStr, String typeStr) {
        // The trimmed type is what gets checked, so " 2 " passes here and getInvValue trims it
        // again before use.
        if (typeStr == null || !TYPES.contains(typeStr.trim())) {
            throw new BizRuleException(String.format(ResManager.loadKDString("inv函数的取数方式[%s]无效，只能是1、2或3。",
                    "BizRuleInvFormulaHelper_0", "fi-bcm-computing", new Object[0]), typeStr));
        }
        String modelNum = outline.getModelNum();
        Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        Map<String, String> scope = new LinkedHashMap<>(8);
        if (dimStr != null && !dimStr.trim().isEmpty()) {
            for (String part : dimStr.split(",")) {
                String[] dimAndMember = part.trim().split("[@.]", 2);
                if (dimAndMember.length != 2 || dimAndMember[1].trim().isEmpty()) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("inv函数的维度参数[%s]格式不对，应为维度@成员。",
                            "BizRuleInvFormulaHelper_1", "fi-bcm-computing", new Object[0]), part));
                }
                // A short number is mapped to its dimension number. Any other name is kept as
                // written, so a full dimension number also works.
                String dim = short2Number.getOrDefault(dimAndMember[0].trim(), dimAndMember[0].trim());
                String member = dimAndMember[1].trim();
                if (MemberReader.findMemberByNumber(modelNum, dim, member) == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("在%1$s维度中未找到编码为%2$s的成员",
                            "ScriptDimension_6", "fi-bcm-computing", new Object[0]), dim, member));
                }
                // If the same dimension is given twice, the later part wins.
                scope.put(dim, member);
            }
        }
        Map<String, Pair<Long, String>> items = outline.getComputingContext().getScopeItems();
        // Only the investee and the currency have defaults from the context, and a default never
        // replaces a member given in dimStr.
        for (String dim : new String[]{PresetConstant.ENTITY_DIM, PresetConstant.CURRENCY_DIM}) {
            if (!scope.containsKey(dim) && items.get(dim) != null) {
                scope.put(dim, items.get(dim).p2);
            }
        }
        // Account and change type have no default, so a call that omits them fails here.
        for (String dim : new String[]{PresetConstant.ENTITY_DIM, PresetConstant.ACCOUNT_DIM, PresetConstant.CHANGETYPE_DIM, PresetConstant.CURRENCY_DIM}) {
            if (!scope.containsKey(dim)) {
                throw new BizRuleException(String.format(ResManager.loadKDString("inv函数缺少维度%s的成员。",
                        "BizRuleInvFormulaHelper_2", "fi-bcm-computing", new Object[0]), dim));
            }
        }
        return scope;
    }

    /**
     * The amount from the formula service for the context's scenario, year and period; zero when it
     * gives no value.
     */
    public static Object getInvValue(IOutline outline, Map<String, String> scope, String typeStr) {
        // The seven arguments are entity, account, change type, currency, fetch type and two empty
        // strings. For example, fetch type "2" becomes the fifth argument "2".
        String formula = String.format("Inv(\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"\",\"\")", scope.get(PresetConstant.ENTITY_DIM),
                scope.get(PresetConstant.ACCOUNT_DIM), scope.get(PresetConstant.CHANGETYPE_DIM), scope.get(PresetConstant.CURRENCY_DIM), typeStr.trim());
        Map<String, String> formulas = new HashMap<>(2);
        // "1" is the only key sent, and the result is read back under the same key below.
        formulas.put("1", formula);
        Map<String, Pair<Long, String>> items = outline.getComputingContext().getScopeItems();
        Map<String, String> args = new HashMap<>(8);
        // The service takes the model's shownumber, not its number.
        args.put("model", BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "shownumber",
                QFilter.of("number=?", outline.getModelNum()).toArray()).getString("shownumber"));
        // The context must carry the year, period and scenario, because each one is dereferenced
        // without a null check.
        args.put("fy", items.get(PresetConstant.FY_DIM).p2);
        args.put("period", items.get(PresetConstant.PERIOD_DIM).p2);
        args.put("scenariod", items.get(PresetConstant.SCENE_DIM).p2);
        Object reply = MsServiceHelper.invokeService("fi", "bcm", "CalculateMsService", "calculateFormulas",
                new Object[]{ObjectSerialUtil.toJson(formulas), ObjectSerialUtil.toJson(args)});
        // A null reply is handled like a reply without key "1", so the amount is zero.
        Map<String, Map<String, Object>> results = reply == null ? new HashMap<>() : ObjectSerialUtil.parseObject(reply.toString(), Map.class);
        Map<String, Object> result = results.get("1");
        if (result == null) {
            return BigDecimal.ZERO;
        }
        Object failed = result.get("failed");
        // A failure counts only when "failed" is Boolean true. In that case "v" carries the
        // service's message instead of an amount.
        if (failed instanceof Boolean && (Boolean) failed) {
            throw new BizRuleException(String.format(ResManager.loadKDString("公式%1$s 取数出错了,%2$s", "AboutFormulaServer_2",
                    "fi-bcm-computing", new Object[0]), formula, result.get("v")));
        }
        Object v = result.get("v");
        // The value is parsed from its text, and non-numeric text throws NumberFormatException.
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }
}
