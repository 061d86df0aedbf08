/*
 * Builds an Excel export of the current user's dimension default values for one model and menu.
 * The first export overload queries bcm_defaultvalue and turns each row, through setData, into a
 * bcm_defaultvalue_imp object carrying the dimension and the member's number, name and long
 * number. It then writes a streaming workbook: ExportUtil writes the head, one data row per object
 * follows, and ExportUtil writes the file whose result is returned. The overload taking a
 * MainEntityType returns null.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.export.strategy.helper.UserDefinedDimShortNumAndFieldMapCache;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class DimDefaultValueExportStrategy implements IExport {

    /**
     * Localized prefix handed to ExportUtil.genFullFileName when the output file name is built.
     */
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business", new Object[0]);

    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        Long modelId = (Long) outputParams.get("modelId");
        String useDinMenu = (String) outputParams.get("useDinMenu");
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        qf.and("usedinmenu", QCP.equals, useDinMenu);
        // Only defaults created by the logged-in user are exported, so two users on the same model
        // and menu get different files.
        qf.and("creatorid", QCP.equals, RequestContext.get().getCurrUserId());
        String selectFields = "id, dimension, usedinmenu, defaultnumber, defaultvalue, defaultvalueid";
        // Rows come back ordered by modifydate, and setData keeps that order through to the sheet
        // rows.
        DynamicObjectCollection oldData = QueryServiceHelper.query("bcm_defaultvalue", selectFields, qf.toArray(), "modifydate");

        List<DynamicObject> exportList = new ArrayList<>(32);
        if (oldData.size() > 0) {
            setData(oldData, modelId, useDinMenu, exportList);
        }

        String fileName = ExportUtil.genFullFileName(importTemplateId, entityName, exportPrefix);
        // The workbook keeps at most 50000 rows in memory and flushes older rows to temporary
        // files, which are compressed.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, importTemplateId, entityName);

        // Without a format nothing is written and no file is produced, so the caller gets null.
        if (format == null) {
            return null;
        }

        // rowIndex is raised before each write, so the first record lands on row 4; three records
        // use rows 4, 5 and 6.
        int rowIndex = 3;
        for (DynamicObject dyn : exportList) {
            // Each object is serialized to JSON and parsed with fastjson, because
            // ExportWriter.writeData takes a JSONObject.
            String f = SerializationUtils.toJsonString(dyn);
            JSONObject jsonObject = (JSONObject) JSON.parse(f);
            rowIndex++;
            ExportWriter.writeData(wb, sheet, styles, jsonObject, rowIndex, format, false, fileName, false);
        }

        ExportUtil.postWriteSheet(wb, sheet);
        UserDefinedDimShortNumAndFieldMapCache.clear();
        return ExportUtil.writeFile(wb, fileName);
    }

    /**
     * For each default value row, finds the dimension by its number within the model and the
     * member by the stored id in that dimension's member entity, named by membermodel. It then
     * appends one import-shaped object to exportList, in input order.
     */
    private void setData(List<DynamicObject> oldData, Long modelId, String useDinMenu, List<DynamicObject> exportList) {
        for (DynamicObject oldDatum : oldData) {
            String dimNum = oldDatum.getString("dimension");
            // defaultvalueid is held as a string; a null or non-numeric value throws
            // NumberFormatException here.
            long memId = Long.parseLong(oldDatum.getString("defaultvalueid"));

            DynamicObject dimDy = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, dimNum));
            String dimName = dimDy.getString("name");
            String entityName = dimDy.getString("membermodel");

            QFilter qf = new QFilter("model", QCP.equals, modelId);
            qf.and("id", QCP.equals, memId);
            DynamicObject memDy = QueryServiceHelper.queryOne(entityName, "number, name, longnumber", qf.toArray());
            String memNum = memDy.getString("number");
            String memName = memDy.getString("name");
            String longnumber = memDy.getString("longnumber");

            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_defaultvalue_imp");
            dy.set("dimensionnum", dimNum);
            dy.set("dimensionname", dimName);
            dy.set("usedinmenu", useDinMenu);
            dy.set("defaultnumber", memNum);
            dy.set("defaultvalue", memName);
            dy.set("longnumber", longnumber);
            exportList.add(dy);
        }
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }
}
