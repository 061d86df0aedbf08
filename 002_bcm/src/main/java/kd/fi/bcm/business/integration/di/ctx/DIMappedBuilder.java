/*
 * Builds the mapping data that data integration uses for one scheme, and caches it by model number
 * and scheme number. The loader reads every dimension-mapping row of the scheme. Default-value
 * rows (type 2) become lists of default target members for each dimension. Combined rows (types 4,
 * 5 and 6) become DIMappedRow objects whose source and target parts come from their group-mapping
 * rows, plus the matching row of any inherited scheme. Along the way it collects the source and
 * target dimension numbers parsed from each row's number and, unless the global switch turns it
 * off, an index from source member values to group-mapping ids, grouped by scope code.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DIMappedBuilder {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance( DIMappedBuilder.class );

    /**
     * When true, no index entries are built in getCombineMapping, so the cached mappingIndex holds
     * only empty buckets. It is read from a global parameter in the constructor, so a changed
     * parameter only affects builders created afterwards.
     */
    private boolean isNotUseIndexCode = false;

    public DIMappedBuilder() {
        isNotUseIndexCode = ConfigServiceHelper.getGlobalBoolParam("IntegrationUserIndexcode");
    }

    /**
     * 按模型和方案从缓存中获取映射信息
     *
     * @return {"defMapping":Map,"allMapping":Map,"dimIndex":Map}
     */
    public Map<String, Object> getAllMapping(Pair<Long, String> model, Pair<Long, String> scheme) {
        // The cache key uses the numbers (p2) of the model and the scheme, while the loader uses
        // only the scheme id (p1). Callers passing the same numbers get the same cached map
        // instance.
        return GlobalCacheServiceHelper.getOrLoadNodeFixKey(model.p2 + "|" + scheme.p2 + "|combine", () -> getAllMapping(scheme.p1));
    }

    /**
     * Returns one map holding eight named structures that are filled in a single pass over the
     * scheme's dimension-mapping rows. Every container is put into the result before the loop, so
     * the loop only mutates them.
     */
    private Map<String, Object> getAllMapping(Long schemeId) {
        Map<String, Object> mappingMap = new HashMap<>();

        Map<String, Map<Integer, Map<Long, Object>>> mappingIndex = new HashMap<>();
        Map<String, Map<Long, String>> dimIndex = new HashMap<>();

        Map<String, List<String>> defMap = new HashMap<>(16);
        Map<String, List<DIMappedRow>> allMapping = new HashMap<>(16);
        Set<String> allSrcDim = new HashSet<>(16);
        Set<String> allTarDim = new HashSet<>(16);
        Set<String> tarDimFromComb=new HashSet<>(16);
        Map<String, String> singleDimMapExtend = new HashMap<>(16);

        mappingMap.put("defMapping", defMap);
        mappingMap.put("allMapping", allMapping);
        mappingMap.put("mappingIndex", mappingIndex);
        mappingMap.put("dimIndex", dimIndex);

        mappingMap.put("allSrcDim", allSrcDim);
        mappingMap.put("allTarDim", allTarDim);
        mappingMap.put("tarDimFromComb", tarDimFromComb);
        mappingMap.put("singleDimMapExtend", singleDimMapExtend);

        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        // The order (mappedtype, then priority) decides the order in which rows are appended to
        // the shared lists, and which row wins when singleDimMapExtend receives a repeated target
        // key.
        DynamicObject[] dimMapping = BusinessDataServiceHelper.load("bcm_isdimmap",
                "id, number, tagdimension, tagdimtype, srcdimension, srcdimtype, mappedtype, targetmemnum, tagmemb,datatype, inheritancescheme", new QFilter[] {schemeQf},
                "mappedtype,priority");
        // Any type other than 2, 4, 5 or 6 still reaches the dimension-number collection below.
        // Only the type 2 and combined branches read entries.
        int mappedType = 0;
        for (DynamicObject dyna : dimMapping) {
            mappedType = dyna.getInt("mappedtype");
            if (mappedType == 2) {
                getTarDefMapping(defMap, dyna);
            } else if (mappedType == 4||mappedType==5||mappedType == 6) {
            	// The row's own group mappings are appended first, and the inherited scheme's
            	// groups follow in the same bucket.
            	getCombineMapping(dyna, schemeId, null, mappedType, allMapping, mappingIndex);
                //继承别的方案的规则
                handleInherit(dyna, mappedType, allMapping, mappingIndex);
            }
            // Only rows with a non-empty datatype add their target-to-source pair here.
            if(StringUtils.isNotEmpty(dyna.getString("datatype"))){
                addSingleDimMapExtend(singleDimMapExtend, dyna.getString("number"));
            }
            String number = dyna.getString("number");
            // Every row contributes its dimension numbers, whatever its type. For example,
            // "Account,Entity-SrcAcct" adds Account and Entity as targets and SrcAcct as a source.
            addAllTarDim(allTarDim, number);
            addAllSrcDim(allSrcDim, number);
            addDimIndex(dimIndex, number, dyna.getLong("id"), mappedType);
            // tarDimFromComb collects only type 4 targets, so type 5 and 6 rows appear in
            // allTarDim but not here.
            if(mappedType==4){
            	addAllTarDim(tarDimFromComb, number);
            }
        }
        return mappingMap;
    }

    /**
     * Only the first row of the inherited scheme with the same number is used. Its group rows are
     * resolved against the inherited scheme's source list, but they are indexed under this row's
     * id, so lookups by the inheriting row find them.
     */
    private void handleInherit(DynamicObject dyna, int mappedType, Map<String, List<DIMappedRow>> allMapping, Map<String, Map<Integer, Map<Long, Object>>> mappingIndex) {
        DynamicObject inheritancescheme = dyna.getDynamicObject("inheritancescheme");
        if (inheritancescheme == null) {
            return;
        }
        String number = dyna.getString("number");
        Long inheritSchemeId = inheritancescheme.getLong("id");
        QFilter schemeQf = new QFilter("scheme", "=", inheritSchemeId);
        QFilter numberQf = new QFilter("number", "=", number);
        DynamicObject[] dimMapping = BusinessDataServiceHelper.load("bcm_isdimmap",
                "id, number, tagdimension, tagdimtype, srcdimension, srcdimtype, mappedtype, targetmemnum, tagmemb,datatype", new QFilter[] {schemeQf, numberQf}, "mappedtype,priority");
        if (dimMapping == null || dimMapping.length == 0) {
            return;
        }
        // The inherited row, not the inheriting one, is passed as dyna. For type 5 this means the
        // bucket and the index key are taken from the inherited row's number and target entry.
        getCombineMapping(dimMapping[0], inheritSchemeId, dyna.getLong("id"), mappedType, allMapping, mappingIndex);
    }

    /**
     * Records, for each row whose number contains '-', its first source dimension. Type 5 rows are
     * keyed by their whole target part and all other types by "CombMapping". For example, id 10
     * with "Account-SrcAcct,SrcEnt" gives ["CombMapping"][10] = "SrcAcct" for type 4, or
     * ["Account"][10] = "SrcAcct" for type 5.
     */
    private void addDimIndex(Map<String, Map<Long, String>> dimIndex, String number, long id, int mappedType) {
        String[] split = number.split("-");
        if (split.length < 2) {
            return;
        }
        String dimKey = "CombMapping";
        if (mappedType == 5) {
            dimKey = split[0];
        }
        Map<Long, String> map = dimIndex.computeIfAbsent(dimKey, e -> new HashMap<>());
        map.put(id, split[1].split(",")[0]);
    }

    /**
     * Maps the text before the first '-' to the text between the first and second '-'. A later row
     * with the same target replaces the earlier value.
     */
    private void addSingleDimMapExtend(Map<String, String> singleDimMapExtend, String number) {
        String[] dimMappingArr = number.split("-");
        if(dimMappingArr.length >1) {
            singleDimMapExtend.put(dimMappingArr[0], dimMappingArr[1]);
        }
    }

    private void addAllSrcDim(Set<String> allSrcDim, String number) {
        String[] dimMappingArr = number.split("-");
        if(dimMappingArr.length >1) {
            String[] dimNumberArr = dimMappingArr[1].split(",");
            for(String str : dimNumberArr) {
                allSrcDim.add(str);
            }
        }
    }

    /**
     * A number without '-' is treated entirely as a target part, so its comma-separated pieces are
     * all added.
     */
    private void addAllTarDim(Set<String> allTarDim, String number) {
        String[] dimMappingArr = number.split("-");
        if(dimMappingArr.length >0) {
            String[] dimNumberArr = dimMappingArr[0].split(",");
            for(String str : dimNumberArr) {
                allTarDim.add(str);
            }
        }
    }

    /**
     * Loads the group-mapping rows of one dimension-mapping row, builds a DIMappedRow for each,
     * and adds them to the bucket chosen by getMappedRow. When indexDimmapId is given
     * (inheritance), it replaces this row's id as the key in the index.
     */
    private void getCombineMapping(DynamicObject dyna, Long schemeId, Long indexDimmapId, int mappedType, Map<String, List<DIMappedRow>> allMapping, Map<String, Map<Integer, Map<Long, Object>>> mappingIndex) {
        Map<Long, String> tarInfoMap = new HashMap<>(16);
        Map<Long, String> srcInfoMap = getSrcInfoMap(schemeId);
        Long dimmapid = dyna.getLong("id");
        QFilter schemeQf = new QFilter("dimmapid", "=", dimmapid);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isgroupmap",
                "id,srctype,order,weight,computeoprt,tardimension,tarmembnumber,scope,srcdimension,srcmembnumber", new QFilter[] {schemeQf}, "level,order,isgroupsrcmapentry.seq");
        DynamicObjectCollection isgroupsrcmapentry = null;
        DynamicObjectCollection isgrouptargmapentry = null;

        Pair<List<DIMappedRow>, Map<Integer, Map<Long, Object>>> mappedInfo = getMappedRow(dyna, allMapping, mappingIndex, mappedType);
        List<DIMappedRow> mappedRow = mappedInfo.p1;
        Map<Integer, Map<Long, Object>> indexMap = mappedInfo.p2;
        String indexKey = getIndexKey(dyna);
        Long groupMapId = 0L;
        DIMappedRow mr = null;
        List<DIMappedRowSrc> srcMappedRow = null;
        List<DIMappedRowTar> tarMappedRow = null;

        DIMappedRowSrc mrs = null;
        DIMappedRowTar mrt = null;

        Map<String, DIMappedRowSrc> srcDimNumberMap = new HashMap<>();
        Map<String, Map<String, Object>> betweenMarkMap = new HashMap<>();
        Map<String, Map<String, Object>> inMarkMap = new HashMap<>();
        Set<String> checkIndexKeySet = new HashSet<>(16);
        String srcDimNumber = null;
        String srcmembnumber = null;
        for (DynamicObject obj : load) {
            // These maps hold state for a single group row. Between- and in-scope entries of the
            // same dimension are merged only within one group row, so they must be reset for each
            // one.
            srcDimNumberMap.clear();
            betweenMarkMap.clear();
            inMarkMap.clear();
            checkIndexKeySet.clear();
            groupMapId = obj.getLong("id");
            mr = new DIMappedRow();
            mr.setId(groupMapId);
            mr.setOrder(obj.getInt("order"));
            mr.setNegate("-1".equals(obj.getString("computeoprt")));
            // An empty weight means 1. A non-numeric weight text makes Double.valueOf throw and
            // stops the whole build.
            mr.setWeight(Double.valueOf(StringUtils.isEmpty(obj.getString("weight")) ? "1" : obj.getString("weight")));
            mappedRow.add(mr);
            srcMappedRow = new ArrayList<>();
            tarMappedRow = new ArrayList<>();

            mr.setSrcMappedRow(srcMappedRow);
            mr.setTarMappedRow(tarMappedRow);
            isgroupsrcmapentry = obj.getDynamicObjectCollection("isgroupsrcmapentry");
            for (DynamicObject srcObj : isgroupsrcmapentry) {
                srcDimNumber = srcInfoMap.get(srcObj.getLong("srcdimension"));
                checkIndexKeySet.add(srcDimNumber);
                int scope = srcObj.getInt("scope");
                // Entries sharing a source dimension are folded into one DIMappedRowSrc. Its scope
                // comes from the first such entry, while later entries only add values.
                if (!srcDimNumberMap.containsKey(srcDimNumber)) {
                    mrs = new DIMappedRowSrc();
                    srcMappedRow.add(mrs);
                    mrs.setScope(MapScopeEnum.getEnumByindex(scope));
                    mrs.setKey(srcDimNumber);
                    srcDimNumberMap.put(srcDimNumber, mrs);
                }
                srcmembnumber = srcObj.getString("srcmembnumber");
                srcDimNumberMap.get(srcDimNumber).addValue(srcmembnumber);
                // In-values are decided by each entry's own scope, so a dimension can collect
                // in-values from some of its entries and not from others.
                if (MapScopeEnum.INCLUDE == MapScopeEnum.getEnumByindex(scope) || MapScopeEnum.NOT_INCLUDE == MapScopeEnum.getEnumByindex(scope)) {
                    srcDimNumberMap.get(srcDimNumber).addInValue(srcmembnumber);
                }

                if (!isNotUseIndexCode) {
                    addIndexMap(indexKey, srcDimNumber, indexMap, scope, srcmembnumber, groupMapId, indexDimmapId == null ? dimmapid : indexDimmapId, betweenMarkMap, inMarkMap);
                }
            }
            if (!isNotUseIndexCode) {
                // If the group row has no entry on the index dimension, it matches any value
                // there, so it is filed under "*" in the scope-1 bucket, where any lookup also
                // finds it.
                addIndexMapWhenEmpty(checkIndexKeySet.contains(indexKey), indexMap, indexDimmapId == null ? dimmapid : indexDimmapId, groupMapId);
            }
            isgrouptargmapentry = obj.getDynamicObjectCollection("isgrouptargmapentry");
            for (DynamicObject tarObj : isgrouptargmapentry) {
                mrt = new DIMappedRowTar();
                // Target dimension numbers are looked up by id once per call and then reused from
                // tarInfoMap.
                mrt.setKey(getTarKey(tarInfoMap, tarObj.getLong("tardimension")));
                mrt.setValue(tarObj.getString("tarmembnumber"));
                tarMappedRow.add(mrt);
            }
        }
    }

    private void addIndexMapWhenEmpty(boolean contains, Map<Integer, Map<Long, Object>> indexMap, Long dimmapid, Long groupMapId) {
        if(!contains) {
            Map<Long, Object> keyMap = indexMap.computeIfAbsent(1, e -> new HashMap<>());
            Map<String, Set<Long>> dimmapMap = (Map<String, Set<Long>>) keyMap.computeIfAbsent(dimmapid, e -> new HashMap<>());
            Set<Long> valueSet = dimmapMap.computeIfAbsent("*", e -> new HashSet<>());
            valueSet.add(groupMapId);
        }
    }

    /**
     * Only entries on the index dimension are indexed. The result is indexMap[scope code][dimmap
     * id]. Codes 1 and 4 share bucket 1 as a member-to-group-id-set map. Codes 5, 3 and 7 hold
     * lists of {key: member, value: group id}. Codes 2 and 6 keep one list entry per group row
     * whose key accumulates members. Code 8 does the same with a set. Any other code is not
     * indexed.
     */
    private void addIndexMap(String indexKey, String srcDimNumber, Map<Integer, Map<Long, Object>> indexMap, int scope, String srcmembnumber, Long groupMapId, Long dimmapid,
            Map<String, Map<String, Object>> betweenMarkMap, Map<String, Map<String, Object>> inMarkMap) {
        if(indexKey.equals(srcDimNumber)) {
            if (scope == 1 || scope == 4) {
                Map<Long, Object> keyMap = indexMap.computeIfAbsent(1, e -> new HashMap<>());
                Map<String, Set<Long>> dimmapMap = (Map<String, Set<Long>>) keyMap.computeIfAbsent(dimmapid, e -> new HashMap<>());
                Set<Long> valueSet = dimmapMap.computeIfAbsent(srcmembnumber, e -> new HashSet<>());
                valueSet.add(groupMapId);
            } else if (scope == 5) {
                Map<Long, Object> keyMap = indexMap.computeIfAbsent(5, e -> new HashMap<>());
                List<Map<String, Object>> dimmapList = (List<Map<String, Object>>) keyMap.computeIfAbsent(dimmapid, e -> new ArrayList<>());
                Map<String, Object> dimmap = new HashMap<>();
                dimmap.put("key", srcmembnumber);
                dimmap.put("value", groupMapId);
                dimmapList.add(dimmap);
            } else if (scope == 3 || scope == 7) {
                Map<Long, Object> keyMap = indexMap.computeIfAbsent(scope, e -> new HashMap<>());
                List<Map<String, Object>> dimmapList = (List<Map<String, Object>>) keyMap.computeIfAbsent(dimmapid, e -> new ArrayList<>());
                Map<String, Object> dimmap = new HashMap<>();
                dimmap.put("key", srcmembnumber);
                dimmap.put("value", groupMapId);
                dimmapList.add(dimmap);
            } else if (scope == 2 || scope == 6) {
                Map<Long, Object> keyMap = indexMap.computeIfAbsent(scope, e -> new HashMap<>());
                List<Map<String, Object>> dimmapList = (List<Map<String, Object>>) keyMap.computeIfAbsent(dimmapid, e -> new ArrayList<>());

                // The first entry of the dimension in this group row creates the list element, and
                // each later one appends its member to that same element's key list.
                Map<String, Object> dimmap = betweenMarkMap.get(srcDimNumber);
                if (dimmap == null) {
                    dimmap = new HashMap<>();
                    List<String> betweenList = new ArrayList<>(2);
                    betweenList.add(srcmembnumber);
                    dimmap.put("key", betweenList);
                    dimmap.put("value", groupMapId);
                    betweenMarkMap.put(srcDimNumber, dimmap);
                    dimmapList.add(dimmap);
                } else {
                    List<String> betweenList = (List<String>) dimmap.get("key");
                    betweenList.add(srcmembnumber);
                }
            } else if (scope == 8) {
                Map<Long, Object> keyMap = indexMap.computeIfAbsent(8, e -> new HashMap<>());
                List<Map<String, Object>> dimmapList = (List<Map<String, Object>>) keyMap.computeIfAbsent(dimmapid, e -> new ArrayList<>());

                Map<String, Object> dimmap = inMarkMap.get(srcDimNumber);
                if (dimmap == null) {
                    dimmap = new HashMap<>();
                    Set<String> inSet = new HashSet<>();
                    inSet.add(srcmembnumber);
                    dimmap.put("key", inSet);
                    dimmap.put("value", groupMapId);
                    inMarkMap.put(srcDimNumber, dimmap);
                    dimmapList.add(dimmap);
                } else {
                    Set<String> inSet = (Set<String>) dimmap.get("key");
                    inSet.add(srcmembnumber);
                }
            }
        }
    }

    /**
     * Returns the first source dimension of the number, for example "SrcAcct" for
     * "Account-SrcAcct,SrcEnt", or null when there is no '-'.
     */
    private String getIndexKey(DynamicObject dyna) {
        String number = dyna.getString("number");
        String[] split = number.split("-");
        if (split.length < 2) {
            return null;
        }
        return number.split("-")[1].split(",")[0];
    }

    private String getTarKey(Map<Long, String> tarInfoMap, Long id) {
        if (!tarInfoMap.containsKey(id)) {
            String number = MemberReader.getDimensionNumById(id);
            tarInfoMap.put(id, number);
        }
        return tarInfoMap.get(id);
    }

    /**
     * Type 4 rows share the "CombMapping" bucket, type 6 rows share "SpecialCombMapping", and type
     * 5 rows share a bucket named after their target dimension. Other types get new containers
     * that are not stored, so whatever is built into them is discarded.
     */
    private Pair<List<DIMappedRow>, Map<Integer, Map<Long, Object>>> getMappedRow(DynamicObject dyna, Map<String, List<DIMappedRow>> allMapping,
            Map<String, Map<Integer, Map<Long, Object>>> mappingIndex, int mappedType) {
        if (mappedType == 4) {
            return Pair.onePair(allMapping.computeIfAbsent("CombMapping", e -> new ArrayList<>()), mappingIndex.computeIfAbsent("CombMapping", e -> new HashMap<>()));
        } else if (mappedType == 5) {
        	return getMappedRowByTarNumber(dyna, allMapping, mappingIndex);
        } else if(mappedType == 6){
        	return Pair.onePair(allMapping.computeIfAbsent("SpecialCombMapping", e -> new ArrayList<>()), mappingIndex.computeIfAbsent("SpecialCombMapping", e -> new HashMap<>()));
        }
        return Pair.onePair(new ArrayList<>(), new HashMap<>());
    }

    private Pair<List<DIMappedRow>, Map<Integer, Map<Long, Object>>> getMappedRowByTarNumber(DynamicObject dyna,
            Map<String, List<DIMappedRow>> allMapping, Map<String, Map<Integer, Map<Long, Object>>> mappingIndex) {
        DynamicObjectCollection objs = dyna.getDynamicObjectCollection("isdimmaptargentry");
        if(objs != null && objs.size()>0) {
            // Only the first target entry names the bucket, and any further target dimensions are
            // ignored for bucketing.
            String key = objs.get(0).getDynamicObject("tagdimension").getString("number");
            return Pair.onePair(allMapping.computeIfAbsent(key, e -> new ArrayList<>()), mappingIndex.computeIfAbsent(key, e -> new HashMap<>()));
        }
        // Without target entries, the rows are built into containers that are not stored, so they
        // do not appear in the result.
        return Pair.onePair(new ArrayList<>(), new HashMap<>());
    }

    /**
     * Maps the ids of the scheme's source list entries to their numbers. Source entries of group
     * rows refer to these ids.
     */
    private Map<Long, String> getSrcInfoMap(Long schemeId) {
        Map<Long, String> srcInfoMap = new HashMap<>();
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isbaseentlist", "id,number", new QFilter[] {schemeQf});
        for (DynamicObject obj : query) {
            srcInfoMap.put(obj.getLong("id"), obj.getString("number"));
        }
        return srcInfoMap;
    }

    /**
     * Each target entry adds its default member numbers to the list for its dimension. Type 2 rows
     * with the same dimension add to one list in load order.
     */
    private void getTarDefMapping(Map<String, List<String>> defMap, DynamicObject dimMapping) {
        DynamicObjectCollection dimMappingItem = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        for (DynamicObject item : dimMappingItem) {
            List<String> defList = defMap.computeIfAbsent(item.getString("tagdimension.number"), e -> new ArrayList<>());
            DynamicObjectCollection itemValue = item.getDynamicObjectCollection("isdimmaptargdefval");
            for (DynamicObject itemObj : itemValue) {
                defList.add(itemObj.getString("targetmemnum"));
            }
        }
    }

}
