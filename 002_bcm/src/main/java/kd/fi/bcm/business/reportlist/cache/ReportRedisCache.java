/*
 * Serves template models for a report list through two cache layers: a per-model map of templates
 * kept in the global common cache under the prefix plus the model id, and one serialized entry per
 * template kept in the app cache. On the first request for a model, the global map is loaded with
 * the requested ids. Ids still missing are then fetched through queryTemplateModel, which reads
 * the app cache and falls back to a database load in transferDynaObj2Model. Templates loaded from
 * the database are written back to the app cache, and the enlarged map is stored back into the
 * global cache.
 */
package kd.fi.bcm.business.reportlist.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class ReportRedisCache {
	/**
	 * redis中存储模板的key前缀
	 */
	public static final String TEMPLATECACHEFORREPORTLIST = "queryTemplateList";

	/**
	 * 根据模板id查询模板
	 */
	public static List<TemplateModel> queryTemplateModelFromCache(Set<? extends Object> selecttemplateidList, long modelId, boolean isOnlyWeaveTmpl) {
		// getOrLoad runs the loader only when no map is stored yet for this model, so the first
		// caller's id set seeds the map.
		Map<Long, TemplateModel> queryTemplateMap = GlobalCacheServiceHelper.getCommonCache().getOrLoad(TEMPLATECACHEFORREPORTLIST + modelId, () -> {
			Map<Long, TemplateModel> queryTemplateCache = new ConcurrentHashMap<>(16);
			queryTemplateModel(selecttemplateidList, isOnlyWeaveTmpl, queryTemplateCache);
			return queryTemplateCache;
		});
		Set<Object> copy = new HashSet(selecttemplateidList);
		// Each requested id must have a numeric string form, because Long.valueOf is applied to it
		// when checking the map.
		copy.removeIf(p -> queryTemplateMap.containsKey(Long.valueOf(p.toString())));
		if (!copy.isEmpty()) {
			queryTemplateModel(copy, isOnlyWeaveTmpl, queryTemplateMap);
			// The map is written back so that later calls for the same model find the newly added
			// templates without querying again.
			GlobalCacheServiceHelper.getCommonCache().replaceCache(TEMPLATECACHEFORREPORTLIST + modelId, queryTemplateMap);
		}

		// Only templates whose id matches an element of the requested set, compared through string
		// form, are returned; query-usage templates are dropped when only weave templates are wanted.
		Set<String> idStrs = selecttemplateidList.stream().map(String::valueOf).collect(Collectors.toSet());
		return queryTemplateMap.values().stream().filter(p -> idStrs.contains(String.valueOf(p.getId()))
				&& !(isOnlyWeaveTmpl && TemplateModel.UsageEnum.QUERY.getStatuValue().equals(p.getUsage()))).collect(Collectors.toList());
	}

	/**
	 * Fills queryTemplateCache with one model per id that is either found in the app cache or
	 * loaded from the database; ids found nowhere are simply absent from the map.
	 */
	private static void queryTemplateModel(Set<? extends Object> selecttemplateidList, boolean isOnlyWeaveTmpl, Map<Long, TemplateModel> queryTemplateCache) {
		List<TemplateModel> models = new ArrayList<>();
		List<Object> notexist = new ArrayList<>();
		for (Object templateid : selecttemplateidList) {
			String templateSerial = AppCacheServiceHelper.get(getAppCacheKey(templateid), String.class);
			// An empty or missing serialized entry counts as a cache miss, and the id is queued
			// for the database load.
			if (StringUtils.isEmpty(templateSerial)) {
				notexist.add(templateid);
				continue;
			}
			TemplateModel t = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
			// Query-usage templates from the app cache are skipped when only weave templates are
			// wanted, matching the usage filter applied to the database load.
			if (isOnlyWeaveTmpl && TemplateModel.UsageEnum.QUERY.getStatuValue().equals(t.getUsage())) {
				continue;
			}
			models.add(t);
		}
		List<TemplateModel> templates = transferDynaObj2Model(notexist, false, isOnlyWeaveTmpl);
		for (TemplateModel tml : templates) {
			// Only database-loaded templates are written to the app cache; hits from the app cache
			// are already there.
			AppCacheServiceHelper.put(getAppCacheKey(tml.getId()), ObjectSerialUtil.toByteSerialized(tml));
		}
		models.addAll(templates);
		models.forEach(m -> queryTemplateCache.put(m.getId(), m));
	}

	private static List<TemplateModel> transferDynaObj2Model(Collection<?> ids, boolean isExcludeNoFormulaTemplate, boolean isOnlyWeaveTmpl) {
		List<TemplateModel> templates = new ArrayList<>(16);
		if (!ids.isEmpty()) {
			QFBuilder fb = new QFBuilder();
			// Only financial templates (isfintemplate = 1) whose id is in the list are loaded,
			// ordered by createtime, and weave-only requests also require usage = 1.
			fb.add("isfintemplate", "=", "1").add("id", "in", ids);
			if (isOnlyWeaveTmpl) {
				fb.add("usage", "=", "1");
			}
			DynamicObject[] dynas = BusinessDataServiceHelper.load("bcm_templateentity", TemplateModel.getSimpleModelSeleter(), fb.toArray(), "createtime");
			if (Objects.isNull(dynas) || dynas.length == 0) {
				return templates;
			}
			// The model id of the first loaded row is used for the conversion of every row.
			long modelId = dynas[0].getLong("model.id");
			List<Long> notCacheId = ids.stream().map(i -> LongUtil.toLong(i)).collect(Collectors.toList());
			TemplateUtil.transferDynaObj2Model(modelId, dynas, notCacheId, templates, true, false);
		}
		return templates;
	}

	/**
	 * 移除应用缓存中的模板
	 */
	public static void removeTemplateModelFromCache(Object templateid) {
		AppCacheServiceHelper.remove(getAppCacheKey(templateid));
	}

	public static String getAppCacheKey(Object templateid) {
		// The key is the id's string form followed by a fixed suffix, e.g. id 123 gives
		// "123reportlistplugin".
		return String.valueOf(templateid) + "reportlistplugin";
	}

}
