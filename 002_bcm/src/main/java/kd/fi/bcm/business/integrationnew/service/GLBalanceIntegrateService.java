/*
 * Integrates general-ledger balance rows into OLAP output by matching each loaded row against the
 * scheme's mapped rows and collecting the resulting value items in the context result.
 * beforeExecute loads single-value member mappings and their lookup index, source default values,
 * None members for assist dimensions, all source keys, and normalised change-type numbers; execute
 * then loads data through GLBalanceDataProvider. Mapped rows are split into high-priority account
 * rows and the rest, and match is called per pair. match resolves each source dimension, fills
 * unmapped dimensions from single-value mappings, checks defaults, and reads amounts by change
 * type. The context custom params "matched", "priority" and "break" carry state between match
 * calls within one data row, and OlapOutput writes the collected result.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.EqualsFilter;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLBalanceDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 总账余额集成
 */
public class GLBalanceIntegrateService extends AbstractIntegrateService {

    /**
     * Shared logger; execute starts its watch once and then logs a timing message after each
     * stage.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLBalanceIntegrateService.class);

    /**
     * Base-entity number to display name, filled by initSrcInfo and used only to label trace
     * details.
     */
    private final Map<String, String> srcNumNameMap = new HashMap<>(16);
    /**
     * Target dimension number to its None member, used when a row carries an assist dimension
     * without a member or lacks it entirely.
     */
    private final Map<String, String> targetDimMemberMap = new HashMap<>(16);
    /**
     * Single-value mapping records grouped by the number of the source dimension in their first
     * entry.
     */
    private Map<String, DynamicObjectCollection> singleMap;
    //源维度-范围-源成员-单值映射id的索引
    private Map<String, Map<String, Map<Object, Set<Long>>>> indexMap = new HashMap<>(16);
    /**
     * Mapped keys of every source dimension in the multi-dimension relation; a mapped row with
     * fewer source items triggers fill-in through single-value mappings.
     */
    private final List<String> allSourceKey = new ArrayList<>();

    //单值成员映射 selector-targetDimNum
    private Map<String, String> singleDimMap;
    //源-维度映射的顺序
    private Map<String, Integer> srcDimIndex;
    //targetDim-最后一个源
    private Map<String, String> lastSrc;
    //源维度缺省数据
    private Map<String, List<String>> srcDefaultMap;
    //分别是资产和往来核算维度
    private Pair<Set<String>, Set<String>> asstAndComassist;
    // 公共维度信息
    private Map<String, String> commonSrcInfo;
    //账户维度优先级最高
    private final Multimap<String, MappedRow> accountHighPriority = ArrayListMultimap.create();
    /**
     * Mapped rows whose account filter hits at least one loaded account but which are not exact
     * account rows with priority 999, kept in group order.
     */
    private final List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();

    /**
     * Custom-param key telling execute whether any mapped row matched the current data row.
     */
    private static final String MATCHED = "matched";
    private static final String ALL = "*";
    private static final String IGNORE = "IGNORE";
    private static final String NONE = "None";
    //srcAccountNotExist
    private static final int srcAccountNotExist_priority = -2;
    /**
     * Change-type numbers ending in this suffix produce two values, one from the matching "local"
     * column and one from the "for" column.
     */
    private static final String ALL_SUFFIX = "all";
    private static final String LOCAL_SUFFIX = "local";
    private static final String FOR_SUFFIX = "for";
    //是否是多本位币体系
    private boolean multiCurrency = false;

    /**
     * Id of the defined currency map; 0 means none.
     */
    private Long currencyMapId = 0L;

    /**
     * When true, indexMap is never built and matchSingleMemMap scans every single-value mapping
     * record of a dimension.
     */
    private boolean isNotUseIndex = false;

    /**
     * Only stores the context and reads the index switch; all mapping data is loaded later in
     * beforeExecute.
     */
    public GLBalanceIntegrateService(IIntegrateContext ctx) {
        super(ctx);
        isNotUseIndex = ConfigServiceHelper.getGlobalBoolParam("IntegrationIsNotUseIndex");
    }

    /**
     * 为方便后续处理，将增减类型的显示名称替换成编码
     */
    private void dealFetchType() {
        // Reduces each ChangeType source number to the part before the first "|" in lower case,
        // e.g. "EndLocal|Closing" becomes "endlocal", so match can use it directly as a row column
        // key; every mapped row is assumed to carry a ChangeType item.
        List<MappedGroup> groups = _ctx.getCombineMappedGroup();
        groups.forEach(g -> g.forEach(row -> {
            MappedSourceItem fetchType = row.getSrcMapped().get("ChangeType");
            String number = fetchType.getNumber().split("\\|")[0].toLowerCase(Locale.ENGLISH);
            fetchType.setNumber(number);
        }));
    }


