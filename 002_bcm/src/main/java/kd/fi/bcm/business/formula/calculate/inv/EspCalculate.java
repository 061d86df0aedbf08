/*
 * Looks up shareholding ratios in bcm_invrelation and fills them back into EspFormula objects as
 * the ratio divided by 100. execCalculate gathers the scenario, year and period of each formula
 * without an exception, plus the context's own values, and fetches all matching relation rows of
 * the current model in one query. Each row puts one or two entries into kvMap under the key
 * relation type#holder type#scenario#year#period#shareholder#investee. Each formula then receives
 * the kvMap value stored under its own key. A map held in the context property espKvMapCache lets
 * a later run with the same filter reuse a filled kvMap instead of querying again.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * <pre>
 * 按投资关系类型和持股方式取持股比例,返回值为比例除以100后的值,例如30返回0.3。
 * </pre>
 */
public class EspCalculate extends AbstractCalculate<EspFormula>{
    
   //关系类型#持股方式#场景#年#期间#股东#被投公司 -> 比例
    private Map<String, BigDecimal> kvMap = new HashMap<>();
    
    /**
     * confirmscale feeds the holder types direct, equivalentAdd, equivalentMulti and DefindScale
     * below, and minconfirmscale feeds the little, littleAdd and littleMulti holder types.
     */
    private static final String SELECT_FIELDS = "scenario.number, year.number, period.number, invrelatype,shareholder.number , investeecompany.number,equvscale,confirmscale,minconfirmscale";
    
    /**
     * Builds one filter for all formulas and gets the rows from the shared cache or the database.
     * It indexes those rows into kvMap, then fills every formula in formulas from kvMap.
     */
    @Override
    protected void execCalculate(List<EspFormula> formulas) {
        StringBuilder sb = new StringBuilder();
        StringBuilder fixKeys = new StringBuilder();
        
        Set<String> scenarioNumbers = Sets.newHashSet();
        Set<String> yearNumbers = Sets.newHashSet();
        Set<String> periodNumbers = Sets.newHashSet();
        // The context's own scenario, year and period are always in the IN lists, so the query
        // covers them even when no formula names them.
        scenarioNumbers.add(_ctx.getScenario());
        yearNumbers.add(_ctx.getYear());
        periodNumbers.add(_ctx.getPeriod());
        
        // Formulas that already carry an exception add nothing to the filter, including those
        // initFormula flagged for not having seven parameters.
        originalFormulas.forEach(f -> {
            if(f.hasException()){
                return ;
            }
            // Indexes 2, 3 and 4 go into the scenario, year and period filters. The sets drop
            // repeated values, so each value appears once in the IN clauses.
            scenarioNumbers.add(f.getParamList().get(2).toString());
            yearNumbers.add(f.getParamList().get(3).toString());
            periodNumbers.add(f.getParamList().get(4).toString());
        });
        QFBuilder qf = new QFBuilder()
                .add(new QFilter("model.number", "=", _ctx.getCubeNumber()))
                .add("scenario.number","in", scenarioNumbers)
                .add("year.number","in", yearNumbers)
                .add("period.number","in", periodNumbers);
        // The query is narrowed to one organisation only when the context carries orgUnitNumber.
        // This changes the filter text and therefore the cache key as well.
        if(_ctx.getProperty("orgUnitNumber") !=null){  //添加组织条件
            qf.add("orgunit.number","=", _ctx.getProperty("orgUnitNumber"));
        }
        qf.add("isdelete","=", "0");
        
        // The cache key is the filter's text, so two runs share an entry only when the model, the
        // scenario/year/period sets and the org unit all render the same.
        final String key = "EspCalculate|execCalculate|"+qf.toString();
        Map<String, Map<String, BigDecimal>> kvMapCache =(Map<String, Map<String, BigDecimal>>) _ctx.getProperty("espKvMapCache");
        // On a hit, the cached map replaces kvMap and the formulas are filled without a query. On
        // a miss, the still empty kvMap is registered first. Because the map object itself is
        // stored, the entries putValue adds below are visible to later lookups under this key.
        // Without the context property, nothing is cached.
        if(Objects.nonNull(kvMapCache)){
            if(kvMapCache.containsKey(key)){
                kvMap =kvMapCache.get(key);
                formulas.forEach(e -> e.fillBack(kvMap.get(e.getKey())));
                return ;
            }
            kvMapCache.put(key, kvMap);
        }
        
        
        // A collection already held in LocalCacheHelper under the same key is used as it is;
        // otherwise the relation rows are queried.
        DynamicObjectCollection invColl =  LocalCacheHelper.get(key, DynamicObjectCollection.class);
        if(invColl==null){
            invColl = QueryServiceHelper.query(
                "bcm_invrelation"
                , SELECT_FIELDS
                , qf.toArray());
        }
        // fixKeys holds the key tail scenario#year#period#shareholder#investee of the current row,
        // for example SC#FY1#P3#A#B, and both putValue calls for the row reuse it.
        invColl.forEach(
            e -> {
                fixKeys.append(e.getString("scenario.number"));
                fixKeys.append('#');
                fixKeys.append(e.getString("year.number"));
                fixKeys.append('#');
                fixKeys.append(e.getString("period.number"));
                fixKeys.append('#');
                fixKeys.append(e.getString("shareholder.number"));
                fixKeys.append('#');
                fixKeys.append(e.getString("investeecompany.number"));
                // Each of the three named relation types writes two entries for the same row. One
                // holder type takes confirmscale and the other takes minconfirmscale, so a direct
                // row yields a direct key and a little key.
                if(e.getString("invrelatype").equals(InvRelaTypeEnum.INDirectRelaType.getType())){
                    this.putValue(fixKeys, sb, 
                            InvRelaTypeEnum.INDirectRelaType, HolderTypeEnum.equivalentAdd, "confirmscale", e);
                    this.putValue(fixKeys, sb, 
                            InvRelaTypeEnum.INDirectRelaType, HolderTypeEnum.littleAdd, "minconfirmscale", e);
                }else if(e.getString("invrelatype").equals(InvRelaTypeEnum.DirectRelaType.getType())){
                    this.putValue(fixKeys, sb, 
                            InvRelaTypeEnum.DirectRelaType, HolderTypeEnum.direct, "confirmscale", e);
                    this.putValue(fixKeys, sb, 
                            InvRelaTypeEnum.DirectRelaType, HolderTypeEnum.little, "minconfirmscale", e);
                }else if(e.getString("invrelatype").equals(InvRelaTypeEnum.MultiRelaType.getType())){
                    this.putValue(fixKeys, sb, 
                            InvRelaTypeEnum.MultiRelaType, HolderTypeEnum.equivalentMulti, "confirmscale", e);
                    this.putValue(fixKeys, sb, 
                            InvRelaTypeEnum.MultiRelaType, HolderTypeEnum.littleMulti, "minconfirmscale", e);
                }
                // 小于关系和同级关系只取小股东比例
                else if(e.getString("invrelatype").equals(InvRelaTypeEnum.MinRelaType.getType())
                    || e.getString("invrelatype").equals(InvRelaTypeEnum.SameLevelRelaType.getType()) ){
                    // The Optional keeps a null from findEnumByType from adding anything for this
                    // row.
                    Optional.ofNullable(InvRelaTypeEnum.findEnumByType(e.getString("invrelatype"))).ifPresent(
                        invRelaType -> this.putValue(fixKeys, sb, 
                                invRelaType, HolderTypeEnum.little, "minconfirmscale", e)
                    );
                } else {
                    // Any other relation type that findEnumByType resolves gets a DefindScale
                    // entry and a little entry. An unresolved type adds nothing, so a formula
                    // asking for it gets null back.
                    Optional.ofNullable(InvRelaTypeEnum.findEnumByType(e.getString("invrelatype"))).ifPresent(
                        invRelaType -> {
                            this.putValue(fixKeys, sb, 
                                    invRelaType, HolderTypeEnum.DefindScale, "confirmscale", e);
                            this.putValue(fixKeys, sb, 
                                    invRelaType, HolderTypeEnum.little, "minconfirmscale", e);
                            }
                    );
                }
                // Clears the tail so the next row starts from an empty builder; without this, keys
                // would keep growing across rows.
                fixKeys.setLength(0);
            }
        );
        // A formula whose key matches no row receives null. When two rows produce the same key,
        // the later row's value has overwritten the earlier one.
        formulas.forEach(e -> e.fillBack(kvMap.get(e.getKey())));
    }

