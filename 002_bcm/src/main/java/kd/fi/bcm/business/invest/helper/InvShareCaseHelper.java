/*
 * Loads and filters the share case plans in bcm_invsharecase for a model. getScopeFilter builds
 * the permission-aware query condition. Users with root permission on the model get every plan of
 * the model. Other users get plans open to all users, self-scoped plans whose modifier is them,
 * and permission-class plans not on their no-permission list. getDefaultCaseBy fetches the plan
 * numbered defaultInvest, creates it through InvShareCaseUpgradeService when absent, and caches
 * the result through ThreadCache.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.ArrayListMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.upgrade.InvShareCaseUpgradeService;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class InvShareCaseHelper {

    public static boolean isReadOnly(InvShareCase invShareCase) {
        // Any permission other than READWRITE, including null, counts as read-only.
        return invShareCase.getPermEnum() != PermEnum.READWRITE;
    }

    public static InvShareCase getInvShareCaseById(long id) {
        DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingle(id,"bcm_invsharecase");
        return InvShareCase.genEntityBy(dynamicObjects);
    }

    public static DynamicObjectCollection queryBy(Collection<Long> ids) {
        return QueryServiceHelper.query("bcm_invsharecase", String.join(",", InvShareCase.ALL_FIELD), new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按使用范围控制权限,返回当前用户可访问的方案过滤条件
     * @param modelId
     */
    public static QFilter getScopeFilter(long modelId) {
        long currUserId = RequestContext.get().getCurrUserId();
        // Root permission on the model skips the scope checks and returns just the model
        // condition.
        if (MemberPermHelper.ifUserHasRootPermByModel(currUserId,String.valueOf(modelId))){
            return getModelFilter(modelId);
        }
        ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_invsharecase", String.valueOf(modelId), String.valueOf(currUserId));
        // The ids of plans listed under NOPERM for this user are the ones excluded from the
        // permission-class branch below.
        List<Long> noPermBill = permissionMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
        QFilter allUserFilter = new QFilter("scope", "=", InvShareCase.ScopeEnum.ALL_USER.getValue());
        QFilter selfFilter = new QFilter("scope", "=", InvShareCase.ScopeEnum.SELF.getValue()).and("modifier", "=", currUserId);
        QFilter permFilter = new QFilter("id", "not in",noPermBill).and("scope", "=", InvShareCase.ScopeEnum.PERM_CLASS.getValue());
        QFilter modelFilter = getModelFilter(modelId);
        // The final condition is model AND (all-user OR (self AND modifier is current user) OR
        // (permission-class AND id not denied)).
        return modelFilter.and(allUserFilter.or(selfFilter).or(permFilter));
    }

    public static QFilter getModelFilter(long modelId) {
        return  new QFilter("model", "=",modelId);
    }

    public static InvShareCase getDefaultCaseBy(long modelId) {

        // The cache key joins the prefix and the model id, so model 100 gives "DefaultCase_100".
        return (InvShareCase) ThreadCache.get(String.join("_", "DefaultCase", String.valueOf(modelId)), () -> {
            QFilter filter = getModelFilter(modelId);
            filter.and("number", "=", "defaultInvest");
            String selectFields = InvShareCase.genCommSelectFields();
            DynamicObject dynamicObject= QueryServiceHelper.queryOne("bcm_invsharecase",selectFields, new QFilter[]{filter});
            if (Objects.isNull(dynamicObject)) {
                InvShareCaseUpgradeService invShareCaseUpgradeService = new InvShareCaseUpgradeService();
                // When the default plan is missing, a new global id is assigned to this model
                // alone. The upgrade service then creates the plan, and the same filter is queried
                // again.
                long shareCaseId = GlobalIdUtil.genGlobalLongId();
                Map<Long,Long> model2Setting = new HashMap<>(1);
                model2Setting.put(modelId,shareCaseId);
                invShareCaseUpgradeService.upgradeStockData(Collections.emptyMap(),model2Setting);
                return new InvShareCase(QueryServiceHelper.queryOne("bcm_invsharecase",selectFields, new QFilter[]{filter}));
            }
            return new InvShareCase(dynamicObject);
        });
    }
}
