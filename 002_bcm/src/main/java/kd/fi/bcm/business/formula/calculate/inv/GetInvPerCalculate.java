/*
 * Computes equity change ratios for InvShareFormula objects from bcm_invsharerela. initFormula
 * collects the case, shareholder and investee numbers of all formulas and queries the matching
 * rows ordered by investdate. It groups them in resultGroupData under case#shareholder#investee
 * and builds caseMap. execCalculate validates each formula's members, looks up its group, and
 * filters it by change type and date range. It then derives an end, begin or summed change ratio
 * as selected by parameter 2, divided by 100. initFormula must run first, because execCalculate
 * reads the state it fills.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.inv.InvShareFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvChangeType;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * <pre>
 * GetInvPer(股权方案,股权变动类型,取值方式,股东,被投资公司,取值开始日期,取值结束日期)
说明 :获取股权变动比例
 * </pre>
 */
public class GetInvPerCalculate extends InvShareCalculate {
    
    /**
     * sharescale is the holding after a change and changescale the change itself. BeginScale
     * derives the holding before the first kept change as their difference.
     */
    private static final String SELECT_FIELDS = "sharecase.number,"
            + "shareholder.number , investeecompany.number,"
            + "invchangetype.number,"
            + "investdate,sharescale,"
            + "changescale";
    
    /**
     * Rows grouped by case#shareholder#investee, each list in ascending investdate order; filled
     * by initFormula and read by execCalculate.
     */
    ArrayListMultimap<String,DynamicObject> resultGroupData =ArrayListMultimap.create();
    
