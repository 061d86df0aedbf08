/*
 * Rewrites formula parameters before calculation by registering callbacks on an ICalContext, and
 * applies per-organisation template formulas and lock states to a sheet. The callbacks fill
 * missing dimensions from the cell's own members, replace the placeholder currencies DC and EC
 * with the entity's concrete currency, and turn CurrentYear, LastYear, CurrentPeriod and
 * LastPeriod into real members. fixVFormulaHandle registers a formula handle and then a
 * default-parameter handle through fixCurYearAndPeriodHandle. When model switch CM056 is on, the
 * formula handle also registers a period handle that fixYearAndPeriod calls last, fed by a
 * per-formula map and a scenario/period cache captured in the closures. The template part reads
 * stored cell formulas and locks, sets them on cells, and writes them back into compressed base64
 * spreadsheet JSON.
 */
package kd.fi.bcm.spread.datacollect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.XGetColSum;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.PeriodFormula;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description 关于cal入口处的特殊处理
 */
public class SpecialCalLogic {

    /**
     * Positions in a RefFormula parameter list where the entity and the currency are read by the
     * default-parameter handle; the literal 4 removed there is the same slot as CURRENCY_INDEX.
     */
    public static final Integer ENTITY_INDEX=0;
    public static final Integer CURRENCY_INDEX=4;

    private static final WatchLogger log= BcmLogFactory.getWatchLogInstance(SpecialCalLogic.class);

    /**
     * 处理上期和同期的特殊逻辑
     *
     * @param dimNumMap      处理模型下维度的特殊逻辑
     * @param dim2Number     处理维度成员实例下的特殊逻辑
     */
    public static void fixVFormulaHandle(final ICalContext ctx, final Map<String, String> dimNumMap, final Map<String, String> dim2Number) {
        // Cache of scenario × period to last-year exchange period, shared by every formula this
        // context handles, so each pair is looked up in configuration once.
        HashBasedTable<String, String, String> exchangePeriod = HashBasedTable.create();
        // Keyed by formula UUID: p1 says the formula named a period, p2 says its year is LastYear.
        // The V branch writes an entry and dealPeriodBy056 removes it.
        final Map<String, Pair<Boolean,Boolean>> periodAndYear4V = new HashMap<>(16);
        Long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        // Read once per call, so every formula handled by this context uses the same switch value.
        boolean cm056 = ConfigServiceHelper.getBoolParam(modelId,"CM056");
        ctx.setFormulaHandle(f -> {
            if ((f instanceof ExcRateFormula)) {
                // Short numbers are lowercased and kept in parameter order, so indexOf on this
                // list gives the position of that parameter in the formula's list.
                List<String> exixtnumber = new ArrayList<>();
                Map<String, String> formulaDimNumber = new HashMap<>(10);
                for (ParamItem item : f.getParamList()) {
                    String[] splitArr = VFormula.splitDimAndMemb(item.toString());
                    exixtnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
                    formulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
                }
                // With no currency parameter, the cell's raw currency is appended as a parameter.
                // The map records DC instead when that currency is null, EC, PC or DC, so the next
                // block replaces the appended parameter with the entity's own currency. Example:
                // cell currency EC gives a parameter ending in ".EC", and the map says DC.
                if (!exixtnumber.contains(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
                    String cellCurrency = dim2Number.get(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH));
                    f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + cellCurrency));
                    formulaDimNumber.put(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH), cellCurrency == null || Arrays.asList("EC", "PC", "DC").contains(cellCurrency) ? "DC" : cellCurrency);
                    exixtnumber.add(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH));
                }

