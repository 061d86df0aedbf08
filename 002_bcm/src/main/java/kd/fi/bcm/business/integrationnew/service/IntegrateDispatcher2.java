/*
 * Runs a request from start to end. dispatch loops over the request's pairs; buildContexts reads
 * the scheme's mappings once to choose the services, then builds a freshly filled context for
 * each, and IntegrationNewServiceHelper.execute runs those contexts in order. fillMapping reads
 * bcm_isbaseentlist, bcm_isdimmap and bcm_isgroupmap into a context, with toRow and addDefaults
 * turning records into mapped rows and default members. sharedParams and executeRecord give every
 * context of a pair the same map objects and the same execution record, which is how the services
 * see each other's counts. getMember re-keys members found by id to their index in the given id
 * list.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimDefaults;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs an integration request (IntegrateEntity): for each (organisation, scheme) pair the services
 * of the scheme's source product run one after the other (the ledger formulas first, then the
 * ledger balances; a scheme without formula or combined mappings has no such service), each on a
 * context built from the scheme's configuration:
 * <ul>
 * <li>source dimensions: the scheme's bcm_isbaseentlist rows;</li>
 * <li>bcm_isdimmap: single mappings (one source to one target dimension) give the single relations,
 * combined mappings the multi relation and the mapped groups; the default members of their entries
 * (isdimmapsrcdefval.srcmemnum, isdimmaptargdefval.targetmemnum) the source and target defaults;</li>
 * <li>bcm_isgroupmap rows of a combined mapping: a mapped row each (sources merged per source
 * dimension, "-1" as operator negates), a formula mapping when the row carries a formula.</li>
 * </ul>
 * The services of a pair share the pair's execution record (bcm_isschemeexecuterec) and counters,
 * so the last one writes the pair's log.
 */
public class IntegrateDispatcher2 {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(IntegrateDispatcher2.class);

    private IntegrateDispatcher2() {
    }

