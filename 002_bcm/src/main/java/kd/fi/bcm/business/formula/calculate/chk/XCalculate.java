/*
 * Evaluates column-sum formulas driven by a serialized CommonFormulaModel held in each formula's
 * first parameter. For every formula it builds a map of dimension number to (member id, member
 * number) from the context. Then an optional process parameter, a derived currency and a default
 * audit trail of "ATTotal" are applied, and dimensions fixed in the model override them all. The
 * model is re-serialized into the first parameter. Its data model, field, floating-dimension scope
 * and entry conditions are passed with the member map to ScriptBuiltinExtHelper.getColSum, whose
 * result is filled back; any exception is logged and recorded on that formula alone.
 */
package kd.fi.bcm.business.formula.calculate.chk;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.chk.XFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections.CollectionUtils;

public class XCalculate extends AbstractCalculate<XFormula> {
    @Override
    protected void initFormula() {
        // 不需要初始化
    }

    @Override
    protected void execCalculate(List<XFormula> formulas) {

        formulas.forEach(f -> {

                // A fresh map per formula, so overrides from one formula never leak into the next.
                Map<String, Object> params = putDefaultParams();
                ParamList paramList = f.getParamList();
                CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(paramList.get(0).toString());
                String script = (String) xdmFormulaBuilder.getCondition("extendsFormula");
                // Only StringExpr parameters are examined; the split limit of 2 keeps dots in the
                // member number, so "S.A.B" becomes "S" and "A.B".
                if (paramList.size() > 1) {
                    for (ParamItem paramItem : paramList) {
                        if (paramItem.getParam() instanceof StringExpr) {
                            String value = ((StringExpr) paramItem.getParam()).getValue();
                            String[] split = value.split("\\.", 2);
                            if (DimTypesEnum.PROCESS.getShortNumber().equals(split[0])) {
                                String processNumber = split[split.length - 1];
                                params.put(DimTypesEnum.PROCESS.getNumber(), Pair.onePair(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), DimTypesEnum.PROCESS.getNumber(), processNumber).getId(), processNumber));
                            }
                        }
                    }
                }
                //币种
                if (params.get(DimTypesEnum.CURRENCY.getNumber()) == null && params.get(DimTypesEnum.PROCESS.getNumber()) != null && params.get(DimTypesEnum.PROCESS.getNumber()) instanceof Pair) {
                    // Currency is derived from the process member only when the context gave no
                    // currency and a process pair is present.
                    String currency = ChkCheckServiceHelper.getCurrency(_ctx, ((Pair<Long, String>) params.get(DimTypesEnum.PROCESS.getNumber())).p2, null);
                    params.put(DimTypesEnum.CURRENCY.getNumber(), Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), currency).getId(), currency));
                }
                if (params.get(DimTypesEnum.AUDITTRIAL.getNumber()) == null) {
                    params.put(DimTypesEnum.AUDITTRIAL.getNumber(), Pair.onePair(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal").getId(), "ATTotal"));
                }

                //公式中指定的维度成员覆盖上下文维度
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (StringUtils.isNotEmpty(xdmFormulaBuilder.getDim(entry.getKey()))) {
                        IDNumberTreeNode node = MemberReader.findMemberByNumber(_ctx.getCubeNumber(), entry.getKey(), xdmFormulaBuilder.getDim(entry.getKey()));
                        params.put(entry.getKey(), Pair.onePair(node.getId(), node.getNumber()));
                    }
                }
                // Writes the model back into the first parameter with the script condition it was
                // read with.
                xdmFormulaBuilder.addCondition("extendsFormula", script);
                paramList.get(0).fixParam(ObjectSerialUtil.toByteSerialized(xdmFormulaBuilder));
                try {
                    //解析
                    String cube = _ctx.getCubeNumber();
                    String dataModel = (String) xdmFormulaBuilder.getCondition("extendsmodel");
                    String fieldNumber = (String) xdmFormulaBuilder.getCondition("extendsfield");
                    //浮动维度
                    List<Tuple<String, String, String>> extendsMdFieldsValue = (List<Tuple<String, String, String>>) xdmFormulaBuilder.getCondition("extendsmdfieldvalue");
                    Map<String, String> dimScope = new HashMap<>();
                    if (CollectionUtils.isNotEmpty(extendsMdFieldsValue)) {
                        Map<String, Tuple<String, String, String>> dimensionsInfo = QueryDimensionServiceHelper.getDimensionsInfo(MemberReader.findModelIdByNum(cube));
                        for (Tuple<String, String, String> tuple : extendsMdFieldsValue) {
                            // Drops the first 12 characters of p1, skips entries without a value,
                            // and keys the scope by the model's own spelling of the
                            // case-insensitively matched dimension.
                            String lowerDimNumber = tuple.p1.substring(12);
                            if (tuple.p3 == null) {
                                continue;
                            }
                            Optional<Tuple<String, String, String>> optional = dimensionsInfo.values().stream().filter(dim -> dim.p1.equalsIgnoreCase(lowerDimNumber)).findFirst();
                            if (optional.isPresent()){
                                dimScope.put(optional.get().p1,tuple.p3);
                            }
                        }
                    }
                    //条件分录外置条件
                    List<String> extScope = (List<String>) xdmFormulaBuilder.getCondition("entryconditions");
                    Map<String, Pair<Long, String>> methodParams = new HashMap<>();
                    // Dimensions whose context value was null are left out of the call.
                    params.forEach((key, val) -> {
                        if (val instanceof Pair) {
                            methodParams.put(key, (Pair<Long, String>) val);
                        }
                    });
                    Object result = ScriptBuiltinExtHelper.getColSum(cube, dataModel, fieldNumber,
                            methodParams,
                            dimScope,
                            extScope);
                    f.fillBack(result);
                } catch (Exception e) {
                    log.error(String.format("excuteScript error![%s]", script), e);
                    f.setException(e);
                }
        });
    }


    /**
     * Renders a member reference, e.g. ("Entity", "A") gives "Entity['A']".
     */
    private String formatDim(String dim, String dimNumber) {
        return String.format("%s['%s']", dim, dimNumber);
    }

    /**
     * Entity uses the real org id paired with the context org; other dimensions read the context
     * property named by their lowercased number.
     */
    private Map<String, Object> putDefaultParams() {
        Map<String, Object> params = new HashMap<>(16);
        for (DimTypesEnum contextDimension : ParamConstant.CONTEXT_DIMENSIONS_ENUM) {
            String number = contextDimension.getNumber();
            if (contextDimension == DimTypesEnum.ENTITY) {
                String contextValue = _ctx.getOrg();
                params.put(contextDimension.getNumber(), Pair.onePair(ChkCheckServiceHelper.getRealOrgId(_ctx), contextValue));
            } else {
                String contextValue = (String) _ctx.getProperty(number.toLowerCase(Locale.ENGLISH));
                if (contextValue == null) {
                    // An explicit null entry keeps the key present, so the currency and
                    // audit-trail checks can fill it and the override loop can still reach it.
                    params.put(contextDimension.getNumber(), null);
                } else {
                    params.put(contextDimension.getNumber(), Pair.onePair(MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
                            contextDimension.getNumber(), contextValue).getId(), contextValue));
                }
            }
        }
        return params;
    }

}
