package kd.fi.bcm.business.papertemplate;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 底稿模板辅助: the catalogues of a kind of paper template, the scenarios a template group applies
 * to (bcm_tmplscenario) and the years and periods a template is effective in (its entry
 * "effective": a row a year, with a period or none for every period of the year). A template
 * without effective rows is effective in every period.
 */
public class PaperTemplateHelper {

    private PaperTemplateHelper() {
    }

    /**
     * The catalogues of the kind of template: its root catalogue and those under it.
     */
    public static Set<Long> findTmpCatalogIds(Long modelId, PaperTemplateTypeEnum type) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // The pattern matches the root catalogue and every long number that begins with the root's
        // text.
        qf.add("longnumber", "like", type.getCatalogLongNumber() + "%");
        return QueryServiceHelper.query("bcm_papertemplatecatalog", "id", qf.toArray()).stream().map(d -> d.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * The scenario settings of the template group: by scenario id (as text), the scenario's number
     * and name, the member range and whether the template applies to it or excepts it.
     */
    public static Map<String, Object> findTmplScene4Setting(long modelId, PaperTemplateTypeEnum type, long group) {
        // Linked so that the scenarios keep the order the query returns.
        Map<String, Object> setting = new LinkedHashMap<>(4);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("groupid", "=", group);
        qf.add("type", "=", type.getCode());
        for (DynamicObject row : QueryServiceHelper.query("bcm_tmplscenario", "scenario.id,scenario.number,scenario.name,scope,isexcept", qf.toArray())) {
            Map<String, Object> scene = new HashMap<>(4);
            scene.put("number", row.getString("scenario.number"));
            scene.put("name", row.getString("scenario.name"));
            scene.put("scope", row.getString("scope"));
            scene.put("isexcept", row.getString("isexcept"));
            // Keyed by the id as text; if a scenario appears in two rows, the last row wins.
            setting.put(String.valueOf(row.getLong("scenario.id")), scene);
        }
        return setting;
    }

    /**
     * Among the templates, those whose group applies to the scenario (a setting of the scenario that
     * is no exception); with no scenario, those whose group applies to any. A new set.
     */
    public static Set<Long> findTmplIdsByScene(Long modelId, PaperTemplateTypeEnum type, Long sceneId, Set<Long> tmplIds) {
        Set<Long> result = new HashSet<>(16);
        if (CollectionUtil.isEmpty(tmplIds)) {
            return result;
        }
        QFBuilder tf = new QFBuilder("model", "=", modelId);
        tf.add("id", "in", tmplIds);
        Map<Long, Set<Long>> group2Tmpls = new HashMap<>(16);
        // Ids outside the model are dropped by the filter, so a group only lists templates the
        // model has.
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate", "id,group", tf.toArray())) {
            group2Tmpls.computeIfAbsent(row.getLong("group"), k -> new HashSet<>(2)).add(row.getLong("id"));
        }
        // None of the templates were found, so there is no group to look up settings for.
        if (group2Tmpls.isEmpty()) {
            return result;
        }
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("type", "=", type.getCode());
        qf.add("groupid", "in", group2Tmpls.keySet());
        qf.add("isexcept", "=", PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode());
        // Without a scenario, any applicable setting of the group is enough.
        if (sceneId != null) {
            qf.add("scenario", "=", sceneId);
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_tmplscenario", "groupid", qf.toArray())) {
            result.addAll(group2Tmpls.getOrDefault(row.getLong("groupid"), new HashSet<>(0)));
        }
        return result;
    }

