/*
 * Records script-run errors and checks, before a script runs, that each entity, scenario, year,
 * period and currency combination it touches is open for execution. Error records go either to the
 * error-log service on a shared pool or to the log. The status check gathers these five dimensions
 * from the script's own members and fills any the script leaves open from the run scope's
 * cartesian combinations. It resolves numbers to ids through a cached lookup and throws
 * KDBizException when a value is missing or OlapDataVerifyServiceHelper refuses a combination.
 */
package kd.fi.bcm.business.script;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 脚本函数日志记录工具类
 *
 */
public class RunScriptRecordUtil {

    private static final Log LOG = LogFactory.getLog(RunScriptRecordUtil.class);

    private static final String RUN_SCRIPT = "bcm_runscript";
    /**
     * A fixed pool of five threads is shared by every call, so at most five error-log saves run at
     * the same time.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(RUN_SCRIPT, 5);
    /**
     * Only these five dimensions take part in the scope check; other scope dimensions are dropped
     * before the cartesian product.
     */
    private final static List<String> checkDimensions = Arrays.asList(PresetConstant.ENTITY_DIM,
            PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.CURRENCY_DIM);


    /**
     * With saveDb, the save runs on the pool and this method returns at once, so the caller never
     * waits on it and an error while saving does not reach the caller. The model id is also looked
     * up from the cube catalog number on the pool thread. Without saveDb, the exception is logged
     * together with the cube and the command.
     */
    public static void recordRunScript(Exception e, String cubecatalog, String command, boolean saveDb) {
        if (saveDb) {
            threadPool.execute(() -> {
                ErrorLogServiceHelper.saveErrorLog(MemberReader.findModelIdByNum(cubecatalog),
                        "runscript", command,
                        ThrowableHelper.generatekernelMessageInfo(e, 20));
            });
        } else {
            LOG.error(String.format("[%s] runscript error! command:[%s]", cubecatalog, command), e);
        }
    }

    /**
     * Turns each checked scope dimension into a list of one-entry maps and takes their cartesian
     * product, e.g. Entity [A, B] and Period [P1, P2] give four combinations such as [{Entity=A},
     * {Period=P1}].
     */
    public static void verifyDimensionDataStatus(List<ScopeBuilder.DimensionScopeInfo> scopes, List<List<Map<String, String>>> scriptDims, String cubecatalog) {
        List<List<Map<String, String>>> scope = new ArrayList<>();
        for (int i = 0; i < scopes.size(); i++) {
            ScopeBuilder.DimensionScopeInfo scopeDimensionInfo = scopes.get(i);
            if (checkDimensions.contains(scopeDimensionInfo.getDimNum())) {
                String[] scope1 = scopeDimensionInfo.getScope();
                List<Map<String, String>> list = new ArrayList<Map<String, String>>(scope1.length);
                for (String s : scope1) {
                    Map<String, String> scopeMap = new HashMap<>();
                    scopeMap.put(scopeDimensionInfo.getDimNum(), s);
                    list.add(scopeMap);
                }
                scope.add(list);
            }
        }
        // Guava returns an empty product when any checked dimension has an empty scope array,
        // which sends the check down the script-only path. With no checked dimension at all it
        // returns one empty combination, so the scoped path runs once with the script values
        // alone.
        List<List<Map<String, String>>> scopeDims = Lists.cartesianProduct(scope);
        boolean noScope = CollectionUtils.isEmpty(scopeDims);

        if (noScope) {
            verifyScript(scriptDims, cubecatalog);
        } else {
            verifyScript(scriptDims, cubecatalog, scopeDims);
        }
    }

