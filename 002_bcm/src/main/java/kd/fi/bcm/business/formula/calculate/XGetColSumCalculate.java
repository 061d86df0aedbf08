/*
 * Evaluates column-sum formulas. Each formula's string parameters name a data model and a field,
 * may override context dimension members, and may give include and except scopes. These are turned
 * into a dimension map, a per-dimension JSON scope map and a list of extension filters for
 * ScriptBuiltinExtHelper.getColSum. execCalculate seeds the dimension map from getCtxDimMap, so
 * context members apply unless a parameter replaces them. The currency is then re-resolved through
 * TransMemberUtil before the sum is fetched. A failure inside the per-formula try block is logged
 * and stored on that formula, and the loop goes on to the next one.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.lang.StringUtils;

/**
 * Handles every XGetColSum formula of a run in one batch through execCalculate. It declares no
 * fields of its own and uses the cube, org and logger inherited from the base class.
 */
public class XGetColSumCalculate extends AbstractCalculate<XGetColSum> {
    
    /**
     * Nothing is prepared ahead of time; all parsing and member lookups happen per formula in
     * execCalculate.
     */
    @Override
    protected void initFormula() {
    
    }
    
    @Override
    protected void execCalculate(List<XGetColSum> formulas) {
        for (XGetColSum formula : formulas) {
            ParamList paramList = formula.getParamList();
            String modelNum = _ctx.getCubeNumber();
            Map<String, String> map = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
            // Nine parameters are the base form: model, field and seven dimension members. A tenth
            // adds an include scope and an eleventh an except scope. Any other count marks the
            // formula failed and skips it without calling getColSum.
            if (paramList.size() != 9 && paramList.size() != 10 && paramList.size() != 11) {
                formula.setException(new KDBizException("params is error"));
                continue;
            }
            try {
                String dataModel = "";
                String fieldNumber = "";
                Map<String, String> dimScope = new HashMap<>(16);
                List<String> extScope = new ArrayList<>(10);
                // Starts from the context members, and positions 2 to 8 below overwrite single
                // entries. Values may be null where the context had no member; the check after the
                // loop rejects those.
                Map<String, Pair<Long, String>> params = new HashMap<>(getCtxDimMap(formula));
                // index is the parameter position. It is advanced for every item, including
                // non-string and empty ones, so a skipped parameter does not shift later ones out
                // of their fixed slots.
                int index = 0;
                for (ParamItem paramItem : paramList) {
                    // Only literal string parameters are read. Any other expression type, or an
                    // empty string, leaves the context value for that slot.
                    if (paramItem.getParam() instanceof StringExpr) {
                        String value = ((StringExpr)paramItem.getParam()).getValue();
                        if(StringUtils.isNotEmpty(value)) {
                            switch (index) {
                                case 0: {
                                    dataModel = value.trim();
                                    break;
                                }
                                case 1: {
                                    fieldNumber = value.trim();
                                    break;
                                }
                                case 2: {
                                    // A member override must carry a prefix separated by '.' or
                                    // '@', and only the text after the first separator is the
                                    // member number: "X.M01" and "X@M01" both give "M01". A value
                                    // without a separator, or a number not found in the scenario
                                    // dimension, leaves the context scenario in place.
                                    if (value.contains(".")||value.contains("@")) {
                                        value = value.split("[.@]", 2)[1];
                                        IDNumberTreeNode scenarioNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.SCENARIO.getNumber(), value);
                                        if (scenarioNode != IDNumberTreeNode.NotFoundTreeNode) {
                                            params.put(DimEntityNumEnum.SCENARIO.getNumber(), Pair.onePair(scenarioNode.getId(), scenarioNode.getNumber()));
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    // Same prefix rule as position 2, applied to the year
                                    // dimension.
                                    if (value.contains(".")||value.contains("@")) {
                                        value = value.split("[.@]", 2)[1];
                                        IDNumberTreeNode yearNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.YEAR.getNumber(), value);
                                        if (yearNode != IDNumberTreeNode.NotFoundTreeNode) {
                                            params.put(DimEntityNumEnum.YEAR.getNumber(), Pair.onePair(yearNode.getId(), yearNode.getNumber()));
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    // Same prefix rule, applied to the period dimension.
                                    if (value.contains(".")||value.contains("@")) {
                                        value = value.split("[.@]", 2)[1];
                                        IDNumberTreeNode periodNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.PERIOD.getNumber(), value);
                                        if (periodNode != IDNumberTreeNode.NotFoundTreeNode) {
                                            params.put(DimEntityNumEnum.PERIOD.getNumber(), Pair.onePair(periodNode.getId(), periodNode.getNumber()));
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    // Same prefix rule, applied to the entity; the entity id found
                                    // here is what TransMemberUtil later receives.
                                    if (value.contains(".")||value.contains("@")) {
                                        value = value.split("[.@]", 2)[1];
                                        IDNumberTreeNode entityNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.ENTITY.getNumber(), value);
                                        if (entityNode != IDNumberTreeNode.NotFoundTreeNode) {
                                            params.put(DimEntityNumEnum.ENTITY.getNumber(), Pair.onePair(entityNode.getId(), entityNode.getNumber()));
                                        }
                                    }
                                    break;
                                }
                                case 6: {
                                    // Same prefix rule, applied to the currency. The member set
                                    // here only feeds the currency resolution after the loop,
                                    // which replaces it.
                                    if (value.contains(".")||value.contains("@")) {
                                        value = value.split("[.@]", 2)[1];
                                        IDNumberTreeNode currencyNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.CURRENCY.getNumber(), value);
                                        if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                                            params.put(DimEntityNumEnum.CURRENCY.getNumber(), Pair.onePair(currencyNode.getId(), currencyNode.getNumber()));
                                        }
                                    }
                                    break;
                                }
                                case 7: {
                                    // Same prefix rule, applied to the process dimension.
                                    if (value.contains(".")||value.contains("@")) {
                                        value = value.split("[.@]", 2)[1];
                                        IDNumberTreeNode processNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.PROCESS.getNumber(), value);
                                        if (processNode != IDNumberTreeNode.NotFoundTreeNode) {
                                            params.put(DimEntityNumEnum.PROCESS.getNumber(), Pair.onePair(processNode.getId(), processNode.getNumber()));
                                        }
                                    }
                                    break;
                                }
                                case 8: {
                                    // Same prefix rule, applied to the audit trial. It is the one
                                    // context dimension allowed to stay null.
                                    if (value.contains(".")||value.contains("@")) {
                                        value = value.split("[.@]", 2)[1];
                                        IDNumberTreeNode auditTrialNode = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.AUDITTRIAL.getNumber(), value);
                                        if (auditTrialNode != IDNumberTreeNode.NotFoundTreeNode) {
                                            params.put(DimEntityNumEnum.AUDITTRIAL.getNumber(), Pair.onePair(auditTrialNode.getId(), auditTrialNode.getNumber()));
                                        }
                                    }
                                    break;
                                }
                                case 9:
                                case 10: {
                                    // 9: include scope, 10: except scope; entries are dim[member].range(...) or ext.method(values)
                                    String scopeStr = value.trim();
                                    // Entries are split only at a comma that follows ')' or ']',
                                    // so commas inside parentheses stay within one entry. For
                                    // example, "A[M1],B[M2].Foo(x,y)" gives "A[M1]" and
                                    // "B[M2].Foo(x,y)".
                                    String[] scopes = scopeStr.trim().replace("),", ")|").replace("],", "]|").split("\\|");
                                    // Built fresh for each scope position. A dimension named at
                                    // both positions is therefore combined by the except step
                                    // below, not appended to.
                                    Map<String, List<Map<String,String>>> dimScopeMap = new HashMap<>(16);
                                    for (String scope : scopes) {
                                        // A bracketed entry is a dimension member: the text before
                                        // '[' is the dimension, and the text between the first '['
                                        // and the first ']' is the member number.
                                        if (scope.contains("[") && scope.contains("]")) {
                                            int start = scope.indexOf("[");
                                            int end = scope.indexOf("]");
                                            int range = 10;
                                            String dim = scope.substring(0, start).trim();
                                            // With nothing after ']' the range is
                                            // RangeEnum.VALUE_10. Otherwise the range name is read
                                            // between the first '.' and the first '(' after the
                                            // bracket, so "A[M1].Foo()" gives "Foo". An unknown
                                            // name keeps the literal default 10. A suffix with no
                                            // '(' throws, and the catch below fails the formula.
                                            if (end == scope.length() - 1) {
                                                range = RangeEnum.VALUE_10.getValue();
                                            } else {
                                                String rangeName = scope.substring(end + 1);
                                                rangeName = rangeName.substring(rangeName.indexOf(".") + 1, rangeName.indexOf("("));
                                                RangeEnum rangeByNumber = RangeEnum.getRangeByNumber(rangeName);
                                                if (rangeByNumber != null) {
                                                    range = rangeByNumber.getValue();
                                                }
                                            }
                                            // Entries whose dimension is neither a short nor a
                                            // full dimension number of the model are dropped
                                            // without error. Short numbers are replaced by the
                                            // full number first, so both spellings collect into
                                            // one list.
                                            if(map.containsKey(dim) || map.containsValue(dim)){
                                                if(map.containsKey(dim)){
                                                    dim = map.get(dim);
                                                }
                                                dimScopeMap.putIfAbsent(dim, new ArrayList<>());
                                                String mem = scope.substring(start + 1, end).trim();
                                                // Each member entry records its id, number and range
                                                // code as strings, and is appended under its
                                                // dimension in entry order.
                                                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, mem);
                                                Map<String,String> memScope = new HashMap<>(8);
                                                memScope.put("id", node.getId().toString());
                                                memScope.put("scope",String.valueOf(range));
                                                memScope.put("number",node.getNumber());
                                                dimScopeMap.get(dim).add(memScope);
                                            }
                                        } else if(scope.contains(".") && scope.contains("(") && scope.contains(")")){
                                            String[] exts = scope.split("\\.", 2);
                                            String extNum = exts[0].trim();
                                            String input = exts[1].substring(0, exts[1].indexOf("("));
                                            ParamConstant.MethodEnum methodEnum = index == 9 ? ParamConstant.MethodEnum.getInMethodEnumByInput(input) : ParamConstant.MethodEnum.getExceptMethodEnumByInput(input);
                                            // Unknown method names are ignored. The values are the
                                            // trimmed text between the first '(' and the first
                                            // ')'. For example, "E1.Foo( a;b )" gives
                                            // "E1@@code@@a;b", where code is the method's code;
                                            // empty parentheses give an empty third part.
                                            if(methodEnum != null){
                                                String valueStr = "";
                                                String trim = exts[1].substring(exts[1].indexOf("(") + 1, exts[1].indexOf(")")).trim();
                                                if(trim.length() > 0){
                                                    valueStr = trim;
                                                }
                                                String extStr = String.format("%s@@%s@@%s",extNum,methodEnum.getCode(),valueStr);
                                                extScope.add(extStr);
                                            }
                                        }
                                    }
                                    // Each dimension's member list is stored as one JSON string,
                                    // and extScope entries from both positions are kept. Position
                                    // 10 excepts: its dimension keeps the members position 9 gave
                                    // it (all of the dimension's members when it gave none) less
                                    // the excepted ones, each stored as the member itself.
                                    for (Map.Entry<String, List<Map<String, String>>> entry : dimScopeMap.entrySet()) {
                                        String dim = entry.getKey();
                                        List<Map<String, String>> members = entry.getValue();
                                        // Position 10 follows position 9 in the same loop, so
                                        // dimScope already holds position 9's JSON here. For
                                        // example, if position 9 yields M1, M2 and M3 and position
                                        // 10 yields M2, the dimension is stored as M1 and M3.
                                        if (index == 10) {
                                            Set<String> except = ScriptBuiltinExtHelper.scopeMembers(modelNum, dim, SerializationUtils.toJsonString(members));
                                            Collection<String> kept = dimScope.containsKey(dim) ? ScriptBuiltinExtHelper.scopeMembers(modelNum, dim, dimScope.get(dim))
                                                    : MemberReader.getAllNodeByDimNum(dim, modelNum).stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toList());
                                            // Rebuilt entries carry only a number and the VALUE_10
                                            // range, with no id, because they come from member
                                            // numbers rather than tree nodes.
                                            members = new ArrayList<>(kept.size());
                                            for (String number : kept) {
                                                if (!except.contains(number)) {
                                                    Map<String,String> memScope = new HashMap<>(8);
                                                    memScope.put("scope",String.valueOf(RangeEnum.VALUE_10.getValue()));
                                                    memScope.put("number",number);
                                                    members.add(memScope);
                                                }
                                            }
                                        }
                                        // At position 10 this overwrites position 9's entry for
                                        // the same dimension. Dimensions named only at position 9
                                        // keep their entry unchanged.
                                        dimScope.put(dim, SerializationUtils.toJsonString(members));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    index++;
                }
                // Every context dimension except the audit trial must now have a member, either
                // from the context or from an override.
                if(Arrays.stream(ParamConstant.CONTEXT_DIMENSIONS_ENUM).anyMatch(ctxDim -> params.get(ctxDim.getNumber()) == null && !DimEntityNumEnum.AUDITTRIAL.getNumber().equals(ctxDim.getNumber())))
                    throw new IllegalArgumentException("ctx dim missing");
                // resolve the actual currency for the entity and process
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelNum, params.get(DimEntityNumEnum.ENTITY.getNumber()).p1
                        , params.get(DimEntityNumEnum.PROCESS.getNumber()).p2
                        , params.get(DimEntityNumEnum.CURRENCY.getNumber()).p2
                        , params.get(DimEntityNumEnum.YEAR.getNumber()).p1
                        , params.get(DimEntityNumEnum.PERIOD.getNumber()).p1);
                // An empty resolved currency fails the formula. Otherwise its member replaces the
                // currency entry, so a currency from the context or from position 6 is only input
                // to the resolution, not the member that is summed.
                if(StringUtils.isEmpty(pair.p2)) throw new IllegalArgumentException("ctx dim missing");
                IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(modelNum, pair.p2);
                params.put(DimEntityNumEnum.CURRENCY.getNumber(), Pair.onePair(currency.getId(), currency.getNumber()));
                // Receives the data model and field numbers, the dimension map, the JSON scopes
                // and the extension filters; fillBack then writes its result as the formula's
                // value.
                Object result = ScriptBuiltinExtHelper.getColSum(modelNum,dataModel, fieldNumber, params,dimScope,extScope);
                formula.fillBack(result);
            } catch (Exception e) {
                // For the log, all literal string parameters are joined with commas in order, so
                // the message shows the formula's arguments next to the stack trace.
                StringJoiner sj = new StringJoiner(",");
                for (ParamItem paramItem : paramList) {
                    if (paramItem.getParam() instanceof StringExpr) {
                        sj.add(((StringExpr)paramItem.getParam()).getValue());
                    }
                }
                log.error(String.format("excuteScript error![%s]", sj), e);
                formula.setException(e);
            }
        }
    
    }
    
