/*
 * Computes which report templates and template catalogs a user may see in a model, and turns that
 * into query filters, id lists and catalog trees. For users without manager or root permission,
 * template ids marked NO in PermClassCache are excluded. Catalogs marked NO are first widened to
 * all their descendant catalogs and then hide the templates in them. When the model's
 * permission-cross parameter is on, visibility comes from getCatalogToTemplateMap, where templates
 * in hidden catalogs survive only with a READ or WRITEIN grant; otherwise plain not-in filters are
 * used. Tree builders collect node maps and finish through commonAction, which writes TREELIST to
 * the page cache.
 */
package kd.fi.bcm.business.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.common.TemplateConstant;

import org.apache.commons.collections.CollectionUtils;

public class TemplatePermCrossUtil {

    /**
     * Row and node-map keys shared by the queries and tree builders below; they are public,
     * non-final copies of the TemplateConstant values.
     */
    public static String ID = TemplateConstant.ID;
    public static String NUMBER = TemplateConstant.NUMBER;
    public static String NAME = TemplateConstant.NAME;
    /**
     * Keys under which callers pass the model, year and period control ids in f7IdMap to
     * getTemplateQFilterForReportList.
     */
    private static final String modelf7id = "modelf7id";
    private static final String yearf7id = "yearf7id";
    private static final String periodf7id = "periodf7id";

    /**
     * 报表模板列表查询过滤获取
     *
     * @param guideFilter
     * @param rTempIds    当前可见的报表模板
     * @param f7IdMap     页面上3个f7 控件的id
     * @return
     */
    public static QFilter getTemplateQFilterForReportList(QFilter guideFilter, Set<Long> rTempIds,
            HashMap<String, Long> f7IdMap) {
        Set<Long> ids = new HashSet<>(16);
        // Despite its name this maps template id to template number; the number is what ties a
        // template to the version chosen for it below.
        Map<Long, String> numberToIdMap = new HashMap<>(16);
        QueryServiceHelper.query("bcm_templateentity", "id,number", guideFilter.toArray()).forEach(e -> {
            String s = numberToIdMap.put(e.getLong("id"), e.getString("number"));  //收集所有的模板id,后面版本化处理需要使用
        });
        // ids becomes the live key set of that map, so it holds every template id the guide filter
        // matched.
        ids = numberToIdMap.keySet();
        // No template matched: the filter is narrowed to 1 = 0 so the list shows nothing, and
        // rTempIds is left as it was.
        if (ids.isEmpty()) {
            guideFilter.and(getFalsefilter());
            return guideFilter;
        }
        // Returns, per template id, the id of the version valid for the selected model, year and
        // period; ids with no entry are handled below as templates without versioning.
        Map<Long, Long> rightTplIdByVersioned = TemplateUtil
                .getRightTplIdByVersioned(f7IdMap.get(modelf7id), f7IdMap.get(yearf7id), f7IdMap.get(periodf7id), ids, true);
        // 收集版本化后的模板number ，主要用来后面判断当前版本下没有开启多版本的模板可见，另外当前版本下有开启多版本的模板，取版本化后对应看模板可见
        Set<String> numbers = new HashSet<>(16);
        // Numbers of the resolved versions; a template whose number appears here is versioned and
        // may only be shown through its resolved id.
        rightTplIdByVersioned.forEach((k, v) -> {
            numbers.add(numberToIdMap.get(v));
        });
        // Example: ids 1 and 2 share number T and the map holds 2→2, so numbers is {T}; id 1 has
        // no entry and is skipped because T is taken, id 2 is added, and an unversioned id 3 with
        // number U is added as is.
        ids.forEach(id -> {
            Long trueId = rightTplIdByVersioned.get(id);
            if (trueId == null) {
                if (numberToIdMap.get(id) != null && !numbers.contains(numberToIdMap.get(id))) { //一定要保证模板number 不在开启多版本的模板之中，否则表示该id模板已经被开启多版本，此处需要放弃
                    rTempIds.add(id);  //检查属于当前版本下不需要版本化的模板会在里面
                }
            } else {
                rTempIds.add(trueId);
            }
        });
        // On this path the filter comes back unchanged; the visible set reaches the caller through
        // rTempIds.
        return guideFilter;
    }

