/*
 * Copies the exchange rates of one entity from a source scenario, year and period into a target
 * scenario, year and period, then rewrites the target in one transaction. copyData loads the
 * source rows and clones them with the target year, period and scenario. It keeps each referring
 * pair together by giving the master copy a fresh id that the partner copy points to through
 * fromid. getRemoveExsitRates picks the target rows to delete, setListOrder renumbers eseq so
 * copies take the slots of the rows they replace, and the transaction then deletes, saves,
 * updates, recalculates triangle rates and pushes rows to OLAP. The reset, carry-over and lookup
 * helpers share a per-thread list of beginning-of-year rate columns.
 */
package kd.fi.bcm.business.exchangeRate;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/*
 * 汇率套复制ServiceHelper
 */
public class ExchangeRateCopyServiceHelper {

	/**
	 * Filter field names shared by the source, target and delete queries.
	 */
	private static final String MODEL = "model";
	private static final String SCENE = "scene";
	private static final String FY = "fy";
	private static final String PERIOD = "period";

	/**
	 * Resource group passed to ResManager for the localized messages of this class.
	 */
	private static final String SYSTEM_TYPE = "fi-bcm-business";

	/**
	 * Returns a ResultBox holding an error on an unset id, on identical source and target, or when
	 * anything in the transaction throws. Once the transaction is reached, the target's rate cache
	 * is cleared even after a rollback.
	 */
	public static ResultBox copyData(FixedItem srcctx, FixedItem tgtctx) {

		ResultBox result = ResultBox.of();
		Long modelId = srcctx.getModelId();
		Long entityId = srcctx.getEntityId();

		Long originfyId = srcctx.getFyId();
		Long originperiodId = srcctx.getPeriodId();
		Long targetfyId = tgtctx.getFyId();
		Long targetperiodId = tgtctx.getPeriodId();

		// An id of 0 counts as unset. Scenarios are not checked here, and a 0 target scenario
		// later leaves the copies with a null scene.
		if (modelId == 0L || entityId == 0L || targetfyId == 0L || targetperiodId == 0L || originfyId == 0L
				|| originperiodId == 0L) {
			result.addError(ResManager.loadKDString("体系财年汇率组织期间不能为空。",
					"ExchangeRateCopy_3", ExchangeRateCopyServiceHelper.SYSTEM_TYPE));
			return result;

		}

		Long targentSceneId = tgtctx.getScenarioId();
		Long sourceSceneId = srcctx.getScenarioId();

		// When the model's CM009 switch is false, the beginning-of-year columns of each copy are
		// zeroed, and later refilled from a matching target row if there is one.
		boolean isUpdateRate = ConfigServiceHelper.getBoolParam(modelId,"CM009");

		// Year, period and scenario are each compared with their target counterparts; equal
		// source and target are rejected.
		if ((originfyId.compareTo(targetfyId) == 0) && (originperiodId.compareTo(targetperiodId) == 0)
				&& (sourceSceneId.compareTo(targentSceneId) == 0)) {
			result.addError(ResManager.loadKDString("源和目标不能相同。", "ExchangeRateCopy_2", ExchangeRateCopyServiceHelper.SYSTEM_TYPE));
			return result;
		}

		CloneUtils clone = new CloneUtils(true, true);

		QFBuilder qfBuilder = new QFBuilder(ExchangeRateCopyServiceHelper.MODEL, "=", modelId);

		qfBuilder.add(ExchangeRateCopyServiceHelper.SCENE, "=", sourceSceneId);
		qfBuilder.add(ExchangeRateCopyServiceHelper.FY, "=", originfyId);
		qfBuilder.add(ExchangeRateCopyServiceHelper.PERIOD, "=", originperiodId);
		qfBuilder.add("entity", "=", entityId);
		qfBuilder.add("triangle", "=", " ");

		// 准备对应的源数据
		Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();

		// Keyed by row id, so a partner can be looked up directly by its fromid.
		Map<Object, DynamicObject> originRatesMap = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate",
				String.join(",", fields), qfBuilder.toArray(), "eseq");
		List<DynamicObject> objs = new ArrayList<>(originRatesMap.size());
		// The target year and period objects are loaded once and set on every clone.
		DynamicObject fyobj = BusinessDataServiceHelper.loadSingle(targetfyId, "bcm_fymembertree");
		DynamicObject periodobj = BusinessDataServiceHelper.loadSingle(targetperiodId, "bcm_periodmembertree");