    /**
     * Builds the starting member for each context dimension. The entity pairs the real org id from
     * ChkCheckServiceHelper with the context's org. The other dimensions come from the formula's
     * own dimension map, keyed by the lower-cased number. A dimension with no value maps to null
     * rather than being left out, so the caller can detect it. For a present value the id is
     * looked up in the cube, while the given text is kept as the number.
     */
    public Map<String, Pair<Long, String>> getCtxDimMap(XGetColSum xGetColSum){
        Map<String,Pair<Long,String>> ctxDimMap = new HashMap<>(16);
        for (DimTypesEnum contextDimension : ParamConstant.CONTEXT_DIMENSIONS_ENUM) {
            String number = contextDimension.getNumber();
            String contextValue;
            if(contextDimension == DimTypesEnum.ENTITY){
                contextValue = _ctx.getOrg();
                ctxDimMap.put(contextDimension.getNumber(), Pair.onePair(ChkCheckServiceHelper.getRealOrgId(_ctx), contextValue));
            }else{
                // Locale.ENGLISH keeps the lower-casing independent of the default locale; under a
                // Turkish locale, for example, 'I' would otherwise become a dotless i.
                contextValue = xGetColSum.getDimNumMap().get(number.toLowerCase(Locale.ENGLISH));
                if(StringUtils.isEmpty(contextValue)){
                    ctxDimMap.put(contextDimension.getNumber(), null);
                }else{
                    ctxDimMap.put(contextDimension.getNumber(), Pair.onePair(MemberReader
                            .findMemberByNumber(_ctx.getCubeNumber(), contextDimension.getNumber(), contextValue).getId(), contextValue));
                }
            }
        }
        return ctxDimMap;
    }
}