    /**
     * 获取模型下所有模板目录
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getCatalogDyos(long modelId) {
        // Memoized in ThreadCache per model id, so repeated calls within a thread reuse one query
        // of that model's catalogs, ordered by sequence and filtered by getTemplateCatalogFilter.
        return (DynamicObjectCollection) ThreadCache.get("getCatalogDyos_" + modelId, () -> {
            return QueryServiceHelper.query("bcm_templatecatalog", "id,name,number,parent,isleaf",
                    getTemplateCatalogFilter(modelId).toArray(), "sequence");
        });
    }

    /**
     * @param pageCache
     * @param modelId
     * @param treeNode
     * @param tempCatalogIds
     * @Description 获取表单模板树TREE
     */
    public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode treeNode, Collection<Long> tempCatalogIds) {
        DynamicObjectCollection objects = getCatalogDyos(modelId);
        List<Map<String, String>> treeList = new ArrayList<>(16);
        // The focus node is cleared first so a tree with no visible catalog keeps no stale focus
        // id.
        pageCache.remove(TemplateConstant.FOCUSNODEID);
        String headid = "";
        if (CollectionUtils.isNotEmpty(objects)) {
            List<Long> noCatalogPermIds = new ArrayList<>(16);//非法的模板维度集合
            // Both permission entries are dropped so getCatalogToTemplateMap, which loads template
            // permissions only when none are cached, reads them afresh for the current user.
            PermClassCache.removePermissionCache(pageCache, "bcm_templateentity");
            PermClassCache.removePermissionCache(pageCache, "bcm_templatecatalog"); // 后面有分目录权限取模板使用
            //用来存储目录和模板关系
            Map<Long, List<DynamicObject>> map = getCatalogToTemplateMap(pageCache, modelId, true, false, noCatalogPermIds);
            Set<Long> cataLogIds = getCataLogSet(objects, noCatalogPermIds, map);
            // An optional caller-given set narrows the visible catalogs further; null means no
            // extra limit.
            if (tempCatalogIds != null) {
                cataLogIds.retainAll(tempCatalogIds);
            }
            if (cataLogIds.isEmpty()) {
            } else {
                for (DynamicObject task : objects) {
                    long id = task.getLong(ID);
                    if (cataLogIds.contains(id)) {
                        treeList.add(getSingeleCataLogMap(task));
                        // A catalog whose parent equals ROOT_ID becomes the tree's head and focus
                        // node; if several match, the last one in sequence order wins.
                        if (TemplateConstant.ROOT_ID.equals(task.get(TemplateConstant.PARENT).toString())) {
                            headid = task.get(ID).toString();
                            treeNode.setId(headid);
                            pageCache.put(TemplateConstant.FOCUSNODEID, headid);
                            pageCache.put(TemplateConstant.HEADNODEID, headid);
                        }
                    }
                }
            }
        }
        // Runs even when nothing is visible, so the page cache always gets a TREELIST, possibly an
        // empty one.
        commonAction(pageCache, treeNode, headid, treeList);
    }

    /**
     * 将无权限目录的子目录一并加入无权限目录集合
     */
    public static void appendSonCatalog(List<Long> noCatalogPermIds, DynamicObjectCollection objects) {
        if (noCatalogPermIds.isEmpty() || objects.isEmpty()) {
            return;
        }
        Set<Long> idSet = noCatalogPermIds.stream().collect(Collectors.toSet());
        // Maps each parent id to its child catalog ids; top-level catalogs collect under parent 0.
        Map<Long, List<Long>> parentCataLogMap = new HashMap<>(objects.size());
        objects.stream().forEach(e -> {
            long id = e.getLong(TemplateConstant.PARENT);  // 0 -ROOT
            parentCataLogMap.computeIfAbsent(id, k -> new ArrayList<>(16)).add(e.getLong(ID));
        });
        appendSonCatalog(idSet, parentCataLogMap);
        idSet.addAll(noCatalogPermIds);
        noCatalogPermIds.clear();
        noCatalogPermIds.addAll(idSet.stream().collect(Collectors.toList()));
    }

    /**
     * Walks every parent entry; when the parent is already hidden, its children are added and
     * their subtrees followed, which also covers parents the loop reaches before they were added.
     */
    private static void appendSonCatalog(Set<Long> idSet, Map<Long, List<Long>> parentCataLogMap) {
        if (idSet.isEmpty() || parentCataLogMap.isEmpty()) {
            return;
        }
        parentCataLogMap.forEach((k, v) -> {
            if (idSet.contains(k)) {
                idSet.addAll(v);
                appendSonForCatalog(idSet, parentCataLogMap, v);
            }
        });
    }

    /**
     * Depth-first descent through the parent map; it stops at a child list that is already fully
     * in the set, which ends the walk on subtrees already visited.
     */
    private static void appendSonForCatalog(Set<Long> idSet, Map<Long, List<Long>> parentCataLogMap, Collection<Long> sons) {
        sons.forEach(id -> {
            if (CollectionUtils.isNotEmpty(parentCataLogMap.get(id))) {
                List<Long> list = parentCataLogMap.get(id);
                if (!idSet.containsAll(list)) {
                    idSet.addAll(list);
                    appendSonForCatalog(idSet, parentCataLogMap, list);
                }
            }
        });
    }

    /**
     * Returns the ids of catalogs to show. Every catalog is shown when none is hidden. Otherwise
     * it shows each permitted catalog and each hidden catalog that still holds visible templates,
     * each together with its ancestors so it keeps a path to the root.
     */
    private static Set<Long> getCataLogSet(DynamicObjectCollection objects, List<Long> noCatalogPermIds,
            Map<Long, List<DynamicObject>> map) {
        Set<Long> cataLogIds = new HashSet<>(16);
        if (objects.isEmpty()) {
        } else {
            if (noCatalogPermIds.isEmpty()) {   //没有无权限目录时全部目录可见
                objects.forEach(e -> cataLogIds.add(e.getLong(ID)));
            } else {
                Map<Long, DynamicObject> cataLogMap =
                        objects.stream().collect(Collectors.toMap(e -> e.getLong(ID), e -> e));
                for (DynamicObject task : objects) {
                    //无权限目录且目录下没有可见模板时跳过
                    if (noCatalogPermIds.contains(task.getLong(ID)) && map.get(task.getLong(ID)) == null) {
                        // A hidden catalog is skipped when filterMap left no templates under it; a
                        // null entry means none survived.
                        continue;
                    }
                    // add returns false when the catalog was already added as an earlier catalog's
                    // ancestor, in which case its own ancestors are present too.
                    if (!cataLogIds.add(task.getLong(ID))) {
                        continue;
                    }
                    addSingleNoPermParentCatalog(cataLogMap, cataLogIds, task);
                }
            }
        }
        return cataLogIds;
    }

    /**
     * Adds the chain of ancestors of dyo. It stops at parent 0, at a parent already in the set, or
     * at a parent not in map. Each ancestor is removed from map as it is added, so it is walked
     * once. Example: visible catalog 12 under 11 under 10, whose parent is 0, adds 11 and then 10.
     */
    private static void addSingleNoPermParentCatalog(Map<Long, DynamicObject> map, Set<Long> cataLogIds, DynamicObject dyo) {
        long parentId = dyo.getLong(TemplateConstant.PARENT);
        if (parentId == 0 || cataLogIds.contains(parentId) || map.get(parentId) == null) {
            //排除根节点
            return;
        }
        DynamicObject parent = map.remove(parentId);
        cataLogIds.add(parent.getLong(ID));
        addSingleNoPermParentCatalog(map, cataLogIds, parent);
    }

    /**
     * Builds the string node map that the tree builders append to treeList: id, number, name and
     * parent id.
     */
    public static Map<String, String> getSingeleCataLogMap(DynamicObject task) {
        Map<String, String> memberMap = new HashMap<>(16);
        memberMap.put(ID, task.get(ID).toString());
        memberMap.put(NUMBER, (String) task.get(NUMBER));
        memberMap.put(NAME, (String) task.get(NAME));
        memberMap.put(TemplateConstant.PARENTID, task.get(TemplateConstant.PARENT).toString());
        return memberMap;
    }

    /**
     * For each hidden catalog, keeps only the templates in hasPermIds (READ or WRITEIN grants) and
     * removes the catalog key when none is left, so later code can treat a missing key as an empty
     * catalog.
     */
    private static void filterMap(Map<Long, List<DynamicObject>> map, List<Long> noCatalogPermIds, List<Long> hasPermIds) {
        if (!noCatalogPermIds.isEmpty()) {
            //过滤非法目录下面的有权限的模板
            noCatalogPermIds.forEach(id -> {
                if (map.get(id) != null) {
                    List<DynamicObject> list =
                            map.get(id).stream().filter(e -> hasPermIds.contains(e.getLong(ID))).collect(Collectors.toList());
                    if (list.isEmpty()) {
                        map.remove(id);
                    } else {
                        map.put(id, list);
                    }
                }
            });
        }
    }

    /**
     * Groups template rows by catalog id, keeping query order in a LinkedHashMap; a row with
     * catalog id 0 goes under headId, which is itself 0 when no root catalog exists.
     */
    private static Map<Long, List<DynamicObject>> getTemplateCataLogMap(DynamicObjectCollection dynamicObjects, long headId) {
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>(16);
        if (dynamicObjects.isEmpty()) {
        } else {
            //按目录归集模板，没有目录的模板归到根目录
            dynamicObjects.forEach(e -> {
                long catalogId = headId;
                if (e.getLong("templatecatalog.id") != 0) {
                    catalogId = e.getLong("templatecatalog.id");
                }
                map.computeIfAbsent(catalogId, k -> new ArrayList<>(16)).add(e);
            });
        }
        return map;
    }

    /**
     * Limits catalogs to the model and to the catalog types given by TemplateCatalogTypeEnum.
     */
    public static QFilter getTemplateCatalogFilter(Long modelId) {
        return new QFilter("model", "=", modelId).and(TemplateCatalogTypeEnum.getTemplateCalcogFilter());
    }

    /**
     * Always limits to the model and the common template types. When not called from the template
     * side it also requires enabled status, and when also not a query it requires WEAVE usage.
     * Example: isFromTemplate true ignores isQuery and adds neither condition.
     */
    public static QFilter getCommonTemplateQfilter(boolean isQuery, Long modelId, boolean isFromTemplate) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        if (!isFromTemplate) {
            qFilter.and("status", "=", TemplateModel.TplStatus.ENABLE.getStatuValue());
            if (!isQuery) {
                qFilter.and("usage", "=", TemplateModel.UsageEnum.WEAVE.getStatuValue());
            }
        }
        return qFilter;
    }

    /**
     * Builds a tree from any catalog-like entity under the given filter, skipping ids marked NO
     * for users who are not model managers. With rootNodeId in extParam, the node with that id
     * becomes head and lends its name to the tree node. Without it, the first node whose parent is
     * ROOT_ID becomes head; headid is then no longer empty, so later nodes are only compared to
     * it.
     */
    public static void buildOldTemplateTree(IPageCache pageCache, long modelId, TreeNode templatecatalog, String algoKey,
            String entityName, String selectFields, QFilter ftype, Map<String, Object> extParam) {
        String modelID = Long.toString(modelId);
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter[] filters = {fmodelid, ftype};
        String orderBys = "sequence";
        String headid = (String) extParam.getOrDefault("rootNodeId", "");
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        pageCache.remove(TemplateConstant.FOCUSNODEID);
        List<Map<String, String>> treeList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(dcs)) {
            boolean adminUserBol = MemberPermHelper.isModelManager(modelId);
            List<Long> noPerms = new ArrayList<>(16);
            if (!adminUserBol) {
                // Permissions are loaded into the page cache here and stay there after the tree is
                // built.
                PermClassCache.cacheNewPermission(pageCache, entityName, modelID);
                noPerms = PermClassCache.getPermissionMap(pageCache, entityName, DataTypeEnum.NO);
            }
            for (DynamicObject task : dcs) {
                if (!adminUserBol) {
                    if (noPerms.contains(task.getLong(ID))) {
                        continue;
                    }
                }
                treeList.add(getSingeleCataLogMap(task));
                if (StringUtils.isNotEmpty(headid)) {
                    if (headid.equals(task.getString("id"))) {
                        headid = task.get(ID).toString();
                        templatecatalog.setId(headid);
                        templatecatalog.setText(task.getString(NAME));
                        pageCache.put(TemplateConstant.FOCUSNODEID, headid);
                        pageCache.put(TemplateConstant.HEADNODEID, headid);
                    }
                } else if (TemplateConstant.ROOT_ID.equals(task.get(TemplateConstant.PARENT).toString())) {
                    headid = task.get(ID).toString();
                    templatecatalog.setId(headid);
                    pageCache.put(TemplateConstant.FOCUSNODEID, headid);
                    pageCache.put(TemplateConstant.HEADNODEID, headid);
                }
            }
        }
        commonAction(pageCache, templatecatalog, headid, treeList);
    }

    /**
     * 构建调整分录分类目录树
     *
     * @param pageCache
     * @param modelId
     * @param templatecatalog
     */
    public static void buildAdjustCalogTree(IPageCache pageCache, long modelId, TreeNode templatecatalog) {
        // Reads the adjustment-type catalogs plus the catalog whose parent id is 0, which serves
        // as the tree's root node.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "")
                .or("parent.id", "=", 0));
        DynamicObjectCollection dcs =
                QueryServiceHelper.query("buildAdjustCalogTree",
                        "bcm_templatecatalog",
                        "id,name,number,parent,catalogtype",
                        new QFilter[] {qFilter}, "sequence");
        List<Map<String, String>> treeList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(dcs)) {
            // p2TreeDyMap maps parent id to child ids in sequence order and pk2DyMap maps id to
            // row; together they let dealNoPermTreeNode walk the tree from the virtual parent 0.
            Map<Long, List<Long>> p2TreeDyMap = new LinkedHashMap<>(16);
            Map<Long, DynamicObject> pk2DyMap = new LinkedHashMap<>(dcs.size());
            Set<Long> noPerms = MemberPermHelper.isModelManager(modelId) ?
                    Collections.emptySet() :
                    PermClassCache.getPermClassIds(modelId, "bcm_templatecatalog", DataTypeEnum.NO);
            for (DynamicObject calDy : dcs) {
                p2TreeDyMap.computeIfAbsent(calDy.getLong("parent"), a -> Lists.newArrayList())
                        .add(calDy.getLong("id"));
                pk2DyMap.put(calDy.getLong("id"), calDy);
                // The row with parent 0 gives the tree node its id and the localized
                // adjustment-category label.
                if (calDy.getLong("parent") == 0) {
                    templatecatalog.setId(calDy.getString("id"));
                    templatecatalog.setText(ResManager.loadKDString("分录分类", "RptAdjustdListPlugin_127",
                            "fi-bcm-formplugin", new Object[0]));
                }
            }
            dealNoPermTreeNode(0L, p2TreeDyMap, noPerms, pk2DyMap, treeList);
        }
        // Focus is set to whatever id the node carries, even when the query returned nothing.
        pageCache.put(TemplateConstant.FOCUSNODEID, templatecatalog.getId());
        commonAction(pageCache, templatecatalog, templatecatalog.getId(), treeList);
    }

    /**
     * Post-order pruning walk from pId. Children are handled first, and pruned ones are removed
     * from p2TreeDyMap's lists. pId is dropped only if it is in noPerms and no child survived, so
     * a hidden catalog stays as the path to a visible one. Surviving real nodes are appended child
     * before parent; pId 0 has no row and adds nothing. Example: root 1, hidden 2 under it,
     * visible 3 under 2: all are kept; if 3 were hidden too, 3 and 2 would be dropped.
     */
    private static boolean dealNoPermTreeNode(long pId, Map<Long, List<Long>> p2TreeDyMap, Set<Long> noPerms,
            Map<Long, DynamicObject> pk2DyMap, List<Map<String, String>> treeList) {
        List<Long> childList = p2TreeDyMap.get(pId);
        if (!CollectionUtil.isEmpty(childList)) {
            childList.removeIf(childPk -> !dealNoPermTreeNode(childPk, p2TreeDyMap, noPerms, pk2DyMap, treeList));
        }
        if (CollectionUtil.isEmpty(childList) && noPerms.contains(pId)) {
            return false;
        }
        if (pk2DyMap.containsKey(pId)) {
            treeList.add(getSingeleCataLogMap(pk2DyMap.get(pId)));
        }
        return true;
    }

    /**
     * Shared finish for the tree builders: clears the root's parent id, stores treeList as JSON
     * under TREELIST, then passes the list and head id to BCMTreeUtils.setEntryNode and expands
     * every node.
     */
    private static void commonAction(IPageCache pageCache, TreeNode templatecatalog, String headid,
            List<Map<String, String>> treeList) {
        //把根节点的父id，设为空
        templatecatalog.setParentid("");

        pageCache.put(TemplateConstant.TREELIST, SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(templatecatalog);
    }

    /**
     * 模板文件权限处理
     *
     * @param modelId
     * @param qFilter1
     */
    public static void dealTemplatePermClassFilter(long modelId, QFilter qFilter1, boolean isMyTemplate) {
        // Model managers get the filter unchanged.
        if (MemberPermHelper.isModelManager(modelId)) {
            return;
        }
        boolean param = ConfigServiceHelper.getBoolParam(modelId,
                ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber());
        // With permission cross on, the filter becomes an in-list from
        // getTempPCFilterByUserPermCross, where hidden catalogs still pass explicitly granted
        // templates.
        if (param) {
            qFilter1.and(getTempPCFilterByUserPermCross(modelId, isMyTemplate));
        } else {
            // 获取没有权限的模板文件
            NoPluginCache pageCache = new NoPluginCache();
            PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", Long.toString(modelId));
            List<Long> noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            if (CollectionUtils.isNotEmpty(noPermIds)) {
                // With isMyTemplate the filter targets rows that refer to a template through
                // template.id rather than template rows themselves.
                qFilter1.and(isMyTemplate ? "template.id" : ID, "not in", noPermIds);
            }

            // 获取权限配置不合法的目录
            PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId));
            List<Long> noCatalogPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog", DataTypeEnum.NO);
            if (!noCatalogPermIds.isEmpty()) {
                // Hidden catalogs are widened to their descendants first; every template in them
                // is then excluded, with no READ or WRITEIN exception.
                appendSonCatalog(noCatalogPermIds, getCatalogDyos(modelId));
                qFilter1.and("templatecatalog", "not in", noCatalogPermIds);
            }
        }
    }

    /**
     * Returns an in-filter over every template id left in the catalog-to-template map, or the 1 =
     * 0 filter when the map is empty; the fresh NoPluginCache holds no entry, so permissions are
     * loaded for the current user.
     */
    public static QFilter getTempPCFilterByUserPermCross(long modelId, boolean isMyTemplate) {
        NoPluginCache pageCache = new NoPluginCache();
        Map<Long, List<DynamicObject>> catalogToTemplateMap = getCatalogToTemplateMap(pageCache, modelId, true,
                false, new ArrayList<>(16));
        if (catalogToTemplateMap.isEmpty()) {
            return getFalsefilter();
        }
        Set<Long> idSet = new HashSet<>(16);
        catalogToTemplateMap.values().forEach(list -> {
            if (CollectionUtils.isNotEmpty(list)) {
                list.stream().forEach(e -> idSet.add(e.getLong(ID)));
            }
        });
        return new QFilter(isMyTemplate ? "template.id" : ID, "in", idSet);
    }

    /**
     * Same as the full overload, for the current request user.
     */
    public static Map<Long, List<DynamicObject>> getCatalogToTemplateMap(IPageCache pageCache, long modelId,
            boolean isFromTemplate, boolean isQuery, List<Long> noCatalogPermIds) {
        return getCatalogToTemplateMap(pageCache, modelId, isFromTemplate, isQuery, noCatalogPermIds,
                RequestContext.get().getCurrUserId());
    }

    /**
     * 根据管理目录分管理员权限获取目录-模板关系
     *
     * @param pageCache
     * @param modelId
     * @param userId    用户
     * @return
     */
    public static Map<Long, List<DynamicObject>> getCatalogToTemplateMap(IPageCache pageCache, long modelId,
            boolean isFromTemplate, boolean isQuery, List<Long> noCatalogPermIds, long userId) {
        // Core of the permission-cross rule; users with root permission on the model get every
        // matching template grouped by catalog. For others, NO templates are excluded in the query
        // and READ and WRITEIN ids are collected. The user's NO catalogs are appended to
        // noCatalogPermIds, an out-parameter callers read afterwards. After grouping, those
        // catalogs are widened to descendants and filterMap keeps only granted templates in them.
        // Example: catalog 10 is NO with child 11; in 11, READ template 5 stays and ungranted
        // template 6 is dropped.
        QFilter qfilter = getCommonTemplateQfilter(isQuery, modelId, isFromTemplate);
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(userId, Long.toString(modelId));
        List<Long> noPermIds = new ArrayList<>(16);
        List<Long> hasPermIds = new ArrayList<>(16);
        if (!adminUserBol) {
            // Template permissions are loaded only when pageCache lacks them, so an entry the
            // caller already cached is reused; buildTemplateTree clears it first to force a
            // reload.
            if (!PermClassCache.isExistsPermClassCache(pageCache, "bcm_templateentity")) { // 用来解决查询其他用户权限
                PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", String.valueOf(modelId),
                        String.valueOf(userId));
            }
            //添加模板文件权限处理
            noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            qfilter.and(ID, "not in", noPermIds);
            hasPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.READ);
            hasPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.WRITEIN));
            // Catalog permissions, unlike template ones, are reloaded on every call.
            PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId),
                    String.valueOf(userId));
            noCatalogPermIds
                    .addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog", DataTypeEnum.NO));
        }
        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("bcm_templateentity", "id,number,group,versionnumber,name,templatecatalog.id",
                        new QFilter[] {qfilter}, TemplateUtil.getListEntryOrderBy(true));
        DynamicObjectCollection objects = getCatalogDyos(modelId);
        // Templates without a catalog are grouped under the root catalog found by number.
        Map<Long, List<DynamicObject>> map = getTemplateCataLogMap(dynamicObjects, findHeadId(objects));
        if (!adminUserBol) {
            //将无权限目录的子目录补充到非法的管理目录集合
            appendSonCatalog(noCatalogPermIds, objects);
            filterMap(map, noCatalogPermIds, hasPermIds);
        }
        return map;
    }

    /**
     * 寻找根目录id,没有返回0
     *
     * @param objects 所有目录集合
     * @return
     */
    private static long findHeadId(DynamicObjectCollection objects) {
        long headId = 0;
        if (!objects.isEmpty()) {
            // The root is recognised by its number matching TemplateCatalogEnum.ROOT, not by its
            // parent; the first match in sequence order wins.
            Optional<DynamicObject> rootCataLog = objects.stream().filter(getRootPredicate()).findFirst();
            if (rootCataLog.isPresent()) {
                headId = rootCataLog.get().getLong(ID);
            }
        }
        return headId;
    }

    private static Predicate<DynamicObject> getRootPredicate() {
        return new Predicate<DynamicObject>() {
            @Override
            public boolean test(DynamicObject dyo) {
                return TemplateCatalogEnum.ROOT.getNumber().equals(dyo.getString(NUMBER));
            }
        };
    }

    /**
     * @param templateIds 所有模板
     * @param modelId     模型id
     * @param fyId        年度
     * @param scId        场景
     * @param periodId    期间
     * @return
     */
    public static List<TemplateModel> hasPermTemplates(List<Long> templateIds, long modelId, Object fyId,
            Object scId, Object periodId) {
        if (templateIds.isEmpty()) {
            return new ArrayList<>(16);
        }
        // Shrinks templateIds in place to templates the current user may see, before the models
        // are loaded.
        filterNoPermTemplateByUserPermCross(templateIds, modelId, false); // 过滤没有权限模板
        List<TemplateModel> templateModels = TemplateUtil.batchGetTemplateModel(templateIds, modelId, true);
        // templateIds is cleared and refilled by the predicate, so on return it lists exactly the
        // ids of the returned models, in the same order.
        templateIds.clear();
        Predicate<TemplateModel> predicate = new Predicate<TemplateModel>() {
            @Override
            public boolean test(TemplateModel o) {
                //跳过查询用途和禁用状态的模板
                if (o.getUsage().equals(TemplateModel.UsageEnum.QUERY.getStatuValue())
                        || TemplateModel.TplStatus.DISABLE == o.getStatus()) {
                    return false;
                } else if (o.isSaveByDim()) {
                    //年度、场景、期间须在模板管理范围内
                    if (!(TemplateRangeService
                            .isInnerRange("bcm_fymembertree", o, fyId, true) && TemplateRangeService
                            .isInnerRange("bcm_scenemembertree", o, scId, true)
                            && TemplateRangeService
                            .isInnerRange("bcm_periodmembertree", o, periodId, true))) {
                        return false;
                    }
                }
                templateIds.add(o.getId());
                return true;
            }
        };
        // The stream is sequential, so the predicate's adds follow the order of templateModels;
        // templates saved by dimension pass only when year, scenario and period all fall within
        // their managed ranges.
        templateModels = templateModels.stream().filter(predicate).collect(Collectors.toList());
        return templateModels;
    }

    /**
     * 过滤当前用户管理员没有分配的模板
     *
     * @param templateIds 所有模板
     * @param modelId     模型id
     */
    private static void filterNoPermTemplateByUserPermCross(List<Long> templateIds, long modelId, boolean isQuery) {
        // Uses the current request user.
        filterNoPermTemplateByUserPermCross(templateIds, modelId, isQuery, RequestContext.get().getCurrUserId());
    }

    /**
     * 过滤用户没有权限的模板
     *
     * @param templateIds
     * @param modelId
     * @param isQuery
     * @param userId      -用户
     */
    public static void filterNoPermTemplateByUserPermCross(List<Long> templateIds, long modelId, boolean isQuery,
            long userId) {
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, Long.toString(modelId))) {
            return;
        }
        NoPluginCache pageCache = new NoPluginCache();
        boolean param = ConfigServiceHelper.getBoolParam(modelId,
                ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber());
        if (param) {
            Map<Long, List<DynamicObject>> map = getCatalogToTemplateMap(pageCache, modelId,
                    true, isQuery, new ArrayList<>(16), userId);
            if (map.isEmpty()) {
                templateIds.clear();
            } else {
                List<Long> ids = new ArrayList<>(16);
                map.forEach((k, v) -> v.forEach(e -> ids.add(e.getLong(ID))));
                // retainAll keeps the caller's order and any duplicates of retained ids.
                templateIds.retainAll(ids);
            }
        } else {
            List<Long> noCatalogPermIds = new ArrayList<>(16);
            //过滤没有权限的模板文件
            PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", String.valueOf(modelId),
                    String.valueOf(userId));
            List<Long> noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            if (!noPermIds.isEmpty()) {
                templateIds.removeAll(noPermIds);
            }
            // Nothing is left to check against catalogs, so the catalog lookup is skipped.
            if (templateIds.isEmpty()) {
                return;
            }
            // 找出没有权限的管理目录
            PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId),
                    String.valueOf(userId));
            noCatalogPermIds
                    .addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog", DataTypeEnum.NO));
            filterNoPermCatalogTemps(modelId, noCatalogPermIds, templateIds);
        }
        PermClassCache.removePermissionCache(pageCache, "bcm_templatecatalog");
        PermClassCache.removePermissionCache(pageCache, "bcm_templateentity");
    }

    /**
     * 过滤非法管理目录下对应的模板集合
     *
     * @param modelId
     * @param noCatalogPermIds
     * @param templateIds
     */
    private static void filterNoPermCatalogTemps(long modelId, List<Long> noCatalogPermIds, List<Long> templateIds) {
        DynamicObjectCollection objects = getCatalogDyos(modelId);
        //将无权限目录的子目录补充到非法的目录集合
        appendSonCatalog(noCatalogPermIds, objects);
        // templateIds 为空或者 noCatalogPermIds 为空都应该提前结束
        if (templateIds.isEmpty() || noCatalogPermIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("bcm_templateentity", "id,templatecatalog.id",
                        new QFilter[] {new QFilter("id", "in", templateIds)});
        Map<Long, List<DynamicObject>> map = getTemplateCataLogMap(dynamicObjects, findHeadId(objects));
        noCatalogPermIds.forEach(cid -> {
            List<DynamicObject> objectList = map.get(cid);
            if (CollectionUtils.isNotEmpty(objectList)) {
                objectList.forEach(d -> {
                    // Long.valueOf selects List.remove(Object), which removes the first element
                    // equal to this id.
                    templateIds.remove(Long.valueOf(d.getLong("id")));
                });
            }
        });
    }

    /**
     * @param modelId
     * @param entityName
     * @param qFilter
     * @return 有管理员权限的目录
     */
    public static DynamicObjectCollection hasPermCatalogs(long modelId, String entityName, QFilter qFilter) {
        // Memoized in ThreadCache by entity name, model and user id; qFilter is not part of the
        // key, so later calls in the same thread with those three values reuse the first result.
        return (DynamicObjectCollection) ThreadCache
                .get("hasPermCatalogs_" + entityName + "_" + modelId + "_" + RequestContext.get().getUserId(), () -> {
                    return hasPermCatalogsByDB(modelId, entityName, qFilter);
                });
    }

    /**
     * 此方法通过db查询
     *
     * @param modelId    模块 id
     * @param entityName 具体entity 名字
     * @param qFilter    可以为空
     * @return 有权限的目录
     */
    public static DynamicObjectCollection hasPermCatalogsByDB(long modelId, String entityName, QFilter qFilter) {
        NoPluginCache pageCache = new NoPluginCache();
        QFilter filter = getTemplateCatalogFilter(modelId);
        // A non-null qFilter replaces the model-and-type default entirely and is then extended
        // with the not-in permission condition, so the caller's filter object changes.
        if (qFilter != null) {
            filter.clearNests();
            filter = qFilter;
        }
        // Non-managers lose the catalogs marked NO; the permission entry is removed from the local
        // cache right after.
        if (!MemberPermHelper.isModelManager(modelId)) {
            PermClassCache.cacheNewPermission(pageCache, entityName, String.valueOf(modelId));
            List<Long> noPerms = PermClassCache.getPermissionMap(pageCache, entityName, DataTypeEnum.NO);
            if (!noPerms.isEmpty()) {
                filter.and(ID, "not in", noPerms);
            }
            PermClassCache.removePermissionCache(pageCache, entityName);
        }
        DynamicObjectCollection dcs =
                QueryServiceHelper.query(entityName, "id,name,number,parent,isleaf", filter.toArray(), "sequence");
        return dcs;
    }

    /**
     * @param modelId
     * @param isQuery
     * @param isFromTemplate
     * @return 模板id集合，不考虑权限的限制
     */
    public static Set<Long> getAllTemplateIds(long modelId, boolean isQuery, boolean isFromTemplate) {
        // Memoized per model, isQuery and isFromTemplate; Sets.newHashSet hands each caller its
        // own copy, so changing the result leaves the cached set intact.
        return Sets.newHashSet((Set<Long>) ThreadCache
                .get("getAllTemplateIds_" + modelId + "_" + isQuery + "_" + isFromTemplate, () -> {
                    Set<Long> templateIds = new HashSet<>(16);
                    QFilter qFilter = getCommonTemplateQfilter(isQuery, modelId, isFromTemplate);
                    DynamicObjectCollection dynamicObjects =
                            QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[] {qFilter},
                                    TemplateUtil.getListEntryOrderBy(true));
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        dynamicObjects.stream().forEach(e -> {
                            templateIds.add(e.getLong(ID));
                        });
                    }
                    return templateIds;
                }));
    }

    /**
     * @param qFilter
     * @param rTempIds      当前可见的模板
     * @param modelId       模型id
     * @param isCycleTable
     * @param isQuery       查询和从模板过来权限校验TRUE
     * @param isIdSuppliers 为true时按rTempIds限定模板范围
     */
    public static void filterNoPermTemplates(QFilter qFilter, Set<Long> rTempIds, long modelId, boolean isCycleTable,
            boolean isQuery, boolean isIdSuppliers) {
        // Managers skip permission checks; only the isIdSuppliers limit to rTempIds applies.
        if (MemberPermHelper.isModelManager(modelId)) {
            if (isIdSuppliers) {
                qFilter.and(ID, "in", rTempIds);
            }
            return;
        }
        boolean isEmpty = rTempIds.isEmpty();
        // With isIdSuppliers, an empty rTempIds means nothing may be listed.
        if (isIdSuppliers && isEmpty) {
            qFilter.and(getFalsefilter());
            return;
        }
        // The cross path needs a non-cycle table, the model's permission-cross parameter and a
        // non-empty rTempIds. There rTempIds is replaced by its permitted subset and the filter
        // becomes an in-list of it, or 1 = 0. Any other case, including cross on with an empty
        // rTempIds, falls through to the plain NO-template rule.
        if (!isCycleTable
                && ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) && !isEmpty) {
            if (!isEmpty) {
                List<Long> list = rTempIds.stream().collect(Collectors.toList());
                filterNoPermTemplateByUserPermCross(list, modelId, isQuery);
                // temp 中模板应该是有权限的模板
                rTempIds.clear();
                rTempIds.addAll(list);
                if (list.isEmpty()) {
                    qFilter.and(getFalsefilter());
                } else {
                    qFilter.and(ID, "in", list);
                }
            }
        } else {
            // Plain rule: NO templates leave rTempIds in both modes. Without isIdSuppliers they
            // are excluded by a not-in condition; with it the filter is an in-list of what
            // remains. Example: rTempIds {1, 2}, NO {2} and isIdSuppliers true give id in {1}.
            NoPluginCache pageCache = new NoPluginCache();
            PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", Long.toString(modelId));
            List<Long> noPerms = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            if (!noPerms.isEmpty()) {
                if (!isIdSuppliers) {
                    qFilter.and(ID, "not in", noPerms);
                }
                rTempIds.removeAll(noPerms);
            }
            if (isIdSuppliers) {
                if (rTempIds.isEmpty()) {
                    qFilter.and(getFalsefilter());
                } else {
                    qFilter.and(ID, "in", rTempIds);
                }
            }
        }
    }

    /**
     * 获取有权限的模板 (已经过滤未授权目录)
     *
     * @param pageCache
     * @param modelId   模型id
     */
    public static List<Long> getTemplatesWithOutNoPerm(IPageCache pageCache, long modelId) {
        List<Long> templates = new ArrayList<>(16);
        // Template-side and query flags are passed, so status and usage are not restricted;
        // template permissions already cached in pageCache are reused rather than reloaded.
        Map<Long, List<DynamicObject>> catalogToTemplateMap = getCatalogToTemplateMap(pageCache, modelId, true,
                true, new ArrayList<>(16));
        if (!catalogToTemplateMap.isEmpty()) {
            catalogToTemplateMap.forEach((k, v) -> v.stream().forEach(e -> templates.add(e.getLong(ID))));
        }
        return templates;
    }

    /**
     * 1 = 0 matches no row; callers add it to force an empty result.
     */
    public static QFilter getFalsefilter() {
        return new QFilter("1", "=", 0);
    }

}
