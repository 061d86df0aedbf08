package kd.fi.bcm.spread.datacollect;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Collects the values that formulas produced in one sheet for an organisation and saves them as
 * spread data. Failed cells become error logs, and a NotificationException becomes a tip log.
 * successacctSum counts the cells taken as successful.
 */
public class OrgDataCollectService {

    private OrgDCContext _ctx;

    private Map<Long, DynamicObject> reportMap;

    private List<AbstractFormula> formulas = new ArrayList<>();
    private Date collectTime;

    private AtomicInteger successacctSum = new AtomicInteger(0);

    private int dcsize = 10000;

    private Sheet sheet;

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

    private boolean isCalStaging = false;

    boolean iSDistZeroAndNull = false;

    boolean isAutoConventMyCompany = false;

    int INIT_TEN = 10;

    /**
     * 取数时归集到保存的数据版和日志
     *
     * @param tmp 采集模板ID
     * @param t   采集模板
     */
    private Pair<List<DynamicObject>, List<DynamicObject>> collectSheetToSave(Long tmp, TemplateModel t) {
        List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
        List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
        //损益\现金流量科目类型
        Set<String> lossAndCashflowAccountSet = getLossAndCashflowAccountType(_ctx.getModelId());
        Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmp);
        Map<String, DataTypeAcctCacheInfo> cachemap = _ctx.getCachemap();
        String cube = MemberReader.findModelNumberById(t.getModelId());
        // The association table is loaded once per thread under a fixed key and reused on later
        // calls in the same thread.
        Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel", () -> {
            return AssoStorageMemUtil.getAllAssoMembers(cube);
        });

        boolean myCompanyInPage = false;
        String redirectMyCompany = "";
        boolean entityInPage = false;
        List<ViewPointDimensionEntry> viewDimension = t.getViewPointDimensionEntries();
        if (!viewDimension.isEmpty()) {
            for (ViewPointDimensionEntry dimEntry : viewDimension) {
                if (null == dimEntry.getDimension()) {
                    continue;
                }
                String dimNum = dimEntry.getDimension().getNumber();
                if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                    entityInPage = true;
                }
            }
        }
        if (!entityInPage) {
            //获取页面行列及页面维度属性维度,判断组织维度是不是放在了页面上
            List<PageDimensionEntry> pageDimension = t.getPageDimensionEntries();
            if (!pageDimension.isEmpty()) {
                for (PageDimensionEntry dimEntry : pageDimension) {
                    String dimNum = dimEntry.getDimension().getNumber();
                    if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                        entityInPage = true;
                    }
                }
            }
        }
        if (!entityInPage) {
            for (PageDimPropEntry v : t.getPagePropEntries()) {
                Dimension pageDim = v.getDimension();
                if (pageDim != null && DimTypesEnum.ENTITY.getNumber().equals(pageDim.getNumber())) {
                    entityInPage = true;
                }
            }
        }

        // Resolves the MyCompany redirect only when auto conversion is on and MyCompany is a
        // common member. With no association the member stays "MyCompany". "$ECur" becomes the
        // context org only when the entity is on the page. "$Cur" falls back to "MyCompany".
        if (this.isAutoConventMyCompany && comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())) {
            myCompanyInPage = true;
            if ("MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()))) {
                redirectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
                if ("$ECur".equals(redirectMyCompany) && entityInPage) {
                    redirectMyCompany = this._ctx.getOrg();
                }

                if ("$Cur".equals(redirectMyCompany)) {
                    redirectMyCompany = "MyCompany";
                }
            }
        }

        // Final copies are needed because the cell lambda below can capture only effectively final
        // locals.
        boolean finalMyCompanyInPage = myCompanyInPage;
        String finalRedirectMyCompany = redirectMyCompany;
        boolean finalEntityInPage = entityInPage;

        // 逐单元格查找取数成功的公式
        sheet.iteratorCells(cell -> {
            if (!cell.hasFormula()) {
                return;
            }
            int cid
                    = (Integer) cell.getUserObject("cid", 0);
            // Only data-domain cells with a non-dynamic formula (no "@") whose value changed are
            // validated and saved here. Other cells only have their exceptions logged or are
            // counted.
            if (cell.isMdDataDomain() && !cell.getFormula().contains("@") && cell.isChangeVal()) {
                // 按sheet中的cell找信息
                List<String> rowcols = new ArrayList<>();
                List<String> rowcolMemNum = new ArrayList<>();
                cell.getMemberFromUserObject().forEach(m -> {
                    rowcols.add(m.getDimension().getNumber());
                    rowcolMemNum.add(m.getNumber());
                });
                //查看公式在sheet维度下，是否会有损益表科目+期间\现金流量表科目套期初值
                String errormsg = checkDimMember(_ctx.getComMemMaps().get(t.getId()), rowcols, rowcolMemNum, lossAndCashflowAccountSet);
                if (StringUtils.isNotEmpty(errormsg)) {
                    logs.add(getLog(cell.getFormula(), errormsg, tmp, rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), cid));
                } else if (cell.getValue() instanceof Exception) {
                    DynamicObject log = getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception) cell.getValue()), tmp, rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), cid);
                    collectExceptionLogs(logs, tipLogs, cell, log);
                } else {
                    Object value = cell.getValue();
                    if (this.isAutoConventMyCompany) {
                        // When MyCompany comes from the common members, it is appended as an extra
                        // dimension to this cell's coordinates. If the entity is not on the page
                        // and the redirect is "$ECur", the cell's own row/column entity member is
                        // copied. This assumes the entity is present, since indexOf returns -1
                        // otherwise.
                        if (finalMyCompanyInPage && StringUtils.isNotEmpty(finalRedirectMyCompany)) {
                            if (finalEntityInPage) {
                                rowcolMemNum.add(finalRedirectMyCompany);
                            } else if ("$ECur".equals(finalRedirectMyCompany)) {
                                int index = rowcols.indexOf(DimTypesEnum.ENTITY.getNumber());
                                rowcolMemNum.add(rowcolMemNum.get(index));
                            } else {
                                rowcolMemNum.add(finalRedirectMyCompany);
                            }

                            rowcols.add(DimTypesEnum.MYCOMPANY.getNumber());
                        }

                        // When MyCompany sits on a row or column, its member is replaced in place,
                        // so rowcols and rowcolMemNum keep the same length.
                        if (!finalMyCompanyInPage) {
                            int myCompanyIndex = rowcols.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
                            if (myCompanyIndex != -1 && "MyCompany".equals(rowcolMemNum.get(myCompanyIndex))) {
                                String rediectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
                                String myCompanyValue;
                                if ("$ECur".equals(rediectMyCompany)) {

                                    if (finalEntityInPage) {
                                        myCompanyValue = this._ctx.getOrg();
                                    } else {

                                        int index = rowcols.indexOf(DimTypesEnum.ENTITY.getNumber());
                                        myCompanyValue = rowcolMemNum.get(index);
                                    }

                                    rediectMyCompany = myCompanyValue;
                                }

                                if ("$Cur".equals(rediectMyCompany)) {

                                    rediectMyCompany = "MyCompany";
                                }

                                rowcolMemNum.set(myCompanyIndex, rediectMyCompany);
                            }
                        }
                    }

                    // A non-numeric value is rejected for DEFAULT, UNCURRENCY and CURRENCY cells.
                    // It is logged, cleared and not counted. Any other data type keeps the value
                    // and saves it.
                    if (cell.getValue() != null && !(cell.getValue() instanceof Number)) {
                        // 非数字，说明格式有问题，不能取数进去
                        Map<String, String> memberFromUserObjectDimNumbers = cell.getMemberFromUserObjectDimNumbers();
                        // Common members overwrite row/column entries with the same dimension.
                        // MyCompany is put afterwards so the redirected member decides the data
                        // type.
                        memberFromUserObjectDimNumbers.putAll(comMemMap);
                        // 处理自动转换公司维度
                        int myCompanyIndex = rowcols.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
                        if (myCompanyIndex != -1) {
                            memberFromUserObjectDimNumbers.put(DimTypesEnum.MYCOMPANY.getNumber(), rowcolMemNum.get(myCompanyIndex));
                        }
                        DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(t.getModelId(), memberFromUserObjectDimNumbers, cachemap);
                        if (DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum || DataTypeEnum.CURRENCY == typeEnum) {
                            logs.add(getLog(cell.getFormula(), String.format(ResManager.loadKDString("取值 %s 与单元格数据类型不一致。", "OrgDataCollectService_10", "fi-bcm-business", new Object[0]), cell.getValue()), tmp, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), cid));
                            cell.setValue(null);
                            return;
                        }
                    } else if ((iSDistZeroAndNull || cell.getValue() == null) || ((Number) cell.getValue()).doubleValue() != (double) 0) {
                    } else {
                        value = null;
                    }

                    // In staging calculation the value is not saved. The cell is only flagged
                    // "csv" for the later calculation step, but it still counts as a success.
                    if (!isCalStaging) {
                        DataCollectServiceHelper.saveSpreadData(t.getId(), rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), value, this._ctx.getOrg(), this._ctx, dcsize);
                    } else {
                        //进入采集阶段计算
                        cell.setUserObject("csv", true);
                    }
                    successacctSum.incrementAndGet();
                }

            } else if (cell.getValue() instanceof Exception) {
                // 产生异常
                DynamicObject
                        log = getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception) cell.getValue()), tmp, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),
                        cid);
                collectExceptionLogs(logs, tipLogs, cell, log);
                cell.setValue(null);
            } else if (!cell.getFormula().contains("@")) {
                // Static formulas are counted as successful even though nothing is saved for them.
                successacctSum.incrementAndGet();// 非动态公式也算成功的，充数。
            }
            // Any exception left as a cell value is cleared so it never stays in the sheet.
            if (cell.getValue() instanceof Exception) {
                cell.setValue(null);
            }
        });
        // The type cache may have been filled during the cell checks, so it is written back to the
        // context for later templates.
        _ctx.setCachemap(cachemap);
        Pair<List<DynamicObject>, List<DynamicObject>> errorAndtips = new Pair(logs, tipLogs);
        return errorAndtips;
    }

    /**
     * Classifies by the computed result, not by the formula. A NotificationException is a tip and
     * anything else is an error.
     */
    private void collectExceptionLogs(List<DynamicObject> logs, List<DynamicObject> tipLogs, AbstractFormula f, Object res) {
        if (res instanceof NotificationException) {
            tipLogs.add(getTipLog(f));
        } else {
            logs.add(getLog(f));
        }
    }

    /**
     * Sets the log type explicitly because the log passed in may already carry ERROR from packLog.
     */
    private static void collectExceptionLogs(List<DynamicObject> logs, List<DynamicObject> tipLogs, Cell cell, DynamicObject log) {
        if (cell.getValue() instanceof NotificationException) {
            // 异常分类
            log.set("type", DataCollectLogEnum.TIP.index);
            tipLogs.add(log);
        } else {
            log.set("type", DataCollectLogEnum.ERROR.index);
            logs.add(log);
        }
    }

    /*
     * 取数完成后执行分录调整的业务规则
     */
    private void excuteBizRules(String cur, long tid) {
        // 执行业务规则
        BizRuleExecParam eiprtParam = getBizRuleExecParam(cur, "EIRpt");
        logger.info("Report_Refresh, EIRpt exec start");
        // The return value decides whether the ERAdj rules run. ERAdj runs only after EIRpt
        // reports true.
        boolean bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(tid, eiprtParam, ApplicationTypeEnum.CM);
        logger.info("Report_Refresh, EIRpt exec end");

        if (bizRuleExcResult) {
            BizRuleExecParam eradjParam = getBizRuleExecParam(cur, "ERAdj");
            logger.info("Report_Refresh, ERAdj exec start");
            BizRuleExecStarter.execBizRuleWhenSave(tid, eradjParam, ApplicationTypeEnum.CM);
            logger.info("Report_Refresh, ERAdj exec end");
        }
    }

    /**
     * The context org and the given currency must exist as members of the model, because their ids
     * are read without a null check.
     */
    private BizRuleExecParam getBizRuleExecParam(String cur, String process) {
        BizRuleExecParam p = new BizRuleExecParam(_ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(_ctx.getModelNum(), _ctx.getOrg());
        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), cur);
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgnode.getId(), _ctx.getOrg());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, _ctx.getFyId(), _ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, _ctx.getPeriodId(), _ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, _ctx.getScenarioId(), _ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
                MemberReader.findMemberByNumber(_ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(), process);
        return p;
    }

    /**
     * 取report中的json字符串
     */
    private String getValue(DynamicObject record, TemplateModel t, String field) {
        String value = record.getString(field);
        if (StringUtils.isEmpty(value)) {
            if ("spreadjson".equals(field)) {
                // 从报表中取
                value = t.getRptSpreadJson();
            } else if ("data".equals(field)) {
                // 从报表中取
                value = t.getRptData();
            }
        }
        return value;
    }

    /**
     * Both values are set only once. Template ids passed on later calls are ignored once the
     * context already holds a list, and the reports are loaded only on the first call.
     */
    private void checkModel(IDNumberTreeNode orgNode, List<Long> tmpids) {
        if (_ctx.getAllExcuteTempIds() == null) {
            _ctx.setAllExcuteTempIds(tmpids);
        }
        if (reportMap == null) {
            reportMap = DataCollectServiceHelper.getReports(_ctx, orgNode.getId(), orgNode.getNumber(), _ctx.getAllExcuteTempIds());
        }
    }

    /**
     * Calculates formulas grouped by organisation. The currency comes from the common members
     * stored under key 0L and is null when that key is absent.
     */
    private void caculateWithoutTmp() {
        Multimap<String, AbstractFormula> orgformula = HashMultimap.create();
        // 按组织分组公式
        formulas.forEach(f -> orgformula.put(f.getOrgMemberNum(), f));
        for (String org : orgformula.keySet()) {
            String cur = null;
            if (_ctx.getComMemMaps().containsKey(0L)) {
                cur = _ctx.getComMemMaps().get(0L).get(DimTypesEnum.CURRENCY.getNumber());
            }
            calculateOtherFormula(1L, 0, Lists.<AbstractFormula>newArrayList(orgformula.get(org)), cur, null);
        }
    }

    //如果没有报表，则建一个
    private DynamicObject getNewReport(long orgId, TemplateModel t, DynamicObject orgTemplate) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
        record.set("fyear", _ctx.getFyId());
        record.set("period", _ctx.getPeriodId());
        record.set("scene", _ctx.getScenarioId());
        record.set("currency", _ctx.getCurrencyId(t.getId()));// 子表币别为template中的币别。
        record.set("entity", orgId);
        record.set("model", _ctx.getModelId());
        record.set("template", t.getId());
        record.set("modifier", RequestContext.get().getUserId());
        record.set("modifytime", TimeServiceHelper.now());
        record.set("creator", RequestContext.get().getUserId());
        record.set("createtime", TimeServiceHelper.now());
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        String data = orgTemplate != null && !StringUtil.isEmptyString(orgTemplate.getString("data")) ? orgTemplate.getString("data") : getValue(record, t, "data");
        record.set("data", data);
        final Object[] save =
                BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
        reportMap.put(t.getId(), (DynamicObject) save[0]);
        return (DynamicObject) save[0];
    }

    private DynamicObject getTipLog(AbstractFormula f) {
        DynamicObject log = getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID());
        log.set("type", DataCollectLogEnum.TIP.index);
        return log;
    }

    private DynamicObject getLog(AbstractFormula f) {
        return getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID());
    }

    /**
     * Here dims holds a cell position such as the output of ExcelUtils.xy2Pos, not dimension
     * pairs.
     */
    private DynamicObject getLog(String formula, String error, long tmpId, String point, int cellid) {
        DynamicObject log = packLog(formula, error, tmpId, cellid);
        log.set("dims", point);
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }

    private DynamicObject getLog(String formula, String error, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid) {
        return getLog(formula, error, tmpId, rowcols, rowcolMemNum, cellid, DataCollectLogEnum.ERROR.index);
    }

    private DynamicObject getTipLog(String formula, String tip, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid) {
        return getLog(formula, tip, tmpId, rowcols, rowcolMemNum, cellid, DataCollectLogEnum.TIP.index);
    }

    /**
     * dims starts with the page common dimension text and then gets one ",short:member" pair per
     * row/column dimension. For example, rowcols {"X"} and members {"A1"} append ",<short of
     * X>:A1".
     */
    private DynamicObject getLog(String formula, String error, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid, char type) {
        DynamicObject log = packLog(formula, error, tmpId, cellid);
        // 获取页面公共维度
        StringBuilder dims = new StringBuilder(getDimensionText(tmpId, _ctx.getOrg()));
        // When the lengths differ, the log is returned without dims and with packLog's ERROR type,
        // even if a tip type was requested.
        if (rowcolMemNum.length != rowcols.length) {
            return log;// 行列维度与成员数量不一致，不记录维度。
        }
        for (int i = 0; i < rowcols.length; i++) {
            dims.append(',').append(DimTypesEnum.getShortNumberByNumber(rowcols[i])).append(':')
                    .append(rowcolMemNum[i]);
        }
        log.set("dims", dims.toString());
        log.set("type", type);
        return log;
    }

    private DynamicObject packLog(String formula, String error, long tmpId, int cellid) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("model", _ctx.getModelId());
        log.set("collecttime", collectTime);
        log.set("collector", _ctx.getUserId());
        log.set("fy", _ctx.getFyId());
        log.set("period", _ctx.getPeriodId());
        log.set("scenario", _ctx.getScenarioId());
        if (StringUtils.isNotEmpty(error)) {
            // Messages are cut to their first 2000 characters. For example, a 2500-character
            // message keeps characters 0 to 1999.
            log.set("error", error.length() > 2000 ? error.substring(0, 2000) : error);
        }
        log.set("datafrom", formula);
        log.set("template", tmpId);
        log.set("org", _ctx.getBaseOrgId());
        log.set("cellid", cellid);
        // Defaults to ERROR. Callers that need a tip overwrite this value.
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }

    /**
     * Saves only formulas without a message. A save failure is recorded as the formula's message
     * instead of being thrown, so the remaining formulas still get processed.
     */
    private void saveOneSpread(AbstractFormula f) {
        try {
            if (StringUtils.isEmpty(f.getMsg())) {
                DataCollectServiceHelper.saveSpreadData(f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getResult(),
                        f.getOrgMemberNum(), _ctx, dcsize);
            }
        } catch (Exception e) {
            f.setMsg(ResManager.loadKDString("存入报表失败", "OrgDataCollectService_8", "fi-bcm-business", new Object[0]));
        }
    }
}
