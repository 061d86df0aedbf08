package kd.fi.bcm.spread.datacollect;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.datacollet.DimensionMapModel;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.model.excel.DimsReq;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DataCollectUtils;

public class OrgDataCollectService {

	private OrgDCContext _ctx;

	
	private Map<Long, DynamicObject> reportMap;
	private List<AbstractFormula> formulas = new ArrayList<>();
	
	
	/**
	 * Read before and after the float formula step; growth in between means that step recorded at
	 * least one success.
	 */
	private AtomicInteger successacctSum = new AtomicInteger(0);
	private Map<String, String> dimNumMap;
	private DataTrace2FromService dtfs;
	private Sheet sheet;
	private SpreadManager spreadManager;
	private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
	// 被执行的模板id
	private long tmpId;
	
	private boolean leaf = false;
	
	private boolean isCalStaging = false;
	
	int INIT_TEN = 10;
	
	/**
	 * 基于当前上下文构建只针对单个模板的重新取数上下文
	 */
	private OrgDCContext getTmpCtx(long tmpId) {
		// Copies the identifying members and shared caches of the current context, but narrows
		// execution to the one template and marks it as a recollection without sorting.
		OrgDCContext dct = new OrgDCContext(SimpleItem.newOne(_ctx.getModelId(), _ctx.getModelNum()),
				SimpleItem.newOne(_ctx.getScenarioId(), _ctx.getScenariodNum()),
				SimpleItem.newOne(_ctx.getFyId(), _ctx.getFyNum()),
				SimpleItem.newOne(_ctx.getPeriodId(), _ctx.getPeriodNum()),
				SimpleItem.newOne(_ctx.getOrgId(), _ctx.getOrg()));
		dct.setBaseOrgId(_ctx.getBaseOrgId());
		dct.setWithoutTmp(false);
		dct.setSort(false);
		dct.setReCollect(true);
		dct.setHasDim(_ctx.isHasDim());
		dct.setAllExcuteTempIds(Collections.singletonList(tmpId));
		dct.setRealselectTmp(Collections.singleton(tmpId));
		dct.setGroup(_ctx.getGroup());
		dct.setCachemap(_ctx.getCachemap());
		dct.setNoPermOrgs(_ctx.getNoPermOrgs());
		dct.setRateOgrs(_ctx.getRateOgrs());
		return dct;
	}
	
	/***
	 * 采集模板内部定义的公式并执行取数
	 *
	 * @param tmp 模板id
	 * @return Pair<错误日志, 提示日志>
	 */
	private Pair<List<DynamicObject>, List<DynamicObject>> caculateByTemplate(Long tmp) {
		// Marks the template as executing and clears its old collection logs before any check, so
		// even a refused template ends up with fresh logs only.
		LOGGER.startWatch();
		DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.EXCUTING.index, _ctx.getModelId(),
				_ctx.getScenarioId(), _ctx.getFyId(),
				_ctx.getPeriodId(), _ctx.getBaseOrgId(),
				tmp, _ctx.getGroup());

		// 清空旧的取数日志
		deleteDateCollectLog(tmp);
		
		List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
		List<DynamicObject> tips = new ArrayList<>(INIT_TEN);
		Pair<List<DynamicObject>, List<DynamicObject>> errorAndTip = new Pair(logs, tips);
		