                String currencyShortNumber = DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH);
                // When no currency was given, the map was filled with the cell's concrete currency
                // above ("DC" if the cell has none or only EC, PC or DC), so this branch resolves
                // the default currency for the cell's entity only when that currency is "DC".
                if (formulaDimNumber.get(currencyShortNumber).equals("DC")) {
                    // The cell's entity number is turned into an id through getOrgid, which throws
                    // KDBizException when no member matches. TransMemberUtil then returns the
                    // currency for that entity and process as p2.
                    long orgid = getOrgid(ctx, dim2Number.get(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH)));
                    Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgid, dim2Number.get(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH)), "DC", 0L, 0L);
                    // The currency entry is always present here, because the block above adds one
                    // when it is missing. Removing by the exixtnumber index works only because
                    // that list mirrors the parameter order.
                    f.getParamList().remove(exixtnumber.indexOf(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH)));
                    f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + msg.p2));
                }
            } else if (f instanceof VFormula) {
                List<String> existnumber = new ArrayList<>();
                Map<String, String> formulaDimNumber = new HashMap<>(10);
                try {
                    // A single comma-packed parameter is split first, so the loop below sees each
                    // dimension as its own parameter.
                    convetVFormula(f);
                    for (ParamItem item : f.getParamList()) {
                        String[] splitArr = VFormula.splitDimAndMemb(item.toString());
                        existnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
                        formulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
                    }
                } catch (Exception e) {
                    //原公式上期和同期参数错误
                    f.setException(new InvalidParamException(ResManager.loadKDString("参数格式错误。", "SpecialcalLogic_1", "fi-bcm-business", new Object[0])));
                    log.error(e);
                    return;
                }
                // isLastYear comes from the formula's own year parameter. When the formula has
                // none, it comes from the model-level map, which is keyed by the unlowercased
                // short number.
                boolean isWithPeriod = existnumber.contains(DimTypesEnum.PERIOD.getShortNumber().toLowerCase(Locale.ENGLISH)) ? true
                        : false;
                String yearDimShortNum = DimTypesEnum.YEAR.getShortNumber();
                int yearIndex = existnumber.indexOf(yearDimShortNum.toLowerCase(Locale.ENGLISH));
                boolean isLastYear  = false;
                if (yearIndex != -1) {
                    isLastYear = "LastYear".equalsIgnoreCase(formulaDimNumber.get(yearDimShortNum.toLowerCase(Locale.ENGLISH))) ? true : false;
                } else {
                    isLastYear = "LastYear".equalsIgnoreCase(dimNumMap.get(yearDimShortNum)) ? true : false;
                }
                // Recorded before any defaults are appended. A period added later from the cell
                // does not count as "with period".
                periodAndYear4V.put(f.getUUID(), new Pair<>(isWithPeriod, isLastYear));
                // Processes IRpt and CS are mapped to EIRpt. The parameter is removed at its index
                // and re-appended at the end, and existnumber is changed the same way, so the two
                // lists stay aligned.
                List<String> oldProcess = Arrays.asList("IRpt", "CS");
                String processShortNum = DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH);
                if(oldProcess.contains(formulaDimNumber.get(processShortNum))){
                    int index = existnumber.indexOf(processShortNum);
                    f.getParamList().remove(index);
                    f.getParamList().add(new ParamItem(DimTypesEnum.PROCESS.getShortNumber() + "." + "EIRpt"));
                    existnumber.remove(index);
                    existnumber.add(processShortNum);
                }
                // dimNumMap maps a short number to a dimension number. Each dimension the formula
                // lacks, and for which the cell has a member, gets "short.member" appended.
                // Example: key K with value "Scenario", where the cell map holds "scenario" →
                // "Actual", appends "K.Actual".
                dimNumMap.forEach((key, value) -> {
                    if (!existnumber.contains(key.toLowerCase(Locale.ENGLISH)) && dim2Number.get(value.toLowerCase(Locale.ENGLISH)) != null) {
                        f.getParamList().add(new ParamItem(key + "." + dim2Number.get(value.toLowerCase(Locale.ENGLISH))));
                        existnumber.add(key.toLowerCase(Locale.ENGLISH));
                        formulaDimNumber.put(key.toLowerCase(Locale.ENGLISH), dim2Number.get(value.toLowerCase(Locale.ENGLISH)));
                    }

                });
                // Set again on every V formula, replacing the previous handle. Each one closes
                // over the same cache and UUID map, so the last registration behaves like the
                // others.
                if(cm056){
                    ctx.setVFormulaPeriodHandle(formula -> {
                        dealPeriodBy056(modelId,formula,exchangePeriod,periodAndYear4V);
                        return;
                    });
                }

                return;
            } else if (f instanceof RefFormula) {
                ((RefFormula) f).setDim2MemMap(Maps.newHashMap(dim2Number));
            } else if ((f instanceof ExternalFormula) && f.getName().toLowerCase(Locale.ENGLISH).startsWith("acct")) {
                // The formula is passed on as it is; dealAccountForAcct repeats the acct check
                // itself.
                dealAccountForAcct(ctx, f);
            } else if(f instanceof PeriodFormula){
                ((PeriodFormula) f).setCellMonth(dim2Number.get("period"));
                ((PeriodFormula) f).setRptMonth(ctx.getPeriod());
            }else if (f instanceof XGetColSum) {
                ((XGetColSum) f).setDimNumMap(dim2Number);
            }
        });
        // dealPeriodBy056 acts only on formulas this formula handle has recorded. A formula it
        // never saw finds no entry and is left unchanged.
        fixCurYearAndPeriodHandle(ctx);
    }

    /**
     * 056开关打开时，对未指定期间且取上年的V函数，将期间替换为上年对应的转换期间
     */
    private static void dealPeriodBy056(long modelId, IFormula f, HashBasedTable<String, String, String> exchangePeriod, Map<String, Pair<Boolean, Boolean>> periodAndYear4V) {
        // The entry is removed, so each formula is converted at most once. Nothing is done when
        // there is no entry, when the original formula named a period, or when the year is not
        // LastYear.
        Pair<Boolean, Boolean> periodAndYear = periodAndYear4V.remove(f.getUUID());
        if (periodAndYear == null || periodAndYear.p1 || !periodAndYear.p2) {
            return;
        }
        String periodNum = "";
        String sceneNum = "";
        // By this point fixYearAndPeriod has appended the resolved period. It is read and removed
        // here, and the scenario member is kept as the lookup key.
        ParamList paramList = f.getParamList();
        for(int i=0;i<paramList.size();i++){
            ParamItem item = paramList.get(i);
            String[] splitArr = VFormula.splitDimAndMemb(item.toString());
            if( DimTypesEnum.PERIOD.getShortNumber().equalsIgnoreCase(splitArr[0])){
                periodNum = splitArr[1];
                paramList.remove(item);
            }else if( DimTypesEnum.SCENARIO.getShortNumber().equalsIgnoreCase(splitArr[0])){
                sceneNum = splitArr[1];
            }
        }
        // The period stays as it is when configuration has no exchange period for this scenario
        // and period.
        String exchangePeriodForLastYear = periodNum;
        // A cached entry is used when present. Otherwise configuration is queried once and its
        // answer stored for the next formula with the same pair.
        if (exchangePeriod.contains(sceneNum, periodNum)) {
            String exchangePeriodNum = exchangePeriod.get(sceneNum, periodNum);
            if (StringUtils.isNotEmpty(exchangePeriodNum)) {
                exchangePeriodForLastYear = exchangePeriodNum;
            }
        } else {
            String exchangePeriodNum = ConfigServiceHelper.getExchangePeriodForLastYear(modelId, sceneNum, periodNum);
            if (StringUtils.isNotEmpty(exchangePeriodNum)) {
                exchangePeriodForLastYear = exchangePeriodNum;
            }
            exchangePeriod.put(sceneNum, periodNum, exchangePeriodNum);
        }
        // The converted period goes back at the end of the list, after the scenario and other
        // parameters.
        f.getParamList().add(new ParamItem(DimTypesEnum.PERIOD.getShortNumber() + "." + exchangePeriodForLastYear));

    }

    /**
     * Vformula，v函数支持v（scenario。actual，entity。c，accountbooktype。a）
     */
    public static void convetVFormula(IFormula f){
        // Acts only on a list with exactly one parameter that contains a comma. The first piece
        // replaces slot 0 and the rest are appended in order. Example:
        // "scenario.actual,entity.c,accountbooktype.a" becomes three parameters. A piece that is
        // empty between commas, or has no dot, sets an InvalidParamException and stops.
        ParamList paramList = f.getParamList();
        //单个参数内以逗号分隔多个维度成员时，拆分为多个参数
        if (paramList !=null && paramList.size() ==1){
            String dims2mem = getParam(f,"",0);
            if(dims2mem.indexOf(",")!=-1 ){
                List<String> dim2MemList = Lists.newArrayList(dims2mem.split(","));
                for(int i=0;i<dim2MemList.size();i++){
                    String param = dim2MemList.get(i);
                    if(StringUtils.isEmpty(param) ||param.indexOf('.')==-1){
                        f.setException(new InvalidParamException(
                                String.format(ResManager.loadKDString("非法参数[%s]", "VCalculate_1", "fi-bcm-business", new Object[0]), dims2mem)));
                        return ;
                    }
                    if(i==0){
                        paramList.remove(i);
                        paramList.add(i,new ParamItem(param));
                    }else{
                        paramList.add(new ParamItem(param));
                    }
                }
            }
        }
    }

    /**
     * Parameter 0 is the organisation and parameter 1 the account book type. When the type is
     * empty, it is filled from the organisation's entity record: the formula's organisation if
     * given, otherwise the context's.
     */
    public static void dealAccountForAcct(ICalContext ctx, IFormula f) {
        if ((f instanceof ExternalFormula) && f.getName().toLowerCase(Locale.ENGLISH).startsWith("acct")) {
            String accountBooksType = getParam(f,"",1);
            String formulaOrg = getParam(f,"",0);
            boolean hasEntity = StringUtils.isNotEmpty(formulaOrg);
            String orgStr = hasEntity ? formulaOrg : ctx.getOrg();
            if (StringUtils.isEmpty(accountBooksType)) {
                // Cached in ThreadCache per organisation number, so repeated acct formulas on one
                // thread query the entity only once.
                String accountTypeStr = (String)ThreadCache.get("accountBookType" + orgStr, () -> {
                    Long orgId = hasEntity ? MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgStr).getId() : ctx.getOrgId();
                    return getAccountBookType(orgId);
                });
                // An empty lookup leaves the formula's parameters as they were.
                if (StringUtils.isNotEmpty(accountTypeStr)) {
                    f.getParamList().remove(1);
                    f.getParamList().add(1,new ParamItem(new StringExpr(accountTypeStr)));
                }
            }
        }
    }

    /**
     * Follows entitypart to accounttype to its number on the entity tree record. It returns an
     * empty string when the record or either link is missing.
     */
    private static String getAccountBookType(Long orgId) {
        DynamicObject entity = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "entitypart, entitypart.accounttype", (new QFilter("id", "=", orgId)).toArray());
        String accountTypeStr = "";
        if (entity == null) {
            return accountTypeStr;
        } else {
            Object entitypart = entity.get("entitypart");
            if (entitypart != null) {
                Object accountType = ((DynamicObject)entitypart).get("accounttype");
                if (accountType != null) {
                    accountTypeStr = ((DynamicObject)accountType).getString("number");
                }
            }
            return accountTypeStr;
        }
    }


    /**
     * 处理属性函数
     * (1) 处理数据币别。
     * (2) 增加所属组织参数，默认是当前单元格所属组织
     * (3) 数据表单单元格属性（列属性和行属性），所需要的获取属性前四个维度和属性成员
     * (4) SC获取记录数公式，增加默认年，期间，币别取值
     */
    public static void fixGetAttrFormulaHandle(ICalContext ctx, SpreadManager spreadManager, Map<String, String> dim2Number) {
        // 维度的短编码-编码
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(ctx.getCubeNumber());
        // Inverse map from dimension number to short number. Collectors.toMap throws
        // IllegalStateException if two short numbers share one dimension number.
        Map<String, String> number2shortNum = dimensionShortNumber2NumberMap.entrySet().stream().collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));
        // Resolved once per registration, so every GetJLEntry formula in this context shares the
        // same default organisation.
        String orgNum = getNotLeafOrgNum(ctx, spreadManager);
        // Both fixers run for every formula, and each returns at once for types it does not
        // handle.
        ctx.setFormulaHandle(f -> {
            fixGetAttrFormula(ctx, spreadManager, dim2Number, dimensionShortNumber2NumberMap, f);
            fixGetJLEntryFormula(spreadManager, dim2Number, dimensionShortNumber2NumberMap, number2shortNum, orgNum, f);
        });
    }

    /**
     * (4) SC 获取记录数公式，增加默认年，期间，币别取值
     */
    private static void fixGetJLEntryFormula(SpreadManager spreadManager, Map<String, String> dim2Number,
                                             Map<String, String> dimensionShortNumber2NumberMap, Map<String, String> number2shortNum, String orgNum, IFormula f) {
        if (!(f instanceof GetJLEntryFormula)) {
            return;
        }
        ParamList paramList = f.getParamList();
        // An empty organisation parameter is replaced with the default non-leaf organisation,
        // which may itself be an empty string.
        String firstParam = getParam(f,"",0);
        // 组织参数为空时使用默认组织
        if (StringUtils.isEmpty(firstParam)) {
            paramList.set(0, new ParamItem(orgNum));
        }
        // The third parameter is a comma list of dimension-member pairs. Each pair is split on "@"
        // first, then ".", then "|". Example: "A@1001" and "A.1001" both give {A: 1001}.
        String thirdParam = getParam(f,"",2);
        Boolean flag = Boolean.valueOf(false);
        String[] splitDim = thirdParam.split(",");
        Cell cell = null;
        List<List<Cell>> table = spreadManager.getBook().getSheet(0).getTable();
        Map<String, String> dim2memMap = new HashMap<>(10);
        for (int i = 0; i < splitDim.length; i++) {
            String dim2memParam = splitDim[i];
            Map<String, String> dim2num = splitDimAndNum(dim2memParam, "@");
            if (dim2num.size() == 0) {
                dim2num = splitDimAndNum(dim2memParam, ".");
                if (dim2num.size() == 0) {
                    dim2num = splitDimAndNum(dim2memParam, "|");
                }
            }
            dim2memMap.putAll(dim2num);
            // 处理使用|的情况：科目|C8 条件
            if (!splitDim[i].contains("|")) {
                continue;
            }
            // A "short|ref" pair names a cell. The cell is found on sheet 0 by the parsed row and
            // column, and the pair is rewritten to "short.member" using that cell's member for the
            // matching dimension. Parse errors are logged and leave the pair unchanged.
            String[] dim2Ref = dim2memParam.split("\\|");
            if (dim2Ref.length != 2) {
                continue;
            }
            String ref = dim2Ref[1];
            String dimShortNum = dim2Ref[0];
            String dimNum = dimensionShortNumber2NumberMap.get(dimShortNum);
            if (StringUtils.isEmpty(dimNum)) {
                continue;
            }
            try {
                Expression parse = ExcelFormulaPaserHelper.parse(ref);
                if (parse instanceof ReferenceExpr) {
                    ReferenceExpr refExp = (ReferenceExpr) parse;
                    List<Cell> cols = table.get(refExp.getRow());
                    if (CollectionUtils.isNotEmpty(cols)) {
                        cell = cols.get(refExp.getCol());
                    }
                    if (cell != null) {
                        Object userObject = cell.getUserObject("KEY_DIM_FLAG");
                        if (userObject instanceof List) {
                            List<DimMember> dimMemberList = (List<DimMember>) userObject;
                            for (DimMember dimMember : dimMemberList) {
                                if (dimNum.equals(dimMember.getDimension().getNumber())) {
                                    // 维度简码.成员编码
                                    String join = String.join(".", new String[]{dimShortNum, dimMember.getNumber()});
                                    splitDim[i] = join;
                                    flag = Boolean.valueOf(true);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
        // 公式参数中已有的维度优先，单元格维度只补充参数中没有的维度
        List<String> dim2memList = Arrays.stream(splitDim).collect(Collectors.toList());
        for (Map.Entry<String, String> dim2Mem : dim2Number.entrySet()) {
            if (!dim2memMap.containsKey(number2shortNum.get(dim2Mem.getKey()))) {
                dim2memList.add(String.join(".", number2shortNum.get(dim2Mem.getKey()), dim2Mem.getValue()));
                flag = Boolean.valueOf(true);
            }
        }
        // The parameter is rewritten only when a reference was resolved or a cell dimension was
        // added, and it is set as a string literal.
        if (flag.booleanValue()) {
            String newThirdParam = String.join(",", dim2memList);
            // 重设参数
            paramList.set(2, new ParamItem(new StringExpr(newThirdParam)));
        }
    }

    /**
     * 查找当前组织（有可能是页维度、过滤维度，默认当前单元格所属组织）
     */
    private static String getNotLeafOrgNum(ICalContext ctx, SpreadManager spreadManager) {
        // The filter domain's organisation takes precedence over the page domain's. clearLeafOrg
        // then keeps it only when it is a non-leaf member.
        String orgNum = getEntityFilterDomainNumOrPage(spreadManager);
        return clearLeafOrg(ctx, orgNum);
    }

    /**
     * 不为叶子组织
     */
    private static String clearLeafOrg(ICalContext ctx, String orgNum) {
        //查orgnum是否是非叶子结点
        if (StringUtils.isNotEmpty(orgNum)) {
            // An organisation that cannot be found, or is a leaf, becomes an empty string.
            IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgNum);
            orgNum = IDNumberTreeNode.NotFoundTreeNode != entity && !entity.isLeaf() ? orgNum : "";
        }
        return orgNum;
    }

    /**
     * 查找属性函数handle, 增加所属组织参数
     */
    private static void fixGetAttrFormula(ICalContext ctx, SpreadManager spreadManager, Map<String, String> dim2Number, Map<String, String> dimensionShortNumber2NumberMap, IFormula f) {
        if (!(f instanceof GetDimAttrFormula)) {
            return;
        }
        // DC is replaced in the caller's map itself, so later formulas sharing this map already
        // see the concrete currency. If resolution fails, the exception is set on the formula and
        // nothing more is done for it.
        if ("DC".equals(dim2Number.get(DimTypesEnum.CURRENCY.getNumber()))) {
            try {
                long orgid = getOrgid(ctx, dim2Number.get(DimTypesEnum.ENTITY.getNumber()));
                Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgid, dim2Number.get(DimTypesEnum.PROCESS.getNumber()), "DC", 0L, 0L);
                dim2Number.put(DimTypesEnum.CURRENCY.getNumber(), msg.p2);
            } catch (Exception e) {
                f.setException(e);
                return;
            }
        }
        ((GetDimAttrFormula) f).setDim2MemMap(Maps.newHashMap(dim2Number));
        // 判断参加是否是单元格引用型
        if (((GetDimAttrFormula) f).getParamList().get(0).getParam() instanceof ReferenceExpr) {
            String colrow = "";
            Point cellpoint = ExcelUtils.pos2Point(getParam(f,colrow,0));
            Cell cell = null;
            List<List<Cell>> table = spreadManager.getBook().getSheet(0).getTable();
            List<Cell> cols = table.get(cellpoint.y);
            if (CollectionUtils.isEmpty(cols)) {
                return;
            }
            cell = cols.get(cellpoint.x);
            if (cell == null) {
                return;
            }
            Object userObject = cell.getUserObject("KEY_DIM_FLAG");
            if (userObject == null) {
                return;
            }
            List<DimMember> dimMemberList = (List<DimMember>) userObject;
            if (dimMemberList.size() != 1) {
                return;
            }
            // 找到维度的短编码
            Map<String, String> map = Maps.newHashMap();
            DimMember dimMember = dimMemberList.get(0);
            String dimNum = dimMember.getDimension().getNumber();
            // The short number is matched without regard to case. If none matches, the map has no
            // dimNum entry.
            for (Map.Entry<String, String> entry : dimensionShortNumber2NumberMap.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(dimNum)) {
                    map.put("dimNum", entry.getKey());
                    break;
                }
            }
            map.put("dimMemNum", dimMember.getNumber());
            String name = dimMember.getName();
            String simpleName = dimMember.getSimpleName();
            // 名称或简称为空时，从数据库查询
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(simpleName)) {
                String entityNumberByDim = MemberReader.getEntityNumberByDim(ctx.getCubeNumber(), dimNum);
                QFilter qFilter = new QFilter("model.number", "=", ctx.getCubeNumber());
                qFilter.and("number", "=", dimMember.getNumber());
                qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index); // 排除共享成员
                DynamicObjectCollection dy = QueryServiceHelper.query(entityNumberByDim, "name, simplename", qFilter.toArray());
                if (dy.size() > 0) {
                    name = dy.get(0).getString("name");
                    simpleName = dy.get(0).getString("simplename");
                }
            }
            map.put("dimMemName", name);
            map.put("simplename", simpleName);
            ((GetDimAttrFormula) f).setColRowDim(map);
        }
    }

    /**
     * A filter-domain organisation wins. The page domain is consulted only when the filter gives
     * an empty number.
     */
    private static String getEntityFilterDomainNumOrPage(SpreadManager spreadManager) {
        // 从过滤维度里取默认组织
        List<IDimension> dimensions = spreadManager.getFilter().getFilterDomain().getDimensions();
        String orgNum = getEntityNumByDims(dimensions);
        if (StringUtils.isEmpty(orgNum)) {
            // 从页维度取默认组织
            List<IDimension> pageDims = spreadManager.getFilter().getPageDomain().getDimensions();
            orgNum = getEntityNumByDims(pageDims);
        }
        return orgNum;
    }

    /**
     * Returns the first member of the first entity dimension found. The result is an empty string
     * when there is no entity dimension or that member is null.
     */
    private static String getEntityNumByDims(List<IDimension> dimensions) {
        String orgNum = "";
        for (IDimension dimension : dimensions) {
            if (!DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(dimension.getNumber())) {
                continue;
            }
            // 找到组织维度了
            IDimMember iDimMember = dimension.getMembers().get(0); // 默认用户选一个成员
            if (iDimMember != null) {
                orgNum = iDimMember.getNumber();
            }
            break;
        }
        return orgNum;
    }

    /**
     * BM字典维护的维度，分隔方式从@改成点分隔 exam: 维度简码.成员编码
     *
     * @param dim2memParam BM字典数据维护维度范本附加维度信息，以逗号分隔
     * @param reg          分隔方式，兼容@分隔
     */
    private static Map<String, String> splitDimAndNum(String dim2memParam, String reg) {
        // Splits at the first occurrence only. Example: "A.B.C" with "." gives {A: "B.C"}. The map
        // is empty when the separator does not occur.
        Map<String, String> dim2MemMap = new HashMap<>(1);
        if (dim2memParam.contains(reg)) {
            int first = dim2memParam.indexOf(reg);
            String dim = dim2memParam.substring(0, first);
            String member = dim2memParam.substring(first + 1);
            dim2MemMap.put(dim, member);
            return dim2MemMap;
        }
        return dim2MemMap;
    }

    /**
     * 序时簿的Vformula，以及看cs公式，参数都没有期间年
     * act表达式、cs表达式、v函数支持上期和同期的配置，最好也支持默认年/期间
     */
    private static void fixCurYearAndPeriodHandle(ICalContext ctx) {
        // 追加默认参数
        ctx.setDefaultParamHandle(f -> {
            // Exchange-rate formulas only get their year and period keywords resolved.
            if ((f instanceof ExcRateFormula)) {
                fixYearAndPeriod(f, ctx);
            } else if (f instanceof VFormula) {
                List<String> existnumber = new ArrayList<>(16);
                Map<String, String> famulaDimNumber = new HashMap<>(10);

                try {
                    for (ParamItem item : f.getParamList()) {
                        String[] splitArr = VFormula.splitDimAndMemb(item.toString());
                        existnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
                        famulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
                    }
                } catch (Exception e) {
                    f.setException( e);
                    log.error(e);
                    return;
                }

                String processShortNum = DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH);
                String currencyShowNumber = DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH);
                // A currency of EC or DC is resolved through the formula's own entity and process.
                // The process may be absent, in which case null is passed. The concrete currency
                // is appended after the old one is removed.
                if (existnumber.contains(currencyShowNumber)) {
                    int index = existnumber.indexOf(currencyShowNumber);
                    String currencyNumber = famulaDimNumber.get(currencyShowNumber);
                    if (("EC".equals(currencyNumber) || "DC".equals(currencyNumber))) {
                        String orgnum = famulaDimNumber.get(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH));
                        String process = famulaDimNumber.get(processShortNum);
                        if (orgnum != null) { // 没有组织维度时不处理币别
                            try {
                                long orgId = getOrgid(ctx, orgnum);
                                Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgId, process, currencyNumber, 0L, 0L);

                                f.getParamList().remove(index);
                                f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + msg.p2));
                            } catch (Exception e) {
                                f.setException( e);
                                return;
                            }
                        }
                    }
                }
                // Year and period are resolved after the currency swap, and this also triggers the
                // CM056 period handle.
                fixYearAndPeriod(f, ctx);
            } else if (f instanceof RefFormula) { // AG.FY20.C7.ActNum.SYS[PERIOD=LastPeriod].RI1.F0.RT0.BAL
                // 币别判断
                String curNum = ctx.getCurrency();
                // The currency comes from slot 4 when it is filled, otherwise from the context.
                // The entity comes from slot 0, otherwise from the cell map that the formula
                // handle attached.
                curNum = getParam(f,curNum,CURRENCY_INDEX);
                Map<String, String> dim2Number = ((RefFormula) f).getDim2MemMap();
                String orgnum = dim2Number.get(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH));
                orgnum = getParam(f,orgnum,ENTITY_INDEX);
                if (("EC".equals(curNum) || "DC".equals(curNum))) {
                    String processNum = dim2Number.get(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH));
                    // Resolution needs both an organisation and a process. A failure is stored on
                    // the formula and the currency in slot 4 stays as written.
                    if (orgnum != null && processNum != null) {
                        try {
                            long orgid = getOrgid(ctx, orgnum);
                            Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgid, processNum, curNum, 0L, 0L);
                            f.getParamList().remove(4);
                            f.getParamList().add(CURRENCY_INDEX,new ParamItem(new StringExpr(msg.p2)));
                        } catch (Exception e) {
                            f.setException(e); // 这个错误可以忽略
                        }

                    }
                }
            }
        });
    }

    /**
     * A number containing "_" is treated as a full number. Otherwise the context property
     * orgpnumber is prefixed with "_". If that is not found, the plain number is tried. Example:
     * "C1" with prefix "P" tries "P_C1", then "C1". Id 0 or -1 throws KDBizException.
     */
    private static long getOrgid(ICalContext ctx, String orgnum) {
        String longorgnum = "";
        String orgpnumber = (String) ctx.getProperty("orgpnumber");
        if (orgnum.contains("_")) {
            longorgnum = orgnum;
        } else if (StringUtils.isNotEmpty(orgpnumber)) {
            longorgnum = orgpnumber + "_" + orgnum;
        }
        IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), longorgnum);
        if (IDNumberTreeNode.NotFoundTreeNode.equals(entityMemberByNum)) {
            // 尝试使用短编码进行匹配
            entityMemberByNum = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgnum);
        }
        Long id = entityMemberByNum.getId();
        if (id == 0 || id == -1) {
            // 还是不行抛对外异常。
            throw new KDBizException(String.format(ResManager.loadKDString("组织编码不存在：%s", "SpecialcalLogic_2", "fi-bcm-business", new Object[0]), orgnum));
        }
        return id;
    }

    /**
     * 取参数，不为空值取
     *
     * @param paramNum 参数的值
     * @param index    参数位
     */
    public static String getParam(IFormula f, String paramNum, int index) {
        ParamItem paramItem = f.getParamList().get(index);
        if (paramItem == null || StringUtils.isEmpty(paramItem.toString())) {
            return paramNum;
        }
        if (paramItem.getParam() instanceof StringExpr) {
            paramNum = ((StringExpr) paramItem.getParam()).getValue();
        } else {
            paramNum = paramItem.getParam().toString();
        }
        return paramNum;
    }

    /**
     * 处理上期和同期默认年，默认期间问题
     */
    private static void fixYearAndPeriod(IFormula f, ICalContext ctx) {
        // Year and period parameters are stripped, and i-- keeps the index on the element that
        // moved into the removed slot. CurrentYear and CurrentPeriod take the context values.
        // LastYear uses the previous year, and the method returns at once when there is none.
        String yearmem = "";
        String preiodmem = "";
        for (int i = 0; i < f.getParamList().size(); i++) {
            ParamItem item = f.getParamList().get(i);
            String[] splitArr = VFormula.splitDimAndMemb(item.toString());
            if (DimTypesEnum.YEAR.getShortNumber().equalsIgnoreCase(splitArr[0])) {
                yearmem = splitArr[1];
                f.getParamList().remove(item);
                i--;
            } else if (DimTypesEnum.PERIOD.getShortNumber().equalsIgnoreCase(splitArr[0])) {
                preiodmem = splitArr[1];
                f.getParamList().remove(item);
                i--;
            }
        }
        // 参数已移除了年，期间参数，需要重新增加到参数列表上
        if (StringUtils.isNotEmpty(yearmem)) {
            if ("CurrentYear".equals(yearmem)) {
                yearmem = ctx.getYear();
            } else if ("LastYear".equals(yearmem)) {
                Optional<String> year = PeriodUtils.getLastYear(ctx.getCubeNumber(), ctx.getYear());
                if (!year.isPresent()) {
                    return;
                }
                yearmem = year.get();
            }
        }
        if (StringUtils.isNotEmpty(preiodmem)) {
            if ("CurrentPeriod".equals(preiodmem)) {
                preiodmem = ctx.getPeriod();
            } else if ("LastPeriod".equals(preiodmem)) {
                // 需要当前的年
                String curfy = StringUtils.isEmpty(yearmem) ? ctx.getYear() : yearmem;
                String[] yearandperiod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), curfy, ctx.getPeriod(), true);
                if (yearandperiod[0] == null) {
                    return;
                }
                yearmem = yearandperiod[0];
                preiodmem = yearandperiod[1];
            }

        }
        // Year is appended before period, both at the end of the list.
        if (StringUtils.isNotEmpty(yearmem)) {
            f.getParamList().add(new ParamItem("" + DimTypesEnum.YEAR.getShortNumber() + "." + yearmem + ""));
        }
        if (StringUtils.isNotEmpty(preiodmem)) {
            f.getParamList().add(new ParamItem("" + DimTypesEnum.PERIOD.getShortNumber() + "." + preiodmem + ""));
        }

        // 056开关下的期间转换
        if (ctx.getVFormulaPeriodHandle() != null) {
            ctx.getVFormulaPeriodHandle().handle(f);
        }

    }

    /**
     * The map is looked up by template id and organisation number joined with "||", and its keys
     * are lowercased. Currency EC becomes the entity's currency. A missing key returns an empty
     * map.
     */
    public static Map<String, String> getDim2NumberLowCase(DataCollectModel dataCollectModel, long tid, String orgNum) {
        Map<String, String> map = new HashMap<>();
        String key = tid + "||" + orgNum;
        if (dataCollectModel.getIdMaps().containsKey(key)) {
            Map<String, String> m = (Map<String, String>) dataCollectModel.getIdMaps().get(key);
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (DimTypesEnum.CURRENCY.getNumber().equals(e.getKey())&&"EC".equals(e.getValue())){
                    map.put(e.getKey().toLowerCase(Locale.ENGLISH), MemberReader.findEntityMemberByNum(dataCollectModel.getModelDy(), orgNum).getCurrency());
                }else {
                    map.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
                }
            }
        }
        return map;
    }

    /**
     * The map is keyed by template id alone, and the organisation is used only to resolve EC. Keys
     * are lowercased and a missing id returns an empty map.
     */
    public static Map<String, String> getDim2NumberLowCase(OrgDCContext ctx, long tid, String orgNum) {
        Map<String, String> map = new HashMap<>();
        if (ctx.getComMemMaps().containsKey(tid)) {
            Map<String, String> m = ctx.getComMemMaps().get(tid);
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (DimTypesEnum.CURRENCY.getNumber().equals(e.getKey())&&"EC".equals(e.getValue())){
                    map.put(e.getKey().toLowerCase(Locale.ENGLISH), MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNum).getCurrency());
                }else {
                    map.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
                }
            }
        }
        return map;
    }

    /**
     * specialCalLogic 静态方法，抽取执行公式，替换单元格
     * 按单元格的行列成员编码匹配公式
     */
    public static void replaceOrgFormula(Collection<AbstractFormula> allformulas, Sheet sheet) {
        // Formulas without row/col members are skipped. When two formulas share a key, the later
        // one wins.
        Map<String, String> formula = new HashMap<>(16);
        allformulas.forEach(f -> {
            if (f.getRowcolMemNum().length > 0) {
                formula.put(getKey(f), f.getFormulaStr());
            }
        });
        // Only multidimensional data cells are matched. Their key joins the cell's member numbers
        // with "|" in order, the same way getKey does for formulas.
        sheet.iteratorCells(c -> {
            if (c.isMdDataDomain()) {
                String key = getKey(c);
                if (formula.containsKey(key)) {
                    c.setFormula(formula.get(key));
                }
            }
        });
    }

    /**
     * 加载组织在我的模板中设置的单元格公式和锁定状态
     *
     * @param isWithParent 是否获取上级组织的参数
     * @return 被替换了公式或锁定状态的单元格
     */
    public static List<Cell> loadMyTemplateFormulasAndLocks(SpreadManager sm, long modelId, long templateId, long orgId,
                                                            boolean isWithParent) {
        List<Cell> cells = new ArrayList<>(16);
        Sheet sheet = sm.getBook().getSheet(0);
        // A sheet whose highest cell id is -1 has no ids to match, so nothing is loaded.
        if (sheet.getMaxCellId().intValue() == -1) {
            return cells;
        }
        IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);

        Boolean self = false;
        // When the config JSON sets self to true, parent organisations are never consulted, even
        // if isWithParent is true.
        DynamicObject configInfo = getConfigInfo(modelId, "isSupportNewMytemplate");
        if (configInfo != null) {
            String extParamJson = configInfo.getString("json");
            if (StringUtils.isNotEmpty(extParamJson)) {
                JSONObject extParam = JSONObjectUtil.parseObjectOrder(extParamJson);
                self = Boolean.TRUE.equals(extParam.getBoolean("self"));
            }
        }

        Map<Integer, Object> orgCellFormulas = getOrgCellFormulasAndLocks(numberTreeNode, modelId, templateId, true,
                isWithParent && !self);
        Map<Integer, Object> orgCellLocks = getOrgCellFormulasAndLocks(numberTreeNode, modelId, templateId, false,
                isWithParent && !self);
        if (orgCellFormulas.isEmpty() && orgCellLocks.isEmpty()) {
            return cells;
        }

        // replace cell info
        sheet.iteratorCells(cell -> {
            // Cells with id -1 are never matched. A cell enters the returned list once, even when
            // both its formula and its lock changed.
            Integer cellId = cell.getCellId();
            if (cellId.intValue() != -1) {
                boolean isExit = false;
                if (orgCellFormulas.get(cellId) != null) {
                    cell.setFormula(orgCellFormulas.get(cellId).toString());
                    isExit = true;
                }
                if (orgCellLocks.get(cellId) != null) {
                    cell.setLock((boolean) orgCellLocks.get(cellId));
                    isExit = true;
                }
                if (isExit) {
                    cells.add(cell);
                }

            }
        });

        return cells;
    }

    /**
     * 将单元格的公式和锁定状态写回表格json
     *
     * @param cells     属于当前组织的cell list
     * @param json      base64 string
     * @return 压缩后的base64串
     */
    public static String dealSpreadJson(List<Cell> cells, String sheetname, String json) {
        // The spreadsheet JSON is uncompressed and the data table for the named sheet is edited in
        // place inside obj, which is then recompressed.
        String ssjson = JsonSerializerUtil.uncompress(json);
        JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
        JSONObject dataTable = DataAndJsonTranslator.getDataTable(obj, sheetname);
        // replace json info
        FormulaChecker formulaChecker = new FormulaChecker();
        for (Cell c : cells) {
            // A cell is skipped when it has a formula that FormulaChecker does not count as plain
            // Excel and it carries no locked flag. Every other cell is written.
            if (c.hasFormula() && !formulaChecker.checkIsOnlyExcel(c.getFormula())&&  c.getUserObject("locked")==null) {
                continue;
            }
            JSONObject rowObject = (JSONObject) dataTable.get(c.getRow() + "");
            if (rowObject == null) {
                rowObject = new JSONObject();
                dataTable.put(c.getRow() + "", rowObject);
            }

            JSONObject cell = (JSONObject) rowObject.get(c.getCol() + "");
            if (cell == null) {
                cell = new JSONObject();
                rowObject.put(c.getCol() + "", cell);
            }

            // An empty formula removes the stored formula. In both cases value is set to 0.
            if (c.getFormula() != null) {
                if (org.apache.commons.lang3.StringUtils.isEmpty(c.getFormula())) {
                    cell.remove("formula");
                } else {
                    cell.put("formula", c.getFormula());
                }
                cell.put("value", 0);// 实体没有value，不缓存，置0
            }

            if (c.getUserObject("locked") != null) {
                cell.put("locked", c.isLock());
            }
        }

        // json 再全部提取为base64
        Base64.Encoder encode = Base64.getEncoder();
        // The JSON is gzipped, base64 encoded and prefixed with "base64".
        byte[] bb = encode.encode(GZIPUtils.compress(obj.toJSONString()));
        String bbs = new String(bb);
        return "base64" + bbs;

    }

    /**
     * 从实体中读取模板公式或锁定状态
     */
    private static Map<Integer, Object> getOrgCellFormulasAndLocks(IDNumberTreeNode numberTreeNode,
                                                                   long modelId, long templateId, boolean isFormula, boolean isNeedParent) {
        // With parents, the long number split on "!" gives the organisation chain, and every level
        // is queried at once. Without parents, only this organisation's own number is used.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        List<String> orgList = new ArrayList<>(16);
        if (isNeedParent) {
            // 查询上级组织
            String[] split = numberTreeNode.getLongNumber().split("!");
            orgList.addAll(Arrays.asList(split));
            qFilter.and("orgnumber", "in", orgList);
        } else {
            // 查询本组织
            qFilter.and("orgnumber", "=", numberTreeNode.getNumber());
        }

        String selecctPros = "";
        String entityName = "";
        if (isFormula) {
            selecctPros = "cell,formula,orgnumber";
            entityName = "bcm_cellformula";
        } else {
            selecctPros = "cell,lockstatus,orgnumber";
            entityName = "bcm_mytemplate_celllock";
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selecctPros,
                qFilter.toArray());

        // An empty query result yields an empty map, and the caller then skips that kind of
        // change.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(dynamicObjects)) {
            return new HashMap<Integer, Object>(16);
        }

        // 循环封装数据
        Map<Integer, Object> result = new HashMap<>(dynamicObjects.size());
        // Caches resolved entity properties for this call, so each field's property is looked up
        // once.
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        if (isNeedParent) {
            // 按组织分组，按长编码顺序覆盖，下级组织的设置优先
            String finalEntityName = entityName;
            Map<String, List<DynamicObject>> orgCellFormula = dynamicObjects.stream()
                    .collect(Collectors.groupingBy(e -> e.getString(
                                    TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "orgnumber", e)),
                            Collectors.toList()));

            for (String org : orgList) {
                if (orgCellFormula.get(org) == null || orgCellFormula.get(org).isEmpty()) {
                    continue;
                }

                for (DynamicObject dy : orgCellFormula.get(org)) {
                    // For the same cell id, a later put overwrites an earlier one, which is how
                    // the chain order decides which organisation wins.
                    result.put(dy.getInt(TemplateUtil.getDTProperty(form2key2DTProps, entityName, "cell", dy)),
                            isFormula ? dy.getString(
                                            TemplateUtil.getDTProperty(form2key2DTProps, entityName, "formula", dy))
                                    : dy.getBoolean(
                                            TemplateUtil.getDTProperty(form2key2DTProps, entityName, "lockstatus", dy)));
                }
            }
        } else {
            String finalEntityName = entityName;
            // Without parents there is one organisation, so each row maps its cell id to a formula
            // string or lock boolean.
            dynamicObjects.forEach(e -> result.put(
                    e.getInt(TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "cell", e)),
                    isFormula ? e.getString(
                                    TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "formula", e))
                            : e.getBoolean(
                                    TemplateUtil.getDTProperty(form2key2DTProps, finalEntityName, "lockstatus", e))));
        }
        return result;
    }

    private static String getKey(AbstractFormula formula) {
        // Must join the same way as the Cell overload, or replaceOrgFormula finds no matches.
        return Joiner.on("|").join(formula.getRowcolMemNum());
    }

    private static String getKey(Cell cell) {
        List<String> mems = new ArrayList<>(10);
        cell.getMemberFromUserObject().forEach(m -> mems.add(m.getNumber()));
        return Joiner.on("|").join(mems);
    }

    public static DynamicObject getConfigInfo(Long modelId, String number) {
        // Returns the single settings row for this model and number. Callers check for null before
        // reading its json.
        QFilter qFilter = new QFilter("model", "=", modelId).and("number", "=", number);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_configsetting", "id, number, config, json", qFilter.toArray());
        return dynamicObject;
    }

}
