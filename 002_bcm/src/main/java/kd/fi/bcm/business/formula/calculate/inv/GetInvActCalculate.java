/*
 * Sums the investment amounts of equity changes from bcm_invsharerela for InvShareFormula objects.
 * initFormula collects the case, shareholder, investee and currency numbers of all formulas. It
 * queries the matching rows ordered by investdate and groups them in resultGroupData under
 * case#shareholder#investee#currency, then builds caseMap. execCalculate validates each formula's
 * members, builds the same key, filters that group by change type and date range, and fills back
 * the sum. Both methods share resultGroupData and caseMap, so initFormula must run before
 * execCalculate.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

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
import kd.fi.bcm.common.util.QFBuilder;

/**
 * <pre>
 * 说明 :获取股权变动金额
 * 按 股权方案#股东#被投资公司#币别 分组后,再按变动类型和取值日期过滤累加投资金额
 * </pre>
 */
public class GetInvActCalculate extends InvShareCalculate {
    
    /**
     * investamount is summed and holderec.number is the currency part of the group key. investdate
     * orders the rows and drives both date filters.
     */
    private static final String SELECT_FIELDS = "sharecase.number,"
            + "shareholder.number , investeecompany.number,holderec.number,"
            + "invchangetype.number,"
            + "investdate,"
            + "investamount";
    
    /**
     * Rows grouped by case#shareholder#investee#currency, each list in the query's ascending
     * investdate order. initFormula fills it and execCalculate only reads it.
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
            // caseMap is built in initFormula. A case number missing from it fails the formula as
            // parameter 1, and the formula is skipped without a value.
            Object id = caseMap.get(caseNumber);  
            if (id == null) {
                formula.setException(new InvalidParamException(String.format(
                        ResManager.loadKDString("第[%s]个参数不能为空,"
                                + "或在体系中不存在请检查。",
                                "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]),
                                1)));
                continue;
            }
            // Parts are added in initFormula's order (case, shareholder, investee, currency), so
            // key.toString() matches a grouping key exactly.
            key.add(caseNumber);
            
            //param 4  持股企业
            String icNumber = formula.getParamList().get(3).toString();
            // The shareholder must be an intercompany dimension member. The lookup result is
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
            // The investee is checked among entity members and the currency among currency
            // members. A miss reports the one-based parameter number, 5 or 6.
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
            
            //param 6 币别
            ParamItem currency = formula.getParamList().get(5);
            IDNumberTreeNode cur = MemberReader.findCurrencyMemberByNum(modelnumber, currency.toString());
            if (IDNumberTreeNode.NotFoundTreeNode == cur) {
                formula.setException(new InvalidParamException(String.format(
                         ResManager.loadKDString("第[%s]个参数不能为空,"
                                 + "或在体系中不存在请检查。",
                                 "GetInvPerCalculate_1", "fi-bcm-business", new Object[0]),
                                 6)));
                continue;
            }
            key.add(currency.toString());
            
            //param 2 变动类型
            String changetype = formula.getParamList().get(1).toString();
            
            //param 7 开始时间
            ParamItem startdate = formula.getParamList().get(6);
            
            //param 8  结束时间
            ParamItem enddate = formula.getParamList().get(7);
            
            // ArrayListMultimap returns an empty list for an unknown key, so a formula with no
            // grouped rows gets no fillBack at all.
            List<DynamicObject> ds = resultGroupData.get(key.toString());
            if(ds.size() > 0) {
                // An empty change type, or the name of InvChangeType.None, keeps every row; any
                // other value keeps only rows whose invchangetype.number equals it exactly.
                BigDecimal result = ds.stream().filter(s ->{
                    String dyChangeType = s.getString("invchangetype.number");
                    // no param or 全部
                    if(StringUtil.isEmpty(changetype) || InvChangeType.None.name().equals(changetype)) {
                        return true;
                    } else {
                        return changetype.equals(dyChangeType);
                    }
                }).filter(s ->{
                    // Both bounds are inclusive, so a row dated on the start or end date counts.
                    // Each bound is ignored when its parameter text is empty.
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
                }).map(s -> s.getBigDecimal("investamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
                // For example, a group with amounts 100 before the start date and 50 and 30 inside
                // the range fills back 80. If no row survives the filters, the sum stays zero and
                // 0 is filled back.
                formula.fillBack(InvestFormulaParseHelper.delTailZero(result));
            }
            
            
        }
    }


    /**
     * Reads indexes 0, 3, 4 and 5 of every formula, including those already failed, so that one
     * query covers all of them. The IN filters can return combinations no single formula asked
     * for; these are grouped but never read unless some formula's key names them.
     */
    @Override
    protected void initFormula() {
        int size = originalFormulas.size();
        Set<String> icSet = new HashSet<>(size);
        Set<String> investSet = new HashSet<>(size);
        Set<String> caseSet = new HashSet<>(size);
        Set<String> currencySet = new HashSet<>(size);
        
        StringBuilder fixKeys = new StringBuilder();
        //收集各公式参数
        originalFormulas.forEach(s -> {
            caseSet.add(s.getParamList().get(0).toString());
            icSet.add(s.getParamList().get(3).toString());
            investSet.add(s.getParamList().get(4).toString());
            currencySet.add(s.getParamList().get(5).toString());
        });
        
        QFBuilder qf = new QFBuilder().add(new QFilter("model.number", "=", _ctx.getCubeNumber()));
        qf.add("sharecase.number", "in", caseSet);
        qf.add("shareholder.number", "in", icSet);
        qf.add("investeecompany.number", "in", investSet);
        qf.add("holderec.number", "in", currencySet);

        // Ordering by investdate ascending makes each group list chronological, because multimap
        // lists keep insertion order.
        DynamicObjectCollection invshareColl = QueryServiceHelper.query(
                 this.getClass().getName()
                 , "bcm_invsharerela"
                 , SELECT_FIELDS
                 , qf.toArray(),"investdate asc");
         
         // 变动金额
         invshareColl.forEach((e) -> {
                 // Built in the same order as execCalculate's StringJoiner; fixKeys is reset after
                 // each row so the keys do not run together.
                 fixKeys.append(e.getString("sharecase.number"));
                 fixKeys.append('#');
                 fixKeys.append(e.getString("shareholder.number"));
                 fixKeys.append('#');
                 fixKeys.append(e.getString("investeecompany.number"));
                 fixKeys.append('#');
                 fixKeys.append(e.getString("holderec.number"));
                 resultGroupData.put(fixKeys.toString(), e);
                 fixKeys.setLength(0);
         });
         // caseMap is built from the same case numbers and is what execCalculate checks parameter
         // 1 against.
         this.caseMap = getCaseMap(caseSet);
         
    }

}
