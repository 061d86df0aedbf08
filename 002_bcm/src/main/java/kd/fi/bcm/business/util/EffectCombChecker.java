/*
 * Decides, per model, whether a member combination may take a value, using business-process
 * members, audit-trail members and the children of the process member "TCF". Member rows are
 * queried lazily on first use, some through ThreadCache keyed by the model id, so checkers for the
 * same model in one thread share those query results. Number sets are then derived by filtering
 * the rows on the data-source string, and the check methods test membership in those sets
 * alongside a few fixed member numbers.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class EffectCombChecker {

    private DynamicObjectCollection atDoc;
    private DynamicObjectCollection bpDoc;
    private Set<String> bpInputNums;
    private Set<String> atInputNums;
    private Set<String> atCWPNums;
    private long modelId;
    /**
     * Numbers of the direct children of process member "TCF" in this model; built once per
     * instance and left empty if that member is not found.
     */
    private Set<String> TCFChildren;
    private DynamicObjectCollection specialCTDoc;
    private Set<String> specialCTNumbers;
    private List<String> ownLogicCTMembers;

    public List<String> getOwnLogicCTMembers() {
        if (ownLogicCTMembers == null) {
            // Built once and the same mutable list is returned afterwards, so a caller that
            // changes it changes what later calls on this instance see.
            ownLogicCTMembers = Lists.newArrayList("BFLY", "BOP");
        }
        return ownLogicCTMembers;
    }

    private DynamicObjectCollection getSpecialCTDoc() {
        if (specialCTDoc == null) {
            // The cache key carries the model id so different models in the same thread do not
            // share rows; only early-year-adjust change types are kept, minus BFLY and BBOY01.
            specialCTDoc = ThreadCache.get("getSpecialCTDoc->" + modelId, () -> {
                QFilter qFilter = new QFilter("model.id", "=", modelId);
                qFilter.and("changeway", "=", ChangewayEnum.EARLYYEARADJUST.index);
                qFilter.and("number", "!=", "BFLY");
                qFilter.and("number", "!=", "BBOY01");
                return QueryServiceHelper.query("bcm_changetypemembertree", "number,changeway", qFilter.toArray());
            });
        }
        return specialCTDoc;
    }

    private DynamicObjectCollection getAtDoc() {
        if (atDoc == null) {
            // Loads every audit-trail member of the model with its number and data source; the CWP
            // and report-entry sets are both derived from these rows.
            atDoc = ThreadCache.get("getAtDoc->" + modelId, () -> {
                return QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource",
                        new QFilter[] { new QFilter("model.id", "=", modelId) });
            });
        }
        return atDoc;
    }

    private DynamicObjectCollection getBpDoc() {
        if (bpDoc == null) {
            bpDoc = ReportContextProvider.getDataSourceBp(modelId);
        }
        return bpDoc;
    }

    public Set<String> getSpecialCTNumbers() {
        if (specialCTNumbers == null) {
            // Cached on the instance only, on top of the thread-cached rows it reads.
            specialCTNumbers = getSpecialCTDoc().stream().map(m -> m.getString("number")).collect(Collectors.toSet());
        }
        return specialCTNumbers;
    }

    public Set<String> getAtInputNums() {
        if (atInputNums == null) {
            atInputNums = ThreadCache.get("getAtInputNums->" + modelId, () -> {
                // The data source is a string tested with contains, so a member counts as input
                // when the report-entry index appears anywhere in it.
                return getAtDoc().stream()
                        .filter(d -> d.getString("datasource").contains(DataSourceEnum.REPORTENTRY.getOIndex()))
                        .map(m -> m.getString("number")).collect(Collectors.toSet());
            });
        }
        return atInputNums;
    }

    private Set<String> getBpInputNums() {
        if (bpInputNums == null) {
            // Same report-entry substring filter as the audit-trail set, but the result is held
            // only by this instance, not in ThreadCache.
            bpInputNums = getBpDoc().stream()
                    .filter(d -> d.getString("datasource").contains(DataSourceEnum.REPORTENTRY.getOIndex()))
                    .map(m -> m.getString("number")).collect(Collectors.toSet());
        }
        return bpInputNums;
    }

    public Set<String> getAtCWPNums() {
        if (atCWPNums == null) {
            // Members whose data source contains the table-adjustment index; used by checkCWP.
            atCWPNums = getAtDoc().stream()
                    .filter(d -> d.getString("datasource").contains(DataSourceEnum.TABLEADJUSTMENT.getOIndex()))
                    .map(m -> m.getString("number")).collect(Collectors.toSet());
        }
        return atCWPNums;
    }

    public EffectCombChecker(long modelId) {
        // Only stores the model id; every query runs lazily on the first check that needs it.
        this.modelId = modelId;
    }

    /**
     * 是否允许跨表写值
     */
    public boolean checkCWP(String pbNum, String atNum) {

        // Only "ERAdj" can pass. Without an audit-trail dimension any atNum is accepted; with one,
        // atNum must be in the table-adjustment set. Example: "ERAdj" with atNum not in that set
        // on a model that has the dimension returns false.
        if ("ERAdj".equals(pbNum)) {
            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(modelId);
            if ((existAuditTrailDimension && getAtCWPNums().contains(atNum)) ||
                    (!existAuditTrailDimension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否允许RPT数据录入
     */
    public boolean checkWPforRpt(String pbNum, String atNum) {
        // The dimension lookup runs even when pbNum is not "EIRpt". With the dimension only atNum
        // "CWP" passes; without it any atNum passes.
        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(modelId);
        if ("EIRpt".equals(pbNum)) {
            if (existAuditTrailDimension && "CWP".equals(atNum)) {
                return true;
            }
            if(!existAuditTrailDimension){
                return true;
            }
        }
        return false;
    }


    public boolean checkBpCanWrite(boolean isleaf, String number) {
        // Order matters: leaf CSTE/SRPT is rejected first, then TCF children, then the number must
        // be a report-entry business-process member. A non-leaf "CSTE" skips the first test and
        // falls through to the other two.
        if (isleaf && ("CSTE".equals(number) || "SRPT".equals(number))) {
            return false;
        }
        if (this.getTCFChildren().contains(number)) {
            return false;
        }
        return this.getBpInputNums().contains(number);
    }

    private Set<String> getTCFChildren() {
        if (TCFChildren == null) {
            TCFChildren = new HashSet<>();
            // Resolves the model number from the id, then looks up "TCF" in the process dimension.
            IDNumberTreeNode pro = MemberReader
                    .findMemberByNumber(MemberReader.findModelNumberById(this.modelId), DimTypesEnum.PROCESS.getNumber(),
                            "TCF");
            if (pro != null) {
                pro.getChildren().forEach(c -> TCFChildren.add(c.getNumber()));
            }
        }
        return TCFChildren;
    }

    public boolean checkAtCanWrite(String number) {
        // True only for audit-trail members whose data source includes the report-entry index.
        return getAtInputNums().contains(number);
    }

}
