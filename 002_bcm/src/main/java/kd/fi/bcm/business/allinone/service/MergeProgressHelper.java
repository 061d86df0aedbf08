/*
 * Static helpers around the merge-progress table: updating task status, formatting elapsed time,
 * and finding running merge tasks that would collide with a new one. The overlap checks read rows
 * still in processing or terminating status inside a look-back window. That window is set by the
 * checkBeforeDay configuration and is one day when unset. They then compare organization long
 * numbers wrapped in "!", including the base tree node of copied organizations. Finished counts
 * come from ProgressCacheHelper rather than from the table.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;

public class MergeProgressHelper {

	/**
	 * Throws so the class cannot be instantiated, even through reflection.
	 */
	private MergeProgressHelper() {
		throw new IllegalStateException("Illegal Class Constructor");
	}

	/**
	 * The status is bound as a parameter, while the ids are written into the SQL text; a
	 * termination status also overwrites both log columns with a fixed retry message.
	 */
	public static  void updateStatus(String status, List<Long> ids) {
		StringBuilder sql=new StringBuilder();
		sql.append("update t_bcm_mergeprogress set fstatus = ?");
		if(ProgressStatusEnum.TERMINATION.getCode().equals(status)) {
			sql.append(",ffailedlog='程序意外终止，请重试.' ");
			sql.append(",fbizrulelog='程序意外终止，请重试.' ");
		}
		sql.append(" where fid in (");
		for (Long lr : ids) {
			sql.append(lr).append(',');
		}
		// Removes the comma left after the last id before the closing parenthesis.
		sql.deleteCharAt(sql.length()-1);
		sql.append(')');
		DB.update(DBRoute.of("bcm"),sql.toString(),new Object[]{status});
	}

	public static Pair<Integer,Integer> getFinishedCount(Long progressId) {
		return ProgressCacheHelper.getProcess(progressId);
	}

	public static String dealCostTime(Date beginTime, Date endTime, String costTimeStr) {
		// Works in whole seconds, dropping milliseconds; for example, 3725 s gives 1 hour,
		// (3725-3600)/60 = 2 minutes and 125-120 = 5 seconds, appended to the given prefix.
		long costTalTime = (endTime.getTime() - beginTime.getTime()) / 1000;
		long hours = (long) (costTalTime / 3600);
		long min = (long) ((costTalTime - 3600 * hours) / 60);
		Long second = costTalTime - 3600 * hours - 60 * min;
		// Hours and minutes are omitted when zero, while seconds are always written.
		if (hours > 0) {
			costTimeStr = costTimeStr + String.format(ResManager.loadKDString("%s 小时 ", "MergeProgressHelper_1", "fi-bcm-business", new Object[0]), hours);
		}
		if (min > 0) {
			costTimeStr = costTimeStr + String.format(ResManager.loadKDString("%s 分钟 ", "MergeProgressHelper_2", "fi-bcm-business", new Object[0]), min);
		}
		costTimeStr = costTimeStr + String.format(ResManager.loadKDString("%s 秒", "MergeProgressHelper_3", "fi-bcm-business", new Object[0]), second);
		return String.format(ResManager.loadKDString("耗时：%s", "MergeProgressHelper_4", "fi-bcm-business", new Object[0]), costTimeStr);
	}

	/**
	 * Returns a ResultBox holding the single formatted conflict message naming the user and
	 * organization of the running task.
	 */
	public static ResultBox checkTipsUser(String userName, String orgNumber, String orgName) {
		ResultBox result = ResultBox.of();
		result.add(String.format(ResManager.loadKDString("%1$s正在执行“ %2$s: %3$s”组织的合并任务，与当前合并任务重叠无法执行","MergeProgressHelper_0","fi-bcm-business",new Object[0]),
				userName,orgNumber,orgName));
		return result;
	}


	public static DynamicObjectCollection queryProgress(String select,QFBuilder qf){
		return QueryServiceHelper.query("bcm_mergeprogressentity", select, qf.toArray());
	}

	/**
	 * 实时查询合并进度表，判断体系下是否有执行中的一键合并任务
	 */
	public static boolean hasMergeExecute(long modelId){
		// True when any matching one-key merge record exists for the model, regardless of
		// organization, scenario or period.
		QFilter qf = new QFilter("issueid","=",modelId);
		qf.and("fstatus","in",Arrays.asList(ProgressStatusEnum.PROCESSING.getCode(),ProgressStatusEnum.TERMING.getCode()));
		qf.and("deletestatus","!=",Integer.valueOf(1));
		qf.and("tasktype","=",MergeTaskTypeEnum.OneKeyMerge.getCode());
		qf.and("begintime",">=",getCurrentTimeBeforeDayByConfig());//只查找近一段时间的记录
		return QueryServiceHelper.exists("bcm_mergeprogressentity",new QFilter[]{qf});
	}

	/**
	 * 校验是否有与当前组织结构重叠的合并任务正在执行
	 * 有则返回提示信息
	 * 否则返回空结果
	 */
	public static ResultBox checkOnProcessing(long modelId,long orgId ,long scenarioId,long yearId,long periodId){
		// An empty box means no conflict was found.
		ResultBox result = ResultBox.of();
		DynamicObjectCollection executeRecords = findExecuteRecord(modelId,scenarioId,yearId,periodId);
		if(CollectionUtils.isEmpty(executeRecords)) {
			return result;//未查询到合并进度表数据直接返回，不影响正常流程。
		}
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		String longNumber = "!" + orgNode.getLongNumber() + "!";
		// For a copied organization, the base node's path is also compared; otherwise both
		// variables hold the same path.
		String baseLongNumber = orgNode.getBaseTreeNode()==null?longNumber:"!" + orgNode.getBaseTreeNode().getLongNumber() + "!";
		String compareLongNumber ;//比较的结构层级
		for(DynamicObject record:executeRecords){
			String compareCopyLongNumber=null;//比较的结构层级
			long execOrgId=record.getLong("orgid.id");
			IDNumberTreeNode execOrgNode = MemberReader.findEntityMemberById(modelId,execOrgId);
			compareLongNumber="!" + execOrgNode .getLongNumber() + "!";
			// Copied running organizations get a second comparison against their base node's path.
			if(execOrgNode.getCopyfromId()>0){
				compareCopyLongNumber = "!" + execOrgNode.getBaseTreeNode().getLongNumber() + "!";
			}
			// Long numbers are compared by whole "!" segments, so an ancestor or descendant of
			// a running org counts as overlapping in either direction.
			if(longNumber.contains(compareLongNumber)
					|| baseLongNumber.contains(compareLongNumber)
					|| compareLongNumber.contains(longNumber)
					|| compareLongNumber.contains(baseLongNumber)
			){
				// A record matching both this check and the copy check below adds two identical
				// messages.
				result.append(checkTipsUser(record.getString("userid.name"),
						record.getString("orgid.number"),
						record.getString("orgid.name")));
			}
			//同时需要验证各个执行的记录，是否是与执行记录的直属版互相包含
			if(StringUtils.isNotEmpty(compareCopyLongNumber)
					&& (longNumber.contains(compareCopyLongNumber)
					|| baseLongNumber.contains(compareCopyLongNumber)
					|| compareCopyLongNumber.contains(longNumber)
					|| compareCopyLongNumber.contains(baseLongNumber))
			){
				result.append(checkTipsUser(record.getString("userid.name"),
						record.getString("orgid.number"),
						record.getString("orgid.name")));
			}
		}
		return result;
	}

	/**
	 * Matches the same model, scenario, year and period in processing or terminating status within
	 * the look-back window.
	 */
	private static DynamicObjectCollection findExecuteRecord(long modelId,long scenarioId, long yearId, long periodId) {
		QFilter filter = new QFilter("issueid","=",modelId);
		filter.and("scenarioid","=",scenarioId);
		filter.and("yearid","=",yearId);
		filter.and("periodid","=",periodId);
		filter.and("fstatus","in",Arrays.asList(ProgressStatusEnum.PROCESSING.getCode(),ProgressStatusEnum.TERMING.getCode()));
		filter.and("tasktype","=",Character.valueOf('1'));//仅合并任务执行需要验证
		filter.and("deletestatus","!=",Integer.valueOf(1));
		filter.and("begintime",">=",getCurrentTimeBeforeDayByConfig());//只查找近一段时间的记录
		return QueryServiceHelper.query("bcm_mergeprogressentity","id,orgid.id,orgid.number,orgid.longnumber,"
				+ "orgid.name,userid.id,userid.name", filter.toArray());
	}

	/**
	 * Returns only id, status and begin and end times for a single progress row.
	 */
	public static DynamicObject getMergeProgress(long progressId) {
		QFBuilder qf = new QFBuilder("id","=",progressId);
		return QueryServiceHelper.queryOne("bcm_mergeprogressentity","id,fstatus,begintime,endtime", qf.toArray());
	}

	/**获取当前时间几天前，默认取一天
	 */
	public static Date getCurrentTimeBeforeDayByConfig(){
		// The configured value is parsed as a whole number of days, for example "3" gives now
		// minus three days; a non-numeric value makes parseInt throw NumberFormatException.
		Date now=TimeServiceHelper.now();
		String days = ConfigServiceHelper.getStringParamNoModel("checkBeforeDay");
		if(StringUtils.isEmpty(days)){
			return DateTimeUtils.getDayAround(now,-1);
		}else{
			return DateTimeUtils.getDayAround(now,-Integer.parseInt(days));
		}
	}

}
