package kd.fi.bcm.business.integrationnew.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.common.Pair;

/**
 * The single-value member mappings (bcm_issinglemap) of a scheme on some dimensions, read from
 * the target member back to the source member: which ledger organisation, year, period and
 * currency a target member is read from. A mapping whose target is "*" is kept under "*".
 */
public class SingleMapModel {

    /**
     * Supplies the scheme id (getSchema().p1) for every query.
     */
    private final IIntegrateContext ctx;
    // dimension number -> target member -> source member (id, number)
    private final Map<String, Map<String, Pair<Long, String>>> srcByTarget = new HashMap<>();

    public SingleMapModel(IIntegrateContext ctx) {
        this.ctx = ctx;
    }

    /** Reads the mappings onto the target dimension (by id), kept under its number. */
    public void buildTar(Long targetDimId) {
        // A null target dimension reads nothing.
        if (targetDimId == null) {
            return;
        }
        build(true, targetDimId);
    }

    /** Reads the mappings from the source item (bcm_isbaseentlist, by id), kept under its number. */
    public void buildSrc(long sourceDimId) {
        build(false, sourceDimId);
    }

    private void build(boolean byTarget, long dimId) {
        Set<Long> dimMapIds = new HashSet<>();
        String dimNumber = null;
        for (DynamicObject dimMap : BusinessDataServiceHelper.load("bcm_isdimmap", "isdimmapsrcentry.srcdimension,isdimmaptargentry.tagdimension",
                new QFilter("scheme", QCP.equals, ctx.getSchema().p1).toArray())) {
            DynamicObjectCollection entries = dimMap.getDynamicObjectCollection(byTarget ? "isdimmaptargentry" : "isdimmapsrcentry");
            String field = byTarget ? "tagdimension" : "srcdimension";
            for (DynamicObject entry : entries) {
                // Matches on the dimension reference's id column.
                if (entry.getLong(field + "_id") == dimId) {
                    dimMapIds.add(dimMap.getLong("id"));
                    // Every match has the same dimension id, so the number kept is that one
                    // dimension's.
                    dimNumber = entry.getString(field + ".number");
                }
            }
        }
        // With no mapping, the dimension is never registered, and getSrc returns null for it.
        if (dimMapIds.isEmpty()) {
            return;
        }
        // computeIfAbsent merges repeated builds of one dimension into one map.
        Map<String, Pair<Long, String>> members = srcByTarget.computeIfAbsent(dimNumber, k -> new LinkedHashMap<>());
        QFilter filter = new QFilter("schemeid", QCP.equals, ctx.getSchema().p1).and(new QFilter("dimmapid", QCP.in, dimMapIds));
        for (DynamicObject map : BusinessDataServiceHelper.load("bcm_issinglemap",
                "targmembnumber,srcmembnumber,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq", filter.toArray())) {
            DynamicObjectCollection entries = map.getDynamicObjectCollection("issinglemapentry");
            // Only the first entry is read. Without entries, the id is 0 and the number comes from
            // the header's srcmembnumber.
            long srcId = entries.isEmpty() ? 0L : entries.get(0).getLong("srcmembid");
            String srcNumber = entries.isEmpty() ? map.getString("srcmembnumber") : entries.get(0).getString("srcmemnumber");
            // The first mapping loaded for a target member wins. Later duplicates and rebuilds
            // never overwrite it.
            members.putIfAbsent(map.getString("targmembnumber"), Pair.onePair(srcId, srcNumber));
        }
    }

    /** The source member the target member of the dimension is read from; null when none is mapped. */
    public Pair<Long, String> getSrc(String dimNumber, String targetMember) {
        Map<String, Pair<Long, String>> members = srcByTarget.get(dimNumber);
        return members == null ? null : members.get(targetMember);
    }

    /** Every mapped target member of the dimension with its source member. */
    public Map<String, Pair<Long, String>> getAllSrc(String dimNumber) {
        Map<String, Pair<Long, String>> members = srcByTarget.get(dimNumber);
        // A copy, so callers may change it without touching the model. It is empty for an unbuilt
        // dimension.
        return members == null ? new LinkedHashMap<>() : new LinkedHashMap<>(members);
    }
}
