/*
 * Decides, for each combination of dimension members, whether input is controlled, judging by its
 * audit trail, process, translated currency and entity. doPrePareData runs first: it gathers the
 * audit-trail and process numbers whose data source is adjustment, plus a table that maps members
 * to associated members for the current organization. doCheckSingle then remaps process and audit
 * trail through that table. It swaps in the translated currency and returns a boolean from a fixed
 * chain of process and audit-trail rules.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * @Description 录入成员组合判断
 */
public class InputMemberAccess extends AbstractBizStatusAccess{

    private Set<String> adjustAt;
    private Set<String> adjustBp;

    private IDNumberTreeNode fixOrg;
    private Table<String,String,String> assoMembs;
    private boolean isCheckRedirect = true;
    public InputMemberAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode();
    }

    @Override
    protected void doPrePareData() {
        DynamicObjectCollection  atDoc=  ReportContextProvider.getDataSourceAT(getModelId());

        DynamicObjectCollection  bpDoc=  ReportContextProvider.getDataSourceBp(getModelId());

        // Only audit-trail members whose data source equals the entry-adjustment code are kept;
        // these are the numbers doCheckSingle's last branch accepts.
        adjustAt =  atDoc.stream().filter(d->d.getString("datasource").equals(DataSourceEnum.ENTRYADJUSTMENT.getOIndex()))
                .map(m-> m.getString("number")).collect(Collectors.toSet());

        // Process members are kept when their data source field is the literal "2", unlike the
        // enum comparison used for audit trails.
        adjustBp = bpDoc.stream().filter(d->d.getString("datasource").equals("2")).map(m->m.getString("number")).collect(Collectors.toSet());


        if(_ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())) {
            // Index 1 of a common dimension entry holds the member number, which is resolved to
            // the stored number and cached per thread under "on" plus that number.
            String par_sonNum = (String) _ctx.getQueryCommandInfo().getCommonDims().get(DimTypesEnum.ENTITY.getNumber())[1];
            String orgRealNum = (String)ThreadCache.get("on"+par_sonNum,()->MemberReader
                    .findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(),DimTypesEnum.ENTITY.getNumber(),par_sonNum).getNumber());
                // The cache key holds the model id and the organization, so each organization
                // gets its own table of associated members with that organization excluded.
                assoMembs = (Table<String,String,String>)ThreadCache.get("assoMembInModel"+ getModelId()+"_"+orgRealNum,
                        ()->AssoStorageMemUtil.getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(),orgRealNum));
   }else{
            // With no entity in the common dimensions the table stays empty, so doCheckSingle
            // leaves process and audit trail unchanged.
            assoMembs = HashBasedTable.create();
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String process = comb.get(DimTypesEnum.PROCESS.getNumber());
        String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
        // A process with an associated member is checked as that member, and the same applies to
        // the audit trail below.
        if(assoMembs.contains(DimTypesEnum.PROCESS.getNumber(),process)){
            process = assoMembs.get(DimTypesEnum.PROCESS.getNumber(),process);
        }

        if(assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(),at)){
            at = assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(),at);
        }

        IDNumberTreeNode orgNode =  getMember(DimTypesEnum.ENTITY.getNumber(),comb.get(DimTypesEnum.ENTITY.getNumber()));
        // 根据组织、过程和币别取折算后的币别
        Pair<String,String> pair = TransMemberUtil
                .getTransOrgAndCurbyOrgId(orgNode, orgNode.getModelId(), process, currency);
        // The second value of the pair is the currency after translation, so later comparisons
        // against the entity currency use the translated value.
        currency = pair.p2;
        // For an audit trail in the CWP set, "ERAdj" gives false, "RAdj" gives true only when the
        // currency equals the entity currency, and any other process gives true.
        if (this._ctx.getEffCombChecker().getAtCWPNums().contains(at)) {
            return !"ERAdj".equals(process) && (!"RAdj".equals(process) || currency.equals(orgNode.getCurrency()));
        } if ("RAdj".equals(process)) {
            // Under "RAdj" the currency must match only when the audit trail is "CWP"; any other
            // audit trail returns true.
            return !"CWP".equals(at) || currency.equals(orgNode.getCurrency());
        } else if ("IRpt".equals(process)) {
            // Under "IRpt" the currency must match only when the audit trail can be written.
            return !this._ctx.getEffCombChecker().checkAtCanWrite(at) || currency.equals(orgNode.getCurrency());
        } else {
            IDNumberTreeNode org = fixOrg != null ? fixOrg : getMember(DimTypesEnum.ENTITY.getNumber(),comb.get(DimTypesEnum.ENTITY.getNumber()));
           // When the process can be written for this entity's leaf state, only adjustment-sourced
           // audit trails or processes return true; otherwise the result is true.
           if(this._ctx.getEffCombChecker().checkBpCanWrite(org.isLeaf(),process)){
               return adjustAt.contains(at)||adjustBp.contains(process);
           }else {
               return true;
           }
        }
    }

}