		List<Pair<DynamicObject, DynamicObject>> coupled = new ArrayList<>(originRatesMap.size());
		// addCoupledKeys holds (mutual key, master key) pairs and addKeys holds the keys of
		// unpaired copies; both feed the ordering step. A key is the source number and target
		// number joined by "|".
		List<Pair<String, String>> addCoupledKeys = new ArrayList<>(coupled.size());
		List<String> addKeys = new ArrayList<>(coupled.size());
		// 收集成对的互引数据
		originRatesMap.forEach((k, v) -> {
			Long fromId = v.getLong("fromid");
			if (!StringUtils.isEmpty(v.getString("triangle"))
					|| StringUtils.isEmpty(v.getString("source.number")) || StringUtils.isEmpty(v.getString("target.number"))) {
				return;
			}
			// 只缓存一对
			if (fromId != 0L) {
				Pair<DynamicObject, DynamicObject> data = new Pair<>(originRatesMap.get(k), originRatesMap.get(fromId));
				coupled.add(data);
			}
		});

		// 处理成对的数据
		for (Object data : coupled) {
			Pair<DynamicObject, DynamicObject> myrate = (Pair<DynamicObject, DynamicObject>) data;
			// The row that fromid points to is treated as the master, and the referring row as the
			// mutual one.
			DynamicObject master = myrate.p2;
			DynamicObject mutual = myrate.p1;

			// The master copy gets a fresh id so that the mutual copy's fromid can point at it,
			// which keeps the pair linked in the target.
			Long id = GlobalIdUtil.genGlobalLongId();

			DynamicObject newMasterRate = (DynamicObject) clone.clone(master);
			newMasterRate.set("fy", fyobj);
			newMasterRate.set("period", periodobj);
			newMasterRate.set(ExchangeRateCopyServiceHelper.SCENE,
					targentSceneId == 0L ? null
							: BusinessDataServiceHelper.loadSingle(targentSceneId, "bcm_scenemembertree"));
			newMasterRate.set("id", id);
			String masterKey = master.getString("source.number") + "|" + master.getString("target.number");
			if (!isUpdateRate){
				resetBeginRateCols(modelId,newMasterRate);
			}
			objs.add(newMasterRate);

			// 处理互引
			DynamicObject newMutualRate = (DynamicObject) clone.clone(mutual);
			newMutualRate.set("fy", fyobj);
			newMutualRate.set("period", periodobj);
			newMutualRate.set("fromid", id);
			newMutualRate.set(ExchangeRateCopyServiceHelper.SCENE,
					targentSceneId == 0L ? null
							: BusinessDataServiceHelper.loadSingle(targentSceneId, "bcm_scenemembertree"));
			String mutualKey = mutual.getString("source.number") + "|" + mutual.getString("target.number");
			addCoupledKeys.add(new Pair<String, String>(mutualKey, masterKey));
			objs.add(newMutualRate);
			if (!isUpdateRate){
				resetBeginRateCols(modelId,newMutualRate);
			}
			// 从Map移除,防止后续处理
			originRatesMap.remove(master.getLong("id"));
			originRatesMap.remove(mutual.getLong("id"));

		}

		// Unpaired rows are cloned the same way but get no link, and their keys go to addKeys.
		for (DynamicObject rate : originRatesMap.values()) {

			if (!StringUtils.isEmpty(rate.getString("triangle"))
					|| StringUtils.isEmpty(rate.getString("source.number")) || StringUtils.isEmpty(rate.getString("target.number"))) {
				continue;
			}

			DynamicObject newRate = (DynamicObject) clone.clone(rate);
			newRate.set("fy", fyobj);
			newRate.set("period", periodobj);
			newRate.set(ExchangeRateCopyServiceHelper.SCENE,
					targentSceneId == 0L ? null
							: BusinessDataServiceHelper.loadSingle(targentSceneId, "bcm_scenemembertree"));
			if (!isUpdateRate){
				resetBeginRateCols(modelId,newRate);
			}
			addKeys.add(newRate.getString("source.number") + "|" + newRate.getString("target.number"));
			objs.add(newRate);
		}

		// 查找目标中已经存在的汇率
		qfBuilder.clear();

		qfBuilder.and(ExchangeRateCopyServiceHelper.MODEL, "=", modelId);
		qfBuilder.add(ExchangeRateCopyServiceHelper.SCENE, "=", targentSceneId);
		qfBuilder.add(ExchangeRateCopyServiceHelper.FY, "=", targetfyId);
		qfBuilder.add(ExchangeRateCopyServiceHelper.PERIOD, "=", targetperiodId);
		qfBuilder.add("entity", "=", entityId);

