/*
 * Resolves which integration schemes apply to target dimension members, scenarios, periods, dates
 * and organisations, and manages per-scheme staging tables and replace-import data clearing for
 * the integration engine. Most scheme filters follow one pattern. They query group mappings
 * (bcm_isgroupmap) whose target entries name the member or the "*" wildcard. They then add schemes
 * whose simple dimension mapping inherits from a parent scheme that matches. Last, they add
 * schemes whose dimension mapping (bcm_isdimmap) lists the member as a default target value.
 * Several methods change caller collections in place: the simple-map lookups append the ignore
 * marker and "*" to the member list, and the scenario and date filters clear and refill the scheme
 * ids they are given.
 */
package kd.fi.bcm.business.integration.di.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 *  集成平台公共方法
 *
 */
public class DIIntegrationUtil {

    /**
     * Logger for date parse failures in the period filter and for dropped route tables.
     */
    private static final Log log = LogFactory.getLog(DIIntegrationUtil.class);
    /**
     * Target member number that sends group mappings to the second map of the simple-map lookups
     * instead of the normal result.
     */
    private static final String IGNORE = "IGNORE";
    /**
     * Wildcard target member number; the member lookups here add it next to the specific numbers
     * so mappings to "*" also match.
     */
    private static final String ALL = "*";
    /**
     * 根据维度、方案、更新时删除数据，获取简单映射以及目标默认值映射
     *
     * @param dimId      维度id
     * @param schemeIds  使用方案id
     * @param updTarMems 更新成员
     * @return 简单映射以及目标默认值映射
     */
    public static Pair<Map<String,Set<Long >>, Map<String,Set<Long >>> getSimpleMapAndDefaultTar(Long dimId, Collection<Long> schemeIds, List<String> updTarMems){
        // Delegates to the query-based variant, which reads flattened rows; the given member list
        // gains the ignore marker and "*" as a side effect, so it must be mutable.
        return getSimpleMapAndDefaultTarQuery(dimId, schemeIds, updTarMems);
    }

