/*
 * Formats the check-report list and runs batch annotation of its rows. packageData rewrites each
 * cell's display value: template text columns get a template plus data entries, and plain columns
 * are reformatted by their key. createListColumns inserts the two template text columns that
 * packageData fills. openBatchNoteView stores the selected ids in the page cache before opening a
 * modal, and batchNoteReports clears that entry after it appends the note, updates the check
 * status, saves and logs. appendNote builds the stamped note text with a length cap, and
 * checkTemplateDistributionOrg guards a jump to a report template.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListColumnContext;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.column.ListTemplateTextColumnDesc;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkResultMapFormulaModel;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.chkcheck.util.FormulaAnalyseUtil;
import kd.fi.bcm.business.chkcheck.util.NumberQuantileValueUtil;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ChkCheckReportListHelper {

    private final static Log LOG = LogFactory.getLog(ChkCheckReportListHelper.class);

    /**
     * Page cache key written by openBatchNoteView and removed by batchNoteReports after a
     * successful save.
     */
    private final static String BATCH_NOTE_IDS = "batchNoteIds";

    /**
     * Full-width comma that appendNote puts between the note text, the user name and the
     * timestamp.
     */
    private final static String COMMA = "，";

    /**
     * 核对报告列表格式化结果展示
     *
     * @param e
     */
    public static void packageData(PackageDataEvent e) {

        // Only template text columns, such as leftresultcol and rightresultcol, get a
        // TemplateTextItem: a template string plus data entries with "key", "id" and "text" values
        // that fill its placeholders.
        if (e.getSource() instanceof ListTemplateTextColumnDesc) {
            TemplateTextItem templateTextItem = new TemplateTextItem();

            List<Map<String, Object>> data = new ArrayList<>(10);
            String fieldKey = ((ListTemplateTextColumnDesc) e.getSource()).getFieldKey();
            String result = FormulaAnalyseUtil.getResult(e, fieldKey);
            String formula = FormulaAnalyseUtil.getFullFormula(e, fieldKey);
            // No formula means a blank template with a single placeholder entry, so the cell
            // renders empty instead of showing stale content.
            if (StringUtils.isEmpty(formula)) {
                templateTextItem.setTem("");
                Map<String, Object> map = new HashMap<>();
                map.put("key", "r");
                map.put("id", "rid");
                map.put("text", "");
                data.add(map);
            } else if (result.contains("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ")) {
                // The result carries the exception class prefix, so only the message after it is
                // shown as the template, and the data list stays empty.
                templateTextItem.setTem(result.replace("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ", ""));
            } else if (!ChkFormulaServiceHelper.isJudgeFormula(formula.toUpperCase(Locale.ENGLISH)) && !ChkFormulaServiceHelper.hasXdmFormula(formula) &&
                    StringUtils.isNotEmpty(e.getRowData().getString("resultmap"))) {
                // Reached only when the formula is neither a judge formula nor an Xdm formula and
                // the row has a stored resultmap; the mapping is delegated together with the UUIDs
                // of the V formulas that do not use @TMP.
                String resultMap = e.getRowData().getString("resultmap");
                Set<String> noTempFormulas = parseNoTempFormulas(formula);
                FormulaAnalyseUtil.packageFormulaResult(e, data, result, resultMap, fieldKey, templateTextItem, noTempFormulas);
            } else {
                // Fallback path: the model turns the formula and result into an expression
                // template and per-key values; an empty value shows the whole result string, and
                // any other value is formatted by change2QuantileValue.
                ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
                templateTextItem.setTem(mapFormulaModel.getFormulaExpression());
                for (Map.Entry<String, String> entry : mapFormulaModel.entrySet()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("key", entry.getKey());
                    map.put("id", e.getRowData().getLong("id"));
                    if (StringUtils.isEmpty(entry.getValue())) {
                        map.put("text", result);
                    } else {
                        map.put("text", NumberQuantileValueUtil.change2QuantileValue(entry.getValue()));
                    }
                    data.add(map);
                }
            }
            // Runs after every branch, including the stripped-exception one, so the item is always
            // set even when data is empty.
            templateTextItem.setData(data);
            e.setFormatValue(templateTextItem);
        }
        // Second pass keyed on the column key; its setFormatValue calls replace any value set
        // above for the same column.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("chkformula.allowamount".equals(key) || "calcresultexpr".equals(key)) {
                // Amount and calculated-result columns are shown through
                // change2QuantileValueNoEndZero; the row value must not be null, since toString is
                // called on it directly.
                String value = NumberQuantileValueUtil.change2QuantileValueNoEndZero(e.getRowData().get(key).toString());
                e.setFormatValue(value);
            }
            if ("fulllformula".equals(key) || "fullrformula".equals(key)) {
                String value = ChkCheckServiceHelper.transferXFromula(e.getRowData().get(key).toString());
                e.setFormatValue(value);
            }
            // An empty note is shown as the localized "none" text rather than a blank cell.
            if ("note".equals(key) && StringUtils.isEmpty(e.getFormatValue().toString())) {
                e.setFormatValue(ResManager.loadKDString("无", "ChkCheckReportListHelper_1", "fi-bcm-business", new Object[0]));
            }
            if ("chkformula.chineseformula".equals(key)) {
                // The text comes from the row field "chineseformula", not from the column key;
                // when it is empty, the default value is kept.
                String chineseFormula = e.getRowData().getString("chineseformula");
                if (StringUtils.isNotEmpty(chineseFormula)) {
                    e.setFormatValue(chineseFormula);
                }
            }
        }
    }

    private static Set<String> parseNoTempFormulas(String formula) {
        try {
            VTFormula vtFormula = new VTFormula(formula);
            return vtFormula.getPair().p2.stream().filter(f -> "V".equals(f.getName()) && !f.toString().contains("@TMP.")).map(IFormula::getUUID).collect(
                    Collectors.toSet());
        } catch (Exception e) {
            LOG.error("parseNoTempFormulas:", e);
            return Collections.emptySet();
        }
    }

    /**
     * 添加列表的两列
     *
     * @param e
     */
    public static void createListColumns(BeforeCreateListColumnsArgs e) {
        // One tooltip instance is shared by both result columns and explains when a jump through
        // the amount is refused.
        Tips tips = new Tips("text", "0");
        tips.setContent(
                new LocaleString(ResManager.loadKDString("非报表单元格设置的勾稽，不允许通过金额结果跳转。", "ChkCheckReportListHelper_10",
                        "fi-bcm-business", new Object[] {})));

        TemplateTextListColumn leftResultColumn = new TemplateTextListColumn();
        leftResultColumn.setListFieldKey("leftresultcol");
        leftResultColumn.setKey("leftresultcol");
        leftResultColumn.setCaption(new LocaleString(ResManager.loadKDString("左等式结果", "ChkCheckReportListHelper_2",
                "fi-bcm-business", new Object[] {})));
        // The ListColumnContext is built with a null first argument and false.
        leftResultColumn.setContext(new ListColumnContext(null, false));
        leftResultColumn.setCtlTips(tips);

        TemplateTextListColumn rightResultColumn = new TemplateTextListColumn();
        rightResultColumn.setListFieldKey("rightresultcol");
        rightResultColumn.setKey("rightresultcol");
        rightResultColumn.setCaption(new LocaleString(ResManager.loadKDString("右等式结果",
                "ChkCheckReportListHelper_3", "fi-bcm-business", new Object[] {})));
        rightResultColumn.setContext(new ListColumnContext(null, false));
        rightResultColumn.setCtlTips(tips);

        // Inserted at indexes 4 then 5 so left precedes right; the list must already hold at least
        // four columns, or add throws IndexOutOfBoundsException.
        e.getListColumns().add(4, leftResultColumn);
        e.getListColumns().add(5, rightResultColumn);
    }

    /**
     * 批量批注
     *
     * @param plugin
     * @param view
     * @param ids
     */
    public static void openBatchNoteView(IFormPlugin plugin, IFormView view, Object[] ids) {

        // Opens bcm_chkforcepassnote as a modal; on close, the "btn_batchnote" callback returns
        // control to the plugin, which is expected to call batchNoteReports.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_chkforcepassnote");
        showParameter.setCaption(ResManager.loadKDString("批量批注", "ChkCheckReportListHelper_4", "fi-bcm-business",
                new Object[] {}));
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "btn_batchnote"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //缓存id
        view.getPageCache().put(BATCH_NOTE_IDS, ObjectSerialUtil.toByteSerialized(ids));
        view.showForm(showParameter);
    }

    /**
     * 批量批注
     *
     * @param view
     * @param ids
     * @param note
     * @param modelId
     * @param cslschemeId
     */
    public static void batchNoteReports(IFormView view, Object[] ids, String note, long modelId, long cslschemeId) {
        // Null or empty ids make the whole method a no-op.
        if (ids != null && ids.length > 0) {
            DynamicObject[] reports = BusinessDataServiceHelper.load(ids, EntityMetadataCache
                    .getDataEntityType("bcm_chkreport"));

            // Only a completely empty load is treated as stale data; a partial load goes on with
            // the reports that were found.
            if (reports == null || reports.length == 0) {
                throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。",
                        "CheckUpChkReportPlugin_38", "fi-bcm-formplugin",
                        new Object[] {}));
            }

            boolean isNeedDealChkSts = false;
            // Scenario, year and period are overwritten in the loop, so the values of the last
            // NoteAndReport report are used for the whole batch passed to the status helper.
            long senceId = 0l;
            long yearId = 0l;
            long periodId = 0l;
            List<DynamicObject> dyns = new ArrayList<>(10);
            for (DynamicObject r : reports) {
                // Appends without overwriting; appendNote throws when the combined note exceeds
                // 2000 characters, which aborts before any save.
                r.set("note", appendNote(r.getString("note"), note, false));
                if (CHKCheckEffectEnum.NoteAndReport ==
                        CHKCheckEffectEnum.getCHKCheckEffectByIndex(r.getString("chkformula.chkeffecttype"))) {
                    // For the NoteAndReport effect, annotating a report also forces its result to
                    // PASS and queues it for status handling.
                    r.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
                    isNeedDealChkSts = true;

                    senceId = r.getLong("scenario.id");
                    yearId = r.getLong("year.id");
                    periodId = r.getLong("period.id");
                    dyns.add(r);
                }
            }

            ILogService logService = ServiceFactory.getService(ILogService.class);
            String opName = ResManager.loadKDString("批量批注", "ChkCheckReportListHelper_4", "fi-bcm-business",
                    new Object[] {});
            // Status handling and save share one transaction; on any failure it is marked for
            // rollback, the cause is logged and a generic error is rethrown.
            try (TXHandle txHandle = TX.required()) {

                try {
                    //核对关联处理
                    if (isNeedDealChkSts) {
                        ChkCheckStatusHelper.dealChkStsAfterChangeReport(modelId, senceId, yearId, periodId, cslschemeId,
                                dyns.toArray(new DynamicObject[0]));
                    }
                    SaveServiceHelper.save(reports);
                    view.showSuccessNotification(ResManager.loadKDString("批量批注操作成功。",
                            "ChkCheckReportListHelper_5", "fi-bcm-business", new Object[] {}));
                } catch (Exception ex) {
                    txHandle.markRollback();
                    LOG.error("-->批量批注操作失败:", ex);
                    throw new KDBizException(ResManager.loadKDString("批量批注操作失败。",
                            "ChkCheckReportListHelper_6", "fi-bcm-business", new Object[] {}));
                }

                // Reached only on success, since the catch rethrows; after a failure the cached
                // ids stay in place.
                view.getPageCache().remove(BATCH_NOTE_IDS);

                // 记录业务日志
                for (DynamicObject r : reports) {
                    AppLogInfo logInfo = OperationLogUtil
                            .buildLogInfo(opName,
                                    String.format(
                                            ResManager.loadKDString("%1$s  %2$s，批量批注操作成功。",
                                                    "ChkCheckReportListHelper_7", "fi-bcm-business", new Object[] {}),
                                            r.get("chkformula.number"), r.get("chkformula.name")), modelId,
                                    view.getModel().getDataEntityType().getName());
                    logService.addLog(logInfo);
                }
            }
        }
    }

    /**
     * 追加批注
     *
     * @param newNote
     * @param isOverwrite
     * @return
     */
    public static String appendNote(String note, String newNote, boolean isOverwrite) {
        DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The timestamp uses the server's current local time.
        String formatTime = LocalDateTime.now().format(dtFormat);
        String finalNote = null;
        // Overwrite mode discards the old note: an empty newNote gives "", otherwise newNote, user
        // name, time and a line separator, e.g. "ok" by user "admin" becomes "ok，admin，<time>"
        // followed by the line separator.
        if (isOverwrite) {
            finalNote = StringUtils.isEmpty(newNote) ? "" : newNote + COMMA + RequestContext.get().getUserName() +
                    COMMA + formatTime + System.lineSeparator();
        } else {
            // Append mode returns the old note unchanged when newNote is empty; otherwise the new
            // stamped line is added after the existing text.
            finalNote = StringUtils.isEmpty(newNote) ? note : note + newNote + COMMA + RequestContext.get()
                    .getUserName() + COMMA + formatTime + System.lineSeparator();
        }

        // The 2000-character cap is checked on the full combined text, so a long note history can
        // reject even a short new note.
        if (finalNote.length() > 2000) {
            throw new KDBizException(ResManager.loadKDString("批注长度超长，请检查。",
                    "ChkCheckReportListHelper_8", "fi-bcm-business", new Object[] {}));
        }

        return finalNote;
    }

    /**
     * 检查模板是否分配到组织下
     *
     * @param modelId
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param orgId
     * @param ccyId
     * @param tempId
     */
    public static void checkTemplateDistributionOrg(long modelId, long sceneId, long fyId, long periodId, long orgId,
                                                    long ccyId, long tempId) {

        //判断模板是否分配到输出报表组织下，如果没有分配报错
        Set<Long> disTemplateByOrg = TemplateDistributionOrgUtil.getDisTemplateByOrg(modelId, orgId);
        // A template listed in the organization's distribution needs no further check.
        if (disTemplateByOrg.contains(tempId)) {
        } else {
            //考虑到模板分配可能出现的各种问题，这里又对模板分配情况进行了基于业务表的校验（包括模板分配到了组织但是业务表却没有数据的情况）
            DynamicObjectCollection reportCols = QueryServiceHelper.query("bcm_reportentity", "id,template.id",
                    new QFilter[] {new QFilter("model", "=", modelId),
                            new QFilter("entity", "=", orgId), new QFilter("scene", "=", sceneId),
                            new QFilter("fyear", "=", fyId), new QFilter("period", "=", periodId),
                            new QFilter("currency", "=", ccyId), new QFilter("template", "=", tempId)},
                    null);

            // Because the query already filters on the template, this is true exactly when no
            // matching report entity row exists, and then the jump is refused.
            boolean noDistribution = reportCols.stream().noneMatch(r -> r.getLong("template.id") == tempId);
            if (noDistribution) {
                throw new KDBizException(ResManager.loadKDString("目标报表模板未分配到当前组织，无法跳转。",
                        "ChkCheckReportListHelper_9", "fi-bcm-business", new Object[] {}));
            }
        }
    }
}
