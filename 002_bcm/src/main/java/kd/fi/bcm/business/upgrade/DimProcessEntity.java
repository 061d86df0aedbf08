package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The process members of the report in the elimination currency: the cube keeps ERpt as the sum of
 * EIRpt and ERAdj (ParamConstant.CHILD_PROCESS_2_PARENT), whatever the member tree says.
 */
public class DimProcessEntity {

    private DimProcessEntity() {
    }

    /**
     * Sets the aggregation of ERpt in the model's cube to EIRpt + ERAdj; a model whose process
     * dimension lacks one of the three members is left as it is.
     */
    public static void aggEIRptAndEAdj(String modelNum) {
        String dim = DimTypesEnum.PROCESS.getNumber();
        Map<String, List<AggFactorMetadataItem>> aggMap = new HashMap<>(2);
        for (Map.Entry<String, String> e : ParamConstant.CHILD_PROCESS_2_PARENT.entrySet()) {
            // Only pairs whose child is listed in ERptProcess take part. Other pairs of the map
            // are skipped.
            if (!ParamConstant.ERptProcess.contains(e.getKey())) {
                continue;
            }
            if (IDNumberTreeNode.NotFoundTreeNode.equals(MemberReader.findMemberByNumber(modelNum, dim, e.getKey()))
                    || IDNumberTreeNode.NotFoundTreeNode.equals(MemberReader.findMemberByNumber(modelNum, dim, e.getValue()))) {
                // This returns rather than skipping the pair. One missing member leaves the whole
                // model unchanged, including pairs already collected.
                return;
            }
            // Items are grouped by parent with weight 1 each. For example, ERpt gets EIRpt and
            // ERAdj and so holds their sum.
            aggMap.computeIfAbsent(e.getValue(), k -> new ArrayList<>(2)).add(OlapUtils.createAggFactorMetadataItem(e.getKey(), 1));
        }
        // Nothing is sent to the cube when no pair qualified.
        if (!aggMap.isEmpty()) {
            OlapServiceHelper.batchRepairAggFactor(modelNum, dim, aggMap);
        }
    }
}
