package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The number of decimals amounts are kept with: an account's own precision when it has one, else
 * the precision of the amount's currency, else 2.
 */
public class CurrencyScaleHandler {

    /**
     * Decimals of an amount whose account and currency set none.
     */
    public static final int DEFAULT_SCALE = 2;

    private CurrencyScaleHandler() {
    }

    /**
     * The precision of the currency member in the model (the scenario does not change it).
     */
    public static Integer getCurrencyScale(String scenarioMember, String currencyMember, String cubeNumber) {
        // scenarioMember is not used. The precision depends only on the model and the currency.
        Long modelId = MemberReader.findModelIdByNum(cubeNumber);
        // A currency unknown to the model, or without a precision, gives DEFAULT_SCALE.
        return getCurrencyScales(modelId).getOrDefault(currencyMember, DEFAULT_SCALE);
    }

    private static Map<String, Integer> getCurrencyScales(Long modelId) {
        // Read once per model into ThreadCache. The key prefix keeps currency and account maps of
        // each model apart.
        return ThreadCache.get("CurrencyScaleHandler.currency|" + modelId, () -> precisions("bcm_currencymembertree", modelId));
    }

    /**
     * Accounts of the model that set their own precision, by number.
     */
    public static Map<String, Integer> getAccountScale(Long modelId) {
        return ThreadCache.get("CurrencyScaleHandler.account|" + modelId, () -> precisions("bcm_accountmembertree", modelId));
    }

    private static Map<String, Integer> precisions(String entity, Long modelId) {
        Map<String, Integer> result = new HashMap<>(16);
        // Members with no precision are left out, so a missing key means "fall back".
        for (DynamicObject member : QueryServiceHelper.query(entity, "number,precision",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("precision", "is not null", null)})) {
            // If two members share a number, the later row wins.
            result.put(member.getString("number"), member.getInt("precision"));
        }
        return result;
    }

    /**
     * The decimals of an amount of the account in the currency: the account's precision when set,
     * else the currency's.
     */
    public static Integer getNewCurrencyScale(Long modelId, String scenarioNumber, String currencyNumber, String accountNumber) {
        // A null account skips the account lookup and goes straight to the currency.
        Integer accountScale = accountNumber == null ? null : getAccountScale(modelId).get(accountNumber);
        if (accountScale != null) {
            return accountScale;
        }
        return getCurrencyScales(modelId).getOrDefault(currencyNumber, DEFAULT_SCALE);
    }

    /**
     * Boxes the id and gives the same answer as the Long overload.
     */
    public static Integer getNewCurrencyScale(long modelId, String scenarioNumber, String currencyNumber, String accountNumber) {
        return getNewCurrencyScale(Long.valueOf(modelId), scenarioNumber, currencyNumber, accountNumber);
    }

    /**
     * The amount rounded half up to the decimals; null stays null.
     */
    public static BigDecimal handleByScaleEnum(BigDecimal value, Integer scale) {
        if (value == null || scale == null) {
            return value;
        }
        // E.g. 2.345 at scale 2 gives 2.35, and -2.345 gives -2.35. Scale -1 turns 125 into
        // 1.3E+2.
        return value.setScale(scale, RoundingMode.HALF_UP);
    }
}
