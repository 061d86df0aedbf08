/*
 * Holds the state for one check or clear run of adjustment entries, tied to one model, scene, year
 * and period: entry ids, the dimension combinations and keys to check, an operation log, a
 * row-level trace log and a recompute locker. The scheme context, trace log, id list and dimension
 * keys are built lazily on first access and then cached. The model must be set, by the
 * four-argument constructor or setModel, before getSctx, getTraceLog, getDimKeys or
 * addPreparedLockKey is called, since each reads getModel().p1. Setters called after those objects
 * are built do not update them.
 */
package kd.fi.bcm.business.adjust.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

public class AdjustCheckContext {

    /**
     * Model id in p1 and model number in p2.
     */
    private Pair<Long, String> model;
    private long cslSchemeId = 0L;
    private long scene, year, period;// 场景，年，期间
    private boolean isAudit;
    private SchemeContext sctx;
    private List<Long> pks;
    /**
     * Starts with room for 300 combinations.
     */
    private Set<String> dimCombineSet = new HashSet<>(300);// 所有本次需要检查的维度组合
    private String[] dimKeys;// 需要检查的维度

    private transient AdjRecordLog log = new AdjRecordLog();// 操作记录日志
    private AdjustDimOperationTraceLogImpl traceLog;// 行数据的操作记录和金额汇总
    private boolean isNoCheckDimCombineSet = false;// 是否跳过维度组合校验

    /**
     * Each context owns its own locker, created for the recompute lock type; keys reach it only
     * through addPreparedLockKey.
     */
    private final AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.RecomputeLocker);

    public AdjustCheckContext(){
    }

    public AdjustCheckContext(long model, long scene, long year, long period){
        // Looks up the model number from the id, so the pair carries both.
        this.model = Pair.onePair(model, MemberReader.findModelNumberById(model));
        this.scene = scene;
        this.year = year;
        this.period = period;
    }

    public SchemeContext getSctx() {
        // Built once from the model id; a later setModel does not replace it.
        if (sctx == null){
            sctx = new SchemeContext(this.getModel().p1);
        }
        return sctx;
    }

    public void setAudit(boolean audit) {
        isAudit = audit;
    }

    public boolean isAudit() {
        return isAudit;
    }

    public AdjRecordLog getAdjRecordLog() {
        return log;
    }

    public void setAdjRecordLog(AdjRecordLog log) {
        // A null argument is ignored and the current log is kept.
        if (log != null) {
            this.log = log;
        }
    }

    public AdjustDimOperationTraceLogImpl getTraceLog() {
        // Stamped with model, scene, year and period only when first created; later setScene,
        // setYear or setPeriod calls do not reach an existing trace log.
        if (traceLog == null) {
            traceLog = new AdjustDimOperationTraceLogImpl();
            traceLog.setModelId(this.getModel().p1);
            traceLog.setSceneId(this.getScene());
            traceLog.setYearId(this.getYear());
            traceLog.setPeriodId(this.getPeriod());
        }
        return traceLog;
    }

    public void addPreparedLockKey(String groupId, String lockKey) {
        // The prefix is built from this context's model, scene, year and period on each call.
        String cachekey = AdjustEntryConfig.packKey("", this.getModel().p1, this.getScene(), this.getYear(), this.getPeriod());
        // The lock group key is the packed model/scene/year/period prefix followed by groupId, so
        // equal group ids in different periods get different keys.
        this.locker.addPreparedLockKey(cachekey.concat(groupId),
                lockKey, ResManager.loadKDString("当前维度组合正在数据重算中，请勿操作。", "AdjustCheckContext_1", "fi-bcm-business", new Object[0]));
    }

    public AdjustApplicationLocker getLocker() {
        return locker;
    }

    public void addonlyUpStatusPk(long pk) {

    }


    public void setPeriod(long period) {
        this.period = period;
    }


    public long getScene() {
        return scene;
    }


    public void setScene(long scene) {
        this.scene = scene;
    }


    public long getYear() {
        return year;
    }


    public void setYear(long year) {
        this.year = year;
    }


    public long getPeriod() {
        return period;
    }

    public long getCslSchemeId() {
        return cslSchemeId;
    }

    public void setCslSchemeId(long cslSchemeId) {
        this.cslSchemeId = cslSchemeId;
    }


    public Pair<Long, String> getModel() {
        return model;
    }


    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }


    public List<Long> getPks() {
        // Lazily creates an empty list so callers can add ids directly; setPks(null) brings this
        // path back.
        if (pks == null) {
            pks = new ArrayList<>();
        }
        return pks;
    }


    public void setPks(List<Long> pks) {
        this.pks = pks;
    }


    public Set<String> getDimCombineSet() {
        return dimCombineSet;
    }


    public void addDimCombine(String dimcombine) {
        if (dimcombine == null) {
            this.dimCombineSet = new HashSet<>(16);
        }
        this.dimCombineSet.add(dimcombine);
    }

    public void setNoCheckDimCombineSet(boolean noCheckDimCombineSet) {
        isNoCheckDimCombineSet = noCheckDimCombineSet;
    }

    public boolean isNoCheckDimCombineSet() {
        return isNoCheckDimCombineSet;
    }

    public String[] getDimKeys() {
        // Computed once per context and reused on later calls.
        if (dimKeys == null) {
            // When called from the GetJLEntryCalculate path, the keys are the scheme's dimension
            // numbers with duplicates removed; otherwise they are the keys of the scheme's number
            // map.
            if (GetJLEntryCalculate.isFromGetJLEntryCalculate()) {
                this.dimKeys = this.getSctx().getDimensions().stream().map(Dimension::getNumber).distinct().toArray(String[]::new);
            } else {
                this.dimKeys = this.getSctx().getNumberMap().keySet().toArray(new String[0]);
            }
        }
        return dimKeys;
    }
}
