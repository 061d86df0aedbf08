/*
 * Delegates exports to an interchangeable IExport strategy, supplied through the constructor or
 * setExport; both overloads forward all arguments unchanged and return the delegate's result.
 */
package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class ExportExecuteStrategyContext implements IExport {
    /**
     * The strategy in use; it stays null when the no-argument constructor is used and setExport is
     * never called.
     */
    private IExport export;

    public ExportExecuteStrategyContext() {
    }

    public ExportExecuteStrategyContext(IExport export) {
        this.export = export;
    }

    public void setExport(IExport export) {
        this.export = export;
    }


    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // With no strategy set, the call does nothing and returns null instead of failing.
        if(export != null) {
            return export.export(routeAppId, importTemplateId, formId, entityName, outputParams);
        }
        return null;
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        if(export != null) {
            return export.export(mainEntityType, routeAppId, importTemplateId, formId, entityName, outputParams);
        }
        return null;
    }
}
