/*
 * Loads general-ledger balances for one source organization and period and returns them as a
 * dataset of rows for integration. beforeLoadData must run before doLoadData: it builds the member
 * map model, sets the multi-currency flag and collects, from every mapped row, the balance fields
 * to select, the amounts to compute and the book types to query. doLoadData requires each book to
 * be closed, then sends up to two balance queries per book type (with and without profit-and-loss
 * subtraction). It merges their results into rows keyed by account, currency and dimension groups,
 * and drops rows whose amounts are all zero.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.BalanceQueryParamApi;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * @Description 总账余额表对接实现
 */
public class GLBalanceDataProvider extends AbstractDataProvider {

    /**
     * Keys of the map returned by IntegrationUtil.getSrcOrgProfitCenter: ORGID and ORGNUMBER form
     * the source org pair, and COMASSIST, when present, replaces the comassist grouping built from
     * the mappings.
     */
    private static final String ORGID = "orgid";
    private static final String ORGNUMBER = "orgnumber";
    private static final String COMASSIST = "comassist";

    // 源币别标识号
    private static final String SRC_CURRENCY = "Currency";
    /**
     * Wildcard member number: an account mapped to it selects every account of the table, and a
     * wildcard year, period or currency mapping lets the context value pass through. SPLIT joins
     * account and currency in the merge key.
     */
    private static final String ALL = "*";
    private static final String SPLIT = "|";
    // 需要取数的语义项
    private Set<String> fetchTypeSet;
    // 需要计算的语义项
    private Set<String> calcFetchType;
    // 需要取数的账簿
    private Set<String> bookTypeSet;
    /**
     * Account number to the set of assist dimension numbers from its checkitementry rows; rebuilt
     * for each book type by buildAccountMap, together with accountDcMap.
     */
    private Map<String, Set<String>> accountNumMap;
    /**
     * Account number to its dc value, used as the sign multiplier in dealCalcFetchType.
     */
    private Map<String, Integer> accountDcMap;
    private SingleMapModel singleMapModel;
    /**
     * For both pairs, p1 holds the assist dimensions intersected with each account's own
     * dimensions and p2 holds names added to the comassist grouping.
     */
    private Pair<Set<String>, Set<String>> singleDim;
    private Pair<Set<String>, Set<String>> defDim;
    /**
     * Collects rows across all book types; created anew in each beforeLoadData call.
     */
    private StdMdDataSet dataSet;

    // 是否多币别取数
    private boolean multiCurrency = false;