    /**
     * Prefixes the relation type and the holder type number to the row's tail, giving for example
     * type#holder#SC#FY1#P3#A#B, and stores the rate under that key. sb is cleared afterwards,
     * while fixKeys is left intact for the second call on the same row.
     */
    private void putValue(StringBuilder fixKeys, StringBuilder sb,
            InvRelaTypeEnum relaType,HolderTypeEnum numbType, String rateField,
            DynamicObject e ){
        sb.append(relaType.getType());
        sb.append('#');
        sb.append(numbType.getNumber());
        sb.append('#');
        sb.append(fixKeys);
        String key = sb.toString();
        // Dividing by 100 always gives a terminating BigDecimal, so divide needs no rounding mode;
        // a rate of 30 becomes 0.3 before delTailZero.
        kvMap.put(key, InvestFormulaParseHelper.delTailZero(e.getBigDecimal(rateField).divide(new BigDecimal(100))));
        sb.setLength(0);
    }

    /**
     * Flags each formula that has no exception yet and whose parameter count is not seven. The
     * message reports the formula, the expected 7 and the actual count.
     */
    @Override
    protected void initFormula() {
        originalFormulas.forEach(f->{
            if(f.hasException()){
                return ;
            }
            //参数个数校验
            if(f.getParamList().size() != 7) {
                f.setException(new InvalidParamException(String.format(ResManager.loadKDString("公式[%1$s]需要%2$d个参数，只提供了%3$d个.", "EspCalculate_1", "fi-bcm-business",  new Object[0])
                        , f.toString()
                        ,7 
                        , f.getParamList().size())));;
            }
            
        }); 
    }
}
