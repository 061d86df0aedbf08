// Stand-in for the host platform's base data service: the filter of the base data an organisation
// may use. In the stand-in an organisation uses the rows of its own (useorg) and those shared by
// all (useorg 0 or not set); entities without a useorg field are shared by all.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (EntityMetadataCache.exists(entity)
                && EntityMetadataCache.getDataEntityType(entity).findProperty("useorg") != null && orgId != null) {
            return new QFilter("useorg", QCP.equals, orgId).or("useorg", QCP.equals, 0L).or("useorg", QCP.is_null, null);
        }
        return new QFilter("id", QCP.is_notnull, null);
    }
}