    /**
     * 继承方案业务处理
     * @param schemeInherit
     * @param tarMembs
     * @param dimId
     * @param addMappings
     * @param isQuery
     */
    private static void handleInherit(Tuple<Long, Long, Long> schemeInherit, List<String> tarMembs, Long dimId,
                                      List<DynamicObject> addMappings, Boolean isQuery) {
        // The parent scheme's simple mapping for the same target dimension; queryOne returns a
        // single row, so only one parent dimension mapping is used even if several match.
        QFilter filter =  new QFilter("scheme", QCP.equals, schemeInherit.p3)
                .and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals, dimId))
                .and("mappedtype", QCP.equals, DimMappTypeEnum.SIMPLE.getCode());
        DynamicObject inHerDimMap = QueryServiceHelper.queryOne("bcm_isdimmap", "id," +
                "scheme",filter.toArray());

        QFBuilder qfb = new QFBuilder();
        // A missing parent mapping, or one with no scheme, leaves addMappings untouched.
        if (inHerDimMap != null && inHerDimMap.getLong("scheme") != 0L) {
            qfb.add("schemeid", QCP.equals, inHerDimMap.getLong("scheme"));
            // tarMembs already holds the ignore marker and "*" added by the caller, so parent
            // wildcard and ignore mappings are inherited too.
            qfb.add("isgrouptargmapentry.tarmembnumber", QCP.in, tarMembs);
            qfb.and("dimmapid", QCP.equals, inHerDimMap.getLong("id"));
            // Rows come back under the parent scheme; the loop below reassigns each to the child
            // scheme (p2) before adding it to the caller's list.
            DynamicObjectCollection groupMaps = QueryServiceHelper.query("bcm_isgroupmap", getSelectField(), qfb.toArray());
            for (DynamicObject groupMap : groupMaps) {
                if (groupMap != null && isQuery) {
                    // Each parent group map row keeps its own target entry and its scheme is replaced
                    // by the inheriting scheme, so its members count toward the child scheme.
                    groupMap.set("schemeid", schemeInherit.p2);
                    addMappings.add(groupMap);
                } else if (groupMap != null) {
                    // In load mode the parent group map is reloaded and its scheme is replaced by the
                    // inheriting scheme, so its members count toward the child scheme.
                    addMappings.add(copyParentGroupMapDyn(groupMap.getLong("id"), schemeInherit.p2,isQuery ));
                }
            }
        }
    }

    /**
     * Load-based counterpart of the query variant: group mappings are loaded as full objects, so
     * each map's target entries are walked as a collection. Returns a pair of maps keyed by target
     * member number: first, schemes with a normal mapping or a default target value for that
     * member; second, schemes whose mappings carry the ignore marker. Appends the ignore marker
     * and "*" to tarMembs.
     */
    public static Pair<Map<String,Set<Long >>, Map<String,Set<Long >>> getSimpleMapAndDefaultTarLoad(Long dimId, Collection<Long> schemeIds, List<String> tarMembs){
        //维度、方案、更新时删除数据，获取简单映射以及目标默认值映射
        Set<Long> scheme = new HashSet<>(schemeIds);
        // Only simple mappings targeting dimId are read, along with their inheritance scheme,
        // which drives the inheritance step below.
        DynamicObjectCollection dimmap = getDimDynamicObjectBySchemeId(scheme, dimId);

        //组织维度对应的映射关系id
        Set<Long> dimmapids = new HashSet<>(8);
        dimmap.forEach(d -> dimmapids.add(d.getLong("id")));

        QFBuilder qfb = new QFBuilder();
        //使用方案和组织维度映射关系
        qfb.add("schemeid", QCP.in, schemeIds);
        qfb.add("dimmapid", QCP.in, dimmapids);
        qfb.add("isgrouptargmapentry.tardimension", QCP.equals, dimId);
        // Added before the group map query so ignore and wildcard mappings are fetched with the
        // requested members; the same extended list is reused for inheritance and default values.
        tarMembs.add(IGNORE);
        tarMembs.add(ALL);
        qfb.add("isgrouptargmapentry.tarmembnumber", QCP.in, tarMembs);

        // A full load is used because the entries are walked as collections and schemeid is read
        // as a referenced object below.
        DynamicObject [] groupMaps = BusinessDataServiceHelper.load("bcm_isgroupmap", getSelectField(), qfb.toArray());

        //处理方案继承业务得到的映射。
        List<DynamicObject> addMappings = new ArrayList<>(8);
        for(DynamicObject dimMap : dimmap){
            //判断是否有继承方案
            if(dimMap.getLong("inheritancescheme") != 0L){
                Tuple<Long, Long, Long> schemeInher = Tuple.create(dimMap.getLong("id"), dimMap.getLong("scheme"), dimMap.getLong("inheritancescheme"));
                //处理继承方案数据。
                handleInherit( schemeInher, tarMembs, dimId, addMappings, false);
            }
        }

        if(addMappings.size() > 0){
            // Load results are a fixed-size array, so inherited maps are appended by building a
            // new array.
            groupMaps = addExtendsMap(addMappings, groupMaps);
        }

        //根据成员编码将集团映射分为 不加载 和 一般映射。
        List<DynamicObject> ignoreDyns = Arrays.stream(groupMaps).filter(d-> d.getDynamicObjectCollection("isgrouptargmapentry").stream().anyMatch(e -> IGNORE.equals(e.getString("tarmembnumber"))))
                .collect(Collectors.toList());
        // The complement of the filter above, so each group map lands in exactly one of the two
        // lists.
        List<DynamicObject> otherDyns = Arrays.stream(groupMaps).filter(d-> d.getDynamicObjectCollection("isgrouptargmapentry").stream().noneMatch(e -> IGNORE.equals(e.getString("tarmembnumber"))))
                .collect(Collectors.toList());

        //成员编码 -> 方案id
        Map<String,Set<Long >> result = new HashMap<>(tarMembs.size());
        otherDyns.forEach(l-> l.getDynamicObjectCollection("isgrouptargmapentry")
                .forEach(e-> {
                    // Accumulates scheme ids per member number; e.g. maps of schemes 7 and 9 both
                    // targeting "A" give "A" -> {7, 9}.
                    Set<Long> schemes = result.getOrDefault(e.getString("tarmembnumber"), new HashSet<>(10));
                    // In load mode schemeid is a reference object, so the id is read from it;
                    // inherited copies carry a loaded scheme object for this reason.
                    schemes.add(l.getDynamicObject("schemeid").getLong("id"));
                    result.put(e.getString("tarmembnumber"), schemes);
                }));

        Map<String,Set<Long >> resultIgnore = new HashMap<>(tarMembs.size());
        ignoreDyns.forEach(l-> l.getDynamicObjectCollection("isgrouptargmapentry")
                .forEach(e-> {
                    // The marker itself is the usual key here, since marker entries are what sent
                    // the map to this side.
                    Set<Long> schemes = resultIgnore.getOrDefault(e.getString("tarmembnumber"), new HashSet<>());
                    schemes.add(l.getDynamicObject("schemeid").getLong("id"));
                    resultIgnore.put(e.getString("tarmembnumber"), schemes);
                }));

        //目标映射默认值 成员编码 -> 方案id
        qfb.clear();
        qfb.add("scheme",QCP.in,schemeIds);
        qfb.add("isdimmaptargentry.tagdimension",QCP.equals,dimId);
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum",QCP.in,tarMembs);

        // Dimension mappings whose default target value list holds one of the member numbers; each
        // default value contributes its mapping's scheme.
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap","id,scheme.id,targetmemnum",qfb.toArray());

        Map<String,Set<Long>> schemes4Defval = new HashMap<>(tarMembs.size());
        Arrays.stream(dimMaps).forEach(l -> l.getDynamicObjectCollection("isdimmaptargentry")
                    .forEach(entry -> entry.getDynamicObjectCollection("isdimmaptargdefval")
                            .forEach(item -> {
                                String tarMem = item.getString("targetmemnum");
                                Set<Long> schemes = schemes4Defval.getOrDefault(tarMem, new HashSet<>(10));
                                schemes.add(l.getLong("scheme.id"));
                                schemes4Defval.put(tarMem, schemes);
                            })));

        // Default-value schemes are merged into the normal result, not the ignore map; e.g. result
        // "A" -> {7} plus default "A" -> {8} gives "A" -> {7, 8}.
        if(schemes4Defval.size() > 0){
            schemes4Defval.forEach((k,v)-> {
                Set<Long > orDefault = result.getOrDefault(k, new HashSet<>(10));
                orDefault.addAll(v);
                result.put(k, orDefault);
            });
        }
        return Pair.onePair(result,resultIgnore);
    }





    /**
     * Returns a new array holding the loaded group maps followed by the inherited ones; the input
     * array is not changed.
     */
    private static DynamicObject[] addExtendsMap( List<DynamicObject> addMappings,  DynamicObject[] groupMaps){
        //继承集团映射
        ArrayList<DynamicObject> arrayList = new ArrayList<>(Arrays.asList(groupMaps));
        arrayList.addAll(addMappings);
        groupMaps = arrayList.toArray(new DynamicObject[arrayList.size()]);
        return groupMaps;
    }
    /**
     * Re-reads one group map by id and points it at the inheriting scheme. Query mode stores the
     * raw id because flattened rows hold schemeid as a long; load mode stores the loaded scheme
     * object, since load-mode readers call getDynamicObject on schemeid.
     */
    private static DynamicObject copyParentGroupMapDyn( Long mapId, Long schemeId,Boolean isQuery) {
        QFBuilder qfbCopy = new QFBuilder();
        qfbCopy.add("id", QCP.equals, mapId);
        DynamicObject parentSchemeCopy;
        if (isQuery) {
            parentSchemeCopy =  QueryServiceHelper.queryOne("bcm_isgroupmap", getSelectField(), qfbCopy.toArray());
            parentSchemeCopy.set("schemeid",schemeId);
        } else {
            parentSchemeCopy = BusinessDataServiceHelper.loadSingle("bcm_isgroupmap", getSelectField(), qfbCopy.toArray());
            parentSchemeCopy.set("schemeid",getScheme(schemeId));
        }
        return parentSchemeCopy;
    }


    /**
     * Loads the full bcm_isscheme object for use as a reference value.
     */
    private static DynamicObject getScheme(Long id){
        return BusinessDataServiceHelper.loadSingle(id,"bcm_isscheme");
    }

    /**
     * Loads the group maps of the given parent schemes that target any of the given member numbers
     * under the given dimension mappings; used by the inheritance check in the scheme filters.
     */
    private static DynamicObject[] getGroupMapDynamicObject(Set<Long> extendsSchemeIds, List<String> tarMembs, Set<Long> dimMapId){
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, extendsSchemeIds);
        qfb.add("isgrouptargmapentry.tarmembnumber", QCP.in, tarMembs);
        qfb.and("dimmapid", QCP.in, dimMapId);
        return BusinessDataServiceHelper.load("bcm_isgroupmap", getSelectField(), qfb.toArray());
    }

    /**
     * Simple mappings of the given schemes whose target entries include the dimension; each row
     * carries the id, its own scheme and its inherited scheme.
     */
    private static DynamicObjectCollection getDimDynamicObjectBySchemeId(Set<Long> schemeIds, Long dimId){
        QFilter filter =  new QFilter("scheme", QCP.in, schemeIds)
                .and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals, dimId))
                .and("mappedtype", QCP.equals, DimMappTypeEnum.SIMPLE.getCode());
        return QueryServiceHelper.query("bcm_isdimmap","id,inheritancescheme,scheme", filter.toArray());
    }

    /**
     * Query-based variant: each row is one target entry of a group map, so each entry is
     * classified on its own number. The return pair and the side effect on tarMembs match the load
     * variant.
     */
    public static Pair<Map<String,Set<Long >>, Map<String,Set<Long >>> getSimpleMapAndDefaultTarQuery(Long dimId, Collection<Long> schemeIds, List<String> tarMembs) {
        //维度、方案、更新时删除数据，获取简单映射以及目标默认值映射
        Set<Long> scheme = new HashSet<>(schemeIds);
        DynamicObjectCollection dimmap = getDimDynamicObjectBySchemeId(scheme, dimId);

        //组织维度对应的映射关系id
        Set<Long> dimmapids = new HashSet<>(8);
        dimmap.forEach(d -> dimmapids.add(d.getLong("id")));
        dimmap.stream().forEach(d -> dimmapids.add(d.getLong("id")));

        QFBuilder qfb = new QFBuilder();
        //使用方案和组织维度映射关系
        qfb.add("schemeid", QCP.in, schemeIds);
        qfb.add("dimmapid", QCP.in, dimmapids);
        qfb.add("isgrouptargmapentry.tardimension", QCP.equals, dimId);
        tarMembs.add(IGNORE);
        tarMembs.add(ALL);
        qfb.add("isgrouptargmapentry.tarmembnumber", QCP.in, tarMembs);

        // Flattened query: a group map with several matching target entries yields several rows,
        // each read through the dotted field name.
        DynamicObjectCollection groupMaps = QueryServiceHelper.query("bcm_isgroupmap", getSelectFieldQuery(), qfb.toArray());

        //处理方案继承业务得到的映射。
        List<DynamicObject> addMappings = new ArrayList<>(8);
        for(DynamicObject dimMap : dimmap){
            //判断是否有继承方案
            if(dimMap.getLong("inheritancescheme") != 0L){
                Tuple<Long, Long, Long> schemeInher = Tuple.create(dimMap.getLong("id"), dimMap.getLong("scheme"), dimMap.getLong("inheritancescheme"));
                //处理继承方案数据。
                handleInherit( schemeInher, tarMembs, dimId, addMappings, true);
            }
        }

        if(addMappings.size() > 0){
            //继承集团映射
            groupMaps.addAll(addMappings);
        }

        //根据成员编码将集团映射分为 不加载 和 一般映射。
        List<DynamicObject> ignoreDyns = groupMaps.stream().filter(d-> IGNORE.equals(d.getString("isgrouptargmapentry.tarmembnumber")))
                .collect(Collectors.toList());
        List<DynamicObject> otherDyns = groupMaps.stream().filter(d-> !IGNORE.equals(d.getString("isgrouptargmapentry.tarmembnumber")))
                .collect(Collectors.toList());

        //成员编码 -> 方案id
        Map<String,Set<Long >> result = new HashMap<>(tarMembs.size());
        otherDyns.forEach(l-> {
            Set<Long> schemes = result.getOrDefault(l.getString("isgrouptargmapentry.tarmembnumber"), new HashSet<>(10));
            // schemeid is a long on query rows, including inherited rows set by handleInherit.
            schemes.add(l.getLong("schemeid"));
            result.put(l.getString("isgrouptargmapentry.tarmembnumber"), schemes);
        });

        Map<String,Set<Long >> resultIgnore = new HashMap<>(tarMembs.size());
        ignoreDyns.forEach(l-> {
            Set<Long> schemes = resultIgnore.getOrDefault(l.getString("isgrouptargmapentry.tarmembnumber"), new HashSet<>());
            schemes.add(l.getLong("schemeid"));
            resultIgnore.put(l.getString("isgrouptargmapentry.tarmembnumber"), schemes);
        });

        //目标映射默认值 成员编码 -> 方案id
        qfb.clear();
        qfb.add("scheme",QCP.in,schemeIds);
        qfb.add("isdimmaptargentry.tagdimension",QCP.equals,dimId);
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum",QCP.in,tarMembs);

        // One row per matching default value entry; the dotted field gives that entry's member
        // number.
        DynamicObjectCollection dimMaps = QueryServiceHelper.query("bcm_isdimmap","id,scheme.id,isdimmaptargentry.isdimmaptargdefval.targetmemnum",qfb.toArray());

        Map<String,Set<Long>> schemes4Defval = new HashMap<>(tarMembs.size());
            dimMaps.stream().forEach(l -> {
                    String tarMem = l.getString("isdimmaptargentry.isdimmaptargdefval.targetmemnum");
                    Set<Long> schemes = schemes4Defval.getOrDefault(tarMem, new HashSet<>(10));
                    schemes.add(l.getLong("scheme.id"));
                    schemes4Defval.put(tarMem, schemes);
                });

        // Same merge as the load variant: default-value schemes extend the normal result per
        // member number.
        if(schemes4Defval.size() > 0){
            schemes4Defval.forEach((k,v)-> {
                Set<Long > orDefault = result.getOrDefault(k, new HashSet<>(10));
                orDefault.addAll(v);
                result.put(k, orDefault);
            });
        }
        return Pair.onePair(result,resultIgnore);
    }

    /**
     * Fields for full group map reads: target entry details plus source entry priority. Also used
     * for the parent rows fetched in handleInherit.
     */
    private static String getSelectField() {
        List<String> fields = new ArrayList<>(30);
        fields.add("id");
        fields.add("schemeid");
        fields.add("dimmapid");
        fields.add("isgrouptargmapentry.tarmember");
        fields.add("isgrouptargmapentry.id");
        fields.add("isgrouptargmapentry.tardimension");
        fields.add("isgrouptargmapentry.tarmembnumber");
        fields.add("isgroupsrcmapentry.priority");
        return String.join(",", fields);
    }

    /**
     * Minimal fields for flattened group map queries; only the member number of each target entry
     * is read.
     */
    private static String getSelectFieldQuery(){
        List<String> fields = new ArrayList<>(30);
        fields.add("id");
        fields.add("schemeid");
        fields.add("dimmapid");
        fields.add("isgrouptargmapentry.tarmembnumber");
        return String.join(",", fields);
    }

    /**
     *  按照场景、期间对使用方案进行过滤
     *
     * @param modelid     模型id
     * @param scenarioNum 场景成员
     * @param periodNum   期间成员
     * @param yearNum     年度成员
     * @param schemeIds   方案id集合
     * @param isOnlyEnable
     */
    public static void filterSchemeByScenarioAndDate(long modelid, String scenarioNum, String periodNum,  String yearNum,  List<Long> schemeIds,  Boolean isOnlyEnable) {
        // 控制场景
        Set<Long > scenarioSchemeIds = filterSchemeByScenePeriod(modelid,scenarioNum, schemeIds);
        // 控制期间
        filterSchemeByDate(modelid, periodNum, yearNum, scenarioSchemeIds, isOnlyEnable);
        // Scenario filtering yields a new set that the date filter narrows in place; the caller's
        // list is then replaced by it, so afterwards schemeIds holds only schemes passing both
        // checks.
        schemeIds.clear();
        schemeIds.addAll(scenarioSchemeIds);
    }


    /**
     * 场景控制数据准入，获取匹配场景的使用方案
     *
     * @param modelid     模型id
     * @param scenarioNum 场景成员
     * @param schemeIds   方案id
     * @return 符合控制的使用方案id
     */
    public static Set<Long> filterSchemeByScenePeriod(long modelid, String scenarioNum,  List<Long> schemeIds) {
        //符合场景期间的方案id
        Set<Long> scenarioSchemeIds = new HashSet<>(16);
        //场景 -> 期间集合
        Map<String, List<String>> sceneperiods = DimensionServiceHelper.getScenePeriodMap(modelid);
        // With no scene-period configuration for the model, the caller's list is emptied and an
        // empty set returned, so no scheme passes.
        if(sceneperiods.size() == 0 ){
            schemeIds.clear();
            return scenarioSchemeIds;
        }
        //获取时间期间编码
        List<String> periods = new ArrayList<>(sceneperiods.getOrDefault(scenarioNum, Collections.emptyList()));
        // A copy of the scenario's periods is extended with "*", leaving the scene-period map as it is.
        periods.add(ALL);
        QFBuilder qfb = new QFBuilder();
        //组织映射关系中的使用方案
        qfb.add("schemeid",QCP.in,schemeIds);
        // A scheme passes when any of its group maps targets one of the scenario's periods or "*".
        qfb.add("isgrouptargmapentry.tarmembnumber",QCP.in,periods);
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_isgroupmap","schemeid.id",qfb.toArray());
        dyns.forEach(dyn -> scenarioSchemeIds.add(dyn.getLong("schemeid.id")));

        //组织映射不匹配时 需要查看是否继承父方案
        Set<Long> absentMappingSchemes = schemeIds.stream().collect(Collectors.toSet());
        // Schemes without a direct match get a second chance through inheritance: they pass if
        // their parent scheme's period mappings match.
        absentMappingSchemes.removeAll(scenarioSchemeIds);
        if(absentMappingSchemes.size() > 0){
            //期间维度id
            Long periodId = MemberReader.getDimensionIdByNum(modelid,"Period");
            scenarioSchemeIds.addAll(addPeriodSchemeIdFromParent(absentMappingSchemes, periods, periodId));
        }

        // Schemes whose period dimension mapping lists one of the periods as a default target
        // value also pass; the result is the union of all three checks.
        Long dimId = MemberReader.getDimensionIdByNum(modelid, DimTypesEnum.PERIOD.getNumber());
        qfb.clear();
        //维度映射关系中的使用方案
        qfb.add("scheme",QCP.in,schemeIds);
        qfb.add("isdimmaptargentry.tagdimension",QCP.equals,dimId);
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum",QCP.in,periods);
        DynamicObjectCollection dimMaps = QueryServiceHelper.query("bcm_isdimmap","id,scheme.id",qfb.toArray());
        dimMaps.forEach(dyn -> scenarioSchemeIds.add(dyn.getLong("scheme.id")));

        return scenarioSchemeIds;
    }

    /**
     * 处理继承方案中的期间业务
     * @param absentMappingSchemes
     * @param periods
     * @param periodId
     * @return
     */
    private static Set<Long> addPeriodSchemeIdFromParent(Set<Long> absentMappingSchemes, List<String> periods, Long periodId) {
        // Simple mappings of the unmatched schemes on the given dimension; only those naming an
        // inheritance scheme are kept.
        DynamicObjectCollection dimMaps = getDimDynamicObjectBySchemeId(absentMappingSchemes, periodId);
        List<Tuple<Long, Long, Long>> tableList = new ArrayList<>(dimMaps.size());
        for(DynamicObject dimMap : dimMaps){
            //判断是否有继承方案
            if(dimMap.getLong("inheritancescheme") != 0L){
                //用一个三位的元组将维度映射id、使用方案id、继承的使用方案id封装起来
                tableList.add(Tuple.create(dimMap.getLong("id"), dimMap.getLong("scheme"), dimMap.getLong("inheritancescheme")));
            }
        }

        Set<Long> extendsSchemeIds = new HashSet<>(8);
        for(Tuple<Long,Long,Long> tuple : tableList){
            extendsSchemeIds.add(tuple.p3);
        }
        // Parent mappings are needed for their ids, which limit the parent group maps to those
        // under the parent's simple mapping for this dimension.
        DynamicObjectCollection parentDimMap = getDimDynamicObjectBySchemeId(extendsSchemeIds, periodId);
        Set<Long> dimMapId = parentDimMap.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] parentGroupMap = getGroupMapDynamicObject(extendsSchemeIds, periods, dimMapId);

        //判断继承方案中的时间期间是否匹配
        Set<Long> needAddScheme = new HashSet<>(8);
        // A child scheme (p2) is added when any loaded parent group map belongs to its parent
        // (p3); e.g. scheme 10 inheriting from 5, with a group map of 5 targeting "*", adds 10.
        for(Tuple<Long,Long,Long> entry : tableList){
            for(DynamicObject pGroupMap : parentGroupMap){
                // schemeid_id is the raw id column of the loaded scheme reference.
                if(entry.p3.equals(pGroupMap.getLong("schemeid_id"))){
                    needAddScheme.add(entry.p2);
                }
            }
        }

        return needAddScheme;
    }

    /**
     * 按会计年度、期间，对使用方案进行有效时间的过滤
     *
     * @param modelid       模型id
     * @param periodNumber  期间编码
     * @param yearNumber    会计年度编码
     * @param schemeIds     使用方案id
     * @param onlyEnable    仅包括启用方案
     */
    public static void filterSchemeByDate(long modelid, String periodNumber, String yearNumber, Set<Long> schemeIds, Boolean onlyEnable) {
        //获取期间的有效期开始时间和到期时间
        QFBuilder qfbPeriod = new QFBuilder();
        // The period member's validity start and end are stored without a year, so the year is
        // prefixed below before parsing.
        qfbPeriod.add("model", QCP.equals, modelid);
        qfbPeriod.add("number", QCP.equals, periodNumber);
        DynamicObject periodDate = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree","effdate, expdate",qfbPeriod.toArray());
        String effdate = periodDate.getString("effdate");
        String expdate =  periodDate.getString("expdate");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");

        // The first two characters of the year number are dropped and the rest prefixed with 年, so
        // the text matches the parse pattern; e.g. remainder "2023" and effdate "01月01日" give
        // "2023年01月01日".
        String yearSub = yearNumber.substring(2);
        effdate = yearSub + "年" + effdate;
        expdate = yearSub + "年" + expdate;
        // 获取期间开始、截止日期
        Date effDate = new Date();
        Date expDate = new Date();
        try {
            effDate = sdf.parse(effdate);
            expDate = sdf.parse(expdate);
        } catch (ParseException e) {
            log.error(e.getMessage());
        }
        List<Long> effectiveSchemeIds = Lists.newArrayList();
        QFBuilder qFBuilder = new QFBuilder();
        qFBuilder.add("id", QCP.in, schemeIds);
        // With onlyEnable, only schemes with status "1" are loaded.
        if (onlyEnable) {
            qFBuilder.add("status", "=", "1");
        }
        // Sorting by number, then version descending, puts the highest version of each scheme
        // number first.
        DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_isscheme","id, number, effectivedate, expiringdate, versionnumber",
                qFBuilder.toArray(),"number asc, versionnumber desc");
        Set<String> numberExist = Sets.newHashSet();
        for (DynamicObject dynamic : dynamics) {
            // 比较方案的生效时间在区间
            Boolean start = dynamic.getDate("effectivedate").after(expDate);
            Boolean end = dynamic.getDate("expiringdate") == null ? false : dynamic.getDate("expiringdate").before(effDate);
            if(start || end){
                continue;
            }
            String number = dynamic.getString("number");
            // Only the first in-window scheme per number is kept, which by the sort is its highest
            // in-window version.
            if(numberExist.add(number)) {
                effectiveSchemeIds.add(dynamic.getLong("id"));
            }
        }
        // The given set is replaced in place, so callers read the result from the set they passed.
        schemeIds.clear();
        schemeIds.addAll(effectiveSchemeIds);
    }

    /**
     * Scenario counterpart of the scene-period filter: group maps on the scenario dimension
     * targeting the scenario or "*", inherited matches through parent schemes, and dimension
     * mappings whose default value equals the scenario.
     */
    public static Set<Long> filterByScenario(String modelNum, List<Long> schemeIds, String scenarioNum) {
        IDNumberTreeNode scenMember = MemberReader.findScenaMemberByNum(modelNum, scenarioNum);
        Set<Long> result = new HashSet<>();
        QFBuilder qfb = new QFBuilder();
        //组织映射关系中的使用方案
        qfb.add("schemeid", QCP.in, schemeIds);
        qfb.add("isgrouptargmapentry.tardimension",QCP.equals,scenMember.getDimId());
        qfb.add("isgrouptargmapentry.tarmembnumber",QCP.in,new String[] {scenarioNum,ALL});
        DynamicObjectCollection singMaps = QueryServiceHelper.query("bcm_isgroupmap", "schemeid.id", qfb.toArray());
        singMaps.forEach(item -> result.add(item.getLong("schemeid.id")));

        //组织映射不匹配时 需要查看是否继承父方案
        Set<Long> absentMappingSchemes = schemeIds.stream().collect(Collectors.toSet());
        absentMappingSchemes.removeAll(result);

        if(absentMappingSchemes.size() > 0){
            //场景维度id
            Long scenceId = scenMember.getDimId();
            List<String> targMember = new ArrayList<>(8);
            targMember.add(scenarioNum);
            targMember.add(ALL);
            // The inheritance helper is reused with the scenario dimension, and the scenario plus
            // "*" as targets.
            result.addAll(addPeriodSchemeIdFromParent(absentMappingSchemes, targMember, scenceId));
        }

        qfb.clear();
        //维度映射关系中的使用方案
        qfb.add("scheme",QCP.in,schemeIds);
        qfb.add("isdimmaptargentry.tagdimension",QCP.equals,scenMember.getDimId());
        // Default values must equal the scenario number exactly; "*" is not accepted here.
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum",QCP.equals,scenarioNum);
        DynamicObjectCollection dimMaps = QueryServiceHelper.query("bcm_isdimmap", "id,scheme.id", qfb.toArray());
        dimMaps.forEach(item -> result.add(item.getLong("scheme.id")));

        return result;
    }

    /**
     * 集成引擎 直连模式 导数据前替换年度期间的不同方案的 清数配置范围
     * @param model  模型
     * @param schemePair 使用方案
     */
    public static String clearDataByImportMode(Pair<Long, String> model, Pair<Long, String> schemePair, List<Map<String,String>> specialDimMembers) {
        // 校验是否存在替换导入的导入方案，存在时返回导入方案id
        Long replaceImportMode = getReplaceImportMode(schemePair.p1);
        // Clearing only happens when the scheme's import mode is replace-import; otherwise nothing
        // is cleared and an empty string is returned.
        if(!Objects.isNull(replaceImportMode)){

            // 通过替换导入的导入方案id在清数范围配置中查询维度成员
            Map<String, Set<String>> dimMembers = setMoreDimMembers(model, replaceImportMode);
            // Each special combination maps a dimension to one member; it becomes a one-element
            // set per dimension, then the configured ranges overwrite any same-named dimensions.
            // E.g. {Entity: E1} plus configured {Account: {A1, A2}} gives {Entity: {E1}, Account:
            // {A1, A2}}.
            specialDimMembers.forEach((map)->{
                Map<String, Set<String>> members = new HashMap<>(16);
                map.forEach((k, v)->{
                    Set<String> mems = new HashSet<>(2);
                    mems.add(v);
                    members.put(k, mems);
                });
                members.putAll(dimMembers);
                // A combination in which any dimension has no members is skipped rather than
                // cleared.
                boolean isHaveEmptyDim = checkHaveEmptyDim(members);
                // 调用清数方法
                if(!isHaveEmptyDim){
                    IntegrationUtil.clearOlapData(model.p2, members);
                }
            });

            // The returned message lists the combinations and the configured ranges as JSON.
            return String.format(ResManager.loadKDString("清数范围中组合为：%1$s ;指定范围为：%2$s", "DIIntegrationUtil_0",
                    "fi-bcm-business", new Object[0]),JSON.toJSONString(specialDimMembers),JSON.toJSONString(dimMembers));
        }
        return "";
    }

    /**
     * Reads the scheme's import mode id and returns it only when that import mode is of the
     * replace-import type; otherwise null.
     */
    public static Long getReplaceImportMode(Long schemeId){
        QFilter qf = new QFilter("id","=", schemeId);
        Long importModeId = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid", qf.toArray()).getLong("importmodeid");
        QFilter qfId = new QFilter("id","=", importModeId);
        QFilter qfMode = new QFilter("importmode","=", ISImpModeEnum.REPLACEIMPORT.getCode());
        return QueryServiceHelper.exists("di_importmode",new QFilter[] {qfId,qfMode})?importModeId:null;

    }
    /**
     * True as soon as any dimension maps to a null or empty set; an empty map gives false.
     */
    private static boolean checkHaveEmptyDim(Map<String, Set<String>> dimMembers) {
        for (Map.Entry<String, Set<String>> entry : dimMembers.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds dimension type -> member numbers from the clear-data configuration of an import mode;
     * returns an empty map when nothing is configured.
     */
    private static Map<String,Set<String>> setMoreDimMembers(Pair<Long, String> model,Long importModeId) {
        /*特殊清数方案*/
        Map<String, Set<String>> dimMembers = new HashMap<>(16);
        QFilter qf = new QFilter("importmode","=", importModeId);
        DynamicObject[] configs = BusinessDataServiceHelper.load(
                "bcm_iscleardataconfig", "dimmemberid,dimtype,membernumber,scope", new QFilter[] {qf});
        if(configs ==null || configs.length == 0){
            return dimMembers;
        }
        Map<String, DynamicObject> dimTypeMap = new HashMap<>();
        DynamicObject dimObj =null;
        Set<String> tempSet = null;
        for (DynamicObject dynamicObject : configs) {
            String dimtype = dynamicObject.getString("dimtype");
            long membId = dynamicObject.getLong("dimmemberid");
            int scope = dynamicObject.getInt("scope");
            String membernumber = dynamicObject.getString("membernumber");
            // Dimension objects are cached per type so each type is resolved once per call.
            dimObj = dimTypeMap.get(dimtype);
            if(dimObj ==null){
                dimObj = IntegrationUtil.getDimPair(model.p1,dimtype);
                dimTypeMap.put(dimtype, dimObj);
            }
            List<Long> membIds = new ArrayList();
            membIds.add(membId);
            // A type that resolves to no dimension aborts the whole build with a business
            // exception.
            if (dimObj==null){
                throw new KDBizException("dimObj is null,dimtype is "+dimtype);
            }
            // getMember reports whether the id was found as a tree member (1) or a defined
            // property value (2); the latter is passed as the custom flag to the range item.
            Pair<Integer, Map<Object, DynamicObject>> member = getMember(dimObj, membIds);
            Set<String> numbers = new HashSet();
            // The range item expands the configured member by its scope, and every matched number
            // is collected.
            new MembRangeItem(dimObj
                    .getString("memberform"), membId, membernumber, RangeEnum
                    .getRangeByVal(scope),  member.p1!= 1,model.p1)
                    .matchItems(c -> numbers.add(c.number));

            // Numbers from several config rows of one type are unioned.
            tempSet = dimMembers.computeIfAbsent(dimtype, k -> new HashSet<>());
             tempSet.addAll(numbers);
        }

        return dimMembers;
    }

    /**
     * Loads the members by id from the dimension's member form, adding a dimension condition for
     * user-defined trees; when none are found it falls back to defined property values of the
     * dimension. The first pair value, 1 or 2, tells which source answered.
     */
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject  dimObj, List<Long> membIds) {
        QFilter qf = new QFilter("id", "in", membIds);
        String memberform = dimObj.getString("memberform");
        Long dimId = dimObj.getLong("id");
        boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(memberform);
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(memberform, "number,name",
                isUserDefine ? new QFilter[] { qf, new QFilter("dimension", "=", dimId) } :qf.toArray());
        if (result.isEmpty()) {
            result = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "number,name,parentid",
                    new QFilter[] { qf, new QFilter("dimension", "=", dimId) });
            return Pair.onePair(2, result);
        }

        return Pair.onePair(1, result);
    }

    /**
     * 按照会计年度、期间+使用方案，为数据准入的目标表进行路由分表
     * @param schemeId
     * @param yearNumber
     * @param periodNumber
     * @return 返回值<是否已经存在数据路由， 暂存表，准入表>
     */
    public static Pair<Boolean, Pair<String, String>> getLevelTable(Long schemeId, String yearNumber, String periodNumber) {
        // Reuses the route for this scheme, year and period when one exists; otherwise proposes
        // new table names without saving a route.
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        QFilter yearNumberQf = new QFilter("year", "=", yearNumber);
        QFilter periodNumberQf = new QFilter("period", "=", periodNumber);
        DynamicObjectCollection query = QueryServiceHelper.query("di_tableroute", "imptable, comptable", new QFilter[]{schemeQf, yearNumberQf, periodNumberQf});
        // 如果查询到已存在数据路由
        if(query.size() > 0){
            // Only the first matching route is used.
            return Pair.onePair(true, Pair.onePair(query.get(0).getString("imptable"), query.get(0).getString("comptable")));
        }
        // 如果不存在数据路由
        DynamicObjectCollection maxorder = QueryServiceHelper.query("di_tableroute", "max(order) as maxorder", new QFilter[]{schemeQf});
        // The next order is the scheme's highest route order plus one; e.g. scheme 42 with highest
        // order 3 gives "t_di_42_4" and "t_di_42_4_cp".
        int max = 1;
        if(maxorder.size() > 0){
            max = maxorder.get(0).getInt("maxorder") + 1;
        }
        return Pair.onePair(false, Pair.onePair("t_di_" + schemeId + "_" + max, "t_di_" + schemeId + "_" + max+ "_cp"));
    }

    /**
     * 清理方案的路由表
     * @param schemeId 方案id
     * 1.删除对应分表 2.删除对应路由
     */
    public static void clearTableRoute(long schemeId){
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        // 查询暂存表和准入表
        DynamicObjectCollection query = QueryServiceHelper.query("di_tableroute", "imptable, comptable", new QFilter[]{schemeQf});
        // The staging and comp tables of every route of the scheme are dropped before the route
        // rows are deleted.
        if(query.size() > 0){
            // 让分表无法再使用
            for(DynamicObject obj : query){
                dropTable(obj.getString("imptable"));
                dropTable(obj.getString("comptable"));
            }
        }
        // Routes are deleted even when none of their tables existed.
        BusinessDataWriter.delete("di_tableroute", new QFilter[]{schemeQf});
    }

    public static Boolean existTableRouteData(Long schemeId) {
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        return QueryServiceHelper.exists("di_tableroute", schemeQf.toArray());
    }

    /** 让分表无法再使用 */
    public static void dropTable(String tableName){
        // Tables that do not exist are skipped, so a second call for the same name does nothing.
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            DB.execute(BCMConstant.DBROUTE, "drop table " + tableName);
            log.warn("DIIntegrationUtil-drop table："+ tableName);
        }
    }

    /**
     * 过滤分配给指定组织的方案
     * @param entityNumber
     */
    public static Set<Long> filterSchemeAssignOrg(Long modelId, List<Long> schmeIds, String entityNumber) {
        Set<Long> newIds = new HashSet<>();
        // Empty input returns an empty set without querying.
        if(schmeIds.size() <= 0) {
            return newIds;
        }
        String selectProperties = "scheme,entity,property,propertyvalue,range";
        DynamicObject[] schemeAssignEntitys =  BusinessDataServiceHelper.load(
                "bcm_isschemeassignentity",selectProperties,
                new QFilter("scheme", "in", schmeIds ).toArray());	
        // A scheme is kept when the target entity lies within any of its assignment ranges; ids go
        // into a set, so several matching rows add it once.
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if(schemeDyn != null) {
                Long mId = 0L;
                String mnumber = null;
                boolean isCustom =false;
                // Rows without an entity use a property value instead, expanded as a custom range;
                // rows with neither are skipped.
                if(entity==null) {
                    isCustom =true;
                    DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                    if(ObjectUtils.isEmpty(propertyvalue)){
                        continue;
                    }
                    mId =propertyvalue.getLong("id");
                    mnumber = propertyvalue.getString("number");
                }else {
                    mId = entity.getLong("id");
                    mnumber = entity.getString("number");
                }
                // The range item expands the assigned member by its range setting against the
                // entity tree, and the scheme matches if any expanded number equals entityNumber.
                MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                        RangeEnum.getRangeByVal(schemeAssign.getInt("range")),  isCustom,modelId);
                rangItem.matchItems(c->{
                    if(StringUtils.equals(entityNumber, c.number)) {
                        newIds.add(schemeDyn.getLong("id"));
                    }
                });				
            }
        }
        return newIds;
    }

    /**
     * 按目标默认值成员编码过滤方案
     * @param number
     * @param schemeIds
     * @return
     */
    public static Set<Long> filterSchemeByDimNumberDef(String number, List<Long> schemeIds) {
        Set<Long> newchemeIds = new HashSet<>(16);
        QFilter schemeQf = new QFilter("scheme", "in", schemeIds);
        DynamicObject[] dimMapping = BusinessDataServiceHelper.load(
                "bcm_isdimmap", "id, number, tagdimension, tagdimtype, srcdimension, srcdimtype, mappedtype, targetmemnum, tagmemb,scheme.id",new QFilter[] {schemeQf});
        for(DynamicObject mapping : dimMapping) {
            // Only mappings of type 2 are scanned; a scheme is added when any default target value
            // of any target entry equals the number.
            if(mapping.getInt("mappedtype") == 2 ) {
                DynamicObjectCollection dimMappingItem = mapping.getDynamicObjectCollection("isdimmaptargentry");
                for(DynamicObject item : dimMappingItem) {
                    DynamicObjectCollection itemValue = item.getDynamicObjectCollection("isdimmaptargdefval");
                    for(DynamicObject itemObj : itemValue) {
                        if(number.equals(itemObj.getString("targetmemnum"))) {
                            newchemeIds.add(mapping.getLong("scheme.id"));
                        }
                    }
                    
                }
            }
        }
        return newchemeIds;
    }
    
    /**
     * 通过维度编码值查询方案
     * @param number
     * @param schemeIds
     * @return
     */
    public static Set<Long> filterSchemeByDimNumber(Long dimensionId, String number, List<Long> schemeIds,String mappedNumber) {
        Set<Long> newchemeIds = new HashSet<>(16);
        QFilter schemeQf = new QFilter("scheme", "in", schemeIds);
        QFilter mappedType =  new QFilter("mappedtype", QCP.equals, DimMappTypeEnum.SIMPLE.getCode());
        // An optional mapping number narrows the simple mappings to that one mapping.
        if(mappedNumber != null)
        {
        	mappedType.and(new QFilter("number",QCP.equals,mappedNumber));
        }
        DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap", "id",new QFilter[] {schemeQf,mappedType});
        List<String> numberList = new ArrayList<>();
        numberList.add(number);
        numberList.add(ALL);
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, schemeIds);
        // Group maps must hang under one of these simple mappings, target the dimension, and
        // target the number or "*".
        List<Long> dimMappingIds = dimMapping.stream().map(e->e.getLong("id")).collect(Collectors.toList());
        qfb.add("dimmapid",QCP.in, dimMappingIds);
       
        qfb.add("isgrouptargmapentry.tardimension",QCP.equals,dimensionId);
        qfb.add("isgrouptargmapentry.tarmembnumber",QCP.in,numberList);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isgroupmap", "schemeid.id", qfb.toArray());
        for(DynamicObject dyn : dyns) {
        	newchemeIds.add(dyn.getLong("schemeid.id"));
        }
        return newchemeIds;
    }

    /**
     * 根据大数据平台返回表名，通过映射表和年期获取真实表名
     * @param table
     * @param year
     * @param period
     * @return
     */
    public static String getExtendsTable(String table, String year, String period) {
        // A sibling table with the "$map" suffix means the data is split by year and period;
        // without it the given table name is returned unchanged.
        if(DB.exitsTable(BCMConstant.DBROUTE, table + "$map"))
        {
        	String sql = "select fkey,findex from "+ table + "$map";
        	DataSet dataSet = DB.queryDataSet(table, BCMConstant.DBROUTE, sql);
        	try {
        	while(dataSet.hasNext())
        	{
        		Row dataRow = dataSet.next();
        		// Keys join year and period with "#"; e.g. year Y and period P match fkey "Y#P",
        		// and a findex of 3 yields the table name followed by "$3".
        		if(dataRow.getString("fkey").equals(year+"#"+period))
        		{
        			return table + "$"+dataRow.getInteger("findex");
        		}
        	}
        	// Reaching here means no row matched, which is raised as a business error; the dataset
        	// is closed either way.
        	throw new KDBizException(ResManager.loadKDString("当前财年期间未找到对应数据表。", "DIIntegrationUtil_1", "fi-bcm-business", new Object[0]));
        	} finally {
        		dataSet.close();
        	}
        }
        return table;
    }

    public static Boolean getSpecialMappingStatus(Long schemeId) {
        // A missing scheme yields FALSE without reading the flag.
        if(!QueryServiceHelper.exists("bcm_isscheme", schemeId))
        {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("id", QCP.equals, schemeId);
        return QueryServiceHelper.queryOne("bcm_isscheme", "specialmappingable", filter.toArray()).getBoolean("specialmappingable");
    }

    /**
     * Builds one filter operator mapped to a comma-joined list of source member numbers; the
     * operator comes from the first member's scope only, and the list must be non-empty. E.g.
     * scope EQUALS with "A" and "B" gives {"in": "A,B"}.
     */
    public static Map<String, String> getSrcNumber(List<DynamicObject> members) {
        int scope = members.get(0).getInt("scope");
        StringBuilder sb = new StringBuilder();
        Map<String,String> result = new HashMap<>(16);
        String key = null;
        switch(MapScopeEnum.getEnumByindex(scope)) {
            case EQUALS:
            case INCLUDE:
                key = "in";
                break;
            case RANGE:
                key = "between";
                break;
            case LIKE:
                key = "like";
                break;
            case NOT_EQUALS:
            case NOT_INCLUDE:
                key = "notin";
                break;
            case NOT_RANGE:
                key = "notbetween";
                break;
            case NOT_LIKE:
                key = "notlike";
                break;

            // Any other scope leaves the key null, so the map gets a null key.
            default:
                break;
        }
        members.forEach(m->sb.append(m.getString("srcmembnumber")).append(","));
        // Removes the trailing comma after the last number.
        sb.deleteCharAt(sb.length()-1);
        result.put(key, sb.toString());
        return result;
    }

    /**
     * 获取当前用户无权限的使用方案id集合
     * @param modelId
     * @return
     */
    public static List<Long> getCurrentUserNoPermDIScheme(Long modelId) {
        // Users with root permission on the model get a list holding only 0.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (adminUserBol) {
            return Collections.singletonList(0L);
        }
        List<Long> ids = PermClassEntityHelper.getPermissionMap(
                "bcm_isscheme",
                String.valueOf(modelId), RequestContext.get().getUserId()).get(DataTypeEnum.NO.getIndex());
        // An empty or missing no-permission list is also reported as the single id 0, so this
        // method never returns an empty list.
        return CollectionUtils.isEmpty(ids)
                ? Collections.singletonList(0L)
                : ids;
    }



    /**
     * 获取模型有编辑权限的使用方案id集合
     * @param modelId
     * @return
     */
    public static List<Long> getCurrentUserWritePermScheme(Long modelId) {
        // No root-permission shortcut here; the write list comes straight from the permission map,
        // with 0 standing in when it is empty.
        List<Long> ids = PermClassEntityHelper.getPermissionMap(
                        "bcm_isscheme",
                        String.valueOf(modelId),  RequestContext.get().getUserId()).get(DataTypeEnum.WRITEIN.getIndex());
        return CollectionUtils.isEmpty(ids)
                ? Collections.singletonList(0L)
                : ids;
    }


    /**
     * 获取当前用户有读取权限但状态为禁用的使用方案，以及无权限的使用方案id集合
     * @param modelId
     * @return
     */
    public static List<Long> getCurrentUserReadAndNoPermAndDisableScheme(Long modelId) {
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (adminUserBol) {
            return Collections.singletonList(0L);
        }
        // For non-root users the read list may itself be the 0 placeholder; its disabled schemes
        // (status "0") are joined with the no-permission ids.
        List<Long> ids = getCurrentUserReadPermScheme(modelId);
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("status","in","0");
        List<Long> readAndDisablePermScheme =  QueryServiceHelper.query("bcm_isscheme", "id", filter.toArray()).stream().map(scheme -> scheme.getLong("id")).collect(Collectors.toList());
        readAndDisablePermScheme.addAll(getCurrentUserNoPermDIScheme(modelId));
        return CollectionUtils.isEmpty(readAndDisablePermScheme)
                ? Collections.singletonList(0L)
                : readAndDisablePermScheme;
    }

    /**
     * 获取模型有读取权限的使用方案id集合
     * @param modelId
     * @return
     */
    public static List<Long> getCurrentUserReadPermScheme(Long modelId) {
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (adminUserBol) {
            return Collections.singletonList(0L);
        }
        List<Long> ids = PermClassEntityHelper.getPermissionMap(
                        "bcm_isscheme",
                        String.valueOf(modelId),  RequestContext.get().getUserId()).get(DataTypeEnum.READ.getIndex());
        return CollectionUtils.isEmpty(ids)
                ? Collections.singletonList(0L)
                : ids;
    }

    /**
     * 判断使用方案是否有编辑权限
     * @param schemeId
     * @param modelId
     * @return true表示有权限
     */
    public static boolean isWriteSchemePerm(long schemeId,long modelId){
        // Checks run in order: no permission-class range for the scheme means open edit access;
        // then root users; then the user's write list.
        QFBuilder range = new QFBuilder("entityid","in",schemeId);
        range.and("model","=",modelId);
        if(!QueryServiceHelper.exists("bcm_permclass_entity", range.toArray())){
            //如果没有权限类授权范围，表示所有人都有该使用方案的编辑权限
            return true;
        }
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (adminUserBol) {
            return true;
        }
        List<Long> writePrem =  getCurrentUserWritePermScheme(modelId);
        if(writePrem.contains(schemeId)){
            return true;
        }
        return false;
    }

    /**
     * 获取基础实体方案对应number
     */
    public static String getBaseEntListNumberById(long id) {
        // Returns the number of a base entity list record looked up by id.
        QFilter filter = new QFilter("id","=",id);
        return QueryServiceHelper.queryOne("bcm_isbaseentlist", "number", filter.toArray()).getString("number");
    }

}
