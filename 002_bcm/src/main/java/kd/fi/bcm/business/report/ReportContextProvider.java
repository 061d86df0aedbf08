/*
 * Reads the number and datasource of every audit trail and process member tree row of a model.
 * Each result is cached in the thread cache, so repeated calls in the same thread reuse the first
 * query.
 */
package kd.fi.bcm.business.report;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表上下文: the data sources of the model's audit trail and process members (number,
 * datasource), read once for the thread.
 */
public class ReportContextProvider {

    private ReportContextProvider() {
    }

    /**
     * The distinct AT_ and BP_ prefixes plus the model id keep the two trees and different models
     * in separate entries.
     */
    public static DynamicObjectCollection getDataSourceAT(long modelId) {
        return ThreadCache.get("ReportContextProvider_AT_" + modelId, () -> QueryServiceHelper.query("bcm_audittrialmembertree",
                "number,datasource", new QFilter[] {new QFilter("model", QCP.equals, modelId)}));
    }

    public static DynamicObjectCollection getDataSourceBp(long modelId) {
        return ThreadCache.get("ReportContextProvider_BP_" + modelId, () -> QueryServiceHelper.query("bcm_processmembertree",
                "number,datasource", new QFilter[] {new QFilter("model", QCP.equals, modelId)}));
    }
}
