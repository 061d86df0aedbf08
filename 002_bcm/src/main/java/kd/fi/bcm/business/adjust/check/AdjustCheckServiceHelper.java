/*
 * Recomputes the money balances of audited adjustment entries into the model's OLAP cube when
 * adjustment documents are audited or sent back, and repairs entry organisation and merge-node
 * fields. The entry points fill an AdjustCheckContext with model, scene, year, period and document
 * ids, then recomputeForAICombine runs, in one new transaction: collect the dimension scope of the
 * selected entries, lock their dimension combinations, rewrite document status, and recompute.
 * collectDimenScope fills the context's set of dimension combinations, and recomputeAuditData
 * drains it. Rows that still have audited data get summed balances, and every leftover combination
 * is written as null. ThreadCache flags decide whether locking is skipped and whether a lock
 * failure is swallowed.
 */
package kd.fi.bcm.business.adjust.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AdjustCheckServiceHelper{

	// 日志
	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustCheckServiceHelper.class);

	/**
	 * Preset dimensions that queryRecomputeData takes out of the scope first: all but olaporg are
	 * filtered by member id; olaporg is filtered by its stored code.
	 */
	private final static List<String> DEFAULT_DIMS_SET = Collections
			.unmodifiableList(Arrays.asList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM,
					PresetConstant.PERIOD_DIM, "olaporg", PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM));

	/**
	 * When ThreadCache holds a "cache_node_prefix" value, runs are serialised through a
	 * distributed lock of that name, waiting up to 120000 ms (two minutes); if the lock is not
	 * obtained in that time the recompute still runs, unlocked.
	 */
	public static void doSysToMddSameProcess(long model, long scene, long year, long period, Collection<Long> elimids, boolean isAudit){
		String processId = (String) ThreadCache.get("cache_node_prefix");
		if(StringUtils.isEmpty(processId)){
			doSysToMdd(model,scene,year,period,elimids,isAudit,null);
		}else{
			try(DLock dl = DLock.create(processId);){
				if(dl.tryLock(120000L)){
					try{
						doSysToMdd(model,scene,year,period,elimids,isAudit,null);
					}finally{
						// Released before try-with-resources closes the lock object.
						dl.unlock();
					}
				}else{
					doSysToMdd(model,scene,year,period,elimids,isAudit,null);
				}
			}
		}
	}

	public static void doSysToMdd(long model, long scene, long year, long period, Collection<Long> elimids,
							  boolean isAudit) {
		doSysToMdd(model, scene, year, period, elimids, isAudit, null);
	}

	/**
	 * Does nothing when elimids is null or empty; duplicate ids collapse into the context's id
	 * set. Without adjLog the context keeps whatever record log it already holds.
	 */
	public static void doSysToMdd(long model, long scene, long year, long period, Collection<Long> elimids,
			boolean isAudit, AdjRecordLog adjLog) {

		AdjustCheckContext ctx = new AdjustCheckContext();
		if (adjLog != null) {
			ctx.setAdjRecordLog(adjLog);
		}
		ctx.setModel(Pair.onePair(model, MemberReader.findModelNumberById(model)));
		ctx.setYear(year);
		ctx.setScene(scene);
		ctx.setPeriod(period);
		ctx.setAudit(isAudit);
		if(elimids != null && !elimids.isEmpty()) {
			ctx.getPks().addAll(Sets.newHashSet(elimids));
			doSysToMdd(ctx);
		}
	}

	/**
	 * 外部刷新计算逻辑
	 */
	private static void doSysToMdd(AdjustCheckContext ctx) {
		try{
			LOG.startWatch();
			recomputeForAICombine(ctx);
			// Overwrites the count set inside recomputeForAICombine, so even when a lock exception
			// was swallowed there (count 0) the final count is the number of document ids.
			ctx.getAdjRecordLog().setSuccessConut(ctx.getPks().size());
		}finally{
			LOG.infoEnd(ResManager.loadKDString("重算结束","AdjustCheckServiceHelper_1","fi-bcm-business"));
		}
	}
	
	/**
	 * Scans every entry of the model, scene, year and period. An empty olaporg is filled either
	 * with the head organisation's direct child on the entry's path (relational process) or with
	 * the entry organisation code. A zero merge id is filled with the head organisation id.
	 */
	public static void updateOlapOrgNumUpStatus(long model, long scene, long year, long period) {
		Map<Long, String> olapOrgUpMap = new HashMap<>();
		Map<Long, Long> adjHead2MergeMap = new HashMap<>();
		QFBuilder qf = new QFBuilder("model", "=", model);
		qf.add("scenario", "=", scene);
		qf.add("year", "=", year);
		qf.add("period", "=", period);
		try(DataSet ds = QueryServiceHelper.queryDataSet("updateOlapOrgNumUpStatus", "bcm_rptadjustdata",
				"adjust.entity.id,merge.id,id,process.number as Process,adjust.entity.number as oldmergeNum,merge.number as mergeNum,entity.longnumber,entity.number,olaporg",
				qf.toArray(), null, -1);){
			ds.forEachRemaining(entry -> {
				String olaporg = entry.getString("olaporg");
				// Entries that already carry an olaporg are left as they are.
				if(StringUtils.isEmpty(olaporg)){
					String olapOrg = OrgRelaProcessMembPool.isRelaProcess(entry.getString("Process"))
							? getParentDirectChild(entry.getString("oldmergeNum"), entry.getString("entity.longnumber"))
							: entry.getString("entity.number");
					// When no code can be derived (null from getParentDirectChild), the entry
					// stays empty.
					if (StringUtils.isNotEmpty(olapOrg)) {
						olapOrgUpMap.put(entry.getLong("id"), olapOrg);
					}
				}
				// 合并节点未赋值的分录,取单据头的组织补上
				long mergeId = entry.getLong("merge.id");
				if(mergeId == 0L){
					adjHead2MergeMap.put(entry.getLong("id"), entry.getLong("adjust.entity.id"));
				}
			});
			
		}
		// Both updates commit in their own new transaction, apart from the caller's.
		PlatUtil.executeWithTXNew(tx->{
			updateEntriesOlapOrg(olapOrgUpMap);
			updateEntriesMergeId(adjHead2MergeMap);
		});
	}

	/**
	 * Sends parameter batches of 1000 rows. Example: 2500 ids give two full batches inside the
	 * loop and the remaining 500 after it. The caller's map is cleared afterwards.
	 */
	public static void updateEntriesMergeId(Map<Long, Long> adjHead2MergeMap) {
		if(adjHead2MergeMap == null || adjHead2MergeMap.isEmpty()){
			return;
		}
		String sql = "update t_bcm_rptadjustdata set fmergeid = ? where fid = ?";
		List<Object[]> paramsList = new ArrayList<>();
		adjHead2MergeMap.forEach((id, mergeid) ->{
				Object[] param = new Object[2];
				param[0] = mergeid;
				param[1] = id;
				paramsList.add(param);
				if(paramsList.size() == 1000){
					DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
					paramsList.clear();
				}
			});
		if(!paramsList.isEmpty()){
			DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
			paramsList.clear();
		}
		adjHead2MergeMap.clear();
	}

	/**
	 * Same batching as updateEntriesMergeId, for the olaporg column; the passed map is emptied
	 * when done.
	 */
	public static void updateEntriesOlapOrg(Map<Long, String> toUpdateData) {
		if(toUpdateData == null || toUpdateData.isEmpty()){
			return;
		}
		String sql = "update t_bcm_rptadjustdata set folaporg = ? where fid = ?";
		List<Object[]> paramsList = new ArrayList<>();
		toUpdateData.forEach((id, olaporgNum) ->{
			Object[] param = new Object[2];
			param[0] = olaporgNum;
			param[1] = id;
			paramsList.add(param);
			if(paramsList.size() == 1000){
				DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
				paramsList.clear();
			}
		});
		if(paramsList.size() > 0){
			DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
			paramsList.clear();
		}
		toUpdateData.clear();
	}

	/**
	 * 审核重算
	 * 
	 */
	public static boolean recomputeForAICombine(AdjustCheckContext ctx) {

		// The record log is marked with the recompute status, and the trace log gets the slice and
		// dimension keys before any work begins.
		try {
			// 记录重算状态及追踪日志信息
			ctx.getAdjRecordLog().setStatus(AdjustOperationStatusEnum.RECOMPUTEDATASTATUS.getStatus());
			ctx.getTraceLog().setModelId(ctx.getModel().p1);
			ctx.getTraceLog().setSceneId(ctx.getScene());
			ctx.getTraceLog().setYearId(ctx.getYear());
			ctx.getTraceLog().setPeriodId(ctx.getPeriod());
			ctx.getTraceLog().setDimKeys(Arrays.asList(ctx.getDimKeys()));
			ctx.getTraceLog().setOperTypeEnum(ctx.isAudit() ? AdjustOperTypeEnum.AUDITOPERATION : AdjustOperTypeEnum.BACKOPERATION);
			// The order matters. The scope scan produces both the combinations and the prepared
			// lock keys that lockDimCombine needs. The status update then runs ahead of the
			// recompute, so the AUDIT status filter in the recompute query covers the status just
			// written. All four steps share one new transaction.
			PlatUtil.executeWithTXNew(tx -> {
				Map<String, Collection<String>> dimScope = collectDimenScope(ctx);
				lockDimCombine(ctx);
				updateAdjustStatus(ctx);
				recomputeAuditData(ctx, dimScope, new String[] { RptAdjustStatusEnum.AUDIT.status() });
			});
			ctx.getAdjRecordLog().setSuccessConut(ctx.getPks().size());
			// 清理缓存
			SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
			SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
		} catch(KDBizException e){
			ctx.getAdjRecordLog().setSuccessConut(0);
			if(ThreadCache.get("ignoreLock") != null && ThreadCache.get("isLockException") != null){
				LOG.info("bizRule data lock ignore");
			}else{
				ThreadCache.remove("isLockException");
				throw e;
			}
		} catch (Throwable e) {
			// Any other failure is logged and rethrown as a business exception that carries the
			// original message.
			ctx.getAdjRecordLog().setSuccessConut(0);
			LOG.error("recompute error : ", e);
			throw new KDBizException(String.format("recompute error : %s", e.getMessage()));
		} finally {
			// 分录解锁
			unlockDimCombine(ctx);
		}
		// Failures surface as exceptions, except the swallowed lock case, which also returns true.
		return true;
	}

	public static void recomputeAuditData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope,
			String[] tarStatus) {

		// Runs when the combination check is switched off or at least one combination was
		// collected; with the check on and an empty set there is nothing to write.
		if(ctx.isNoCheckDimCombineSet() || !ctx.getDimCombineSet().isEmpty()){

			try(DataSet reComputeDs = queryRecomputeData(ctx, dimenScope, tarStatus);){
				try {
					String[] dimKeys = ctx.getDimKeys();
					CellSet cellSets = new CellSet(ctx.getDimKeys(),
							new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
					cellSets.setFromQuery(false);
					List<String> members = new ArrayList<>();
					// members is one buffer reused per row, filled in dimension-key order so it
					// matches the "@"-joined keys from collectDimenScope, and cleared at the end
					// of each row.
					reComputeDs.forEachRemaining(entry -> {
						for (String dimKey : dimKeys) {
							members.add(entry.getString(dimKey));
						}
						// 有数据则跟新
						if (ctx.getDimCombineSet().remove(String.join("@", members)) || ctx.isNoCheckDimCombineSet()) {
							// Example: a summed balance of 1.000000000000005 (15 decimals) becomes
							// 1.00000000000000 at scale 14, since HALF_DOWN drops an exact half.
							BigDecimal money = entry.getBigDecimal("balance").setScale(14, RoundingMode.HALF_DOWN);
							if(!OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)){
								ctx.getTraceLog().addTag(String.join("|", members), () -> money);
							}
							cellSets.set(members.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(),
									money);
						}
						members.clear();
					});
					// Leftover combinations had entries in scope but no audited balance now (for
					// example after a send-back), so their cube cells are set to null.
					ctx.getDimCombineSet().forEach(lockKey -> {
						cellSets.set(lockKey.split("@"), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
						if(!OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)){
							ctx.getTraceLog().addTag(lockKey.replace("@", "|"), () -> null);
						}
					});
					SaveCommandInfo info = new SaveCommandInfo();
					info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
					info.setDimensions(dimKeys);
					// Sandbox organisation members must exist in the cube before saveData writes
					// cells that refer to them.
					batchCreateDimensionMembers(ctx, cellSets);
					if(!OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)) OlapCommandUtil.addSourceMeasure(ctx.getModel().p2, info, OlapSourceEnum.J1);
					OlapServiceHelper.saveData(info, cellSets, ctx.getModel().p2, true, false);
					ctx.getTraceLog().publish();
				} catch (Throwable t) {
					// Any failure while building or saving cells becomes a business exception made
					// from the localized prefix plus the throwable text.
					String errorMsg = ResManager.loadKDString("分录重算失败，失败原因：","AdjustCheckServiceHelper_3","fi-bcm-business");
					LOG.error(errorMsg, t);
					throw new KDBizException(errorMsg + ThrowableHelper.toString(t));
				}
			}
		}
	}

	/**
	 * Only for sandbox cubes during a GetJLEntryCalculate run. Finds the Entity position among the
	 * dimension keys, gathers the distinct Entity member of every money cell, and creates them in
	 * one batch call.
	 */
	private static void batchCreateDimensionMembers(AdjustCheckContext ctx, CellSet cellSets) {
		// 沙盒模型且来源为取数计算时,先批量创建组织成员
		if (OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)
				&& GetJLEntryCalculate.isFromGetJLEntryCalculate()) {
			Map<String, Integer> dimKey2Index = new HashMap<>(16);
			int i = 0;
			for (String dimKey : ctx.getDimKeys()) {
				dimKey2Index.put(dimKey, i++);
			}
			Set<String> olapOrgSet = new HashSet<>(30);
			cellSets.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField())
			.forEachRemaining(vp -> olapOrgSet.add(vp.getFirst().getKey(dimKey2Index.get("Entity"))));
			OlapServiceHelper.batchCreateDimensionMembers(ctx.getModel().p2, "Entity",
					olapOrgSet.toArray(new String[olapOrgSet.size()]));
		}
	}

	private static DataSet queryRecomputeData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope,
			String[] tarStatus) {

		QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
		// 预置维度按ID过滤,入库组织按编码过滤
		DEFAULT_DIMS_SET.forEach(dim -> {
			// Removing preset dimensions mutates the caller's scope map, so only custom dimensions
			// are left for the number-based filters below.
			Collection<String> v = dimenScope.remove(dim);
			if (v != null) {
				if ("olaporg".equals(dim)) {
					qf.add(dim, "in", v);
				} else {
					// Member codes become ids, including ids of shared nodes, so one code can add
					// several ids to the filter.
					qf.add(dim, "in", transfNum2Ids(ctx.getModel().p2, dim, new HashSet<>(v)));
				}
			}
		});
		dimenScope.forEach((k, v) -> {
			qf.add(ctx.getSctx().getDimensionByNumber(k).getFieldmapped() + ".number", "in", v);
		});
		// Only default-currency rows count, the same filter as the scope scan.
		qf.add("isdefaultcurrency", "=", "1");
		if (tarStatus.length == 1) {
			qf.add("adjust.status", "=", tarStatus[0]);
		} else {
			qf.add("adjust.status", "in", tarStatus);
		}
		DataSet rs = QueryServiceHelper.queryDataSet("queryRecomputeData", "bcm_rptadjustdata",
				getAdjEntrySelectStr(ctx.getSctx().getDimensions()), qf.toArray(), null, -1);
		// Grouping by the dimension keys, whose column aliases match them, gives one row per
		// combination. Example: two entries in one combination with balances 100 and -30 give one
		// row of 70.
		GroupbyDataSet gpRs = rs.groupBy(ctx.getDimKeys());
		gpRs.sum("balance");
		return gpRs.finish();
	}

	/**
	 * The Entity column depends on the caller. In a GetJLEntryCalculate run, relational-process
	 * rows give merge code plus "_" plus entity code (merge M1, entity E2 gives M1_E2), and other
	 * rows give the entity code. Otherwise the stored olaporg is used.
	 */
	private static String getAdjEntrySelectStr(List<Dimension> dims) {

		Set<String> fields = new HashSet<>(dims.size());
		for (Dimension dim : dims) {
			if ("Entity".equals(dim.getNumber())) {
				if (GetJLEntryCalculate.isFromGetJLEntryCalculate()) {
					Set<String> orgRelaPrpSet = OrgRelaProcessMembPool.getRelaProcessMembPool().stream()
							.map(p -> "'" + p + "'").collect(Collectors.toSet());
					StringJoiner ksqlHelper = new StringJoiner(" ");
					ksqlHelper.add("case when ");
					ksqlHelper.add("Process.number in (" + String.join(",", orgRelaPrpSet) + ")");
					ksqlHelper.add("then CONVERT(VARCHAR(50),concat(merge.number,concat('_', entity.number)))");
					ksqlHelper.add("else CONVERT(VARCHAR(50),entity.number)");
					ksqlHelper.add("end as Entity");
					fields.add(ksqlHelper.toString());
				} else {
					fields.add("olaporg as Entity");
				}
			} else if ("Process".equals(dim.getNumber())) {
				// ERAdj is reported as RAdj, so both processes add into the same cell, matching
				// the RAdj key that collectDimenScope records.
				fields.add("case when Process.number ='ERAdj' then CONVERT(VARCHAR(50),'RAdj') else CONVERT(VARCHAR(50),Process.number) end as Process");
			} else {
				fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));

			}
		}
		fields.add("id");
		// The balance follows the account direction. Debit 100 and credit 40 give 60 when
		// drcrdirect is '1', otherwise -60.
		fields.add("case when account.drcrdirect ='1' then debit-credit else credit-debit end as balance");
		return String.join(",", fields);
	}

	/**
	 * 收集分录重算维度组合范围
	 */
	private static Map<String, Collection<String>> collectDimenScope(AdjustCheckContext ctx) {
		// The multimap drops duplicate members per dimension; olaporg codes recomputed along the
		// way are gathered for one batch update at the end.
		HashMultimap<String, String> dimScope = HashMultimap.create();
		// 收集过程中重新计算出的明细分录入库组织
		Map<Long, String> olaporgUpMap = new HashMap<>();
		DataSet ds = null;
		try {
			QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
			qf.add("adjust", "in", ctx.getPks());
			qf.add("isdefaultcurrency", "=", "1");
			// 打回时只处理已审核的数据
			if (!ctx.isAudit()) {
				qf.add("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
			}
			ds = QueryServiceHelper.queryDataSet("collectDimenScope", "bcm_rptadjustdata",
					getDimScopeSelectStr(ctx.getSctx().getDimensions()), qf.toArray(), null, -1);
			List<String> members = new ArrayList<>();
			List<String> lockKeyMemList = new ArrayList<>();
			StringBuilder errorCather = new StringBuilder();
			ds.forEachRemaining(entry -> {
				// The document head organisation is preferred, and the entry's merge node is the
				// fallback.
				String mergeNum = entry.getString("oldmergeNum");
				if (StringUtils.isEmpty(mergeNum)) {
					mergeNum = entry.getString("mergeNum");
				}
				String olaporg = entry.getString("olaporg");
				boolean isRelaProcess = OrgRelaProcessMembPool.isRelaProcess(entry.getString("Process"));
				for (String dimNum : ctx.getDimKeys()) {
					Dimension p = ctx.getSctx().getDimensionByNumber(dimNum);
					String member = entry.getString(p.getNumber());
					if(StringUtils.isEmpty(member)){
						errorCather.append(p.getName()).append(ResManager.loadKDString("维度为空,请检查分录信息。","AdjustCheckServiceHelper_4","fi-bcm-business")).append(';');
					}else{
						if ("Entity".equals(p.getNumber())) {
							// 审核或入库组织为空时重新计算入库组织
							if (ctx.isAudit() || StringUtils.isEmpty(olaporg)) {
								String olaporgNew = isRelaProcess
										? getParentDirectChild(mergeNum, entry.getString("entity.longnumber"))
										: entry.getString("Entity");
								if (StringUtils.isNotEmpty(olaporgNew)) {
									if (!olaporgNew.equals(olaporg)) {
										olaporg = olaporgNew;
										olaporgUpMap.put(entry.getLong("id"), olaporg);
									}
								} else {
									errorCather.append(String.format(ResManager.loadKDString("入库组织编码生成失败,其中明细分录组织为%1$s,合并节点组织为%2$s。","AdjustCheckServiceHelper_5","fi-bcm-business"),entry.getString("entity.longnumber"),mergeNum));
								}
							}
							members.add(olaporg);
							// Scope is keyed "olaporg" rather than "Entity", so the recompute
							// query filters on the stored olaporg code.
							dimScope.put("olaporg", olaporg);
						} else if ("Process".equals(p.getNumber())
								&& ("RAdj".equals(member) || "ERAdj".equals(member))) {
							dimScope.put(p.getNumber(), "RAdj");
							dimScope.put(p.getNumber(), "ERAdj");
							members.add("RAdj");
						} else {
							dimScope.put(p.getNumber(), member);
							members.add(member);
						}
						// The lock key is built from the ChangeType and Account members, in
						// dimension-key order.
						if ("ChangeType".equals(p.getNumber()) || "Account".equals(p.getNumber())) {
							lockKeyMemList.add(member);
						}
					}
				}
				// Only rows without errors add a combination and a lock key. The lock key is
				// scoped by merge code for relational processes, otherwise by the entry
				// organisation.
				if (errorCather.length() == 0) {
					ctx.addDimCombine(String.join("@", members));
					ctx.addPreparedLockKey(
							isRelaProcess ? mergeNum : entry.getString("Entity"),
							String.join("@", lockKeyMemList));
				} else {
					errorCather.insert(0, String.format(ResManager.loadKDString("分录编码为%1$s的分录中分组号为%2$s序号为%3$s的分录","AdjustCheckServiceHelper_7","fi-bcm-business"),
							entry.getString("adjust.number"), entry.getString("groupnum"), entry.getString("dseq")));
					addLog(errorCather.toString());
					// 审核失败抛异常回滚控制事物,打回不影响
					if (ctx.isAudit()) {
						throw new KDBizException(errorCather.toString());
					}
				}

				// The shared buffers are reset so the next row starts empty.
				errorCather.setLength(0);
				lockKeyMemList.clear();
				members.clear();
			});
			// 批量更新明细分录的入库组织
			updateEntriesOlapOrg(olaporgUpMap);
		} catch (Throwable e) {
			LOG.error(ResManager.loadKDString("收集维度组合失败：", "AdjustCheckServiceHelper_8", "fi-bcm-business"), e);
			throw e;
		} finally{
			if(ds != null){
				ds.close();
			}
		}
		return dimScope.asMap();
	}

	/**
	 * Each dimension is aliased by its number so rows can be read by dimension key, plus the extra
	 * fields that the scope scan reads.
	 */
	private static String getDimScopeSelectStr(List<Dimension> dims) {

		Set<String> fields = new HashSet<>(dims.size());

		for (Dimension dim : dims) {
			fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
		}
		fields.add("id");
		fields.add("olaporg");
		fields.add("entity.longnumber");
		fields.add("adjust.entity.number as oldmergeNum");
		fields.add("merge.number as mergeNum");
		fields.add("adjust.number");
		fields.add("groupnum");
		fields.add("dseq");
		return String.join(",", fields);
	}

	/**
	 * 更新分录单审核状态
	 * 
	 */
	private static void updateAdjustStatus(AdjustCheckContext ctx) {

		// Audit sets reviewer and time, clears callback fields, and fills submitter and submit
		// time only where empty. Send-back does the reverse. Everything goes into one UPDATE over
		// all document ids.
		if (ctx.getPks().size() > 0) {
			SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
			df.applyPattern("yyyy-MM-dd HH:mm:ss");
			String status = ctx.isAudit() ? RptAdjustStatusEnum.AUDIT.status() : RptAdjustStatusEnum.BACK.status();
			// The current time is formatted as yyyy-MM-dd HH:mm:ss and wrapped in a {ts'...'}
			// timestamp literal.
			String nowtime = String.format("{ts'%s'}", df.format(TimeServiceHelper.now()));
			List<String> updateParams = new ArrayList<>(5);
			updateParams.add("fstatus = " + status);
			if (ctx.isAudit()) {
				updateParams.add("freviewerid = " + RequestContext.get().getUserId());
				updateParams.add("freviewtime = " + nowtime);
				updateParams.add("fcallbackerid = 0");
				updateParams.add("fcallbacktime = null");
				// 兼容手动添加的数据
				updateParams.add(String.format("fsubmitterid = (case when fsubmitterid = 0 then %s else fsubmitterid end)", RequestContext.get().getUserId()));
				updateParams.add(String.format("fsubmittime = (case when fsubmittime is null then %s else fsubmittime end)", nowtime));
			} else {
				updateParams.add("fcallbackerid = " + RequestContext.get().getUserId());
				updateParams.add("fcallbacktime = " + nowtime);
				updateParams.add("freviewerid = 0");
				updateParams.add("freviewtime = null");
			}
			String sql = "update t_bcm_rptadjust set " + String.join(",", updateParams) + " where fid in (%s)";
			String[] succids = ctx.getPks().stream().map(Object::toString).distinct().toArray(String[]::new);
			DB.execute(BCMConstant.DBROUTE,String.format(sql, String.join(",", succids)));
		}
	}

	private static boolean checkOlapOrgNumUpAviable(long model,long scene,long year,long period){
		QFBuilder qf = new QFBuilder("model", "=", model);
		qf.add("scenario", "=", scene);
		qf.add("year", "=", year);
		qf.add("period", "=", period);
		DynamicObject status = QueryServiceHelper.queryOne("bcm_adjustupdatestatus", "status", qf.toArray());
		// True when no status row exists or its status flag is false.
		return status == null || !status.getBoolean("status");
	}

	/**
	 * Example: parent B and path A!B!C!D give B_C. The first match wins. Returns null when a
	 * parameter is empty, when the parent is missing, or when the parent is the last level.
	 */
	public static String getParentDirectChild(String pNumber, String childLongNumber) {

		if (StringUtils.isEmpty(pNumber) || StringUtils.isEmpty(childLongNumber)) {
			return null;
		}
		String[] spr = childLongNumber.split("!");
		for (int i = 0; i < spr.length; i++) {
			// 父节点不是最后一级时取其直接下级
			if (spr[i].equals(pNumber) && i != spr.length - 1) {
				return pNumber + "_" + spr[i + 1];
			}
		}
		return null;
	}

	/**
	 * Codes that are not found are skipped, and shared nodes add their own ids.
	 */
	public static List<Long> transfNum2Ids(String modelNum, String dimNum, Set<String> membNums) {

		List<Long> ids = new ArrayList<>(membNums.size());
		for (String m : membNums) {
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, m);
			if (node != IDNumberTreeNode.NotFoundTreeNode) {
				ids.add(node.getId());
				if (node.getShareNodes() != null)
					node.getShareNodes().forEach(s -> ids.add(s.getId()));
			}
		}
		return ids;
	}

	/**
	 * 维度组合加锁
	 * 
	 */
	private static void lockDimCombine(AdjustCheckContext ctx) {

		// 电子底稿批量执行时不加锁
		if (isFromAllInOnExecute() || isFromBatchInvestOnExecute()) {
			return;
		}
		// Each prepared key maps to whether its lock was obtained. If any failed, every lock is
		// released and the failing keys are named in the error.
		Map<String, Boolean> mutexMap = ctx.getLocker().batchRequest();
		if (mutexMap.containsValue(false)) {
			Set<String> wrongMutex = mutexMap.entrySet().stream().filter(p -> !p.getValue()).map(Map.Entry::getKey)
					.collect(Collectors.toSet());
			unlockDimCombine(ctx);
			throw new KDBizException(String.format(
					ResManager.loadKDString("相关联的[%s]维度组合分录正在打回或审核中，请稍后操作。","AdjustCheckServiceHelper_9","fi-bcm-business"), wrongMutex));
		}
	}

	/**
	 * 维度组合解锁
	 * 
	 */
	private static void unlockDimCombine(AdjustCheckContext ctx) {

		// 电子底稿批量执行时不解锁
		if (isFromAllInOnExecute() || isFromBatchInvestOnExecute()) {
			return;
		}
		// Skipped under the same ThreadCache flags as locking, so release mirrors acquisition.
		ctx.getLocker().batchRelease();
	}

	/**
	 * 是否从电子底稿中加载
	 */
	public static boolean isFromAllInOnExecute() {
		// Only the presence of the ThreadCache key counts; its value is ignored.
		return ThreadCache.exists("all_in_one_thread");
	}

	/**
	 * 是否从电子底稿投资批量执行中加载
	 */
	public static boolean isFromBatchInvestOnExecute() {
		// Checks only for the presence of the key, as isFromAllInOnExecute does.
		return ThreadCache.exists("all_in_one_thread_invest");
	}

	private static void addLog(String msg) {

		// Entry errors are written at debug level through the shared watch logger.
		WatchLoggerUtil.debug(LOG, msg);
	}

	public static String getBackDesc() {
		// Localized description text for the send-back recompute operation.
		return ResManager.loadKDString("分录打回重算", "AdjustCheckServiceHelper_10", "fi-bcm-business");
	}

	public static String getAuditDesc() {
		// Localized description text for the audit recompute operation.
		return ResManager.loadKDString("分录审核重算", "AdjustCheckServiceHelper_11", "fi-bcm-business");
	}
	

}
