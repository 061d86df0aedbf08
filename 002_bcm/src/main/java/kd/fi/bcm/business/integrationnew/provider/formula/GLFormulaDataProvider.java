/*
 * Loads general-ledger figures for an integration run by turning mapped formula expressions into
 * calculation requests and packing the results into a FormulaDataSet, keyed by the row uuid plus
 * target dimension members. The constructor reads the scheme's base entities, dimension maps and
 * single-dimension member rules into instance maps. doLoadData then resolves the source org and
 * period and expands floating formulas (those containing "@") into one concrete formula per source
 * member combination. It feeds them to a CalculateService that is flushed every 2000 expressions.
 * Float acct formulas can instead go through grouped collect calculation, and acctcf formulas
 * through one cash-flow pre-query per parameter group; getTargetMember translates source members
 * to target members and caches hits.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.CashflowCommonParam;
import kd.fi.bcm.business.model.CashflowQueryParamApi;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.business.model.formula.AcctFormulaModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

import org.apache.commons.lang3.StringUtils;

public class GLFormulaDataProvider extends AbstractDataProvider {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLFormulaDataProvider.class);

    /**
     * Base entity id to number for the current scheme; filled before initSrcTargetMap, which uses
     * it to keep only dimension maps whose source dimension is one of these base entities.
     */
    private final Map<Long, String> baseEntMap = new HashMap<>(16);

    /**
     * Source (GL) dimension number to target dimension number, one entry per qualifying dimension
     * map; a later map with the same source dimension replaces the earlier target.
     */
    private final Map<String, String> glDimToBcmDim = new HashMap<>(16);

    //key:dimmapId, value:srcDim,targDim
    private final Map<Long, Pair<String, String>> singleDimMap = new HashMap<>(16);

    //相同的源维度+目标维度的单维度取固定值会有多个，此处直接存储多个
    //key:srcDim|targDim
    private final Map<String, List<DynamicObject>> singleMemberMap = new HashMap<>(16);

    //存储单维度成员能够集合的所有源维度成员
    //key:srcDim|targDim
    private final Map<String, Set<String>> allAsstMember = new HashMap<>(16);

    /**
     * Source entity numbers that floating ict formulas are expanded over; initAllSrcEntity fills
     * it only when at least one such formula exists.
     */
    private final Set<String> allSrcEntity = new HashSet<>(16);

    /**
     * Cache of resolved target members: row is the source member, column the target dimension.
     * Only successful lookups are stored, so unmapped or ignored members are evaluated again on
     * every call.
     */
    private Table<String,String,String> table = HashBasedTable.create();

    /**
     * Shared output: the flush path, the batch acct path and the acctcf path all add rows here,
     * and doLoadData returns this same instance.
     */
    private final FormulaDataSet ds = new FormulaDataSet();

    /**
     * Two dimension-number sets from IntegrationUtil.getBaseEntity: p1 holds the dimensions
     * treated as assistant dimensions in acct formulas, p2 those expanded by
     * generateFloatComassist.
     */
    private Pair<Set<String>,Set<String>> asstAndComassist;

    private SingleMapModel singleMapModel;

    private DimensionMsgCache dim;

    /**
     * Wildcard member in mapping rules: as a source it matches any member, as a target it means
     * the target member with the same number.
     */
    private static final String ALL = "*";

    /**
     * Target member value marking a source member as deliberately unmapped; getTargetMember turns
     * it into null.
     */
    private static final String IGNORE = "IGNORE";

    /**
     * Member number used for a cash-flow row whose assistant value is null, so such rows can still
     * be matched against the configured members.
     */
    private static final String NONE = "None";

    /**
     * Separator for composite keys such as srcDim|targetDim and uuid|dim|member|dim|member.
     */
    private static final String SPLIT = "|";

    private static final String COMASSIST = "comassist";

    private final boolean isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());

    /**
     * When set, float acct formulas other than acctcf are deferred into the floatAcct table and
     * computed per dimension group by queryFloatAcctFormula, instead of being expanded member by
     * member.
     */
    private final boolean openBatchCal;

    /**
     * Read from the model identified by p2, unlike the other flags, which use p1; Java runs this
     * initializer only after super(ctx) has returned.
     */
    private final boolean errorLogLevel = ConfigServiceHelper.getBoolParam(_ctx.getModel().p2, "calErrorLogLevel");

    /**
     * When false, results equal to zero are dropped from the data set, so zero and missing values
     * cannot be told apart downstream.
     */
    private final boolean isDistinguish0AndNull;

    /**
     * Number of the scheme's source product; the NG product skips the book-closing check and is
     * excluded from the acctcf pre-query path.
     */
    private String srcProduct;

    /**
     * Every lookup map is filled once here through preData, so the provider works from the
     * scheme's mapping as it stood at construction time.
     */
    public GLFormulaDataProvider(IIntegrateContext ctx) {
        super(ctx);
        this.openBatchCal = ConfigServiceHelper.getBoolParam(_ctx.getModel().p1,
                ConfigEnum.IS_OPEN_BATCH_CAL.getNumber());
        this.isDistinguish0AndNull = ConfigServiceHelper.getBoolParam(_ctx.getModel().p1,
                "isDistinguish0AndNull");
        preData();
    }

    /**
     * Order matters: baseEntMap must exist before initSrcTargetMap filters dimension maps,
     * singleDimMap must exist before single rules are grouped by it, and singleMemberMap must be
     * complete before initAllSrcMember reads it.
     */
    private void preData() {
        this.dim = new DimensionMsgCache(_ctx.getModel().p1);
        this.singleMapModel = new SingleMapModel(_ctx);

        //获取集成方案的来源产品
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", new QFilter[]{
                new QFilter("id", "=", _ctx.getSchema().p1)
        });
        // The source product number only decides the NG-specific branches in checkAccountBookClose
        // and doLoadData.
        this.srcProduct = scheme.getString("issrc.number");

        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        DynamicObject[] baseents = BusinessDataServiceHelper.load("bcm_isbaseentlist",
                "id,number", new QFilter[]{filter});
        for (DynamicObject ent : baseents) {
            this.baseEntMap.put(ent.getLong("id"), ent.getString("number"));
        }

        this.asstAndComassist = IntegrationUtil.getBaseEntity(_ctx);

        initSrcTargetMap();

        //将单维度成员规则取出，方便后期取数维度使用
        filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        DynamicObject[] singles = BusinessDataServiceHelper.load("bcm_issinglemap",
                "scope,dimmapid,srcmembnumber,targmembnumber,targmembid,issinglemapentry,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq",
                new QFilter[]{filter});
        // Each single rule is filed under the srcDim|targDim key of the dimension map it belongs
        // to. Several rules for the same pair stay together, so getTargetMember can rank them by
        // scope.
        for (DynamicObject dot : singles) {
            Long dimmapId = dot.getLong("dimmapid");
            String key = getSrcAndTargetKey(singleDimMap.get(dimmapId).p1, singleDimMap.get(dimmapId).p2);

            this.singleMemberMap.computeIfAbsent(key, k -> new ArrayList<>(10));
            List<DynamicObject> list = this.singleMemberMap.get(key);
            list.add(dot);
        }

        // Runs last because it needs both glDimToBcmDim and the grouped rules.
        initAllSrcMember();
    }

    /**
     * Builds the composite dimension key; for example "X" and "Entity" give "X|Entity".
     */
    private String getSrcAndTargetKey(String srcDim, String targetDim) {
        return srcDim + SPLIT + targetDim;
    }

    @Override
    protected IDataSet<IRow> doLoadData() {

        //构建目标维度的源维度映射表
        this.singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        this.singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        this.singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        this.singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));

        // Must run before any ict formula is expanded, since generateFloatIctFormula iterates
        // allSrcEntity.
        initAllSrcEntity();

        Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);

        //srcOrg.p1:  id; p2:number
        Pair<Long, String> srcOrg = Pair.onePair((Long) srcOrgMap.get("orgid"), (String) srcOrgMap.get("orgnumber"));
        // Returns the raw source year and period numbers; buildCalContext reads them again and
        // reformats them for the calculation context.
        String[] glPeriod = getGLPeriodNum();
        String srcFy = glPeriod[0];
        String srcPeriod = glPeriod[1];

        // Aborts before any formula is computed when the GL book for this org and period is not
        // closed.
        checkAccountBookClose(srcOrg.p2, srcFy, srcPeriod);

        ICalContext ctx = buildCalContext(srcOrg);

        // Comassist values found for the source org are passed to the context as one
        // common-dimension string.
        if (srcOrgMap.get(COMASSIST) != null) {
            setComassist2Ctx(ctx, (Map<String, List<String>>) srcOrgMap.get(COMASSIST));
        }

        CalculateService service = new CalculateService(ctx);
        service.setOpenTrace(isOpenTrace);
        // resultKey pairs each data key with its ExpressStatus in the order added; count is the
        // number of expressions pending since the last flush.
        PairList<String, ExpressStatus> resultKey = new PairList<>();

        Recorder<Integer> count = new Recorder<>(0);

        // Deferred acctcf formulas: composite key (uuid followed by dim|member pairs) to formula
        // text, resolved later by queryFloatAcctcfFormula.
        Map<String,String> floatAcctcf = new HashMap<>(16);

        // Deferred batch formulas: row is the list of assistant dimensions in the formula, column
        // the composite key, value the formula. Grouping by row lets queryFloatAcctFormula build
        // one collect service per dimension set.
        Table<List<String>,String, AbstractFormula> floatAcct = HashBasedTable.create();

        _ctx.getFormulaMappedGroup().forEach(e -> e.forEach(row -> {
            String formula = row.getExpression();
            // A formula without the float marker needs no expansion, so it becomes one expression
            // under the plain row uuid.
            if (!formula.contains("@")){
                formula = FormulaAnalyze.fillAcctTypeParam(formula,ctx.getOrg(),srcFy,srcPeriod);
                addFormula2Service(service, formula, row.getUuid(), resultKey, count);
                return;
            }

            // Lowercased with an English locale so the prefix checks do not depend on the server's
            // default locale.
            String lowerFormula = formula.toLowerCase(Locale.ENGLISH);
            if(lowerFormula.startsWith("acct") || lowerFormula.startsWith("-acct")){
                // The parser fills p1 with the float locators and p2 with their GL dimension
                // numbers, index-aligned.
                Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(),Lists.newArrayList());
                AnalysisFormulaUtil.generateFloatAcctDy(formula,pair);
                // Keeps only the assistant dimensions, in formula order; this list becomes the row
                // key of floatAcct.
                List<String> asstInFormula = new ArrayList<>(10);
                for (String s : pair.p2) {
                    if (asstAndComassist.p1.contains(s)){
                        asstInFormula.add(s);
                    }
                }

                // First expansion pass: comassist dimensions are replaced with concrete members
                // and non-comassist entries are removed from pair. A formula without comassist
                // comes back once, unchanged, with an empty member list.
                List<Pair<String,List<String>>> detailComassistFormula = generateFloatComassist(formula, pair,new ArrayList<>(10));
                // Without assistant dimensions each comassist variant is complete, so it goes
                // straight to the service. Its key is the uuid plus the mapped comassist members;
                // a null key means some member has no target, and the variant is skipped.
                if (asstInFormula.isEmpty()){
                    detailComassistFormula.forEach(p -> {
                        String f = FormulaAnalyze.fillAcctTypeParam(p.p1,ctx.getOrg(),srcFy,srcPeriod);
                        String key = getFormulaKey(row.getUuid(), new ArrayList<>(), p.p2);
                        if (key == null){
                            return;
                        }
                        addFormula2Service(service, f, key, resultKey, count);
                    });
                }else{
                    for (Pair<String,List<String>> floatAsstFormula : detailComassistFormula){
                        formula = floatAsstFormula.p1;
                        // acctcf from a non-NG source is deferred to the cash-flow pre-query. The
                        // comassist members are appended after the uuid, for example u1|D|m, so
                        // they can be split off again in pairs later.
                        if (lowerFormula.contains("acctcf")
                                && !IntegrateProductEnum.NGACC_CProduct.getNumber().equals(srcProduct)){
                            StringBuilder key = new StringBuilder(row.getUuid());

                            for (String s : floatAsstFormula.p2){
                                key.append(SPLIT).append(s);
                            }
                            floatAcctcf.put(key.toString(),formula);
                            continue;
                        }

                        // Parameters are filled only here, not for the deferred acctcf entries,
                        // which queryFloatAcctcfFormula fills itself.
                        formula = FormulaAnalyze.fillAcctTypeParam(formula,ctx.getOrg(),srcFy,srcPeriod);
                        // Per-member expansion path: taken when batch calculation is off, and for
                        // acctcf, which reaches this point only for the NG source.
                        if (!openBatchCal || lowerFormula.contains("acctcf")){

                            //按照公式解析的非单维度字段顺序存储所有单维度成员
                            List<List<String>> dimValue = new ArrayList<>(10);
                            //多个字段的不规则嵌套时，返回多个公式以及不规则嵌套之后的成员
                            List<Pair<String,List<String>>> formulas = generateFloatAcctDy(glDimToBcmDim, formula, allAsstMember, dimValue);

                            // A null or empty result means either no float dimension was found or
                            // some locator got no replacement; the variant yields no expression.
                            if (formulas == null || formulas.isEmpty()) {
                                continue;
                            }

                            formulas.forEach(p -> {
                                //key和公式可能存在多个嵌套成员
                                String key = getFormulaKey(row.getUuid(), p.p2, floatAsstFormula.p2);
                                if (key == null){
                                    return;
                                }

                                addFormula2Service(service, p.p1, key, resultKey, count);
                            });
                        }else {
                            // Same composite-key format as the acctcf path, so
                            // queryFloatAcctFormula can split it the same way.
                            StringBuilder key = new StringBuilder(row.getUuid());

                            for (String s : floatAsstFormula.p2){
                                key.append(SPLIT).append(s);
                            }
                            floatAcct.put(asstInFormula,key.toString(),new AcctFormulaModel(formula));
                        }
                    }
                }
                return;
            }
            // Floating ict formulas: every "@" is replaced by each source entity, and the entity
            // is mapped to an intercompany member for the key. Formulas that contain "@" but start
            // with neither acct nor ict add nothing.
            if (lowerFormula.startsWith("ict") || lowerFormula.startsWith("-ict")){
                formula = FormulaAnalyze.fillAcctTypeParam(formula,ctx.getOrg(),srcFy,srcPeriod);
                PairList<String, String> formulas = generateFloatIctFormula(formula);

                if (formulas.size() == 0){
                    return;
                }

                formulas.forEach(p -> {
                    String key = getFormulaKey(row.getUuid(),p.p2);
                    if (key == null){
                        return;
                    }

                    addFormula2Service(service,p.p1,key,resultKey,count);
                });
            }
        }));

        //对于集成总账非acctcf字段的浮动公式，可以批量取数
        if (openBatchCal){
            // Batch results are written straight into ds and do not pass through resultKey or the
            // 2000 threshold.
            queryFloatAcctFormula(srcOrg, floatAcct);
        }

        //集成总账对于acctcf的浮动公式，可以批量查询
        Table<String, String, List<String>> acctcfFromula = queryFloatAcctcfFormula(floatAcctcf, ctx.getOrg(), srcFy, srcPeriod);
        acctcfFromula.cellSet().forEach(row -> {
            String uuid = row.getRowKey();
            List<String> comassistMember = new ArrayList<>(10);
            // Splits comassist pairs off the composite key; for example "u1|D1|m1|D2|m2" gives
            // uuid "u1" and members ["D1|m1", "D2|m2"]. The parts after the uuid are read two at a
            // time.
            if (uuid.contains(SPLIT)){
                int index = uuid.indexOf(SPLIT);
                String comassist = uuid.substring(index + 1);
                String[] temp = comassist.split("\\|");
                for (int j = 0; j < temp.length; j += 2) {
                    comassistMember.add(temp[j] + "|" + temp[j + 1]);
                }
                uuid = uuid.substring(0,index);
            }
            String formulaKey = getFormulaKey(uuid,row.getValue(),comassistMember);
            if (formulaKey == null){
                return;
            }
            addFormula2Service(service,row.getColumnKey(),formulaKey,resultKey,count);
        });

        // Final flush for expressions added since the last 2000 threshold; skipped when nothing is
        // pending, so batchCalculate is not run on an empty service.
        if (count.getRecord() > 0) {
            packedResultMap(service, ds, resultKey);
        }
        return ds;
    }

    /**
     * The check uses the source org number with the raw year and period numbers from
     * getGLPeriodNum.
     */
    private void checkAccountBookClose(String orgNumber, String yearNum, String periodNum) {
        //NG产品不做结账检测
        if (IntegrateProductEnum.NGACC_CProduct.getNumber().equals(srcProduct)) {
            return;
        }

        // bookType stays null, so both the check and the error text are issued without a book
        // type.
        String bookType = null;
        boolean bookClose = GlServiceHelper.isAccountBookClose(this._ctx,orgNumber,bookType,yearNum,periodNum);
        if(!bookClose) {
            // 没有结账，请结账后再进行取数。或者调整后台参数允许总账结账前取数.Org=%1$s;BookType=%2$s;Year=%3$s;Period=%4$s;
            String errorInfo = String.format(ResManager.loadKDString("没有结账，请结账后再进行取数。或者调整后台参数允许总账结账前取数.Org=%1$s;BookType=%2$s;Year=%3$s;Period=%4$s;",
                    "GLBalanceDataProvider_7", "fi-bcm-business"),orgNumber,bookType,yearNum,periodNum);
            throw new KDBizException(errorInfo);
        }
    }

    /**
     * Runs the base cleanup, then empties the mapping maps and the target-member cache;
     * allSrcEntity, singleMapModel and ds keep their contents.
     */
    @Override
    protected void afterLoadData() {
        super.afterLoadData();
        baseEntMap.clear();
        glDimToBcmDim.clear();
        singleDimMap.clear();
        singleMemberMap.clear();
        allAsstMember.clear();
        table.clear();
    }

    /**
     * Registers one expression and records its key. On the 2000th pending expression,
     * packedResultMap evaluates and clears the service and resultKey, and count goes back to 0.
     */
    private void addFormula2Service(CalculateService service, String formula, String uuid,
        PairList<String, ExpressStatus> resultKey, Recorder<Integer> count) {
        ExpressStatus status = service.addCalculateExpress(formula);
        resultKey.add(Pair.onePair(uuid, status));
        count.setRecord(count.getRecord() + 1);
        if (count.getRecord() >= 2000) {
            packedResultMap(service, ds, resultKey);
            count.setRecord(0);
        }
    }

    /**
     * Turns one single-map source entry into a MappedSourceItem, resolving the source dimension
     * through the context and passing on the parent rule's scope.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, this._ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
    }

    /**
     * Builds a fresh context per call; the year gets an "FY" prefix and the period an "M_M"
     * prefix.
     */
    private ICalContext buildCalContext(Pair<Long,String> org){
        String srcOrg = org.p2;
        String[] glPeriod = getGLPeriodNum();
        String srcFy = "FY" + glPeriod[0];
        String srcPeriod = glPeriod[1];

        // For example "T03" becomes "03", then 3, then "3T", giving "M_M3T". "T13" gives "M_M13".
        // A period without T, such as "03", becomes "M_M03". If what remains after removing T is
        // not numeric, it is used as it is.
        if (srcPeriod.contains("T")) {
            srcPeriod = srcPeriod.replace("T", "");
            if (NumberUtils.isNumber(srcPeriod)) {
                int period = Integer.parseInt(srcPeriod);
                if (period > 12) {
                    srcPeriod = period + "";
                } else {
                    srcPeriod = period + "T";
                }
            }
        }
        srcPeriod = "M_M" + srcPeriod;

        CalContext ctx = new CalContext(_ctx.getModel().p2, srcOrg, srcFy, srcPeriod, getScenario(),
                this._ctx.getCurrency().p2);
        // Both flags are passed as context properties so the calculation engine can read them.
        ctx.setProperty("calErrorLogLevel", errorLogLevel);
        ctx.setProperty("isDistinguish0AndNull",isDistinguish0AndNull);

        return ctx;
    }

    /**
     * Joins each non-empty list as key|v1,v2 and then drops the trailing separator; for example
     * A→[x,y] and B→[z] give "A|x,y|B|z", in the map's iteration order.
     */
    private void setComassist2Ctx(ICalContext ctx,Map<String,List<String>> comassist) {
        StringBuilder sb = new StringBuilder();
        comassist.forEach((k, v) -> {
            if (v != null && !v.isEmpty()) {
                sb.append(k).append("|").append(StringUtils.join(v, ",")).append("|");
            }
        });
        String comAssistString = sb.toString();
        if (sb.length() > 0) {
            comAssistString = sb.substring(0, sb.length() - 1);
        }
        // The string is empty when every list is null or empty, and then no common dimension is
        // set.
        if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(comAssistString)) {
            ctx.setCommonDimension(comAssistString);
        }
    }

    private void packedResultMap(CalculateService service, FormulaDataSet ds,
        PairList<String, ExpressStatus> resultKey) {
        Object value;
        Long startTime = System.currentTimeMillis();
        // All registered expressions are computed in one batch before any value is read.
        service.batchCalculate();
        IntegrationUtil.addTimeUse(this._ctx, startTime, "GLFormulaDataProvider:packedResultMap");
        for (Iterator iterator = resultKey.iterator(); iterator.hasNext(); ) {
            Pair<String, ExpressStatus> key = (Pair) iterator.next();
            value = service.evalExpress(key.p2);
            if (value instanceof BigDecimal) {
                // Zero is skipped unless zero and null are distinguished. Non-null values of other
                // types are kept under "-1" without trace data, and null values add nothing.
                if (!isDistinguish0AndNull && BigDecimal.ZERO.compareTo((BigDecimal)value) == 0){
                    continue;
                }
                FormulaRow row = new FormulaRow(key.p1, value);
                ds.addRow(row);
                DataTraceFrom dc = service.getFormulaForTrace(key.p2);
                if (dc != null) {
                    row.setDataTraceFrom(dc);
                }
            } else if (value != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("-1", value);
                FormulaRow row = new FormulaRow(key.p1, map);
                ds.addRow(row);
            }
        }
        // Clearing both lets the caller keep adding to the same service and resultKey after a
        // mid-run flush.
        service.clear();
        resultKey.clear();
    }

    /**
     * 主要是处理以下字段对应关系:
     * acct(公司`合同`产品`交易对象)
     * 公司`合同`产品:已转换为BCM维度:公式中对应的值
     * 交易对象:gl维度:gl维度成员
     *
     * @param formula
     * @param pair
     * @param dimValue
     * @return
     */
    private List<Pair<String,List<String>>> generateFloatComassist(String formula,
                                                                   Pair<List<String>, List<String>> pair,
                                                                   List<List<String>> dimValue){
        // The first GL dimension per target dimension gets its own member list in dimValue. Later
        // GL dimensions that share the target are recorded in gldim2DimIndex and reuse that list's
        // member.
        List<String> bcmDimSeq = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        List<Integer> removeIndex = new ArrayList<>(10);

        for (int i = 0; i < pair.p2.size(); i++) {
            String key = pair.p2.get(i);
            // Every float dimension in an acct formula must have a dimension map, comassist or
            // not, or the whole load fails.
            if (!glDimToBcmDim.containsKey(key)){
                throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未出现在单维度映射中",
                        "GLFormulaDataProvider_7", "fi-bcm-business"),formula,key));
            }

            if (asstAndComassist.p2.contains(key)){
                String targetDim = glDimToBcmDim.get(key);
                String gl2BcmDim = getSrcAndTargetKey(key, targetDim);
                // A comassist dimension with no single-member rules has nothing to expand into, so
                // the load stops with the formula and dimension named.
                if (allAsstMember.get(gl2BcmDim) == null){
                    throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。",
                            "GLFormulaDataProvider_8", "fi-bcm-business"), formula, key));
                }

                // Copied into a list because descartes works on indexed lists.
                List<String> floatMembs = new ArrayList<>(allAsstMember.get(gl2BcmDim));

                if (!bcmDimSeq.contains(targetDim)){
                    bcmDimSeq.add(targetDim);
                    dimValue.add(floatMembs);
                }else{
                    gldim2DimIndex.put(key,bcmDimSeq.indexOf(targetDim));
                }
            }else{
                //将非公司核算维度的gl维度拿掉
                removeIndex.add(i);
            }
        }

        // Removes from the highest index down so earlier indexes stay valid; for removeIndex [0,
        // 2], index 2 goes first, then 0.
        Collections.reverse(removeIndex);
        for (int index : removeIndex) {
            pair.p1.remove(index);
            pair.p2.remove(index);
        }

        List<Pair<String, List<String>>> formulas = new ArrayList<>(10);
        // No comassist dimension: one variant, the unchanged formula with an empty member list.
        if (dimValue.isEmpty()){
            formulas.add(Pair.onePair(formula,new ArrayList<>()));
            return formulas;
        }

        List<List<String>> result = new ArrayList<>();
        // descartes lists every combination with one member per target dimension; for example
        // [[a,b],[c]] gives [a,c] and [b,c].
        AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());

        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        for (List<String> list : result) {
            // acct 表达式的定位符
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < list.size(); i++) {
                //value:glDim|成员|成员
                group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), list.get(i), list.get(i)));
            }
            //多个gl维度指向同一个目标维度时，沿用该目标维度的成员
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())){
                        String s = list.get(entry.getValue());
                        group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), s, s));
                    }
                }
            }
            replaces.add(group);
        }

        for (HashMultimap<String, String> replace : replaces) {
            // Each locator is replaced by "glDim|member", and replaceMember records those pairs
            // for getFormulaKey.
            String realFormula = formula;
            List<String> replaceMember = new ArrayList<>(10);
            for (Map.Entry<String, String> entry : replace.entries()) {
                String[] params = entry.getValue().split("\\|");
                String member = String.join("|", params[0], params[1]);
                realFormula = realFormula.replace(entry.getKey(), member);
                replaceMember.add(member);
            }
            formulas.add(Pair.onePair(realFormula, replaceMember));
        }
        return formulas;

    }

    private List<Pair<String, List<String>>> generateFloatAcctDy(Map<String, String> glDimToBcmDim, String acct,
            Map<String, Set<String>> dimToMembs, List<List<String>> dimValue) {
        // Parses the formula again after comassist substitution, so only the remaining float
        // locators and dimensions are seen.
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);

        List<String> bcmDimSeq = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        for (String key : pair.p2) {
            String targetDim = glDimToBcmDim.get(key);
            String gl2BcmDim = getSrcAndTargetKey(key, targetDim);
            // Each remaining dimension needs a configured member set, otherwise the load stops
            // with the formula and dimension named.
            if (dimToMembs.get(gl2BcmDim) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。",
                        "GLFormulaDataProvider_8", "fi-bcm-business"), acct, key));
            }
            List<String> floatMembs = new ArrayList<>(dimToMembs.get(gl2BcmDim));
            if (!bcmDimSeq.contains(targetDim)) {
                bcmDimSeq.add(targetDim);
                dimValue.add(floatMembs);
            } else {
                gldim2DimIndex.put(key, bcmDimSeq.indexOf(targetDim));
            }
        }

        // No float dimension left: null, and the caller skips the variant.
        if (dimValue.isEmpty()) {
            return null;
        }

        List<List<String>> result = new ArrayList<>();
        AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());

        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
        for (List<String> list : result) {
            for (int i = 0; i < list.size(); i++) {
                assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(i));
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>())
                                .add(list.get(entry.getValue()));
                    }
                }
            }
        }

        // glDims gathers the locators that received a replacement in any combination.
        Set<String> glDims = new HashSet<>(10);
        List<Pair<String, List<String>>> formulas = new ArrayList<>(10);
        for (List<String> list : result) {
            // acct 表达式的定位符
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < list.size(); i++) {
                //value:glDim|成员|成员
                group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), list.get(i), list.get(i)));
                glDims.add(pair.p1.get(i));
            }
            //多个gl维度指向同一个目标维度时，沿用该目标维度的成员
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), s, s));
                        glDims.add(pair.p1.get(i));
                    }
                }
            }
            replaces.add(group);
        }

        // If any locator in p1 has no replacement (checked by count and by membership), no formula
        // is returned, so partly substituted formulas are never computed.
        if (pair.p1.size() != glDims.size()) {
            //部分定位符没有可替换的成员，不取数
            return null;
        }

        for (String s : pair.p1) {
            if (!glDims.contains(s)) {
                return null;
            }
        }

        // Builds one concrete formula per combination, the same way as generateFloatComassist.
        for (HashMultimap<String, String> replace : replaces) {
            String realFormula = acct;
            List<String> replaceMember = new ArrayList<>(10);
            for (Map.Entry<String, String> entry : replace.entries()) {
                String[] params = entry.getValue().split("\\|");
                String member = String.join("|", params[0], params[1]);
                realFormula = realFormula.replace(entry.getKey(), member);
                replaceMember.add(member);
            }
            formulas.add(Pair.onePair(realFormula, replaceMember));
        }
        return formulas;
    }

    /**
     * 只针对单个交易对象的浮动公式处理，拼接方式如下
     * formula=expression.replace("@",Iterator.next())
     * @param ictFormula
     * @return
     */
    private PairList<String, String> generateFloatIctFormula(String ictFormula){
        // Every occurrence of "@" is replaced; with an empty allSrcEntity the list is empty and
        // the caller adds nothing.
        PairList<String,String> result = new PairList<>();
        for (String s : allSrcEntity) {
            String realFormula = ictFormula;
            realFormula = realFormula.replace("@", s);
            result.addPair(realFormula,s);
        }
        return result;
    }


    /**
     * 根据源多个维度成员映射目标维度成员并且拼装成取数key
     * @param uuid
     * @param asstMember
     * @param comassistMember
     * @return
     */
    private String getFormulaKey(String uuid, List<String> asstMember,List<String> comassistMember){
        // Appends the comassist members into asstMember itself, so the caller's list grows. For
        // example, uuid "u1" with member "D|m" mapped to target dimension T, member t, gives
        // "u1|T|t"; any unmapped member returns null and the row is dropped.
        asstMember.addAll(comassistMember);
        StringBuilder sb = new StringBuilder(uuid);
        for (String s : asstMember) {
            String[] srcInfo = s.split("\\|");
            String srcDim = srcInfo[0];
            String srcMember = srcInfo[1];

            String targetDim = glDimToBcmDim.get(srcDim);
            String key = getSrcAndTargetKey(srcDim, targetDim);
            List<DynamicObject> memberMapping = singleMemberMap.get(key);
            String targetMember = getTargetMember(srcMember, memberMapping, targetDim);
            if (targetMember == null) {
                return null;
            }
            sb.append('|').append(targetDim).append('|').append(targetMember);
        }
        return sb.toString();
    }

    /**
     * 获取交易对象的取数key
     * @param uuid
     * @param srcMember:gl交易对象的源成员
     * @return
     */
    private String getFormulaKey(String uuid,String srcMember){
        // The source dimension is always "Entity" here, whatever the formula says.
        StringBuilder sb = new StringBuilder(uuid);
        String srcDim = "Entity";
        String targetDim = glDimToBcmDim.get(srcDim);

        String key = getSrcAndTargetKey(srcDim, targetDim);
        List<DynamicObject> memberMapping = singleMemberMap.get(key);
        String targetMember = getTargetMember(srcMember,memberMapping,targetDim);

        if (targetMember == null){
            return null;
        }

        // 目标为组织维度时按往来组织维度处理，成员不在往来组织维度中则不取数
        if (DimTypesEnum.ENTITY.getNumber().equals(targetDim)) {
            targetDim = DimTypesEnum.INTERCOMPANY.getNumber();
        }
        // The lookup always uses the InterCompany dimension, also when the target dimension is not
        // Entity.
        if (MemberReader.findMemberByNumber(this._ctx.getModel().p2,
                DimTypesEnum.INTERCOMPANY.getNumber(), targetMember) == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }

        sb.append(SPLIT).append(targetDim).append(SPLIT).append(targetMember);
        return sb.toString();
    }

    /**
     * Only maps with mappedtype "1" are read, and from each only the first source entry and the
     * first target entry.
     */
    private void initSrcTargetMap() {
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        filter.and("mappedtype", "=", "1");
        DynamicObject[] dimMap = BusinessDataServiceHelper.load("bcm_isdimmap",
                "id,sequence,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension", new QFilter[]{filter});
        for (DynamicObject dot : dimMap) {
            long dimmapId = dot.getLong("id");
            long srcDimId = (dot.getDynamicObjectCollection("isdimmapsrcentry")
                    .get(0)).getLong("srcdimension_id");
            // Resolving through baseEntMap skips maps whose source dimension is not a base entity
            // of this scheme.
            String srcDimNum = baseEntMap.get(srcDimId);
            if (srcDimNum != null) {
                long targetDimId = dot.getDynamicObjectCollection("isdimmaptargentry").get(0).getLong("tagdimension_id");
                String targetDimNum = MemberReader.getDimensionNumById(targetDimId);
                glDimToBcmDim.put(srcDimNum, targetDimNum);
                singleDimMap.put(dimmapId, Pair.onePair(srcDimNum, targetDimNum));
            }
        }
    }

    /**
     * 查询单维度+多维度设置好的源维度成员
     */
    private void initAllSrcMember(){
        // Fills allAsstMember only for dimensions in either set of asstAndComassist that also have
        // single-member rules; all other dimensions have no entry.
        glDimToBcmDim.forEach((k,v) -> {
            String key = getSrcAndTargetKey(k, v);
            if ((asstAndComassist.p1.contains(k) || asstAndComassist.p2.contains(k)) && singleMemberMap.get(key) != null){
                Set<String> allMember = getAllSrcMember(singleMemberMap.get(key), v);
                allAsstMember.put(key,allMember);
            }
        });
    }

    /**
     * Scans all formula rows once just to learn whether any floating ict formula exists; if none
     * does, allSrcEntity stays empty.
     */
    private void initAllSrcEntity(){
        Recorder<Boolean> existFloatIct = new Recorder<>(false);
        _ctx.getFormulaMappedGroup().forEach(e -> e.forEach(row -> {
            String formula = row.getExpression().toLowerCase(Locale.ENGLISH);

            //形如1.ict({entitytype}`*|@,,,)；  2.ict({entity}`^900*|@)
            if (formula.contains("@") && (formula.startsWith("ict")
                    || formula.startsWith("-ict"))){
                existFloatIct.setRecord(true);
            }
        }));

        if (existFloatIct.getRecord()){
            // Values are source pairs of the entity mappings; p2 is the source member number.
            Map<String, Pair<Long, String>> map = singleMapModel.getAllSrc(DimTypesEnum.ENTITY.getNumber());

            Recorder<Boolean> existStar = new Recorder<>(false);
            //单维度取固定值设置的会有多个源维度指向一个目标维度
            map.values().forEach(p -> {
                if (ALL.equals(p.p2)){
                    existStar.setRecord(true);
                }else if (!allSrcEntity.add(p.p2)){
                    throw new KDBizException(ResManager.loadKDString("浮动字段的对方组织在组织映射中存在重复成员映射，请检查修正之后再次集成。",
                            "GLFormulaDataProvider_9", "fi-bcm-business"));
                }
            });

            //存在*映射时取体系下所有组织成员
            if (existStar.getRecord()){
                QFilter qFilter = new QFilter("model","=",_ctx.getModel().p1);
                QFilter[] filters = new QFilter[]{qFilter};
                DynamicObjectCollection col =QueryServiceHelper.query("bcm_entitymembertree", "number", filters);
                col.forEach(obj -> allSrcEntity.add(obj.getString("number")));
            }
        }
    }

    /**
     * Returns {year, period} as source numbers, each taken either from the matched mapping or,
     * under a wildcard mapping, from the integration's own member number.
     */
    private String[] getGLPeriodNum() {
        String srcYear;
        String srcPeriod;
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), this._ctx.getFy().p2);
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), ALL) != null){
                // Wildcard year: the integration year number is used from its third character, for
                // example "FY2023" gives "2023".
                srcYear = (this._ctx.getFy().p2.substring(2));
            }else{
                // 集成选择的财年%s没有维护在维度成员映射中
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的财年[%s]没有维护在维度成员映射中",
                        "GLFormulaDataProvider_0", "fi-bcm-business"), _ctx.getFy().p2));
            }
        } else {
            // Mapped year: the first four characters of the source number.
            srcYear = (fyPair.p2.substring(0, 4));
        }
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), this._ctx.getPeriod().p2);
        if (periodPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), ALL) != null) {
                // Wildcard period: the integration period number from its fourth character, for
                // example "M_M03" gives "03".
                srcPeriod = (this._ctx.getPeriod().p2.substring(3));
            } else {
                // 集成选择的期间[%s]没有维护在维度成员映射中
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的期间[%s]没有维护在维度成员映射中",
                        "GLFormulaDataProvider_1", "fi-bcm-business"), _ctx.getPeriod().p2));
            }
        } else {
            // Mapped period: the source number from its fifth character, for example "202303"
            // gives "03".
            srcPeriod = (periodPair.p2.substring(4));
        }
        return new String[]{srcYear, srcPeriod};
    }

    private String getScenario() {
        // Starts from the custom parameter "scene"; any target default value for dimension
        // "Scenario" replaces it with its first default member, and the last one seen wins.
        Recorder<String> scenario = new Recorder<>(((Pair<String, String>) _ctx.getCustomParam("scene")).p2);
        _ctx.getTargetDefaultValsMap().forEach((key, value) -> {
            String dimNum = value.getDimItem().getNumber();
            if ("Scenario".equals(dimNum)) {
                scenario.setRecord(value.getDefVals().get(0).getNumber());
            }
        });
        return scenario.getRecord();
    }

    private Table<String,String,List<String>> queryFloatAcctcfFormula(Map<String,String> floatAcctcf, String orgNum,
                                                                      String yearNum, String periodNum) {
        // Prefix for the log lines of this pre-query.
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        Table<String,String,List<String>> result = HashBasedTable.create();
        // Maps each query group to (cash-flow item numbers, pairs of composite key and formula);
        // formulas with equal CashflowCommonParam share one query.
        Map<CashflowCommonParam, Pair<Set<String>,PairList<String,String>>> queryParam = new HashMap<>();
        //未指定账套的公式使用默认账套
        String defaultBookType = FormulaAnalyze.setBookTypeDefaultValue().getValue();
        for (Map.Entry<String, String> entry : floatAcctcf.entrySet()) {
            String formula = entry.getValue();

            // A formula with no parsed function contributes nothing.
            List<FunctionExpr> exprs = FormulaAnalyze.analyticFun(formula);
            if (exprs.isEmpty()){
                continue;
            }

            for (FunctionExpr expr : exprs) {
                // Parameter positions used: 0 org, 1 book type, 2 account expression, 4 year, 5
                // period, 6 currency; quotes are stripped from each.
                List<Object> parameters = expr.getParameters();
                //科目
                String account = parameters.get(2).toString().replaceAll("\"", "");
                // Only function calls whose account part floats are grouped; fixed calls in the
                // same formula are ignored here.
                if (!account.contains("@")){
                    continue;
                }

                // 组织，默认为集成的组织
                String org = parameters.get(0).toString().replaceAll("\"", "");
                if (kd.fi.bcm.fel.common.StringUtils.isEmpty(org)) {
                    org = orgNum;
                }
                //账套，默认为默认账套
                String bookType = parameters.get(1).toString().replaceAll("\"", "");
                if (kd.fi.bcm.fel.common.StringUtils.isEmpty(bookType)) {
                    bookType = defaultBookType;
                }
                // 币别
                String currency = parameters.get(6).toString().replaceAll("\"", "");
                // 年，默认为集成的年
                String year = parameters.get(4).toString().replaceAll("\"", "");
                if (kd.fi.bcm.fel.common.StringUtils.isEmpty(year) || "0".equals(year)) {
                    year = yearNum;
                }
                //  月，默认为集成的期间
                String period = parameters.get(5).toString().replaceAll("\"", "");
                // Builds the GL period key; year "2023" with period "3" gives "202303", with "11"
                // gives "202311", and an empty or "0" period appends the integration period
                // number.
                String glPeriod = year;
                if (kd.fi.bcm.fel.common.StringUtils.isEmpty(period) || "0".equals(period)) {
                    glPeriod += periodNum;
                } else {
                    if (period.length() == 1) {
                        glPeriod += "0";
                    }
                    glPeriod += period;
                }

                Set<String> asstSet = new HashSet<>(16);
                // For "I|D1|@|D2|@", index 0 is the cash-flow item and the odd indexes are the
                // dimensions, so asstSet is {D1, D2}.
                String[] subjectValues = account.split("\\|");
                for (int i = 1; i < subjectValues.length; i += 2) {
                    asstSet.add(subjectValues[i]);
                }

                CashflowCommonParam param = new CashflowCommonParam(org,bookType,glPeriod,currency,asstSet);
                queryParam.computeIfAbsent(param,p -> Pair.onePair(new HashSet<>(),new PairList<>()));

                // The group collects every cash-flow item to query and every formula to substitute
                // afterwards.
                Pair<Set<String>,PairList<String,String>> accountAndFormula = queryParam.get(param);
                accountAndFormula.p1.add(subjectValues[0]);
                accountAndFormula.p2.addPair(entry.getKey(),entry.getValue());
            }
        }

        // One cash-flow query per group, selecting yearamount and amount, grouped by each
        // assistant dimension and by cfitem.number.
        queryParam.forEach((k,v) -> {
            CashflowQueryParamApi param = new CashflowQueryParamApi();
            param.setOrgNumber(k.getOrgNumber());
            param.setPeriodNumber(k.getPeriodNumber());
            param.addSelector("yearamount");
            param.addSelector("amount");
            param.setBookTypeNumber(k.getBookTypeNumber());
            param.setCurrencyNumber(k.getCurrencyNumber());

            k.getAsstSet().forEach(asst -> {
                param.setAssgrp(asst,null);
                param.addGroupBy(asst);
            });
            param.setCfitemNumbers(v.p1.toArray(new String[0]));
            param.addGroupBy("cfitem.number");
            log.info(String.format("集成总账[%1$s]公式预查询参数：[%2$s]",schemeAndOrg,param));
            Map<String, Object> amounts = GlServiceHelper.getCashFlowAmount(param,_ctx);
            log.info(String.format("集成总账[%1$s]公式预查询结果：[%2$s]",schemeAndOrg,amounts));

            // If the query does not succeed, the group's formulas produce no rows.
            if ((boolean)amounts.get("getSuccess")){
                String getData = amounts.get("getData").toString();
                try {
                    List<Map<String, Object>> queryData = (List<Map<String, Object>>)JSONUtils.cast(getData, List.class);
                    Set<Map<String,String>> existDataMembers = new HashSet<>(16);
                    for (Map<String,Object> data : queryData) {
                        // Rows without assistant values cannot be matched to any member and are
                        // skipped.
                        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>)data.get("assgrp");
                        if (assgrp == null){
                            continue;
                        }

                        Map<String,String> asstValue = new HashMap<>(16);
                        // Each returned dimension must have a configured member set, or the load
                        // stops. A null value counts as None, and only members in the configured
                        // set are kept.
                        assgrp.forEach((dim,value) -> {
                            String key = getSrcAndTargetKey(dim, glDimToBcmDim.get(dim));
                            if (allAsstMember.get(key) == null) {
                                throw new KDBizException(String.format(ResManager.loadKDString("源维度[%s]未配置单维度成员映射。",
                                        "GLFormulaDataProvider_10", "fi-bcm-business"),dim));
                            }

                            String number;
                            if (value == null){
                                //无核算值时记为None
                                number = NONE;
                            }else{
                                number = value.get("number");
                            }
                            if (allAsstMember.get(key).contains(number)){
                                asstValue.put(dim,number);
                            }
                        });

                        // Keeps a row only when every queried dimension kept a member. The set
                        // removes repeated combinations, for example two cash-flow items with the
                        // same members.
                        if (asstValue.size() == param.getAssgrp().size()){
                            existDataMembers.add(asstValue);
                        }
                    }

                    for (Pair<String, String> pair : v.p2) {
                        String uuid = pair.p1;
                        //公式替换
                        String formula1 = FormulaAnalyze.fillAcctTypeParam(pair.p2, orgNum, yearNum, periodNum);
                        existDataMembers.forEach(map -> {
                            String realFormula = formula1;
                            List<String> replaceMember = new ArrayList<>(10);
                            for (Map.Entry<String, String> entry1 : map.entrySet()) {
                                String member = String.join("|", entry1.getKey(), entry1.getValue());
                                // Replaces "D|@" with "D|m"; for example "...I|D1|@..." with D1=m1
                                // gives "...I|D1|m1...".
                                String regex = String.join("|", entry1.getKey(), "@");
                                realFormula = realFormula.replace(regex, member);
                                replaceMember.add(member);
                            }
                            // The same key and the same concrete formula overwrite the earlier
                            // cell.
                            result.put(uuid, realFormula, replaceMember);
                        });
                    }
                } catch (IOException exception) {
                    throw new KDBizException(String.format("cast [%s] to Map error",getData));
                }
            }
        });
        return result;
    }

    /*
    acct浮动公式的批量取数，按公式中的辅助核算维度分组，每组批量计算。
    */
    private void queryFloatAcctFormula(Pair<Long,String> org,Table<List<String>,String,AbstractFormula> floatAcctTable) {
        // Each loop pass handles one set of assistant dimensions with its own collect service and
        // reference parameters.
        log.startWatch();
        int num = 1;
        for (List<String> asst : floatAcctTable.rowKeySet()) {
            // Formulas of this dimension set, keyed by composite key.
            Map<String, AbstractFormula> floatAcct = floatAcctTable.row(asst);

            List<ExpressStatus> statusList = new ArrayList<>();
            List<AbstractFormula> failFormula = Lists.newArrayList();
            List<AbstractFormula> batchCalFormula = new ArrayList<>();
            List<AbstractFormula> batchCalList = Lists.newArrayList(floatAcct.values());
            // 设置行列维度，并存储BCM与源系统GL维度成员映射关系
            RefParamResult refParamResult = packRefParam(batchCalList, glDimToBcmDim);
            CollectCalculateService service = getCollectCalculateService(org, refParamResult);
            // statusList and batchCalFormula are filled index-aligned with the successfully
            // registered formulas.
            addFormula2Service(batchCalList, service, statusList, batchCalFormula, failFormula);
            Long startTime = System.currentTimeMillis();
            // 查询计算
            service.calculateCollect();
            IntegrationUtil.addTimeUse(this._ctx, startTime, "FloatAcctFormula");
            Map<String, Object> collectResultSet = service.getCollectResultSet();
            ICollectResultHandle handle = getiCollectResultHandle(glDimToBcmDim, refParamResult);
            // 获取维度成员组合
            List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList, batchCalFormula, collectResultSet,
                    this._ctx.getModel().p1, refParamResult.getGlMem2BcmMems(), failFormula, null, null);
            // Parsed dimension data per index of batchCalFormula, needed only for tracing.
            Map<Integer, Pair<Map<String, List<String>>, List<String>>> index2formulaGlDim = new HashMap<>(10);
            for (int i = 0; i < batchCalFormula.size(); i++) {
                Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(batchCalFormula.get(i).getFormulaStr());
                index2formulaGlDim.put(i, pair);
            }
            PairList<String, ExpressStatus> resultKey = new PairList<>();
            // 循环所有的维度成员组合，重新添加公式，然后计算
            for (IPackKey key : packKeys) {
                statusList.clear();
                resultKey.clear();
                service.reset();
                floatAcct.forEach((k, v) -> {
                    ExpressStatus status = service.addCollectCalculateExpress(v.getFormulaStr());
                    resultKey.addPair(k, status);
                });
                for (int i = 0; i < resultKey.size(); i++) {
                    String uuid = resultKey.getPair(i).p1;
                    int formulaIndex = batchCalFormula.indexOf(floatAcct.get(uuid));
                    ExpressStatus status = resultKey.getPair(i).p2;
                    // 单次取数
                    Object value = service.evalExpress(status, key, handle);

                    List<String> comassistMember = new ArrayList<>(10);
                    // Splits comassist pairs off the composite key in the same way as the acctcf
                    // path in doLoadData.
                    if (uuid.contains(SPLIT)){
                        int index = uuid.indexOf(SPLIT);
                        String comassist = uuid.substring(index + 1);
                        String[] temp = comassist.split("\\|");
                        for (int j = 0; j < temp.length; j += 2) {
                            comassistMember.add(temp[j] + "|" + temp[j + 1]);
                        }
                        uuid = uuid.substring(0,index);
                    }
                    String formulaKey = getFormulaKey(uuid, new ArrayList<>(), comassistMember);
                    if (formulaKey != null) {
                        // The combination's target dimensions and members are appended after the
                        // mapped key; for example "u1|C|c1" plus T=t1 gives "u1|C|c1|T|t1".
                        StringBuilder sb = new StringBuilder(formulaKey);
                        List<String> bcmDims = ((PackKey) key).getBcmDims();
                        List<String> bcmMembers = ((PackKey) key).getBcmMems();
                        for (int j = 0; j < ((PackKey) key).getBcmDims().size(); j++) {
                            sb.append('|').append(bcmDims.get(j)).append('|').append(bcmMembers.get(j));
                        }
                        DataTraceFrom dc = null;
                        // 获取自定义核算行列维度对应的溯源信息
                        if (!(value instanceof Exception) && formulaIndex >= 0) {
                            String[] rowcols = batchCalFormula.get(formulaIndex).getRowcols();
                            // 自定义核算行列成员
                            String[] rowcolMemNum = batchCalFormula.get(formulaIndex).getRowcolMemNum();
                            // 自定义核算实际核算的维度成员
                            String[] dimMems = fillDimMems(rowcolMemNum, (PackKey) key);
                            dc = service.get_cs()
                                    .getCollectFormulaForTrace(status,
                                            Arrays.asList(rowcols),
                                            Arrays.asList(dimMems),
                                            index2formulaGlDim.get(formulaIndex),
                                            glDimToBcmDim,
                                            refParamResult.getGlDimBcmMem2GlMems(),
                                            true,
                                            null);
                        }
                        packedResultMap(sb.toString(), value, dc);
                    }
                }
            }

            // Reference maps are cleared after each group; refParam is null when no formula in the
            // group had dimensions.
            if (refParamResult.getRefParam() != null) {
                refParamResult.getRefParam().clear();
                refParamResult.getGlDimBcmMem2GlMems().clear();
                refParamResult.getGlMem2BcmMems().clear();
            }

            // 汇总公式错误提示后放入上下文
            StringBuilder errMsg = new StringBuilder();
            // Error text is built as formula:message; pairs for every formula that could not be
            // registered.
            for (AbstractFormula f : failFormula) {
                errMsg.append(f.getFormulaStr()).append(":").append(f.getMsg()).append(";");
            }
            if (errMsg.length() > 0) {
                _ctx.putCustomParam("errMsg", errMsg.toString());
            }

            log.info(String.format("集成总账第[%1$d]次acct浮动公式查询耗时，查询公式个数：%2$d",num++,batchCalList.size()));
        }
        log.infoEnd("集成总账acct浮动公式查询总耗时");
    }

    private RefParamResult packRefParam(List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim) {
        // setRefParam and the other setters are called once per formula with fresh maps, so the
        // result carries the maps of the last formula that has dimensions; the caller passes
        // formulas grouped by the same assistant dimensions.
        RefParamResult refParamResult = new RefParamResult();
        for (AbstractFormula formula : batchCalList) {
            Pair<List<String>, List<String>> pair = CollectCalculateHelp.getFormulaDimPair(formula.getFormulaStr());
            List<String> srcDims = pair.p2;
            // A formula without float dimensions gets a message and is skipped, so
            // addFormula2Service moves it to failFormula.
            if (srcDims.isEmpty()) {
                formula.setMsg("not support formula format.");
                continue;
            }
            String[] rowcols = new String[srcDims.size()];
            String[] rowcolMemNum = new String[srcDims.size()];
            Map<String, Set<String>> refParam = Maps.newHashMap();
            HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
            HashMultimap<String, String> glDimBcmMem2GlMems = HashMultimap.create();//源维度_-BCM维度成员:源系统成员
            for (int i = 0; i < srcDims.size(); i++) {
                String srcDim = srcDims.get(i);
                String targetDim = glDimToBcmDim.get(srcDim);
                String gl2BcmDim = getSrcAndTargetKey(srcDim, targetDim);
                // A dimension without configured members stops the whole load.
                if (allAsstMember.get(gl2BcmDim) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。",
                            "GLFormulaDataProvider_8", "fi-bcm-business"), formula, srcDim));
                }
                //用来设置浮动维度的
                refParam.computeIfAbsent(srcDim, s -> new HashSet<>(16));
                Set<String> members = refParam.get(srcDim);

                members.addAll(allAsstMember.get(gl2BcmDim));
                List<DynamicObject> memberMapping = singleMemberMap.get(gl2BcmDim);
                // 将gl维度成员和BCM维度成员对象存起来
                for (String srcMember : members) {
                    String targetMember = getTargetMember(srcMember, memberMapping, targetDim);

                    // GL members with no target member are left out of both maps.
                    if (kd.fi.bcm.fel.common.StringUtils.isEmpty(targetMember)) {
                        continue;// 忽略没有映射到目标成员的gl维度成员
                    }

                    // Keys look like "D-m" mapping to "T-t", and "D_-t" mapping back to the source
                    // member "m".
                    glMem2BcmMems.put(srcDim + "-" + srcMember, targetDim + "-" + targetMember);
                    glDimBcmMem2GlMems.put(srcDim + "_-" + targetMember, srcMember);
                }
                // The "@" placeholder in rowcolMemNum is later filled with actual members by
                // fillDimMems.
                rowcols[i] = targetDim;
                rowcolMemNum[i] = "@";
            }
            refParamResult.setRefParam(refParam);
            refParamResult.setGlMem2BcmMems(glMem2BcmMems);
            refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
            formula.setRowcols(rowcols);
            formula.setRowcolMemNum(rowcolMemNum);
        }
        return refParamResult;

    }

    // 新建集合计算的service
    private CollectCalculateService getCollectCalculateService(Pair<Long,String> org, RefParamResult refParamResult) {
        // A new context per group, carrying that group's reference parameters so the collect query
        // knows which members to expand.
        ICalContext ctx = buildCalContext(org);
        //设置参数
        ctx.setProperty("is_calc_collect_ref_param", refParamResult.getRefParam());
        CollectCalculateService collectCalculateService = new CollectCalculateService(ctx);
        collectCalculateService.get_cs().setOpenTrace(isOpenTrace);
        return collectCalculateService;
    }

    private void addFormula2Service(List<AbstractFormula> batchCalList, CollectCalculateService collectCalculateService,
                                    List<ExpressStatus> statusList, List<AbstractFormula> batchCalFromula, List<AbstractFormula> failFormula) {
        // Formulas already carrying a message, and those whose registration raises an exception,
        // go to failFormula. The rest are added in the same order to statusList and
        // batchCalFromula.
        for (AbstractFormula formula : batchCalList) {
            if (kd.bos.util.StringUtils.isNotEmpty(formula.getMsg())) {
                failFormula.add(formula);
                continue;
            }
            ExpressStatus expressStatus = collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr());
            if (expressStatus.hasException()) {
                formula.setMsg(expressStatus.getException().getMessage());
                failFormula.add(formula);
            } else {
                statusList.add(expressStatus);
                batchCalFromula.add(formula);
            }
        }
    }

    private ICollectResultHandle getiCollectResultHandle(Map<String, String> glDimToBcmDim, RefParamResult refParamResult) {
        // Only a Map result is read. With more than one key, the values are summed and a tip
        // message lists them; for example keys with 5 and 7 give 12, null values are skipped, and
        // a conversion failure is set on the formula while the sum continues.
        ICollectResultHandle handle = (collects, dynaKey, formula, ctx) -> {
            if (collects instanceof Map) {
                List<String> keys = dynaKey.getKey(formula, glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), null);
                // 源系统成员映射到多个核算维度成员时，取所有核算成员的总和
                BigDecimal value = BigDecimal.ZERO;
                if (keys.size() > 1) {
                    String msg = String.format(ResManager.loadKDString("%1s 映射多个核算维度成员 %2s。",
                            "OrgDataCollectService_12", "fi-bcm-business"),
                            ((PackKey) dynaKey).getBcmMems(), String.join(",", keys));
                    formula.setTipLogMsg(msg);

                    for (String key : keys) {
                        try {
                            Object v = ((Map<Object, Object>) collects).get(key);
                            if (v != null) {
                                BigDecimal bigDecimal = NumberUtil.toBigDecimal(v);
                                value = value.add(bigDecimal);
                            }
                        } catch (Exception e) {
                            formula.setException(e);
                        }
                    }
                    formula.setValue(value);
                } else {
                    // A single key returns that entry's value as it is, which may be null.
                    formula.setValue(((Map<Object, Object>) collects).get(keys.get(0)));
                }
            }
        };
        return handle;
    }

    /*
    数据溯源相关
     */
    private String[] fillDimMems(String[] rowcolMemNum, PackKey key) {
        // Fills "@" placeholders left to right with the combination's members; for example
        // ["@","@"] with members [A,B] gives [A,B]. The clone leaves the formula's own array
        // unchanged.
        String[] cloneMems = rowcolMemNum.clone();
        for (String bcmMem : key.getBcmMems()) {
            for (int j = 0; j < cloneMems.length; j++) {
                if (cloneMems[j].equals("@")) {
                    cloneMems[j] = bcmMem;
                    break;
                }
            }
        }
        return cloneMems;
    }

    private void packedResultMap(String key, Object value, DataTraceFrom dc) {
        FormulaRow row;
        // An exception becomes an error message stored under "-1". A zero BigDecimal is skipped
        // unless zero and null are distinguished; any other value, including null, adds no row.
        if (value instanceof Exception) {
            //处理异常
            Map<String, Object> map = new HashMap<>();
            map.put("-1", DataCollectUtil.getErrorMsg((Exception) value));
            row = new FormulaRow(key, map);
            ds.addRow(row);
        } else if (value instanceof BigDecimal) {
            if (!isDistinguish0AndNull && BigDecimal.ZERO.compareTo((BigDecimal)value) == 0){
                return;
            }
            row = new FormulaRow(key, value);
            if (dc != null) {
                row.setDataTraceFrom(dc);
            }
            ds.addRow(row);
        }
    }

    private String getTargetMember(String srcMember, List<DynamicObject> isSingleMap,String targetDim) {
        // An empty source member is never mapped.
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(srcMember)) {
            return null;
        }

        if (table.contains(srcMember,targetDim)){
            return table.get(srcMember,targetDim);
        }

        //按映射范围类型计算优先级
        Map<Integer,String> tempTargetMap = new HashMap<>(16);
        for (DynamicObject isObject : isSingleMap) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            // All entries of one rule are merged into a single source item that is matched as a
            // whole.
            for (DynamicObject srcDyn: isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }

            int isPriority = 0;

            // Scope sets the priority: an exact rule gets LOW when its source is the wildcard and
            // HIGH otherwise, and an unrecognised scope stays at 0.
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                isPriority = sourceItem != null && ALL.equals(sourceItem.getNumber()) ? ValueItemPriorityEnum.LOW.getValue():ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }

            // A rule matches when it has no entries, when its source is the wildcard, or when its
            // filter accepts the member.
            if (tempTargetMap.get(isPriority) == null && (sourceItem == null || ALL.equals(sourceItem.getNumber())
                    || FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, srcMember, _ctx))) {
                String targetMemNum = isObject.getString("targmembnumber");
                if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                    tempTargetMap.put(isPriority, IGNORE);
                } else if (ALL.equals(targetMemNum)) {
                    //按编码（忽略大小写）查找同编码的目标成员
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(this._ctx.getModel().p2, targetDim, srcMember);
                    if (m != null) {
                        tempTargetMap.put(isPriority, m.getNumber());
                    }else{
                        //结果为空，填写""
                        tempTargetMap.put(isPriority, "");
                    }
                } else {
                    tempTargetMap.put(isPriority, targetMemNum);
                }
            }
        }


        String result = null;
        if (tempTargetMap.size() > 0) {
            // The entry with the largest priority value wins; the map is non-empty here, so get()
            // always finds one.
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            // Empty and IGNORE results return null and are not cached, so they are checked again
            // next time.
            if (!"".equals(targetNumber) && !IGNORE.equals(targetNumber)){
                result = targetNumber;
                table.put(srcMember,targetDim,result);
            }
        }
        return result;
    }


    /**
     * 获取单维度+多维度所有的匹配成功的源成员
     * @param members:单维度所有设置的成员
     * @param targetDim:BCM目标维度
     * @return
     */
    private Set<String> getAllSrcMember(List<DynamicObject> members, String targetDim) {
        // Candidate members are the member numbers of the target dimension in the model, tested
        // against each rule.
        Set<String> allMembers = new HashSet<>(10);
        Collection<IDNumberTreeNode> allNode = MemberReader.getAllNodeByDimNum(targetDim, this._ctx.getModel().p2);

        for (DynamicObject isObject : members) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            // A rule without entries contributes nothing.
            if (sourceItem == null) {
                continue;
            }
            String number = sourceItem.getNumber();

            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                //源成员为*时取目标维度的所有成员
                if (ALL.equals(sourceItem.getNumber())) {
                    // An exact wildcard rule accepts every member of the target dimension; other
                    // exact rules add just their own number.
                    allNode.forEach(node -> allMembers.add(node.getNumber()));
                } else {
                    allMembers.add(number);
                }
            } else {
                // Range, include and like rules keep each candidate number that the rule's filter
                // accepts.
                for (IDNumberTreeNode node : allNode) {
                    if (FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, node.getNumber(), _ctx)) {
                        allMembers.add(node.getNumber());
                    }
                }
            }
        }
        return allMembers;
    }
}
