/*
 * Shared helpers for currency conversion. They look up exchange rates and convert amounts, turn
 * mixed id values into Long sets, read and write conversion status records in bcm_convertstatus,
 * and round amounts to a currency or account scale. convert calls getExchangeRateDetail and then
 * getRate. Both cache their results in ThreadCache under string keys, so repeated lookups with the
 * same inputs in one thread reuse the result. isConvertFinish reads the latest status for one data
 * slice, while updateConvertStatusBatch marks many slices as finished or updated. handleCurrency
 * relies on getCurrencyScale, which prefers an account's scale over the currency's scale.
 */
package kd.fi.bcm.business.convert.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 折算公用类
 */
public class ConvertUtil {

    /**
     * 按汇率模型将原值折算为目标币别金额，无可用汇率时返回0
     */
    public static BigDecimal convert(BaseData baseData, String org, String src, String tgt, String acctNum, String changeNum,
                                     ExchangeEnum typeEnum, ChangewayEnum changeway, BigDecimal oriVal) {
        // A missing or empty rate model, or a null or zero rate, yields zero rather than an
        // exception. The zero check also keeps the divide branch from dividing by zero.
        RateModel rm = getExchangeRateDetail(baseData, org, src, tgt);
        if (rm == null || rm == RateModel.EMPTY_RATE_MODEL) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = getRate(acctNum, changeNum, typeEnum, changeway, rm);
        if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0 ) {
            return BigDecimal.ZERO;
        }
        BigDecimal result;
        // The rate model decides the direction and the precision. With an original value of 100, a
        // rate of 7.1 and precision 2, multiplying gives 710.00, while dividing gives 100 / 7.1 =
        // 14.0845…, which rounds HALF_UP to 14.08.
        if (rm.isMultiply()) {
            result = oriVal.multiply(rate).setScale(rm.getPrecision(), RoundingMode.HALF_UP);
        } else {
            result = oriVal.divide(rate, rm.getPrecision(), RoundingMode.HALF_UP);
        }
        return result;
    }

    public static RateModel getExchangeRateDetail(BaseData baseData, String org, String src, String tgt) {
        // Null or empty base data short-circuits to the empty rate-model sentinel, which convert
        // and checkFromReportAndNoExchange test for by identity.
        if (baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
            return RateModel.EMPTY_RATE_MODEL;
        }
        // The cache key joins the base data's string form with the organization, source and target
        // numbers. The loader resolves the organization's rate schema and then the rate model for
        // that source-to-target currency pair.
        return ThreadCache.get(baseData + org + src + tgt, () -> {
            ModelRate modelRate = ExchangeQueryHelper.getModeRate(baseData);
            RateSchema rateSchema = modelRate.getRateSchemaByOrgNum(org);
            return rateSchema.getRateModelBySrcTgt(src, tgt);
        });
    }

    /**
     * 找到需要的汇率
     */
    public static BigDecimal getRate(String acctNum, String chgTypeNum, ExchangeEnum exc, ChangewayEnum incw, RateModel rm) {
        // Any null argument gives zero, which convert then treats as "no rate".
        if (exc == null || incw == null || rm == null) {
            return BigDecimal.ZERO;
        }
        //期初变动类型按期末取汇率
        if ("BOP".equals(chgTypeNum)) {
            incw = ChangewayEnum.End;
        }
        // incw is reassigned above, so this final copy is what the lambda captures.
        final ChangewayEnum cw = incw;
        // The key includes the rate model's tag, so the same account and change type under
        // different rate models are cached apart.
        return ThreadCache.get(acctNum + chgTypeNum + exc.name() + cw.name() + rm.getTag(), () -> {
            BigDecimal rate = null;
            String msg = exc.getName();
            switch (exc) {
                case TERMINAL:
                    // Period-end, creation and current-period changeways use the period-end rate,
                    // while year-opening adjustments use the beginning-of-year rate. Any other
                    // changeway leaves the rate null, so the named-rate fallback below is tried.
                    if (ChangewayEnum.End == cw || ChangewayEnum.CREATE == cw || ChangewayEnum.THIS == cw) {
                        rate = rm.getPeriodendRate();
                    } else if (ChangewayEnum.EARLYYEARADJUST == cw) {
                        rate = rm.getBeginyearRate();
                        msg = ResManager.loadKDString("年初汇率","ConvertUtil_0","fi-bcm-business",new Object[0]);
                    }
                    break;
                case AVERAGE:
                    // Same changeway split as TERMINAL, but it picks the average and
                    // beginning-of-year average rates.
                    if (ChangewayEnum.End == cw || ChangewayEnum.CREATE == cw || ChangewayEnum.THIS == cw) {
                        rate = rm.getAverageRate();
                    } else if (ChangewayEnum.EARLYYEARADJUST == cw) {
                        rate = rm.getBeginyearAvgRate();
                        msg = ResManager.loadKDString("年初平均汇率","ConvertUtil_3","fi-bcm-business",new Object[0]);
                    }
                    break;
                case CUSTOM:
                    if (ChangewayEnum.EARLYYEARADJUST == cw) {
                        rate = rm.getBeginyearUfRate();
                        msg = ResManager.loadKDString("年初自定义汇率","ConvertUtil_4","fi-bcm-business",new Object[0]);

                    } else {
                        rate = rm.getUserdefineRate();
                    }
                    break;
                // ONE is fixed at 1 for every changeway, so the amount stays the same apart from
                // rounding to the model's precision.
                case ONE:
                    rate = BigDecimal.ONE;
                    break;
            }
            // When the switch found no rate, the rate model is asked for a rate stored under the
            // enum's name. This serves user-defined rate types that have no dedicated branch.
            Object userdefinedN = rm.getRateByNumber(exc.name());
            if (rate == null && Objects.nonNull(userdefinedN)) {//自定义汇率
                rate = rm.getRateByNumber(exc.name());
            }
            // Both a missing rate and a zero rate raise CvtExchangeException. The message names
            // the account, the change type and the rate label, which defaults to the enum's
            // display name and is replaced for the beginning-of-year variants.
            if (rate == null || rate.compareTo(BCMConstant.Zero) == 0) {
                throw new CvtExchangeException(String.format(ResManager.loadKDString("科目[%1$s],变动类型[%2$s]设置的[%3$s]不存在，请先在汇率管理中维护对应汇率。",
                        "ConvertUtil_11","fi-bcm-business",new Object[0]), acctNum, chgTypeNum, msg));
            }
            return rate;
        });
    }

    public static String[] copyArr(String[] src) {
        // A shallow copy of the array, so the String elements are shared; a null source throws
        // NullPointerException.
        String[] copy = new String[src.length];
        System.arraycopy(src, 0, copy, 0, src.length);
        return copy;
    }

    public static Long convertObjToLong(Object obj) {
        // null maps to 0, a String is parsed, and any other type is cast. That means a non-numeric
        // string throws NumberFormatException, and a non-Long number such as an Integer throws
        // ClassCastException.
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof String) {
            return Long.valueOf((String) obj);
        } else {
            return (Long) obj;
        }

    }

    public static Set<Long> convertListToLong(Collection<String> list) {
        // Results go into a set, so duplicate strings collapse into one id; each string must be
        // numeric.
        Set<Long> result = new HashSet(list.size());
        for (String s : list) {
            result.add(Long.valueOf(s));
        }
        return result;
    }

    public static Set<Long> convertObjsToLongs(Collection<Object> list) {
        Set<Long> result = new HashSet(list.size());
        for (Object s : list) {
            // Null entries become 0 through convertObjToLong.
            result.add(convertObjToLong(s));
        }
        return result;
    }

    public static Set<Long> convertArrayToLong(Object[] array) {
        Set<Long> result = new HashSet(array.length);
        for (Object s : array) {
            // Null entries and entries whose text is empty are skipped here, unlike
            // convertObjsToLongs, which maps null to 0.
            if (s != null && StringUtils.isNotEmpty(s.toString())) {
                result.add(convertObjToLong(s));
            }
        }
        return result;
    }

    public static Long convertStrToLong(String str) {
        if (str == null) {
            // null maps to 0, otherwise the string is parsed.
            return 0l;
        }
        return Long.valueOf(str);
    }

    public static Set<Long> convertObjsToLongArray(Collection<String> list) {
        Set<Long> result = new HashSet(list.size());
        for (Object s : list) {
            result.add(convertObjToLong(s));
        }
        return result;
    }

    public static Set<String> convertLongListToStringList(Object[] list) {
        Set<String> result = new HashSet(list.length);
        for (Object s : list) {
            // String concatenation turns a null entry into "null".
            result.add("" + s);
        }
        return result;
    }

    /**
     * 查询是否折算完毕
     */
    public static boolean isConvertFinish(String model, String scene, String year,
                                          String period, String entity, String currency, String process, String cvtCurrency) {
        QFBuilder qf = new QFBuilder();
        // Each member number is resolved to its id within the model, while the entity is matched
        // on the orgwithparent number as given. A number that is not found fails when getId is
        // called on the lookup result.
        qf.add("model", "=", MemberReader.findModelIdByNum(model));
        qf.add("scene", "=", MemberReader.findScenaMemberByNum(model, scene).getId());
        qf.add("year", "=", MemberReader.findFyMemberByNum(model, year).getId());
        qf.add("period", "=", MemberReader.findPeriodMemberByNum(model, period).getId());
        qf.add("currency", "=", MemberReader.findCurrencyMemberByNum(model, currency).getId());
        qf.add("process", "=", MemberReader.findProcessMemberByNum(model, process).getId());
        qf.add("orgwithparent", "=", entity);
        qf.add("cvtcurrency", "=", MemberReader.findCurrencyMemberByNum(model, cvtCurrency).getId());
        DynamicObjectCollection collections = QueryServiceHelper.query("bcm_convertstatus",
                "id,status", qf.toArray(),
                "modifytime desc");
        // Rows arrive newest first by modify time, so index 0 is the status that counts.
        if (collections.size() > 0) {
            DynamicObject status = collections.get(0);
            //处理脏数据
            if (collections.size() > 1) {
                int count = collections.size();
                Set<Long> deleteIds = new HashSet<>(count);
                for (int i = 1; i < count; i++) {
                    deleteIds.add(collections.get(i).getLong("id"));
                }
                QFilter qFilter = new QFilter("id", "in", deleteIds);
                DeleteServiceHelper.delete("bcm_convertstatus", qFilter.toArray());
            }
            // No record at all counts as not finished.
            return status.getInt("status") == ConvertStatusEnum.FINISH.getIndex();
        }
        return false;
    }

    /**
     * 批量更新折算状态：传入折算币别时置为已折算（不存在则新增），否则将已有记录置为已更新
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows, String cvtCurrency) {
        // A non-null conversion currency selects the FINISH branch, which can also insert records;
        // null selects the UPDATED branch, which only touches existing records.
        boolean isCvt = cvtCurrency != null;
        Map<String, Set<Long>> filters = new HashMap<>();
        Set<String> orgNumberSet = new HashSet<>(16);
        // Member ids are gathered per dimension across all rows. Entity numbers are kept aside
        // because status records store the organization as the orgwithparent number.
        for (Map<String, String> row : rows) {
            for (Map.Entry<String, String> entry : row.entrySet()) {
                Set<Long> members = filters.computeIfAbsent(entry.getKey(), k -> new HashSet<>());
                IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, entry.getKey(), entry.getValue());
                members.add(node.getId());
                if (PresetConstant.ENTITY_DIM.equals(entry.getKey())) {
                    orgNumberSet.add(entry.getValue());
                }
            }
        }
        Long modelId = MemberReader.findModelIdByNum(cube);
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        if (!orgNumberSet.isEmpty()) {
            qf.add("orgwithparent", "in", orgNumberSet);
        }
        // The scene dimension maps to the "scene" field, and the entity dimension is skipped
        // because orgwithparent already filters it. Other dimension keys are used as field names
        // unchanged. Filtering each dimension separately can load records for combinations that no
        // row holds; the exact-match map below filters those out.
        for (Map.Entry<String, Set<Long>> entry : filters.entrySet()) {
            String field = entry.getKey();
            if (PresetConstant.SCENE_DIM.equals(field)) {
                field = "scene";
            } else if (PresetConstant.ENTITY_DIM.equals(field)) {
                continue;
            }
            if (!entry.getValue().isEmpty()) {
                qf.add(field, "in", entry.getValue());
            }
        }
        if (isCvt) {
            qf.add("cvtcurrency", "=", MemberReader.findCurrencyMemberByNum(cube, cvtCurrency).getId());
        }
        List<DynamicObject> listToUpdate = new ArrayList<>(10);
        List<DynamicObject> listToAdd = new ArrayList<>(10);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_convertstatus",
                "scene.id, scene.number, year.id, year.number, period.id, period.number, entity.id, entity.number, orgwithparent,currency.id, currency.number, process.id, process.number, cvtcurrency.id, cvtcurrency.number, status, modifier, modifytime",
                qf.toArray());
        // Existing records are keyed by a six-dimension number map. A caller row matches only if
        // it has exactly these keys with the same numbers, so a row with an extra or missing
        // dimension key finds no match.
        Multimap<Map<String, String>, DynamicObject> existMap = HashMultimap.create();
        for (DynamicObject dyn : dos) {
            Map<String, String> row = new HashMap<>();
            row.put(PresetConstant.SCENE_DIM, dyn.getString("scene.number"));
            row.put(PresetConstant.FY_DIM, dyn.getString("year.number"));
            row.put(PresetConstant.PERIOD_DIM, dyn.getString("period.number"));
            row.put(PresetConstant.ENTITY_DIM, dyn.getString("orgwithparent"));
            row.put(PresetConstant.CURRENCY_DIM, dyn.getString("currency.number"));
            row.put(PresetConstant.PROCESS_DIM, dyn.getString("process.number"));
            existMap.put(row, dyn);
        }
        if (isCvt) {
            for (Map<String, String> row : rows) {
                // Rows already in the target currency need no conversion and are skipped.
                if (Objects.equals(row.get(PresetConstant.CURRENCY_DIM), cvtCurrency)) {
                    continue;
                }
                // Matching records are marked finished. A row with no match gets a new record with
                // a fresh global id, with every dimension resolved from the row's numbers.
                Collection<DynamicObject> existDyn = existMap.get(row);
                if (!existDyn.isEmpty()) {
                    for (DynamicObject dynamicObject : existDyn) {
                        dynamicObject.set("status", ConvertStatusEnum.FINISH.getIndex());
                        dynamicObject.set("modifier", RequestContext.get().getUserId());
                        dynamicObject.set("modifytime", TimeServiceHelper.now());
                        listToUpdate.add(dynamicObject);
                    }
                } else {
                    DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_convertstatus");
                    info.set("id", GlobalIdUtil.genGlobalLongId());
                    info.set("model", modelId);
                    info.set("scene", MemberReader.findScenaMemberByNum(cube, row.get(PresetConstant.SCENE_DIM)).getId());
                    info.set("year", MemberReader.findFyMemberByNum(cube, row.get(PresetConstant.FY_DIM)).getId());
                    info.set("period", MemberReader.findPeriodMemberByNum(cube, row.get(PresetConstant.PERIOD_DIM)).getId());
                    info.set("currency", MemberReader.findCurrencyMemberByNum(cube, row.get(PresetConstant.CURRENCY_DIM)).getId());
                    info.set("cvtcurrency", MemberReader.findCurrencyMemberByNum(cube, cvtCurrency).getId());
                    info.set("entity", MemberReader.findEntityMemberByNum(cube,  row.get(PresetConstant.ENTITY_DIM)).getId());
                    info.set("process", MemberReader.findProcessMemberByNum(cube, row.get(PresetConstant.PROCESS_DIM)).getId());
                    info.set("orgwithparent", row.get(PresetConstant.ENTITY_DIM));
                    info.set("status", ConvertStatusEnum.FINISH.getIndex());
                    info.set("modifier", RequestContext.get().getUserId());
                    info.set("modifytime", TimeServiceHelper.now());
                    listToAdd.add(info);
                }

            }
        } else {
            for (Map<String, String> row : rows) {
                //输入公式不需要按币别过滤数据
                if (row.get(PresetConstant.CURRENCY_DIM) == null) {
                    continue;
                }
                Collection<DynamicObject> existDyn = existMap.get(row);
                // Existing records for the slice are marked updated; rows with no record are
                // ignored rather than created.
                if (!existDyn.isEmpty()) {
                    for (DynamicObject dynamicObject : existDyn) {
                        dynamicObject.set("status", ConvertStatusEnum.UPDATED.getIndex());
                        dynamicObject.set("modifier", RequestContext.get().getUserId());
                        dynamicObject.set("modifytime", TimeServiceHelper.now());
                        listToUpdate.add(dynamicObject);
                    }
                }
            }
        }
        // Updates and inserts are saved in two separate calls, each only when its list is not
        // empty.
        if (listToUpdate.size() > 0) {
            SaveServiceHelper.update(listToUpdate.toArray(new DynamicObject[0]));
        }
        if (listToAdd.size() > 0) {
            SaveServiceHelper.save(listToAdd.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 校验来源于报表的成员是否配置的汇率模型
     */
    public static boolean checkFromReportAndNoExchange(ExecuteContext executeContext) {
        // The context's model, scenario, year and period build the base data used to read the
        // organization's rate schema.
        BaseData baseData = new BaseData(executeContext.getModel().getId(), executeContext.getScenario(), executeContext.getFy(), executeContext.getPeriod());
        RateSchema exchangeRate = ExchangeQueryHelper.getRateSchemaByOrg(baseData, SimpleVo.newOne(executeContext.getOrg()));
        List<Pair<Long, String>> paths = executeContext.getNowPaths();
        // The first two entries of the current path give the source and target currency numbers,
        // so the path must hold at least two entries.
        RateModel rm = exchangeRate.getRateModelBySrcTgt(paths.get(0).p2, paths.get(1).p2);
        //未配置为非必须
        if (rm == RateModel.EMPTY_RATE_MODEL) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static void handleCurrency(String cubeNumber, DynamicObject[] rows, Set<String> handleCols) {
        // Null or empty rows or columns make this a no-op.
        if (rows == null || rows.length == 0 || handleCols == null || handleCols.isEmpty()) {
            return;
        }
        for (DynamicObject row : rows) {
            String account = row.getString("account");
            String currency = row.getString("currency");
            String scene = row.getString("scenario");
            // The scale is computed per row because account, currency and scenario can differ from
            // row to row.
            Integer scale = getCurrencyScale(cubeNumber, scene, currency, account);
            handleCols.forEach(v-> {
                BigDecimal data = row.getBigDecimal(v);
                // Null and zero values are left as they are, and values are rounded only when the
                // scale is 15 or less.
                if (Objects.nonNull(data) && BigDecimal.ZERO.compareTo(data) != 0) {
                    if (scale <= 15) {
                        row.set(v, CurrencyScaleHandler.handleByScaleEnum(data, scale));
                    }
                }
            } );
        }
    }

    public static Integer getCurrencyScale(String cubeNumber, String scenarioMember,  String currencyMember, String accountMember) {
        // With no account, the scale comes from the scenario, currency and cube.
        if (StringUtils.isEmpty(accountMember)) {
            return CurrencyScaleHandler.getCurrencyScale(scenarioMember, currencyMember, cubeNumber);
        }
        Long modelId = MemberReader.findModelIdByNum(cubeNumber);
        // An account-specific scale for the model takes precedence. Accounts without an entry fall
        // back to the same currency scale as the no-account case.
        Map<String, Integer> accountMap = CurrencyScaleHandler.getAccountScale(modelId);
        if (accountMap.get(accountMember) != null) {
            return accountMap.get(accountMember);
        } else {
            return CurrencyScaleHandler.getCurrencyScale(scenarioMember, currencyMember, cubeNumber);
        }
    }
}
