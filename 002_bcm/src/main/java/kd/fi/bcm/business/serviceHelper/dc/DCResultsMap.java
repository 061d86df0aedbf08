/*
 * Holds the results of the rewritten query and overrides get so a key built from the caller's
 * original dimensions is translated into the stored key. The constructor records, from the
 * original command, where each year, period and ECP member sits or was appended, the filter
 * values, and the same-period-last-year exchange map. get splits the key on "|" and resolves
 * LastPeriod or LastYear through exchangeVarYearAndPeriod. It then appends filter values for
 * dimensions the key lacks, converts entity, currency and process, and reads the joined key from
 * the underlying map.
 */
package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.PeriodUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 构造数据包装，重写get方法。
 * 为了不用每次拿取数结果都计算实际取数成员 。
 *
 */
public class DCResultsMap extends HashMap<String,Object> {
    /**
     * The caller's original command; get re-evaluates hasLastPeriod, hasLastYear and isECPInRC on
     * it for each lookup.
     */
    private SelectCommandInfo queryInfo;
    private String cubeCatalog;
    /**
     * Position of each year, period and ECP dimension in a stored key: its row/column index, or a
     * slot after the original dimensions.
     */
    private Map<String, Integer> rcIndexs;
    /**
     * Filter values per dimension of the original command; the first value fills a dimension
     * missing from a caller's key.
     */
    private Map<String, List<String>> fs;
    // lastPeriod/LastYear，取数成员需要转换
    private IRelaMembSupplier<String,String> periodSupplier;
    /**
     * Maps "scenario|period" to the exchange period, used only in the LastYear branch.
     */
    private Map<String, String> samePeriodLastYearMap;
    /**
     * When true, year and period in the key are used as given, only padded to full length.
     */
    private boolean unCheckYPVar;
    public DCResultsMap(SelectCommandInfo queryInfo, String cubeCatalog, IRelaMembSupplier<String,String> periodSupplier, boolean unCheckYPVar){
        this.queryInfo = queryInfo;
        this.cubeCatalog = cubeCatalog;
        this.periodSupplier = periodSupplier;
        this.rcIndexs = new HashMap<>(16);
        // Year and period indexes are recorded before the ECP ones, mirroring packComInfo, which
        // appends them in that order.
        if (periodSupplier != null) {
            addDimIndex(queryInfo, true, rcIndexs);
        }
        addDimIndex(queryInfo,false, rcIndexs);
        this.fs = new HashMap<>();
        queryInfo.getFilter().forEach(f -> fs.put(f.getName(), f.getValues()));
        samePeriodLastYearMap = DCQueryHelper.getExchangePeriodForLastYear(queryInfo, cubeCatalog);
        this.unCheckYPVar = unCheckYPVar;
    }

    /**
     * Records nothing for year/period unless LastPeriod or LastYear is filtered, and nothing for
     * ECP unless one is in rows/columns. An absent dimension gets the original size plus offset,
     * where offset first counts recorded entries that are also absent. Example: dimensions
     * [Account, Entity] with LastPeriod give Period 2, FY 3, then Entity 1, Process 4, Currency 5.
     */
    private static void addDimIndex(SelectCommandInfo queryInfo, boolean isVar, Map<String, Integer> changeIndex){
        //  不在行列维也不是变动维
        if (isVar && (!DCQueryHelper.hasLastPeriod(queryInfo) && !DCQueryHelper.hasLastYear(queryInfo))|| !isVar && !DCQueryHelper.isECPInRC(queryInfo)) {
            return;
        }
        int offset = 0;
        if (!changeIndex.isEmpty()){
            // 已追加到末尾的维度计入偏移
            for (Map.Entry<String,Integer> entry : changeIndex.entrySet()){
                if (queryInfo.getDimensions().indexOf(entry.getKey())== -1){
                    offset ++;
                }
            }
        }
        for(String ebc : isVar ? DCQueryHelper.VARDIMS : DCQueryHelper.dcdims){
            int index = queryInfo.getDimensions().indexOf(ebc);
            if(index>=0){
                changeIndex.put(ebc, index);
            }else{
                changeIndex.put(ebc, queryInfo.getDimensions().size() + offset++);
            }
        }
    }



    @Override
    public Object get (Object key){
        // An empty result returns null without parsing the key.
        if(this.isEmpty()){
            return null;
        }
        String strKey = (String)key;
        List<String> mems = new ArrayList<>();
        // The pipe is escaped because split takes a regex; key parts must follow the original
        // dimension order.
        Collections.addAll(mems, strKey.split("\\|"));
        if (!unCheckYPVar) {
            // False means the key asks for a year or period with no stored value.
            if (!exchangeVarYearAndPeriod(mems)) {
                return null;
            }
        } else if (periodSupplier != null && (DCQueryHelper.hasLastPeriod(queryInfo) || DCQueryHelper.hasLastYear(queryInfo))) {
            // Year and period are appended unchanged so later positions still line up.
            for (String ebc : DCQueryHelper.VARDIMS) {
                if (rcIndexs.get(ebc) >= queryInfo.getDimensions().size()) {
                    mems.add(fs.get(ebc).get(0));
                }
            }
        }
        if(DCQueryHelper.isECPInRC(queryInfo)){
            // Missing ECP members are appended after year and period, in dcdims order, before any
            // position is read through rcIndexs.
            for(String ebc : DCQueryHelper.dcdims){
                if(rcIndexs.get(ebc)>= queryInfo.getDimensions().size()){
                    mems.add(fs.get(ebc).get(0));
                }
            }
            IDNumberTreeNode numberTreeNode = BcmThreadCache.findMemberByNum(cubeCatalog, DCQueryHelper.ENTITY, mems.get(rcIndexs.get(DCQueryHelper.ENTITY)));
            // An entity number not found in the cube gives null.
            if (numberTreeNode.getId() == -1L) {
                return null;
            }
            int pidex = rcIndexs.get(DCQueryHelper.PROCESS);
            String bpNum = mems.get(pidex);
            // Entity and currency are translated per key because each key may carry its own
            // entity, process and currency, the combinations packInRCInfo queried.
            Pair<String, String> p = TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, numberTreeNode.getModelId(), bpNum, mems.get(rcIndexs.get(DCQueryHelper.CURRENCY)));
            mems.set(rcIndexs.get(DCQueryHelper.ENTITY), p.p1);
            mems.set(rcIndexs.get(DCQueryHelper.CURRENCY), p.p2);
            mems.set(pidex, DCQueryHelper.toNEProcess(bpNum));
        }