    @Override
    protected void execCalculate(List<InvShareFormula> formulas) {
        Long modelId = _ctx.getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (InvShareFormula formula : formulas) {
            
            StringJoiner key = new StringJoiner(String.valueOf('#'));
            //param 1  方案
            String caseNumber = formula.getParamList().get(0).toString();
            // A case number absent from caseMap fails the formula as parameter 1; the formula is
            // skipped and no value is filled back.
            Object id = caseMap.get(caseNumber);  
            if (id == null) {
                formula.setException(new InvalidParamException(String.format(
                        ResManager.loadKDString("第[%s]个参数不能为空,"
                                + "或在体系中不存在请检查。",
                                "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]),
                                1)));
                continue;
            }
            // Parts are added in initFormula's order (case, shareholder, investee), so the joined
            // key matches a grouping key.
            key.add(caseNumber);
            
            //param 4  持股企业
            String icNumber = formula.getParamList().get(3).toString();
            // The shareholder must exist as an intercompany dimension member; the lookup result is
            // compared by identity with NotFoundTreeNode.
            IDNumberTreeNode shareholderNode = BcmThreadCache.findMemberByNum(modelNumber, DimTypesEnum.INTERCOMPANY.getNumber(), icNumber);
            if (IDNumberTreeNode.NotFoundTreeNode == shareholderNode) {
                //不存在
                formula.setException(new InvalidParamException(String.format(
                        ResManager.loadKDString("第[%s]个参数不能为空,"
                                + "或在体系中不存在请检查。",
                                "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]),
                                4)));
                continue;
            }
            key.add(icNumber);
            
            //param 5 被投公司
            String modelnumber = MemberReader.findModelNumberById(modelId);
            String investNumber = formula.getParamList().get(4).toString();
            // The investee is checked among the model's entity members and reported as parameter 5
            // when missing.
            IDNumberTreeNode invest = MemberReader.findEntityMemberByNum(modelnumber, investNumber);
            if (IDNumberTreeNode.NotFoundTreeNode == invest) {
                formula.setException(new InvalidParamException(String.format(
                        ResManager.loadKDString("第[%s]个参数不能为空,"
                                + "或在体系中不存在请检查。",
                                "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]),
                                5)));
                continue;
            }
            key.add(investNumber);
            
            //param 2 变动类型
            String changetype = formula.getParamList().get(1).toString();
            //param 6 开始时间
            ParamItem startdate = formula.getParamList().get(5);
            
            //param 7  结束时间
            ParamItem enddate = formula.getParamList().get(6);
            
            // An unknown key yields an empty list, and then the formula receives no fillBack at
            // all.
            List<DynamicObject> ds = resultGroupData.get(key.toString());
            if(ds.size() > 0) {
                // An empty change type, or the name of InvChangeType.None, keeps all rows;
                // otherwise only rows whose invchangetype.number equals it exactly.
                List<DynamicObject> dynamicObjectList = ds.stream().filter(s ->{
                    String dyChangeType = s.getString("invchangetype.number");
                    // no param or 全部
                    if(StringUtil.isEmpty(changetype) || InvChangeType.None.name().equals(changetype)) {
                        return true;
                    } else {
                        return changetype.equals(dyChangeType);
                    }
                }).filter(s ->{
                    // Both date bounds are inclusive and each is ignored when its parameter text
                    // is empty. The kept rows stay in ascending date order.
                    Date investDate = s.getDate("investdate");
                    if(!StringUtil.isEmpty(startdate.toString()) ) {
                        return startdate.toDate().compareTo(investDate) <= 0 ;
                    }else {
                        return true;
                    }
                }).filter(s ->{
                    Date investDate = s.getDate("investdate");
                    if(!StringUtil.isEmpty(enddate.toString())) {
                        return enddate.toDate().compareTo(investDate) >= 0 ;
                    }else {
                        return true;
                    }
                }).collect(Collectors.toList());
                
                // Stays zero when no row survives the filters or parameter 2 names no known fetch
                // type; the fetch type is compared ignoring case.
                BigDecimal result = BigDecimal.ZERO;
                if(CollectionUtils.isNotEmpty(dynamicObjectList)) {
                    ParamItem typeitem = formula.getParamList().get(2);
                    // Rows kept in date order: first sharescale 30 with changescale 30, then
                    // sharescale 45 with changescale 15. EndScale takes the latest row and gives
                    // 0.45. ChangeScale sums 30+15 and also gives 0.45.
                    if(InvFetchType.EndScale.name().equalsIgnoreCase(typeitem.toString())) {
                        //取最后一个
                        DynamicObject obj = dynamicObjectList.get(dynamicObjectList.size()-1);
                        result =obj.getBigDecimal("sharescale").divide(new BigDecimal(100));
                    }else if(InvFetchType.ChangeScale.name().equalsIgnoreCase(typeitem.toString())) {
                        //改变比例累加
                        result = dynamicObjectList.stream().map(s -> s.getBigDecimal("changescale"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add).divide(new BigDecimal(100));
                    }else if(InvFetchType.BeginScale.name().equalsIgnoreCase(typeitem.toString())) {
                        // Uses the earliest kept row: with both rows kept, 30-30 gives 0. If only
                        // the second row passes the date filter, 45-15 gives 0.3.
                        DynamicObject obj = dynamicObjectList.get(0);
                        result = obj.getBigDecimal("sharescale").subtract(obj.getBigDecimal("changescale")).divide(new BigDecimal(100));
                    }
                    //沒有賦值默認0
                }
                // Unlike the no-group case, an existing group always fills back a value, even when
                // that value is zero.
                formula.fillBack(InvestFormulaParseHelper.delTailZero(result));
                
            }
        }
    }


    /**
     * Reads indexes 0, 3 and 4 of every formula, including those already failed, into sets, so one
     * query covers all formulas. Extra combinations returned by the IN filters are grouped but
     * never read unless a formula's key names them.
     */
    @Override
    protected void initFormula() {
        int size = originalFormulas.size();
        Set<String> icSet = new HashSet<>(size);
        Set<String> investSet = new HashSet<>(size);
        Set<String> caseSet = new HashSet<>(size);
        StringBuilder fixKeys = new StringBuilder();
        //收集各公式参数
        originalFormulas.forEach(s -> {
            caseSet.add(s.getParamList().get(0).toString());
            icSet.add(s.getParamList().get(3).toString());
            investSet.add(s.getParamList().get(4).toString());
        });
        
        QFBuilder qf = new QFBuilder().add(new QFilter("model.number", "=", _ctx.getCubeNumber()));
        qf.add("sharecase.number", "in", caseSet);
        qf.add("shareholder.number", "in", icSet);
        qf.add("investeecompany.number", "in", investSet);

        // Ordering by investdate ascending is what makes get(0) the earliest and the last element
        // the latest row in execCalculate. Rows sharing a date keep whatever order the query
        // returns.
        DynamicObjectCollection invshareColl = QueryServiceHelper.query(
                 this.getClass().getName()
                 , "bcm_invsharerela"
                 , SELECT_FIELDS
                 , qf.toArray(),"investdate asc");
         
         // 变动比例
         invshareColl.forEach((e) -> {
                 // Same part order as execCalculate's key; fixKeys is reset after each row.
                 fixKeys.append(e.getString("sharecase.number"));
                 fixKeys.append('#');
                 fixKeys.append(e.getString("shareholder.number"));
                 fixKeys.append('#');
                 fixKeys.append(e.getString("investeecompany.number"));
                 resultGroupData.put(fixKeys.toString(), e);
                 fixKeys.setLength(0);
         });
         // caseMap is built from the same case numbers and is what execCalculate checks parameter
         // 1 against.
         this.caseMap = getCaseMap(caseSet);
         
    }

}
