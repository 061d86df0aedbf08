/*
 * Collects conversion units in a set, filters them by merge flow status and period data status,
 * then runs one conversion task per remaining unit on a thread pool. initData must run before
 * batchConvert for the filter to apply, because batchConvert converts whatever is still in the
 * set. The status maps are filled during initData and kept on the instance, so periodMap still
 * holds entries from earlier groups.
 */
package kd.fi.bcm.business.convert.extend;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

public class ConvertUnitsUtil {
    /**
     * Org number to period data status, keyed by the text before the first semicolon of each key
     * returned by the period check.
     */
    private Map<String, Boolean> periodMap = new HashMap(16);
    private Map<Long, McStatus> statusMap;
    private Set<ConvertBaseUnit> convertBaseUnits = new HashSet(16);
    /**
     * Adding a unit that equals one already held has no effect.
     */
    public void addConvertBaseUnit(ConvertBaseUnit baseUnit) {
        this.convertBaseUnits.add(baseUnit);
    }

    /**
     * Each unit's fields are copied into locals before the lambda, so each task holds its own
     * values; the tasks run through runInConvertWaiting4Thread and the string sets they return are
     * merged into one. With no units, no task is submitted and an empty set comes back.
     */
    public Set<String> batchConvert(){
        List<Callable<Set<String>>> tasks = new ArrayList<>(convertBaseUnits.size());
        Set<String> result = new HashSet<>(convertBaseUnits.size());
        Iterator<ConvertBaseUnit> iterator = convertBaseUnits.iterator();
        while(iterator.hasNext()){
            ConvertBaseUnit s = iterator.next();
            BaseData baseData = s.getBaseData();
            Long modelId = baseData.getModel().id;
            String sceneNum = baseData.getScene().number;
            String fyNum= baseData.getYear().number;
            String periodNum= baseData.getPeriod().number;
            String entityNum = s.getOrg().number;
            String processNum = s.getProcess();
            String cvtCurrency = s.getTargetCurrency();
            tasks.add((() ->
                    ConvertServiceHelper.convert4ProcessSpilt(modelId, sceneNum, fyNum, periodNum, entityNum, processNum, cvtCurrency,true)));
        }
        if(tasks.size() > 0){
            List<Set<String>> results = ThreadPoolService.runInConvertWaiting4Thread(tasks.toArray(new Callable[0]));
            results.forEach(s -> result.addAll(s));
        }
        return result;
    }

    public void initData(){
        // Units are grouped by base data and then by target currency, so each status query covers
        // one model, scene, year, period and currency.
        Map<BaseData, List<ConvertBaseUnit>> sorteBaseUnitsdMap = convertBaseUnits.stream().collect(Collectors.groupingBy(s -> s.getBaseData()));
        Iterator<Map.Entry<BaseData, List<ConvertBaseUnit>>> sorteBaseUnitsdItr = sorteBaseUnitsdMap.entrySet().iterator();
        while(sorteBaseUnitsdItr.hasNext()) {
            Map.Entry<BaseData, List<ConvertBaseUnit>> baseUnits = sorteBaseUnitsdItr.next();
            BaseData baseData = baseUnits.getKey();
            List<ConvertBaseUnit> convertBaseUnits = baseUnits.getValue();
            if (convertBaseUnits == null || convertBaseUnits.isEmpty()) {
                continue;
            }

            Long modelId = baseData.getModel().id;
            Long sceneId = baseData.getScene().id;
            Long periodId = baseData.getPeriod().id;
            Long fyId = baseData.getYear().id;
            // CM012 decides whether the period data status check runs for this base data.
            Boolean periodOpen = ConfigServiceHelper.getBoolParam(modelId, "CM012");
            Map<String, List<ConvertBaseUnit>> groupedData = convertBaseUnits.stream().collect(Collectors.groupingBy(s -> s.getTargetCurrency()));
            Iterator<Map.Entry<String, List<ConvertBaseUnit>>> groupedDataIterator = groupedData.entrySet().iterator();
            while (groupedDataIterator.hasNext()) {
                Map.Entry<String, List<ConvertBaseUnit>> data = groupedDataIterator.next();
                List<ConvertBaseUnit> groupUnits = data.getValue();
                if (groupUnits == null || groupUnits.isEmpty()) {
                    continue;
                }
                Set<String> orgNums = groupUnits.stream().map(s -> s.getOrg().number).collect(Collectors.toSet());
                Set<Long> orgIds = groupUnits.stream().map(s -> s.getOrg().id).collect(Collectors.toSet());
                if (orgIds == null || orgIds.isEmpty()) {
                    continue;
                }
                ExchangeQueryHelper.getMultiRateDatasByOrgIds(baseData, orgIds, new ArrayList(), new ArrayList());
                // Merge statuses are fetched for all orgs of the group with the target currency as
                // the last argument, and the result replaces statusMap.
                statusMap = MergeStatusHelper.batchGetMcStatus(modelId, sceneId, fyId, periodId, orgIds, data.getKey());
                Iterator<ConvertBaseUnit> itr = groupUnits.iterator();
                while (itr.hasNext()) {
                    ConvertBaseUnit convertBaseUnit = itr.next();
                    McStatus status = statusMap.get(convertBaseUnit.getOrg().id);
                    // 已提交或期间未打开的组织不再参与折算
                    if (status != null && status.getPcFlow().isSubmit()) {
                        this.convertBaseUnits.remove(convertBaseUnit);
                    }
                    if (periodOpen) {
                        // Period status is queried for every org number of the group with one
                        // scene, year and period, and the results are merged into periodMap.
                        Map<String, Boolean> originPeriodMap = PeriodSettingHelper.batchCheckPeriodStatus2(modelId, orgNums, Sets.newHashSet(sceneId), Sets.newHashSet(fyId), Sets.newHashSet(periodId), "datastatus");
                        originPeriodMap.forEach((k, v) -> {
                            String[] keys = k.split("\\;");
                            periodMap.put(keys[0], v);
                        });
                        // A unit is removed when its org has no entry in periodMap or an entry
                        // equal to Boolean.FALSE; for example, an org missing from the query
                        // result is left out of the conversion.
                        if (periodMap.get(convertBaseUnit.getOrg().number) == null || periodMap.get(convertBaseUnit.getOrg().number) == Boolean.FALSE) {
                            this.convertBaseUnits.remove(convertBaseUnit);
                        }
                    }
                }
            }
        }
    }

}
