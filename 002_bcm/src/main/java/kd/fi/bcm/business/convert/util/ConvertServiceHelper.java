/*
 * Static entry points for currency conversion. Callers pass ids and numbers, which are packed into
 * a ConvertParam or a FixScopeParameter that fixes entity, year, period, scenario and source
 * currency. That scope is wrapped in a context (CvtContext, ReportCvtContext, CvtContext4Adjust,
 * CvtContext4InvElim or GeneratorContext), and the context is handed to ConvertService or to a
 * generator; the error messages or success flag come back to the caller. Path-based variants run
 * one conversion per adjacent pair of currencies, in path order. The helpers also find an
 * organisation's conversion path, decide whether a conversion formula may be shown, and mark
 * stored conversion status rows.
 */
package kd.fi.bcm.business.convert.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.convert.ConvertService;
import kd.fi.bcm.business.convert.IConvertService;
import kd.fi.bcm.business.convert.convertor.CvtInfluenceConvertor;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowCurrPeriodGenYDT;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod;
import kd.fi.bcm.business.convert.convertor.UserDefinedFormulaConvertor;
import kd.fi.bcm.business.convert.ctx.CvtContext;
import kd.fi.bcm.business.convert.ctx.CvtContext4Adjust;
import kd.fi.bcm.business.convert.ctx.CvtContext4InvElim;
import kd.fi.bcm.business.convert.ctx.FixScopeParameter;
import kd.fi.bcm.business.convert.ctx.GeneratorContext;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.ReportCvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.convert.ConvertOrgScopeEnum;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 
 * 折算服务工具类。
 *
 */
public class ConvertServiceHelper {

    /**
     * Process members that convert4ProcessSpilt may convert, in the order they are tried. Rpt and
     * ADJ run whenever they apply. The rest run only when the model parameter
     * isConvertOrgRelaProcessMemb is on. A process that is not listed here is never converted by
     * that method, even when it is among the requested processes.
     */
    private static String[] toCvtProcess = new String[] { 
    		"Rpt", 
    		"ADJ", 
    		"CADJ",
            "EOE", 
            "EICA", 
            "EIT", 
            "ECF",
            "EOther",
            "EJE",
            "CCADJ",
            "DEJE",
            "DADJ" };

    
    /**
     * 
     * 执行现有的转换，不带模板，转换时代入。（转换结果持久化）
    *
     * @param cvtparam
     * @return
     */
    public static Set<String> convert(ConvertParam cvtparam) {
        // The fix scope is rebuilt from the param first, because the source currency check below
        // reads the currency member from it.
        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);
        // This is the source currency of the conversion. The target currency is held separately in
        // cvtparam.getCvtCurrency().
        SimpleVo currency = fixScopeParam.getFixScopeByDimType(DimTypesEnum.CURRENCY);
        
        //原币不执行折算
        if(Objects.equals("OC", currency.number) || Objects.equals("OC", cvtparam.getCvtCurrency().p2)  ){
            // When source or target is OC, the caller gets a single localized message instead of
            // an empty set. The template overload returns an empty set in that case.
            String msg  =  String.format(ResManager.loadKDString("原币不执行折算。","AbstractConvertService_5", "fi-bcm-business", new Object[0]));
            return Sets.newHashSet(msg);
        }
        
