/*
 * Decides which report cells a user may not see, from member permissions and, when the model
 * requires it, the submit status of the organization's period. doPrePareData takes one of two
 * paths: formula calculation gets a read-write baseline, and every other case loads permissions
 * through the superclass and may set checkMGStatus and lockAll. doCheckSingle copies the baseline
 * permission pack for each combination and narrows it. It returns true to mean the cell is hidden.
 * encryptedSpreadModel adds the viewpoint and page members as fixed dimensions, prepares data,
 * then writes "******" into the cells to hide. It either checks each cell's members or masks every
 * area when lockAll is set.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 成员权限控制，机制动态控制
 */
public class NoPermAccess extends AbstractPermissionStatusAccess {

    private boolean checkMGStatus = false;

    private boolean lockAll = false;

    /**
     * The user id is read once, at construction, and forms part of the thread-cache keys below.
     */
    long currUserId = RequestContext.get().getCurrUserId();

    public NoPermAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode();
    }

    /**
     * 准备数据
     */
    @Override
    protected void doPrePareData() {
        String cube = _ctx.getQueryCommandInfo().getModelNumber();
        // Formula calculation skips the superclass preparation and the status check.
        if (_ctx.getQueryCommandInfo().getFormulaCal() && StringUtils.isNotEmpty(cube)) {
            prePareDataForFormulaCal(cube);
            return;
        }
        super.doPrePareData();
        if (unControl) {
            return;
        }
        // The status-check requirement is cached per user and model for the thread;
        // encryptedSpreadModel removes this key when it ends.
        if (Objects.nonNull(_ctx.getQueryCommandInfo().getCommonDims()) &&
                 (Boolean)ThreadCache.get("checkMGStatus_" + currUserId + getModelId(),()->BcmFunPermissionHelper.needCheckMGStatus(currUserId,getModelId()))) {
            checkMGStatus = true;
            //组织和数据源进度状态
            lockAll = !checkOrgDcStatus();
        } else if(!_ctx.getQueryCommandInfo().getFixDimension().isEmpty()){
            // Here checkMGStatus and lockAll are still false, so doCheckSingle returns whether the
            // fixed members alone lack permission; if so the whole sheet is masked.
            lockAll = doCheckSingle(_ctx.getQueryCommandInfo().getFixDimension());
        }
    }

    private void prePareDataForFormulaCal(String cube) {
        Long modelId = MemberReader.findModelIdByNum(cube);
        // A user with root permission on the model gets no control, so doCheckSingle returns false
        // for every combination.
        if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
            unControl = true;
            return;
        }
        permMng = (MembPermCacheManager) ThreadCache.get("getPermMng"+modelId,()->new MembPermCacheManager(modelId));
        permClass = (MemPermClassCacheManager) ThreadCache.get("getPermClass"+modelId,()->new MemPermClassCacheManager(modelId));
        // The permission managers and the result cache are shared per model for the thread, so
        // repeated checks reuse them.
        cache =  (Map<String, PermEnum>)ThreadCache.get("getCache"+modelId,()->new HashMap<String, PermEnum>(16));
        pack = new PermTypePack();
        // This pack is the starting permission that each doCheckSingle call copies before
        // narrowing.
        pack.permType = PermEnum.READWRITE;
    }
    /**
     * 检查状态 : 如果是提交，返回true。
     * @return
     */
    private boolean checkOrgDcStatus(){
        Map<String,Object[]> commonDims = _ctx.getQueryCommandInfo().getCommonDims();
        if (Objects.nonNull(commonDims) && !commonDims.isEmpty()) {
            // Index 0 of each common dimension entry is the member id as a long.
            long orgId = (long) commonDims.get(DimTypesEnum.ENTITY.getNumber())[0];
            long scearioId = (long) commonDims.get(DimTypesEnum.SCENARIO.getNumber())[0];
            long yearId = (long) commonDims.get(DimTypesEnum.YEAR.getNumber())[0];
            long periodId = (long) commonDims.get(DimTypesEnum.PERIOD.getNumber())[0];
            return getMcStatus(MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber()),
                    orgId, scearioId, yearId, periodId).getFlow().isSubmit();
        }
        return false;
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        if (unControl) {
            return false;
        }
        // Working on a copy keeps one combination's result from changing the baseline used by the
        // next.
        PermTypePack tempPack = pack.copyPack();
        cycleComparedPermType(comb,tempPack);
        boolean isNoPerm = PermEnum.NOPERM ==  tempPack.permType;
        if (!isNoPerm) {
            // A permitted combination takes lockAll's value when the status check is active; for
            // example, a submitted period gives lockAll false, so the cell stays visible.
            if(checkMGStatus||lockAll){
                return lockAll;
            }
        }
        return isNoPerm;
    }

    /**
     * 不显示没有权限的
     * @param sm
     */
    public void encryptedSpreadModel(SpreadManager sm) {
        //填充查询条件
        ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
        PageDimDomain pageDomain = sm.getFilter().getPageDomain();
        if (viewPointDomain != null) {
            for (IDimMember member : viewPointDomain.getAllMembers()) {
                _ctx.getQueryCommandInfo().addFixDimension(member.getDimension().getNumber(),member.getNumber());
            }
        }
        if (pageDomain != null) {
            for (IDimMember member : pageDomain.getAllMembers()) {
                _ctx.getQueryCommandInfo().addFixDimension(member.getDimension().getNumber(),member.getNumber());
            }
        }
        // 初始化公共维
        doPrePareData();
        // A submitted period under the status check ends here, so nothing is masked, not even
        // cells without permission.
        if (unControl||(checkMGStatus&&!lockAll)) {
            return;
        }
        if (!lockAll) {
            // 根据内容区每个单元格的十字交叉指定成员动态判断权限
            Map<String,String> crossFilter = new HashMap<>(16);
            // Each data cell's own members form the filter, and a no-permission result hides the
            // value.
            sm.getBook().getSheet(0).iteratorCells(c -> {

                if(c.isMdDataDomain() && c.getMemberFromUserObject() != null){

                    for (IDimMember member : (List<IDimMember>) (List) c.getMemberFromUserObject())
                        crossFilter.put(member.getDimension().getNumber(), member.getNumber());
                    if (doCheckSingle(crossFilter))
                        c.setValue("******");
                }
                // Clearing after every cell keeps members from one cell leaking into the next
                // cell's check.
                crossFilter.clear();
            });
        }
        if (lockAll) {

            Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
            if (!postionInfoSet.isEmpty()) {
                postionInfoSet.forEach(e -> {
                    // Within every positioned area, data-domain cells are masked, and so is every
                    // cell of an area that carries extend info.
                    sm.getBook().getSheet(0).iteratorRangeCells(new RangeModel(e.getAreaRange()),c ->{
                        if(c.isMdDataDomain() ||(Objects.nonNull(e.getExtendInfo()))) {
                            c.setValue("******");
                        }
                    });
                });
            }
        }
        // Removing the cached flags makes a later call in the same thread compute them again.
        ThreadCache.remove("checkMGStatus_" + currUserId + getModelId());
        ThreadCache.remove("checkMGStatus_noperm_" + currUserId + getModelId());
    }



    private McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId) {
        // The status is cached under the model, organization, scenario, year and period ids joined
        // with '|'.
        return (McStatus)ThreadCache.get(Joiner.on('|').join("getMc" + modelId, orgId, scenarioId, yearId, periodId),()->McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId));
    }
}
