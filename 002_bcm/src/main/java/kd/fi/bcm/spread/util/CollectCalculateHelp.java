/*
 * Turns batch-calculated data-collection formulas into parameters for one shared fetch, then turns
 * the fetch results back into report pack keys. packRefParam maps each formula's GL dimensions and
 * float parameters to the BCM dimension members of the template's float area, and builds a
 * GL-member to BCM-member multimap. batchPackKeys later uses that multimap to translate the
 * "|"-separated GL result keys into BCM member lists, ordered by the formula's "@" row/column
 * dimensions. Both phases rely on the parsed child fetch functions appearing in the same order as
 * the child expression UUIDs and their result maps. canBatchCal and walkFormula decide which
 * formulas can take part.
 */
package kd.fi.bcm.spread.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.collections4.MapUtils;

public class CollectCalculateHelp {
    /**
     * Parse failures in getExpression are logged here rather than rethrown.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, CollectCalculateHelp.class);

    /**
     * Function numbers that may be fetched in batch; lookups compare them against lower-cased
     * function names.
     */
    public static final Set<String> batchSupportFormulas = DataCollectUtil.getCanBatchFormulaNums();

    /**
     * 给参照取数包参数
     */
    public static RefParamResult packRefParam(List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim, Table<String, String, String> param2BcmDim,  Map<String, Long> filterDimSetting){
        RefParamResult refParamResult = new RefParamResult();
        // An empty or null batch yields an empty result with none of its maps set.
        if(CollectionUtil.isEmpty(batchCalList)) return refParamResult;
        // bcm维度 -> 维度成员
        Map<String, Set<String>> dimToMembs = AnalysisFormulaUtil.getFloatDimmembMap(batchCalList.get(0).getTempleId(), batchCalList.get(0).getFloatarea(), filterDimSetting);
        // 已处理过的gl维度组合
        Set<List<String>> isSameGDim = new HashSet<>(10);
        for(AbstractFormula formula : batchCalList){
            // p1 maps a fetch-function number to its float parameters; p2 lists the GL dimensions
            // the formula uses.
            Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula.getFormulaStr());
            if(pair.p2.isEmpty() && pair.p1.isEmpty()){
                formula.setMsg("not support formula format.");
                continue;
            }
            // 公式编码|浮动参数 -> 对应bcm维度的成员
            Map<String, Set<String>> floatParam = collectFloatParamMems(param2BcmDim, dimToMembs, formula, pair);
            // Set for each formula that passes the format check, so the result holds the map built
            // for the last such formula.
            refParamResult.setFloatParam(floatParam);
            Map<String, Set<String>> glDimToBcmMembs = new HashMap<>(10);
            // 相同维度只生成一次关联关系
            if(isSameGDim.add(pair.p2)){
                // 公式设置的gl维度 -> bcm成员
                for(String glDim : pair.p2){
                    // glDimToBcmDim.get yields null for an unmapped GL dimension, so containsKey
                    // fails and the formula is flagged.
                    if (!dimToMembs.containsKey(glDimToBcmDim.get(glDim))){
                        String msg = String.format(ResManager.loadKDString("公式中的 %s 缺少维度映射，请检查公式取数的维度映射配置。", "CollectCalculateHelp_1", "fi-bcm-business", new Object[0]), glDim);
                        formula.setMsg(msg);
                        break;
                    }
                    glDimToBcmMembs.put(glDim, dimToMembs.get(glDimToBcmDim.get(glDim)));
                }
                // The message may also come from collectFloatParamMems; removing the combination
                // lets a later formula with the same GL dimensions build the mapping.
                if(formula.getMsg() != null){
                    isSameGDim.remove(pair.p2);
                    continue;
                }
                HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
                Map<String, Set<String>> refParam = Maps.newHashMap();
                // The callback ignores the dimension name and value and passes only the multimap
                // of "glDim_-bcmMem" keys to createRefParam, which fills glMem2BcmMems and
                // refParam as a side effect.
                HashMultimap<String, String> glDimBcmMem2GlMems = AnalysisFormulaUtil.getAssgrpMapValue(glDimToBcmMembs, (bcmMems, glDimName, val) -> createRefParam(bcmMems, glDimToBcmDim, glMem2BcmMems, refParam));
                // Each newly seen GL combination creates fresh maps that replace the ones set for
                // the previous combination.
                refParamResult.setRefParam(refParam);
                refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
                refParamResult.setGlMem2BcmMems(glMem2BcmMems);
            }
        }

