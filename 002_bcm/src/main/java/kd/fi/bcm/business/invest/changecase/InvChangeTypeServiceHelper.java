/*
 * Creates the default investment change types for one or more models by batch-inserting rows into
 * t_bcm_invchangetype, and can add per-language names in t_bcm_invchangetype_l. It also answers
 * whether a number is one of the built-in ones and builds query filters for a model's enabled
 * change types. The setDefaultChangeType variants loop over model ids and call insertChangeType
 * once per model, passing one shared timestamp and the current user id. The variants that take or
 * copy a tuple list then pass the returned row arrays to addMultiLang. addMultiLang depends on
 * each array holding the new id at index 0 and the number at index 1.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LanguageTranslateUtil;
import kd.fi.bcm.common.util.UserUtils;

public class InvChangeTypeServiceHelper {
    /**
     * A public, mutable list filled once by the static block with 16 tuples. p1 is the number
     * written to fnumber, p2 supplies the name and its translation resource, and p3 is written as
     * is to fchange.
     */
    public static final List<Tuple<String, MultiLangEnumBridge, String>> DEFAULT_DATA_MAPPER = new ArrayList<>();

    static {
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD001", new MultiLangEnumBridge("系统上线初始化新增", "InvChangeTypeUpgradeService_0", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD002", new MultiLangEnumBridge("新设子公司", "InvChangeTypeUpgradeService_1", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD003", new MultiLangEnumBridge("并购子公司（非同控）新增", "InvChangeTypeUpgradeService_2", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD004", new MultiLangEnumBridge("并购子公司（同控）新增", "InvChangeTypeUpgradeService_3", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD005", new MultiLangEnumBridge("子公司（同控）处置", "InvChangeTypeUpgradeService_4", "fi-bcm-business"),"2"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD006", new MultiLangEnumBridge("子公司（非同控）处置", "InvChangeTypeUpgradeService_5", "fi-bcm-business"),"2"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD007", new MultiLangEnumBridge("清算后重新回购新增", "InvChangeTypeUpgradeService_6", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD008", new MultiLangEnumBridge("新设合并变更启用", "InvChangeTypeUpgradeService_7", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD009", new MultiLangEnumBridge("新设合并变更禁用", "InvChangeTypeUpgradeService_8", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD010", new MultiLangEnumBridge("控制权不变增资", "InvChangeTypeUpgradeService_9", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD011", new MultiLangEnumBridge("控制权不变购买少数股权", "InvChangeTypeUpgradeService_10", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD012", new MultiLangEnumBridge("控制权不变处置少数股权", "InvChangeTypeUpgradeService_11", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD013", new MultiLangEnumBridge("控制权不变减资", "InvChangeTypeUpgradeService_12", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD014", new MultiLangEnumBridge("控制权不变少数股东增资导致股权变动","InvChangeTypeUpgradeService_13", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD998", new MultiLangEnumBridge("同控处置的共同父级", "InvChangeTypeUpgradeService_14", "fi-bcm-business"), "0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD999", new MultiLangEnumBridge("同控新增的共同父级", "InvChangeTypeUpgradeService_15", "fi-bcm-business"),"0"));
    }

    /**
     * Wraps the id in a one-element list. The overload it calls inserts only base rows, with no
     * language rows.
     */
    public static List<Object[]> setDefaultChangeType(Long modelid){
        return setDefaultChangeType(Collections.singletonList(modelid));
    }

    /**
     * Every row from one call gets the same create and modify stamps. The result concatenates each
     * model's rows in the order the ids are iterated.
     */
    public static List<Object[]> setDefaultChangeType(Collection<Long> modelids){
        Date now = new Date();
        Long userid = UserUtils.getUserId();
        List<Object[]> allInsertChangeType = new ArrayList<>(16);
        modelids.forEach(mid->allInsertChangeType.addAll(insertChangeType(mid,now,userid,DEFAULT_DATA_MAPPER)));
        return allInsertChangeType;
    }

    /**
     * The caller's tuples replace the defaults. Language rows are written only after every model's
     * base rows exist, so each inserted id gets its translations.
     */
    public static List<Object[]> setDefaultChangeType(Collection<Long> modelIds, List<Tuple<String, MultiLangEnumBridge, String>> resMap){
        Date now = new Date();
        Long userid = UserUtils.getUserId();
        List<Object[]> allInsertChangeType = new ArrayList<>(16);
        modelIds.forEach(mid->allInsertChangeType.addAll(insertChangeType(mid,now,userid,resMap)));
        addMultiLang(resMap, allInsertChangeType);
        return allInsertChangeType;
    }

    /**
     * Copies DEFAULT_DATA_MAPPER into a fresh list, so both base and language rows use the
     * defaults. Example: two models give 32 base rows.
     */
    public static List<Object[]> setDefaultChangeTypeNew(Collection<Long> modelIds){
        Date now = new Date();
        Long userid = UserUtils.getUserId();
        List<Object[]> allInsertChangeType = new ArrayList<>(16);
        List<Tuple<String, MultiLangEnumBridge, String>> resMap = new ArrayList<>(16);
        resMap.addAll(DEFAULT_DATA_MAPPER);
        modelIds.forEach(mid->allInsertChangeType.addAll(insertChangeType(mid,now,userid,resMap)));
        addMultiLang(resMap, allInsertChangeType);
        return allInsertChangeType;
    }


    /**
     * Builds a map from number to translations, then emits one language row per language for each
     * inserted row. Example: a row with translations in two languages yields two rows that share
     * its fid. Every row number must appear in resMap, otherwise the map lookup below returns
     * null.
     */
    private static void addMultiLang(List<Tuple<String, MultiLangEnumBridge, String>> resMap, List<Object[]> objects) {
        // 填写多语言
        // key 是Number， value是翻译
        Map<String, Map<Lang, String>> translateMap = new HashMap<>(2);
        getTranslateMap(resMap, translateMap::put);
        List<Object[]> items = Lists.newArrayList();
        
        objects.forEach((array) -> {
            Object id = array[0];
            Object number = array[1];
            Map<Lang, String> langStringMap = translateMap.get(number);
            langStringMap.forEach((lang, name) -> {
                // Slot 0 is left empty here and filled with a generated key once the total count
                // is known.
                Object[] param = new Object[4];
                param[1] = id;
                param[2] = lang.toString();
                param[3] = name;
                items.add(param);
            });
        });

        // 多语言填逻辑键
        String[] pks = GlobalIdUtil.genStringIds(items.size());
        for(int i = 0; i < pks.length; i++){
            items.get(i)[0] = pks[i];
        }
        
        if(items.isEmpty()){
            return;
        }
        String insertSql = "INSERT INTO t_bcm_invchangetype_l (fpkid, fid, flocaleid, fname) VALUES(?, ?, ?, ?)";
        DB.executeBatch(DBRoute.of("bcm"), insertSql, items);
    }

    /**
     * Calls LanguageTranslateUtil.getTranslate once per tuple with the bridge's description,
     * resource id and system type. It hands the number and its result to func. Duplicate numbers
     * cause repeated calls, and with a Map::put consumer the last one wins.
     */
    public static void getTranslateMap(List<Tuple<String, MultiLangEnumBridge, String>> resMap,
                                 BiConsumer<String,Map<Lang, String>> func){
        resMap.forEach(
                tuple-> {
                    MultiLangEnumBridge p2 = tuple.p2;
                    String description = p2.getDescription();
                    String resourceID = p2.getResourceID();
                    String systemType = p2.getSystemType();
                    Map<Lang, String> translate = LanguageTranslateUtil.getTranslate(description, resourceID, systemType);
                    func.accept(tuple.p1, translate);
                });
    }


    /**
     * Builds one 10-value row per tuple, each with its own global long id, and batch-inserts them
     * for the model. It returns the same arrays so callers can reuse the id and number.
     */
    private static List<Object[]> insertChangeType(Long modelId,Date time,Long userid,List<Tuple<String, MultiLangEnumBridge, String>> defaultDataMapper) {
        String insertChangeTypeSql = "INSERT into t_bcm_invchangetype(fid,fnumber,fname,fmodelid,fchange,fisdefault,fmodifierid,fmodifytime,fcreatorid,fcreatetime) values (?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> valueList = new ArrayList<>(defaultDataMapper.size());
        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(defaultDataMapper.size());
        for(int i = 0; i < defaultDataMapper.size(); i++){
            Tuple<String, MultiLangEnumBridge, String> item = defaultDataMapper.get(i);
            Object[] value = new Object[10];
            value[0] = genGlobalLongIds[i];
            value[1] = item.p1;
            // The name stored in the base table comes from loadKDString on the bridge.
            value[2] = item.p2.loadKDString();
            value[3] = modelId;
            value[4] = item.p3;
            // fisdefault is written as the char '1' for every row this method creates.
            value[5] = '1';
            value[6] = userid;
            value[7] = time;
            value[8] = userid;
            value[9] = time;
            valueList.add(value);
        }
        // An empty tuple list executes no SQL and returns an empty list.
        if(!valueList.isEmpty()){
            DB.executeBatch(BCMConstant.DBROUTE, insertChangeTypeSql, valueList);
        }
        return valueList;
    }

    /**
     * Rebuilt on every call. It holds only BD001 through BD014.
     */
    private static Map<String,String> getResIdMapper(){
        Map<String, String> map = new HashMap<>();
        map.put("BD001","InvChangeTypeUpgradeService_0");
        map.put("BD002","InvChangeTypeUpgradeService_1");
        map.put("BD003","InvChangeTypeUpgradeService_2");
        map.put("BD004","InvChangeTypeUpgradeService_3");
        map.put("BD005","InvChangeTypeUpgradeService_4");
        map.put("BD006","InvChangeTypeUpgradeService_5");
        map.put("BD007","InvChangeTypeUpgradeService_6");
        map.put("BD008","InvChangeTypeUpgradeService_7");
        map.put("BD009","InvChangeTypeUpgradeService_8");
        map.put("BD010","InvChangeTypeUpgradeService_9");
        map.put("BD011","InvChangeTypeUpgradeService_10");
        map.put("BD012","InvChangeTypeUpgradeService_11");
        map.put("BD013","InvChangeTypeUpgradeService_12");
        map.put("BD014","InvChangeTypeUpgradeService_13");
        return map;
    }

    /**
     * Example: "BD998" returns true through the two extra adds, and "BD015" returns false.
     */
    public static boolean isDefaultNumber(String number){
        Set<String> numbers = Sets.newHashSet(getResIdMapper().keySet());
        numbers.add("BD998");
        numbers.add("BD999");
        return numbers.contains(number);
    }

    /**
     * Returns the id, number and name of the model's enabled bcm_invchangetype records.
     */
    public static DynamicObjectCollection findChangeType(long modelId){
        QFilter qFilter = new QFilter("model", "=", modelId)
                .and("enable", "=", "1");
        return QueryServiceHelper.query("bcm_invchangetype", "id,number,name",
                new QFilter[]{qFilter});
    }


    public static QFilter modelChangeTypeFilter(Object modelId){
        return modelChangeTypeFilter(modelId,filter->{});
    }


    /**
     * Same model and enable conditions, with BD998 and BD999 excluded from the choices.
     */
    public static QFilter invShareRelaF7ChangeTypeFilter(Object modelId){
        return modelChangeTypeFilter(modelId,filter->filter.and("number","not in", Lists.newArrayList("BD998","BD999")));
    }

    /**
     * func receives the filter after the model and enable conditions are set. The same instance is
     * then returned.
     */
    private static QFilter modelChangeTypeFilter(Object modelId,Consumer<QFilter> func){
        QFilter filter = new QFilter("model", "=", modelId).and("enable",
                "=", "1");
        func.accept(filter);
        return filter;
    }

}