    private static void verifyScript(List<List<Map<String, String>>> scriptDims, String cubecatalog, List<List<Map<String, String>>> scopeDims) {
        Long entityId = null, scenarioId = null, yearId = null, periodId = null;
        String entityNum = null, storageCurrencyNum = null, scenarioNum = null, fyNum = null, periodNum = null;
        // When a dimension appears more than once across the script's members, the last one read
        // wins.
        for (List<Map<String, String>> scriptDim : scriptDims) {
            for (Map<String, String> script : scriptDim) {
                for (Map.Entry<String, String> e : script.entrySet()) {
                    if (e.getKey().equals(PresetConstant.ENTITY_DIM)) {
                        entityId = findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, e.getValue());
                        entityNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.SCENE_DIM)) {
                        scenarioId = findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, e.getValue());
                        scenarioNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.FY_DIM)) {
                        yearId = findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, e.getValue());
                        fyNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.PERIOD_DIM)) {
                        periodId = findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, e.getValue());
                        periodNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.CURRENCY_DIM)) {
                        storageCurrencyNum = e.getValue();
                    }
                }
            }
        }
        // These flags are fixed after the script pass. A dimension the script names keeps its
        // value in every combination, and only open dimensions take values from the scope.
        boolean scriptNoEntity = entityNum == null, scriptNoScenario = scenarioNum == null, scriptNoFy = fyNum == null, scriptNoPeriod = periodNum == null, scriptNoCurrency = storageCurrencyNum == null;
        List<String> checkedList = new ArrayList<>(10);
        // Each combination holds one map per checked scope dimension, so every open dimension the
        // scope covers is overwritten on each pass. An open dimension the scope does not cover
        // stays null and fails in verifyStatus.
        for (List<Map<String, String>> cross : scopeDims) {
            for (Map<String, String> one : cross) {
                for (Map.Entry<String, String> e : one.entrySet()) {
                    if (scriptNoEntity && e.getKey().equals(PresetConstant.ENTITY_DIM)) {
                        entityId = findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, e.getValue());
                        entityNum = e.getValue();
                        continue;
                    }
                    if (scriptNoScenario && e.getKey().equals(PresetConstant.SCENE_DIM)) {
                        scenarioId = findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, e.getValue());
                        scenarioNum = e.getValue();
                        continue;
                    }
                    if (scriptNoFy && e.getKey().equals(PresetConstant.FY_DIM)) {
                        yearId = findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, e.getValue());
                        fyNum = e.getValue();
                        continue;
                    }
                    if (scriptNoPeriod && e.getKey().equals(PresetConstant.PERIOD_DIM)) {
                        periodId = findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, e.getValue());
                        periodNum = e.getValue();
                        continue;
                    }
                    if (scriptNoCurrency && e.getKey().equals(PresetConstant.CURRENCY_DIM)) {
                        storageCurrencyNum = e.getValue();
                    }
                }
            }
            String checkedKey = String.format("%s|%s|%s|%s|%s", entityNum, scenarioNum, fyNum, periodNum, storageCurrencyNum);
            // Skips combinations already checked. For example, a script fixing Entity=A under
            // scope Entity [A, B] and Period [P1, P2] yields the keys A|...|P1 and A|...|P2 twice
            // each, so only two checks run.
            if (checkedList.contains(checkedKey)) {
                continue;
            }
            checkedList.add(checkedKey);
            // the entity's own currency is used per combination, so it must not carry over to the next entity
            String currencyNum = storageCurrencyNum;
            // Falls back to the entity member's currency from MemberReader only when neither the
            // script nor the scope gave one.
            if (entityId != null && currencyNum == null) {
                currencyNum = MemberReader.findEntityMemberById(cubecatalog, entityId).getCurrency();
            }
            verifyStatus(cubecatalog, entityId, scenarioId, yearId, periodId, entityNum, currencyNum,
                    scenarioNum, fyNum, periodNum);
        }

    }

    /**
     * Script-only path, used when the scope yields no combination. It runs a single check with the
     * values the script names and falls back to the entity's currency when the script names none.
     */
    private static void verifyScript(List<List<Map<String, String>>> scriptDims, String cubecatalog) {
        Long entityId = null, scenarioId = null, yearId = null, periodId = null;
        String entityNum = null, storageCurrencyNum = null, scenarioNum = null, fyNum = null, periodNum = null;
        for (List<Map<String, String>> scriptDim : scriptDims) {
            for (Map<String, String> script : scriptDim) {
                for (Map.Entry<String, String> e : script.entrySet()) {
                    if (e.getKey().equals(PresetConstant.ENTITY_DIM)) {
                        entityId = findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, e.getValue());
                        entityNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.SCENE_DIM)) {
                        scenarioId = findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, e.getValue());
                        scenarioNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.FY_DIM)) {
                        yearId = findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, e.getValue());
                        fyNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.PERIOD_DIM)) {
                        periodId = findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, e.getValue());
                        periodNum = e.getValue();
                    } else if (e.getKey().equals(PresetConstant.CURRENCY_DIM)) {
                        storageCurrencyNum = e.getValue();
                    }
                }
            }
        }
        if (entityId != null && storageCurrencyNum == null) {
            storageCurrencyNum = MemberReader.findEntityMemberById(cubecatalog, entityId).getCurrency();
        }
        verifyStatus(cubecatalog, entityId, scenarioId, yearId, periodId, entityNum, storageCurrencyNum,
                scenarioNum, fyNum, periodNum);
    }

    /**
     * All four ids and a currency are required. The numbers serve only the status error message,
     * which lists entity, year, period and scenario in that order.
     */
    private static void verifyStatus(String cubecatalog, Long entityId, Long scenarioId, Long yearId, Long periodId,
                                     String entityNum, String storageCurrencyNum, String scenarioNum, String fyNum, String periodNum) {
        if (entityId == null || scenarioId == null || yearId == null || periodId == null || storageCurrencyNum == null) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
        }
        boolean verifyCanExecute = OlapDataVerifyServiceHelper.verifyCanExecute(cubecatalog,
                entityId, scenarioId, yearId, periodId, storageCurrencyNum);
        if (!verifyCanExecute) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.periodFlowStatusError"), entityNum, fyNum,
                    periodNum, scenarioNum);
        }
    }

    /**
     * Results are cached in ThreadCache under a modelNumber|dim|member key, so repeated calls with
     * the same key reuse the id. The key uses the number as given, so "E1_X" and "E1" are cached
     * separately even though both resolve to E1.
     */
    public static long findMemberIdByNumber(String modelNumber, String dim, String member) {

        return (Long) ThreadCache.get(modelNumber +"|"+ dim +"|"+ member, () -> {
            IDNumberTreeNode node;
            String tempMemb = member;
            if (PresetConstant.ENTITY_DIM.equals(dim)) {
                // Entity numbers containing an underscore are looked up by the part before the
                // first underscore, e.g. "E1_X" and "E1_X_Y" both become "E1".
                tempMemb = isVirtualEntity(tempMemb) ? tempMemb.split("_")[0] : tempMemb;
            }
            node = MemberReader.findMemberByNumber(modelNumber, dim, tempMemb);
            // A member that is not found is reported as a script parameter error.
            if (node == null) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            return node.getId();
        });

    }

    private static boolean isVirtualEntity(String entityNum) {
        return entityNum != null && entityNum.contains("_");
    }

}
