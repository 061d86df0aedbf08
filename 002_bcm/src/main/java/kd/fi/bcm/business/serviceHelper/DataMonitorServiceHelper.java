/*
 * Reacts to data changes in a cube by resetting merge calculation status for the affected
 * organization, year, period, scenario and currency, and for saves also resets conversion status.
 * dataMonitor receives a change descriptor and dispatches on its runtime type: an aggregation
 * builder, a business rule parameter or an OLAP save command, while any other type is ignored. The
 * aggregation and business rule paths update one combination at a time through matchDataName. The
 * save path collects rows of dimension members, from fixed dimensions or from the CellSet, and
 * hands them to batchUpdateStatus, which groups organizations to reduce update calls.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import kotlin.Pair;

public class DataMonitorServiceHelper {


    /**
     * Turns the year, period and scenario numbers into member ids of the model, then updates
     * calculation status using the organization number and currency number.
     */
    private static void saveMergeControlEntity(String org, String year, String period, String scene, String model, String currency) {
        long modelId = MemberReader.findModelIdByNum(model);
        Long fyId = MemberReader.findFyMemberByNum(model, year).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(model, period).getId();
        Long scenceId = MemberReader.findScenaMemberByNum(model, scene).getId();
        //修改数据状态
        MergeStatusHelper.updateCalcStatusByCurrencyNum(modelId, scenceId, fyId, periodId, org, currency);

    }

    /**
     * 数据变化之后 改变数据状态
     *
     * @param aggScript 数据变化信息（聚合范围、业务规则参数或保存命令）
     * @param model     模型
     */
    public static void dataMonitor(Object aggScript, String model, CellSet cellSets) {

        // Nothing is updated while the thread carries the all_in_one_thread marker in ThreadCache.
        if (ThreadCache.exists("all_in_one_thread")) {
            return;
        }

        if (aggScript instanceof AggScriptBuilder) {
            analysisAggScriptScopeBuilder((AggScriptBuilder) aggScript, model);
        } else if (aggScript instanceof BizRuleExecParam) {
            analysisBizRuleExecParam((BizRuleExecParam) aggScript, model);
        } else if (aggScript instanceof SaveCommandInfo) {
            analysisSaveCommandInfo((SaveCommandInfo) aggScript, model, cellSets);
        }
    }


    /**
     * 解析聚合的范围
     */
    private static void analysisAggScriptScopeBuilder(AggScriptBuilder aggScriptScopeBuilder, String model) {
        // The builder itself decides whether its aggregation affects data status; if it does not,
        // no update is made.
        if (!aggScriptScopeBuilder.isNeedUpdateDataStatus()) {
            return;
        }
        Map<String, String[]> dimNumToScope = aggScriptScopeBuilder.getScopeAndDimNum();
        // Only the first member of the year, period, scenario and currency scopes is used, while
        // every entity member is processed.
        String year = dimNumToScope.get(DimTypesEnum.YEAR.getNumber())[0];
        String period = dimNumToScope.get(DimTypesEnum.PERIOD.getNumber())[0];
        String scene = dimNumToScope.get(DimTypesEnum.SCENARIO.getNumber())[0];
        String currencyNum = dimNumToScope.get(DimTypesEnum.CURRENCY.getNumber())[0];
        String[] orgs = dimNumToScope.get(DimTypesEnum.ENTITY.getNumber());
        Set<String> cache = ThreadCache.get("monitor_cache", () -> new HashSet<>(16));
        for (String org : orgs) {
            // A member with two underscore-separated parts is reduced to the first part, so E1_X
            // becomes E1; a number with more parts, such as A_B_C, is kept whole.
            String[] split = org.split("_");
            if (split.length == 2) {
                org = split[0];
            }
            // The thread-level monitor_cache lets each org update its status only once per thread
            // for the same year, period, scenario and currency.
            if (cache != null && cache.add(String.join("|", org, year, period, scene, currencyNum))) {
                matchDataName(model, org, year, period, scene, currencyNum);
            }
        }

    }

    /**
     * 解析单据中的业务规则数据接口
     */
    private static void analysisBizRuleExecParam(BizRuleExecParam bizRuleExecParam, String model) {
        // The business rule parameter supplies one member per dimension, and these are passed
        // straight to matchDataName.
        String org = bizRuleExecParam.getEntityNumber();
        String year = bizRuleExecParam.getFyNumber();
        String period = bizRuleExecParam.getPeriodNumber();
        String scene = bizRuleExecParam.getScenarioNumber();
        String currency = bizRuleExecParam.getCurrencyNumber();
        matchDataName(model, org, year, period, scene, currency);
    }

    /**
     * 保存接口的各类维度组合情况
     */
    private static void analysisSaveCommandInfo(SaveCommandInfo info, String model, CellSet cellSets) {
        String org = "";
        String year = "";
        String period = "";
        String scene = "";
        String currency = "";
        String process = null;
        // Fixed dimensions are matched by DimTypesEnum numbers, except process, which is matched
        // by PresetConstant.PROCESS_DIM.
        for (FixedDimension fixedDimension : info.getFixedDimensions()) {
            String dim = fixedDimension.getName();
            if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
                org = fixedDimension.getValue();
            } else if (DimTypesEnum.YEAR.getNumber().equals(dim)) {
                year = fixedDimension.getValue();
            } else if (DimTypesEnum.PERIOD.getNumber().equals(dim)) {
                period = fixedDimension.getValue();
            } else if (DimTypesEnum.SCENARIO.getNumber().equals(dim)) {
                scene = fixedDimension.getValue();
            } else if (DimTypesEnum.CURRENCY.getNumber().equals(dim)) {
                currency = fixedDimension.getValue();
            } else if (PresetConstant.PROCESS_DIM.equals(dim)) {
                process = fixedDimension.getValue();
            }
        }
        // A set of maps, so identical member combinations from several cells are updated once,
        // since HashMap compares by content.
        Set<Map<String, String>> rows = new HashSet<>();
        //指定维度有 实体/年/期间/情景维度/过程
        if (StringUtils.isEmpty(org) || StringUtils.isEmpty(year)
                || StringUtils.isEmpty(period) || StringUtils.isEmpty(scene) || StringUtils.isEmpty(currency) || StringUtils.isEmpty(process)) {


            //如果实体一个维度都没有指定，从cellset再取一遍维度
            List<String> crossDims = info.getDimensions();
            int indexOfOrg = -1;
            int indexOfYear = -1;
            int indexOfScene = -1;
            int indexOfPeriod = -1;
            int indexOfProcess = -1;
            int indexOfCurrency = -1;
            // Records where each relevant dimension sits among the save command's cross
            // dimensions. A value of -1 marks a dimension that is absent there, and the fixed
            // value found above is used instead.
            for (int i = 0; i < crossDims.size(); i++) {
                String dim = crossDims.get(i);
                if (PresetConstant.ENTITY_DIM.equals(dim)) {
                    indexOfOrg = i;
                } else if (PresetConstant.FY_DIM.equals(dim)) {
                    indexOfYear = i;
                } else if (PresetConstant.SCENE_DIM.equals(dim)) {
                    indexOfScene = i;
                } else if (PresetConstant.PERIOD_DIM.equals(dim)) {
                    indexOfPeriod = i;
                } else if (PresetConstant.PROCESS_DIM.equals(dim)) {
                    indexOfProcess = i;
                } else if (PresetConstant.CURRENCY_DIM.equals(dim)) {
                    indexOfCurrency = i;
                }
            }
            // Only cells of the money metric are read. Each cell's member key supplies members by
            // position; with the entity dimension at cross position 0, membKey.getKey(0) gives the
            // entity for that row.
            Iterator<Pair<MembersKey, Object>> cell = cellSets.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
            while (cell.hasNext()) {
                Map<String, String> row = new HashMap<>(6);
                MembersKey membKey = cell.next().getFirst();
                row.put(PresetConstant.ENTITY_DIM, indexOfOrg >= 0 ? membKey.getKey(indexOfOrg) : org);
                row.put(PresetConstant.FY_DIM, indexOfYear >= 0 ? membKey.getKey(indexOfYear) : year);
                row.put(PresetConstant.SCENE_DIM, indexOfScene >= 0 ? membKey.getKey(indexOfScene) : scene);
                row.put(PresetConstant.PERIOD_DIM, indexOfPeriod >= 0 ? membKey.getKey(indexOfPeriod) : period);
                row.put(PresetConstant.PROCESS_DIM, indexOfProcess >= 0 ? membKey.getKey(indexOfProcess) : process);
                row.put(PresetConstant.CURRENCY_DIM, indexOfCurrency >= 0 ? membKey.getKey(indexOfCurrency) : currency);
                rows.add(row);
            }
        } else {
            // When all six dimensions are fixed, the whole save touches one combination, so a
            // single row is enough.
            Map<String, String> row = new HashMap<>(6);
            row.put(PresetConstant.ENTITY_DIM, org);
            row.put(PresetConstant.FY_DIM, year);
            row.put(PresetConstant.SCENE_DIM, scene);
            row.put(PresetConstant.PERIOD_DIM, period);
            row.put(PresetConstant.PROCESS_DIM, process);
            row.put(PresetConstant.CURRENCY_DIM, currency);
            rows.add(row);
        }
        batchUpdateStatus(model, rows);
    }


    /**
     * 接口调用 组织纬度拆分 模型 情景 年份 期间 币种
     *
     * @param model    模型
     * @param org      组织
     * @param year     年份
     * @param period   期间
     * @param scene    情景
     * @param currency 币种
     */
    private static void matchDataName(String model, String org, String year, String period, String scene, String currency) {
        // A missing member means the combination cannot be resolved, so no status changes. Process
        // is not needed on this path.
        if (StringUtils.isEmpty(org) || StringUtils.isEmpty(year) || StringUtils.isEmpty(period) || StringUtils.isEmpty(scene) || StringUtils.isEmpty(currency)) {
            return;
        }
        saveMergeControlEntity(org, year, period, scene, model, currency);
    }

    private static void batchUpdateStatus(String cube, Set<Map<String, String>> rows) {
        // The model id is resolved once and reused for every group.
        Long modelId = MemberReader.findModelIdByNum(cube);

        /*
        存放相同所有维度相同的其中的实体，用来减少调用接口 更新状态的次数  key: sceneId_fyId_periodId_currency value: set(org1,org2...)
        * */
        Map<String, Set<String>> periodToOrgNumberSetMap = new HashMap<>(16);

        for (Map<String, String> row : rows) {
            String org = row.get(PresetConstant.ENTITY_DIM);
            String year = row.get(PresetConstant.FY_DIM);
            String period = row.get(PresetConstant.PERIOD_DIM);
            String scene = row.get(PresetConstant.SCENE_DIM);
            String currency = row.get(PresetConstant.CURRENCY_DIM);

            // Rows lacking entity, year, period or scenario are left out of the calculation status
            // update but still reach the conversion update below; currency may be empty here.
            if (StringUtils.isNotEmpty(org) && StringUtils.isNotEmpty(year) && StringUtils.isNotEmpty(period) && StringUtils.isNotEmpty(scene)) {
                Long sceneId = MemberReader.findScenaMemberByNum(cube, scene).getId();
                Long fyId = MemberReader.findFyMemberByNum(cube, year).getId();
                Long periodId = MemberReader.findPeriodMemberByNum(cube, period).getId();
                // With scenario id 10, year id 20, period id 30 and currency CNY, the key is
                // 10_20_30_CNY, and all matching organizations are collected under it.
                String uniqueKey = String.format("%s_%s_%s_%s", sceneId, fyId, periodId, currency);
                Set<String> orgNumberSet = periodToOrgNumberSetMap.get(uniqueKey);
                if (null == orgNumberSet) {
                    orgNumberSet = new HashSet<>(16);
                }
                String orgNumber = org;
                if (org.contains("_")) {
                    // Everything after the first underscore is dropped, so E1_CNY becomes E1; the
                    // aggregation path, by contrast, only trims two-part numbers.
                    orgNumber = org.split("_")[0];
                }
                orgNumberSet.add(orgNumber);
                periodToOrgNumberSetMap.put(uniqueKey, orgNumberSet);
            }
        }

        for (Map.Entry<String, Set<String>> entry : periodToOrgNumberSetMap.entrySet()) {
            String[] splitArray = entry.getKey().split("_");
            // Only keys that split into exactly four parts are processed, and each one yields a
            // single batch status call for all of its organizations.
            if (splitArray.length == 4) {
                Long sceneId = LongUtil.toLong(splitArray[0]);
                Long yearId = LongUtil.toLong(splitArray[1]);
                Long periodId = LongUtil.toLong(splitArray[2]);
                String currencyNum = splitArray[3];
                MergeStatusHelper.batchUpdateCalcStatusByCurrencyNum(modelId, sceneId, yearId, periodId, currencyNum, entry.getValue());
            }
        }
        Set<Map<String, String>> newRows = new HashSet<>(rows.size());
        for (Map<String, String> row : rows) {
            //报告类过程统一按Rpt处理
            String process = row.get(PresetConstant.PROCESS_DIM);
            // Process members are normalized in place before the conversion status update; a row
            // with process ERAdj, for example, is passed on as Rpt.
            if ("IRpt".equals(process) || "EIRpt".equals(process)
                    || "ERpt".equals(process) || "RAdj".equals(process)
                    || "ERAdj".equals(process) || "Rpt".equals(process)) {
                row.put(PresetConstant.PROCESS_DIM, "Rpt");
            }
            newRows.add(row);
        }
        ConvertServiceHelper.updateConvertStatusBatch(cube, newRows);
    }

}
