/*
 * Stores where traced data came from. It parses a JSON list of DataTraceInfo, builds a
 * bcm_isdatatrace_from record for each entry that has a data-from value, and groups every entry's
 * search key by year, period and save id. Inside one transaction it first deletes older rows of
 * the same model, year and period that share those search keys but carry a different save id, then
 * saves the new records. Any failure marks the transaction for rollback, which also undoes the
 * deletes, and rethrows as KDBizException with the delete SQL.
 */
package kd.fi.bcm.business.mq.consumer;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DataTraceFromConsumer implements IConsumer {

    private final static Log LOG = LogFactory.getLog(DataTraceFromConsumer.class);


    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Map<String,Object> messageBody = message.getSendMessage();
        Long modelId = (Long) messageBody.get("modelId");
        LOG.info("DataTraceFrom consume message: " + messageId + " modelId: " + modelId);

        String dataFromListStr = (String) messageBody.get("dataFromList");
        List<DataTraceInfo> dataFromTempList = JSON.parseArray(dataFromListStr,DataTraceInfo.class);

        List<DynamicObject> dataEntities = new ArrayList<>(dataFromTempList.size());
        Map<String,List<Object>> searchKeyMap = new HashMap<>(16);
        for (DataTraceInfo info : dataFromTempList) {
            String year = info.getYear();
            String period = info.getPeriod();
            String searchKey = info.getSearchKey();
            long saveId = info.getSaveId();
            // Entries without a data-from value add no record but still add their search key
            // below, so their older rows from other saves are still deleted.
            if (info.getDtf() != null) {
                DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("bcm_isdatatrace_from");
                dataEntity.set("model", modelId);
                dataEntity.set("yearnumber", year);
                dataEntity.set("periodnumber", period);
                dataEntity.set("saveId", saveId);
                dataEntity.set("modifydate", info.getUpdateDate());
                dataEntity.set("modifier", info.getModifierId());
                dataEntity.set("searchkey", searchKey);
                dataEntity.set("datafrom", JacksonUtils.toJson(info.getDtf()));
                dataEntities.add(dataEntity);
            }

            // The group key joins year, period and save id with ";", e.g. year "Y1", period "P3",
            // saveId 42 gives "Y1;P3;42"; it is split on ";" later, so the parts must not contain
            // ";".
            String key = String.join(";",year,period,String.valueOf(saveId));
            searchKeyMap.computeIfAbsent(key,l -> new ArrayList<>());
            List<Object> searchKeyList = searchKeyMap.get(key);
            searchKeyList.add(searchKey);
        }
        // The delete and the save share this transaction handle, so a failure in the save leaves
        // the deletes uncommitted as well.
        try (TXHandle handle = TX.required()){
            SqlBuilder sqlb = new SqlBuilder();
            try {
                if (!searchKeyMap.isEmpty()) {
                    for (Map.Entry<String, List<Object>> entry : searchKeyMap.entrySet()) {
                        if (entry.getValue() == null || entry.getValue().isEmpty()) {
                            return;
                        }
                        String[] keys = entry.getKey().split(";");
                        sqlb = new SqlBuilder();
                        // The condition fsaveid <> ? keeps rows from the same save and removes the
                        // matching search keys only from other saves.
                        sqlb.append("delete from t_bcm_isdatatrace_from where fmodelid = ? and fyearnumber = ? and fperiodnumber = ? and fsaveid <> ? and ", new Object[]{modelId, keys[0], keys[1],Long.parseLong(keys[2])});
                        sqlb.appendIn("fsearchkey",entry.getValue());
                        DB.execute(BCMConstant.DBROUTE,sqlb);
                    }
                }
                SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // Only the rollback mark is set here; the exception text carries the last SQL
                // built, which is an empty builder if the failure happened in the save with no
                // groups.
                handle.markRollback();
                throw new KDBizException(String.format(ResManager.loadKDString("sql语句为：%1$s，失败原因为：%2$s", "AdjustmentServiceHelper_12", "fi-bcm-business", new Object[0]), "delete t_bcm_isdatatrace_from:" + sqlb, ThrowableHelper.toString(e)));
            }
        }
    }
}
