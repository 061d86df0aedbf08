/*
 * Exports records the caller has already prepared, passing them through ExportUtil.export; only
 * the first overload does any work.
 */
package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.fi.bcm.business.export.ExportUtil;

/**
 * 校验结果导出策略
 */
public class ChkCheckReportExportStrategy implements IExport {

    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // Both values come from the caller's map: a missing key yields null, and a value of
        // another type fails the cast with a ClassCastException.
        DynamicObject[] exportDyns = (DynamicObject[]) outputParams.get("exportDyns");
        String fileName = (String) outputParams.get("fileName");
        return ExportUtil.export(exportDyns, importTemplateId, routeAppId, entityName, fileName);
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }
}
