package kd.fi.bcm.business.dimension.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 科目成员: the members of other dimensions an account may go with (the account's dimension value
 * entries: dimension, member and the range taken from it).
 */
public class AccountMemberUtil {

    private AccountMemberUtil() {
    }

    /** The members (by id) of each dimension the account restricts; empty when it restricts none. */
    public static Map<String, Set<Long>> getAccountDimValMapWithGlobalCache(Long accountId, long modelId) {
        // Cached per model and account. Changes to the account's entries are not seen until this
        // cache entry is cleared.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("AccountMemberUtil_dimval_" + modelId + "_" + accountId, () -> {
            Map<String, Set<Long>> map = new HashMap<>(8);
            for (DynamicObject row : QueryServiceHelper.query("bcm_accountmembertree",
                    "dimvalentry.dimension.number dimnum,dimvalentry.dimension.membermodel entity,dimvalentry.dimmember mid,dimvalentry.scope scope",
                    new QFilter[] {new QFilter("id", QCP.equals, accountId)})) {
                String dimNum = row.getString("dimnum");
                // Entries without a dimension number or with member 0 are skipped, so a dimension
                // may be missing from the map.
                if (dimNum == null || dimNum.isEmpty() || row.getLong("mid") == 0L) {
                    continue;
                }
                // A scope of 0 (not set) is read as RangeEnum.VALUE_10.
                int scope = row.getInt("scope") == 0 ? RangeEnum.VALUE_10.getValue() : row.getInt("scope");
                // Several entries for one dimension are merged into one set, keeping the
                // first-seen order of member ids.
                map.computeIfAbsent(dimNum, k -> new LinkedHashSet<>()).addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(
                        row.getString("entity"), row.getLong("mid"), scope, String.valueOf(modelId), DetailTypeEnum.OTHERS));
            }
            return map;
        });
    }
}