    /**
     * Match candidates are the context's combined mapped groups, also used by initPriorityList.
     */
    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return _ctx.getCombineMappedGroup();
    }

    /**
     * The currency map is resolved first because initSrcInfo reads multiCurrency and
     * currencyMapId; initSrcInfo must also run before initTargetDimMemberMap, which iterates the
     * singleDimMap it builds.
     */
    @Override
    protected void beforeExecute() {
        currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
        multiCurrency = currencyMapId != 0L;
        super.beforeExecute();
        initSrcInfo();
        initSrcDefaultMap();
        initTargetDimMemberMap();
        initAllSourceKey();
        dealFetchType();
    }

    /**
     * Adds one rule to the base check: a multi-currency scheme needs model parameter CM031
     * enabled, otherwise integration stops with a business exception.
     */
    @Override
    protected void check() {
        super.check();
        if (multiCurrency && !ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "CM031")) {
            throw new KDBizException(ResManager.loadKDString("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据",
                    "GLBalanceIntegrateService_1", "fi-bcm-business", new Object[0]));
        }
    }

    @Override
    public void execute() {

        // Without mapped groups nothing is loaded, matched or output, and beforeExecute is not
        // run.
        if (_ctx.getCombineMappedGroup() == null || _ctx.getCombineMappedGroup().size() == 0) {
            return;
        }

        log.startWatch();

        beforeExecute();

        // Scheme and organisation names label the stage timing messages.
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        log.info(String.format("集成方案[%s]预处理耗时", schemeAndOrg));

        // 加载数据
        IDataSet<IRow> ds = _provider.loadData();

        // 组织、期间、币别为公共信息，单独维护到一起
        initCommonSrcInfo();

        //账户维度排序优先级
        initPriorityList(ds);

        log.info(String.format("集成方案[%s]查询总账数据耗时", schemeAndOrg));
        // 循环匹配记录
        ds.forEach(row -> {
            //标识是否有匹配
            _ctx.putCustomParam(MATCHED, false);
            //匹配到的优先级
            _ctx.putCustomParam("priority", null);

            //账户优先级
            Collection<MappedRow> accountHigh = accountHighPriority.values();
            // Every high-priority account row is tried with no early exit, so one data row can
            // feed several of them.
            if (accountHigh.size() > 0) {
                for (MappedRow maprow : accountHigh) {
                    match(row, maprow);
                }
            }

            //没有匹配到才走常规匹配
            if (!(boolean) _ctx.getCustomParam(MATCHED)) {
                for (MappedRow mrow : notHighPriorityMappedRows) {
                    match(row, mrow);
                    //优先级不一致时跳出循环
                    if(_ctx.getCustomParam("break") != null){
                        _ctx.putCustomParam("break", null);
                        break;
                    }
                }
            }
        });

        log.info(String.format("集成方案[%s]匹配过程耗时", schemeAndOrg));

        // 输出数据
        _output.output();
        log.info(String.format("集成方案[%s]输出耗时", schemeAndOrg));

        // 后置处理
        afterExecute();
    }

    /**
     * Entity and period come from the mapped organisation and period; when the mapped currency is
     * empty a localized label for the comprehensive base currency is stored instead.
     */
    private void initCommonSrcInfo() {
        commonSrcInfo = new HashMap<>();
        commonSrcInfo.put("Entity", _ctx.getMapOrg().p2); // 组织直接取mapOrg
        commonSrcInfo.put("Period", _ctx.getMapPeriod().p2);// 期间取映射期间
        commonSrcInfo.put("Currency", StringUtils.isEmpty(_ctx.getMapCurrency().p2)
                ? ResManager.loadKDString("综合本位币", "GLBalanceIntegrateService_0",
                "fi-bcm-business", new Object[0]) : _ctx.getMapCurrency().p2);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLBalanceDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new OlapOutput(_ctx);
    }

    /**
     * real全行匹配mapped的某一行或多行
     * mappedRow.SrcMappedDimItem和targMappedDimItem匹配，并且增减类型也需要匹配
     *
     * @param realRow
     * @param mappedRow
     */
    @Override
    public void match(IRow realRow, MappedRow mappedRow) {

        // fetch增减类型，这个获取当前行真实记录的增减类型
        String fetchType = null;

        // Walks the mapped row's source items and rejects the data row on the first failing
        // filter; it then fills dimensions the row does not map from single-value mappings, checks
        // source defaults, and finally creates value items from the change-type column(s). assgrp
        // and comassist map a mapped key to a member map holding "number"; a present key with a
        // null value means the row has the dimension but no member.
        Map<String, Map<String, String>> assgrp = (Map) realRow.get("assgrp");
        Map<String, Map<String, String>> comassist = (Map) realRow.get("comassist");
        //是否被忽略，目标成员IGNORE忽略.
        Map<String, Boolean> flagMap = new HashMap<>(3);
        flagMap.put("isIgnore", false);
        //维度成员
        flagMap.put("targetMemberExist", true);

        // 最后实际添加的值项，用于out
        ValueItem valueItem = new ValueItem();
        //维度匹配到的优先级
        int priority = srcAccountNotExist_priority;

        //源-真实匹配到的
        Map<String, String> srcInfo = new HashMap<>(commonSrcInfo);

        // 例：account|comassist2|comassist1
        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {

            String mappedKey = src.getMappedDim().getMappedKey();
            String srcNumber = src.getNumber();
            String value = null;
            String linkValue = null;

            // AccountBookType|Currency|ChangeType|AccountView
            // 取到真实记录相应项的key
            if ("AccountBookType".equalsIgnoreCase(mappedKey)) {
                value = (String) realRow.get("booktype");
                linkValue = value;
            } else if ("Currency".equalsIgnoreCase(mappedKey)) {
                value = (String) realRow.get("currency");
                linkValue = value;
            } else if ("ChangeType".equalsIgnoreCase(mappedKey)) {
                // 源映射记录中的增减类型
                fetchType = src.getNumber();

                // After dealFetchType the number is a row column key; a non-"all" type whose
                // column is absent from the row cannot match, while "all" types are resolved into
                // their local and for columns later.
                if (!fetchType.endsWith(ALL_SUFFIX) && realRow.get(fetchType) == null) {
                    // 增减类型缺失，不匹配
                    return;
                }

                value = fetchType;
                linkValue = value;
            } else if ("AccountView".equals(mappedKey)) {
                // Only the AccountView item sets the match priority, taken from its configured
                // value.
                value = (String) realRow.get("account");
                linkValue = value;
                //科目的优先级
                priority = src.getPriority();
            }
            else {
                //核算维度
                boolean isComassist = mappedKey.equals("comassist1") || mappedKey.equals("comassist2");

                if (isComassist) {

                    // When the row has no entry for this assist key, value stays null, so the
                    // range filter below is skipped and the item passes.
                    if (comassist != null && comassist.containsKey(mappedKey)) {
                        if (comassist.get(mappedKey) == null) {
                            // 这种情况说明该项在当前行不存在，所以此记录无法匹配，除非该项配置映射为ALL
                            if (!ALL.equals(srcNumber)) {
                                return;
                            }
                            // A "*" source accepts a row that carries the dimension without a
                            // member; the trace records None but value stays null.
                            linkValue = NONE;
                        } else {
                            value = comassist.get(mappedKey).get("number");
                            linkValue = value;
                        }
                    }

                } else {
                    if (assgrp != null && assgrp.containsKey(mappedKey)) {
                        if (assgrp.get(mappedKey) == null) {
                            if (!ALL.equals(srcNumber)) {
                                return;
                            }
                            linkValue = NONE;
                        } else {
                            value = assgrp.get(mappedKey).get("number");
                            linkValue = value;
                        }
                    }
                }
            }

            // 验证记录是否满足条件(在源映射成员配置的范围之内)
            if (value != null && !ALL.equals(srcNumber) &&
                    !FilterFactory.getFilter(src, _ctx).isMatched(src, value, _ctx)) {
                // 不满足，这条数据不匹配
                return;
            }

            // srcInfo = mappedKey + linkValue
            srcInfo.put(mappedKey, linkValue);

            // 验证通过后才进行目标维度的计算
            DimMappedRelation.SingleDimRelationPair singlePair = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId());
            // Only source dimensions in a single-dimension relation set a target property in this
            // loop.
            if (singlePair != null) {
                //源维度对应的目标
                String targetDimension = singlePair.getTargetDimItem().getDimItem().getNumber();
                //匹配目标
                String targetMember = mappedRow.getTargMapped().get(targetDimension).getNumber();
                // IGNORE still lets the row match, but its values are dropped before they reach
                // the result.
                if (IGNORE.equalsIgnoreCase(targetMember)) {
                    flagMap.put("isIgnore", true);
                    continue;
                }
                // A "*" target copies the source member, looked up case-insensitively in the
                // model; a missing value or unknown member blocks output, though the raw value is
                // still stored on the item.
                if (ALL.equals(targetMember)) {
                    if (value == null) {
                        flagMap.put("targetMemberExist", false);
                        continue;
                    }
                    //目标取源 value
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDimension, value);
                    if (m == null) {
                        flagMap.put("targetMemberExist", false);
                    }
                    valueItem.setProperty(targetDimension, m == null ? value : m.getNumber());
                } else {
                    //匹配成功后的目标
                    valueItem.setProperty(targetDimension, targetMember);
                }

            }

        }

        //映射行未包含全部源维度时，按单值映射补充
        int allSourceSize = allSourceKey.size();
        // Fill-in runs only when the mapped row has fewer source items than there are source keys
        // in total.
        if (allSourceSize > mappedRow.getSrcMapped().size()) {

            List<String> mappedRowKey = new ArrayList<>(10);

            for(MappedSourceItem src : mappedRow.getSrcMapped().values()){
                mappedRowKey.add(src.getMappedDim().getMappedKey());
            }

            //dimmapsort
            if (isDataTransUseDimMapOrder) {
                // Target dimensions already resolved by an earlier source in this pass; later
                // sources for the same target are skipped.
                Map<String, Boolean> targetFlagMap = new HashMap<>(16);
                //未映射的源
                ArrayList<String> emptySrc = new ArrayList<>(CollectionUtils.disjunction(allSourceKey, mappedRowKey));
                //按维度映射顺序排序
                emptySrc.sort(Comparator.comparingInt(o -> srcDimIndex.getOrDefault(o, 9999)));
                for (String srcDim : emptySrc) {

                    String srcMember = null;
                    String linkValue = null;
                    // targetDimension is null and existTarget false for sources without a
                    // single-value dimension map.
                    String targetDimension = singleDimMap.get(srcDim);
                    boolean existTarget = singleDimMap.containsKey(srcDim);

                    //已有匹配上的直接跳过
                    if (targetFlagMap.getOrDefault(targetDimension, false)) {
                        continue;
                    }

                    if ("Currency".equals(srcDim)) {
                        srcMember = (String) realRow.get("currency");
                        linkValue = srcMember;
                    } else {
                        //核算维度
                        boolean isComassist = srcDim.equals("comassist1") || srcDim.equals("comassist2");
                        if (isComassist) {
                            if (comassist != null && comassist.containsKey(srcDim)) {
                                if (comassist.get(srcDim) != null) {
                                    srcMember = comassist.get(srcDim).get("number");
                                    linkValue = srcMember;
                                } else {
                                    //成员不存在
                                    if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                        //vitem属性值已经存在就不再赋值
                                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                    }
                                    linkValue = NONE;

                                }
                            } else {
                                //表体无此核算维度，按单值映射设置对应的目标值
                                if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                    valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                }
                            }


                        } else {

                            if (assgrp != null && assgrp.containsKey(srcDim)) {
                                if (assgrp.get(srcDim) != null) {
                                    srcMember = assgrp.get(srcDim).get("number");
                                    linkValue = srcMember;
                                } else {
                                    // 分录没有值，写对应的None成员
                                    if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                    }
                                    linkValue = NONE;

                                }
                            } else {
                                //维度在表体不存在
                                if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                    valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                }
                            }
                        }
                    }


                    // With no member value, only a non-empty link value (None) goes to the trace
                    // and no single-value matching happens.
                    if (srcMember == null) {
                        if (!StringUtils.isEmpty(linkValue)) {
                            srcInfo.put(srcDim, linkValue);
                        }
                        continue;
                    }


                    // On failure the row is rejected only when this source is the last one mapped
                    // to the target: with sources A (sequence 1) and B (sequence 2) both mapped to
                    // T, lastSrc of T is B, so A failing lets B try and B failing rejects the row.
                    if (existTarget) {
                        DynamicObjectCollection col = singleMap.get(srcDim);
                        if (matchSingleMemMap(srcMember, srcDim, col, valueItem, targetDimension, flagMap)) {
                            targetFlagMap.put(targetDimension, true);
                        } else {
                            //最后一个源匹配不上 跳过这条记录
                            if (srcDim.equals(lastSrc.get(targetDimension))) {
                                return;
                            }
                        }
                    }

                    srcInfo.put(srcDim, linkValue);
                }
            } else {
                // Unordered mode is stricter: every remaining source with a member value must have
                // single-value mappings, and a failing match rejects the row at once.
                Collection<String> emptySrc = CollectionUtils.disjunction(allSourceKey, mappedRowKey);
                for (String srcDim : emptySrc) {

                    String srcMember = null;
                    String linkValue = null;
                    String targetDimension = singleDimMap.get(srcDim);
                    boolean existTarget = singleDimMap.containsKey(srcDim);

                    if ("Currency".equals(srcDim)) {
                        srcMember = (String) realRow.get("currency");
                        linkValue = srcMember;
                    } else {
                        //核算维度
                        boolean isComassist = srcDim.equals("comassist1") || srcDim.equals("comassist2");
                        if (isComassist) {
                            if (comassist != null && comassist.containsKey(srcDim)) {
                                if (comassist.get(srcDim) != null) {
                                    srcMember = comassist.get(srcDim).get("number");
                                    linkValue = srcMember;
                                } else {
                                    //成员不存在
                                    if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                        //vitem属性值已经存在就不再赋值
                                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                    }
                                    linkValue = NONE;

                                }
                            } else {
                                //表体无此核算维度，按单值映射设置对应的目标值
                                if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                    valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                }
                            }


                        } else {

                            if (assgrp != null && assgrp.containsKey(srcDim)) {
                                if (assgrp.get(srcDim) != null) {
                                    srcMember = assgrp.get(srcDim).get("number");
                                    linkValue = srcMember;
                                } else {
                                    // 分录没有值，写对应的None成员
                                    if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                        valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                    }
                                    linkValue = NONE;

                                }
                            } else {
                                //维度在表体不存在
                                if (existTarget && valueItem.getProperty(targetDimension) == null) {
                                    valueItem.setProperty(targetDimension, targetDimMemberMap.get(targetDimension));
                                }
                            }
                        }
                    }


                    if (srcMember == null) {
                        if (!StringUtils.isEmpty(linkValue)) {
                            srcInfo.put(srcDim, linkValue);
                        }
                        continue;
                    }


                    DynamicObjectCollection col = singleMap.get(srcDim);
                    // A source dimension without any single-value mapping records rejects the row
                    // even when it has no target.
                    if (col == null) {
                        return;
                    }
                    if (existTarget) {
                        if (!matchSingleMemMap(srcMember, srcDim, col, valueItem, targetDimension, flagMap)) {
                            return;
                        }
                    }

                    srcInfo.put(srcDim, linkValue);
                }
            }

        }

        //源维度缺省值校验
        for (Map.Entry<String, List<String>> entry : srcDefaultMap.entrySet()) {
            String key = entry.getKey();
            if (srcInfo.containsKey(key)) {
                continue;
            }
            String srcMember;
            boolean isComassist = key.equals("comassist1") || key.equals("comassist2");
            if (isComassist) {
                if (comassist == null || !comassist.containsKey(key)) {
                    continue;
                }
                if (comassist.get(key) == null) {
                    return;
                }
                srcMember = comassist.get(key).get("number");
            } else {
                if (assgrp == null || !assgrp.containsKey(key)) {
                    continue;
                }
                if (assgrp.get(key) == null) {
                    return;
                }

                srcMember = assgrp.get(key).get("number");

            }
            if (!entry.getValue().contains(srcMember)) {
                return;
            }
            //增加空判断
            if(StringUtils.isNotEmpty(srcMember)){
                srcInfo.put(key, srcMember);

            }
        }

        // Marked as matched before the priority check, so a match rejected for priority still
        // stops the normal-row loop from being entered after the high-priority loop.
        _ctx.putCustomParam(MATCHED, true);
        // Example: the first match stored priority 10; a later mapped row matching with priority 5
        // sets "break" and adds nothing, and execute stops scanning normal rows for this data row.
        if (_ctx.getCustomParam("priority") != null && priority != (int) _ctx.getCustomParam("priority")) {
            //优先级不一致
            _ctx.putCustomParam("break", true);
            return;
        }

        // 匹配成功后赋值优先级
        _ctx.putCustomParam("priority", priority);

        ValueItem newItem = null;

        boolean isNegate = mappedRow.isNegate();

        // fetchType stays null only when the mapped row has no ChangeType item; nothing is added
        // then.
        if (fetchType == null) {
            // 理论上到不了这里
            return;
        }

        // For a type like "endall" two items are produced: "endlocal" in the context currency and
        // "endfor" in "OC"; both columns must exist in the row because the earlier column check
        // skipped "all" types.
        if (fetchType.endsWith(ALL_SUFFIX)) {
            String fetchLocal = fetchType.replace(ALL_SUFFIX, LOCAL_SUFFIX);
            BigDecimal amount = new BigDecimal(realRow.get(fetchLocal).toString());
            valueItem.setValue(isNegate ? amount.negate() : amount);
            valueItem.setProperty("Currency", _ctx.getCurrency().p2);
            // The trace records the real column read, overwritten before each of the two traces.
            srcInfo.put("ChangeType", fetchLocal);
            buildDataTrace(valueItem, isNegate, amount, srcInfo);
            String fetchFor = fetchType.replace(ALL_SUFFIX, FOR_SUFFIX);
            // The second item is built from the first; its value, Currency property and trace are
            // then set anew.
            newItem = new ValueItem(valueItem);
            amount = new BigDecimal(realRow.get(fetchFor).toString());
            newItem.setValue(isNegate ? amount.negate() : amount);
            newItem.setProperty("Currency", "OC");
            srcInfo.put("ChangeType", fetchFor);
            buildDataTrace(newItem, isNegate, amount, srcInfo);

        } else {
            BigDecimal amount = new BigDecimal(realRow.get(fetchType).toString());
            valueItem.setValue(isNegate ? amount.negate() : amount);

            // A single "for" column is original currency "OC"; any other column uses the context
            // currency.
            if (fetchType.endsWith(FOR_SUFFIX)) {
                valueItem.setProperty("Currency", "OC");
            } else {
                valueItem.setProperty("Currency", _ctx.getCurrency().p2);
            }
            buildDataTrace(valueItem, isNegate, amount, srcInfo);

        }

        // Ignored or unresolved targets are dropped here, after matched and priority have already
        // been recorded for this data row.
        if (flagMap.get("isIgnore") || (!flagMap.get("targetMemberExist"))) {
            // 成员被标识为忽略，或者维度成员不存在.
            return;
        }
        // Values accumulate per mapped row, so several data rows matching one mapped row share a
        // single list.
        ValueList vl = _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList());
        vl.addValue(valueItem);

        if (newItem != null) {
            vl.addValue(newItem);
        }

    }

    /**
     * Attaches a one-source trace: m holds the signed item value, while the source item keeps the
     * unsigned amount and the operator; e.g. amount 100 with negate gives m "-100", v "100" and
     * the subtract symbol. Zero amounts and disabled tracing attach nothing.
     */
    private void buildDataTrace(ValueItem item, boolean isNegate, BigDecimal amount, Map<String, String> srcInfo) {

        if (!isOpenTrace || BigDecimal.ZERO.compareTo(amount) == 0) {
            return;
        }

        // 构建详细信息
        String detail = getDataTraceDetail(srcInfo);

        DataTraceFrom dataTraceFrom = new DataTraceFrom();
        String m = item.getValue() instanceof BigDecimal ? ((BigDecimal) item.getValue()).toPlainString() : item.getValue().toString();
        dataTraceFrom.setM(m);
        //+-
        String symbol = isNegate ? ComputeOprtEnum.SUBTRACT.getSymbol() : ComputeOprtEnum.PLUS.getSymbol();
        dataTraceFrom.setSymbol(symbol);

        List<DataTraceFromItem> dfItems = new ArrayList<>();
        dataTraceFrom.setDf(dfItems);

        DataTraceFromItem dfItem = new DataTraceFromItem();
        dfItem.setS(1);
        dfItem.setD(detail);
        dfItem.setV(amount.toPlainString());
        dfItem.setOprt(symbol);
        dfItems.add(dfItem);

        //set
        item.setDataTraceFrom(dataTraceFrom);
    }

    /**
     * Joins non-null trace entries as optional "asst/" or "comassist/" prefix, key, "|", source
     * name, "：", value, separated by "，" with the last separator dropped; e.g. Entity E01 alone
     * yields "Entity|<name>：E01". HashMap order means segment order is not fixed.
     */
    private String getDataTraceDetail(Map<String, String> srcInfo) {

        StringBuilder sb = new StringBuilder();
        srcInfo.forEach((k, v) -> {

            if (v == null) {
                return;
            }

            if (asstAndComassist.p1.contains(k)) {
                sb.append("asst/");
            } else if (asstAndComassist.p2.contains(k)) {
                sb.append("comassist/");
            }

            sb.append(k).append("|").append(srcNumNameMap.get(k)).append("：").append(v);
            sb.append("，");
        });

        if (sb.length() == 0) {
            return sb.toString();
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * srcMember一个维度 匹配这个维度的所有单值映射，取优先级最高的目标成员
     *
     * @param srcMember     维度的真实值
     * @param srcDim        源维度
     * @param singleMapObjs 该源维度的单值映射
     * @param valueItem     结果对象
     * @param targetDim     目标维度
     * @param flagMap       忽略、目标成员存在标识
     * @return 是否匹配到
     */
    private boolean matchSingleMemMap(String srcMember, String srcDim,
        List<DynamicObject> singleMapObjs, ValueItem valueItem, String targetDim, Map<String, Boolean> flagMap) {

        // Tests srcMember against every single-value mapping of srcDim, keeping at most one target
        // per scope priority, and applies the highest; it returns whether any mapping applied.
        boolean matchSingle = false;
        if (singleMapObjs == null) {
            return matchSingle;
        }

        //范围优先级-目标成员
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        //满足添加维度成员条件的id
        Set<Long> idSet = isNotUseIndex? null : getIdSet(srcMember, srcDim);
        for (DynamicObject singleObj : singleMapObjs) {
            //没有需要匹配的 直接跳过
            if (!isNotUseIndex && (idSet == null || !idSet.contains(singleObj.getLong("id")))) {
                continue;
            }
            // All source entries of one record are merged into a single source item under the
            // record's scope.
            int scope = singleObj.getInt("scope");
            MappedSourceItem sourceItem = null;
            //多行合并成一个map rule
            for (DynamicObject srcDyn : singleObj.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }

            int isPriority = 0;

            //按匹配范围确定优先级
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                isPriority = sourceItem != null && ALL.equals(sourceItem.getNumber()) ? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            // The first record reaching a priority wins; later records with the same priority are
            // skipped, so load order decides ties.
            if (tempTargetMap.get(isPriority) != null) {
                continue;
            }

            // An empty member fails as soon as any record reaches this point.
            if (StringUtils.isEmpty(srcMember)) {
                return false;
            }
            // A record without entries or with a "*" source accepts any member; otherwise its
            // scope filter decides.
            if (sourceItem == null || ALL.equals(sourceItem.getNumber()) ||
                FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, srcMember, _ctx)) {
                String targetMemNum = singleObj.getString("targmembnumber");
                if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                    tempTargetMap.put(isPriority, IGNORE);
                    continue;
                }
                // A "*" target copies the member from the model case-insensitively; "" marks it as
                // not found.
                if (ALL.equals(targetMemNum)) {
                    //目标取源成员
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDim, srcMember);
                    if (m != null) {
                        tempTargetMap.put(isPriority, m.getNumber());
                    } else {
                        //目标成员不存在
                        tempTargetMap.put(isPriority, "");
                    }
                } else {
                    tempTargetMap.put(isPriority, targetMemNum);
                }

            }

        }

        //查找优先级最高的 tempTargetMap 如有存在直接赋值
        if (tempTargetMap.size() > 0) {
            // The entry with the largest priority value wins; "" clears targetMemberExist and
            // IGNORE sets isIgnore, but the property is set in both cases.
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            if ("".equals(targetNumber)) {
                //目标未找到
                flagMap.put("targetMemberExist", false);
            } else if (IGNORE.equals(targetNumber)) {
                flagMap.put("isIgnore", true);
            }
            valueItem.setProperty(targetDim, targetNumber);
            matchSingle = true;
        }
        return matchSingle;
    }

    /**
     * Collects candidate mapping ids for a member from indexMap by scope code: "1" exact member
     * plus "*" entries, "2" range keys, "3" "%" patterns, "4" member sets; an unknown dimension
     * yields an empty set, so every record is then skipped.
     */
    private Set<Long> getIdSet(String srcMember, String srcDim) {
        Set<Long> idSet = new HashSet<>();
        Map<String, Map<Object, Set<Long>>> scopeMap = indexMap.get(srcDim);
        if (scopeMap == null) {
            return idSet;
        }
        for (Map.Entry<String, Map<Object, Set<Long>>> mapEntry: scopeMap.entrySet()){
            String key = mapEntry.getKey();
            Map<Object, Set<Long>> value = mapEntry.getValue();
            if("1".equals(key)){
                Set<Long> ids1 = value.get(srcMember);
                if(ids1 != null){
                    idSet.addAll(ids1);
                }
                Set<Long> ids2 = value.get(ALL);
                if(ids2 != null){
                    idSet.addAll(ids2);
                }
            }else if("2".equals(key)){
                for(Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()){
                    boolean isInIndexBetween = checkIsInIndexBetween((String) valueEntry.getKey(), srcMember);
                    if(isInIndexBetween){
                        idSet.addAll(valueEntry.getValue());
                    }
                }
            }else if("3".equals(key)){
                for(Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()){
                    boolean isInIndexLike = checkIsInIndexLike((String) valueEntry.getKey(), srcMember);
                    if(isInIndexLike){
                        idSet.addAll(valueEntry.getValue());
                    }
                }
            }else if("4".equals(key)){
                for(Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()){
                    Set<String> indexSet = (Set<String>) valueEntry.getKey();
                    if(indexSet.contains(srcMember)){
                        idSet.addAll(valueEntry.getValue());
                    }
                }
            }
        }
        return idSet;
    }

    /**
     * Split drops trailing empty parts and a leading "%" gives an empty first part, which every
     * member contains; e.g. "%01" needs only "01".
     */
    private boolean checkIsInIndexLike(String key, String compare) {
        // Each part between "%" must occur in the member, e.g. "10%" matches "1001". It is a
        // coarse prefilter; the real filter still runs in matchSingleMemMap.
        for (String part : key.split("%")) {
            if (!compare.contains(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inclusive range test with the two bounds swapped into order first; comparison is
     * lexicographic on strings, so "1001,1002" accepts "10015" because "1001" <= "10015" <=
     * "1002". The key must contain a comma, as built by addIndexMap.
     */
    private boolean checkIsInIndexBetween(String key, String compare) {
        String[] split = key.split(",");
        String big = split[0];
        String small = split[1];
        if(big.compareTo(small) < 0){
            String temp = small;
            small = big;
            big = temp;
        }
        return big.compareTo(compare) >= 0 && small.compareTo(compare) <= 0;
    }

    /**
     * 根据单值映射的源分录创建源映射项
     *
     * @param srcEntry 子表 包含srcdim、srcmemnumber
     * @param mainscope
     * @return
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        // Builds a source item from one entry's member number, member id, dimension and sequence,
        // using the parent record's scope.
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");

        MappedSourceItem sourceItem = new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq,
            mainscope, false, false);
        return sourceItem;
    }

    /**
     * 获取维度成员本身的映射
     */
    private void initSrcInfo() {
        // Loads base entities of the scheme, then single-type dimension maps in sequence order,
        // recording source-to-target dimension, each source's sequence, and the last source per
        // target. Because maps arrive sorted, a later put wins, so lastSrc holds the
        // highest-sequence source for each target.
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);

        DynamicObject[] baseents = BusinessDataServiceHelper.load("bcm_isbaseentlist", "id,number,name", new QFilter[]{filter});
        Map<Long, String> baseentMap = new HashMap<>(16);
        for (DynamicObject ent : baseents) {
            baseentMap.put(ent.getLong("id"), ent.getString("number"));
            srcNumNameMap.put(ent.getString("number"), ent.getString("name"));
        }
        asstAndComassist = IntegrationUtil.getBaseEntity(_ctx);
        // 获取维度映射，用于构建多维映射关联关系
        DynamicObject[] dimMap = BusinessDataServiceHelper.load("bcm_isdimmap",
                "sequence,mappedtype,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension", new QFilter[]{filter}, "sequence");

        // 根据bcm_isdimmap和bcm_issinglemap的数据，构造维度映射关系和单值映射数据
        singleDimMap = new HashMap<>();
        srcDimIndex = new HashMap<>(16);
        lastSrc = new HashMap<>(16);
        for (DynamicObject dimMapObj : dimMap) {

            //mappedtype 1单项 0多项
            if (dimMapObj.getInt("mappedtype") != 1) {
                continue;
            }
            // Single-type maps are read from their first source and first target entry only.
            long targetId = dimMapObj.getDynamicObjectCollection("isdimmaptargentry").get(0).getLong("tagdimension_id");
            long srcId = dimMapObj.getDynamicObjectCollection("isdimmapsrcentry").get(0).getLong("srcdimension_id");
            String src = baseentMap.get(srcId);
            String target = MemberReader.getDimensionNumById(targetId);

            // In a multi-currency scheme a Currency-to-Currency single map is left out of
            // singleDimMap, so currency is not filled through it.
            if (multiCurrency && "Currency".equals(src) && "Currency".equals(target)) {
                //多本位币体系 currency这种单项映射源不处理
                continue;
            }

            singleDimMap.put(src, target);
            srcDimIndex.put(src, dimMapObj.getInt("sequence"));
            lastSrc.put(target, src);
        }

        //构造singleMap，key为源维度
        filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        DynamicObject[] allSingleMap = BusinessDataServiceHelper.load("bcm_issinglemap",
            "scope,dimmapid,targmembnumber,srcmembnumber,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,"
                + "issinglemapentry.srcmembid,issinglemapentry.seq", new QFilter[]{filter});
        singleMap = new HashMap<>();

        // Records are grouped by their first entry's source dimension; in multi-currency schemes
        // Currency records are kept only from the defined currency map.
        for (DynamicObject e: allSingleMap) {
            Long srcDimId = e.getDynamicObjectCollection("issinglemapentry").get(0).getLong("srcdim");
            String srcDimNum = baseentMap.get(srcDimId);
            if (multiCurrency && "Currency".equals(srcDimNum) && !currencyMapId.equals(e.getLong("dimmapid"))) {
                //过滤非综合本币映射的源里面的本币映射
                continue;
            }

            singleMap.computeIfAbsent(srcDimNum, k -> new DynamicObjectCollection());
            DynamicObjectCollection col = singleMap.get(srcDimNum);
            col.add(e);
            if (!isNotUseIndex) {
                addIndexMap(srcDimNum, e);
            }
        }

    }

    /**
     * Indexes a record id under its source dimension and scope code: "1" by its member number, "2"
     * by "first,second" entry numbers (two entries required), "3" by the first entry's pattern,
     * "4" by the set of entry numbers. Records whose scope is none of these get no entry, so with
     * indexing on getIdSet never returns their ids.
     */
    private void addIndexMap(String srcDimNum, DynamicObject obj) {
        Map<String, Map<Object, Set<Long>>> scopeMap = indexMap.computeIfAbsent(srcDimNum, e -> new HashMap<>());
        String scope = obj.getString("scope");
        if("1".equals(scope)){
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            String srcmembnumber = obj.getString("srcmembnumber");
            Set<Long> isSet = srcMap.computeIfAbsent(srcmembnumber, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        }else if("2".equals(scope)){
            //minmax
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            DynamicObjectCollection issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
            String key = issinglemapentry.get(0).getString("srcmemnumber") + "," +
                issinglemapentry.get(1).getString("srcmemnumber") ;
            Set<Long> isSet = srcMap.computeIfAbsent(key, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        }else if("3".equals(scope)){
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            DynamicObjectCollection issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
            String key = issinglemapentry.get(0).getString("srcmemnumber");
            Set<Long> isSet = srcMap.computeIfAbsent(key, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        }else if("4".equals(scope)){
            Map<Object, Set<Long>> srcMap = scopeMap.computeIfAbsent(scope, e -> new HashMap<>());
            DynamicObjectCollection issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
            Set<String> keySet = new HashSet<>(16);
            for(DynamicObject object : issinglemapentry){
                keySet.add(object.getString("srcmemnumber"));
            }
            // A HashSet used as a key is hashed by content, so records with identical member sets
            // share one id set.
            Set<Long> isSet = srcMap.computeIfAbsent(keySet, e -> new HashSet<>());
            isSet.add(obj.getLong("id"));
        }
    }

    /**
     * 提前计算出none
     */
    private void initTargetDimMemberMap() {
        // Gives each assist source dimension's target its None member: InternalCompany gets
        // "ICNone" and others get the dimension short number plus "None", e.g. short number "XX"
        // gives "XXNone". Only sources reported by getAsstInSingle are covered.
        QFilter filter = new QFilter("model", "=", _ctx.getModel().p1);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber", new QFilter[]{filter});
        Map<String, String> number2Short = new HashMap<>();
        dims.forEach(e -> number2Short.put(e.getString("number"), e.getString("shortnumber")));

        Pair<Set<String>, Set<String>> asstNums = IntegrationUtil.getAsstInSingle(_ctx);

        singleDimMap.forEach((src, target) -> {

            if (asstNums.p1.stream().anyMatch( p -> p.equalsIgnoreCase(src))
                    || asstNums.p2.stream().anyMatch( p -> p.equalsIgnoreCase(src))) {

                if (target.equals("InternalCompany")) {
                    targetDimMemberMap.put(target, "ICNone");
                } else {
                    targetDimMemberMap.put(target, number2Short.get(target) + "None");
                }
            }

        });
    }

    /**
     * Maps each source dimension number to its default member numbers; several default entries for
     * one dimension are appended to one list.
     */
    private void initSrcDefaultMap() {
        srcDefaultMap = new HashMap<>();

        _ctx.getSourceDefaultValsMap().values().forEach(e -> {
            String key = e.getDimItem().getNumber();
            srcDefaultMap.computeIfAbsent(key, k -> new ArrayList<>());
            List<String> members = srcDefaultMap.get(key);
            e.getDefVals().forEach(p -> members.add(p.getNumber()));
        });
    }

    /**
     * 初始化所有源维度项，用于判断mappedRow中维度项是否不足
     */
    private void initAllSourceKey() {
        // Each call appends the mapped keys of all multi-relation source dimensions.
        for (Map.Entry<Long, MappedDimItem> aSource : _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().entrySet()) {
            allSourceKey.add(aSource.getValue().getMappedKey());
        }
    }

    /**
     * step 1.拆分账户维度优先级.
     * step 2.拆分账户维度是否存在.
     *
     * @param dataSet 原始数据
     */
    private void initPriorityList(IDataSet<IRow> dataSet) {
        // Mapped rows whose account source hits no loaded account are dropped from both lists and
        // never matched. Rows with an equals-scope AccountView of priority 999 go to the multimap
        // keyed by account number; all others go to the normal list.
        List<MappedGroup> serviceMappedGroup = getServiceMappedGroup();
        if (null == serviceMappedGroup || serviceMappedGroup.size() == 0) {
            return;
        }
        Set<String> accounts = new HashSet<>(16);
        dataSet.forEach(row -> accounts.add(row.get("account").toString()));
        serviceMappedGroup.forEach(g -> g.forEach(row -> {
            //匹配科目维度
            if (!accountInDataSet(accounts, row)) {
                return;
            }
            //优先级
            boolean accountHigh = false;
            for(MappedSourceItem src : row.getSrcMapped().values()){
                //取等于 优先级最大值
                if ("AccountView".equals(src.getMappedDim().getNumber())
                    && MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(src.getScope())
                    && src.getPriority() == 999) {
                    accountHighPriority.put(src.getNumber(), row);
                    accountHigh = true;
                    break;
                }
            }
            if (!accountHigh) {
                notHighPriorityMappedRows.add(row);
            }
        }));
    }

    /**
     * 验证一条表映射.
     *
     * @param accounts 记录科目
     * @param row      映射行
     * @return 是否存在
     */
    private boolean accountInDataSet(Set<String> accounts, MappedRow row) {
        // "*" matches any data set; equals filters use a set lookup; other filters are tried
        // against each loaded account until one matches. Every mapped row is assumed to carry an
        // AccountView item.
        boolean isMatch = false;
        MappedSourceItem srcAccount = row.getSrcMapped().get("AccountView");
        String srcNumber = srcAccount.getNumber();
        if (ALL.equals(srcNumber)) {
            return true;
        }
        IFilter<String> filter = FilterFactory.getFilter(srcAccount, _ctx);
        if (!(filter instanceof EqualsFilter)) {
            for (String account : accounts) {
                if (FilterFactory.getFilter(srcAccount, _ctx).isMatched(srcAccount, account, _ctx)) {
                    isMatch = true;
                    break;
                }
            }
        } else {
            isMatch = accounts.contains(srcNumber);
        }
        return isMatch;
    }

}
