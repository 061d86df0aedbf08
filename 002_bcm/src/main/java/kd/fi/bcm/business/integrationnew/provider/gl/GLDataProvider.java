/*
 * Loads general-ledger balance data for an integration context and returns it as a GLDataSet.
 * beforeLoadData must run first: it builds the member mapping and groups the combined mapped rows
 * by a key of book type, account table, org view and reclass parameter. doLoadData then loads each
 * book type's accounts with their assistant items, builds one balance query per group and calls
 * the ledger service. It merges the returned JSON rows into the shared data set and finally drops
 * repeated rows that have no assistant items.
 */
package kd.fi.bcm.business.integrationnew.provider.gl;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.BalanceReClassNumberParam;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * desc: 获取业务系统总账余额数据
 *
 */
public class GLDataProvider extends AbstractDataProvider {

    private static final String ORGID = "orgid";

    private static final String ORGNUMBER = "orgnumber";

    // 核算辅助
    private static final String COMASSIST = "comassist";

    private static final String SPLIT = "@";

    private static final String NULL = "null";

    private static final String ALL = "*";

    // 分组后的方案科目映射
    // key: 账簿类型编码@科目表编码@核算维度编码@科目重分类参数
    private Map<String, MappedGroup> comboGroupMap;

    /**
     * Distinct book types across all mapped rows, with null standing for an unset book type;
     * doLoadData loads one account book for each entry.
     */
    private Set<String> bookTypeSet;

    // key: 账簿类型, value: Map(key: 科目编码, value: 科目包含的辅助项编码)
    private Map<String, Map<String, Set<String>>> accountMap;

    /**
     * Target-to-source member mapping for entity, currency, year and period, read by the period
     * and currency lookups.
     */
    private SingleMapModel singleMapModel;

    /**
     * Created anew in beforeLoadData, filled by collectData across all groups and returned by
     * doLoadData.
     */
    private GLDataSet dataSet;

    // 单一映射的辅助项
    private Set<String> asstInSingle;

    // 以源数据为准的辅助项
    private Set<String> asstInDef;

