/*
 * Works out which adjustment paper templates apply to which entity members, caching the results in
 * the app cache and rebuilding them under a distributed lock. Assignment records are read sorted
 * by template, each template's scope entries are resolved through DimensionScope into member IDs,
 * excluded assignments are subtracted, and the result is re-keyed by member number. Template
 * models are cached as one serialized map per model and scenario and picked out by ID on each
 * call. getAssignTemplateOrgDataRange resolves a merge node's data range by comparing long-number
 * paths relative to that node. The clear methods remove every key variant the getters can write,
 * including per-template-type and odd scenario IDs.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class AdjustTemplateHelper {

	/**
	 * Prefix for the distributed lock name, so the lock for a cache key is this prefix plus that
	 * key.
	 */
	private static final String LOCK_ASSIGN = "lock.";
	/**
	 * Prefix shared by every cache key this class builds; see getCacheKey.
	 */
	private static final String CACHE_HEAD = "adjPapertemp.";
	/**
	 * Cache sign for the member-number to template-ID map, to which the template type and a dot
	 * are appended when read.
	 */
	public static final String ASSIGN_CACHE = "assign";
	/**
	 * Cache sign for the serialized template model map.
	 */
	public static final String TEMPLATE_CACHE = "temp";

	private AdjustTemplateHelper() {
	}

	/**
	 * Cached per model, scenario and template type; the loader filters by template type.
	 */
	public static Collection<Long> getAssignOrgNumToTempIdCache(Long modelId, Long scenarioId, String orgNum,String templatetype) {
		// The key takes the form "adjPapertemp.assign" + templatetype + "." + modelId + "." +
		// scenarioId; a null result means the lock could not be won before the value was built,
		// and an empty list is returned instead.
		Map<String, Collection<Long>> distributeMapFromCache = getAllCache(
				getCacheKey(ASSIGN_CACHE + templatetype + ".", modelId, scenarioId), () -> getAssignOrgNumAndTempIdMap(modelId, scenarioId, templatetype),
				HashMap.class);
		if (distributeMapFromCache == null) {
			return Collections.emptyList();
		}
		return distributeMapFromCache.getOrDefault(orgNum, Collections.emptyList());
	}

	/**
	 * Builds entity member ID to template IDs for one assignment kind: isExcept "0" gives included
	 * assignments, "1" gives excluded ones. Returns an empty map when the model has no Entity
	 * dimension.
	 */
	private static Map<Long, Set<Long>> getAssignOrgIdToTempId(Long modelId, Long scenarioId, String templatetype,String isExcept) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("template.templatetype", "=", templatetype);
		qFilter.and("template.status", "=", "1");
		qFilter.and("isexcept", "=", isExcept);
		DataSet assignRecords = getPaperTemplateAssign(qFilter);
		Dimension entityDimension = getEntityDimension(modelId);
		if (entityDimension != null) {
			Map<Long, Set<Long>> orgIdToTempMap = new HashMap<>(32);
			Map<Long, Integer> orgIdScopeMap = new HashMap<>(16);
			// Template currently being collected; 0 marks that no record has been read yet.
			AtomicLong currTemplateId = new AtomicLong(0L);
			// Resolves the collected scope of the current template into member IDs and adds that
			// template ID to each member's set; it reads currTemplateId at call time, so it must
			// run before the ID is moved on.
			Consumer<Map<Long, Integer>> consumer = scopeMap -> {
				DimensionScope ds = new DimensionScope(modelId.toString(), entityDimension, scopeMap);// 此处用成员ID
				Set<Long> resolveScopes = ds.getResolveScopeIds();// 存储原始的成员ID
				resolveScopes.forEach(orgId -> {
					Set<Long> templateSet = orgIdToTempMap.get(orgId);
					if (CollectionUtils.isEmpty(templateSet)) {
						templateSet = new HashSet<>();
						orgIdToTempMap.put(orgId, templateSet);
					}
					templateSet.add(currTemplateId.get());
				});
			};
			// 记录按模板排序 模板切换时处理上一个模板的组织范围
			assignRecords.forEachRemaining(e -> {
				// Example: records (T1,E1),(T1,E2),(T2,E3) put E1 and E2 in the first two passes;
				// the third flushes {E1,E2} for T1, switches to T2 and starts a new map with E3,
				// which the call after the loop flushes.
				if (currTemplateId.get() != e.getLong("template.id") && currTemplateId.get() != 0) {
					consumer.accept(orgIdScopeMap);
					currTemplateId.set(e.getLong("template.id"));
					orgIdScopeMap.clear();
					// When entity.id is 0 the record targets a property value, whose ID is used as
					// the scope key instead; a second record for the same key in one template
					// overwrites the earlier range.
					orgIdScopeMap.put(e.getLong("entity.id")==0 ? e.getLong("propertyvalue") : e.getLong("entity.id"), e.getInteger("range"));
				} else {
					orgIdScopeMap.put(e.getLong("entity.id")==0 ? e.getLong("propertyvalue"):e.getLong("entity.id"), e.getInteger("range"));
					currTemplateId.set(e.getLong("template.id"));
				}
			});
			// Flushes the last template, which no later record switch would trigger.
			consumer.accept(orgIdScopeMap);
			return orgIdToTempMap;
		}
		return Collections.emptyMap();
	}

	/**
	 * 获取组织分配的模板
	 * 
	 * @param modelId
	 * @return
	 */
	private static Map<String, Collection<Long>> getAssignOrgNumAndTempIdMap(Long modelId, Long scenarioId,String templatetype) {
		// Included and excluded maps are built separately, and exclusions are subtracted only when
		// both are non-empty.
		Map<Long, Set<Long>> assignOrgIdToTempId = getAssignOrgIdToTempId(modelId, scenarioId, templatetype, "0");
		Map<Long, Set<Long>> exceptOrgIdToTempId = getAssignOrgIdToTempId(modelId, scenarioId, templatetype, "1");
		if (!CollectionUtils.isEmpty(assignOrgIdToTempId) && !CollectionUtils.isEmpty(exceptOrgIdToTempId)) {
			Set<Long> noOrgSet = new HashSet<>();
			assignOrgIdToTempId.forEach((k, v) -> {
				if (exceptOrgIdToTempId.containsKey(k)) {
					v.removeAll(exceptOrgIdToTempId.get(k));
					if (v.isEmpty()) {
						noOrgSet.add(k);
					}
				}
			});
			// Removal happens after the loop, not inside forEach, which would modify the map while
			// it is being iterated.
			noOrgSet.forEach(assignOrgIdToTempId::remove);
		}
		Map<String, Collection<Long>> assignOrgNumToTempId = new HashMap<>(16);
		if (!assignOrgIdToTempId.isEmpty()) {
			// Converts member IDs to numbers; two IDs with the same number have their template
			// sets merged.
			assignOrgIdToTempId.forEach((key, value) -> assignOrgNumToTempId
					.computeIfAbsent(MemberReader.findEntityMemberById(modelId, key).getNumber(), k -> Sets.newHashSet())
					.addAll(value));
		}
		return assignOrgNumToTempId;
	}

	/**
	 * Collects the ID of the merge member's base node and of each of its share nodes, or returns
	 * an empty set when the member is not found.
	 */
	private static Set<Long> getAllShareOrg(Long modelId, Long mergeId) {
		Set<Long> allOrgs = new HashSet<>(16);
		IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, mergeId);
		if (mergeNode != IDNumberTreeNode.NotFoundTreeNode) {
			IDNumberTreeNode baseTreeNode = mergeNode.getBaseTreeNode();
			baseTreeNode.getShareNodes().forEach(e -> allOrgs.add(e.getId()));
			allOrgs.add(baseTreeNode.getId());
		}
		return allOrgs;
	}

	/**
	 * 传入的组织  获取模板应用数据范围
	 * 
	 * @param modelId
	 * @param templateId
	 * @return
	 */
	public static Set<Long> getAssignTemplateOrgDataRange(Long modelId, Long mergeId, Long templateId) {
		// Assignment data may be stored against any shared copy of the merge node, so all copies
		// are matched.
		Set<Long> allShareOrg = getAllShareOrg(modelId, mergeId);

		QFilter qf = new QFilter("type", "=", "1");
		qf.and("belongid", "=", templateId);
		qf.and("mergeorg", "in", allShareOrg);
		DynamicObject[] ass = BusinessDataServiceHelper.load("bcm_merge_assign_data",
				"mergeorg.id,belongid,entryentity.entity,entryentity.range,entryentity.property1,entryentity.propertyvalue1,isexcept",
				qf.toArray(), "isexcept");
		SchemeContext schemeContext = new SchemeContext(modelId);
		Dimension dimension = schemeContext.getDimensionByNumber("Entity");
		Map<String, Long> orgScopeMap = new HashMap<>(16);

		// 没有分配数据或首条为除外时 默认取此合并节点下所有直属单位+本级
		if (ass.length == 0 || ass[0].getBoolean("isexcept")) {
			Map<Long, Integer> collect = new HashMap<>(16);
			collect.put(mergeId, RangeEnum.VALUE_20.getValue());
			orgScopeMap = resolveEntity(modelId, dimension, collect, mergeId);
		}

		for (DynamicObject assignData : ass) {
			DynamicObjectCollection entryentity = assignData.getDynamicObjectCollection("entryentity");
			Map<Long, Integer> collect = new HashMap<>(16);
			if (!CollectionUtils.isEmpty(entryentity)) {
				for (DynamicObject orgRange : entryentity) {
					long orgId = orgRange.getLong("entity_id") != 0 ? orgRange.getLong("entity_id") : orgRange.getLong("propertyvalue1_id");
					int range = orgRange.getInt("range");
					// For entries on the merge node itself, ranges 10, 60 and 70 are skipped and
					// 30 and 50 are narrowed to 20 and 40.
					if (allShareOrg.contains(orgId)) {
						if (RangeEnum.VALUE_10.getValue() == range || RangeEnum.VALUE_60.getValue() == range
								|| RangeEnum.VALUE_70.getValue() == range) {
							continue;
						} else if (RangeEnum.VALUE_30.getValue() == range) {
							range = RangeEnum.VALUE_20.getValue();
						} else if (RangeEnum.VALUE_50.getValue() == range) {
							range = RangeEnum.VALUE_40.getValue();
						}
					}
					collect.put(orgId, range);
				}
			} else {
				collect.put(mergeId, RangeEnum.VALUE_20.getValue());
			}
			// Keys are paths relative to the record's own merge member, so results from different
			// shared copies line up on the same key.
			Map<String, Long> resolveMap = resolveEntity(modelId, dimension, collect, assignData.getLong("mergeorg.id"));
			if (assignData.getBoolean("isexcept")) {
				for (Map.Entry<String, Long> entry : resolveMap.entrySet()) {
					orgScopeMap.remove(entry.getKey());
				}
			} else {
				orgScopeMap.putAll(resolveMap);
			}
		}

		Set<Long> orgScopeIds = new HashSet<>(orgScopeMap.size());
		// Rebuilds each absolute path under mergeId's long number and keeps whichever base or
		// share node has exactly that long number, so the IDs come from the copy under this merge
		// node.
		String longNumber = MemberReader.findEntityMemberById(modelId, mergeId).getLongNumber();
		orgScopeMap.forEach((k, id) -> {
			String realPath = longNumber + k;
			IDNumberTreeNode baseNode = MemberReader.findEntityMemberById(modelId, id).getBaseTreeNode();
			if (StringUtils.equals(realPath, baseNode.getLongNumber())) {
				orgScopeIds.add(baseNode.getId());
			} else {
				baseNode.getShareNodes().forEach(e -> {
					if (StringUtils.equals(realPath, e.getLongNumber())) {
						orgScopeIds.add(e.getId());
						return;
					}
				});
			}
		});
		return orgScopeIds;
	}

	/**
	 * Maps each resolved member's long number, with as many leading characters as the merge
	 * member's long number removed, to its ID; e.g. a 5-character merge long number and a
	 * 9-character member long number give a 4-character key.
	 */
	private static Map<String, Long> resolveEntity(long modelId, Dimension dimension, Map<Long, Integer> map,
			Long mergeId) {
		DimensionScope ds = new DimensionScope(modelId + "", dimension, map);
		Map<String, Long> res = new HashMap<>(16);
		IDNumberTreeNode merge = MemberReader.findEntityMemberById(modelId, mergeId);
		ds.getResolveScopeIds().forEach(orgId -> {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
			String newLongNumber = org.getLongNumber().substring(merge.getLongNumber().length());
			res.put(newLongNumber, orgId);
		});

		return res;
	}

	/**
	 * Same as the three-argument form, reading the cache value as Object.
	 */
	private static <T> T getAllCache(String cacheKey, Supplier<T> supplier) {
		return getAllCache(cacheKey, supplier, Object.class);
	}

	/**
	 * Double-checked load: the cache is read, and on a miss the lock is tried for up to 60000 ms
	 * and the cache re-read before the supplier runs. If the lock is not won the method returns
	 * null, so callers must handle null.
	 */
	private static <T> T getAllCache(String cacheKey, Supplier<T> supplier, Class clazz) {
		T res = (T) AppCacheServiceHelper.get(cacheKey, clazz);
		if (res == null) {
			try (DLock lock = DLock.create(LOCK_ASSIGN + cacheKey)) {
				if (lock.tryLock(60000) && (res = (T) AppCacheServiceHelper.get(cacheKey, clazz)) == null) {
					res = supplier.get();
					// Stored with an expiry of 60 in AppCacheServiceHelper's unit.
					AppCacheServiceHelper.put(cacheKey, res, 60);
				}
			}
		}
		return res;
	}

	/**
	 * Sorted by template so getAssignOrgIdToTempId sees each template's records one after another.
	 */
	private static DataSet getPaperTemplateAssign(QFilter qFilter) {
		return QueryServiceHelper.queryDataSet("bcm_templateassignrecord","bcm_templateassignrecord",
				"entity.id,entity.number,template.id,range,isexcept,propertyvalue,property", qFilter.toArray(),
				"template");
	}

	/**
	 * 获取组织维度
	 * 
	 * @param modelId
	 * @return
	 */
	private static Dimension getEntityDimension(Long modelId) {
		// Cached in the thread per model.
		return (Dimension) ThreadCache.get("templateEntityDimension" + modelId, () -> {
			// Returns null when the model has no Entity dimension; ThreadCache keeps the result
			// for the thread per model.
			DynamicObject dimensionDy = QueryServiceHelper.queryOne("bcm_dimension", "id,dseq,membermodel,issysdimension,name,number,fieldmapped,shortnumber",
					new QFilter("model", "=", modelId).and("number", "=", "Entity").toArray());
			if (dimensionDy != null) {
				Dimension dimension = new Dimension(dimensionDy);
				dimension.setSeq(dimensionDy.getInt("dseq"));
				dimension.setMembermodel(dimensionDy.getString("membermodel"));
				return dimension;
			}
			return null;
		});
	}

	/**
	 * Example: sign "temp", model 5 and scenario 7 give "adjPapertemp.temp5.7"; a null scenario
	 * gives "null" in the key.
	 */
	private static String getCacheKey(String sign, Long modelId, Long scenarioId) {
		return CACHE_HEAD + sign + modelId + "." + scenarioId;
	}

	/**
	 * 清除缓存
	 * 
	 * @param modelId
	 * @param scenarioId
	 * @param signs
	 */
	private static void clearDistributeMapFromCache(Long modelId, Long scenarioId, String... signs) {
		if (signs != null) {
			for (String sign : signs) {
				AppCacheServiceHelper.remove(getCacheKey(sign, modelId, scenarioId));
				// The assign map is read under keys that include a template type, so each
				// catalog's type variant is removed as well as the bare key.
				if (ASSIGN_CACHE.equals(sign)) {
					// the org assignments are cached per template type
					for (TemplateCatalogEnum catalog : TemplateCatalogEnum.values()) {
						AppCacheServiceHelper.remove(getCacheKey(ASSIGN_CACHE + catalog.getTemplatetype() + ".", modelId, scenarioId));
					}
				}
			}
		}
	}

	/**
	 * Clears both the assignment and template caches for the given scenario and for every scenario
	 * of the model.
	 */
	public static void clearDistributeMapFromAllCache(Long modelId, Long scenarioId) {
		clearDistributeMapFromCache(modelId, scenarioId, ASSIGN_CACHE, TEMPLATE_CACHE);
		clearAllSceneTemplateCache(modelId, ASSIGN_CACHE, TEMPLATE_CACHE);
	}

	public static void clearAssignTemplateCache(Long modelId, Long scenarioId) {
		clearDistributeMapFromCache(modelId, scenarioId, ASSIGN_CACHE);
		clearAllSceneTemplateCache(modelId, ASSIGN_CACHE);
	}

	public static void clearAllSceneTemplateCache(Long modelId, String... signs) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		// Scenario members are read from the member cache by model number, so only scenarios known
		// there are cleared by ID.
		Set<Long> sceneIds = MemberReader.getAllNodeByDimNum(DimTypesEnum.SCENARIO.getNumber(), modelNumber).stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
		for (Long sceneId : sceneIds) {
			clearDistributeMapFromCache(modelId, sceneId, signs);
		}
		// Keys built with a null, 0 or -1 scenario are cleared as well, since callers may have
		// cached under those.
		clearDistributeMapFromCache(modelId, null, signs);
		// 清除异常场景Id的缓存
		clearDistributeMapFromCache(modelId, 0L, signs);
		clearDistributeMapFromCache(modelId, -1L, signs);
	}

	/**
	 * 获取模板信息
	 * 
	 * @param modelId
	 *            模型ID
	 * @param scenarioId
	 *            情景ID
	 * @param templateIds
	 *            模板ID
	 * @return 模板转换信息
	 */
	public static List<CommonAdjustTemplateModel> getTemplateListCache(Long modelId, Long scenarioId,
			Collection<Long> templateIds) {
		if (templateIds != null && !templateIds.isEmpty()) {
			// Loads every enabled PRTADJUST template that passes the scene filter and caches them
			// as one serialized map from ID to model, no matter which IDs were asked for.
			String cache = getAllCache(getCacheKey(TEMPLATE_CACHE, modelId, scenarioId), () -> {
				PaperTmplChainFilter filter = new PaperTmplChainFilter(modelId, PaperTemplateTypeEnum.PRTADJUST, true);
				filter.addFilter(new SceneFilter(scenarioId));
				QFilter qf = new QFilter("model", "=", modelId).and("status", "=", "1")
						.and("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype())
						.and("id", "in", filter.doFilter(null));
				String selectFields = "id" + ",templatecatalog" + ",model" + ",scenario" + ",versionnumber"
						+ ",versiondescription" + ",effectivedate" + ",expiringdate" + ",creator" + ",status"
						+ ",templatetype" + ",number" + ",adjustcatalog" + ",permclass" + ",effectivescope"
						+ ",createtime" + ",modifytime" + ",group" + ",description" + ",versionstatus" + ",modifier"
						+ ",spreadjson" + ",data" + ",name" + ",bussnesstype" + ",linkcreatetype" + ",balancetype"
						+ ",journaltype" + ",commembid" + ",comdimension" + ",comentitysign" + ",commembentry.seq"
						+ ",spreadmembid" + ",spreaddimension" + ",spreadentitysign" + ",spreadmembentry.seq"
						+ ",multiplecurrency" + ",cvtbeforecurrency" + ",executeorder";
				DynamicObject[] templs = BusinessDataServiceHelper.load("bcm_papertemplate", selectFields,
						qf.toArray());
				Map<Long, CommonAdjustTemplateModel> templateMap = new HashMap<>(16);
				for (DynamicObject templ : templs) {
					CommonAdjustTemplateModel commonAdjustTemplateModel = new CommonAdjustTemplateModel();
					commonAdjustTemplateModel.loadDynaObj2Model(templ);
					templateMap.put(templ.getLong("id"), commonAdjustTemplateModel);
				}
				return ObjectSerialUtil.toByteSerialized(templateMap);
			});
			Map<Long, CommonAdjustTemplateModel> mapCache;
			if (cache != null) {
				mapCache = (Map<Long, CommonAdjustTemplateModel>) ObjectSerialUtil.deSerializedBytes(cache);
				// Deserialized on each call; results follow the order of templateIds, and IDs that
				// are not in the cache are dropped.
				return templateIds.stream().map(mapCache::get).filter(e -> e != null).collect(Collectors.toList());
			}
		}
		return Collections.emptyList();
	}

}
