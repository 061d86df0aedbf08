package kd.fi.bcm.business.bizstatus.access;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * Base of the rules that lock a cell by the current user's member permissions: a user with full
 * permission on the model is not controlled; otherwise a combination has the lowest permission of
 * its members in the dimensions under member permission.
 */
public abstract class AbstractPermissionStatusAccess extends AbstractBizStatusAccess {

    protected boolean unControl = false;
    protected MembPermCacheManager permMng;
    protected MemPermClassCacheManager permClass;
    /** Permission by "dimension|member", for the thread. */
    protected Map<String, PermEnum> cache;
    /** The permission every combination starts from. */
    protected PermTypePack pack;

    protected AbstractPermissionStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        super.doPrePareData();
        long modelId = getModelId();
        // With full permission the rule is uncontrolled and the fields below stay null. Subclasses
        // must check unControl before using them.
        if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
            unControl = true;
            return;
        }
        // Kept per thread and model, so every rule and server judging in one thread shares these
        // managers and permissions.
        permMng = (MembPermCacheManager) ThreadCache.get("getPermMng" + modelId, () -> new MembPermCacheManager(modelId));
        permClass = (MemPermClassCacheManager) ThreadCache.get("getPermClass" + modelId, () -> new MemPermClassCacheManager(modelId));
        cache = (Map<String, PermEnum>) ThreadCache.get("getCache" + modelId, () -> new HashMap<String, PermEnum>(16));
        pack = new PermTypePack();
        // Every combination starts from read-write and can only be lowered.
        pack.permType = PermEnum.READWRITE;
    }

    /**
     * Lowers the pack to the permission of each member of the combination whose dimension is
     * under member permission; stops at no permission.
     */
    protected void cycleComparedPermType(Map<String, String> comb, PermTypePack typePack) {
        // The pack is changed in place, so callers pass a fresh or reset one for each combination.
        for (Map.Entry<String, String> e : comb.entrySet()) {
            // Null members and dimensions not under member permission do not affect the result.
            if (e.getValue() == null || !permClass.isPermDimension(e.getKey())) {
                continue;
            }
            PermEnum perm = cache.computeIfAbsent(e.getKey() + "|" + e.getValue(), k -> permMng.getPerm(e.getKey(), e.getValue()));
            // A greater value means less permission, so the pack keeps the greatest value seen.
            if (perm.getValue() > typePack.permType.getValue()) {
                typePack.permType = perm;
            }
            // Nothing is lower than no permission, so the remaining members are not read.
            if (typePack.permType == PermEnum.NOPERM) {
                return;
            }
        }
    }
}
