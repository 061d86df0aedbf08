/*
 * Serves the script functions for equity ratios, reading exchange rates and writing exchange
 * rates, all against the current computing scope held by the outline. esp builds a text formula,
 * sends it to the CalculateMsService micro service and caches the number per model, year, period
 * and scenario. getRate builds a dimension@member scope expression, evaluates it through the
 * outline's builtin evaluator and caches the result too. setRate validates the rate entity,
 * currencies, rate account, value and precision, then updateRate writes the bcm_exchagerate row
 * and saveOlapRate pushes the same row into the cube. Scope year, period, scenario and entity come
 * from the computing context's scope items, whose p1 holds an id and p2 a number.
 */
package kd.fi.bcm.computing.bizabout;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Holds no state besides the outline, so each call reads the current scope again from its
 * computing context.
 */
public class AboutFormulaServer {
    
    /**
     * Supplies the model number, the computing context whose scope items give the default year,
     * period, scenario and entity, and the builtin evaluator used by getRate.
     */
    private final IOutline outline;

    private static final String NUMBER = "number";
    private static final String ENTITY = "entity";
    private static final String MODEL_NUMBER = "model.number";
    private static final String MODEL = "model";
    private static final String PERIOD = "period";
    private static final String SCENE = "scene";
    
    public AboutFormulaServer(IOutline outline) {
        this.outline = outline;
    }
    
    // 汇率类型到汇率表字段的映射
    private static final Map<String, String> SPECIAL_PROPERTY_MAP = Collections
            .<String, String>unmodifiableMap(new HashMap<String, String>() {
                {
                    // updateRate writes a rate account with no entry here, such as BOYAverageRate,
                    // to a field named after the account number itself.
                    put("BOYRate","beginyear");
                    put("ClosingRate","periodend");
                    put("AverageRate","average");
                    put("UserdefinedRate","userdefine");
                }
    });

	/**
	 * 股权投资比例取数函数
	 */
	public BigDecimal esp(Object[] args) {
	    // Four arguments are required: relation type, value type, investing company and investee
	    // company. Indexes 4 to 6 optionally override scenario, year and period.
	    checkParamSize("esp",args,4);
		String relaType = args[0].toString();
		String valType = args[1].toString();
		// Only the investing company is null-checked here, and a null means no holding
		// organization has been maintained.
		if (args[2] == null) {
			throw new RuntimeException(ResManager.loadKDString("请维护相应的控股组织", "AboutFormulaServer_3", "fi-bcm-computing", new Object[0]));
		}
		String investCmp = args[2].toString();
		String investeeCmp = args[3].toString();
		String scenario = getDefaultParamVal(args, 4, PresetConstant.SCENE_DIM);
		String fy = getDefaultParamVal(args, 5, PresetConstant.FY_DIM);
		String period = getDefaultParamVal(args, 6, PresetConstant.PERIOD_DIM);
		// Scenario, year and period go before the two companies. For example, relation R, value V
		// and companies A and B in scope S/FY/P give esp("R","V","S","FY","P","A","B").
		String formula = constructFormula("esp", relaType, valType, scenario, fy, period, investCmp, investeeCmp);
		// The single formula is keyed "1" because invokeFormulaService reads its result back from
		// entry "1" of the response.
		Map<String, String> formulas = MapInitHelper.ofMap("1",formula);
		// The cache key joins the formula map text with model|year|period|scenario, so the same
		// call made in another scope loads again instead of reusing a cached value.
		String key = formulas.toString()+getCommonConditionKey();
		return GlobalCacheServiceHelper.getOrLoadNode(key, () -> {
		    Map<String, String> args2 = getCommonParams();
			// A null value from the service yields zero. Any other value is parsed as a BigDecimal
			// and rounded to at most 15 decimals.
			return invokeFormulaService("esp",formulas, args2, v ->limitScale(new BigDecimal(v.toString())), BigDecimal.ZERO);
        });
	}

