/*
 * Exports selected enumeration values of one model to Excel. The first export overload loads the
 * chosen bcm_enumvalue_new records, and encapsulationExpDys copies them into bcm_enum_new_import
 * objects linked to an enum item. The list is turned into a JSON array whose elements become sheet
 * rows below the enum-specific head written by ExportUtil. ExportUtil.writeFile writes the file
 * and its result is passed back; the MainEntityType overload returns null.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 枚举值导出
 */
public class EnumNewExportStrategy  implements IExport{
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business", new Object[0]);

    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        Long modelId = (Long) outputParams.get("modelId");
        // selectData holds the ids of the values to export; the filter below limits them to the
        // given model, so ids from another model are dropped.
        List<Long> selectData = (List<Long>) outputParams.get("selectData");

        QFilter modelIdFilter = new QFilter("model", QCP.equals, modelId);
        QFilter ids = new QFilter("id", QCP.in, selectData);
        String selectFiled = "number, enumvalue, parent, enumitemid, datatype";
        // Ordering by level and then dseq sets the row order in the sheet.
        DynamicObject[] authDatas = BusinessDataServiceHelper.load("bcm_enumvalue_new", selectFiled, new QFilter[]{modelIdFilter, ids}, "level, dseq");
        // If no values match, no workbook is created and the caller gets null.
        if(authDatas == null || authDatas.length == 0){
            return null;
        }

        // 封装枚举工作簿数据
        List<DynamicObject> enumDys = encapsulationExpDys(authDatas, modelId);
        // The whole list is serialized at once and parsed back as a fastjson array, so each
        // element can be passed to ExportWriter.writeData as a JSONObject.
        String json = SerializationUtils.toJsonString(enumDys);
        JSONArray billArr = JSONArray.parseArray(json);

        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle style = new ExportSheetStyle(wb);

        String fileName = ExportUtil.genFullFileName(importTemplateId, entityName, exportPrefix);

        // 获取格式并写表头
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadOfEnum(wb, sheet, style, routeAppId, formId, importTemplateId, entityName);
        int rowIndex = 3;

        for (int i = 0; i < billArr.size(); i++) {
            JSONObject bill = billArr.getJSONObject(i);
            // Rows start after the head: element 0 goes to row 4, element 1 to row 5.
            ExportWriter.writeData(wb, sheet, style, bill, rowIndex + i + 1, format, false, fileName, false);
        }

        return ExportUtil.writeFile(wb, fileName);
    }

    /**
     * Only the first loaded record's enumitemid is read, so every exported object is linked to
     * that one enum item. An id of 0, or an item not found in the model, gives an empty list and
     * leaves the sheet with only its head.
     */
    private List<DynamicObject> encapsulationExpDys(DynamicObject[] authDatas, Long modelId) {
        List<DynamicObject> enumDys = new ArrayList<>(16);

        long enumitemid = authDatas[0].getLong("enumitemid");
        if(enumitemid == 0){
            return enumDys;
        }
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        qf.and("id", QCP.equals, enumitemid);
        DynamicObject enumItem = BusinessDataServiceHelper.loadSingle("bcm_enumitem_new", "id, name, number", qf.toArray());
        if(enumItem == null){
            return enumDys;
        }

        for(int i = 0; i < authDatas.length; i++){
            DynamicObject authData = authDatas[i];
            DynamicObject enumDy = BusinessDataServiceHelper.newDynamicObject("bcm_enum_new_import");
            enumDy.set("number", authData.getString("number"));
            enumDy.set("enumvalue", authData.getString("enumvalue"));
            // parent is copied as the referenced object, not as a number.
            enumDy.set("parent", authData.getDynamicObject("parent"));
            enumDy.set("enumitemid", enumItem);
            enumDy.set("datatype", authData.getString("datatype"));
            enumDys.add(enumDy);
        }
        return enumDys;
    }


    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }
}