    /**
     * Among the templates of the model, those effective in the year and period. A new set.
     */
    public static Set<Long> queryEffectiveTmpls(Long modelId, Long yearId, Long periodId, Set<Long> tmplIds) {
        Set<Long> result = new HashSet<>(16);
        if (CollectionUtil.isEmpty(tmplIds)) {
            return result;
        }
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("id", "in", tmplIds);
        Map<Long, Boolean> effective = new HashMap<>(16);
        // One row per effective row of a template. A row with both year and period 0 is read as a
        // template without effective rows.
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate", "id,effective.effectiveyear,effective.effectiveperiod", qf.toArray())) {
            long tmplId = row.getLong("id");
            long year = row.getLong("effective.effectiveyear");
            long period = row.getLong("effective.effectiveperiod");
            // A row hits when it has no year and no period, or has the given year and either no
            // period or the given period. yearId and periodId are unboxed here once a row has a
            // year, so they must not be null then.
            boolean hit = year == 0L && period == 0L
                    || year == yearId && (period == 0L || period == periodId);
            // A template is effective when any one of its rows hits. For example, rows (Y1, none)
            // and (Y2, P3) hit for Y1 with any period, and for Y2 only with P3.
            effective.merge(tmplId, hit, Boolean::logicalOr);
        }
        effective.forEach((id, hit) -> {
            if (hit) {
                result.add(id);
            }
        });
        return result;
    }

    /**
     * The effective range of a loaded template: its text (years, each with its periods) and its data
     * (the ids of the periods by year id as text; no periods for a whole year).
     */
    public static Pair<String, Map<String, Set<Long>>> explainEffective(DynamicObject dyna) {
        Map<String, Set<Long>> data = new LinkedHashMap<>(4);
        // A template loaded without the entry counts as effective in every period, the same as one
        // with no rows.
        DynamicObjectCollection rows = dyna.containsProperty("effective") ? dyna.getDynamicObjectCollection("effective") : null;
        if (rows == null || rows.isEmpty()) {
            // The empty data round-trips: handed to buildTemplateEffectDate, it clears the rows,
            // which again means every period.
            return Pair.onePair(ResManager.loadKDString("全部期间", "PaperTemplateHelper_0", "fi-bcm-business", new Object[0]), data);
        }
        for (DynamicObject row : rows) {
            long year = row.getLong("effectiveyear.id");
            long period = row.getLong("effectiveperiod.id");
            // Rows of the same year merge under one key. TreeSet sorts the period ids, so the text
            // lists periods by ascending id.
            Set<Long> periods = data.computeIfAbsent(String.valueOf(year), k -> new TreeSet<>());
            // A row without a period adds nothing. If the same year also has rows with periods,
            // the year shows only those periods.
            if (period != 0L) {
                periods.add(period);
            }
        }
        String modelNum = MemberReader.findModelNumberById(dyna.getLong("model.id"));
        StringJoiner text = new StringJoiner(";");
        data.forEach((year, periods) -> {
            String yearNum = MemberReader.findFyMemberById(modelNum, Long.valueOf(year)).getNumber();
            if (periods.isEmpty()) {
                text.add(yearNum);
            } else {
                // For example, "Y1(P1,P2);Y2", where Y2 has no periods and so stands for the whole
                // year.
                text.add(yearNum + "(" + periods.stream().map(p -> MemberReader.findPeriodMemberById(modelNum, p).getNumber())
                        .collect(Collectors.joining(",")) + ")");
            }
        });
        return Pair.onePair(text.toString(), data);
    }

    /**
     * Writes the effective range onto the template to save: its entry "effective" becomes one row
     * for each period of each year (one row without period for a whole year); nothing changes when
     * the range is null.
     */
    public static void buildTemplateEffectDate(Map<String, Set<Long>> effectiveData, DynamicObject dyn) {
        // A null range leaves the rows as they are; an empty map clears them, which means every
        // period.
        if (effectiveData == null || !dyn.containsProperty("effective")) {
            return;
        }
        DynamicObjectCollection rows = dyn.getDynamicObjectCollection("effective");
        // The rows are replaced as a whole, not merged with the old ones.
        rows.clear();
        int seq = 0;
        for (Map.Entry<String, Set<Long>> e : effectiveData.entrySet()) {
            // Keys must be year ids as text; any other text throws NumberFormatException.
            Long year = Long.valueOf(e.getKey());
            // A year with a null or empty set becomes one row without a period. seq runs 1, 2, 3…
            // across all years.
            Collection<Long> periods = e.getValue() == null || e.getValue().isEmpty() ? java.util.Collections.singleton(null) : e.getValue();
            for (Long period : periods) {
                DynamicObject row = rows.addNew();
                row.set("seq", ++seq);
                row.set("effectiveyear", year);
                if (period != null) {
                    row.set("effectiveperiod", period);
                }
            }
        }
    }
}