        String pakkey = String.join("|", mems);
        return super.get(pakkey);
    }

    /**
     * Returns true when the key can be looked up, replacing its year and period in place. With
     * LastPeriod, it returns false for years LastYear, AllYear or Year and otherwise resolves the
     * pair through PeriodUtils. With LastYear and a LastYear key year, it sets the year before the
     * current one. When period is not a row/column dimension, it then swaps the period via the
     * exchange map, returning false for LastPeriod, CurrentPeriod or M_YearTotal.
     */
    private boolean exchangeVarYearAndPeriod(List<String> mems) {
        boolean hasLastPeriod = DCQueryHelper.hasLastPeriod(queryInfo);
        boolean hasLastYear = DCQueryHelper.hasLastYear(queryInfo);

        // Without a supplier no year or period index was recorded, so the key is used as is.
        if (periodSupplier == null) {
            return true;
        }
        if (!(hasLastPeriod || hasLastYear)) {
            return true;
        }

        // Example: dimensions [Account] with filters year {Y}, period {LastPeriod} turn key "A"
        // into "A|LastPeriod|Y", period at 1 and year at 2.
        for (String ebc : DCQueryHelper.VARDIMS) {
            if (rcIndexs.get(ebc) >= queryInfo.getDimensions().size()) {
                mems.add(fs.get(ebc).get(0));
            }
        }
        String period = mems.get(rcIndexs.get(PresetConstant.PERIOD_DIM));
        String year = mems.get(rcIndexs.get(PresetConstant.FY_DIM));
        if (hasLastPeriod){
            // 真实最后的期间，有可能为abc+lastyear，是非常规lastPeriod转换，为了跟取值的时候兼容。。。
            if (Arrays.asList("LastYear", "AllYear", "Year").contains(year)) {
                return false;
            }
            Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(
                    cubeCatalog,periodSupplier.getCurrentScenario(),
                    periodSupplier.getCurrentPeriod(), year, period);
            // 属于常规的lastPeriod
            if (yearAndPeriod.p2 != null && !period.equals(yearAndPeriod.p2)) {
                // Example: key year Y and period LastPeriod resolving to (Y0, P) become Y0 and P,
                // the members packLastPeriondInfo added to the query.
                mems.set(rcIndexs.get(PresetConstant.PERIOD_DIM), yearAndPeriod.p2);
            }
            if (yearAndPeriod.p1 != null && !year.equals(yearAndPeriod.p1)) {
                mems.set(rcIndexs.get(PresetConstant.FY_DIM), yearAndPeriod.p1);
            }
        } else if (hasLastYear && "LastYear".equals(year)) {
            Optional<String> lastYear = PeriodUtils.getLastYear(cubeCatalog, periodSupplier.getCurrentYear());
            if (lastYear.isPresent() && StringUtils.isNotEmpty(lastYear.get())) {
                // 年度替换为上年
                mems.set(rcIndexs.get(PresetConstant.FY_DIM), lastYear.get());
                // 更新期间维
                if (!queryInfo.getDimensions().contains(PresetConstant.PERIOD_DIM)) {
                    //如果period维度为非常规，不在期间维取数，而是合并行列维取数
                    if (Arrays.asList("LastPeriod", "CurrentPeriod", "M_YearTotal").contains(period)) {
                        return false;
                    }
                    // Example: scenario S, period P and entry "S|P" mapped to Q put Q into the
                    // period slot; no entry, or Q equal to P, keeps P.
                    if (MapUtils.isNotEmpty(samePeriodLastYearMap)) {
                        String scenario = null;
                        // The scenario comes from the key when rcIndexs has a position for it,
                        // otherwise from the first scenario filter value.
                        Integer idx = rcIndexs.get(PresetConstant.SCENE_DIM);
                        if (idx != null) {
                            scenario = mems.get(idx);
                        } else {
                            scenario = fs.get(PresetConstant.SCENE_DIM).get(0);
                        }
                        if (StringUtils.isNotEmpty(scenario)) {
                            String exchangePeriod = samePeriodLastYearMap.get(String.join("|", scenario, period));
                            if (StringUtils.isNotEmpty(exchangePeriod) && !StringUtils.equals(period, exchangePeriod) ) {
                                mems.set(rcIndexs.get(PresetConstant.PERIOD_DIM), exchangePeriod);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
}
