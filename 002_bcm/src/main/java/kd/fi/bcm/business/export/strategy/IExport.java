package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * An Excel export of a kind of data: writes the rows the parameters select in the layout of the
 * form's import template and answers the file's download address (null when there is nothing to
 * export).
 */
public interface IExport {

    /**
     * Throws IOException when the file cannot be written; the parameters choose the rows, and the
     * template and form give the layout.
     */
    String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException;

    /** The same for data described by an entity type of its own. */
    String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName,
            Map<String, Object> outputParams) throws IOException;
}