	/**
	 * 获取汇率
	 */
	public BigDecimal getRate(Object[] args) {
	    // Index 3 is the optional rate entity. Indexes 4 to 6 override scenario, year and period
	    // and otherwise fall back to the scope.
	    checkParamSize("getRate",args,3);
		String srcCurrency = args[0].toString();//原币/源币
		String targCurrency = args[1].toString();//目标币
		String rateType = args[2].toString();//汇率科目
		String scenario = getDefaultParamVal(args, 4, PresetConstant.SCENE_DIM);
		String fy = getDefaultParamVal(args, 5, PresetConstant.FY_DIM);
		String period = getDefaultParamVal(args, 6, PresetConstant.PERIOD_DIM);
		// Identical currencies short-circuit to 1 before the rate account or rate entity is
		// validated.
		if (srcCurrency.equals(targCurrency)) {
		    return BigDecimal.ONE;
		}
		
		checkRateType(rateType);//检查

        //汇率组织处理
        String scheme = getCurSchema(args.length > 3 ? args[3] : "", scenario, fy, period);
		
		//拼接表达式取数 
		List<String> scope = new ArrayList<>(12);
		// The source currency is addressed through the process dimension and the target through
		// the currency dimension, the same members updateRate stores as source and target.
		scope.add(packDimAndMember(PresetConstant.PROCESS_DIM,srcCurrency));
        scope.add(packDimAndMember(PresetConstant.CURRENCY_DIM,targCurrency));
		scope.add(packDimAndMember(PresetConstant.ACCOUNT_DIM, rateType));
		scope.add(packDimAndMember(PresetConstant.ENTITY_DIM, scheme));
		scope.add(packDimAndMember(PresetConstant.FY_DIM,fy));
        scope.add(packDimAndMember(PresetConstant.PERIOD_DIM,period));
        scope.add(packDimAndMember(PresetConstant.SCENE_DIM,scenario));
        // Default members for audit trail, change type, intercompany and the other dimensions pin
        // the remaining axes, so the expression names one cell.
        for (Pair<String, String> p : getDefaultDimensionMember()) {
            scope.add(packDimAndMember(p.p1,p.p2));
        }

        String expression = Joiner.on(',').join(scope);
		// The runtime scope is part of the cache key, so the same expression evaluated under a
		// different scope is not served from the cache.
		ScopeInfo scopeInfo = outline.getComputingContext().getRuntimeScope(null);
		String key = expression+scopeInfo.toString();
		Object v = GlobalCacheServiceHelper.getOrLoadNode(key, () -> outline.getBuiltin().evalOld(scopeInfo, expression, BigDecimal.ZERO));
		// The evaluator defaults to zero, so a missing rate returns 0 rather than failing. Only a
		// non-BigDecimal result raises an error, quoting the value and the scope list.
		if (v instanceof BigDecimal) {
		    return limitScale((BigDecimal)v);
		}else {
		    throw new RuntimeException(String.format(ResManager.loadKDString("无效汇率%1$s,表达式为[%2$s]", "AboutFormulaServer_0", "fi-bcm-computing", new Object[0]), v+"", scope.toString()));
		}
	}

