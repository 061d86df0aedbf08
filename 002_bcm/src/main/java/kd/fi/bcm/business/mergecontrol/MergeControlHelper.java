package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * What the merge needs to know about a model and period: the merge data source of each
 * organization, which members take part in a merge, the processes of the unit merge, and the
 * organizations of a quoting scenario that are versioned (hold their own data).
 */
public class MergeControlHelper {

    private MergeControlHelper() {
    }

    // ------------------------------------------------------------------ quoting scenarios

    /** The scenario quotes the data of another scenario. */
    public static boolean isQuoteScene(long modelId, long sceneId) {
        // Any positive scenequote counts. Zero, or a scenario that isn't found, means the scenario
        // quotes nothing.
        return getSrcScene(modelId, sceneId) > 0L;
    }

    /** The scenario whose data the scenario quotes; 0 when it quotes none. */
    public static long getSrcScene(long modelId, long sceneId) {
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "id,scenequote",
                new QFilter[] {new QFilter("id", "=", sceneId)});
        return scene == null ? 0L : scene.getLong("scenequote");
    }

    /** The organization holds its own data in the quoting scenario for the period. */
    public static boolean isVersionedOrg(long modelId, long sceneId, long yearId, long periodId, long orgId) {
        QFilter filter = mcFilter(modelId, sceneId, yearId, periodId);
        filter.and("entity", "=", orgId);
        // Only rows flagged as versioned count; an organization without a status row is not
        // versioned.
        filter.and("versioned", "=", Boolean.TRUE);
        return QueryServiceHelper.exists(MergeStatusService.ENTITY, filter.toArray());
    }

    /** Numbers of the organizations that hold their own data in the quoting scenario. */
    public static Set<String> getAllVersionedOrgs(long modelId, long sceneId, long yearId, long periodId) {
        QFilter filter = mcFilter(modelId, sceneId, yearId, periodId);
        filter.and("versioned", "=", Boolean.TRUE);
        return QueryServiceHelper.query(MergeStatusService.ENTITY, "entity.number", filter.toArray()).stream()
                .map(r -> r.getString("entity.number")).collect(Collectors.toSet());
    }

    /**
     * In a quoting scenario an organization that is not versioned shows the quoted data and may not
     * be changed.
     */
    public static boolean isQuoteLocked(long modelId, long sceneId, long yearId, long periodId, long orgId) {
        // Outside a quoting scenario nothing is locked. The versioned lookup runs only when the
        // scenario quotes another.
        return isQuoteScene(modelId, sceneId) && !isVersionedOrg(modelId, sceneId, yearId, periodId, orgId);
    }

    // ------------------------------------------------------------------ merge data source

    /**
     * How a merge organization gets its data in the period; a shared organization uses the setting
     * of the one it was copied from, and without a setting the children's reports are summed
     * (SIRpt).
     */
    public static MergeDataSourceEnum getMergeSource(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        // A shared placement with a copy source reads the setting of that source. A non-shared or
        // unknown organization, or a copyfromId of 0, uses orgId itself.
        long settingOrg = org != null && org.isShare() && org.getCopyfromId() != 0L ? org.getCopyfromId() : orgId;
        QFilter filter = new QFilter("org", "=", settingOrg);
        filter.and("model", "=", modelId);
        filter.and("scenario", "=", scenarioId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        DynamicObject setting = QueryServiceHelper.queryOne("bcm_mergesetentity", "mergedatasource", filter.toArray());
        if (setting != null) {
            String index = setting.getString("mergedatasource");
            for (MergeDataSourceEnum e : MergeDataSourceEnum.values()) {
                // The stored text is matched against each enum index. An index that matches none
                // falls through to SIRpt, like a missing row.
                if (Objects.equals(e.getIndex(), index)) {
                    return e;
                }
            }
        }
        return MergeDataSourceEnum.SIRpt;
    }

    /**
     * Stores the merge data source (by index) of the organizations, replacing their settings of the
     * period; returns the ids of the saved settings.
     */
    public static Object[] saveMergeDataSet(Long modelId, Long scenarioId, Long yearId, Long periodId, Map<Long, String> data) {
        // Nothing to save gives an empty array without touching the store.
        if (data == null || data.isEmpty()) {
            return new Object[0];
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and("org", "in", new ArrayList<>(data.keySet()));
        Map<Long, DynamicObject> existing = new HashMap<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_mergesetentity", "id,org,model,scenario,year,period,mergedatasource",
                filter.toArray())) {
            // Rows are keyed by organization id, so each organization in data updates its existing
            // row instead of getting a second one. When several rows exist, the last one loaded is
            // the one updated.
            existing.put(row.getLong("org.id"), row);
        }
        List<DynamicObject> rows = new ArrayList<>(data.size());
        data.forEach((orgId, source) -> {
            DynamicObject row = existing.get(orgId);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
                row.set("model", modelId);
                row.set("scenario", scenarioId);
                row.set("year", yearId);
                row.set("period", periodId);
                row.set("org", orgId);
            }
            // On an existing row only mergedatasource changes; its other fields stay as loaded.
            row.set("mergedatasource", source);
            rows.add(row);
        });
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // The ids are read after saving, in the iteration order of data.
        return rows.stream().map(r -> r.getPkValue()).toArray();
    }

    // ------------------------------------------------------------------ organizations

    /** The ancestors of the organization with the long number (and itself with includeSelf). */
    public static DynamicObjectCollection getOrgParents(Long modelId, String longNumber, boolean includeSelf) {
        // With includeSelf the organization is added to the ancestors; the result is sorted by
        // ascending level.
        List<String> longNumbers = EntityServiceHelper.getParentLongNumber(longNumber);
        if (includeSelf) {
            longNumbers.add(longNumber);
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("longnumber", "in", longNumbers);
        return QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,longnumber,level", filter.toArray(), "level");
    }

    /**
     * Numbers of the organization a run starts from and of every organization below it, shared
     * placements included.
     */
    public static Set<String> getAllShareNumbers(long modelId, long entryOrgId, long scenarioId, long fyId, long periodId) {
        // The insertion order keeps the start organization first, and repeated numbers are kept
        // once.
        Set<String> numbers = new LinkedHashSet<>(16);
        IDNumberTreeNode entry = MemberReader.findEntityMemberById(modelId, entryOrgId);
        // An unknown organization, whether null or the not-found marker, gives an empty set
        // instead of failing.
        if (entry == null || entry == IDNumberTreeNode.NotFoundTreeNode) {
            return numbers;
        }
        numbers.add(entry.getNumber());
        entry.getAllChildren().forEach(n -> numbers.add(n.getNumber()));
        return numbers;
    }

    /**
     * Numbers of the organizations among {@code numbers} whose calculation another run (another
     * progress) is doing now.
     */
    public static Set<String> batchGetMcDataInProgress(long modelId, long scenarioId, long fyId, long periodId, Set<String> numbers,
            long progressId) {
        // Empty input returns at once, without a query.
        if (numbers == null || numbers.isEmpty()) {
            return Collections.emptySet();
        }
        QFilter filter = mcFilter(modelId, scenarioId, fyId, periodId);
        filter.and("entity.number", "in", new ArrayList<>(numbers));
        filter.and("calculatestatus", "=", McStatus.CALC_RUNNING);
        // Rows of this run itself are excluded, so a run never sees its own organizations as busy.
        filter.and("progressid", "!=", progressId);
        return QueryServiceHelper.query(MergeStatusService.ENTITY, "entity.number", filter.toArray()).stream()
                .map(r -> r.getString("entity.number")).collect(Collectors.toSet());
    }

    /** Numbers of the organizations the period's merge structure does not merge into their parent. */
    public static Set<String> getNoMergeByNumber(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and("ismerge", "=", Boolean.FALSE);
        return QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber", filter.toArray()).stream()
                .map(r -> r.getString("orgnumber")).collect(Collectors.toSet());
    }

    /**
     * The cancel-merge (取消合并) scope saved in the period's merge structure: for each organization
     * number, one pair (organization number, parent number) per parent it is not merged into.
     */
    public static HashMultimap<String, Pair<String, String>> getCancelMergeDataByModel(Long modelId, Long scenarioId, Long yearId,
            Long periodId) {
        QFilter filter = mcFilter(modelId, scenarioId, yearId, periodId);
        filter.and("ismerge", "=", Boolean.FALSE);
        HashMultimap<String, Pair<String, String>> pairs = HashMultimap.create();
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber", filter.toArray())) {
            String number = row.getString("orgnumber");
            // The multimap keeps a set per key. The same (organization, parent) pair stored twice
            // is kept once, and an organization left out of several parents keeps one pair for
            // each.
            pairs.put(number, Pair.onePair(number, row.getString("orgpnumber")));
        }
        return pairs;
    }

    // ------------------------------------------------------------------ members

    /** Numbers of the members of a dimension that take part in a merge. */
    public static List<String> getMergeMembers(String modelNumber, String dimNumber) {
        Set<String> noMerge = MemberReader.getNoMergeMembers(modelNumber, dimNumber);
        List<String> members = new ArrayList<>(64);
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(dimNumber, modelNumber)) {
            // A number that the dimension lists more than once is kept once, at its first place.
            // The contains check scans the list, so the cost grows with the square of the member
            // count.
            if (!noMerge.contains(node.getNumber()) && !members.contains(node.getNumber())) {
                members.add(node.getNumber());
            }
        }
        return members;
    }

    /** Numbers of the members of a dimension that a merge leaves out. */
    public static List<String> getNoMergeMembersForAllInOneMerge(String modelNumber, String dimNumber) {
        // This is a new list, so changes to it don't reach the set returned by MemberReader.
        return new ArrayList<>(MemberReader.getNoMergeMembers(modelNumber, dimNumber));
    }

    public static Collection<String> getMergeAccounts(long modelId) {
        return getMergeMembers(MemberReader.findModelNumberById(modelId), PresetConstant.ACCOUNT_DIM);
    }

    /** The change types that take part in a merge; none when the model has no change type dimension. */
    public static Collection<String> getMergeChangeType(long modelId) {
        if (!MemberReader.isExistChangeTypeDimension(modelId)) {
            // A model without the dimension gives an empty list instead of a lookup.
            return new ArrayList<>(0);
        }
        return getMergeMembers(MemberReader.findModelNumberById(modelId), PresetConstant.CHANGETYPE_DIM);
    }

    /** Numbers of the custom dimensions of the model. */
    public static List<String> getUserDefineDimensionNumListByModel(long modelId) {
        return new ArrayList<>(MemberReader.getUsetDefineDimNumberMapNameById(modelId).keySet());
    }

    // ------------------------------------------------------------------ processes

    /**
     * The adjustment and elimination processes of a unit merge, one list per pass in the order they
     * run: ADJ, CADJ, the elimination group, CCADJ. A CM02 model eliminates on EJE alone.
     */
    public static List<List<String>> getUnitElimProcesses(long modelId) {
        List<List<String>> processes = new ArrayList<>(4);
        processes.add(Collections.singletonList("ADJ"));
        processes.add(Collections.singletonList("CADJ"));
        if (DimensionServiceHelper.isCM02Model(modelId)) {
            processes.add(Collections.singletonList("EJE"));
        } else {
            // For example, getUnitProcess gives nine processes here: ADJ, CADJ, EJE, EICA, EIT,
            // EOE, ECF, EOther, CCADJ. A CM02 model gives four.
            processes.add(Arrays.asList("EJE", "EICA", "EIT", "EOE", "ECF", "EOther"));
        }
        processes.add(Collections.singletonList("CCADJ"));
        return processes;
    }

    /** The processes of {@link #getUnitElimProcesses} in one list. */
    public static List<String> getUnitProcess(long modelId) {
        List<String> processes = new ArrayList<>(10);
        // Flattening keeps the pass order, so ADJ always comes first and CCADJ last.
        getUnitElimProcesses(modelId).forEach(processes::addAll);
        return processes;
    }

    /** The filter of the rows of a model, scenario, year and period. */
    static QFilter mcFilter(long modelId, long sceneId, long yearId, long periodId) {
        // The fields are model, scenario, year and period; sceneId is matched against "scenario".
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", sceneId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        return filter;
    }
}
