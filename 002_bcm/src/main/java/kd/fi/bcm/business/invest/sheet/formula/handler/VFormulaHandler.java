/*
 * Rewrites a V function in an investment sheet formula so that each dimension of the scheme
 * carries an explicit member, and prepares a parsed V formula before it is calculated. dealFormula
 * first calls getParseParamMap, which empties the argument list into a dimension-keyed map and
 * fills any missing dimensions with defaults from dealEmptyFormula. It then re-appends the
 * arguments, wrapping entity, intercompany/mycompany and currency members in INV_SPECEXPR calls
 * that carry the line's holder and invest. dealBeforeCalFormula later resolves year, period and
 * currency, rebuilds the parameter list and runs a process-split conversion, storing any messages
 * on the formula.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.enums.Inv_SpecExprEnum;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class VFormulaHandler extends AbstractFormulaHandler{

	@Override
	public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
		//获取维度参数信息
		List<Object> params = ((FunctionExpr) expr).getParameters();
		// The map must be complete before the loop below, because the entity branch reads the
		// process and FS entries from it; getParseParamMap also leaves params empty, so the loop
		// rebuilds the list in the map's insertion order.
		Map<String, Object> paramMap = getParseParamMap(ctx,line,params);

		paramMap.forEach((dimNum,exprVal)->{
			if(DimTypesEnum.ENTITY.getShortNumber().equalsIgnoreCase(dimNum)) {
				// The entity member becomes "E." joined by operator code 7 to an INV_SPECEXPR call
				// that also takes the process and FS values.
				params.add(InvestFormulaParseHelper.createBinaryOperationExpr(7, new StringExpr("E."),
						InvestFormulaParseHelper.createFunctionExpr("INV_SPECEXPR", Inv_SpecExprEnum.SPEC_V_ORG_PROCESS_PARM.type(), line.holder,
								line.invest, paramMap.get(DimTypesEnum.PROCESS.getShortNumber()),paramMap.get("FS"),exprVal)));
			}else if(DimTypesEnum.INTERCOMPANY.getShortNumber().equalsIgnoreCase(dimNum) || DimTypesEnum.MYCOMPANY.getShortNumber().equalsIgnoreCase(dimNum)) {
				params.add(InvestFormulaParseHelper.createBinaryOperationExpr(7, new StringExpr(dimNum + "."),
						InvestFormulaParseHelper.createFunctionExpr("INV_SPECEXPR", Inv_SpecExprEnum.SPEC_ORG_PARM.type(), line.holder,
								line.invest, exprVal)));			
			}else if(DimTypesEnum.CURRENCY.getShortNumber().equalsIgnoreCase(dimNum)) {
				params.add(InvestFormulaParseHelper.createBinaryOperationExpr(7, new StringExpr("C."),
						InvestFormulaParseHelper.createFunctionExpr("INV_SPECEXPR", Inv_SpecExprEnum.SPEC_CURRENCY_PARM.type(), line.holder,
								line.invest, exprVal)));
			}else if(!"FS".equals(dimNum)){ // FS维度单独处理
                params.add(exprVal);
            }
		});

		return expr;
	}
	
	@Override
	public void dealBeforeCalFormula(ICalContext ctx,IFormula formula) {
		// Each parameter is split into dimension and member; if a dimension appears twice, the
		// later member overwrites the earlier one but keeps the first position.
		Map<String,String> paramMap= new LinkedHashMap <>(formula.getParamList().size());
		for (int i = 0; i < formula.getParamList().size(); i++) {
			String[] spiltStr = VFormula.splitDimAndMemb(formula.getParamList().get(i).toString());
			paramMap.put(spiltStr[0], spiltStr[1]);
		}
		String entityNum = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
		String processNum = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
		String currencyNum = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());
		//获取报表年和报表期间
		String fyNum = paramMap.get(DimTypesEnum.YEAR.getShortNumber());
		String periodNum = paramMap.get(DimTypesEnum.PERIOD.getShortNumber());
		// Year and period members in the formula are converted against the context's model,
		// scenario, year and period, and the converted pair replaces them in the map.
		Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(),ctx.getYearId(), ctx.getPeriodId(), fyNum,
				periodNum);

		paramMap.put(DimTypesEnum.YEAR.getShortNumber(), yearAndPeriod.p1);
		paramMap.put(DimTypesEnum.PERIOD.getShortNumber(), yearAndPeriod.p2);
		paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), entityNum);
		//处理组织和币种
		IDNumberTreeNode orgNode = BcmThreadCache.findMemberByNum(ctx.getCubeNumber(), "Entity", entityNum);
		// The currency is replaced by the second value of the translated org/currency pair, which
		// is derived from the entity node, the process and the current currency.
		currencyNum = TransMemberUtil.getTransOrgAndCurbyOrgId(orgNode, ctx.getModelId(), processNum, currencyNum).p2;
		paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), currencyNum);
		
		// The parameter list is rebuilt in map order as "dim.member" items, so the later steps see
		// the resolved year, period and currency.
		formula.getParamList().clear();
		paramMap.forEach((k,v)->formula.getParamList().add(new ParamItem(k+ "." +v)));
		
		// Any messages from the conversion are joined with Set.toString into the formula's
		// exception message.
		Set<String> errmsgSet = ConvertServiceHelper.convert4ProcessSpilt(ctx.getModelId(), ctx.getScenario(),yearAndPeriod.p1,yearAndPeriod.p2,entityNum,processNum,currencyNum,true);
		if(!CollectionUtil.isEmpty(errmsgSet))
			formula.setExceptionMsg(errmsgSet.toString());
	}
	
	/**
	 * Each non-null argument is evaluated with engineExpr and split into dimension and member.
	 * Only two-part results are kept: FS keeps its member as a string expression, and other
	 * dimensions keep the parsed original text. The removeIf predicate always returns true, so
	 * every argument, null or unsplittable, leaves the list.
	 */
	private Map<String,Object> getParseParamMap(InvestFormulaContext ctx, InvCalcLine line, List<Object> params){
		 Map<String, Object> paramMap =  new LinkedHashMap <>(16);
		 params.removeIf(param-> {
			 if(param != null) {
				 String value = param.toString();
				 String[] splitArr = VFormula.splitDimAndMemb(handelParam(engineExpr(ctx,line,((Expression) param)).toString()));
				 if(splitArr.length == 2) {
					 
					 String key = handelParam(splitArr[0]);
					 if("FS".equals(key)) {
						 paramMap.put(key,new StringExpr(handelParam(splitArr[1])));
					 }else {
						 paramMap.put(key, parseFormula(value));
					 }
				 }
			 }
			 return true;
		 });
		 
		// Scheme dimensions with no argument get a "shortnum.default" string expression;
		// computeIfAbsent leaves given dimensions untouched.
		ctx.getSctx().getDimensions().forEach(dim->paramMap.computeIfAbsent(dim.getShortnum(), key->packDimAndMemb(dim.getShortnum(), dealEmptyFormula(ctx, dim.getShortnum(),line))));
		 
		 return paramMap;
	}

    /**
     * Returns the default member for a dimension that the V call left out. Known types get fixed
     * or context-based members; others fall back to the short number plus "None" when the scheme
     * has that dimension, and otherwise to an empty string.
     */
    private String dealEmptyFormula(InvestFormulaContext ctx,String dimShortNum,InvCalcLine line){
        DimTypesEnum dimTypesEnum = DimTypesEnum.getDimTypesEnumByShowNumber(dimShortNum);
        if(null != dimTypesEnum){  //处理特殊维度
            switch (dimTypesEnum){
            	case PERIOD:
            		// A last period set on the line takes precedence over the context's period.
            		if (StringUtils.isNotEmpty(line.getLastPeriod4V())) {                      		
                        return line.getLastPeriod4V();
					}
            		
                    return ctx.getPeriodNum();
                case CURRENCY:
                    return ctx.queryMergeOrg().getCurrency();
                case YEAR:
                	return ctx.getFyNum();
                case SCENARIO:
                	return ctx.getScenariodNum();
                case PROCESS:
                    return "Rpt";
                case DATASORT:
                	return "Actual";
                case INTERCOMPANY:
                	return "ICNone";
                case MULTIGAAP:
                    return "PRCGAAP";
                case AUDITTRIAL:
                	return "EntityInput"; //取数时维度未指定值，默认EntityInput
                default:
                    Dimension dim = ctx.getSctx().getDimensionByShortNum(dimShortNum);
                    if(dim != null){
                        return dim.getShortnum() +"None";
                    }
                    // A special type whose dimension is missing from the scheme falls through to
                    // the empty string.
                    break;
            }
        }else{
            Dimension dim = ctx.getSctx().getDimensionByShortNum(dimShortNum);
            if(dim != null){
                return dim.getShortnum() +"None";
            }
        }
        return "";
    }

	private StringExpr packDimAndMemb(String dim, String memb){
		return new StringExpr(handelParam(dim + '.' + memb));
	}

	@Override
	public String getName() {
		return "V";
	}
}