        // Pairs carry the id in p1 and the number in p2. SimpleVo.newOne is given the number
        // first, then the id, so both the model and the target currency are swapped into that
        // order here.
        ICvtContext ctx = new CvtContext(SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1),
                SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1), fixScopeParam , cvtparam.isForceExec());
        // Each free scope entry is keyed by dimension number and holds member numbers. It is
        // copied into the context as a pair that repeats the same key.
        for(Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }
        // Only this no-template path forwards the monitoring flag and the force flag from the
        // param. The template overload below passes neither.
        ctx.setNeedMonitorDataStatus(cvtparam.isNeedMonitorDataStatus());
        IConvertService converter = new ConvertService(ctx);
        // The converter runs inside ConvertService. Its error set is returned unchanged.
        Set<String> errorMsgs = converter.convert();
        return errorMsgs;
    }

    /**
     * 使用指定模板执行转换。
    *
     * @param template
     * @param cvtparam
     * @return
     */
    public static Set<String> convert(TemplateModel template ,ConvertParam cvtparam){
    	
    	  // This repeats the OC check of the no-template convert, but the currency member is
    	  // null-checked first. An OC source or target then yields an empty set rather than a
    	  // message.
    	  FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);
    	  SimpleVo currency = fixScopeParam.getFixScopeByDimType(DimTypesEnum.CURRENCY);
    	  
          // 原币不执行折算
          if (currency != null && "OC".equals(currency.number) || "OC".equals(cvtparam.getCvtCurrency().p2)) {
    		return new HashSet<>(0);
          }

        // ReportCvtContext takes the template instead of the force flag, so the template drives
        // which data is converted.
        ICvtContext ctx = new ReportCvtContext(SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1),
                SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1), fixScopeParam, template);
        for(Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }
        IConvertService converter = new ConvertService(ctx);
        Set<String> errorMsgs = converter.convert();
        return errorMsgs;
    }
    
    
    /**
     * 
     * 获取自定义公式转换对应的汇率编码
    *
     * @param cvtPaths
     * @param model
     * @param entity
     * @param fy
     * @param period
     * @param scene
     * @param scopeMap
     * @param seqUserDefGroupNotFilter
     * @return
     */
    public static String getUserDefindedRateNumber(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity,
    		Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene , Map<String, String[]> scopeMap
    		,Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter) {
    	// cvtPaths must hold at least two entries. Index 1 is the target currency and index 0
    	// becomes the source currency scope. Entries past index 1 are ignored.
    	Pair<Long, String> cvtCurrency = Pair.onePair(cvtPaths.get(1).p1, cvtPaths.get(1).p2);
        // The param gets a null template id because the rate lookup uses no template.
        ConvertParam cvtparam = new ConvertParam(null, cvtCurrency, model);
        cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
        cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
        cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
        cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
        cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, cvtPaths.get(0).p2, cvtPaths.get(0).p1);
        

        // Caller scope entries are merged before the fix scope is converted. A key already present
        // is overwritten by scopeMap.
        cvtparam.getScope().putAll(scopeMap);

        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);

        // An adjust-type context is used here. The convertor only reads the rate number from it;
        // convert is not called in this method.
        ICvtContext ctx = new CvtContext4Adjust(SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1),
                SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1), fixScopeParam);

        for(Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }
        UserDefinedFormulaConvertor userDefinedFormulaConvertor = new UserDefinedFormulaConvertor(ctx);
        // The pre-grouped user-defined formula rows are passed through unfiltered, and the
        // convertor picks the rate number from them.
        return userDefinedFormulaConvertor.getConvertRateNumber(seqUserDefGroupNotFilter);
    }
    
    
    /**
     * 按照路径转换，
     * 支持多路径转换，依次在路径中相邻的两个币别之间转换。
    *
     * @param template
     * @param cvtPaths
     * @param model
     * @param entity
     * @param fy
     * @param period
     * @param scene
     * @return
     */
    public static Set<String> convertByPath(TemplateModel template, List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
        // Errors from all steps are collected in one set, so an identical message from two steps
        // appears once.
        Set<String> errorMsgs = new HashSet<>(10);

        // The loop runs one step per adjacent pair. For a path [A, B, C] it converts A to B, then
        // B to C. A path with fewer than two entries runs nothing and returns an empty set.
        for (int i = 0; i < cvtPaths.size() - 1; i++) {
            Pair<Long, String> srcCurrency = cvtPaths.get(i);
            Pair<Long, String> cvtCurrency = cvtPaths.get(i + 1);
            // template.getId() is read here, so this overload needs a non-null template.
            ConvertParam cvtparam = new ConvertParam(template.getId(), cvtCurrency, model);

            cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
            cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
            cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
            cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
            // The source currency of each step is the left member of the pair. The right member is
            // the conversion target given to the ConvertParam constructor.
            cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency.p2, srcCurrency.p1);
            // Steps whose source or target is OC return an empty set from the template convert, so
            // they add no message here.
            errorMsgs.addAll(convert(template, cvtparam));
        }

        return errorMsgs;
    }

    /**
     * 
     * 根据场景的输入变动类型，由本年累计生成本期数据，或由本期生成本年累计数据。
    *
     * @param template
     * @param model
     * @param entity
     * @param fy
     * @param period
     * @param scenario
     * @param currency
     * @param isNeedMonitorDataStatus
     */
    public static boolean generateDataOfCurrPeriodOrYDT(TemplateModel template, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scenario, Pair<Long, String> currency, boolean isNeedMonitorDataStatus) {
        // The same currency pair goes both into the fix scope and into the context's currency, so
        // generation stays within a single currency.
        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scenario.p2, scenario.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(currency.p2, currency.p1));
        
        //template为null时不带模板。
        GeneratorContext ctx = null;
        // A null template selects the three-argument GeneratorContext constructor. Otherwise the
        // template is attached to the context.
        if (template == null) {
            ctx = new GeneratorContext(SimpleVo.newOne(model.p2, model.p1),
                    SimpleVo.newOne(currency.p2, currency.p1), scopeParam);
        } else {
            ctx = new GeneratorContext(SimpleVo.newOne(model.p2, model.p1),
                    SimpleVo.newOne(currency.p2, currency.p1), scopeParam, template);
        }
        ctx.setNeedMonitorDataStatus(isNeedMonitorDataStatus);
        // The scenario's input change type chooses the direction. YTD input generates
        // current-period data from year-to-date data, and CurrentPeriods input generates
        // year-to-date data from current-period data.
        if (DChangeTypeEnum.YTD == ctx.getScenarioInputChangType()) {
            return new LossOrCashFlowYDTGenCurrPeriod(ctx , 1).generate();
        } else if (DChangeTypeEnum.CurrentPeriods == ctx.getScenarioInputChangType()) {
            return new LossOrCashFlowCurrPeriodGenYDT(ctx , 1).generate();
        }

        // Any other change type, including one the context cannot resolve, generates nothing and
        // reports false.
        return false;
    }
    
    /**
     * This overload passes a null template, which makes the full overload build a context without
     * a template.
     */
    public static boolean generateDataOfCurrPeriodOrYDT(Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scenario, Pair<Long, String> currency, boolean isNeedMonitorDataStatus){
        return generateDataOfCurrPeriodOrYDT(null, model, entity, fy, period, scenario, currency, isNeedMonitorDataStatus);
    }
    
    
    /**
     * 
     * 生成期初结转数据。
    *
     * @param template
     * @param model
     * @param entity
     * @param fy
     * @param period
     * @param scenario
     * @param currency
     * @return
     */
    public static boolean generateBeginPeriodCarry(TemplateModel template, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scenario, Pair<Long, String> currency) {
        // The scope is built the same way as for the current-period/YTD generation above.
        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scenario.p2, scenario.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(currency.p2, currency.p1));
        
        GeneratorContext ctx = null;
        if (template == null) {
            // The context's currency argument is null here, so the currency is fixed only through
            // the scope. No conversion target is involved in the carry-forward.
            ctx = new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), null, scopeParam);
        } else {
            ctx = new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), null, scopeParam, template);
        }
        // CvtInfluenceConvertor is built with a false flag, and its generate result is returned as
        // the method's success flag.
        return new CvtInfluenceConvertor(ctx ,  false).generate();
    }
    
    
    /**
     * 获取组织对应的汇率路径
    *
     * @param baseData
     * @param orgv
     * @return
     */
    public static PairList<Long, String> getOrgConvertPath(BaseData baseData , SimpleVo orgv){
        // The path is built only when the organisation is set up for automatic conversion.
        // Otherwise the method falls straight through to the end.
        Long modelId = baseData.getModel().id;
        boolean isAutoConvert = ExchangeQueryHelper.getAutoConvertByOrg(baseData, orgv);   // 当前组织是否配置折算
        PairList<Long, String>  path = new PairList<>();
        
        if (isAutoConvert) {
            // The organisation's currency is resolved for the year and period in baseData, so the
            // path can differ from one period to another.
            DynamicObject org = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgv.id, baseData.getYear().id, baseData.getPeriod().id);
            
            // currency.换算路径，添加两条汇率：
            // 1、本位币：自身组织的本位币。
            // 2、上级组织的本位币（和自身不同）。
            String orgECNumber = org.getString("currency.number");
            
            // A missing default currency on the organisation stops the method with a business
            // exception naming the organisation.
            if(StringUtils.isEmpty(orgECNumber)){
                throw new KDBizException(String.format(ResManager.loadKDString("组织 %s 默认币不存在，请维护默认币。", "ConvertServiceHelper_1", "fi-bcm-business", new Object[0])
                        ,org.getString("number")
                        ));
            }
            
            // The currency member is looked up in the model's currency dimension by number. The
            // organisation's currency must exist there for the path to carry an id.
            DynamicObject currencyEC  = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", new QFBuilder().add("model","=",modelId).add("number","=", orgECNumber).toArray());
            
            if(currencyEC == null){
                throw new KDBizException(String.format(ResManager.loadKDString("币别维度成员不存在组织 %1$s 的默认币 %2$s，请维护币别维度成员。",
                				"ConvertServiceHelper_3", "fi-bcm-business", new Object[0]),
                		org.getString("number"), orgECNumber 
                		));
            }
            // The first path entry is always the organisation's own currency.
            path.addPair(currencyEC.getLong("id"), currencyEC.getString("number"));
            
            // The parent's currency is resolved for the same year and period.
            DynamicObject perant = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgv.id, baseData.getYear().id, baseData.getPeriod().id);
            if(perant.getString("currency.number") != null) {
                DynamicObject currencyPC  = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", new QFBuilder().add("model","=",modelId).add("number","=", perant.getString("currency.number")).toArray());
            
                // A second entry is added only when the parent's currency differs from the
                // organisation's own. For example, an organisation in CNY under a parent in USD
                // gets the path [CNY, USD]. If the parent is also in CNY, the method falls through
                // to the end.
                if(!currencyEC.getString("number").equals(currencyPC.getString("number"))){
                    path.addPair(currencyPC.getLong("id"), currencyPC.getString("number"));
                    // This is the only return that carries a filled two-entry path.
                    return path;
                }
            }
        }

        // 未配置折算、上级组织无币别或与本位币相同时，返回空路径
        path.toList().clear();
        return path;
    }
    
    
    public static PairList<Long, String> getOrgConvertPath(FixedItem commonItem){
       
        // Any id that is zero or negative means the item is not fully set. An empty path is
        // returned without any lookup.
        if(commonItem.getModelId() <= 0 || commonItem.getOrgId() <= 0 ||commonItem.getScenarioId() <= 0 
                || commonItem.getFyId() <= 0 || commonItem.getPeriodId() <= 0 	) {
            return new PairList<>();
        }
        
        // BaseData is assembled from the item's model, scenario, year and period so that the main
        // overload can resolve currencies for that period.
        BaseData baseData = new BaseData(commonItem.getModel().getId(), commonItem.getScenario(), commonItem.getFy(), commonItem.getPeriod());
        
        return getOrgConvertPath(baseData, SimpleVo.newOne(commonItem.getOrg()));
    }
    
    
    /**
     * 根据组织number获取当前组织的上级组织的币别（EC->PC）
    *
     * @param cube
     * @param orgNumber
     * @param sceneNumber
     * @param yearNumber
     * @param periodNumber
     * @return
     */
    public static Set<String> getAutoPCByOrgNum(String cube, String orgNumber, String sceneNumber, String yearNumber,
            String periodNumber) {
        // Collects parent currency numbers. Duplicates across share nodes collapse in the set.
        Set<String> currencys = new HashSet<>(8);
        List<SimpleVo> orgVos = new ArrayList<>(16);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(cube, orgNumber);
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {

        }

        // Every share node of the entity is queried, so one organisation placed under several
        // parents can contribute several parent currencies.
        orgNode.getShareNodes()
                .forEach(s -> orgVos.add(SimpleVo.newOne(s.getNumber(), s.getId())));

        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(cube, sceneNumber);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(cube, yearNumber);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(cube, periodNumber);
        if (IDNumberTreeNode.NotFoundTreeNode != sceneNode && IDNumberTreeNode.NotFoundTreeNode != yearNode
                && IDNumberTreeNode.NotFoundTreeNode == periodNode) {

        }

        BaseData baseData = new BaseData(cube, sceneNode, yearNode, periodNode);
        // queryOrgRate returns, per organisation id, a pair whose boolean part marks whether that
        // organisation converts.
        Map<Long, Pair<Boolean, Long>> result = ExchangeQueryHelper.queryOrgRate(baseData, orgVos);

        result.forEach((k, v) -> {
            // Only organisations flagged true contribute. For each of them, the parent's currency
            // for the given year and period is added when it has a number.
            if (v.p1 == Boolean.TRUE) {
                DynamicObject parent = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(k, yearNode.getId(),
                        periodNode.getId());
                if (parent.getString("currency.number") != null) {
                    currencys.add(parent.getString("currency.number"));
                }
            }
        });

        return currencys;
    }
    
    /**
     * 
     * 按模板id加载模板后按照路径转换。
    *
     * @param templateId
     * @param cvtPaths
     * @param model
     * @param entity
     * @param fy
     * @param period
     * @param scene
     * @return
     */
    public static Set<String> convertByPath(long templateId, List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
            Pair<Long, String> period, Pair<Long, String> scene) {
        // The template is loaded by id and the call is forwarded to the template-based path
        // conversion, so that overload's rules apply.
        TemplateModel template = TemplateServiceHelper.getTemplateModelById(templateId);
        return convertByPath(template, cvtPaths, model, entity, fy, period, scene);
    }
    
    
    /**
     * 
     * 按照路径转换，不带模板。
    *
     * @param cvtPaths
     * @param model
     * @param entity
     * @param fy
     * @param period
     * @param scene
     * @return
     */
    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene)  {
       // Defaults data-status monitoring to on.
       return convertByPath(cvtPaths, model, entity, fy, period, scene, true);
    }
    /**
     * 
     * 按照路径转换，不带模板，强制执行。
    *
     * @param cvtPaths
     * @param model
     * @param entity
     * @param fy
     * @param period
     * @param scene
     * @param isNeedMonitorDataStatus
     * @return
     */
    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, boolean isNeedMonitorDataStatus){
        // Defaults forced execution to on.
        return convertByPath(cvtPaths, model, entity, fy, period, scene, isNeedMonitorDataStatus, true);
    }
    
    
    /**
     * 
     * 执行现有的转换，不带模板，转换时代入。（转换结果持久化）
     *    路径须为两个币别（源币别、目标币别），否则不转换。
    *
     * @param cvtPaths
     * @param model
     * @param entity
     * @param fy
     * @param period
     * @param scene
     * @param isNeedMonitorDataStatus
     * @param isForceExec
     */
    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, boolean isNeedMonitorDataStatus , boolean isForceExec) {
        Set<String> errorMsg = new HashSet<>(16);
        // Exactly two entries are required: source then target. A null path or any other length
        // returns an empty set and converts nothing.
        if(cvtPaths == null || cvtPaths.size() != 2) {
            return errorMsg;
        }
        
        Pair<Long, String> srcCurrency = cvtPaths.get(0);
        Pair<Long, String> cvtCurrency = cvtPaths.get(1);
        
        // No template id is set, so convert(ConvertParam) builds a plain CvtContext with the
        // monitoring and force flags set below.
        ConvertParam cvtparam = new ConvertParam(null, cvtCurrency, model);
        cvtparam.setNeedMonitorDataStatus(isNeedMonitorDataStatus);
        cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
        cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
        cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
        cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
        // The source currency goes into the currency scope, while the target travels as the
        // param's conversion currency.
        cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency.p2, srcCurrency.p1);
        cvtparam.setForceExec(isForceExec);

        // An OC source or target makes convert return its single skip message, which then ends up
        // in this set.
        errorMsg.addAll(convert(cvtparam));
        
        return errorMsg;
    }
    
    
    /**
     * Converts one entity for a requested process and every process beneath it. Each eligible
     * process in toCvtProcess runs through its own CvtContext4InvElim, and the error messages are
     * merged.
     */
    public static Set<String> convert4ProcessSpilt(Long model, String scene, String fy, String period, String entityNum,
    		String process, String cvtCurrency, boolean isNeedMonitorDataStatus) {
		// The check is made on the target currency number alone. Any of the four listed numbers
		// skips conversion and returns an empty set.
		if (
			 "OC".equals(cvtCurrency) 
			 || "PC".equals(cvtCurrency) 
			 || "EC".equals(cvtCurrency)
			 || "DC".equals(cvtCurrency)
			 ) {// 原币不执行折算。
			return new HashSet<>(0);
		}
    	
    String modelNum = MemberReader.findModelNumberById(model);
	// 1.当前过程项，以及包含当前过程项的下级过程项，都执行折算。 即：所有转入当前过程项的过程都执行。
	
	// 当前转入过程项
	IDNumberTreeNode processNode = BcmThreadCache.findMemberByNum(modelNum, "Process", process);
	// The requested process and all its descendants form the set of processes that qualify. A
	// process is tried later only if it appears in this list.
	List<String> detailProcess = processNode.getAllChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toList());
	detailProcess.add(process);

	//本期调整 、 联营企业/合营企业成员根据本期调整进行折算。
	if(detailProcess.contains("ERpt") || detailProcess.contains("IRpt")) {
		// ERpt and IRpt, when requested, pull in Rpt, so the Rpt conversion also runs for those
		// processes.
		detailProcess.add("Rpt");
	}
	
	if(detailProcess.contains("EJE")) {
		IDNumberTreeNode proNode = BcmThreadCache.findMemberByNum(modelNum, "Process", "EJE");
		if(!proNode.isLeaf()) {
			detailProcess.add("EJE");
		}
	}
	
	Set<String> errorMsg = new HashSet<>();

	IDNumberTreeNode orgNode = BcmThreadCache.findMemberByNum(modelNum, "Entity", entityNum);
	IDNumberTreeNode sceneNode = BcmThreadCache.findMemberByNum(modelNum, "Scenario", scene);
	IDNumberTreeNode fyNode = BcmThreadCache.findMemberByNum(modelNum, "Year", fy);
	IDNumberTreeNode periodNode = BcmThreadCache.findMemberByNum(modelNum, "Period", period);
	IDNumberTreeNode cvtNode = BcmThreadCache.findMemberByNum(modelNum, "Currency", cvtCurrency);
	
	// If any member cannot be found in the model, the method returns an empty set with no message.
	if (orgNode == IDNumberTreeNode.NotFoundTreeNode || sceneNode == IDNumberTreeNode.NotFoundTreeNode
			|| fyNode == IDNumberTreeNode.NotFoundTreeNode || periodNode == IDNumberTreeNode.NotFoundTreeNode
			|| cvtNode == IDNumberTreeNode.NotFoundTreeNode) {
		return errorMsg;
	}
	
	// For a leaf entity, DADJ and DEJE are removed from the list, so those two processes are never
	// converted for it.
	if(orgNode.isLeaf()){
		detailProcess.remove("DADJ");
		detailProcess.remove("DEJE");
	}
	

	// The cache key is this prefix plus entity number, process and target currency. A repeat call
	// in the same thread cache for that combination is answered from BcmThreadCache.get with the
	// stored set.
	final String cvtPathPrefixKey = "convert4ProcessSpilt_" + model + "_" + scene + "_" + fy + "_" + period + "_";
	boolean isConvertOrgRel = ConfigServiceHelper.getBoolParam(model, "isConvertOrgRelaProcessMemb");
	for (String cvtProcess : toCvtProcess) {
		// The config flag is read once before the loop. Processes other than Rpt and ADJ need both
		// the flag and membership in the list.
		if ((cvtProcess.equals("Rpt") || cvtProcess.equals("ADJ") || isConvertOrgRel)
				&& detailProcess.contains(cvtProcess)) {
			Set<String> errors = BcmThreadCache.get(cvtPathPrefixKey, entityNum, cvtProcess, cvtCurrency, ()->{
				try {
					/**
					 * 2.执行折算
					 */
					FixScopeParameter scopeParam = new FixScopeParameter();
					// For relation processes, the entity scope uses the node's parent-son number
					// instead of its plain number, while the id stays the entity's own.
					if(OrgRelaProcessMembPool.isRelaProcess(cvtProcess)){
						scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(orgNode.getParent_SonNumber(), orgNode.getId()));
					}else{
						scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(orgNode.getNumber(), orgNode.getId()));
					}
					scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fyNode.getNumber(), fyNode.getId()));
					scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(periodNode.getNumber(), periodNode.getId()));
					scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(sceneNode.getNumber(), sceneNode.getId()));

					// The source currency defaults to the entity's own currency.
					String cvtBeforeCurrency = orgNode.getCurrency();
					// For a relation process under a real parent (anything other than the root
					// member Entity), the parent's currency becomes the source currency instead.
					if(OrgRelaProcessMembPool.isRelaProcess(cvtProcess) && orgNode.getParent() != null 
							&& !"Entity".equals(orgNode.getParent().getNumber())){
						cvtBeforeCurrency = orgNode.getParent().getCurrency();
					}
					
					scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(
							cvtBeforeCurrency, 
							BcmThreadCache.findMemberByNum(modelNum, "Currency", cvtCurrency).getId()));

					// The context carries the current process, so each process in the loop
					// converts separately.
					ICvtContext ctx = new CvtContext4InvElim (SimpleVo.newOne(modelNum, model), SimpleVo.newOne(cvtNode.getNumber(),cvtNode.getId()), scopeParam ,cvtProcess);
					ctx.setNeedMonitorDataStatus(isNeedMonitorDataStatus);
					
					IConvertService converter = new ConvertService(ctx);
					return converter.convert();
				} catch (Throwable t) {
					return Collections.singleton(AdjustmentServiceHelper.toString_Adj(t));
				}
			});
			
			// Messages from every process are merged into one set. Identical texts appear once.
			errorMsg.addAll(errors);
		}
	}
	return errorMsg;
}

    /**
     * 类型转换ConvertParam。
    *
     * @param cvtparam
     * @return
     */
    public static FixScopeParameter paramToFixScopeParam(ConvertParam cvtparam) {
        FixScopeParameter scopeParam = new FixScopeParameter();
        // Each fix scope entry is keyed by dimension number, which is mapped to its DimTypesEnum.
        // The member pair becomes a SimpleVo in the order p1, then p2.
        cvtparam.getFixScopeParam().forEach((dimNum, memb) -> {
            scopeParam.addFixScope(DimTypesEnum.getDimTypesEnumByNumber(dimNum), SimpleVo.newOne(memb.p1, memb.p2));
        });
        return scopeParam;
    }
    
    
    /**
     * 判断是否可以显示折算公式。
    *
     * @param modelId
     * @param accountType
     * @param changeWay
     * @param changeTypeMember
     * @param exchange
     * @return
     */
    public static boolean checkCanDisplayFormula(Long modelId,String accountType,String changeWay,String changeTypeMember,String exchange) {
        // A blank value in any of the four inputs hides the formula.
        if(StringUtils.isEmpty(accountType) || StringUtils.isEmpty(changeWay) 
               || StringUtils.isEmpty(changeTypeMember) || StringUtils.isEmpty(exchange)){
            return false;
        }
        
        //    数据来源方式为EARLYYEARTURN、ACCOUNT、NONE时不能有公式；
        //    存在变动类型维度的利润表科目，变动类型≠本年累计且数据来源方式不是THIS/CREATE时不能有公式。
        switch (ChangewayEnum.getChangewayEnumByIndex(changeWay)) {
        // These three data source ways never allow a formula, whatever the account or exchange
        // type.
        case EARLYYEARTURN:
            return false;
        case ACCOUNT:
            return false;
        case NONE:
            return false;
        default:
                // For a LOSS account, in a model that has a change type dimension, with a change
                // type member other than YTD, only THIS and CREATE may fall through. For example,
                // LOSS with change type member CurrentPeriods and changeWay ACCOUNT is already
                // refused above, while THIS continues to the exchange check.
                if(AccountTypeEnum.LOSS == AccountTypeEnum.getEnum(accountType)
                        && MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId)) 
                        && !"YTD".equals(changeTypeMember)){
                    
                    switch (ChangewayEnum.getChangewayEnumByIndex(changeWay)) {
                    case THIS:
                    case CREATE:
                        break;
                    default:
                        return false;
                    }
                }
        }
        
        // An exchange index that maps to no enum is not refused. Only NONE hides the formula.
        ExchangeEnum exchangeEnum = ExchangeEnum.getExchangeEnumByIndex(exchange);
        if(exchangeEnum != null) {
            if(exchangeEnum == ExchangeEnum.NONE) {
                return false;
            }
        }
        return true;
    }
    
    
    
    /**
     * 获取实际折算路径：路径中的EC替换为组织在该年度期间的本位币。
    *
     * @param cvtPaths
     * @param entityId
     * @param yearId
     * @param periodId
     * @return
     */
    public static List<Pair<Long, String>> getCurrectCvtPath(List<Pair<Long, String>> cvtPaths , long entityId , Long yearId , Long periodId) {
        DynamicObject currency = null;
        
        List<Pair<Long, String>> result = new ArrayList<>(10);
        // The path keeps its order and length. Each EC entry is replaced by the entity's currency
        // for that year and period, and every other entry is copied as the same pair object.
        for (Pair<Long, String> path : cvtPaths) {
            if (path.p2.equals("EC")) {
                // The entity currency is loaded at most once and reused for every EC entry. For
                // example, [EC, USD] for an entity in CNY becomes [CNY, USD].
                if (currency == null) {
                    currency = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);
                }
                result.add(Pair.onePair(currency.getLong("id"), currency.getString("number")));
            } else {
                result.add(path);
            }
        }
        
        return result;
    }
    
    
    /**
     * 更新单行的转换状态。
    *
     * @param modelNum
     * @param sceneNum
     * @param yearNum
     * @param periodNum
     * @param orgNum
     * @param currencyNum
     * @param processNum
     * @param cvtCurrencyNum
     */
    public static void updateConvertStatus(String modelNum , String sceneNum , String yearNum , String periodNum , 
            		String orgNum , String currencyNum , String processNum , String cvtCurrencyNum) {
        // A single row of six dimension numbers is built. The model goes in as the cube argument
        // instead of as a row field.
        Set<Map<String, String>> rows = new HashSet<>(1);
        Map<String, String> row = new HashMap<>(6);
        row.put(PresetConstant.SCENE_DIM, sceneNum);
        row.put(PresetConstant.FY_DIM, yearNum);
        row.put(PresetConstant.PERIOD_DIM,  periodNum);
            row.put(PresetConstant.ENTITY_DIM, orgNum);
        row.put(PresetConstant.CURRENCY_DIM, currencyNum);
        row.put(PresetConstant.PROCESS_DIM, processNum);
        
        rows.add(row);
        // The target currency is passed as the batch method's pcCurrencyNum argument.
        updateConvertStatusBatch(modelNum, rows , cvtCurrencyNum);
    }
    
    public static void updateConvertStatusBatch(String cube , Set<Map<String, String>> rows) {
    	// Batch update with no pcCurrencyNum (null).
    	updateConvertStatusBatch(cube, rows, null);
    }
    
    /**
     * 批量更新转换状态。
    *
     * @param cube
     * @param rows
     * @param pcCurrencyNum
     */
    public static void updateConvertStatusBatch(String cube , Set<Map<String, String>> rows , String pcCurrencyNum) {
        // All the work is done by ConvertUtil. This method only forwards its arguments.
        ConvertUtil.updateConvertStatusBatch(cube, rows, pcCurrencyNum);
        
    }
    
    /**
     * 更新转换结果状态为未更新
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     */
    public static void updateConvertStatusBatch(Long modelId, Long scenarioId, Long yearId, Long periodId) {

        // Every status row of the model is set to the UPDATED index. Each optional id narrows the
        // rows: with only modelId given, all rows of that model change; adding periodId restricts
        // them to that period.
        StringBuilder sb = new StringBuilder("update t_bcm_convertstatus");
        sb.append(" set fstatus='").append(ConvertStatusEnum.UPDATED.getIndex()).append("' where fmodelid = ").append(modelId);
        if (scenarioId != null) {
            sb.append(" and fsceneid = ").append(scenarioId);
        }
        if (yearId != null) {
            sb.append(" and fyearid = ").append(yearId);
        }
        if (periodId != null) {
            sb.append(" and fperiodid = ").append(periodId);
        }

        // The statement runs on the bcm route as one update, with no row count returned.
        DB.execute(new DBRoute("bcm"), sb.toString());
    }

    /**
     * 判断是否单组织转换
     *
     * @param cvtOrgScope
     * @return
     */
    public static boolean isSingleOrgConvert(String cvtOrgScope) {
        // Any scope other than direct or all subordinates counts as single-org, including null,
        // because equals on the enum scope returns false for null.
        return !ConvertOrgScopeEnum.DIRECT_SUB_ORG.getScope().equals(cvtOrgScope)
            && !ConvertOrgScopeEnum.ALL_SUB_ORG.getScope().equals(cvtOrgScope) ;
    }
}
