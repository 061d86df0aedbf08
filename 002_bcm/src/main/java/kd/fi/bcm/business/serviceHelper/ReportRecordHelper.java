/*
 * Resets or deletes consolidation report records inside one transaction and reports the outcome.
 * The array overload reads report-list entries and sorts each into a bucket by status and checks.
 * Weaving or returned entries that pass the checks have their report entity deleted. Other entries
 * whose template saves by dimension, or whose status is unweave, have their stored data and sheet
 * layout cleared. The rest are failures, and every bucket is written to the operation log. The
 * single-id overload deletes one report unless it is complete or committed. clearRepeatRoport
 * deletes all but the newest report for each template/period/entity combination.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.ReportStatusEnum;

public class ReportRecordHelper {

	/**
	 * 重置报表清单状态
	 * 
	 * @param delKeys 报表清单ID
	 * @param view 当前视图
	 * @return 操作结果
	 */
	public static OperationResult delReportRecord(Object[] delKeys, IFormView view) {
		// all is the number of keys passed in, success is the number of reports deleted or reset,
		// and the loop after the transaction turns success into success ids.
		int all = 0;
		int success = 0;
		int fail = 0;
		OperationResult operationResult = new OperationResult();
		// TX.required() gives one transaction for the deletes and data resets, so markRollback in
		// the catch undoes all of them together.
		try (TXHandle tx = TX.required()) {
			try {
				QFilter filter = new QFilter("id", "in", delKeys);
				String selectFields = "id,report,template,reportstatus,model,fyear,period,scene,entity,entity.number";
				DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", selectFields,
						new QFilter[] { filter });
				List<Long> canDelIds = new ArrayList<Long>();
				List<Long> resetdataIDs = new ArrayList<Long>(10);
				List<Long> delIdsLog = new ArrayList<Long>(10);
				List<Long> failIdsLog = new ArrayList<Long>(10);
				List<Long> noDimTempLogs = new ArrayList<Long>(10);
				List<Long> closePeriodLogs = new ArrayList<Long>(10);
				// Each entry lands in exactly one of failIdsLog, canDelIds, closePeriodLogs,
				// resetdataIDs or noDimTempLogs. canDelIds and resetdataIDs hold report ids, while
				// the *Log lists hold report-list entry ids.
				doc.forEach(p -> {
					if (ReportStatusEnum.WEAVING.status().equals(p.getString("reportstatus"))
							|| ReportStatusEnum.BACK.status().equals(p.getString("reportstatus"))) {
						// An entry whose formula fetch is still executing for its
						// template/model/entity/scene/year/period cannot be reset.
						if (ReportServiceHelper.checkIsExcute(p.getLong("template"), p.getLong("model"),
								p.getLong("entity"), p.getLong("scene"), p.getLong("fyear"), p.getLong("period"))) {
							failIdsLog.add(p.getLong("id"));
						} else {
							// 参数CM012开启时，只有期间已开启的组织允许重置
							if (!ConfigServiceHelper.getBoolParam(p.getLong("model"), "CM012")
									|| getBillListOrgPeriodStatus(doc, p.getLong("model"), p.getLong("scene"),
											p.getLong("fyear"), p.getLong("period")).contains(p.getString("entity.number"))) {
								canDelIds.add(p.getLong("report"));
								delIdsLog.add(p.getLong("id"));
							} else {
								closePeriodLogs.add(p.getLong("id"));
							}
						}
					} else if (TemplateUtil.getTemplateModel(p.getLong("template")).isSaveByDim()
							|| ReportStatusEnum.UNWEAVE.status().equals(p.getString("reportstatus"))) {
						resetdataIDs.add(p.getLong("report"));
						delIdsLog.add(p.getLong("id"));
					} else {
						noDimTempLogs.add(p.getLong("id"));
					}
				});
				// 修改状态
				MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(), true);
				// The entries are queried again with display fields for messages. They are split
				// by delIdsLog, so every entry that was neither deleted nor reset goes to
				// failData.
				QFilter idFilter = new QFilter("id", "in", delKeys);
				List<DynamicObject> sucessData = new ArrayList<>(delKeys.length);
				List<DynamicObject> failData = new ArrayList<>(delKeys.length);
				QueryServiceHelper
						.query("bcm_reportlistentity",
								"id,entity.name,template.number,template.name,model.id, period.number, fyear.number",
								new QFilter[] { idFilter })
						.forEach(e -> {
							if (!delIdsLog.contains(e.getLong("id"))) {
								failData.add(e);
							} else {
								sucessData.add(e);
							}
						});
				// Only the bcm_reportentity rows are deleted here; the report-list entries stay.
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"),
						canDelIds.toArray());
				resteData(resetdataIDs);
				all = delKeys.length;
				// Example: 5 keys, 2 weaving/back reports deleted and 1 unweave report reset gives
				// success 3 and all 5.
				success = canDelIds.size() + resetdataIDs.size();
				fail = all - success;
				// modelId keeps the model of the last successful row and is reused for the failure
				// log. It stays 0 when nothing succeeded.
				long modelId = 0;
				List<String> sucessLogList = new ArrayList<>(sucessData.size());
				for (DynamicObject sucessDatum : sucessData) {
					Object org = sucessDatum.get("entity.name");
					Object number = sucessDatum.get("template.number");
					Object name = sucessDatum.get("template.name");
					modelId = sucessDatum.getLong("model.id");
					String yearNum = sucessDatum.getString("fyear.number");
					String periodNum = sucessDatum.getString("period.number");
					// Log line order is year number, period number, org name, template number,
					// template name.
					sucessLogList.add(String.format(
							ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,重置状态成功", "ReportRecordHelper_4",
									"fi-bcm-business", new Object[0]),
							yearNum, periodNum, org.toString(), number.toString(), name.toString()));
				}
				if (sucessLogList.size() != 0) {
					OperationLogUtil.batchWriteOperationLog(view, ResManager.loadKDString("重置状态", "ReportRecordHelper_6",
							"fi-bcm-business", new Object[0]), sucessLogList, modelId);
				}
				List<String> failLogList = new ArrayList<>(failData.size());
				for (DynamicObject failDataum : failData) {
					Object org = failDataum.get("entity.name");
					Object number = failDataum.get("template.number");
					Object name = failDataum.get("template.name");
					// Failure reasons are tested in order: executing, no-dimension, then closed
					// period. Only these three add an error to operationResult. The final else
					// only writes a log line.
					if (failIdsLog.contains(failDataum.getLong("id"))) {
						OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
						operateErrorInfo.setMessage(String.format(ResManager.loadKDString(
									"%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败", "ReportRecordHelper_5",
									"fi-bcm-business", new Object[0]),
									org.toString(), number.toString(), name.toString()));
						operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
						operationResult.addErrorInfo(operateErrorInfo);
						failLogList.add(String.format(ResManager.loadKDString(
									"%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败", "ReportRecordHelper_5",
									"fi-bcm-business", new Object[0]),
								org.toString(), number.toString(), name.toString()));
					} else if (noDimTempLogs.contains(failDataum.getLong("id"))) {
						OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
						operateErrorInfo.setMessage(String.format(ResManager.loadKDString(
								"%1$s %2$s %3$s：已上报/编制完成的无维度报表不允许重置状态", "ReportRecordHelper_7",
								"fi-bcm-business", new Object[0]),
								org.toString(), number.toString(), name.toString()));
						operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
						operationResult.addErrorInfo(operateErrorInfo);
						failLogList.add(String.format(ResManager.loadKDString(
							"%1$s %2$s %3$s：已上报/编制完成的无维度报表不允许重置状态", "ReportRecordHelper_7",
							"fi-bcm-business", new Object[0]),
							org.toString(), number.toString(), name.toString()));
					} else if (closePeriodLogs.contains(failDataum.getLong("id"))) {

						OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
						operateErrorInfo.setMessage(String.format(ResManager.loadKDString(
								"%1$s %2$s %3$s：期间已关闭或未开启，不允许重置状态", "ReportRecordHelper_8",
								"fi-bcm-business", new Object[0]),
								org.toString(), number.toString(), name.toString()));
						operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
						operationResult.addErrorInfo(operateErrorInfo);
						failLogList.add(String.format(ResManager.loadKDString(
							"%1$s %2$s %3$s：期间已关闭或未开启，不允许重置状态", "ReportRecordHelper_8",
							"fi-bcm-business", new Object[0]),
							org.toString(), number.toString(), name.toString()));
					} else {
						failLogList.add(String.format(
								ResManager.loadKDString("%1$s %2$s %3$s,重置状态失败", "ReportRecordHelper_3",
										"fi-bcm-business", new Object[0]),
								org.toString(), number.toString(), name.toString()));
					}
				}
				if (failLogList.size() != 0) {
					OperationLogUtil.batchWriteOperationLog(view, ResManager.loadKDString("重置状态", "ReportRecordHelper_6",
							"fi-bcm-business", new Object[0]), failLogList, modelId);
				}
			} catch (Throwable e) {
				// Any failure rolls back every delete and reset and returns only the error
				// message, with no success ids or bill count.
				tx.markRollback();
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setMessage(e.getMessage());
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
				return operationResult;
			}
		}
		// Success ids are the indexes 0 to success-1, not the real record ids.
		for (int i = 0; i < success; i++) {
			operationResult.addSuccessPkId(i);
		}
		operationResult.setBillCount(all);
		return operationResult;
	}

	/**
	 * 判断单据集合，获取期间状态为开启的编号
	 * 
	 * @param doc 数据集合
	 * @param modelid 模型ID
	 * @param scenarioid 场景ID
	 * @param yearid 年ID
	 * @param periodid 期间ID
	 * @return 期间已开启的组织编号
	 */
	private static Set<String> getBillListOrgPeriodStatus(DynamicObjectCollection doc, long modelid, long scenarioid,
			long yearid, long periodid) {
		// The cache key joins the four ids with no separator. The org set is built from every
		// entry in doc, not only those with these ids, so one query per key covers the whole
		// batch.
		return (Set<String>) ThreadCache
				.get("ReportRecordHelper.getBillListOrgPeriodStatus" + modelid + scenarioid + yearid + periodid, () -> {
					Set<String> orgNums = doc.stream().map(r -> {
						return r.getString("entity.number");
					}).collect(Collectors.toSet());
					// Returns the numbers of the orgs among orgNums whose "datastatus" period is
					// open for the given model, scenario, year and period.
					Set<String> openOrgs = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelid, orgNums, scenarioid,
							yearid, periodid, "datastatus");
					return openOrgs;
				});
	}

	/**
	 * 清空报表的数据和表样
	 * 
	 * @param resetdataIDs 报表ID
	 */
	private static void resteData(List<Long> resetdataIDs) {
		// An empty list returns early, so no load or save runs.
		if (resetdataIDs.isEmpty()) {
			return;
		}
		// Only the data and spreadjson fields are loaded. Both are set to null and saved, which
		// leaves the report rows in place with empty content.
		DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_reportentity", "data,spreadjson",
				new QFilter[] { new QFilter("id", "in", resetdataIDs) });
		if (docs != null && docs.length > 0) {
			for (DynamicObject obj : docs) {
				obj.set("data", null);
				obj.set("spreadjson", null);
			}
			// The save uses the type of the first loaded object for the whole array, so this needs
			// at least one row, which the length check above ensures.
			BusinessDataWriter.save(docs[0].getDynamicObjectType(), docs);
		}

	}

	/**
	 * 删除报表，已完成或已上报的报表不删除
	 * 
	 * @param reportId 报表ID
	 * @return 结果信息
	 */
	public static String delReportRecord(Long reportId) {

		int all = 0;
		int success = 0;
		int fail = 0;
		try (TXHandle tx = TX.required()) {
			try {
				QFilter filter = new QFilter("report", "=", reportId);
				String selectFields = "report, reportstatus";

				DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", selectFields,
						new QFilter[] { filter });
				List<Long> canDelIds = new ArrayList<Long>();
				// The id starts as deletable and is removed if any list entry for this report is
				// complete or committed. Long.valueOf makes remove match by value rather than by
				// index.
				canDelIds.add(reportId);
				doc.forEach(p -> {
					if (ReportStatusEnum.COMPLETE.status().equals(p.getString("reportstatus"))
							|| ReportStatusEnum.COMMIT.status().equals(p.getString("reportstatus"))) {
						canDelIds.remove(Long.valueOf(p.getLong("report")));
					}
				});
				// 修改任务清单状态
				MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(), true);
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"),
						canDelIds.toArray());
				// all is always 1, so the result reads 1/1/0 when deleted or 1/0/1 when kept. A
				// thrown exception instead returns its message after rollback.
				all = 1;
				success = canDelIds.size();
				fail = all - success;
			} catch (Throwable e) {
				tx.markRollback();
				return e.getMessage();
			}
		}
		return String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张", "ReportRecordHelper_0",
				"fi-bcm-business", new Object[0]), all, success, fail);
	}

	/**
	 * 清理重复报表
	 */
	public static int clearRepeatRoport(Object[] tmpids) {
		QFilter tmpFilter = new QFilter("template", "in", tmpids);
		// Rows come newest first by modifytime, so the first row seen for each key is kept and
		// later ones are marked for deletion.
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity",
				"id,fyear,period,currency,entity,scene,template", new QFilter[] { tmpFilter }, "modifytime desc");
		Set<String> repeat = new HashSet<String>();
		List<Long> ids = new ArrayList<Long>();
		if (doc != null) {
			for (DynamicObject rep : doc) {
				long fyear = rep.getLong("fyear");
				long period = rep.getLong("period");
				long currency = rep.getLong("currency");
				long entity = rep.getLong("entity");
				long scene = rep.getLong("scene");
				long template = rep.getLong("template");
				// The key joins fyear, period, currency, entity, scene and template ids with no
				// separator.
				String key = "" + fyear + period + currency + entity + scene + template;
				if (!repeat.add(key)) {
					ids.add(rep.getLong("id"));
				}
			}
		}
		// Returns what DeleteServiceHelper.delete returns for the collected duplicate ids.
		return DeleteServiceHelper.delete("bcm_reportentity", new QFilter[] { new QFilter("id", "in", ids) });
	}
}
