/*
 * Both entry points find the same execution record through executeRecord, keyed by model,
 * scenario, year, period, currency, scheme and organisation. That record is the state the two
 * phases share. The queue step saves each record before publishing, and the run step then loads
 * and updates that same record. Pairs run one after another, each with three saves: the RUNNING
 * status, the final status, and then the log row. writeLog always comes after the final status
 * save.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.provider.IDIImportDataService;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Distributes a data-integration request: submitTaskDistribute queues it (the "di" queue), each
 * (organisation, scheme) pair waiting in its execution record (bcm_isschemeexecuterec, LINEUP);
 * execute, run by the queue's consumer, imports each pair through the import service of the
 * scheme's source product, the record RUNNING meanwhile and then SUCCESS or FAIL, with a log row
 * (bcm_isschemecollectlog) of the counts or the failure. One pair failing leaves the others
 * running.
 */
public class DIIntegrateDispatcher2 {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DIIntegrateDispatcher2.class);

    private DIIntegrateDispatcher2() {
    }

    /**
     * Every pair is marked LINEUP and saved before the publish, so each record already shows
     * queued when a consumer picks the message up. With no pairs, nothing is saved or published.
     */
    public static void submitTaskDistribute(IntegrateEntity entity, boolean isUseSpecialService) {
        if (entity.getOrgSchemePairs().isEmpty()) {
            return;
        }
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : entity.getOrgSchemePairs()) {
            DynamicObject record = executeRecord(entity, pair.p1, pair.p2);
            record.set("collectstatus", CollectStatusEnum.LINEUP.getValue());
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
        // The whole entity is sent as JSON, and isUseSpecialService is passed on to the publisher
        // as given.
        MQCommonPublisher.publishDIDataIntegration(entity.toJson(), isUseSpecialService);
    }

    /** Imports every pair of the request. */
    public static void execute(IntegrateEntity entity) {
        // It may be null; it is handed unchanged to every pair's importData.
        String serviceParam = (String) entity.getCustomParam("serviceParam");
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : entity.getOrgSchemePairs()) {
            Pair<Long, String> org = pair.p1;
            Pair<Long, String> scheme = pair.p2;
            // The lookup returns the LINEUP record that submitTaskDistribute saved. When none
            // exists, a new one is created as READY and is set RUNNING at once.
            DynamicObject record = executeRecord(entity, org, scheme);
            record.set("collectstatus", CollectStatusEnum.RUNNING.getValue());
            record.set("modifydate", new Date());
            // The record is saved before the import, so the RUNNING status shows while the import
            // runs.
            SaveServiceHelper.save(new DynamicObject[] {record});
            String result;
            int status;
            try {
                DynamicObject schemeObj = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", new QFilter("id", QCP.equals, scheme.p1).toArray());
                // If no scheme row is found, product stays null and is passed to the factory as
                // is.
                String product = schemeObj == null ? null : schemeObj.getString("issrc.number");
                IDIImportDataService service = DIImportDataFactory.getImportDataService(product);
                // This throw happens inside the try, so it is caught below. The pair is recorded
                // as FAIL, with a message naming the scheme and the product.
                if (service == null) {
                    throw new kd.bos.exception.KDBizException(String.format(ResManager.loadKDString("集成方案[%1$s]的来源产品[%2$s]不支持集成",
                            "DIIntegrateDispatcher2_0", "fi-bcm-business", new Object[0]), scheme.p2, product));
                }
                // The record's id is the execute id. The middle-table importers first delete rows
                // under it, so a rerun replaces that pair's earlier import.
                Map<String, Object> res = service.importData(scheme.p1, record.getLong("id"), entity.getModel().p1, entity.getScene().p1,
                        entity.getYear().p1, entity.getPeriod().p1, entity.getCurrency().p1, org.p1, serviceParam);
                status = CollectStatusEnum.SUCCESS.getValue();
                // Counts 120 and 5 give text saying 120 rows were imported and 5 derived, followed
                // by the service's msg.
                result = String.format(ResManager.loadKDString("导入%1$s条，拓展%2$s条。%3$s", "DIIntegrateDispatcher2_1", "fi-bcm-business", new Object[0]),
                        res.get("import_count"), res.get("derive_count"), res.get("msg"));
            } catch (RuntimeException e) {
                log.error(String.format("di integration of %s|%s failed", scheme.p2, org.p2), e);
                status = CollectStatusEnum.FAIL.getValue();
                // When the exception has no message, the full throwable text is stored instead.
                result = e.getMessage() == null ? ThrowableHelper.toString(e) : e.getMessage();
            }
            // The final status is saved before the log row is written, so both carry the same
            // status.
            record.set("collectstatus", status);
            record.set("endtime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {record});
            writeLog(entity, org, scheme, record, status, result);
        }
    }

    /**
     * Each call adds a new log row, so repeated runs pile up rows. The result column holds a
     * success or failure label, while the detail text goes into error in both cases.
     */
    private static void writeLog(IntegrateEntity entity, Pair<Long, String> org, Pair<Long, String> scheme, DynamicObject record, int status,
            String result) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        logObj.set("model", entity.getModel().p1);
        logObj.set("fy", entity.getYear().p1);
        logObj.set("period", entity.getPeriod().p1);
        logObj.set("currency", entity.getCurrency().p1);
        logObj.set("org", org.p1);
        logObj.set("scheme", scheme.p1);
        logObj.set("batch", entity.getCustomParam("batchname"));
        logObj.set("executerec", record.getLong("id"));
        logObj.set("collectorstate", status);
        logObj.set("collector", RequestContext.get().getUserId());
        logObj.set("collecttime", new Date());
        logObj.set("result", status == CollectStatusEnum.SUCCESS.getValue()
                ? ResManager.loadKDString("采集成功", "IntegrationNewServiceHelper_9", "fi-bcm-business", new Object[0])
                : ResManager.loadKDString("采集失败", "DIIntegrateDispatcher2_2", "fi-bcm-business", new Object[0]));
        // Text longer than 2000 characters is cut to its first 2000; a 2500-character trace, for
        // example, keeps characters 0 to 1999.
        logObj.set("error", result.length() > 2000 ? result.substring(0, 2000) : result);
        SaveServiceHelper.save(new DynamicObject[] {logObj});
    }

    /**
     * The record is not saved here; callers save it after setting its status.
     */
    private static DynamicObject executeRecord(IntegrateEntity entity, Pair<Long, String> org, Pair<Long, String> scheme) {
        QFilter filter = new QFilter("model", QCP.equals, entity.getModel().p1).and(new QFilter("scenario", QCP.equals, entity.getScene().p1))
                .and(new QFilter("fy", QCP.equals, entity.getYear().p1)).and(new QFilter("period", QCP.equals, entity.getPeriod().p1))
                .and(new QFilter("currency", QCP.equals, entity.getCurrency().p1)).and(new QFilter("scheme", QCP.equals, scheme.p1))
                .and(new QFilter("org", QCP.equals, org.p1));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bcm_isschemeexecuterec",
                "model,scenario,fy,period,currency,scheme,org,collectstatus,modifier,modifydate,endtime", filter.toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
            record.set("model", entity.getModel().p1);
            record.set("scenario", entity.getScene().p1);
            record.set("fy", entity.getYear().p1);
            record.set("period", entity.getPeriod().p1);
            record.set("currency", entity.getCurrency().p1);
            record.set("scheme", scheme.p1);
            record.set("org", org.p1);
            record.set("collectstatus", CollectStatusEnum.READY.getValue());
        }
        // The modifier is overwritten with the current user on every lookup, both when a record is
        // queued and when it runs.
        record.set("modifier", RequestContext.get().getUserId());
        return record;
    }
}
