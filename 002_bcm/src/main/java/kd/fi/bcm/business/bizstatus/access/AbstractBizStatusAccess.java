package kd.fi.bcm.business.bizstatus.access;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Base of the editability rules: the rule prepares once (a rule may stop its preparation early
 * with {@link #stopPreData}), then judges combinations; a combination another rule found locked
 * through its redirected members is marked and stays locked.
 */
public abstract class AbstractBizStatusAccess implements IBizStatusAccess {

    protected BizStatusContext _ctx;
    /**
     * Set before preparing, so a preparation that stops early or throws is never run again.
     */
    private boolean prepared = false;
    private final Set<String> marked = new HashSet<>(16);

    protected AbstractBizStatusAccess(BizStatusContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public void prePareData() {
        if (prepared) {
            return;
        }
        prepared = true;
        try {
            // Only the stop signal is swallowed. Any other exception reaches the caller.
            doPrePareData();
        } catch (StopPrepareException e) {
            // the rule has what it needs
        }
    }

    /**
     * Prepares the rule for the cells' common context; the base forgets the marks of an earlier
     * judgement.
     */
    protected void doPrePareData() {
        // Marks are cleared only here. Preparation runs once, so marks made after it last for the
        // rule's life.
        marked.clear();
    }

    /** Ends the preparation at this point. */
    protected void stopPreData() {
        throw new StopPrepareException();
    }

    @Override
    public void beforeCheckSingle(Map<String, String> comb) {
        // most rules need nothing before a combination is judged
    }

    @Override
    public boolean checkSingle(Map<String, String> comb) {
        prePareData();
        beforeCheckSingle(comb);
        // The rule's own check runs first. A mark left by another rule only adds a lock and never
        // lifts one.
        return doCheckSingle(comb) || marked.contains(markKey(comb));
    }

    protected abstract boolean doCheckSingle(Map<String, String> comb);

    @Override
    public void addOtherAccess(List<IBizStatusAccess> accessList) {
        // only the rules that judge again through redirected members use the others
    }

    /** Marks the combination locked. */
    protected void twiceMark(Map<String, String> comb) {
        marked.add(markKey(comb));
    }

    private static String markKey(Map<String, String> comb) {
        // Sorting the keys makes equal maps give one key whatever their order: {b=2, a=1} and
        // {a=1, b=2} both give "{a=1, b=2}". A null dimension key throws here.
        return new TreeMap<>(comb).toString();
    }

    protected long getModelId() {
        return MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber());
    }

    protected Map<String, String> getFixDimension() {
        return _ctx.getQueryCommandInfo().getFixDimension();
    }

    protected IDNumberTreeNode getMemberFromFixDim(String dimNumber) {
        // A dimension missing from the fixed dimensions passes a null member number.
        return getMember(dimNumber, getFixDimension().get(dimNumber));
    }

    /** The member of a dimension by number, kept for the thread. */
    protected IDNumberTreeNode getMember(String dimNumber, String memberNumber) {
        String modelNumber = _ctx.getQueryCommandInfo().getModelNumber();
        // Per thread, keyed by model, dimension and member number, so rules judging in one thread
        // share lookups.
        return ThreadCache.get("bizstatus_memb|" + modelNumber + "|" + dimNumber + "|" + memberNumber,
                () -> MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber));
    }

    private static class StopPrepareException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        StopPrepareException() {
            // No message, no cause and no stack trace, so throwing it to end preparation is cheap.
            super(null, null, false, false);
        }
    }
}