		Map<Object, DynamicObject> existRateMap = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate",
				String.join(",", fields), qfBuilder.toArray(), "eseq");

		// Besides returning the ids to delete, this call may write target beginning-of-year values
		// into the copies in objs, so it has to run before objs is saved.
		Set<Long> needRemoveIds = getRemoveExsitRates(existRateMap, objs,isUpdateRate);

		// 找到需要删除的已存在数据
		qfBuilder.clear();
		// This id filter is the one the delete inside the transaction uses.
		qfBuilder.and("id", "in", needRemoveIds);
		// 生成olap的数据使用
		List<DynamicObject> needRemoveObjs = existRateMap.values().stream()
				.filter(s -> needRemoveIds.contains(s.getLong("id"))).collect(Collectors.toList());
		// 把存在的键取出来
		List<String> removeKeys = needRemoveObjs.stream().map(s -> s.getString("source.number") + '|' + s.getString("target.number"))
				.collect(Collectors.toList());

		// The current eseq order of the target's non-triangle rows is the base that the copies are
		// fitted into.
		List<String> sortedRateKeys = existRateMap.values().stream()
				.filter(s -> StringUtils.isEmpty(s.getString("triangle")))
				.sorted(Comparator.comparing(s -> s.getLong("eseq")))
				.map(s -> s.getString("source.number") + '|' + s.getString("target.number")).collect(Collectors.toList());
		// 先转换数据，去掉要删除已经存在的元素，把互引的数据添加上，不影响原有的排序
		List<String> sortedKeys = new ArrayList<>(sortedRateKeys.size());
		// A kept key stays. A replaced key that belongs to a copied pair is swapped for the master
		// key, then the mutual key. A replaced unpaired key stays only if a copy brings it back,
		// and any other replaced key drops out. Example: target order A, M, X, with M and X
		// replaced by a copied pair (master M, mutual X), gives A, M, X, M, X; the distinct step
		// reduces this to A, M, X.
		for (String currenKey : sortedRateKeys) {
			if (removeKeys.contains(currenKey)) {
				Optional<Pair<String, String>> key = addCoupledKeys.stream()
						.filter(s -> currenKey.equals(s.p2) || currenKey.equals(s.p1)).findFirst();
				if (key.isPresent()) {
					sortedKeys.add(key.get().p2);
					sortedKeys.add(key.get().p1);
				} else {
					// 没有互引的数据，只有主键的数据的时候
					if (addKeys.contains(currenKey)) {
						sortedKeys.add(currenKey);
					}
				}
			} else {
				sortedKeys.add(currenKey);
			}
		}
		List<String> realSortedKeys = sortedKeys.stream().distinct().collect(Collectors.toList());
		// 主健集合
		Set<String> currentObjs = objs.stream()
				.map(s -> s.getString("source.number") + "|" + s.getString("target.number")).collect(Collectors.toSet());
		// 找到需要更新的已存在数据
		List<DynamicObject> updateObjs = existRateMap.values().stream().filter(s -> {
			String key = s.getString("source.number") + "|" + s.getString("target.number");
			return !currentObjs.contains(key) && !removeKeys.contains(key);
		}).collect(Collectors.toList());
		// 加入要更新的数据
		objs.addAll(updateObjs);
		// 根据Key集合对操作集合进行排序并重设eseq，未在Key集合中的排在最后
		setListOrder(realSortedKeys, objs);
		// 准备完毕,开启事务统一保存
		objs.removeAll(updateObjs);
		// updateObjs were added to objs only to get eseq values and were taken out again, so they
		// are updated rather than inserted. The delete runs before the save, so replaced keys are
		// gone when the copies arrive.
		try (TXHandle tx = TX.required("ExchangeRatePlanCopy")) {
			try {
				// 先删除
				DeleteServiceHelper.delete("bcm_exchagerate", qfBuilder.toArray());
				// 保存
				SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
				// 更新时保留原修改日期和修改人
				OperateOption op = OperateOption.create();
				op.setVariableValue("updateModifyDate", "false");
				op.setVariableValue("currentUserId", "false");
				SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[0]), op);
				// 最后更新计算三角行 更新olap的数据
				ExchangeRateShareSceneHelper.calcTriangleRate(tgtctx);
				// 把原来现在需要删除的数据从olap中删除
				ExchangeRateShareSceneHelper.saveOlap4Rows(needRemoveObjs, true, tgtctx, null, OlapSourceEnum.M1);
				// After the triangle recalculation, OLAP first gets deletions for the removed
				// target rows and then the newly saved copies.
				ExchangeRateShareSceneHelper.saveOlap4Rows(objs, false, tgtctx, null, OlapSourceEnum.M1);
				OperationLogUtil.writeOperationLog(OpItemEnum.COPY.getName(),
						String.format("%1$s%2$s", getDetailLogMsg(srcctx, tgtctx), ResultStatusEnum.SUCCESS.getName()),
						tgtctx.getModelId(), "bcm_exchagerate");
			} catch (Throwable e) {
				// Any failure rolls back the delete, save and update together, and its message
				// goes into the result.
				tx.markRollback();
				result.addError(e.getMessage());
				OperationLogUtil.writeOperationLog(OpItemEnum.COPY.getName(),
						String.format("%1$s%2$s", getDetailLogMsg(srcctx, tgtctx), ResultStatusEnum.FAIL.getName()),
						tgtctx.getModelId(), "bcm_exchagerate");
			}
		}
		// 清理汇率缓存
		ExchangeQueryHelper.clearRateCache(new BaseData(tgtctx));
		return result;
	}

	/**
	 * Sorts targetList in place by each row's key position in orderRegulation, then writes eseq 0,
	 * 1, 2 and so on in that order. A found index i scores size minus i, so earlier positions
	 * score higher, while an unfound key scores -1. Example: rows A, B, C with rule [A, B] score
	 * 3, 2 and -1, and get eseq 0, 1 and 2.
	 */
	public static void setListOrder(List<String> orderRegulation, List<DynamicObject> targetList) {
		Collections.sort(targetList, (o1, o2) -> {
			int io1 = orderRegulation.indexOf(
					o1.getString("source.number") + "|" + o1.getString("target.number"));
			int io2 = orderRegulation.indexOf(
					o2.getString("source.number") + "|" + o2.getString("target.number"));
			// 没找到的，就排到最后，找到的按排序规则中的位置向前排
			if (io1 != -1) {
				io1 = targetList.size() - io1;
			}
			if (io2 != -1) {
				io2 = targetList.size() - io2;
			}

			return io2 - io1;
		});
		int i = 0;
		for (DynamicObject object : targetList) {
			object.set("eseq", i);
			i++;
		}
	}

	/**
	 * Filters on the context's model, year, period and entity, with scene 0 when rate sharing is
	 * open for the entity and the context scenario otherwise. It loads the matching rates and
	 * sends them to OLAP as deletions inside a transaction; a failure rolls back and logs a failed
	 * delete.
	 */
	public static void deleteExchangeRate(FixedItem ctx) {
		QFBuilder qfBuilder = new QFBuilder(ExchangeRateCopyServiceHelper.MODEL, "=", ctx.getModelId());
		Long entityId = ctx.getEntityId();
		if (ExchangeRateShareSceneHelper.isOpenRateShare(entityId.toString())) {
			qfBuilder.add(ExchangeRateCopyServiceHelper.SCENE, "=", 0L);
		} else {
			qfBuilder.add(ExchangeRateCopyServiceHelper.SCENE, "=", ctx.getScenarioId());
		}
		qfBuilder.add(ExchangeRateCopyServiceHelper.FY, "=", ctx.getFyId());
		qfBuilder.add(ExchangeRateCopyServiceHelper.PERIOD, "=", ctx.getPeriodId());
		qfBuilder.add("entity", "=", entityId);

		Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();

		Map<Object, DynamicObject> originRatesMap = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate",
				String.join(",", fields), qfBuilder.toArray());
		Set<Object> originIds = originRatesMap.keySet();
		List<DynamicObject> originObjs = originRatesMap.values().stream().collect(Collectors.toList());

		try (TXHandle tx = TX.required("ExchangeRatePlanDelete")) {
			try {
				new QFilter("id", "in", originIds);
				// 发送删除olap的数据
				ExchangeRateShareSceneHelper.saveOlap4Rows(originObjs, true, ctx, null, OlapSourceEnum.M1);
			} catch (Throwable t) {
				tx.markRollback();
				OperationLogUtil.writeOperationLog(OpItemEnum.DELETE.getName(),
						String.format("%1$s%2$s", getDetailLogMsg(ctx), ResultStatusEnum.FAIL.getName()),
						ctx.getModelId(), "bcm_exchagerate");
			}
		}
	}

	/**
	 * Log text naming the source and target contexts through a localized template.
	 */
	private static String getDetailLogMsg(FixedItem srcctx, FixedItem tgtctx) {
		return String.format(ResManager.loadKDString("%1$s来源于复制汇率%2$s", "ExchangeRateCopy_0", ExchangeRateCopyServiceHelper.SYSTEM_TYPE),
				getDetailLogMsg(srcctx), getDetailLogMsg(tgtctx));
	}

	/**
	 * Scenario, year, period and entity numbers joined by single spaces.
	 */
	private static String getDetailLogMsg(FixedItem ctx) {
		StringBuilder sb = new StringBuilder();
		sb.append(ctx.getScenarioNum());
		sb.append(" ");
		sb.append(ctx.getFyNum());
		sb.append(" ");
		sb.append(ctx.getPeriodNum());
		sb.append(" ");
		sb.append(ctx.getEntityNum());
		return sb.toString();
	}

	/**
	 * Returns the ids of target rows to delete: triangle or incomplete rows, rows whose key is
	 * being copied in, and the partner of any such row. When isUpdateRate is false, it also writes
	 * the target row's beginning-of-year columns into the incoming copy.
	 */
	private static Set<Long> getRemoveExsitRates(Map<Object, DynamicObject> existRates,
			List<DynamicObject> copyedrates,Boolean isUpdateRate) {
		Set<Long> needRemoveIds = new HashSet<>(copyedrates.size());
		List<Pair<Long, Long>> coupled = new ArrayList<>(existRates.size());
		existRates.forEach((k, v) -> {
			String sourceNumber= v.getString("source.number");
			String targetNumber= v.getString("target.number");
			if (!StringUtil.isEmpty(v.getString("triangle"))
					|| StringUtils.isEmpty(sourceNumber)
					|| StringUtils.isEmpty(targetNumber)) {
				needRemoveIds.add(v.getLong("id"));
				return;
			}
			// An incoming copy matches when both its source and target numbers are equal; the
			// first match is the one refilled.
			Optional<DynamicObject> incoming = copyedrates.stream().filter(
					s -> s.getString("source.number").equals(sourceNumber) && s.getString("target.number").equals(targetNumber))
					.findFirst();
			if (incoming.isPresent()) {
				needRemoveIds.add(v.getLong("id"));
				//更新期初数据
				if (!isUpdateRate){
					// Copies the beginning-of-year values from this target row into the incoming
					// copy.
					getBeginRateCols(v.getLong("model.id")).stream().forEach(s -> incoming.get().set(s, v.get(s)));
				}
			}
		});
		//成对的互引数据需要同时删除
		existRates.forEach((k, v) -> {
			// Collects (row id, fromid) for non-triangle rows. The pass below then marks one side
			// of each pair whenever the other side is already marked.
			Long fromId = v.getLong("fromid");
			if (fromId != 0L && StringUtils.isEmpty(v.getString("triangle"))) {
				coupled.add(new Pair<>(v.getLong("id"), fromId));
			}
		});
		coupled.forEach(s -> {
			if (needRemoveIds.contains(s.p1)) {
				needRemoveIds.add(s.p2);
			} else if (needRemoveIds.contains(s.p2)) {
				needRemoveIds.add(s.p1);
			}
		});

		return needRemoveIds;
	}
	/**
	 * Sets each beginning-of-year rate column of the model to zero on obj.
	 */
	public static void resetBeginRateCols(Long modelId, DynamicObject obj) {
		getBeginRateCols(modelId).stream().forEach(s -> obj.set(s, BigDecimal.ZERO));
	}
	public static Set<String> getBeginRateCols(Long modelId){
		// Computed once per thread for each model id: the model's rate columns, mapped to their
		// real rate numbers, that start with one of the three beginning-of-year prefixes.
		return (Set<String>) ThreadCache.get(modelId + "beginYearRateCols", () -> {
			DynamicObjectCollection allRateColumns = ExchangeRateShareSceneHelper.getAllRateAccount(modelId);
			List<String> beginCols = Lists.newArrayList("beginyear","boyaveragerate","boyuserdefinedrate");
			Set<String> unCols = allRateColumns.stream()
					.map(s -> ExchangeRateShareSceneHelper.getRealRateNumber(s.getString("number")))
					.filter(s -> beginCols.stream().anyMatch(k-> s.startsWith(k)))
					.collect(Collectors.toSet());
			return unCols;
		});
	}

}
