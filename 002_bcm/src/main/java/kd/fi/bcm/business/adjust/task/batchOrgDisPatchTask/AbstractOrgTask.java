/*
 * Base class for tasks that batch-create entries for one organization of the tree. It holds the
 * shared operation context, creation parameters, target tree node and shared log. It gives
 * subclasses a lazily resolved model member for the node, a permission lookup and a
 * distributed-lock helper. Subclasses implement excute, which is called once the task is built.
 */
package kd.fi.bcm.business.adjust.task.batchOrgDisPatchTask;

import java.util.function.Consumer;

import kd.bos.dlock.DLock;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.util.LongUtil;

public abstract class AbstractOrgTask {
    protected static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
    /**
     * Passed to DLock.tryLock as the wait limit; 100 * 360 = 36000.
     */
    private final static Long LOCKTIME = 100L * 360;
    private final AdjustOperationContext ctx;
    private final AdjustBatchCreateParam param;
    private final OrgTreeNode orgTreeNode;

    private IDNumberTreeNode orgNode;

    private final AdjRecordLog log;

    protected AbstractOrgTask(AdjustOperationContext ctx, AdjustBatchCreateParam param, OrgTreeNode orgTreeNode, AdjRecordLog log) {
        this.ctx = ctx;
        this.param = param;
        this.orgTreeNode = orgTreeNode;
        this.log = log;
    }

    protected AdjustOperationContext getCtx() {
        return ctx;
    }

    protected AdjustBatchCreateParam getParam() {
        return param;
    }

    protected OrgTreeNode getOrgTreeNode() {
        return orgTreeNode;
    }

    // cache it in memory
    protected IDNumberTreeNode getOrgNode() {
        // The member is looked up by model id and the tree node's id converted to long; a non-null
        // result is kept so later calls skip the lookup.
        if (this.orgNode ==  null) {
            this.orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), LongUtil.toLong(getOrgTreeNode().getId()));
        }
        return this.orgNode;
    }

    protected AdjRecordLog getLog() {
        return log;
    }

    protected void tryLock(String key, Consumer<String> func) {
        // The lock is created under the encoded key, while func receives the plain key; if the
        // lock is not obtained within LOCKTIME, func is not run and nothing is reported.
        try (DLock lock = DLock.create(encrypt.ecode(key))) {
            if (lock.tryLock(LOCKTIME)) {
                try {
                    func.accept(key);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    protected <T> T getUsetObjectFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        return ctx.getUsetObjectFromCache(key, loader);
    }

    protected int getOrgPerm(Long orgId) {
        // Reads the permission on the member in the model's Entity dimension and returns its int
        // value, which callers compare with PermEnum values.
        return MemberPermHelper
                .getPermByMemberId(DimensionServiceHelper.getDimMembEntityNumByDimNum("Entity"),
                        getCtx().getModelId(), orgId, MemberReader.getDimensionIdByNum(getCtx().getModelId(), "Entity")).getValue();
    }

    public abstract void excute();
}
