// Stand-in for the host platform's metadata service (registered as MetadataService): the
// import/export layout of a form (getExportWriter), made from the entity's metadata in the schema
// file - a column per field in the schema's order (id and the entries' seq left out), a referenced
// field written as its number and name (DataKey), each entry as a layout of its own (next).
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.web.actions.export.ExportWriterFormat;

public class MetadataServiceImpl {

    /**
     * The layout (as JSON) of the entity named by the extend data when it names one, else of the
     * form's entity; the template and the third argument do not change it here.
     */
    public String getExportWriter(Object formId, Object template, String options, Object extendData) {
        String entity = extendData instanceof String && EntityMetadataCache.exists((String) extendData) ? (String) extendData : String.valueOf(formId);
        if (!EntityMetadataCache.exists(entity)) {
            return "";
        }
        return JSON.toJSONString(format(entity, EntityMetadataCache.getDataEntityType(entity)));
    }

    private static ExportWriterFormat format(String name, DynamicObjectType type) {
        ExportWriterFormat format = new ExportWriterFormat();
        format.name = name;
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicProperty)) {
                continue;
            }
            DynamicProperty property = (DynamicProperty) p;
            String field = property.getName();
            if ("id".equals(field) || "seq".equals(field)) {
                continue;
            }
            if (property.getKind() == DynamicProperty.Kind.ENTRY) {
                format.next.add(format(field, property.getEntryType()));
                continue;
            }
            Map<String, Object> settings = new LinkedHashMap<>();
            settings.put("DisplayName", field);
            settings.put("propName", field);
            if (property.getKind() == DynamicProperty.Kind.REF) {
                settings.put("DataKey", new ArrayList<>(Arrays.asList("number", "name")));
            }
            format.fields.add(field);
            format.properties.put(field, settings);
        }
        return format;
    }
}