    public static void dispatch(IntegrateEntity entity, boolean isEntryIntergate) {
        // Pairs run one after another; an exception escaping execute ends the loop for the pairs
        // after it.
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : entity.getOrgSchemePairs()) {
            Pair<Long, String> org = pair.p1;
            Pair<Long, String> scheme = pair.p2;
            List<IntegrateContext> contexts = buildContexts(entity, org, scheme);
            // A scheme with neither formula nor combined rows is only logged, and no execution
            // record is loaded or saved for it.
            if (contexts.isEmpty()) {
                log.info(String.format("integration scheme %s has no mapping to run for %s", scheme.p2, org.p2));
                continue;
            }
            // Built once per pair, so every context gets the same map instances; a count one
            // service puts into servicefailnum or insertCount is seen by the next.
            Map<String, Object> shared = sharedParams(entity, org, scheme, contexts.size(), isEntryIntergate);
            for (IntegrateContext ctx : contexts) {
                // Shared values are put after newContext's, so they override request parameters of
                // the same name, such as log or servicenum.
                shared.forEach(ctx::putCustomParam);
                IntegrationNewServiceHelper.execute(ctx);
            }
        }
    }

    /** The contexts of the pair, one per service of the scheme, in the order they run. */
    public static List<IntegrateContext> buildContexts(IntegrateEntity entity, Pair<Long, String> org, Pair<Long, String> scheme) {
        // product is null when the scheme record is missing; the combined rows then go to
        // GLBalanceIntegrateService.
        DynamicObject schemeObj = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", new QFilter("id", QCP.equals, scheme.p1).toArray());
        String product = schemeObj == null ? null : schemeObj.getString("issrc.number");
        List<IntegrateContext> contexts = new ArrayList<>(2);
        // The probe only decides which services are needed; each service then gets its own context
        // filled again from the database, so no mapping state is shared between services.
        IntegrateContext probe = newContext(entity, org, scheme);
        fillMapping(probe);
        // The formula service is added first, so it runs before the balance service of the same
        // pair.
        if (!probe.getFormulaMappedGroup().isEmpty()) {
            contexts.add(withService(entity, org, scheme, GLFormulaIntegrateService.class));
        }
        if (!probe.getCombineMappedGroup().isEmpty()) {
            // Only the NGACC_CProduct source uses GLIntegrateService; any other product, or none,
            // uses GLBalanceIntegrateService.
            contexts.add(withService(entity, org, scheme, IntegrateProductEnum.NGACC_CProduct.getNumber().equals(product)
                    ? GLIntegrateService.class : kd.fi.bcm.business.integrationnew.service.GLBalanceIntegrateService.class));
        }
        return contexts;
    }

    private static IntegrateContext withService(IntegrateEntity entity, Pair<Long, String> org, Pair<Long, String> scheme, Class<?> service) {
        IntegrateContext ctx = newContext(entity, org, scheme);
        fillMapping(ctx);
        ctx.setServiceClass(service);
        return ctx;
    }

    private static IntegrateContext newContext(IntegrateEntity entity, Pair<Long, String> org, Pair<Long, String> scheme) {
        IntegrateContext ctx = new IntegrateContext(entity.getModel(), scheme, org, entity.getYear(), entity.getPeriod(), entity.getCurrency(),
                entity.getScene());
        // Request parameters go in first; scene and currency then replace any parameter of those
        // names.
        entity.getCustomParams().forEach(ctx::putCustomParam);
        ctx.putCustomParam("scene", entity.getScene());
        ctx.putCustomParam("currency", entity.getCurrency());
        return ctx;
    }

    /** Reads the scheme's dimensions, relations, defaults and mapped rows into the context. */
    private static void fillMapping(IntegrateContext ctx) {
        long schemeId = ctx.getSchema().p1;
        // Source dimensions use the bcm_isbaseentlist number as both number and mapped key; their
        // ids are what the source entries of bcm_isdimmap and bcm_isgroupmap refer to.
        for (DynamicObject ent : QueryServiceHelper.query("bcm_isbaseentlist", "id,number", new QFilter("scheme", QCP.equals, schemeId).toArray())) {
            ctx.addMappedDimItem(new MappedDimItem(ent.getLong("id"), ent.getString("number"), ent.getString("number")));
        }
        DimMappedRelation relation = new DimMappedRelation();
        ctx.setMappedRelation(relation);
        List<Long> combineIds = new ArrayList<>();
        // Records are read in sequence order, so defaults of a later mapping are appended after
        // earlier ones on the same dimension.
        for (DynamicObject dimMap : BusinessDataServiceHelper.load("bcm_isdimmap",
                "id,mappedtype,sequence,isdimmapsrcentry.srcdimension,isdimmaptargentry.tagdimension,isdimmapsrcdefval.srcmemnum,isdimmaptargdefval.targetmemnum",
                new QFilter("scheme", QCP.equals, schemeId).toArray(), "sequence")) {
            List<MappedDimItem> sources = new ArrayList<>();
            List<MappedDimItem> targets = new ArrayList<>();
            for (DynamicObject src : dimMap.getDynamicObjectCollection("isdimmapsrcentry")) {
                // Source dimensions not listed for the scheme are dropped, along with their
                // defaults.
                MappedDimItem item = ctx.getMappedDimItemById(src.getLong("srcdimension_id"));
                if (item == null) {
                    continue;
                }
                sources.add(item);
                addDefaults(ctx.getSourceDefaultValsMap(), item, src, "isdimmapsrcdefval", "srcmemnum");
            }
            for (DynamicObject tag : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
                // Target dimensions come straight from the entry with no mapped key; when the same
                // target id appears in several mappings, its defaults entry keeps the item of the
                // first.
                MappedDimItem item = new MappedDimItem(tag.getLong("tagdimension_id"), tag.getString("tagdimension.number"), null);
                targets.add(item);
                addDefaults(ctx.getTargetDefaultValsMap(), item, tag, "isdimmaptargdefval", "targetmemnum");
            }
            String type = dimMap.getString("mappedtype");
            // A simple mapping becomes a single relation only when exactly one source and one
            // target remain after the dropping above; otherwise it adds no relation, but its
            // defaults stay.
            if (DimMappTypeEnum.SIMPLE.getCode().equals(type) && sources.size() == 1 && targets.size() == 1) {
                relation.addSingleDimRelation(sources.get(0), targets.get(0));
            } else if (DimMappTypeEnum.COMBINE.getCode().equals(type)) {
                // Combined mappings merge their dimensions, keyed by id, into the one multi
                // relation, and their ids are kept so their group rows are read below.
                sources.forEach(s -> relation.getMultiDimRelaionPair().getSourceDimMap().put(s.getId(), s));
                targets.forEach(t -> relation.getMultiDimRelaionPair().getTargetDimMap().put(t.getId(), t));
                combineIds.add(dimMap.getLong("id"));
            }
        }
        // Each combined mapping yields up to two groups, its rows split by whether they carry a
        // formula; an empty group is not added.
        for (Long dimMapId : combineIds) {
            MappedGroup combine = new MappedGroup();
            MappedGroup formula = new MappedGroup();
            QFilter filter = new QFilter("schemeid", QCP.equals, schemeId).and(new QFilter("dimmapid", QCP.equals, dimMapId));
            // Rows come ordered by level, then order, which becomes the row order inside each
            // group.
            for (DynamicObject groupMap : BusinessDataServiceHelper.load("bcm_isgroupmap",
                    "id,computeoprt,formula,level,order,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.scope,"
                            + "isgroupsrcmapentry.seq,isgroupsrcmapentry.priority,isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmembnumber",
                    filter.toArray(), "level,order")) {
                MappedRow row = toRow(ctx, groupMap, relation);
                (StringUtils.isBlank(row.getExpression()) ? combine : formula).addMappedRow(row);
            }
            if (combine.rowSize() > 0) {
                ctx.getCombineMappedGroup().add(combine);
            }
            if (formula.rowSize() > 0) {
                ctx.getFormulaMappedGroup().add(formula);
            }
        }
    }

    private static MappedRow toRow(IntegrateContext ctx, DynamicObject groupMap, DimMappedRelation relation) {
        // The mapped row's key is the bcm_isgroupmap id as text.
        MappedRow row = new MappedRow(String.valueOf(groupMap.getLong("id")));
        // Only the exact text "-1" negates; any other operator leaves the sign as it is.
        row.setNegate("-1".equals(groupMap.getString("computeoprt")));
        row.setExpression(groupMap.getString("formula"));
        for (DynamicObject src : groupMap.getDynamicObjectCollection("isgroupsrcmapentry")) {
            // Source members on dimensions outside the scheme's list are skipped.
            MappedDimItem dim = ctx.getMappedDimItemById(src.getLong("srcdimension"));
            if (dim == null) {
                continue;
            }
            MappedSourceItem item = new MappedSourceItem(0L, src.getString("srcmembnumber"), dim, src.getInt("seq"), src.getInt("scope"), false, false);
            item.setPriority(src.getInt("priority"));
            row.addSource(item);
        }
        for (DynamicObject tag : groupMap.getDynamicObjectCollection("isgrouptargmapentry")) {
            long dimId = tag.getLong("tardimension");
            // A target dimension not in the multi relation is looked up in bcm_dimension; when
            // that finds nothing, the id as text is its number, e.g. 123 gives "123".
            MappedDimItem dim = relation.getMultiDimRelaionPair().getTargetDimMap().get(dimId);
            if (dim == null) {
                DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter("id", QCP.equals, dimId).toArray());
                dim = new MappedDimItem(dimId, dimension == null ? String.valueOf(dimId) : dimension.getString("number"), null);
            }
            row.addTarget(new MappedTargetItem(0L, tag.getString("tarmembnumber"), dim));
        }
        return row;
    }

    private static void addDefaults(Map<Long, MappedDimDefaults> map, MappedDimItem item, DynamicObject entry, String entryKey, String field) {
        // Entries whose type has no such collection are skipped, which lets one method serve both
        // source and target entries.
        if (!entry.getDataEntityType().getProperties().containsKey(entryKey)) {
            return;
        }
        DynamicObjectCollection values = entry.getDynamicObjectCollection(entryKey);
        if (values == null || values.isEmpty()) {
            return;
        }
        // Defaults are gathered per dimension id and appended in the order read; OlapOutput later
        // uses only the first default of a target dimension.
        MappedDimDefaults defaults = map.computeIfAbsent(item.getId(), k -> new MappedDimDefaults(item));
        for (DynamicObject v : values) {
            defaults.addDefVal(new MappedDefaultVal(0L, v.getString(field)));
        }
    }

    /**
     * The parameters the services of one pair share: the execution record, how many services run,
     * and the tallies of their inserts and failures.
     */
    private static Map<String, Object> sharedParams(IntegrateEntity entity, Pair<Long, String> org, Pair<Long, String> scheme, int services,
            boolean isEntryIntergate) {
        Map<String, Object> shared = new HashMap<>(16);
        // Keys join the organisation and scheme numbers with no separator, e.g. org A1 and scheme
        // S2 give "A1S2", and "A1S2C" with currency C.
        String key = org.p2 + scheme.p2;
        String currencyKey = key + entity.getCurrency().p2;
        Map<String, Integer> servicenum = new HashMap<>(4);
        // Both entries hold the number of services of the pair.
        servicenum.put(key, services);
        servicenum.put(currencyKey, services);
        Map<String, Integer> failnum = new HashMap<>(4);
        // Failures start at zero under the currency key followed by "fail".
        failnum.put(currencyKey + "fail", 0);
        Map<Long, Pair<Long, String>> org2currency = new LinkedHashMap<>();
        org2currency.put(org.p1, entity.getCurrency());
        shared.put("servicenum", servicenum);
        shared.put("servicetotalnum", services);
        shared.put("servicefailnum", failnum);
        shared.put("servicefailMsg", new HashMap<String, String>(4));
        shared.put("insertCount", new HashMap<String, Integer>(4));
        shared.put("org2currency", org2currency);
        shared.put("isEntryIntergate", isEntryIntergate);
        // The execution record is loaded or created, and saved, before any service of the pair
        // runs.
        shared.put("log", executeRecord(entity, org, scheme));
        return shared;
    }

    /** The execution record of the pair, made ready to run when there is none yet. */
    private static DynamicObject executeRecord(IntegrateEntity entity, Pair<Long, String> org, Pair<Long, String> scheme) {
        // A record is identified by model, scenario, year, period, currency, scheme and
        // organisation together; the request's scene must be set, since its id is part of this
        // key.
        QFilter filter = new QFilter("model", QCP.equals, entity.getModel().p1).and(new QFilter("scenario", QCP.equals, entity.getScene().p1))
                .and(new QFilter("fy", QCP.equals, entity.getYear().p1)).and(new QFilter("period", QCP.equals, entity.getPeriod().p1))
                .and(new QFilter("currency", QCP.equals, entity.getCurrency().p1)).and(new QFilter("scheme", QCP.equals, scheme.p1))
                .and(new QFilter("org", QCP.equals, org.p1));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bcm_isschemeexecuterec",
                "model,scenario,fy,period,currency,scheme,org,collectstatus,checkstatus,modifier,modifydate,endtime,exeip,paramjson", filter.toArray());
        // A new record gets the key fields, modifier and date; an existing one keeps its modifier
        // and date.
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
            record.set("model", entity.getModel().p1);
            record.set("scenario", entity.getScene().p1);
            record.set("fy", entity.getYear().p1);
            record.set("period", entity.getPeriod().p1);
            record.set("currency", entity.getCurrency().p1);
            record.set("scheme", scheme.p1);
            record.set("org", org.p1);
            record.set("modifier", RequestContext.get().getUserId());
            record.set("modifydate", new Date());
        }
        // Every record, new or existing, is set to READY and saved here.
        record.set("collectstatus", CollectStatusEnum.READY.getValue());
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    /**
     * The members of a dimension by id (its member entity, or the values of its defined properties
     * when no member has the ids): p1 tells which (1 members, 2 property values), p2 has them by
     * their position in the ids.
     */
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimObj, List<Long> membIds) {
        // Looks members up by id, then keys them by index in membIds; an id with no member leaves
        // its index out and a repeated id fills each of its positions, e.g. ids [7, 9, 7] with
        // only 7 found give keys 0 and 2.
        Pair<Integer, Map<Object, DynamicObject>> byId = kd.fi.bcm.business.integration.di.util.DIIntegrationUtil.getMember(dimObj, membIds);
        Map<Object, DynamicObject> byPosition = new LinkedHashMap<>();
        for (int i = 0; i < membIds.size(); i++) {
            DynamicObject member = byId.p2.get(membIds.get(i));
            if (member != null) {
                byPosition.put(i, member);
            }
        }
        return Pair.onePair(byId.p1, byPosition);
    }
}