    public GLBalanceDataProvider(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void beforeLoadData() {
        // The map model must exist before getGLPeriodNum and getSrcCurrency read it in doLoadData.
        buildSingleMapModel();
        dealCurrency2OtherMap();
        buildSrcInfoSet();
        singleDim = IntegrationUtil.getAsstInSingle(_ctx);
        defDim = IntegrationUtil.getAsstInSrcDef(_ctx);
        dataSet = new StdMdDataSet();
    }

    private void buildSingleMapModel() {
        // Resolves dimension ids by their enum numbers within the model given by p1, so the
        // entity, currency, year and period targets can be registered.
        DimensionMsgCache dimCache = new DimensionMsgCache(_ctx.getModel().p1);
        singleMapModel = new SingleMapModel(_ctx);
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.PERIOD.getNumber()));
        // Looks up the source item numbered "Currency" in this scheme so its mapping can be read
        // as a source.
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        filter.and("number", "=", SRC_CURRENCY);
        DynamicObject srcCurrency = BusinessDataServiceHelper.loadSingleFromCache("bcm_isbaseentlist",
                "id,number", new QFilter[] {filter});
        singleMapModel.buildSrc(srcCurrency.getLong("id"));
    }

    private void dealCurrency2OtherMap() {
        Long currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
        // A non-zero currency map id makes buildQueryParam query every currency and group by
        // currency instead of one fixed currency.
        if (currencyMapId != 0) {
            multiCurrency = true;
        }
    }

    private void buildSrcInfoSet() {
        this.fetchTypeSet = new HashSet<>(16);
        this.bookTypeSet = new HashSet<>(16);
        this.calcFetchType = new HashSet<>(16);
        _ctx.getCombineMappedGroup().forEach(e -> e.forEach(mappedRow -> {
            // Only the part before '|' counts, in lower case, so "FS|x" becomes "fs";
            // Locale.ENGLISH keeps the lowercasing independent of the default locale.
            String fetchType = mappedRow.getSrcMapped().get("ChangeType").getNumber()
                .toLowerCase(Locale.ENGLISH);
            if (fetchType.contains("|")) {
                fetchType = fetchType.split("\\|")[0];
            }
            // Computed types select the raw fields they need: sy and fs need period debit and
            // credit, sl and lj need year totals, and cy needs year totals plus the end balance.
            // calcFetchType records them for dealCalcFetchType and clearZeroRow.
            switch (fetchType) {
                case "sy":
                case "fs": {
                    fetchTypeSet.add("debitlocal");
                    fetchTypeSet.add("creditlocal");
                    calcFetchType.add(fetchType);
                    break;
                }
                case "sl":
                case "lj": {
                    fetchTypeSet.add("yeardebitlocal");
                    fetchTypeSet.add("yearcreditlocal");
                    calcFetchType.add(fetchType);
                    break;
                }
                case "cy": {
                    fetchTypeSet.add("yeardebitlocal");
                    fetchTypeSet.add("yearcreditlocal");
                    fetchTypeSet.add("endlocal");
                    calcFetchType.add(fetchType);
                    break;
                }
                default: {
                    // A type ending in "all" selects both its local and foreign variants, e.g.
                    // "endall" gives "endlocal" and "endfor"; any other type is selected as given.
                    if (fetchType.endsWith("all")) {
                        fetchTypeSet.add(fetchType.replace("all", "local"));
                        fetchTypeSet.add(fetchType.replace("all", "for"));
                    } else {
                        fetchTypeSet.add(fetchType);
                    }
                    break;
                }
            }
            // Rows without an AccountBookType item add no book, so they are never queried.
            MappedSourceItem bookType = mappedRow.getSrcMapped().get("AccountBookType");
            if (bookType != null) {
                bookTypeSet.add(bookType.getNumber());
            }
        }));
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        // 获取核算组织的利润中心
        Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);
        Pair<Long, String> srcOrg = Pair.onePair((Long)srcOrgMap.get(ORGID), (String)srcOrgMap.get(ORGNUMBER));
        // 封装期间编号
        String GLPeriod = getGLPeriodNum();
        // 检查出来账簿是否关闭
        checkAccountBookClose(srcOrg.p2, bookTypeSet, GLPeriod.substring(0, 4),GLPeriod.substring(4));
        // 获取币别
        String srcCurrency = getSrcCurrency();
        // 放到上下文中方便其他的数据处理
        setMessage2ctx(srcOrg, GLPeriod, srcCurrency);
        // Each book type gets its own account table, account maps, queries and merged rows.
        for (String bookType : bookTypeSet) {
            // 获取科目表
            Tuple<Long, String, Long> bookInfo = getAccountBookInfo(srcOrg, bookType, GLPeriod);
            // 获取账簿对照的实体科目
            buildAccountMap(srcOrg.p1, bookInfo.p1, bookInfo.p3, GLPeriod);
            // 构造初始参数
            BalanceQueryParamApi noSubParam = buildQueryParam(false, bookType, srcOrg.p2, srcCurrency, GLPeriod, bookInfo.p2);
            // The subtracting query serves sy and sl and the other serves the remaining types;
            // both select the same fields from fetchTypeSet.
            BalanceQueryParamApi subParam = buildQueryParam(true, bookType, srcOrg.p2, srcCurrency, GLPeriod, bookInfo.p2);
            // Shared by both queries of this book: seeded from the single and defined mappings,
            // then extended with each mapped row's combination dimensions.
            Set<String> comassist = new HashSet<>(16);
            // 成员映射默认已经在这里了
            comassist.addAll(singleDim.p2);
            comassist.addAll(defDim.p2);
            _ctx.getCombineMappedGroup().forEach(e -> e.forEach(mappedRow -> {
                MappedSourceItem rowBookType = mappedRow.getSrcMapped().get("AccountBookType");
                // A mapped row only feeds the book named by its own AccountBookType.
                if (rowBookType == null || !bookType.equals(rowBookType.getNumber())) {
                    return;
                }
                // Not lowercased here, hence the case-insensitive comparisons below.
                String fetchType = mappedRow.getSrcMapped().get("ChangeType").getNumber().split("\\|")[0];
                boolean needSub = "SY".equalsIgnoreCase(fetchType) || "SL".equalsIgnoreCase(fetchType);
                MappedSourceItem srcAccount = mappedRow.getSrcMapped().get("AccountView");
                // 根据配置选项(仅数据交换实体上配置的成员科目)/(匹配来自于科目表的科目)
                Set<String> queryAccount = getQueryAccount(srcAccount);
                // 遍历查询科目获取每个科目下的核算维度及成员
                for (String account : queryAccount) {
                    // 科目下的核算维度
                    Set<String> asstNumSet = accountNumMap.get(account);
                    // 按照核算维度取出映射表中的关系
                    Pair<Set<String>, Set<String>> comboDim = IntegrationUtil.getAsstInCombo(mappedRow, _ctx);
                    // Union of the row's combination, single and defined assist dimensions.
                    Set<String> allAsst = IntegrationUtil.getAsstInAll(comboDim.p1, singleDim.p1, defDim.p1);
                    comassist.addAll(comboDim.p2);
                    // 与核算维度求交集
                    allAsst.retainAll(asstNumSet);
                    // A null member for each dimension leaves its members open; each name is also
                    // added as a group-by column so results split per member.
                    Map<String, String> assGroup = new HashMap<>();
                    allAsst.forEach(num -> {
                        assGroup.put(num, null);
                    });
                    if (needSub) {
                        subParam.addAccountAssgrp(account, assGroup);
                        assGroup.keySet().forEach(subParam::addGroupBy);
                    } else {
                        noSubParam.addAccountAssgrp(account, assGroup);
                        assGroup.keySet().forEach(noSubParam::addGroupBy);
                    }
                }
            }));
            // 合并项
            // 按照账簿-科目-核算维度及成员
            Map<Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>>, StdMdRow> rowMap =
                new HashMap<>(16);
            // A query is sent only when some account was routed to it.
            if (!noSubParam.getAccountAssgrp().isEmpty()) {
                addComassist(noSubParam, comassist, srcOrgMap);
                Map<String, Object> noSubResult;
                // 用于R&D单测调试
                if (_ctx.getModel().p2 != null && _ctx.getModel().p2.contains("930UnitTest12")) {
                    noSubResult = IntegrationUtil.getGLReturn();
                } else {
                    noSubResult = GlServiceHelper.getBalance(noSubParam, _ctx);
                }
                collectData(noSubResult, false, bookType, rowMap);
            }
            if (!subParam.getAccountAssgrp().isEmpty()) {
                addComassist(subParam, comassist, srcOrgMap);
                Map<String, Object> subResult = GlServiceHelper.getBalance(subParam, _ctx);
                collectData(subResult, true, bookType, rowMap);
            }
            // 将当前账簿类型下合并后的行加入数据集
            if (!rowMap.isEmpty()) {
                rowMap.values().forEach(r -> dataSet.addRow(r));
            }
        }
        // Runs once, after rows from every book type are in the dataset.
        clearZeroRow();
        return dataSet;
    }

    /**
     * Throws at the first book type that GlServiceHelper.isAccountBookClose reports as not closed
     * for the year and period, so nothing is queried unless every book passes.
     */
    private void checkAccountBookClose(String orgNumber, Set<String> bookTypes, String yearNum, String periodNum) {
        for (String bookType : bookTypeSet) {
            boolean bookClose = GlServiceHelper.isAccountBookClose(_ctx, orgNumber, bookType, yearNum, periodNum);
            if (!bookClose) {
                String errorInfo =
                    String.format(ResManager.loadKDString(
                        "没有结账，请结账后再进行取数。或者调整后台参数允许总账结账前取数.Org=%1$s;BookType=%2$s;Year=%3$s;Period=%4$s;", 
                        "GLBalanceDataProvider_7", "fi-bcm-business", new Object[0]), orgNumber,bookType,yearNum,periodNum);
                throw new KDBizException(errorInfo);
            }
        }
    }

    /**
     * Only numbers are known for the period and currency, so their id parts are 0.
     */
    private void setMessage2ctx(Pair<Long, String> srcOrg, String GLPeriod, String srcCurrency) {
        _ctx.setMapOrg(srcOrg);
        _ctx.setMapPeriod(Pair.onePair(0l, GLPeriod));
        _ctx.setMapCurrency(Pair.onePair(0l, srcCurrency));
    }

    // 获取账簿所使用的科目表
    private Tuple<Long, String, Long> getAccountBookInfo(Pair<Long, String> srcOrg, String bookType, String glPeriod) {
        // The book is found by org number and book type; none found stops the load.
        String accountBookEntity = IntergrationUtil.getAccountBookMetadataNumber();
        QFilter orgFilter = new QFilter("org.number", "=", srcOrg.p2);
        QFilter bookFilter = new QFilter("bookstype.number", "=", bookType);
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(accountBookEntity,
                "accounttable.number,accounttable.id,periodType.number,periodType.id", new QFilter[] {orgFilter, bookFilter});
        if (book == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "未查询到核算组织[%1$s]与账簿类型[%2$s]对应的会计账簿",
                    "GLBalanceDataProvider_5", "fi-bcm-business", new Object[0]), srcOrg.p2,bookType));
        }
        Long periodType = book.getLong("periodType.id");
        // 开启了总账的会计期间管理功能则返回与账簿关联的会计期间对应的科目表
        try {
            Class<?> clz = Class.forName("kd.bos.ext.fi.accountref.AccountRefUtils");
            Method method = clz.getMethod("getCurPeriodAccountTableId", long.class, long.class, long.class);
            QFilter filter = new QFilter("number", "=", bookType);
            // The method needs ids, so the book type and period numbers are resolved to ids first;
            // the period is matched by number within the book's period type.
            long bookTypeId = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[] {filter}).getLong("id");
            filter = new QFilter("number", "=", glPeriod);
            filter.and("periodtype", "=", periodType);
            long periodId = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[] {filter}).getLong("id");
            long accountTable = (long)method.invoke(null, srcOrg.p1, bookTypeId, periodId);
            filter = new QFilter("id", "=", accountTable);
            String accountTableNum = QueryServiceHelper.queryOne("bd_accounttable", "id,number", new QFilter[] {filter})
                .getString("number");
            // Returns table id, table number and period type id; doLoadData passes p1 and p3 to
            // buildAccountMap and p2 to the queries.
            return Tuple.create(accountTable, accountTableNum, periodType);
        } catch (Exception e) {
            return Tuple.create(book.getLong("accounttable.id"), book.getString("accounttable.number"), periodType);
        }
    }

    // 构造余额表取数参数
    private BalanceQueryParamApi buildQueryParam(boolean isSub, String bookType, String org, String currency,
        String period, String accountTable) {
        BalanceQueryParamApi param = new BalanceQueryParamApi();
        param.setBookTypeNumber(bookType);
        // Every query groups by account number under the alias account, which collectData reads
        // back.
        param.addGroupBy("account.number account");
        param.setOrgNumber(org);
        param.setCurrencyNumber(currency);
        param.setPeriodNumber(period);
        param.setAccountTableNumber(accountTable);
        fetchTypeSet.forEach(param::addSelector);
        param.setSubstractPL(isSub);
        // Multi-currency queries clear the fixed currency and add a currency column, so each
        // currency comes back as its own record and its own merge key.
        if (multiCurrency) {
            param.setCurrencyNumber("");
            param.addGroupBy("currency.number currency");
        }
        return param;
    }

    /**
     * A comassist map supplied for the source org takes precedence and adds no group-by; otherwise
     * each collected name becomes a group-by column with open members. With neither, no comassist
     * is set.
     */
    private void addComassist(BalanceQueryParamApi param, Set<String> comassist, Map<String, Object> srcOrgMap) {
        if (srcOrgMap.get(COMASSIST) != null) {
            param.setComassist((Map)srcOrgMap.get(COMASSIST));
        } else if (!comassist.isEmpty()) {
            Map<String, List<String>> comassistMap = new HashMap<>();
            comassist.forEach(e -> {
                param.addGroupBy(e);
                comassistMap.put(e, null);
            });
            param.setComassist(comassistMap);
        }
    }

    /**
     * The wildcard returns accountNumMap's own key set; other numbers go through the filter built
     * for the mapped item, tested against each account of the table.
     */
    private Set<String> getQueryAccount(MappedSourceItem srcAccount) {
        if (ALL.equals(srcAccount.getNumber())) {
            return accountNumMap.keySet();
        }
        Set<String> result = new HashSet<>();
        IFilter<String> filter = FilterFactory.getFilter(srcAccount, _ctx);
        accountNumMap.keySet().forEach(e -> {
            if (filter.isMatched(srcAccount, e, _ctx)) {
                result.add(e);
            }
        });
        return result;
    }

    private void collectData(Map<String, Object> result, boolean isSub, String bookType,
        Map<Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>>, StdMdRow> rowMap) {
        // A failed query does not stop the load: its message is appended to the context's
        // mappingErrMsg and any returned data is still processed.
        if (!(boolean)result.get("getSuccess")) {
            String errMsg = (String)_ctx.getCustomParam("mappingErrMsg");
            if (errMsg == null) {
                errMsg = "";
            }
            errMsg += result.get("getMessage");
            _ctx.putCustomParam("mappingErrMsg", errMsg);
        }
        // getData holds a JSON array of records; null means nothing to merge.
        String glData = (String)result.get("getData");
        if (glData == null) {
            return;
        }
        List<Map<String, Object>> dataList;
        try {
            // A parse failure is rethrown as KDBizException with the parser's message.
            dataList = (List<Map<String, Object>>)JSONUtils.cast(glData, List.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        for (Map<String, Object> data : dataList) {
            // Each record is stamped with its book type before it may become a row.
            data.put("booktype", bookType);
            String accountNum = data.get("account").toString();
            // A record without currency uses the text "null", so the key reads e.g. "1001|null"
            // instead of "1001|CNY".
            String currency = data.get("currency") == null ? "null"
                : data.get("currency").toString();
            Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>)data.get("assgrp");
            Map<String, Map<String, String>> comassist = (Map<String, Map<String, String>>)data.get("comassist");
            // Empty group maps become null so records with empty and with absent groups merge
            // under one key.
            if (assgrp != null && assgrp.isEmpty()) {
                assgrp = null;
            }
            if (comassist != null && comassist.isEmpty()) {
                comassist = null;
            }
            String s = accountNum + SPLIT + currency;
            Tuple<String, Map<String, Map<String, String>>, Map<String, Map<String, String>>> key = Tuple.create(s, assgrp, comassist);
            StdMdRow row = rowMap.get(key);
            // The first record for a key creates the row from its data; later records with that
            // key, such as from the other query, add only computed amounts.
            if (row == null) {
                row = new StdMdRow(data);
                rowMap.put(key, row);
            }
            dealCalcFetchType(data, isSub, row);
        }
    }

    private void dealCalcFetchType(Map<String, Object> data, boolean isSub, StdMdRow row) {
        String accountNum = data.get("account").toString();
        // The account's dc must be in accountDcMap, which holds every account of the current
        // table.
        BigDecimal dc = new BigDecimal(this.accountDcMap.get(accountNum));
        // Subtracting results yield sy and sl, the others fs, lj and cy, each only if some mapping
        // requested it. Example: debitlocal 500, creditlocal 200 and dc 1 give 300; dc -1 gives
        // -300.
        if (isSub) {
            if (calcFetchType.contains("sy")) {
                BigDecimal debitLocal = new BigDecimal(data.get("debitlocal").toString());
                BigDecimal creditLocal = new BigDecimal(data.get("creditlocal").toString());
                BigDecimal sy = debitLocal.subtract(creditLocal).multiply(dc);
                row.put("sy", sy);
            }
            if (calcFetchType.contains("sl")) {
                BigDecimal yearDebitLocal = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearCreditLocal = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal sl = yearDebitLocal.subtract(yearCreditLocal).multiply(dc);
                row.put("sl", sl);
            }
        } else {
            if (calcFetchType.contains("fs")) {
                BigDecimal debitLocal = new BigDecimal(data.get("debitlocal").toString());
                BigDecimal creditLocal = new BigDecimal(data.get("creditlocal").toString());
                BigDecimal sy = debitLocal.subtract(creditLocal).multiply(dc);
                row.put("fs", sy);
            }
            if (calcFetchType.contains("lj")) {
                BigDecimal yearDebitLocal = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearCreditLocal = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal sl = yearDebitLocal.subtract(yearCreditLocal).multiply(dc);
                row.put("lj", sl);
            }
            if (calcFetchType.contains("cy")) {
                BigDecimal endLocal = new BigDecimal(data.get("endlocal").toString());
                BigDecimal yearDebitLocal = new BigDecimal(data.get("yeardebitlocal").toString());
                BigDecimal yearCreditLocal = new BigDecimal(data.get("yearcreditlocal").toString());
                BigDecimal sl = yearDebitLocal.subtract(yearCreditLocal).multiply(dc);
                // cy is the end balance minus the signed year movement: endlocal 1000,
                // yeardebitlocal 400, yearcreditlocal 100 and dc 1 give 1000 - 300 = 700.
                BigDecimal cy = endLocal.subtract(sl);
                row.put("cy", cy);
            }
        }
    }

    /**
     * Builds the GL period number from year and period. A mapped year keeps its first four
     * characters and a mapped period drops its first four, so members "2024..." and "202403" give
     * "2024" + "03". Unmapped values pass through only under a wildcard mapping; without one the
     * load stops.
     */
    private String getGLPeriodNum() {
        String srcYear;
        // 处理年
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), ALL) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                    "集成选择的财年[%s]没有维护在维度成员映射中",
                    "GLBalanceDataProvider_1", "fi-bcm-business", new Object[0]),
                    _ctx.getFy().p2));
            }
            // Wildcard year: the context year without its first two characters.
            srcYear = _ctx.getFy().p2.substring(2);
        } else {
            srcYear = fyPair.p2.substring(0, 4);
        }
        // 处理期间
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        String srcPeriod;
        if (periodPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), ALL) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                    "集成选择的期间[%s]没有维护在维度成员映射中",
                    "GLBalanceDataProvider_2", "fi-bcm-business", new Object[0]),
                    _ctx.getPeriod().p2));
            }
            // Wildcard period: the context period without its first three characters.
            srcPeriod = _ctx.getPeriod().p2.substring(3);
        } else {
            srcPeriod = periodPair.p2.substring(4);
        }
        return srcYear + srcPeriod;
    }

    /**
     * A mapped currency gives its source number, a wildcard passes the context currency through,
     * and with neither the result is "".
     */
    private String getSrcCurrency() {
        String srcCurrency;
        // 处理币别
        Pair<Long, String> currencyPair = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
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
     * Reads the period's end date and loads the org's accounts in the given table that are valid
     * on it (startdate <= end date <= enddate). Both account maps are replaced, so earlier book
     * types' accounts are dropped. A missing period stops the load.
     */
    private void buildAccountMap(Long orgId, Long accountTableId, long periodType, String GLPeriod) {
        QFilter periodf1 = new QFilter("periodtype", "=", periodType);
        QFilter periodf2 = new QFilter("number", "=", GLPeriod);
        DynamicObject truePeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id,begindate,enddate",
            new QFilter[] {periodf1, periodf2});
        if (truePeriod == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "未查询到会计期间类型[%1$s]下的源期间[%2$s]",
                    "GLBalanceDataProvider_4", "fi-bcm-business", new Object[0]),
                    periodType, GLPeriod)); 
        }
        QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        qfilter.and("accounttable", "=", accountTableId);
        qfilter.and(new QFilter("startdate", "<=", truePeriod.getDate("enddate")));
        qfilter.and(new QFilter("enddate", ">=", truePeriod.getDate("enddate")));
        DynamicObject[] accountColl = BusinessDataServiceHelper.load("bd_accountview",
            "number,dc,checkitementry, checkitementry.asstactitem, checkitementry.asstactitem.number",
            new QFilter[] {qfilter});
        this.accountNumMap = new HashMap<>(16);
        this.accountDcMap = new HashMap<>(16);
        for (DynamicObject account : accountColl) {
            String number = account.getString("number");
            Set<String> asstNumSet = new HashSet<>();
            account.getDynamicObjectCollection("checkitementry")
                .forEach(e -> asstNumSet.add(e.getString("asstactitem.number")));
            this.accountNumMap.put(number, asstNumSet);
            this.accountDcMap.put(number, account.getInt("dc"));
        }
    }

    /**
     * Removes a row only when no requested or computed field holds a non-zero number. Comparison
     * goes through BigDecimal, so 0.00 counts as zero; non-numeric or missing values are ignored,
     * so a row with no numeric field is also removed.
     */
    private void clearZeroRow() {
        Iterator<IRow> iterator = this.dataSet.iterator();
        while (iterator.hasNext()) {
            IRow row = iterator.next();
            boolean allZero = true;
            for (String fetchType : this.fetchTypeSet) {
                Object value = row.get(fetchType);
                if (value instanceof Number) {
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) != 0) {
                        allZero = false;
                        break;
                    }
                }
            }
            // The break above leaves only the first loop; this loop can only clear allZero, never
            // set it again.
            for (String fetchType : this.calcFetchType) {
                Object value = row.get(fetchType);
                if (value instanceof Number) {
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) != 0) {
                        allZero = false;
                        break;
                    }
                }
            }
            if (allZero) {
                iterator.remove();
            }
        }
    }
}