        return refParamResult;
    }

    /**
     * For each fetch-function number and each of its float parameters, looks up the BCM dimension
     * in param2BcmDim and stores that dimension's members under "formulaNum|param". A missing
     * mapping sets the formula message and stops only that function's parameter list; other
     * function numbers continue.
     */
    private static Map<String, Set<String>> collectFloatParamMems(Table<String, String, String> param2BcmDim, Map<String, Set<String>> dimToMembs, AbstractFormula formula, Pair<Map<String, List<String>>, List<String>> pair) {
        Map<String, Set<String>> floatParam = new HashMap<>(10);
        for (Map.Entry<String, List<String>> formula2params : pair.p1.entrySet()) {
            String formulaNum = formula2params.getKey();
            for(String param : formula2params.getValue()){
                String bcmDim = param2BcmDim.get(formulaNum, param);
                if(!dimToMembs.containsKey(bcmDim)){
                    String msg = String.format(ResManager.loadKDString("公式中的 %s 缺少维度映射，请检查公式取数的浮动参数映射配置。", "CollectCalculateHelp_5", "fi-bcm-business", new Object[0]), param);
                    formula.setMsg(msg);
                    break;
                }
                floatParam.put(formulaNum + "|" + param, dimToMembs.get(bcmDim));
            }
        }
        return floatParam;
    }

    /**
     * Each key of result has the form "glDim_-bcmMem", and its values are GL member numbers.
     * Example: key "G28_-1001" with values {"6001"}, with G28 mapped to D_entity, gives
     * glMem2BcmMems "G28-6001" -> "D_entity-1001" and adds 6001 to refParam under G28. Keys that
     * do not split into exactly two parts are skipped, and a null result does nothing.
     */
    private static void createRefParam(HashMultimap<String, String> result, Map<String, String> glDimToBcmDim, HashMultimap<String, String> glMem2BcmMems, Map<String, Set<String>> refParam) {
        if (result != null) {
            for (String key : result.keySet()) {
                String[] split = key.split("_-");
                if (split.length == 2) {
                    String glDim = split[0];
                    String bcmMem = split[1];
                    String bcmDim = glDimToBcmDim.get(glDim);
                    Set<String> numbers = result.get(key);
                    for (String number : numbers) {
                        glMem2BcmMems.put(glDim + "-" + number, bcmDim + "-" + bcmMem);
                        refParam.computeIfAbsent(glDim, e -> new HashSet<>()).add(number);
                    }
                }
            }
        }
    }

    /**
     * expressStatusList and formulas are index-aligned. For each formula it gathers the per-child
     * fetch results, each child's float-parameter index, the "@" reference dimensions and the
     * parsed child fetch functions, then converts the result keys into BCM member combinations.
     * Duplicates collapse in a set, and each distinct combination becomes one PackKey.
     */
    public static List<IPackKey> batchPackKeys(List<ExpressStatus> expressStatusList , List<AbstractFormula> formulas ,
            Map<String, Object> collectResultSet, Long modelId,
            HashMultimap<String, String> glMem2BcmMems,  List<AbstractFormula> failFormula, Map<String, Integer> formulaKey2ParamIndex, Table<String, String, String> param2BcmDim) {
        // 汇总的bcm参照维度成员组合
        Set<List<String>> bcmDimMems = new HashSet<>(16);
        List<String> referenceBcmDimList = Lists.newArrayList();
        for (int i = 0; i < formulas.size(); i++) {
            // 获取子公式解析的uuid
            List<String> childParseExpr = expressStatusList.get(i).getChildParseExpr();
            AbstractFormula formula = formulas.get(i);
            // 获取每个函数的取数结果
            List<Map<String, Object>> formulaResultList = getFormulaResulaList(formula, childParseExpr, collectResultSet);
            // 浮动参数函数的入参索引，-1表示无浮动参数
            List<Integer> formulaParamIndex = Lists.newArrayList();
            // When formulaKey2ParamIndex is empty, formulaParamIndex stays empty and every child
            // is treated as having no float parameter.
            if (MapUtils.isNotEmpty(formulaKey2ParamIndex)) {
                // 获取浮动参数函数的参数索引
                for(String key : childParseExpr){
                    formulaParamIndex.add(formulaKey2ParamIndex.get(key));
                }
            }
            // 公式校验失败，未开启配置时不参与取数
            if(StringUtils.isNotEmpty(formula.getMsg())){
                failFormula.add(formula);
                // A flagged formula is still processed when the model's CM014 string-check option
                // is on; otherwise it only goes to failFormula.
                if(!ConfigServiceHelper.getBoolChildParam(modelId, "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber())){
                    continue;
                }
            }
            // 当前公式有多个bcm参考维度 - 汇总包参数
            referenceBcmDimList = bcmDimReference(formula);
            // 获取childFormula对应的取数公式相关pair<G114,(D_coa1|P_coa1,G28)>,其中父表达式解析会去除childFormula之外的公式,所以表达式解析的subUUID与pair顺序匹配
            List<Pair<Map<String,List<String>>, List<String>>> childFormulaPair = new ArrayList<>(10);
            // 解析公式
            walkFormula(getExpression(formula), e -> getChildFormulaPair(e, childFormulaPair));
            // 从取数结果中收集bcm成员 - 汇总包参数
            bcmDimMems.addAll(getBcmMemFromFormulaResult(formulaResultList, referenceBcmDimList, childFormulaPair,
                    glMem2BcmMems, formulaParamIndex, param2BcmDim));
        }
        List<IPackKey> packKeys = new ArrayList<>(16);
        for(List<String> bcmMems : bcmDimMems){
            // Each member list lines up position by position with the reference dimension list.
            packKeys.add(new PackKey(bcmMems, referenceBcmDimList));
        }
        return packKeys;
    }

    /**
     * Returns null when the formula text cannot be parsed; the error is only logged.
     */
    private static Expression getExpression(AbstractFormula f) {
        Expression exp = null;
        try{
            exp = ExcelFormulaPaserHelper.parse(f.getFormulaStr());
        }catch (Exception e){
            log.error(e);
        }
        return exp;
    }

    /**
     * Collects the row/column dimensions whose member number is "@". Example: rowcols [D_entity,
     * D_account] with rowcolMemNum ["@", "1001"] gives [D_entity].
     */
    private static List<String> bcmDimReference(AbstractFormula formula){
        String[] rowcols = formula.getRowcols();
        String[] rowcolMemNum = formula.getRowcolMemNum();
        List<String> referenceBcmDimList = Lists.newArrayList();
        for(int i = 0; i < rowcolMemNum.length; i++){
            if("@".equals(rowcolMemNum[i])){
                referenceBcmDimList.add(rowcols[i]);
            }
        }

        return referenceBcmDimList;
    }

    /**
     * Calls the consumer only for function nodes; other expression nodes, and a null consumer, are
     * ignored.
     */
    public static void walkFormula(Expression exp, Consumer<FunctionExpr> consumer) {
        ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e -> {
            if (e instanceof FunctionExpr) {
                if (consumer != null) {
                    consumer.accept((FunctionExpr)e);
                }
            }
        });
    }

    /**
     * Only functions in the register's Excel-unsupported set that are batch-capable and contain
     * "@" contribute a pair, keeping the list aligned with the child expressions that produce
     * results.
     */
    private static void getChildFormulaPair(FunctionExpr e, List<Pair<Map<String, List<String>>, List<String>>> childFormulaPair){
        if (FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)) && !isNotBatchCalFormula(e)) {
            // 只有可批量计算的取数函数才需要收集
            Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(e.toString());
            childFormulaPair.add(pair);
        } else {
            return;
        }
    }

    private static boolean isNotBatchCalFormula(FunctionExpr e){
        // True when the function is not batch-capable or its text has no "@" reference.
        return !batchSupportFormulas.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)) || e.toString().indexOf("@") == -1;
    }

    /**
     * Builds an empty pair and lets generateFloatAcctDy fill both lists from the formula text.
     */
    public static Pair<List<String>, List<String>> getFormulaDimPair(String formulaStr) {
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        AnalysisFormulaUtil.generateFloatAcctDy(formulaStr, pair);
        return pair;
    }

    /**
     * For each child result j, keys are "|"-separated members. Positions before floatParamIndex
     * are GL members translated through glMem2BcmMems; positions from floatParamIndex onward are
     * float-parameter members, stored directly under their BCM dimension.
     */
    private static List<List<String>> getBcmMemFromFormulaResult(List<Map<String, Object>> formulaResultList,
            List<String> referenceBcmDimList,
            List<Pair<Map<String,List<String>>, List<String>>> childFormulaPair,
            HashMultimap<String, String> glMem2BcmMems,
            List<Integer> formulaParamIndex,
            Table<String, String, String> param2BcmDim) {
        List<List<String>> bcmMemList = new ArrayList<>(16);
        for(int j = 0; j < formulaResultList.size(); j++){
            Pair<Map<String,List<String>>, List<String>> pair = childFormulaPair.get(j);
            List<String> glIndex = pair.p2;
            int floatParamIndex = -1;
            // 浮动参数索引为空说明当前表达式没有浮动参数
            if (!formulaParamIndex.isEmpty()){
                floatParamIndex = formulaParamIndex.get(j);
            }
            // 浮动参数对应的bcm维度
            List<String> bcmDims4floatParam = new ArrayList<>(10);
            // Float dimensions are resolved only when the child has a float parameter index;
            // otherwise the list stays empty.
            if (floatParamIndex != -1){
                bcmDims4floatParam = getBcmDimsByParams(param2BcmDim, pair.p1);
            }
            for(String glDimMem : formulaResultList.get(j).keySet()){
                String[] split = glDimMem.split("\\|");
                // 若无浮动参数，或者此时遍历的函数无浮动参数，则取参返回的key可能长度多1也可能一样,bcmDims4floatParam为空
                int paramIndex = bcmDims4floatParam.isEmpty() ? split.length : floatParamIndex;
                Map<String, String> membersByFormula = new HashMap<>(10);
                List<String> memsList = Lists.newArrayList();
                // Example: glIndex [G114, G28] plus one float dimension requires three parts, such
                // as "1001|6001|P01"; any other count aborts the whole batch with an exception.
                if(split.length != glIndex.size() + bcmDims4floatParam.size()){
                    String msg = String.format(ResManager.loadKDString("返回值 %s 维度个数和浮动维度数量 %d 不同。", "CollectCalculateHelp_2", "fi-bcm-business", new Object[0]), glDimMem, glIndex.size() + bcmDims4floatParam.size());
                    throw new KDBizException(msg);
                }
                /* 将子公式返回的gl维度代码-成员编码改为 bcm维度代码-成员代码，形如D_entity-1001
                 */
                // 将gl的返回值key一一对应到bcm维度成员
                for (int i = 0; i < paramIndex; i++) {
                    // A GL member may map to several BCM members. Each "bcmDim-bcmMem" value is
                    // split at its first "-", so a later value for the same BCM dimension
                    // overwrites an earlier one; e.g. "G28-6001" -> "D_entity-1001" puts
                    // D_entity=1001.
                    glMem2BcmMems.get(glIndex.get(i) + "-" + split[i]).forEach(bcm2Mems->{
                        int index = bcm2Mems.indexOf("-");
                        membersByFormula.put(bcm2Mems.substring(0, index), bcm2Mems.substring(index + 1));
                    });
                }
                // 将浮动参数对应的成员填充到membersByFormula
                for (int i = 0; i < bcmDims4floatParam.size(); i++) {
                    // Continuing the example with floatParamIndex 2 and float dimension D_product,
                    // "P01" is stored as D_product=P01.
                    membersByFormula.put(bcmDims4floatParam.get(i), split[i + floatParamIndex]);
                }
                // Members follow referenceBcmDimList order; a reference dimension not filled above
                // contributes null.
                referenceBcmDimList.forEach(dim -> memsList.add(membersByFormula.get(dim)));
                bcmMemList.add(memsList);
            }
        }
        return bcmMemList;
    }

    /**
     * Formula numbers are lower-cased before the table lookup. BCM dimensions are appended in map
     * iteration order, and an unmapped parameter adds null.
     */
    public static List<String> getBcmDimsByParams(Table<String, String, String> param2BcmDim, Map<String, List<String>> paramDims) {
        List<String> bcmDims = new ArrayList<>(10);
        if(MapUtils.isEmpty(paramDims)){// 非浮动参数公式
            return bcmDims;
        }
        // 遍历当前子公式中的浮动参数，转换成维度代码
        for(Map.Entry<String, List<String>> formulaNum2param : paramDims.entrySet()){
            String formulaNum = formulaNum2param.getKey().toLowerCase();
            List<String> params = formulaNum2param.getValue();
            for(String param: params){
                String bcmDim = param2BcmDim.get(formulaNum, param);
                bcmDims.add(bcmDim);
            }
        }
        return bcmDims;
    }

    /**
     * Produces one entry per child UUID, in order. A Map result is used as is; an Exception or any
     * other value, including a missing entry, sets the formula message and adds an empty map
     * placeholder.
     */
    private static List<Map<String,Object>> getFormulaResulaList(AbstractFormula formula,
            List<String> childParseExpr,
            Map<String, Object> collectResultSet) {
        List<Map<String,Object>> formulaResultList = Lists.newArrayList();
        for (String childUUID : childParseExpr) {
            Object v = collectResultSet.get(childUUID);
            if (v instanceof Map) {
                Map<String, Object> value = (Map<String, Object>)v;
                formulaResultList.add(value);
            } else if (v instanceof Exception) {
                String msg = String.format(ResManager.loadKDString("取数接口返回值是异常: %s。", "CollectCalculateHelp_3", "fi-bcm-business", new Object[0]), v);
                formula.setMsg(msg);
                formulaResultList.add(Maps.newHashMap());
            } else {
                String msg = String.format(ResManager.loadKDString("取数接口返回值是空。", "CollectCalculateHelp_4", "fi-bcm-business", new Object[0]), v);
                formula.setMsg(msg);
                formulaResultList.add(Maps.newHashMap());
            }
        }
        return formulaResultList;
    }

    /**
     * Stays true unless some function in the register's Excel-unsupported set is missing from
     * batchSupportFormulas; other functions do not affect the result. The AtomicBoolean is a
     * mutable flag the lambda can change.
     */
    public static Boolean canBatchCal(AbstractFormula f) {
        AtomicBoolean canBatchCal= new AtomicBoolean(true);
        // 解析公式
        walkFormula(getExpression(f), e -> excuteCanBatchCal(e, canBatchCal));
        return canBatchCal.get();
    }

    private static void excuteCanBatchCal(FunctionExpr e, AtomicBoolean canBatchCal){
        // Once the flag is false it is not re-evaluated, so a later batch-capable function cannot
        // turn it back to true.
        if(canBatchCal.get() && FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))){
            canBatchCal.set(batchSupportFormulas.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)));
        }
    }

}
