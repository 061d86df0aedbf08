/*
 * Rewrites an OLAP select command so it reads the members where values are actually stored, runs
 * it, and returns results that can still be looked up by the members the caller asked for.
 * queryData first requires every filter outside the row/column dimensions to hold one value.
 * packComInfo then works on a copy: it widens LastPeriod or LastYear year and period filters, and
 * converts entity, process and currency (ECP) filters through TransMemberUtil. That conversion is
 * done per combination when any ECP dimension is in rows/columns, or once from the main
 * organisation otherwise. Dimensions added to the copy go at the end, year and period before ECP,
 * and DCResultsMap rebuilds keys on that same layout through the shared static lists.
 */
package kd.fi.bcm.business.serviceHelper.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class DCQueryHelper {
    public final static String ENTITY = DimTypesEnum.ENTITY.getNumber();
    public final static String PROCESS = DimTypesEnum.PROCESS.getNumber();
    public final static String CURRENCY = DimTypesEnum.CURRENCY.getNumber();
    /**
     * The ECP dimensions in the order entity, process, currency; this order decides where missing
     * ones are appended to the query dimensions and where DCResultsMap expects them in a key.
     */
    public final static List<String> dcdims = new ArrayList<>();
    /**
     * Period then fiscal year, the dimensions made explicit when LastPeriod or LastYear must be
     * resolved; they are appended before any ECP dimension.
     */
    public static final List<String> VARDIMS = new ArrayList<>();
    static {
        dcdims.add(ENTITY);
        dcdims.add(PROCESS);
        dcdims.add(CURRENCY);
        VARDIMS.add(PresetConstant.PERIOD_DIM);
        VARDIMS.add(PresetConstant.FY_DIM);
    }

    // 取值的时候需要转换成原过程
    public static String toNEProcess(String number) {
        // Maps EIRpt to IRpt and ERAdj to RAdj and returns every other value, null included,
        // unchanged; used on process filters before querying and on process members in
        // DCResultsMap keys.
        if ("EIRpt".equals(number)) {
            number = "IRpt";
        } else if ("ERAdj".equals(number)) {
            number = "RAdj";
        }
        return number;
    }

    /**
     * lastyear
     */

    public static boolean hasLastYear(SelectCommandInfo queryInfo) {
        // True when any fiscal-year filter lists LastYear; row/column dimensions and other filters
        // are not inspected.
        return queryInfo.getFilter().stream().anyMatch(f -> PresetConstant.FY_DIM.equals(f.getName())
                && f.getValues().stream().anyMatch(e -> "LastYear".equals(e)));
    }

    /**
     * Returns "scenario|currentPeriod" mapped to the configured exchange period. It returns an
     * empty map unless all of these hold: year is a row/column dimension, period is not, a year
     * filter contains LastYear, and the period filters hold exactly one value other than
     * CurrentPeriod or LastPeriod. Example: year in columns, year filter {LastYear}, period filter
     * {P} returns the config entries; period filters {P, Q} or none return an empty map.
     */
    public static Map<String, String> getExchangePeriodForLastYear(SelectCommandInfo queryInfo, String modelNum) {
        Map<String, String> result = new HashMap<>(16);
        // 期间不在行列维且年度在行列维时才处理
        if (queryInfo.getDimensions().contains(PresetConstant.PERIOD_DIM)
                || !queryInfo.getDimensions().contains(PresetConstant.FY_DIM)) {
            return result;
        }
        Set<String> periodNums = new HashSet<>(16);
        // 年度过滤中是否包含LastYear
        AtomicBoolean flag = new AtomicBoolean(false);
        queryInfo.getFilter().forEach(e -> {
            if (PresetConstant.PERIOD_DIM.equals(e.getName())) {
                periodNums.addAll(e.getValues());
            } else if (PresetConstant.FY_DIM.equals(e.getName()) && e.getValues().contains("LastYear")) {
                flag.set(true);
            }
        });
        // CurrentPeriod与LastPeriod提前处理了，这边不用再进行转换
        if (!flag.get() || periodNums.size() != 1 || periodNums.contains("CurrentPeriod") || periodNums.contains("LastPeriod")) {
            return result;
        }
        // The whole CM056 configuration of the model is loaded; the single period value does not
        // narrow it, so callers look entries up by scenario and period.
        List<SamePeriodLastYearVo> vos = ConfigServiceHelper.getCM056Config(MemberReader.findModelIdByNum(modelNum));
        if (CollectionUtils.isNotEmpty(vos)) {
            vos.forEach(s -> result.put(String.join("|", s.getSceario(), s.getCurrentPeriod()), s.getExchangePeriod()));
        }
        return result;
    }

    /**
     * lastPeriod
     *
     * @param queryInfo
     * @return
     */
    public static boolean hasLastPeriod(SelectCommandInfo queryInfo) {
        // True when any period filter lists LastPeriod.
        return queryInfo.getFilter().stream().anyMatch(f -> PresetConstant.PERIOD_DIM.equals(f.getName())
                && f.getValues().stream().anyMatch(e -> "LastPeriod".equals(e)));
    }

    /**
     * Same as the five-argument form with unCheckYPVar false, so year and period in lookup keys
     * are translated for LastPeriod and LastYear.
     */
    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId,
                                                IRelaMembSupplier<String, String> periodSupplier) {
        return queryData(queryInfo, cubeCatalog, mainOrgId, periodSupplier, false);
    }

    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId,
                                                IRelaMembSupplier<String, String> periodSupplier, boolean unCheckYPVar) {
        // DCResultsMap fills dimensions absent from a key with the first filter value, so a
        // multi-valued filter outside rows/columns is rejected before any query runs.
        if (!checkCanTrans(queryInfo)) {
            throw new KDBizException(ResManager.loadKDString("请检查行列维设置，当前场景查询兼容错误。", "DCQueryHelper_1", "fi-bcm-business"));
        }
        // 1、计算实际取数原成员
        SelectCommandInfo newInfo = packComInfo(queryInfo, cubeCatalog, mainOrgId, periodSupplier);

        // packInRCInfo yields null when an ECP dimension is in rows/columns but entity, process or
        // currency has no filter; the caller then gets an empty map.
        if (newInfo == null) {
            return new HashMap<>();
        }
        // Runs after packComInfo because the pack methods only rewrite EIRpt; this pass also turns
        // ERAdj into RAdj so the query reads the original process.
        for (DimensionFilterItem fil : newInfo.getFilter()) {
            if (fil.getName().equals(DimTypesEnum.PROCESS.getNumber())) {
                fil.getValues().replaceAll(DCQueryHelper::toNEProcess);
            }
        }

        Map<String, Object> pakresults = OlapServiceHelper.queryData(newInfo, cubeCatalog);
        // A wrapper is returned whenever stored keys differ from what callers will ask for: ECP
        // dimensions in rows/columns, year and period appended for LastPeriod or LastYear, or
        // unCheckYPVar.
        if (isECPInRC(queryInfo) || unCheckYPVar || hasLastPeriod(queryInfo) || hasLastYear(queryInfo)) {
            // 取数结果包装，使之支持通过目标成员取
            DCResultsMap map = new DCResultsMap(queryInfo, cubeCatalog, periodSupplier, unCheckYPVar);
            map.putAll(pakresults);
            return map;
        }
        return pakresults;
    }

    /**
     * Gives each ECP dimension its index in the query dimensions, or for an absent one the next
     * slot past the end in dcdims order. Example: dimensions [Account, Entity] give Entity 1,
     * Process 2, Currency 3.
     */
    private static Map<String, Integer> getRCIndex(SelectCommandInfo queryInfo) {
        Map<String, Integer> changeIndex = new HashMap<>();
        int offset = 0;
        for (String ebc : dcdims) {
            int index = queryInfo.getDimensions().indexOf(ebc);
            if (index >= 0) {
                changeIndex.put(ebc, index);
            } else {
                changeIndex.put(ebc, queryInfo.getDimensions().size() + offset++);
            }
        }
        return changeIndex;
    }

    /**
     * True when at least one of entity, process or currency is a row/column dimension.
     */
    public static boolean isECPInRC(SelectCommandInfo queryInfo) {
        List<String> li = new ArrayList<>(queryInfo.getDimensions());
        li.retainAll(dcdims);
        return li.size() > 0;
    }

    /**
     * 只兼容单值过滤的情况
     *
     * @param queryInfo
     * @return
     */
    private static boolean checkCanTrans(SelectCommandInfo queryInfo) {
        // Example: entity filter {A, B} with entity not in rows/columns makes this false; the same
        // filter passes when entity is a row/column dimension.
        return queryInfo.getFilter().stream()
                .noneMatch(f -> !queryInfo.getDimensions().contains(f.getName()) && f.getValues().size() != 1);
    }

    /**
     * All rewriting happens on a copy; LastPeriod takes precedence over LastYear, and neither is
     * handled without a periodSupplier. Year and period are appended before the ECP dimensions,
     * the layout DCResultsMap assumes.
     */
    private static SelectCommandInfo packComInfo(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId,
                                                 IRelaMembSupplier<String, String> periodSupplier) {
        // 不影响原来的queryInfo，后面还有合并
        SelectCommandInfo qicopy = copyInfo(queryInfo);

        Map<String, List<String>> fs = new HashMap<>();
        // fs maps each filter name to its values; a later filter with the same name overwrites an
        // earlier one.
        qicopy.getFilter().forEach(f -> fs.put(f.getName(), f.getValues()));
        // lastPeriod转成所有年份时都是具体期间成员，应该先于lastYear处理
        if (periodSupplier != null) {
            if (hasLastPeriod(qicopy)) {
                packLastPeriondInfo(qicopy, fs, periodSupplier);
            } else if (hasLastYear(queryInfo)) {
                packSamePeriodLastYearInfo(qicopy, fs, cubeCatalog);
            }
        }
        if (isECPInRC(qicopy)) {
            qicopy = packInRCInfo(qicopy, cubeCatalog, fs);
        } else {
            packNotInRCInfo(qicopy, cubeCatalog, mainOrgId, fs);
        }
        return qicopy;
    }

    /**
     * 上年同期：1. 将上年同期对应的当前期间成员，作为过滤成员查询 2. 将上年对应的多个期间维的成员作为过滤成员查询
     *
     * @param queryInfo
     * @param fs
     */
    private static void packSamePeriodLastYearInfo(SelectCommandInfo queryInfo, Map<String, List<String>> fs, String modelNum) {
        // Does nothing unless both year and period are filtered.
        List<String> fys = fs.get(PresetConstant.FY_DIM);
        List<String> periods = fs.get(PresetConstant.PERIOD_DIM);
        if (fys == null || periods == null) {
            return;
        }
        // The exchange map is read before period is appended to the dimensions below, because
        // getExchangePeriodForLastYear returns an empty map once period is a row/column dimension.
        Map<String, String> map = getExchangePeriodForLastYear(queryInfo, modelNum);
        VARDIMS.forEach(dim -> {
            if (!queryInfo.getDimensions().contains(dim)) {
                queryInfo.addDims(dim);
            }
        });
        // 如果map不为null，会替换period的过滤值（上年成员值不应该作为合法成员过滤）
        if (MapUtils.isNotEmpty(map)) {
            Set<String> samePeriods = new HashSet<>(16);
            // 同期上年期间值
            map.values().forEach(e -> {
                if (StringUtils.isNotEmpty(e)) {
                    samePeriods.add(e);
                }
            });
            if (CollectionUtils.isNotEmpty(samePeriods)) {
                queryInfo.getFilter().forEach(f -> {
                    if (PresetConstant.PERIOD_DIM.equals(f.getName())) {
                        samePeriods.addAll(f.getValues());
                        f.getValues().clear();
                        f.getValues().addAll(samePeriods);
                    }
                });
            }
        }
    }

    private static void packLastPeriondInfo(SelectCommandInfo queryInfo, Map<String, List<String>> fs, IRelaMembSupplier<String, String> periodSupplier) {
        // For every LastPeriod value and every concrete filter year (LastYear, CurrentYear,
        // AllYear and Year are skipped), the resolved year and period are added to the filters
        // next to the originals. Example: year filter {Y}, period filter {LastPeriod} resolving to
        // (Y0, P) become year {Y, Y0} and period {LastPeriod, P}.
        List<String> fys = fs.get(PresetConstant.FY_DIM);
        List<String> periods = fs.get(PresetConstant.PERIOD_DIM);
        if (fys == null || periods == null) {
            return;
        }
        // Appending year and period makes each stored key carry the resolved pair, which
        // DCResultsMap recomputes for every lookup.
        VARDIMS.forEach(dim -> {
            if (!queryInfo.getDimensions().contains(dim)) {
                queryInfo.addDims(dim);
            }
        });
        // 替换
        Set<String> newFys = new HashSet<>(fys);
        Set<String> newPeriods = new HashSet<>(periods);
        periods.forEach(e -> {
            if ("LastPeriod".equals(e)) {
                fys.forEach(year -> {
                    if (!Arrays.asList("LastYear", "CurrentYear", "AllYear", "Year").contains(year)) {
                        Pair<String, String> yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(periodSupplier.getModelNumber(),
                                periodSupplier.getCurrentScenario(),periodSupplier.getCurrentPeriod(), year, e);
                        //如果返回年份，一定是非常规LastPeriod， 如果为已启用维度，但是同纵向维度上某个年份的成员，就跳过，计算时兼容
                        if (StringUtils.isNotEmpty(yearAndPeriod.p2) && !"LastPeriod".equals(yearAndPeriod.p2)) {
                            newPeriods.add(yearAndPeriod.p2);
                            if (StringUtils.isNotEmpty(yearAndPeriod.p1)) {
                                newFys.add(yearAndPeriod.p1);
                            }
                        }
                    }
                });
            }
        });
        // Sets drop duplicates and keep no order, so the rewritten filter order may differ from
        // the input.
        queryInfo.getFilter().forEach(f -> {
            if (PresetConstant.FY_DIM.equals(f.getName())) {
                f.getValues().clear();
                f.getValues().addAll(newFys);
            } else if (PresetConstant.PERIOD_DIM.equals(f.getName())) {
                f.getValues().clear();
                f.getValues().addAll(newPeriods);
            }
        });
    }

    /**
     * Builds the copy with its own measure and dimension lists and filters re-added from fresh
     * arrays, plus top and both dynamic-calculation flags, so appending dimensions to it does not
     * alter the caller's list.
     */
    private static SelectCommandInfo copyInfo(SelectCommandInfo queryInfo) {
        SelectCommandInfo qicopy = new SelectCommandInfo();
        qicopy.setMeasures(new ArrayList<>(queryInfo.getMeasures()));
        qicopy.setTop(queryInfo.getTop());
        qicopy.setDimensions(new ArrayList<>(queryInfo.getDimensions()));
        queryInfo.getFilter().forEach(f -> qicopy.addFilter(f.getName(), f.getValues().toArray(new String[0])));
        qicopy.setExcludeDynamicCalcResult(queryInfo.getExcludeDynamicCalcResult());
        qicopy.setIncludeDynamicMemberWhenNullFilter(queryInfo.getIncludeDynamicMemberWhenNullFilter());
        return qicopy;
    }

    /**
     * ECP都在行列维，不需要考虑取数的问题，查询时修改dims与filter 1. 查询维度包含所有与ECP维度相关的维度 2. 替换过滤成员实际值
     *
     * @param queryInfo
     * @param fs
     * @return
     */
    private static SelectCommandInfo packInRCInfo(SelectCommandInfo queryInfo, String cubeCatalog, Map<String, List<String>> fs) {
        // Returns null when an ECP dimension lacks a filter. For each currency, entity and process
        // combination, an entity unknown in the cube (id -1) is skipped. Otherwise the translated
        // entity and currency are added next to the originals. Example: entity {E}, process {P},
        // currency {C} translating to (E2, C2) give entity {E, E2} and currency {C, C2}.
        List<String> orgs = fs.get(ENTITY);
        List<String> bps = fs.get(PROCESS);
        List<String> curs = fs.get(CURRENCY);

        if (orgs == null || bps == null || curs == null) {
            return null;
        }
        Set<String> neworgs = new HashSet<>(orgs);
        Set<String> newcurs = new HashSet<>(curs);
        for (String cur : curs) {
            for (String org : orgs) {
                for (String bp : bps) {
                    // 跳过不存在的组织成员
                    IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(cubeCatalog, ENTITY, org);
                    if (numberTreeNode.getId() == -1L) {
                        continue;
                    }
                    Pair<String, String> p = TransMemberUtil
                            .transOrgAndCurbyOrgId(cubeCatalog, numberTreeNode.getId(), bp, cur, 0L, 0L);
                    neworgs.add(p.p1);
                    // A null translated currency is not added.
                    if (p.p2 != null) {
                        newcurs.add(p.p2);
                    }
                }
            }
        }
        queryInfo.getFilter().forEach(f -> {
            if (f.getName().equals(CURRENCY)) {
                f.getValues().clear();
                f.getValues().addAll(newcurs);
            } else if (f.getName().equals(ENTITY)) {
                f.getValues().clear();
                f.getValues().addAll(neworgs);
            } else if (f.getName().equals(PROCESS) && f.getValues().contains("EIRpt")) {
                // 新维度需要是原过程，不合并取
                f.getValues().remove("EIRpt");
                f.getValues().add("IRpt");
            }
        });
        // Missing ECP dimensions are appended in dcdims order so every stored key holds all three
        // at the positions DCResultsMap computes.
        for (String dim : dcdims) {
            if (!queryInfo.getDimensions().contains(dim)) {
                queryInfo.addDims(dim);
            }
        }
        return queryInfo;
    }

    /**
     * ECP不在行列维时，按主组织转换过滤成员
     *
     * @param queryInfo
     * @param mainOrgId
     * @param fs
     */
    private static void packNotInRCInfo(SelectCommandInfo queryInfo, String cubeCatalog, long mainOrgId,
                                        Map<String, List<String>> fs) {
        // Reached only when no ECP dimension is in rows/columns, so checkCanTrans has already
        // limited process and currency filters to one value. The pair is translated from the main
        // organisation, not from the filtered entity.
        String bp = fs.get(PROCESS).get(0);
        String cur = fs.get(CURRENCY).get(0);
        Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(cubeCatalog, mainOrgId, bp, cur, 0L, 0L);
        queryInfo.getFilter().forEach(f -> {
            if (f.getName().equals(CURRENCY)) {
                // An empty translated currency leaves the requested currency filter in place.
                if (StringUtils.isNotEmpty(p.p2)) {
                    f.getValues().clear();
                    f.getValues().add(p.p2);
                }
            } else if (f.getName().equals(ENTITY)) {
                f.getValues().clear();
                // The entity filter is always replaced by the main organisation's translated
                // entity.
                f.getValues().add(p.p1);
            } else if (f.getName().equals(PROCESS) && f.getValues().contains("EIRpt")) {
                // 新维度需要是原过程，不合并取
                f.getValues().remove("EIRpt");
                f.getValues().add("IRpt");
            }
        });
    }

    /**
     * 页面维与视点维未包含全部ECP维度时，ECP在行列维
     *
     * @param sm
     * @return
     */
    public static boolean isECPInRC(SpreadManager sm) {
        // True unless the page and viewpoint dimensions together contain all three ECP dimensions.
        // Example: entity on the page with process and currency in the viewpoint gives false;
        // currency missing from both gives true.
        List<String> pageAndViewDim = new ArrayList<>();
        sm.getFilter().getPageDomain().getDimensions().forEach(p -> pageAndViewDim.add(p.getNumber()));
        sm.getFilter().getViewPointDomain().getDimensions().forEach(v -> pageAndViewDim.add(v.getNumber()));
        pageAndViewDim.retainAll(dcdims);
        return pageAndViewDim.size() != 3;
    }
}