    /**
	 * 维护汇率
     *
     * @param args
     *            [入参］
     *            0.rateEnt 汇率组织编码
     *            1.srcCurr 原币币种
     *            2.tarCurr 目标币种
     *            3.rateType 汇率类型
     *            4.rateData 汇率的数据
     *            5.precision 可选的精度参数（0到15，默认15）
	 */
    public void setRate(Object[] args) {

        // Five or six arguments are accepted: rate entity, source, target, rate account, value and
        // an optional precision.
        if (args.length < 5 || args.length > 6) {
            throw new BizRuleException(
                    ResManager.loadKDString("setRate()函数参数不对，或必要参数不足。", "AboutFormulaServer_4", "fi-bcm-computing",
                            new Object[0]));
        }
        
        // A null argument becomes an empty string before the member checks below.
        String rateEnt = args[0] == null ? "" : args[0].toString();
        String srcCurr = args[1] == null ? "" : args[1].toString();
        String tarCurr = args[2] == null ? "" : args[2].toString();
        String rateType = args[3] == null ? "" : args[3].toString();
        Object rateData = args[4];

        // 检查汇率组织
        checkRateEntNum(rateEnt);

        // 检查币种
        checkCurr(srcCurr, tarCurr);

        // 检查汇率科目
        checkRateType(rateType);

        // 汇率值
        BigDecimal newRateData = checkRateData(rateData);

        // 汇率精度，默认15
        int precision = 15;
        // 小数点位数
        int scale = newRateData.scale();
        // The precision must be a Number whose text has no dot. A Double 2.0 is therefore
        // rejected, while an Integer 4 is accepted.
        if (args.length == 6) {
            if (!(args[5] instanceof Number) || args[5].toString().contains(".")) {
                // 精度参数非法
                throw new BizRuleException(
                        ResManager.loadKDString("无效的精度参数或精度参数大于15。", "AboutFormulaServer_16", "fi-bcm-computing", new Object[0]));
            }
            precision = Integer.parseInt(args[5].toString());
        }
        // This range check also runs without a sixth argument, but the default 15 always passes
        // it.
        if (precision > 15 || precision < 0) {
            // 精度参数非法
            throw new BizRuleException(
                    ResManager.loadKDString("无效的精度参数或精度参数大于15。", "AboutFormulaServer_16", "fi-bcm-computing", new Object[0]));
        }
        // The value may not carry more decimals than the precision allows. For example, 6.12345
        // has scale 5, so it fails with precision 4 and passes with the default 15. Because
        // precision never exceeds 15, this also rejects Double values with more than 15 decimals,
        // which checkRateData does not catch.
        if (scale > precision) {
            // 精度参数小于小数的精度
            throw new BizRuleException(ResManager.loadKDString("指定的精度参数小于汇率数值的精度。", "AboutFormulaServer_12",
                    "fi-bcm-computing", new Object[0]));
        }
        updateRate(rateEnt, srcCurr, tarCurr, rateType, newRateData, precision);
    }
    
