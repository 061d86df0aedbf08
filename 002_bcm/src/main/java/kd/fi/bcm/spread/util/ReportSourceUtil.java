/*
 * Reads the source measure value of one cell from an OLAP cube. getSource normalises the entity
 * member in the dimension-to-member map, turns each map entry into a query filter, asks for the
 * source measure grouped by the entity dimension and reads back the value stored under the entity
 * member.
 */
package kd.fi.bcm.spread.util;

import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

public class ReportSourceUtil {

    /**
     * Entity dimension number, used both as the grouping dimension and to find the entity member
     * whose value is returned.
     */
    private static final String VALUEKEY = DimTypesEnum.ENTITY.getNumber();



    /**
     * Returns 0 when combo is empty, the cube lacks the source measure field or the query finds
     * nothing.
     */
    public static long getSource(String cube, Map<String, String> combo) {
        if (!combo.isEmpty() && OlapServiceHelper.checkMeasure(cube, FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
            //对非特殊过程，将带下划线的组织编码替换为下划线后的部分
            String process = combo.get(DimTypesEnum.PROCESS.getNumber());
            if(!TransMemberUtil.isSpecialEntity(process)){
                String entity = combo.get(DimTypesEnum.ENTITY.getNumber());
                // Changes the caller's map: for process members that are not special, an entity
                // such as "P_C" becomes "C", keeping only the part between the first and second
                // underscore.
                if(entity.contains("_")){
                    combo.put(DimTypesEnum.ENTITY.getNumber(), entity.split("_")[1]);
                }
            }


            for (Map.Entry<String, String> mem : combo.entrySet()) {
                if(DimTypesEnum.PROCESS.getNumber().equals(mem.getKey())){
                    // Process members are queried through their toNEProcess form, not as passed
                    // in.
                    selectCommandInfo.addFilter(mem.getKey(), new String[]{TransMemberUtil.
                            toNEProcess(mem.getValue())});
                    continue;
                }
                selectCommandInfo.addFilter(mem.getKey(), new String[]{mem.getValue()});
            }
            selectCommandInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_SOURCE.getField()});
            selectCommandInfo.addDims(new String[]{VALUEKEY});
            Map<String, Object> data = OlapServiceHelper.queryData(selectCommandInfo, cube);
            if (!data.isEmpty()) {
                return (Long)data.get(combo.get(VALUEKEY));
            }
        }
        return 0L;
    }

}
