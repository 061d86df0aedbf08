/*
 * Writes entity metadata to the error log for troubleshooting. For each entity number, it reads
 * the type from the metadata cache and logs the property names joined by commas.
 */
package kd.fi.bcm.common.log;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 排查问题用：输出实体的元数据
 */
public class DebugHelper {

    private static final Log LOG = LogFactory.getLog(DebugHelper.class);

    private DebugHelper() {
    }

    /**
     * 逐个输出实体的字段（名称）到错误日志；取不到元数据的实体记下原因
     */
    public static void debugDataObjectType(String[] entityNumbers) {
        for (String entityNumber : entityNumbers) {
            try {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
                StringJoiner fields = new StringJoiner(",");
                for (IDataEntityProperty p : type.getProperties()) {
                    fields.add(p.getName());
                }
                LOG.error(String.format("entity %s fields: %s", entityNumber, fields));
            } catch (Exception e) {
                LOG.error(String.format("entity %s metadata not found: %s", entityNumber, e.getMessage()));
            }
        }
    }
}