    public GLDataProvider(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeLoadData() {
        super.beforeLoadData();
        // Must run before doLoadData, because getGLPeriodNum and getSrcCurrency both read
        // singleMapModel.
        buildSingleMapModel();
        groupComboMappedRow();
        asstInSingle = IntegrationUtil.getAsstInSingle(_ctx).p1;
        asstInDef = IntegrationUtil.getAsstInSrcDef(_ctx).p1;
        // Reset here and filled per book type in doLoadData, so a reused provider starts empty.
        accountMap = new HashMap<>(16);
        dataSet = new GLDataSet();
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        // Resolves the source org id and number, plus the optional comassist map, through the
        // single mapping.
        Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);
        Pair<Long, String> srcOrg = Pair.onePair((Long)srcOrgMap.get(ORGID), (String)srcOrgMap.get(ORGNUMBER));
        Map<String, List<String>> comassist = (Map<String, List<String>>)srcOrgMap.get(COMASSIST);
        // Period and currency are computed once and shared by every group's query.
        String GLPeriod = getGLPeriodNum();
        String srcCurrency = getSrcCurrency();

        // 获取源账簿的会计账表
        for (String bookType : bookTypeSet) {
            // getAccountBook throws when no book matches, so one unmatched book type stops the
            // whole load before any query runs.
            DynamicObject book = getAccountBook(srcOrg.p2, bookType);
            // Maps each account number to the assistant item numbers of accounts valid at the end
            // of the GL period.
            Map<String, Set<String>> map =
                buildAccountMap(srcOrg.p1, book.getLong("accounttable.id"), book.getString("periodType.number"),
                    GLPeriod);
            accountMap.put(bookType, map);
        }

        // 根据组合列表提取总账的查询条件
        comboGroupMap.forEach((k, group) -> {
            // Segments follow IntegrationUtil.getMappedKey, and the literal "null" marks an unset
            // value. For example, key "01@T1@null@2" gives book type 01, account table T1, no org
            // view and reclass 2. A "null" reclass becomes 1.
            String[] keys = k.split(SPLIT);
            String bookType = NULL.equals(keys[0])? null : keys[0];
            String accountTable = NULL.equals(keys[1])? null : keys[1];
            String orgView = NULL.equals(keys[2])? null : keys[2];
            int reClass = NULL.equals(keys[3])? 1 : Integer.parseInt(keys[3]);
            BalanceReClassNumberParam param =
                buildQueryParam(srcOrg.p2, orgView, bookType, accountTable, GLPeriod, srcCurrency, reClass,
                    comassist);
            // A group whose book type is "null" looks up accountMap with a null key, under which
            // the org's account book of any book type was put.
            Map<String, Set<String>> accountNumMap = accountMap.get(bookType);
            group.forEach(mappedRow -> {
                MappedSourceItem srcAccount = mappedRow.getSrcMapped().get("AccountView");
                String fetchType = mappedRow.getSrcMapped().get("ChangeType").getNumber();
                // Every mapped row in the group adds its ChangeType number as a fetch type to the
                // group's single shared param.
                param.addFetchType(fetchType);
                Set<String> queryAccount = getQueryAccount(srcAccount, accountNumMap);
                // 根据方案中维护的核算项映射结果获取需要查询的核算项
                for (String account : queryAccount) {
                    // Never null here, because queryAccount only holds keys taken from
                    // accountNumMap.
                    Set<String> asstNumSet = accountNumMap.get(account);
                    Set<String> asstInCombo = IntegrationUtil.getAsstInCombo(mappedRow, _ctx).p1;
                    Set<String> allAsst = IntegrationUtil.getAsstInAll(asstInCombo, asstInSingle, asstInDef);
                    // 过滤出实际科目使用了的辅助项
                    allAsst.retainAll(asstNumSet);
                    Map<String, String> assGroup = new HashMap<>();
                    // Values are null; only the keys matter, naming the assistant items to group
                    // by. An account left with no items gets an empty map.
                    allAsst.forEach(num -> assGroup.put(num, null));
                    // 源数据辅助项条件
                    assGroup.keySet().forEach(param::addGroupBy);
                    // 科目条件
                    param.addAccountAssgrp(account, assGroup);
                }
            });

            // 获取总账接口的数据
            String glData = GlServiceHelper.getBalance(param, _ctx);
            collectData(glData, k);
        });
        // 去除同一科目下重复的无辅助项数据
        dataSet.clearRepeatNum();
        return dataSet;
    }

