/*
 * Reads templates and template ids of a model from the database. It also keeps serialized
 * TemplateModel objects, plus a per-model template-to-account mapping, in an app cache. Each write
 * or removal of a cached template also clears that id from the report cache and the global cache,
 * and publishes an invalidation message with the ids. The mapping is stored under
 * "Template2AcctModel" plus the model id; getTemplateIdsByIncludeAccts builds it lazily, and
 * cacheTemplateWholeModel and removeTemplateModelCacheByIds keep it in step. setDefaultTemplate
 * reaches the import code by reflection.
 */
package kd.fi.bcm.business.serviceHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.Template2AcctModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * TemplateImport 通过反射调用
 */
public class TemplateServiceHelper {

	/**
	 * setDefaultTemplate resolves this class and method at run time, so renaming either breaks
	 * only when that method is called, not at compile time.
	 */
	private static final String	templateimport_class_path	= "kd.fi.bcm.formplugin.template.TemplateImport";
	private static final String	templateimport_method_name	= "importTemplates";

	/**
	 * The class needs a public no-arg constructor and a public importTemplates(DynamicObject,
	 * ApplicationTypeEnum, boolean); the flag passed is false. Reflection failures, and any
	 * exception the import throws (wrapped in InvocationTargetException), surface as a
	 * RuntimeException.
	 */
	public static void setDefaultTemplate(DynamicObject model, ApplicationTypeEnum app) {
		try {
			Class<?> clazz = Class.forName(templateimport_class_path);
			Object obj = clazz.newInstance();
			Method method = clazz.getMethod(templateimport_method_name, DynamicObject.class, ApplicationTypeEnum.class, boolean.class);
			method.invoke(obj, model, app, false);
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 模板存在且isfintemplate为false时返回true
	 *
	 * @param pk
	 * @return
	 */
	public static boolean isNotFinTemplate(Object pk) {
		DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "isfintemplate",
				new QFilter[] { new QFilter("id", QCP.equals, pk)});
		if(template != null) {
			return !template.getBoolean("isfintemplate");
		}
		// When no template has that pk, the result is also false.
		return false;
	}
	
	public static TemplateModel getTemplateModelById(Object templateId) {
		return TemplateUtil.getTemplateModel(templateId);
	}

	/**
	 * 从redis中查询对应id的模板模型
	 *
	 * @param ids
	 * @return 左:有缓存的模板模型，右:未找到的剩余模板id
	 */
	public static Pair<List<TemplateModel>, Collection<Object>> getTemplateModelsFromCache(Collection<?> ids) {
		// The set collapses duplicate ids. Each entry is looked up under id.toString(). An id is
		// dropped from the remainder only when it equals a found model's getId(), so the ids
		// passed in should have the same type as getId().
		List<TemplateModel> templates = new ArrayList<>();
		Set<Object> idSet = new HashSet<>(ids);
		idSet.forEach(id -> {
			String templateSerial = AppCacheServiceHelper.get(id.toString(), String.class);
			if (!StringUtils.isEmpty(templateSerial)) {
				TemplateModel model = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
				templates.add(model);
			}
		});
		templates.forEach(t -> {
			idSet.remove(t.getId());
		});
		return Pair.onePair(templates, idSet);
	}

	public static void removeTemplateModelCacheByIds(Object modelId, Object... ids) {
		// The mapping is read before the per-id entries are cleared. If it was cached, it is then
		// rewritten without the removed ids.
		Template2AcctModel mapModel = getTemplate2AcctModelFromRedis(modelId);
		for (Object id : ids) {
			String idStr = id.toString();
			AppCacheServiceHelper.remove(idStr);
			ReportRedisCache.removeTemplateModelFromCache(id);
			GlobalCacheServiceHelper.invalidateTemplateModel(idStr);
		}
		if (mapModel != null) {
			mapModel.remove(ids);
			AppCacheServiceHelper.put("Template2AcctModel" + modelId, ObjectSerialUtil.toByteSerialized(mapModel));
		}
		GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel" + modelId);
		MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(Arrays.stream(ids).map(Object::toString).collect(Collectors.toList()));
	}
	
	/**
	 * 将指定的全量层级模板模型缓存到redis中(POJO对象)
	 *
	 * @param models
	 *            模板模型，层级要全量展开
	 */
	public static void cacheTemplateWholeModel(TemplateModel... models) {
		// Each model is written to the app cache under its id, replacing any older entry, and is
		// invalidated in the other caches before the mapping is updated.
		List<String> ids = new ArrayList<>(models.length);
		for (TemplateModel model : models) {
			AppCacheServiceHelper.put("" + model.getId(), ObjectSerialUtil.toByteSerialized(model));
			ReportRedisCache.removeTemplateModelFromCache(model.getId());
			//通知变更
			GlobalCacheServiceHelper.invalidateTemplateModel("" + model.getId());
			ids.add("" + model.getId());
		}
		MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(ids);

		// Requires at least one model; all models are treated as belonging to the first model's
		// model id.
		Template2AcctModel mapModel = getTemplate2AcctModelFromRedis(models[0].getModelId());
		if (mapModel != null) {
			for (TemplateModel model : models) {
				// Type 2 templates are kept out of the account mapping, matching
				// queryAllValidataTemplateIds, which also excludes them.
				if(model.getTemplateType().intValue() != 2) {
					mapModel.putPair(model.getId(), findAcctNumbsInTemplateModel(model));
				}
			}
			AppCacheServiceHelper.put("Template2AcctModel" + models[0].getModelId(), ObjectSerialUtil.toByteSerialized(mapModel));
		}
		if(models[0].getTemplateType().intValue() != 2) {
			GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel" + models[0].getModelId());
		}

	}

	/**
	 * 查询某模型下所有有效的、类型不为2的模板id
	 *
	 * @param modelId
	 * @return
	 */
	public static List<Long> queryAllValidataTemplateIds(Object modelId) {
		// Returns ids of the model's templates with version status "1" and a template type other
		// than "2". The parameters bind to the ? placeholders in array order.
		StringBuilder sql = new StringBuilder("select fid from t_bcm_template where FModelid =? and FVersionstatus = ?  and FTemplatetype != ?");
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(":FModelid", Types.BIGINT, modelId);
		params[1] = new SqlParameter(":FVersionstatus", Types.VARCHAR, "1");
		params[2] = new SqlParameter(":FTemplatetype", Types.VARCHAR, "2");

		List<Long> list = new ArrayList<>();
		DB.query(BCMConstant.DBROUTE, sql.toString(), params, rs -> {
			while (rs.next()) {
				list.add(rs.getLong("fid"));
			}
			return null;
		});
		return list;
	}

	/**
	 * Returns the ids of every template whose account set contains at least one of acctNums,
	 * together with the union of those templates' full account sets. Example: acctNums {1001} and
	 * template 5 with {1001,1002} gives ids [5] and {1001,1002}.
	 */
	public static Pair<List<Long>, Set<String>> getTemplateIdsByIncludeAccts(Set<String> acctNums, Object modelId) {
		Template2AcctModel model = GlobalCacheServiceHelper.getOrLoadNode("Template2AcctModel" + modelId,
				() -> {
					Template2AcctModel cache = TemplateServiceHelper.getTemplate2AcctModelFromRedis(modelId);
					if (cache == null) {
						List<Long> ids = queryAllValidataTemplateIds(modelId);
						List<TemplateModel> templates = TemplateRangeService.getWholeTemplateModels(ids);
						Template2AcctModel newmodel = new Template2AcctModel();
						for (TemplateModel template : templates) {
							newmodel.putPair(template.getId(), findAcctNumbsInTemplateModel(template));
						}
						AppCacheServiceHelper.put("Template2AcctModel" + modelId,
								ObjectSerialUtil.toByteSerialized(newmodel));
						return newmodel;
					} else {
						return cache;
					}
				});

		List<Long> ids = new ArrayList<>();
		Set<String> acctNumSet = new HashSet<>();
		model.iterator().forEachRemaining(t -> {
			for (String numb : acctNums) {
				if (t.getValue().contains(numb)) {
					ids.add(Long.valueOf(t.getKey()));
					acctNumSet.addAll(t.getValue());
					// Stops checking this template after the first matching account, so its id is
					// added only once.
					break;
				}
			}
		});
		return Pair.onePair(ids, acctNumSet);
	}

	public static Template2AcctModel getTemplate2AcctModelFromRedis(Object modelId) {
		// Returns null when nothing is cached under the model's key.
		String cache = AppCacheServiceHelper.get("Template2AcctModel" + modelId, String.class);
		if (StringUtils.isNotEmpty(cache)) {
			return (Template2AcctModel) ObjectSerialUtil.deSerializedBytes(cache);
		}
		return null;
	}

	private static Set<String> findAcctNumbsInTemplateModel(TemplateModel template) {
		return TemplateRangeService.findMembsBySpecificDim(DimTypesEnum.ACCOUNT.getNumber(), template);
	}


	public static Map<Object, DynamicObject> getTemplates(Object[] tempIds) {
		// Loads number, name and catalog name through the business data cache, keyed by template
		// id.
		QFilter filter = new QFilter("id", QCP.in, tempIds);
		return BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "number,name,templatecatalog.name",
				new QFilter[] { filter });
	}

	/**
	 * Maps each group to the id of its fixed or dynamic template with status "1" and the highest
	 * versionnumber. Rows arrive in descending versionnumber order, and putIfAbsent keeps the
	 * first row per group.
	 */
	public static Map<Long, Long> getGroupId2LastTempIdMap(long modelId) {
		DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_templateentity",
				"id,number,name,group,versionnumber",
				new QFilter[] { new QFilter("model", QCP.equals, modelId),
						new QFilter("templatetype", QCP.in, Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType()))),
						new QFilter("status", QCP.equals, "1") },
				"versionnumber desc");
		Map<Long, Long> map = new HashMap<>(16);
		tpls.forEach(t -> map.putIfAbsent(t.getLong("group"), t.getLong("id")));
		return map;
	}
}
