/*
 * Sets or clears the lock measure on cube cells covered by consolidation reports. Report ids are
 * resolved to a template, member numbers and sheet data. A combo handle then splits each report
 * into pairs, each holding a dimension scope and a list of member combinations. Each pair is
 * written either straight into the cube through lockDimData (1 to lock, null to unlock) or through
 * a RunScriptBuilder, depending on how its combo count compares with a configured per-thread
 * threshold. lockDimData queries the matching cells, keeps only those that match the combos
 * exactly and saves their lock values in one saveData call.
 */
package kd.fi.bcm.business.lockdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.lockdata.handle.BuildComboParam;
import kd.fi.bcm.business.lockdata.handle.IComboHandle;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ReportLockDataUtil {

    private static final WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, ReportLockDataUtil.class);

    public static void unLockByReport(Object[] pks) {
        lockORUnLockByReport(pks, false);

    }

    public static void lockByReport(Object[] pks) {
        lockORUnLockByReport(pks, true);
    }

    /**
     * Reads the report rows for pks. For each row it resolves the entity, year, period, scenario
     * and currency member numbers from their ids within the template's model. Currency is looked
     * up by model number, while the others use the model id.
     */
    private static void lockORUnLockByReport(Object[] pks, boolean isLock) {
        String selectFields = "template,fyear,period,scene,currency,entity,data";
        QFilter filter = new QFilter("id", "in", pks);
        DataSet reports = QueryServiceHelper.queryDataSet("bcm_lockByReport", "bcm_reportentity",
                selectFields, new QFilter[]{filter}, null);
        boolean hasLock = true;
        for (Row report : reports) {
            TemplateModel tm = TemplateUtil.getTemplateModel(report.getLong("template"));
            // If a model's cube has no lock measure, the loop stops entirely, so the remaining
            // reports in pks are left untouched even when they belong to other models.
            hasLock = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(tm.getModelId()), FacTabFieldDefEnum.FIELD_LOCK.getField());
            if (!hasLock) {
                break;
            }
            Map<String, String> mems = new HashMap<>();
            mems.put(DimTypesEnum.ENTITY.getNumber(),
                    MemberReader.findEntityMemberById(Long.valueOf(tm.getModelId()), report.getLong("entity")).getNumber());
            mems.put(DimTypesEnum.YEAR.getNumber(),
                    MemberReader.findFyMemberById(Long.valueOf(tm.getModelId()), report.getLong("fyear")).getNumber());
            mems.put(DimTypesEnum.PERIOD.getNumber(),
                    MemberReader.findPeriodMemberById(Long.valueOf(tm.getModelId()), report.getLong("period")).getNumber());
            mems.put(DimTypesEnum.SCENARIO.getNumber(),
                    MemberReader.findScenaMemberById(Long.valueOf(tm.getModelId()), report.getLong("scene")).getNumber());
            mems.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(tm.getModelId()), report.getLong("currency")).getNumber());
            String dataStr = report.getString("data");
            // The report's own saved sheet data is used first; when it is empty, the template's
            // report data is used instead.
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(StringUtils.isNotEmpty(dataStr) ? dataStr : tm.getRptData());
            if (isLock) {
                lockByReport(tm, sm, mems);
            } else {
                unLockByReport(tm, sm, mems);
            }
        }
        reports.close();
    }


    public static void lockByReport(TemplateModel model, SpreadManager sm, Map<String, String> mems) {
        lockOrUnLockByReport(model, sm, mems, true);
    }

    public static void unLockByReport(TemplateModel model, SpreadManager sm, Map<String, String> mems) {
        lockOrUnLockByReport(model, sm, mems, false);
    }

    private static void lockOrUnLockByReport(TemplateModel model, SpreadManager sm, Map<String, String> mems, boolean isLock) {
        BuildComboParam bp = new BuildComboParam(model, sm, mems);
        IComboHandle handle = ReportLockComboFactory.getHandle(bp);
        // The threshold is read once per call and applies to every pair the handle yields.
        int changeSize = getChangeSize();
        for (Pair<Map<String, Set<String>>, List<Map<String, String>>> pair : handle.getScopeAndCombo()) {
            Map<String, Set<String>> scope = pair.p1;
            List<Map<String, String>> combo = pair.p2;
            // large combos are written straight into the cube, small ones go through a script
            if (isLock) {
                // Example: with a threshold of 500, a pair with 499 combos goes to the script and
                // one with 500 is written directly. When the threshold is 0, every pair is written
                // directly, even one with no combos.
                if (combo.size() >= changeSize) {
                    lockDimData(MemberReader.findModelNumberById(model.getModelId()), scope, combo, 1);
                } else {
                    new RunScriptBuilder(MemberReader.findModelNumberById(model.getModelId())).lockDimData(scope, combo);
                }
            } else {
                if (combo.size() >= changeSize) {
                    // Unlocking writes null into the lock measure instead of a separate unlocked
                    // value.
                    lockDimData(MemberReader.findModelNumberById(model.getModelId()), scope, combo, null);
                } else {
                    new RunScriptBuilder(MemberReader.findModelNumberById(model.getModelId())).unlockDimData(scope, combo);
                }
            }
        }
    }

    /**
     * Writes value into the lock measure of every stored cell that matches scope, and also matches
     * combo when combo is non-empty. Failures are logged and then thrown on to the caller.
     */
    public static void lockDimData(String cube, Map<String, Set<String>> scope, List<Map<String, String>> combo, Object value) {
        SQLBuilder sql = new SQLBuilder(cube);
        // The money measure is queried only to enumerate existing cells; the value that gets saved
        // is the lock measure.
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        scope.forEach((dim, mems) -> {
            // Intercompany members are matched by a predicate over the scope set rather than by a
            // member array filter.
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim)) {
                sql.addLazyFilter(dim, mems::contains);
            } else {
                sql.addFilter(dim, mems.toArray(new String[0]));
            }

        });
        // Combo filters are added per dimension as the union of values, which also admits cross
        // pairings. For example, combos {A:a1,B:b1} and {A:a2,B:b2} let the row a1 with b2
        // through, and the key check in the read loop rejects it.
        Map<String, Set<String>> comboMap = transToMAp(combo);
        comboMap.forEach((dim, mems) -> sql.addFilter(dim, mems.toArray(new String[0])));
        String[] selects = getSelectDims(cube, scope, combo);
        sql.addSelectField(selects);
        sql.setExcludeDynaData(true);
        List<String> comboDimkey = new ArrayList<>();
        Set<String> combokeys = new HashSet<>();
        // Key order comes from the first combo's key set, and the same list builds both the
        // expected keys and each row's key. Every combo must therefore carry the same dimensions;
        // a missing one contributes "null|".
        if (!combo.isEmpty()) {
            comboDimkey.addAll(combo.get(0).keySet());
            combokeys = transToKey(combo, comboDimkey);
        }
        // With no combos, isAll makes every row that passes the scope filter receive the value.
        boolean isAll = comboDimkey.isEmpty();
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_LOCK.getField()});
        info.setDimensions(selects);
        // Scope dimensions holding a single member are passed as fixed dimensions, because
        // getSelectDims leaves them out of the selected columns unless they are also combo
        // dimensions.
        scope.forEach((dim, mems) -> {
            if (mems.size() == 1) {
                info.addfixedDimension(new String[]{dim, mems.iterator().next()});
            }
        });
        CellSet cellSets = new CellSet(selects, new String[]{FacTabFieldDefEnum.FIELD_LOCK.getField()});
        cellSets.setFromQuery(false);
        try (MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql)) {
            while (resultSet.next()) {
                StringBuilder sb = new StringBuilder();
                for (String dim : comboDimkey) {
                    sb.append(resultSet.getString(dim)).append("|");
                }
                if (isAll || combokeys.contains(sb.toString())) {
                    // Cell coordinates follow the order of selects, which is the same dimension
                    // order given to info.
                    String[] dest = new String[selects.length];
                    for (int i = 0; i < selects.length; i++) {
                        dest[i] = resultSet.getString(selects[i]);
                    }
                    cellSets.set(dest, FacTabFieldDefEnum.FIELD_LOCK.getField(), value);
                }
            }
            // The unchecksource flag is put into the thread cache only around saveData and removed
            // right after it.
            ThreadCache.put("unchecksource", true);
            OlapServiceHelper.saveData(info, cellSets, cube);
            ThreadCache.remove("unchecksource");
        } catch (Exception e) {
            LOGGER.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
            // After logging, runtime exceptions are rethrown unchanged, and checked ones are
            // wrapped, so callers only ever see a RuntimeException.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }

    }

    /**
     * Selected columns are the combo dimensions, every model dimension found in neither combo nor
     * scope, and each scope dimension with more than one member; Extends is always dropped. For
     * example, model dimensions {Entity,Year,Period,Account} with scope {Year:{FY1},
     * Period:{P1,P2}} and combo keys {Entity} yield Entity, Account and Period.
     */
    private static String[] getSelectDims(String cube, Map<String, Set<String>> scope, List<Map<String, String>> combo) {
        Set<String> allDims = new HashSet<>(MemberReader.getModelDimIDAndNumberMap(MemberReader.findModelIdByNum(cube)).p2.keySet());
        Set<String> combodims = new HashSet<>();
        if (!combo.isEmpty()) {
            combodims.addAll(combo.get(0).keySet());
        }
        allDims.removeAll(combodims);
        allDims.removeAll(scope.keySet());
        combodims.addAll(allDims);
        for (Map.Entry<String, Set<String>> sc : scope.entrySet()) {
            if (sc.getValue().size() > 1) {
                combodims.add(sc.getKey());
            }
        }
        combodims.remove("Extends");
        return combodims.toArray(new String[0]);
    }

    /**
     * Collects, for each dimension, the distinct values across all combos; the result is used only
     * to narrow the query.
     */
    private static Map<String, Set<String>> transToMAp(List<Map<String, String>> combos) {
        Map<String, Set<String>> map = new HashMap<>();
        combos.forEach(combo -> {
            for (Map.Entry<String, String> m : combo.entrySet()) {
                map.computeIfAbsent(m.getKey(), k -> new HashSet<>()).add(m.getValue());
            }
        });
        return map;
    }

    /**
     * Builds one "v1|v2|" key per combo in the order of dim, matching the row keys built in
     * lockDimData; duplicate combos collapse into one key.
     */
    private static Set<String> transToKey(List<Map<String, String>> combos, List<String> dim) {
        Set<String> keys = new HashSet<>();
        combos.forEach(combo -> {
            StringBuilder sb = new StringBuilder();
            for (String d : dim) {
                sb.append(combo.get(d)).append("|");
            }
            keys.add(sb.toString());
        });
        return keys;
    }


    /**
     * Reads lockBySaveSize through ThreadCache under key RLDU.GCS. A configured value below 1
     * becomes 1, while an empty value or a lookup or parse failure gives 0, which sends every pair
     * to the direct write.
     */
    public static int getChangeSize() {
        return ThreadCache.get("RLDU.GCS", () -> {
            try {
                String size = ConfigServiceHelper.getStringParamNoModel("lockBySaveSize");
                if (StringUtils.isNotEmpty(size)) {
                    int num = Integer.parseInt(size);
                    return Math.max(num, 1);
                }
            } catch (Exception e) {
                LOGGER.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
            }
            return 0;
        });
    }
}