		// Templates whose default or translated currency flow is already submitted are refused
		// with one error log and no calculation.
		if (this.getUnCollectTmp().contains(tmp)) {
			DynamicObject log = DataCollectServiceHelper.getLog(_ctx,
							ResManager.loadKDString("取数失败：默认币或折算币流程状态为已经提交，不能重新执行取数！",
									"OrgDataCollectService_6",
									"fi-bcm-business",
									new Object[0]));
			log.set("org", _ctx.getBaseOrgId());
			logs.add(log);
			errorAndTip.p1.addAll(logs);
			return errorAndTip;
		}
		// 表单
		TemplateModel t = TemplateServiceHelper.getTemplateModelById(tmp);
		// 取现有的报表
		DynamicObject record = reportMap.get(t.getId());
		String currency = null;
		// 如果有公共维模板取公共维
		if (_ctx.getComMemMaps().get(t.getId()) != null) {
			currency = _ctx.getComMemMaps().get(t.getId()).get(DimTypesEnum.CURRENCY.getNumber());
		}
		// An empty common currency or "EC" falls back to the context's entity currency, and "DC"
		// is then translated through the org to a concrete currency number.
		if (StringUtils.isEmpty(currency) || "EC".equals(currency)) {
			currency = _ctx.getEc();
		}
		if ("DC".equals(currency)) {
			Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(), _ctx.getOrgId(),
					"EIRpt", "DC", _ctx.getFyId(),
					_ctx.getPeriodId());
			currency = msg.p2;
		}
		DynamicObject orgTemplate = MyTemplateUtil.
				getOwnOrgTemplate(t, _ctx.getBaseOrgId());
		boolean hasReport = true;
		// 未获取到报表 生成一张新报表
		if (record == null) {
			long curid = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), currency).getId();
			String reportLock = BcmDLockUtil.getReportLockKey(_ctx.getModelId(), _ctx.getScenarioId(),
					_ctx.getFyId(),
					_ctx.getPeriodId(), curid, _ctx.getBaseOrgId());
			try (DLock lock = DLock.create(reportLock).fastMode()) {
				if (lock.tryLock(BcmDLockUtil.reportEntityWaitTime)) {
					try {
						DynamicObject[] doc = queryRecord(tmp, currency);
						if (doc.length == 0) {
							// 不存在报表
							hasReport = false;
							// 我的模板的模板数据需要带出
							record = getNewReport(_ctx.getBaseOrgId(), t, orgTemplate);
							if (record.getLong("currency") == 0L) {
								record.set("currency", curid);
							}
						}
						// 存在多个报表
						else if (doc.length != 1) {
							throw new KDBizException(ResManager.loadKDString("存在多条报表编制记录",
									"OrgDataCollectService_9",
									"fi-bcm-business",
									new Object[0]));
						}
						// 唯一报表
						else {
							record = doc[0];
						}
					}
					catch (Exception e) {
						throw new KDBizException(e.getMessage());
					}
					finally {
						lock.unlock();
					}
				}
			}
		}
		// An existing report keeps its own content. A new report takes the org's own template data
		// or spreadjson when it is non-empty, and otherwise falls back to the template's.
		String data = hasReport ? getValue(record, t, "data")
				: (orgTemplate == null || StringUtil.isEmptyString(orgTemplate.getString("data")))
						? getValue(record, t, "data")
						: orgTemplate.getString("data");
		String json = hasReport ? getValue(record, t, "spreadjson")
				: (orgTemplate == null || StringUtil.isEmptyString(orgTemplate.getString("spreadjson")))
						? getValue(record, t, "spreadjson")
						: orgTemplate.getString("spreadjson");
		// Outside the report view the sheet is always rebuilt from data. From a report, an already
		// loaded sheet is reused.
		if (!this.isFromRpt()) {
			this.spreadManager = null;
			this.sheet = null;
		}
		if (this.spreadManager == null) {
			if (hasReport
					|| !ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isSupportNewMytemplate")
					|| (orgTemplate != null && !StringUtils.isEmpty(orgTemplate.getString("data")))) {
				this.spreadManager = JsonSerializerUtil.toSpreadManager(data);
				this.sheet = this.spreadManager.getBook().getSheet(0);
			} else {
				this.spreadManager = JsonSerializerUtil.toSpreadManager(data);
				List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(this.spreadManager, _ctx.getModelId(),
						t.getId(), _ctx.getBaseOrgId(), true);
				this.sheet = this.spreadManager.getBook().getSheet(0);
				json = SpecialCalLogic.dealSpreadJson(cells, this.spreadManager.getBook().getSheet(0).getSheetName(),
						json);
			}
		}
		
		Multimap<Long, AbstractFormula> tempformula = HashMultimap.create();
		// 是否为子节点
		IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelNum(), _ctx.getOrgId());
		leaf = entity.isLeaf();
		boolean isConInput = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isConInput");
		boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isConInputWithOutDim");
		LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: begin collectFormulas", entity.getNumber(), t.getNumber()));
		// Template formulas are gathered only for dimension-saved templates on a leaf entity, or
		// when consolidation input is on without its no-dimension variant. The shared list is
		// cleared after being moved into the multimap.
		if (t.isSaveByDim() && (leaf || (isConInput && !isConInputWithDim))) {
			this.collectFormulas(t);
			for (AbstractFormula f : this.formulas) {
				tempformula.put(f.getTempleId(), f);
			}
			this.formulas.clear();
		}
		LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish collectFormulas", entity.getNumber(), t.getNumber()));
		ICalContext ctx = getCalCtx(Integer.parseInt(t.getAccountreclass()), tmp, currency);
		DimensionMapModel dimensionMapModel = new DimensionMapModel(_ctx.getModelId());
		String commonDimension = dimensionMapModel.getCommonDimen(_ctx.getComMemMaps().get(tmp));
		ctx.setCommonDimension(commonDimension);
		List<ViewPointDimensionEntry> viewPointDimensionEntries = t.getViewPointDimensionEntries();
		List<PageDimensionEntry> pageDimensionEntries = t.getPageDimensionEntries();
		HashMultimap<String, String> dimMapKeyAsCommonAssist = dimensionMapModel.getDimMapKeyAsCommonAssist(viewPointDimensionEntries,
				pageDimensionEntries, _ctx.getComMemMaps().get(tmp));
		if (dimMapKeyAsCommonAssist.size() > 0) {
			ctx.setProperty("commonAssistDim", dimMapKeyAsCommonAssist);
		}
		ctx.setProperty("deleteOrg", dimensionMapModel.isReplaceOrg());
		Map<String, String> dimmems = SpecialCalLogic.getDim2NumberLowCase(_ctx, t.getId(), _ctx.getOrg());
		Map<String, String> numbers = new HashMap<>();
		// 处理v函数
		SpecialCalLogic.fixVFormulaHandle(ctx, this.dimNumMap, numbers);
		SpecialCalLogic.replaceOrgFormula(tempformula.get(tmp), this.sheet);
		ApiResponseModel checkResult = new ApiResponseModel();
		// The dimension check runs only from a report with the no-dimension option on. Otherwise
		// the default response decides whether cells and formulas are processed.
		if(isFromRpt() && isConInputWithDim) {
			DimsReq dimsReq = genDimsReq(currency, _ctx);
			checkResult = DataCollectUtils.checkCal(isConInputWithDim, t.isSaveByDim(), dimsReq);
		}
		boolean check = checkResult.isSuccess();
		// Cell-level failures are not thrown. Each one becomes an error log tied to this template,
		// org and cell.
		ReportCalculateHelper.calculateSheet(this.sheet, ctx, cell -> checkCellCanCal(dimmems, numbers, cell, t.isSaveByDim(), isConInput, isConInputWithDim, check), 
				errorMsg -> {
					DynamicObject log = DataCollectServiceHelper
							.getLog(_ctx, errorMsg.getError());
					log.set("dims", errorMsg.getDims());
					log.set("datafrom", errorMsg.getFormula());
					log.set("template", tmp);
					log.set("org", _ctx.getBaseOrgId());
					log.set("cellid", errorMsg.getCellid());
					logs.add(log);
				});
		
		LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish calculateSheet", entity.getNumber(), t.getNumber()));

		if (!checkResult.isSuccess()) {
			DynamicObject log = DataCollectServiceHelper
					.getLog(_ctx, checkResult.getBackData().toString());
			log.set("template", tmp);
			log.set("org", _ctx.getBaseOrgId());
			log.set("type", DataCollectLogEnum.TIP.index);
			tips.add(log);
		}

		// The save step returns a new pair, so the logs and tips gathered above are appended to it
		// rather than replaced.
		errorAndTip = this.collectSheetToSave(tmp, t);
		errorAndTip.p1.addAll(logs);
		errorAndTip.p2.addAll(tips);
		this.collectDataTrace(tmp, this.sheet);
		// Without a report record nothing is persisted beyond the collected save data and trace.
		if (record == null) {
			return errorAndTip;
		}
		// 退回状态的报表重新取数后置为B状态
		if (ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
			record.set("reportstatus", "B");
		}
        
		// The filter is detached only while serializing so the stored data holds no filter. It is
		// put back because the in-memory manager is still used below.
		FilterView filterView = this.spreadManager.getFilter();
		this.spreadManager.setFilter(null);
		record.set("data",  JsonSerializerUtil.toJson(this.spreadManager));
		this.spreadManager.setFilter(filterView);
		record.set("spreadjson", json);
		record.set("modifier", _ctx.getUserId());
		record.set("modifytime", TimeServiceHelper.now());
		record.set("reporttype", ReportType.NORMAL.index);
		reportMap.put(t.getId(), record);
		
		int beforeflostsus = successacctSum.get();
		if (isCalStaging && beforeflostsus > 0) {
			this.spreadManager.getBook().getSheet(0).putUserObject("cic", true);
		}
		
		if (tempformula.containsKey(tmp) && checkResult.isSuccess()) {
			Map<String, Long> filterDimSetting = new HashMap<>(10);
			// From a report, each filter dimension contributes its first selected member.
			// Dimensions with no selected member are left out.
			if (isFromRpt()) {
				for (IDimension dimension : this.spreadManager.getFilter().getFilterDomain()
						.getDimensions()) {
					List<IDimMember> members = dimension.getMembers();
					if (!members.isEmpty()) {
						filterDimSetting.put(dimension.getNumber(), members.get(0).getId());
					}
				}
			} else {
				filterDimSetting = DefaultPageDimSettingUtil.getFilterDimSetting(_ctx.getModelId(), tmp, _ctx.getBaseOrgId(),
						null);
			}

			Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTips = this.anayFloatAndCaculateFormula(tmp,
					Integer.parseInt(t.getAccountreclass()), tempformula.get(tmp), currency, this.sheet,
					filterDimSetting);
			if (errorAndTips.p1.size() > 0) {
				this.saveLog(errorAndTips.p1);
			}
			if (errorAndTips.p2.size() > 0) {
				this.saveTipLog(errorAndTips.p2);
			}
			LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish anayFloatAndCaculateFormula", entity.getNumber(), t.getNumber()));
		}

		// In staging mode the record is saved only if the float step added successes, and its data
		// and spreadjson are nulled first. Its id is then kept on the sheet as "cri".
		if (!isCalStaging) {
			SaveServiceHelper.save(new DynamicObject[]{record});
		} else {
			if (successacctSum.get() > beforeflostsus) {
				record.set("data",  null);
				record.set("spreadjson",  null);
				SaveServiceHelper.save(new DynamicObject[]{record});
				this.spreadManager.getBook().getSheet(0).putUserObject("cri", record.getLong("id"));
			}
		}
		
        // Fixed dimensions are adjusted only when a process member is present, and the last
        // process entry found wins. A "DC" currency entry is replaced by the currency translated
        // for that process.
        if (t.isSaveByDim() && checkResult.isSuccess()) {
        	if( _ctx.getTemCmdInfos().containsKey(t.getId())) {
        		SaveCommandInfo info = _ctx.getTemCmdInfos().get(t.getId());
        		String bpNum = null;
        		for (FixedDimension ff : info.getFixedDimensions()) {
					if (DimTypesEnum.PROCESS.getNumber().equals(ff.getName())) {
						bpNum = ff.getValue();
					}
				}
        		if (bpNum != null) {
        			for (int i = 0; i < info.getFixedDimensions().size(); i++) {
	        			FixedDimension ff = info.getFixedDimensions().get(i);
	        			if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName())
	        					&& "DC".equals(ff.getValue())) {
	        				info.getFixedDimensions().remove(ff);
	        				
	        				Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), 
	        						_ctx.getOrgId(), bpNum, 
	        						"DC", _ctx.getFyId(),
	        						_ctx.getPeriodId());
	        				info.addfixedDimension(new String[] { DimTypesEnum.CURRENCY.getNumber(), msg.p2 });
	        			}
	                }
	    		}
        		// The cell set is removed as it is saved, so a later call for the same template
        		// finds none to save again.
        		if(_ctx.getTemCellSets().get(t.getId()) != null) {
        			OlapServiceHelper.saveData(info, _ctx.getTemCellSets().remove(t.getId()), _ctx.getModelNum());
        		}
	    		dtfs.saveCellDataPremanent();
	    		// 执行业务规则
	    		if (!isFromRpt()) {
					excuteBizRules(currency, t.getId());
				}
        	}
        }
	LOGGER.infoEnd(String.format("bcm_calculateByTemplate %s entity's template %s: end calculateByTemplate", _ctx.getOrg(), tmpId));
        return errorAndTip;
	}

}
