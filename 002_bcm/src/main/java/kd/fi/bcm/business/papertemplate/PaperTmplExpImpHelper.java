/*
 * Static helpers for importing and exporting paper templates. They find the highest-version
 * template for each number within a catalog branch, and build unsaved scenario-scope and
 * assignment-record objects for a template. They also check member numbers against a dimension's
 * member tree through MemberReader, and resolve extended-model ids, member ids and dimension field
 * mappings. getErrorMsg and getNotExistNumber strip nulls from the caller's collection in place,
 * so it must be mutable. getExtModelIdByNum is the only method that keeps a result between calls,
 * in the per-thread ThreadCache.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 底稿模板导出辅助类
 * 
 */
public class PaperTmplExpImpHelper {

	/**
	 * 获取模板信息 最新版本号、模板组id、最新版本id、模板目录id
	 * 
	 * @param modelId
	 * @param type
	 *            目录
	 * @param numberSet
	 *            模板组number
	 * @return Map< number,[version,groupId,tmplId,catalogId] >
	 */
	public static Map<String, FourTuple<Integer, Long, Long, Long>> getTmplMaxVersion(Long modelId,
			TemplateCatalogEnum type, Set<String> numberSet) {
		Map<String, FourTuple<Integer, Long, Long, Long>> numberWithIdMaps = new HashMap<>(16);
		Set<Long> catalogIds;
		// Selects this model's paper-template catalogs whose long number starts with the type's
		// long number, so the catalog for the type and every catalog under that prefix are
		// searched.
		QFBuilder catalogFilter = new QFBuilder("model", "=", modelId)
				.and("catalogtype", "=", TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType())
				.and("longnumber", "like", type.getLongnumber() + "%");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_papertemplatecatalog",
				"id", catalogFilter.toArray());
		catalogIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelId);
		builder.add("templatecatalog", "in", catalogIds);
		builder.add("number", "in", numberSet);
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_papertemplate",
				"id,number,versionnumber,group,templatecatalog", builder.toArray());
		// No matching template gives an empty map rather than null.
		if (doc == null || doc.isEmpty()) {
			return numberWithIdMaps;
		}
		// Several versions of one number are collapsed by the merge function, which keeps the
		// tuple with the larger version (item1). For example, rows for number A with versions 2
		// and 3 leave the version-3 row's group, id and catalog. On equal versions the later row
		// wins.
		numberWithIdMaps = doc.stream()
				.collect(Collectors.toMap(e -> e.getString("number"),
						e -> new FourTuple<>(e.getInt("versionnumber"), 
								e.getLong("group"), 
								e.getLong("id"),
								e.getLong("templatecatalog")),
						(e1, e2) -> e1.item1 > e2.item1 ? e1 : e2));
		return numberWithIdMaps;
	}

	/**
	 * 生产模板适用范围对象
	 * 
	 * @param modelId
	 * @param sceneid
	 *            场景id
	 * @param groupId
	 *            模板组id
	 * @param type
	 *            底稿类型
	 * @return
	 */
	public static DynamicObject createTmplSceneDyn(Long modelId, Long sceneid, Long groupId, PaperTemplateTypeEnum type) {
		// 生成适用范围
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
		// Returns a new object without saving it. Scope is always RangeEnum.VALUE_10, stored as a
		// string, and the record is marked applicable rather than excepted.
		dyn.set("model", modelId);
		dyn.set("scenario", sceneid);
		dyn.set("scope", String.valueOf(RangeEnum.VALUE_10.getValue()));
		dyn.set("isexcept", PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode());
		dyn.set("groupid", groupId);
		dyn.set("type", type.getCode());
		return dyn;
	}

	/**
	 * 生成模板分配记录对象 bcm_templateassignrecord
	 * 
	 * @param modelId
	 * @param newTmplid
	 *            模版id
	 * @param oldTmplId
	 *            模版id
	 * @return
	 */
	public static List<DynamicObject> createDistributionDyn(Long modelId, long newTmplid, Long oldTmplId) {
		List<DynamicObject> result = new ArrayList<>(16);
		// Field names come from the entity metadata, so every field the entity defines is queried
		// and copied, including fields added later.
		Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_templateassignrecord").getAllFields().keySet();
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateassignrecord", String.join(",", fields),
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("template", "=", oldTmplId) });
		// Each assignment record of the old template becomes one new object, so an old template
		// with no records yields an empty list.
		for (DynamicObject dyn : doc) {
			DynamicObject item = BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
			for (String field : fields) {
				item.set(field, dyn.get(field));
			}
			// Set after the copy loop so the new template id overrides the copied one.
			item.set("template", newTmplid);
			result.add(item);
		}
		return result;
	}

	/**
	 * 检索维度下成员是否存在
	 * 
	 * @param dimNum
	 *            维度编码
	 * @param numbers
	 *            成员编码集合
	 * @return
	 */
	public static String getErrorMsg(String modelNum, String dimNum, Set<String> numbers) {
		if (numbers != null) {
			// Removes nulls from the caller's set itself. A null or all-null input returns "",
			// while input that passes every check falls through to null at the end.
			numbers.removeIf(Objects::isNull);
		}
		if (CollectionUtils.isEmpty(numbers)) {
			return "";
		}
		Set<String> notExistNumber = new HashSet<>(16);
		Set<String> errorNumber = new HashSet<>(16);
		for (String number : numbers) {
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, number);
			// On the my-company and internal-company dimensions, a number missing from the tree is
			// still accepted when it matches a SystemVarsEnum system variable.
			if (IDNumberTreeNode.NotFoundTreeNode == node) {
				if (!PresetConstant.MYCOMPANY_DIM.equals(dimNum) 
						&& !PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)) {
					notExistNumber.add(number);
				} else {
					SystemVarsEnum dimVarsByNumber = SystemVarsEnum.getDimVarsByNumber(number);
					if (Objects.isNull(dimVarsByNumber)) {
						notExistNumber.add(number);
					}
				}
			} else if (!node.isLeaf()) {
				// Members that have children are rejected; only leaf members are allowed.
				errorNumber.add(number);
			} else if (PresetConstant.ACCOUNT_DIM.equals(dimNum)
					&& !SystemVarsEnum.CURRENT.getNumber().equalsIgnoreCase(number)) {
				// On the account dimension, a leaf other than the CURRENT variable must also have
				// accountpart.isaccountoffset true. A missing property counts as false.
				boolean isaccountoffset =  node.getProperty("accountpart.isaccountoffset") == null?
						false : (boolean)node.getProperty("accountpart.isaccountoffset");
				if (!isaccountoffset) {
					errorNumber.add(number);
				}
			}
		}
		// Only one message is returned, and missing members take precedence over non-leaf or
		// non-offset ones. Numbers come out in hash-set order, here in the set's bracketed form
		// and below joined by commas.
		if (!CollectionUtils.isEmpty(notExistNumber)) {
			return String.format(
					ResManager.loadKDString("维度[%1$s]中没有找到编码为%2$s的成员。", "InvTemplateHelper_5", "fi-bcm-business", new Object[0]),
					dimNum, notExistNumber);
		} else if (!CollectionUtils.isEmpty(errorNumber)) {
			if (PresetConstant.ACCOUNT_DIM.equals(dimNum)) {
				return String.format(ResManager.loadKDString("维度[%1$s]中的成员[%2$s]不是明细且抵销成员。", "InvTmplImportExportHelper_1",
						"fi-bcm-business", new Object[0]), dimNum, String.join(",", errorNumber));
			} else {
				return String.format(ResManager.loadKDString("维度[%1$s]中的成员[%2$s]不是明细成员。", "InvTmplImportExportHelper_2",
						"fi-bcm-business", new Object[0]), dimNum, String.join(",", errorNumber));
			}
		}
		return null;
	}

	/**
	 * 得到不存在的成员编码
	 * 
	 * @param modelNum
	 *            模型编码
	 * @param dimNum
	 *            维度编码
	 * @param numbers
	 *            成员编码集合
	 * @return 不存在的成员编码拼接后的字符串
	 */
	public static String getNotExistNumber(String modelNum, String dimNum, Collection<String> numbers) {
		// Same in-place null removal as getErrorMsg, but there is no system-variable exemption
		// here: any number not in the tree is reported.
		if (numbers != null) {
			numbers.removeIf(Objects::isNull);
		}
		if (numbers == null || numbers.isEmpty()) {
			return "";
		}
		Set<String> notExistNumber = new HashSet<>(16);
		for (String number : numbers) {
			if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findMemberByNumber(modelNum, dimNum, number)) {
				notExistNumber.add(number);
			}
		}
		// Comma-joined in hash-set order; an empty string means every number exists.
		return String.join(",", notExistNumber);
	}

	/**
	 * 根据扩展模型编码取扩展模型id
	 * 
	 * @param modelId
	 * @param extmodelNumber
	 * @return
	 */
	public static Long getExtModelIdByNum(Long modelId, String extmodelNumber) {
		// The per-thread cache key combines the extended-model number and model id, so repeated
		// lookups in one thread skip the query. A missing extended model yields null.
		return (Long) ThreadCache.get("ExtModelId-" + extmodelNumber + modelId, () -> {
			DynamicObject dyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
					new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", extmodelNumber) });
			if (dyn != null) {
				return dyn.getLong("id");
			}
			return null;
		});
	}

	/**
	 * 根据维度编码、成员编码获取成员id
	 * 
	 * @param modelId
	 * @param dimNum
	 * @param number
	 * @return
	 */
	public static Long getMemberId(Long modelId, String dimNum, String number) {
		// A blank dimension or member number yields null without any lookup.
		if (StringUtils.isBlank(dimNum) || StringUtils.isBlank(number)) {
			return null;
		}
		// 我的公司、内部公司
		if (PresetConstant.MYCOMPANY_DIM.equals(dimNum) ||	PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)) {
			// On the two company dimensions, a system-variable number resolves to the enum's own
			// id before the member tree is consulted.
			SystemVarsEnum dimVarsByNumber = SystemVarsEnum.getDimVarsByNumber(number);
			if (Objects.nonNull(dimVarsByNumber)) {
				return LongUtil.toLong(dimVarsByNumber.getId());
			}
		}
		// Resolves the model number from the id, then searches the member tree. An unknown member
		// gives null.
		IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, number);
		if (IDNumberTreeNode.NotFoundTreeNode == node) {
			return null;
		}
		return node.getId();
	}

	/**
	 * 根据维度映射字段, 取维度编码
	 * @param modelId
	 */
	public static Map<String, String> getDimFieldMapped(Long modelId) {
		// Dimensions are read in dseq order. Each is keyed by its fieldmapped value, or by its own
		// number when fieldmapped is blank, and maps to its number. When two dimensions share a
		// key, the first in dseq order is kept.
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
				"id, number, fieldmapped",
				new QFBuilder().add("model", "=", modelId).toArray(),
				"dseq");
		return dims.stream()
				.collect(Collectors.toMap(k -> StringUtils.isBlank(k.getString("fieldmapped"))
								? k.getString("number") : k.getString("fieldmapped"),
						v -> v.getString("number"),
						(e1, e2) -> e1));
	}

	/**
	 * Only when isRequest is true is a null value, or one whose text is blank, replaced by
	 * defaultValue. Otherwise the value is returned unchanged, even if null.
	 */
	public static Object getOrDeafult(boolean isRequest, Object value, Object defaultValue) {
		if (isRequest && (value == null || StringUtils.isBlank(value.toString()))) {
			return defaultValue;
		}
		return value;
	}

}
