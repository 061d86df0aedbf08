/*
 * Gathers data-trace records for individual cells, each keyed by a hash built from the cell's
 * dimension members, and publishes them in batches to a message queue. It can also read stored
 * records back. The constructor loads the model's dimension numbers and their mapped field names,
 * plus an optional batch threshold from config. saveCellDataTemp builds a key, then either creates
 * or merges a DataTraceInfo in the in-memory map, and flushes through saveCellDataPremanent once
 * the summed sizes reach save_size. Entries below the threshold stay in the map until
 * saveCellDataPremanent is called. queryDataTraceFrom rebuilds the key the same way, queries
 * stored rows, retries once with the other of the IRpt/EIRpt processes, and combines whatever it
 * finds into one result.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang.SerializationUtils;

public class DataTrace2FromService
{
    private final static int dataLength = 1000;
    /**
     * This threshold is compared with the sum of each entry's getSize(), not with the number of
     * map entries. The model parameter DataTraceSaveSize overrides it.
     */
    private int save_size = 10000; // 默认1W组数据
    /**
     * This order fixes the layout of every search key. Reordering it changes all keys, so records
     * stored earlier would no longer be found.
     */
    final private static LinkedList<String> preDimensionList = new LinkedList();
    /**
     * These are field-mapped names. getUserSb resolves them to the model's dimension numbers
     * through pair.p2.
     */
    final private static LinkedList<String> userDimensionList = new LinkedList();
    /**
     * Holds one pending entry per search key. Entries are replaced or merged here until they are
     * published.
     */
    private Map<String, DataTraceInfo> dataFromMap = new HashMap<>();

    private Long modelId = 0L;
    //集成方案dataTraceId
    private final Long saveId;
    /**
     * p1 holds every dimension number of the model. p2 maps each dimension's fieldmapped value to
     * its number.
     */
    private Pair<Set<String>, Map<String,String>> pair;
    private static final Log log = LogFactory.getLog(DataTrace2FromService.class);

    static
    {

        preDimensionList.add(SysDimensionEnum.Entity.getNumber());
        preDimensionList.add(SysDimensionEnum.Account.getNumber());
        preDimensionList.add(SysDimensionEnum.Scenario.getNumber());
        preDimensionList.add(SysDimensionEnum.Year.getNumber());
        preDimensionList.add(SysDimensionEnum.Period.getNumber());
        preDimensionList.add(SysDimensionEnum.Process.getNumber());
        preDimensionList.add(SysDimensionEnum.Currency.getNumber());
        preDimensionList.add(SysDimensionEnum.AuditTrail.getNumber());
        preDimensionList.add(SysDimensionEnum.ChangeType.getNumber());
        preDimensionList.add(SysDimensionEnum.MyCompany.getNumber());
        preDimensionList.add(SysDimensionEnum.InternalCompany.getNumber());
        preDimensionList.add(SysDimensionEnum.MultiGAAP.getNumber());
        preDimensionList.add(SysDimensionEnum.DataSort.getNumber());


        userDimensionList.add("dim1");
        userDimensionList.add("dim2");
        userDimensionList.add("dim3");
        userDimensionList.add("dim4");
        userDimensionList.add("dim5");
        userDimensionList.add("dim6");
    }

    public DataTrace2FromService(Long modelId, Long saveId)
    {
        this.modelId = modelId;
        this.saveId = saveId;
        this.pair = getDimensionPair(modelId);
        // A non-numeric parameter value makes Integer.parseInt throw NumberFormatException here,
        // which aborts construction.
        if (StringUtils.isNotEmpty(ConfigServiceHelper.getStringParam(modelId,"DataTraceSaveSize"))){
            this.save_size = Integer.parseInt(ConfigServiceHelper.getStringParam(modelId,"DataTraceSaveSize"));
        }
    }

    /**
     * With type 1, a fresh entry replaces any pending entry under the same key. With type 2, the
     * new data is merged into the pending entry. Any other type stores nothing but still checks
     * the threshold. The method always returns true.
     */
    public boolean saveCellDataTemp(Map<String,String> dimension, DataTraceFrom dataFrom, int type){
        if (pair==null) {
            pair = getDimensionPair(modelId);
        }
        Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(pair, dimension);
        // 获取处理后的DataTraceInfo
        DataTraceInfo dti = null;
        if (type==1) {
            dti = getNewDataTraceInfo(searchKeyPair, dataFrom);
        } else if (type==2) {
            dti = getMergeDataTraceInfo(searchKeyPair, dataFrom);
        }
        if (dti!=null) {
            dti.setSaveId(saveId);
            dataFromMap.put(searchKeyPair.p1, dti);
        }
        // 满足条件，批量执行存储过程
        if (getDataTraceMapSize() >= save_size){
            saveCellDataPremanent();
        }
        return true;
    }

    /**
     * When both m values parse as decimals they are added, so "10" and "2.5" give "12.5".
     * Otherwise the two texts are joined with the PLUS symbol. The merged entry is changed in
     * place, so no re-put is needed.
     */
    private DataTraceInfo getMergeDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom){
        DataTraceInfo dti = dataFromMap.get(searchKeyPair.p1);
        if (StringUtils.isNotEmpty(dataFrom.getD())){
            // This wraps the incoming d in brackets so it stays grouped once it is joined with an
            // operator. It changes the caller's DataTraceFrom, and it also applies when the method
            // falls through to getNewDataTraceInfo.
            dataFrom.setD("[" + dataFrom.getD() + "]");
        }
        if (dti==null){
            return getNewDataTraceInfo(searchKeyPair, dataFrom);
        } else {
            DataTraceFrom dtf = dti.getDtf();
            String mOld = dtf.getM();
            String mNew = dataFrom.getM();
            try {
                BigDecimal bigMOld = new BigDecimal(mOld);
                BigDecimal bigMNew = new BigDecimal(mNew);
                dtf.setM(bigMOld.add(bigMNew).toPlainString());
            } catch (NumberFormatException e){
                dtf.setM(dtf.getM() + ComputeOprtEnum.PLUS.getSymbol() + dataFrom.getM());
            }
            String symbol = dataFrom.getSymbol(); // 计算符号
            if (StringUtils.isEmpty(symbol)) {
                symbol = ComputeOprtEnum.PLUS.getSymbol();
            }
            // d is extended only if both sides are non-empty. When the pending d is empty, the
            // incoming d is dropped.
            if (StringUtils.isNotEmpty(dtf.getD()) && StringUtils.isNotEmpty(dataFrom.getD())){
                dtf.setD(dtf.getD() + symbol + dataFrom.getD());
            }
            List<DataTraceFromItem> df = dtf.getDf();
            // Incoming items are shifted in place past the current maximum and then appended. If
            // the pending max is 3, incoming sequences 1 and 2 become 4 and 5.
            int maxSeq = getMaxSeq(df);
            for (DataTraceFromItem dataTraceFromItem : dataFrom.getDf()) {
                dataTraceFromItem.setS(dataTraceFromItem.getS() + maxSeq);
                df.add(dataTraceFromItem);
            }
        }
        return dti;
    }

    /**
     * Returns 0 for an empty list, so the sequences of the first merged items are left unchanged.
     */
    private int getMaxSeq(List<DataTraceFromItem> df){
        int maxSeq = 0;
        for (DataTraceFromItem dataTraceFromItem : df) {
            Integer curSeq = dataTraceFromItem.getS();
            if (curSeq>maxSeq){
                maxSeq = curSeq;
            }
        }
        return maxSeq;
    }

    /**
     * A SUBTRACT symbol is written into d, on the caller's object, before the copy is taken.
     * SerializationUtils.clone makes a deep copy, so later changes to dataFrom do not reach the
     * stored entry.
     */
    private DataTraceInfo getNewDataTraceInfo(Pair<String, Pair<String, String>> searchKeyPair, DataTraceFrom dataFrom){
        DataTraceInfo dti = new DataTraceInfo();
        dti.setModelId(modelId);
        dti.setSearchKey(searchKeyPair.p1);
        dti.setYear(searchKeyPair.p2.p1);
        dti.setPeriod(searchKeyPair.p2.p2);
        dti.setUpdateDate(new Date());
        long userId = RequestContext.get().getCurrUserId();
        dti.setModifierId(userId);
        if (StringUtils.isNotEmpty(dataFrom.getD())) {
            String symbol = dataFrom.getSymbol(); //计算符号
            if (ComputeOprtEnum.SUBTRACT.getSymbol().equals(symbol)) { //若计算符号为减号，d字段前添加减号
                dataFrom.setD(symbol + dataFrom.getD());
            }
        }
        dti.setDtf((DataTraceFrom) SerializationUtils.clone(dataFrom));

        return dti;
    }

    /**
     * The key text is made of the system dimension values followed by the user dimension values.
     * The second pair element carries the year and period for the record.
     */
    private Pair<String, Pair<String, String>> getSearchKey(Pair<Set<String>, Map<String, String>> pair, Map<String,String> dimension){
        //sb需要固定维度顺序
        StringBuilder sb = new StringBuilder();
        Pair<String, String> yearPeriod = getPreSb(sb, pair, dimension);
        getUserSb(sb, pair, dimension);
        String searchKey = getSearchKeyByStr(sb.toString());
        return Pair.onePair(searchKey, yearPeriod);
    }

    /**
     * The key is the decimal hashCode of the concatenated text followed by its MD5. Equal
     * dimension values therefore always give the same key.
     */
    private String getSearchKeyByStr(String searchKey) {
        return searchKey.hashCode() + StringUtils.stringToMD5(searchKey);
    }

    /**
     * Publishes all pending entries as JSON in batches of 1000 for this model, then empties the
     * map.
     */
    public boolean saveCellDataPremanent(){
        log.info("DataTrace2FromService saveCellData: " + modelId + " size: " + dataFromMap.size());
        BatchProcessHelper.batchConsume(new ArrayList<>(dataFromMap.values()), 1000, (dataFromTempList)->{
            try {
                MQCommonPublisher.publishDataTraceInfo(JSON.toJSONString(dataFromTempList), modelId);
            } catch (Exception e){
                throw e;
            }
        });
        dataFromMap.clear();
        return true;
    }


    /**
     * On the retry this writes the swapped process into the caller's dimension map.
     */
    public DataTraceFrom queryDataTraceFrom(Map<String,String> dimension){
        if (pair==null) {
            pair = getDimensionPair(modelId);
        }
        Pair<String, Pair<String, String>> searchKeyPair = getSearchKey(pair, dimension);
        QFBuilder builder = new  QFBuilder("model", "=", modelId);
        builder.add("searchkey", "=", searchKeyPair.p1);
        // Only the first query also filters by year and period. The retry filters by model and
        // search key alone.
        builder.add("yearnumber", "=", dimension.get("Year"));
        builder.add("periodnumber", "=", dimension.get("Period"));
        log.info("DataTrace2FromService query dimension: " + dimension.toString() + " filter: " + builder.toString());
        DynamicObjectCollection data = QueryServiceHelper.query("bcm_isdatatrace_from", "datafrom",builder.toArray());
        if (data == null || data.isEmpty()) {
            // 未取到时改用对应的另一内部往来过程重新查询
            String process = dimension.get("Process");
            // Only the IRpt and EIRpt processes get a second lookup. Any other process returns
            // null as soon as the first query finds nothing.
            if ("IRpt".equals(process)){
                dimension.put("Process", "EIRpt");
            } else if ("EIRpt".equals(process)){
                dimension.put("Process", "IRpt");
            } else {
                return null;
            }
            searchKeyPair = getSearchKey(pair, dimension);
            builder = new  QFBuilder("model", "=", modelId);
            builder.add("searchkey", "=", searchKeyPair.p1);
            log.info("DataTrace2FromService query dimension: " + dimension.toString() + " filter: " + builder.toString());
            data = QueryServiceHelper.query("bcm_isdatatrace_from", "datafrom",builder.toArray());
            if (data == null || data.isEmpty()) {
                return null;
            } else {
                return collectDataTraceFrom(data);
            }

        } else {
            return collectDataTraceFrom(data);
        }
    }

    /**
     * The first row's record becomes the base, and later rows are merged into it. Their m values
     * are combined like a type-2 merge, but their df items are appended without renumbering. An
     * empty collection gives null.
     */
    private DataTraceFrom collectDataTraceFrom(final DynamicObjectCollection data) {
        DataTraceFrom result = null;
        for (DynamicObject d : data) {
            String datafrom = d.getString("datafrom");
            DataTraceFrom temp = JacksonUtils.fromJson(datafrom, DataTraceFrom.class);
            if (result == null) {
                result = temp;
            } else {
                String mOld = result.getM();
                String mNew = temp.getM();
                try {
                    BigDecimal bigMOld = new BigDecimal(mOld);
                    BigDecimal bigMNew = new BigDecimal(mNew);
                    result.setM(bigMOld.add(bigMNew).toPlainString());
                } catch (NumberFormatException e){
                    result.setM(result.getM() + ComputeOprtEnum.PLUS.getSymbol() + temp.getM());
                }
                List<DataTraceFromItem> df = result.getDf();
                df.addAll(temp.getDf());
            }
        }
        return result;
    }

    /**
     * This checks dim1 to dim6 in order, and only those that the model maps. Because p1 holds
     * every number of the model, a mapped user dimension missing from the input always throws.
     * dim1 mapped to c1None adds nothing to the key.
     */
    private void getUserSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String,String> dimension){
        String dim = null;
        String number = null;
        for(int i = 0; i < userDimensionList.size(); ++i) {
            dim = userDimensionList.get(i);
            number = (String)((Map)pair.p2).get(dim);
            if (number != null) {
                if (((Set)pair.p1).contains(number) && !dimension.containsKey(number)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度%s缺失参数", "DataTrace2FromService_0", "fi-bcm-business", new Object[0]), number));
                }
                if (!"dim1".equals(dim) || !"c1None".equals(number)) {
                    sb.append(dimension.get(number));
                }
            }
        }
    }

    /**
     * A system dimension that the model lacks and the input omits is not rejected. StringBuilder
     * then appends the text "null" for it. Year and period are captured from the input as they are
     * appended.
     */
    private Pair<String, String> getPreSb(StringBuilder sb, Pair<Set<String>, Map<String, String>> pair, Map<String,String> dimension){
        String number = null;
        String year = null;
        String period = null;
        for(int i = 0; i < preDimensionList.size(); ++i) {
            number = preDimensionList.get(i);
            if (((Set)pair.p1).contains(number) && !dimension.containsKey(number)) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度%s缺失参数", "DataTrace2FromService_0", "fi-bcm-business", new Object[0]), number));
            }
            sb.append(dimension.get(number));
            if (SysDimensionEnum.Year.getNumber().equals(number)){
                 year = dimension.get(number);
            }
            if (SysDimensionEnum.Period.getNumber().equals(number)){
                 period = dimension.get(number);
            }
        }
        return Pair.onePair(year, period);
    }

    /**
     * Reads through the business-data cache. If two dimensions share a fieldmapped value, the
     * later one overwrites the earlier in dimMap.
     */
    private Pair<Set<String>, Map<String,String>> getDimensionPair(long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        Map<Object, DynamicObject> dimension = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number,fieldmapped", new QFilter[]{qf});
        String number = null;
        String dim = null;
        Set<String> numberSet = new HashSet<>(dimension.size());
        Map<String, String> dimMap = new HashMap<>(dimension.size());
        for (Map.Entry<Object, DynamicObject> entry : dimension.entrySet())
        {
            number = entry.getValue().getString("number");
            numberSet.add(number);
            dim = entry.getValue().getString("fieldmapped");
            dimMap.put(dim, number);
        }
        return Pair.onePair(numberSet, dimMap);
    }

    /**
     * Sums each entry's own size, so a single merged entry can count for many.
     */
    public int getDataTraceMapSize(){
        int sum = 0;
        for (DataTraceInfo value : dataFromMap.values()) {
            sum += value.getSize();
        }
        return sum;
    }
}