    /**
     * desc: 构建维度成员映射关系
     */
    private void buildSingleMapModel() {
        DimensionMsgCache dimCache = new DimensionMsgCache(_ctx.getModel().p1);
        singleMapModel = new SingleMapModel(_ctx);
        // Registers target members for the four dimensions looked up later: entity, currency, year
        // and period.
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.PERIOD.getNumber()));
        QFilter filter = new QFilter("scheme", QCP.equals, _ctx.getSchema().p1);
        // The source side comes from the scheme's bcm_isbaseentlist record, which must exist or
        // getLong fails on null.
        DynamicObject srcCurrency =
            BusinessDataServiceHelper.loadSingleFromCache("bcm_isbaseentlist", "id,number", new QFilter[] {filter});
        singleMapModel.buildSrc(srcCurrency.getLong("id"));
    }

    /**
     * desc: 把组合根据账簿类型、科目表 、 核算维度 、重分类参数 再细化分组,每组当做一个查询参数条件
     */
    private void groupComboMappedRow() {
        comboGroupMap = new HashMap<>(16);
        bookTypeSet = new HashSet<>(16);
        _ctx.getCombineMappedGroup().forEach(e ->
                e.forEach(mappedRow -> {
            String key = IntegrationUtil.getMappedKey(mappedRow);
            // The first key segment is the book type. The literal "null" (no book type) goes
            // into bookTypeSet as null, the key doLoadData looks accountMap up with.
            String bookType = key.split(SPLIT)[0];
            bookTypeSet.add(NULL.equals(bookType) ? null : bookType);
            // 每组独立生成一个参数用于远程调用接口取数
            comboGroupMap.computeIfAbsent(key, g -> new MappedGroup());
            MappedGroup group = comboGroupMap.get(key);
            group.addMappedRow(mappedRow);
        }));
    }

    /**
     * desc: 获取源期间编码
     */
    private String getGLPeriodNum() {
        String srcYear;
        // A direct year mapping takes the first four characters of the source number. Otherwise a
        // "*" mapping trims the first two characters of the target number; for example, "FY2024"
        // gives "2024". Without either mapping, the method throws.
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), ALL) == null) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("\u96c6\u6210\u9009\u62e9\u7684\u8d22\u5e74[%s]\u6ca1\u6709\u7ef4\u62a4\u5728\u7ef4\u5ea6\u6210\u5458\u6620\u5c04\u4e2d", "GLBalanceDataProvider_1",
                        "fi-bcm-business", new Object[0]), _ctx.getFy().p2));
            } else {
                srcYear = _ctx.getFy().p2.substring(2);
            }
        } else {
            srcYear = fyPair.p2.substring(0, 4);
        }
        String srcPeriod;
        // A direct period mapping drops the first four characters of the source number; for
        // example, "202403" gives "03". Otherwise a "*" mapping drops the first three characters
        // of the target number; for example, "M_M03" gives "03".
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        if (periodPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), ALL) == null) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("\u96c6\u6210\u9009\u62e9\u7684\u671f\u95f4[%s]\u6ca1\u6709\u7ef4\u62a4\u5728\u7ef4\u5ea6\u6210\u5458\u6620\u5c04\u4e2d", "GLBalanceDataProvider_2",
                        "fi-bcm-business", new Object[0]), _ctx.getPeriod().p2));
            } else {
                srcPeriod = _ctx.getPeriod().p2.substring(3);
            }
        } else {
            srcPeriod = periodPair.p2.substring(4);
        }
        // Year and period are joined, so "2024" and "03" give "202403", which buildAccountMap
        // matches against the bd_period number.
        return srcYear + srcPeriod;
    }

    /**
     * desc: 获取源币种编码
     */
    private String getSrcCurrency() {
        String srcCurrency;
        Pair<Long, String> currencyPair =
            singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
        // Unlike the period lookup, a missing mapping does not throw: with no direct or "*"
        // mapping the result is an empty string, and with "*" the target number is used unchanged.
        if (currencyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), ALL) == null) {
                srcCurrency = "";
            } else {
                srcCurrency = _ctx.getCurrency().p2;
            }
        } else {
            srcCurrency = currencyPair.p2;
        }
        return srcCurrency;
    }

    /**
     * desc: 基于一组映射组合构建总账数据接口需要的查询参数
     */
    private BalanceReClassNumberParam buildQueryParam(String org, String orgView, String bookType, String accountTable,
        String period, String currency, int reClass, Map<String, List<String>> comassist) {
        BalanceReClassNumberParam param = new BalanceReClassNumberParam();
        param.setOrgNumber(org);
        param.setOrgViewNumber(orgView);
        param.setBookTypeNumber(bookType);
        param.setAccountTableNumber(accountTable);
        // 源期间
        param.setPeriodNumber(period);
        // 为空时取原币
        param.setCurrencyNumber(currency);
        // 0或负数按1处理
        reClass = reClass <= 0 ? 1 : reClass;
        param.setAcctReClass(reClass);
        // The comassist map is set only when the org lookup supplied one; otherwise the param
        // keeps its own default.
        if (comassist != null) {
            param.setComassist(comassist);
        }
        return param;
    }

    /**
     * desc: 获取指定核算组织和账簿类型的会计账簿
     */
    private DynamicObject getAccountBook(String org, String bookType) {
        QFilter orgFilter = new QFilter("org.number", QCP.equals, org);
        // A null book type yields a null filter entry instead of a book-type condition, leaving
        // only the org condition.
        QFilter bookFilter = bookType == null ? null : new QFilter("bookstype.number", QCP.equals, bookType);
        String accountBookEntity = IntergrationUtil.getAccountBookMetadataNumber();
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(accountBookEntity,
                "accounttable.number,accounttable.id,periodType.number", new QFilter[] {orgFilter, bookFilter});
        if (book == null) {
            throw new KDBizException(
                    String.format(
                            ResManager
                                    .loadKDString("\u672a\u67e5\u8be2\u5230\u6838\u7b97\u7ec4\u7ec7[%1$s]\u4e0e\u8d26\u7c3f\u7c7b\u578b[%2$s]\u5bf9\u5e94\u7684\u4f1a\u8ba1\u8d26\u7c3f", "GLBalanceDataProvider_5",
                "fi-bcm-business", new Object[0]),
                            org, bookType));
        }
        return book;
    }

    /**
     * desc: 根据核算组织、会计账表和会计期间编码，构建源系统会计账表的科目编码与其辅助项编码的对应关系
     */
    private Map<String, Set<String>> buildAccountMap(Long orgId, Long accountTableId, String periodType,
        String GLPeriod) {
        Map<String, Set<String>> accountNumMap = new HashMap<>(16);
        QFilter periodf1 = new QFilter("periodtype.number", QCP.equals, periodType);
        QFilter periodf2 = new QFilter("number", QCP.equals, GLPeriod);
        // The period is looked up by the book's period type and the computed number; if none
        // matches, the method throws with both values.
        DynamicObject truePeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id,begindate,enddate",
                new QFilter[] {periodf1, periodf2});
        if (truePeriod == null) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("\u672a\u67e5\u8be2\u5230\u4f1a\u8ba1\u671f\u95f4\u7c7b\u578b[%1$s]\u4e0b\u7684\u6e90\u671f\u95f4[%2$s]",
                                    "GLBalanceDataProvider_4", "fi-bcm-business", new Object[0]),
                            periodType, GLPeriod));
        }
        QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        // 先取出来所有的会计科目，后续判断辅助项
        qfilter.and("accounttable", QCP.equals, accountTableId);
        // Keeps only accounts whose validity range covers the period end date: startdate <= end
        // and enddate >= end.
        qfilter.and(new QFilter("startdate", "<=", truePeriod.getDate("enddate")));
        qfilter.and(new QFilter("enddate", ">=", truePeriod.getDate("enddate")));
        DynamicObject[] accountColl =
            BusinessDataServiceHelper.load("bd_accountview",
                    "number,dc,checkitementry, checkitementry.asstactitem, checkitementry.asstactitem.number",
                    new QFilter[] {qfilter});
        for (DynamicObject account : accountColl) {
            String number = account.getString("number");
            Set<String> asstNumSet = new HashSet<>();
            // Each check-item entry adds its assistant item number. An account with no entries
            // maps to an empty set, so retainAll in doLoadData leaves it no assistant items.
            account.getDynamicObjectCollection("checkitementry").forEach(
                    e -> asstNumSet.add(e.getString("asstactitem.number")));
            // If two loaded accounts share a number, the later one replaces the earlier set.
            accountNumMap.put(number, asstNumSet);
        }
        return accountNumMap;
    }

    /**
     * desc: 根据源科目获取实际的科目明细
     *
     * @param srcAccount
     * @param accountNumMap
     * @return
     */
    private Set<String> getQueryAccount(MappedSourceItem srcAccount, Map<String, Set<String>> accountNumMap) {

        // 源科目为*时直接取出所有科目
        if (ALL.equals(srcAccount.getNumber())) {
            // Returns the map's live key set rather than a copy; doLoadData only iterates over it.
            return accountNumMap.keySet();
        }

        Set<String> result = new HashSet<>();
        // Other source numbers use the filter FilterFactory picks for this item, and each account
        // number is tested one at a time.
        IFilter<String> filter = FilterFactory.getFilter(srcAccount, _ctx);
        accountNumMap.keySet().forEach(e -> {
            if (filter.isMatched(srcAccount, e, _ctx)) {
                result.add(e);
            }
        });
        return result;
    }

    /**
     * desc: 总账接口批量返回的数据，转成单行标准数据源并按照编码+分组key+核算项合计
     */
    private void collectData(String glData, String key) {

        // A null response adds no rows for this group.
        if (glData == null) {
            return;
        }
        List<Map<String, Object>> dataList;
        try {
            // Expects a JSON array of objects; a parse failure is rethrown as a KDBizException
            // carrying the parser's message.
            dataList = JSONUtils.cast(glData, List.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        for (Map<String, Object> data : dataList) {
            // The group key is written into each row so that GLDataSet sums only rows from the
            // same group.
            data.put("key", key);
            StdMdRow row = new StdMdRow(data);
            dataSet.addRow(row);
        }
    }
}
