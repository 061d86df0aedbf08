package kd.fi.bcm.business.util;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预置属性: a built-in field of a dimension's member entity taken as a property, written
 * "field:value" (for example "accounttype:3"); the members it stands for are those whose field
 * holds the value.
 */
public class CreateCommonFieldUtil {

    private CreateCommonFieldUtil() {
    }

    /**
     * The ids of the model's members (of the member entity) whose field holds the value of the
     * "field:value" text; empty when the text has no value or the entity no such field.
     */
    public static Set<Long> analysisCommonFiled(String memberEntity, String commonField, long modelId) {
        Set<Long> ids = new LinkedHashSet<>();
        // With a limit of 2, a later ':' stays in the value: "name:a:b" gives field "name" and
        // value "a:b".
        String[] strs = commonField == null ? new String[0] : commonField.split(":", 2);
        if (strs.length < 2) {
            return ids;
        }
        String field = getField(strs[0], memberEntity);
        if (field == null) {
            return ids;
        }
        String value = strs[1];
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "id," + field,
                new QFilter[] {new QFilter("model", QCP.equals, modelId)})) {
            Object v = row.get(field);
            // Boolean fields compare as "1" and "0", so "isleaf:1" matches true. Other values
            // compare by their string form, with case minded.
            if (v != null && value.equals(v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** The name shown for a "field:value" pair split at ':': its value; the field when there is none. */
    public static String getName(String[] strs) {
        if (strs == null || strs.length == 0) {
            return "";
        }
        // {"a", "b"} gives "b", and {"a"} gives "a".
        return strs.length > 1 ? strs[1] : strs[0];
    }

    /**
     * The member entity's field the property names (matched ignoring case); null when the entity
     * has no such field.
     */
    public static String getField(String field, String memberEntity) {
        if (field == null || memberEntity == null || !EntityMetadataCache.exists(memberEntity)) {
            return null;
        }
        // Locale.ENGLISH keeps the lower-casing the same whatever the default locale is.
        String key = field.toLowerCase(Locale.ENGLISH);
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(memberEntity).getProperties()) {
            if (p.getName().toLowerCase(Locale.ENGLISH).equals(key)) {
                // The declared name is returned, so the query uses the field's exact spelling.
                return p.getName();
            }
        }
        return null;
    }
}