    //单个物理表更新,并且补充立方更新
    private void saveOlapRate(List<DynamicObject> rows, String rateEnt, String rateType) {
        // Locates the cube cells by scope year, scope period, the rate entity and the default
        // dimension members. The rows then go to saveExchangeRate4Rows, looked up by class name at
        // runtime, with the model number, the scope scenario number as a one-element set and
        // source R1.
        List<Pair<String, String>> pairs = new ArrayList<>();
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        String scenarioNumber = scopeItems.get(DimTypesEnum.SCENARIO.getNumber()).p2;
        Pair<String, String> fyPair = Pair.onePair(DimTypesEnum.YEAR.getNumber(), scopeItems.get(DimTypesEnum.YEAR.getNumber()).p2);
        Pair<String, String> periodPair = Pair.onePair(DimTypesEnum.PERIOD.getNumber(), scopeItems.get(DimTypesEnum.PERIOD.getNumber()).p2);
        Pair<String, String> entityPair = Pair.onePair(DimTypesEnum.ENTITY.getNumber(), rateEnt);
        pairs.add(fyPair);
        pairs.add(periodPair);
        pairs.add(entityPair);
        getDefaultDimensionMember().forEach(p -> pairs.add(p));
        Object[] params = new Object[]{pairs, rows, rateType, outline.getModelNum(), false, Collections.singleton(scenarioNumber), OlapSourceEnum.R1};
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper",
                "saveExchangeRate4Rows", params);
    }
    
    /**
     * Creates or updates the bcm_exchagerate row identified by model, scope scenario, year and
     * period, rate entity, source and target, then mirrors it into the cube. Rows made by
     * triangulation or by reverse calculation are refused before anything is written, as are
     * begin-of-year rate types when model parameter CM009 is off.
     */
    private void updateRate(String rateEnt, String srcCurr, String tarCurr, String rateType, BigDecimal rateData, int precision) {
        
        //查询汇率数据
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchagerate", "id,fromid,triangle", getUniqueFilters(rateEnt, srcCurr, tarCurr));
        
        // 三角换算汇率、互算汇率不允许手工修改
        if (rate != null && !StringUtil.isEmptyString(rate.getString("triangle"))) {
            throw new BizRuleException(
                    ResManager.loadKDString("存在三角汇率数据，不允许修改。", "AboutFormulaServer_13", "fi-bcm-computing", new Object[0]));
        }
        if (rate != null && rate.getLong("fromid") != 0) {
            throw new BizRuleException(
                    ResManager.loadKDString("存在汇率互算的数据，不允许修改。", "AboutFormulaServer_14", "fi-bcm-computing", new Object[0]));
        }
        // 参数CM009未开启时，年初类汇率不可手工修改
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        Object[] params = new Object[]{modelId, "CM009"};
        boolean isUpdateRate = (boolean) InvokeUtils.invokeStaticMethod(
                "kd.fi.bcm.business.serviceHelper.ConfigServiceHelper", "getBoolParam", params);
        // Besides the three exact numbers, any rate account that starts with BOYUserdefinedRate
        // counts as begin-of-year, e.g. BOYUserdefinedRate2.
        if (!isUpdateRate && (Arrays.asList("BOYRate","BOYAverageRate","BOYUserdefinedRate").contains(rateType) || rateType.startsWith("BOYUserdefinedRate"))){
            throw new BizRuleException(
                    ResManager.loadKDString("当前体系的年初汇率、年初自定义汇率、年初平均汇率等年初类汇率均只读不可手工修改。", "AboutFormulaServer_15", "fi-bcm-computing", new Object[0]));
        }

        DynamicObject updateRate = null;
        if (rate != null) {
            // The queried row carries only id, fromid and triangle, so the full entity is loaded
            // before it is modified and saved.
            updateRate = BusinessDataServiceHelper.loadSingle(rate.getLong("id"), "bcm_exchagerate");
        } else {
            //汇率组织成员
            IDNumberTreeNode entityMem = MemberReader.findMemberByNumber(
                    outline.getModelNum(), DimTypesEnum.ENTITY.getNumber(), rateEnt);
            // eseq is the count of rows already stored for this model, scene, year, period and
            // rate entity. For example, three existing rows give eseq 3, the next zero-based
            // position.
            DynamicObjectCollection exists = QueryServiceHelper.query("bcm_exchagerate", "id", getEntityFilters(modelId, entityMem));
            updateRate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
            int seq = CollectionUtils.isEmpty(exists) ? 0 : exists.size();
            updateRate.set(MODEL, modelId);
            // New rows take ids (p1) from the scope items, and the filters in getUniqueFilters
            // compare these same ids.
            updateRate.set(SCENE, outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1);
            updateRate.set("fy", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1);
            updateRate.set(PERIOD, outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1);
            updateRate.set(ENTITY, entityMem.getId());
            updateRate.set("eseq", seq);

            // source references a process member and target a currency member, matching the
            // dimensions getRate reads from.
            updateRate.set("source", BusinessDataServiceHelper.loadSingle(
                    MemberReader.findProcessMemberByNum(outline.getModelNum(), srcCurr).getId(),
                    "bcm_processmembertree"));
            updateRate.set("target", BusinessDataServiceHelper.loadSingle(
                    MemberReader.findCurrencyMemberByNum(outline.getModelNum(), tarCurr).getId(),
                    "bcm_currencymembertree"));
        }
        // ClosingRate is stored in periodend, for example. An account number without a mapping is
        // used as the field name directly.
        String type = SPECIAL_PROPERTY_MAP.get(rateType) != null ? SPECIAL_PROPERTY_MAP.get(rateType) : rateType;
        updateRate.set(type, rateData);
        updateRate.set("precision", precision);
        updateRate.set("modifier", RequestContext.get().getCurrUserId());
        updateRate.set("modifytime", TimeServiceHelper.now());
        
        //新增或者更新数据到物理表中
        SaveServiceHelper.save(new DynamicObject[]{updateRate});
        // The cube write runs after the table save and receives the mapped field name rather than
        // the account number.
        saveOlapRate(Collections.singletonList(updateRate), rateEnt, type);
    }

    /**
     * Matches every rate row of the model for the scope scenario, year and period and the given
     * rate entity, whatever the currencies. It is used to count rows for eseq.
     */
    private QFilter[] getEntityFilters(Long modelId, IDNumberTreeNode entityMem) {
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        qfBuilder.and(SCENE, "=", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1);
        qfBuilder.and("fy", "=", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1);
        qfBuilder.and(PERIOD, "=", outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1);
        qfBuilder.and(ENTITY, "=", entityMem.getId());
        return qfBuilder.toArray();
    }

    /**
     * Adds the source and target members to the scope and entity conditions, which is how
     * updateRate finds at most one row via queryOne. The model is matched by number here but by id
     * in getEntityFilters.
     */
    private QFilter[] getUniqueFilters(String rateEnt, String srcCurr, String tarCurr) {
        IDNumberTreeNode entityMem = MemberReader.findMemberByNumber(
                outline.getModelNum(), DimTypesEnum.ENTITY.getNumber(), rateEnt);
        IDNumberTreeNode src = MemberReader.findMemberByNumber(
                outline.getModelNum(), DimTypesEnum.PROCESS.getNumber(), srcCurr);
        IDNumberTreeNode tar = MemberReader.findMemberByNumber(
                outline.getModelNum(), DimTypesEnum.CURRENCY.getNumber(), tarCurr);
        return new QFilter[] {
                new QFilter(MODEL_NUMBER, "=", outline.getModelNum()),
                new QFilter(SCENE,"=",outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1),
                new QFilter("fy","=",outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1),
                new QFilter(PERIOD,"=",outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1),
                new QFilter(ENTITY,"=",entityMem.getId()),
                new QFilter("source","=",src.getId()),
                new QFilter("target","=",tar.getId())
                };
    }
    
    /**
     * Accepts only Number values, and only a BigDecimal input is limited to 15 decimals here.
     * Other Number types are converted through their string form, so a Double 0.1 becomes exactly
     * 0.1 rather than its binary expansion.
     */
    private BigDecimal checkRateData(Object rateData) {
        if (!(rateData instanceof Number)) {
            // 数值非法
            throw new BizRuleException(ResManager.loadKDString("无效的汇率值或小数精度超过了15位。", "AboutFormulaServer_11", "fi-bcm-computing",
                    new Object[0]));
        }
        if (rateData instanceof BigDecimal) {
            int scale = ((BigDecimal) rateData).scale();
            if (scale > 15) {
                throw new BizRuleException(
                        ResManager.loadKDString("无效的汇率值或小数精度超过了15位。", "AboutFormulaServer_11", "fi-bcm-computing", new Object[0]));
            }
        }
        return new BigDecimal(String.valueOf(rateData));
    }

    /**
     * A valid rate type is an account member whose direct parent is numbered ExchangeRate, so
     * deeper descendants fail.
     */
    private void checkRateType(String rateType) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(
                outline.getModelNum(),DimEntityNumEnum.ACCOUNT.getNumber(), rateType);
        if (node == IDNumberTreeNode.NotFoundTreeNode 
                || node.getParent() == IDNumberTreeNode.NotFoundTreeNode
                || !"ExchangeRate".equals(node.getParent().getNumber())) {
            throw new BizRuleException(ResManager.loadKDString("无效的汇率类型。", 
                    "AboutFormulaServer_9", "fi-bcm-computing", new Object[0]));
        }
    }

    /**
     * Both currencies must be leaf currency members of the model other than CNone, EC, PC and DC.
     * The source is checked first, then the target, then whether the two are equal.
     */
    private void checkCurr(String srcCurr, String tarCurr) {
        QFBuilder qfBuilder = new QFBuilder(MODEL_NUMBER, "=", outline.getModelNum());
        qfBuilder.and("isleaf","=","1")
                .and(NUMBER, "not in", new String[]{"CNone","EC","PC","DC"});
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_currencymembertree", NUMBER, qfBuilder.toArray());
        Set<String> numbers = dyns.stream().map(dyn-> dyn.getString(NUMBER)).collect(Collectors.toSet());
        if (!numbers.contains(srcCurr)) {
            throw new BizRuleException(ResManager.loadKDString("无效的原币编码。", 
                    "AboutFormulaServer_6", "fi-bcm-computing", new Object[0]));
        } else if (!numbers.contains(tarCurr)) { 
            throw new BizRuleException(ResManager.loadKDString("无效的目标币编码。", 
                    "AboutFormulaServer_7", "fi-bcm-computing", new Object[0]));
        } else if (srcCurr.equals(tarCurr)) { 
             throw new BizRuleException(ResManager.loadKDString("原币和目标币不可相同。",
                     "AboutFormulaServer_8", "fi-bcm-computing", new Object[0]));
        }
    }

    /**
     * A rate entity must be a leaf entity member directly under RateEntity. When model parameter
     * CM012 is on, its data period for the scope scenario, year and period must also pass
     * checkPeriodStatus.
     */
    private void checkRateEntNum(String rateEnt) {
        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(outline.getModelNum(), rateEnt);
        if (node == IDNumberTreeNode.NotFoundTreeNode 
                || node.getParent() == IDNumberTreeNode.NotFoundTreeNode
                || !"RateEntity".equals(node.getParent().getNumber())) {
            throw new BizRuleException(ResManager.loadKDString("无效的汇率组织编码。", 
                    "AboutFormulaServer_5", "fi-bcm-computing", new Object[0]));
        }
        if (!node.isLeaf()) {
            throw new BizRuleException(ResManager.loadKDString("明细的汇率组织才能修改汇率。", 
                    "AboutFormulaServer_17", "fi-bcm-computing", new Object[0]));
        }
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        Object[] params = new Object[]{modelId, "CM012"};
        boolean isopen = (boolean) InvokeUtils.invokeStaticMethod(
                "kd.fi.bcm.business.serviceHelper.ConfigServiceHelper", "getBoolParam", params);
        if (isopen) {
            // Passes the scope ids (p1) together with the rate entity number and the status field
            // name datastatus.
            params = new Object[] { modelId, rateEnt,
                    outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1,
                    outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1,
                    outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1,
                    "datastatus" };
            boolean checkPeriodStatus = (boolean) InvokeUtils.invokeStaticMethod(
                    "kd.fi.bcm.business.period.PeriodSettingHelper", "checkPeriodStatus", params);
            if (!checkPeriodStatus) {
                throw new BizRuleException(
                        String.format(ResManager.loadKDString("当前汇率组织[%s]数据期间已关闭或未开启，无法进行操作。", "AboutFormulaServer_10", "fi-bcm-computing", new Object[0]), rateEnt));
            }
        }
    }

    /**
     * Rounds HALF_UP only when there are more than 15 decimals, e.g. 0.1234567890123456 becomes
     * 0.123456789012346. Shorter values are returned unchanged.
     */
    private BigDecimal limitScale(BigDecimal v) {
        if (v.scale() > 15) {
            return v.setScale(15,RoundingMode.HALF_UP);
        }else {
            return v;
        }
    }

    /**
     * 拼装维度和成员的表达式
     */
	private String packDimAndMember(String dim,String member) {
	    // Produces the dimension@member items that getRate joins with commas, e.g.
	    // Account@ClosingRate.
	    return dim + '@'+ member;
	}

    /**
     * 根据模型查找应用
     */
    private ApplicationTypeEnum getModelApp(long modelId) {
        // Falls back to CM when the model row is missing, and otherwise maps the stored reporttype
        // index to the enum.
        QFilter fmodelid = new QFilter("id","=",modelId);
        QFilter[] filters = {fmodelid};
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_model","reporttype",filters);
        ApplicationTypeEnum app = ApplicationTypeEnum.CM;
        if (dcs != null) {
            String reporttype = dcs.getString("reporttype");
            app = ApplicationTypeEnum.getEnumByIndex(reporttype);
        }
        return app;
    }

    @SuppressWarnings("unchecked")
    private PairList<String,String> getDefaultDimensionMember(){
        // The list is cached in ThreadCache per model number, so repeated calls on the same thread
        // reuse the first list built.
        return (PairList<String,String>) ThreadCache.get("getDefaultDimensionMember"+this.outline.getModelNum(), ()-> {
            PairList<String,String> pairs = new PairList();
            if (MemberReader.isExistAuditTrailDimension(outline.getModelNum())) {
                Pair<String, String> at = Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(), "ATNone");
                pairs.add(at);
            }
            if (MemberReader.isExistChangeTypeDimension(outline.getModelNum())) {
                // Uses the second preset change-type member and, below, the third preset
                // intercompany member.
                Pair<String, String> ct = Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(), PresetConstant.CHANGETYPE_MEMS.get(1));
                pairs.add(ct);
            }
            Pair<String, String> intercompany = Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(), PresetConstant.INTERNALCOMPANY_MEMS.get(2));
            pairs.add(intercompany);
            Collection<String> dimNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
            QFilter modelFilter = new QFilter(NUMBER, "=", outline.getModelNum());
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "isspptmultrule, isspptdatasort, defineddim", new QFilter[]{modelFilter});
            if (dimNums.contains(DimTypesEnum.MULTIGAAP.getNumber())) {
                pairs.add(Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(), PresetConstant.RULE_MEMS.get(1)));
            }
            if (dimNums.contains(DimTypesEnum.DATASORT.getNumber())) {
                pairs.add(Pair.onePair(DimTypesEnum.DATASORT.getNumber(), "Actual"));
            }
            if (dimNums.contains("MyCompany")) {
                pairs.add(Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(), "MCNone"));
            }
            ApplicationTypeEnum app = getModelApp(MemberReader.findModelIdByNum(outline.getModelNum()));
            // Only report-type applications add a defined dimension. The digits 1, 2 and 3 are
            // tested in that order and only the first match counts, so "23" adds just the business
            // partner dimension.
            if(app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.UNRPT || app == ApplicationTypeEnum.PUB) {
                String defineddim = model.getString("defineddim");
                if (defineddim.contains("1")){
                    pairs.add(Pair.onePair(SysDimensionEnum.Project.getNumber(),SysDimensionEnum.Project.getShortnumber()+"None"));
                } else if(defineddim.contains("2")) {
                    pairs.add(Pair.onePair(SysDimensionEnum.BusinessPartner.getNumber(),SysDimensionEnum.BusinessPartner.getShortnumber()+"None"));
                }else if (defineddim.contains("3")) {
                    pairs.add(Pair.onePair(SysDimensionEnum.MultiBook.getNumber(), SysDimensionEnum.MultiBook.getShortnumber() + "None"));
                }
            }
            // Every level-2 system member whose number ends in None, taken from user-defined
            // non-system dimensions, is then added as that dimension's default.
            QFBuilder filters = new QFBuilder();
            filters.add(new QFilter(MODEL, "=", MemberReader.findModelIdByNum(outline.getModelNum())));
            filters.add(new QFilter("level", "=", 2));
            filters.add(new QFilter("ISSYSMEMBER", "=", 1));
            filters.add(new QFilter(NUMBER, "like", "%None"));
            filters.add(new QFilter("dimension.ISSYSDIMENSION", "=", "0"));
            Collection<DynamicObject> dimMembers = BusinessDataServiceHelper.loadFromCache("bcm_userdefinedmembertree",
                    "dimension.id,number,dimension.number", filters.toArray()).values();
            dimMembers.stream().map(dyn -> Pair.onePair(dyn.getString("dimension.number"),dyn.getString(NUMBER))).forEach(pairs::add);
            return pairs;
        });
    }

    private void checkParamSize(String formula,Object[] args,int checkSize) {
        // %S prints the function name in upper case, e.g. ESP. The argument array passed after it
        // does not appear in the message.
        if (args == null || args.length < checkSize) {
            throw new RuntimeException(String.format(ResManager
                    .loadKDString("%S函数提供的参数不对，或必要参数不足", "AboutFormulaServer_1", "fi-bcm-computing",
                            new Object[0]), formula, Arrays.toString(args)));
        }
    }

    /**
     * Sends the formula map and common parameters as JSON to CalculateMsService.calculateFormulas
     * and reads entry "1" of the returned map. A failed flag turns the returned v into the error
     * text, a null v yields defVal, and any other v goes through valHandle.
     */
    private <T> T invokeFormulaService(String fomulaName, Map<String,String> formulas, Map<String,String> args,Function<Object,T> valHandle,T defVal) {
        Object v = MsServiceHelper.invokeService("fi","bcm","CalculateMsService", "calculateFormulas", new Object[]{ObjectSerialUtil.toJson(formulas), ObjectSerialUtil.toJson(args)});
        Map<String,Map<String,Object>> argsMap = new HashMap<>();
        if (v != null) {
            argsMap = ObjectSerialUtil.parseObject(v.toString(), Map.class);
        }
        v = argsMap.get("1").get("v");
        Object failed = argsMap.get("1").get("failed");
        if (failed instanceof Boolean && (boolean)failed) {
            throw new RuntimeException(String.format(ResManager.loadKDString("公式%1$s 取数出错了,%2$s", "AboutFormulaServer_2", "fi-bcm-computing", new Object[0]),fomulaName,v));
        }
        if (v != null) {
            return valHandle.apply(v);
        } else {
            return defVal;
        }
    }

    private String constructFormula(String formulaName,String... args) {
        StringBuilder formula = new StringBuilder(formulaName);
        // Each argument is quoted and comma-separated, e.g. name f with arguments a and b gives
        // f("a","b").
        formula.append("(\"").append(Joiner.on("\",\"").join(args)).append("\")");
        return formula.toString();
    }

    private  Map<String,String> getCommonParams() {
        Map<String,String> args = new HashMap<>(16);
        // Sends the model's shownumber rather than its number, plus the scope year, period and
        // scenario numbers, the last under the key scenariod.
        args.put("model", BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "shownumber" , QFilter.of("number=?", this.outline.getModelNum()).toArray()).getString("shownumber"));
        args.put("fy", getCurrentFy());
        args.put("period", getCurrentPeriod());
        args.put("scenariod", getCurrentScenario());
        return args;
    }

    private  String getCommonConditionKey() {
        // Joins the model, year, period and scenario numbers with '|', which makes the esp cache
        // key specific to the scope.
        return  Joiner.on('|').join(outline.getModelNum(),getCurrentFy(),getCurrentPeriod(),getCurrentScenario());
    }

    private String getDefaultParamVal(Object[] args,int index,String dimNum) {
        String paramV = null;
        // An index past the end, or an argument whose text is empty, falls back to the scope
        // member number (p2) of the given dimension. A ScriptMember argument contributes its
        // number.
        if (args.length > index) {
            if (args[index] instanceof ScriptMember) {
                paramV = ((ScriptMember)args[index]).getNumber();
            }else {
                paramV = args[index].toString();
            }
        }
        if (StringUtils.isEmpty(paramV)) {
            return this.outline.getComputingContext().getScopeItems().get(dimNum).p2;
        }
        return paramV;
    }
    private  String getCurrentFy() {
        return this.outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
    }
    private  String getCurrentPeriod() {
        return this.outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
    }
    private  String getCurrentScenario() {
        return this.outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
    }
    
    /**
     * 获取汇率组织的汇率方案
     */
    private String getCurSchema(Object scheme, String scene, String fy, String period) {
        String rateNum;
        // A blank or whitespace-only scheme counts as absent.
        if (scheme != null && !StringUtils.isEmpty(scheme.toString()) && !StringUtils.isBlank(scheme.toString())) {
            // An explicit rate entity passes the same parent, leaf and period checks as setRate.
            checkRateEntNum(scheme.toString());
            rateNum=scheme.toString();
        } else {
            // 获取当前任务或者维度的组织
            String orgNum = this.outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p2;
            Object[] params = new Object[] { outline.getModelNum(), scene, fy, period, orgNum };
            rateNum = (String) InvokeUtils
                    .invokeStaticMethod("kd.fi.bcm.business.convert.query.ExchangeQueryHelper", "getRateSchemaByOrg", params);
            
        }
        
        return rateNum;
    }
    
}
