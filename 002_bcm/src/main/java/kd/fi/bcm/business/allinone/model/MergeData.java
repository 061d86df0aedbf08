package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The merge-control rows of one organization: the row of its own currency (EC), the row of the
 * currency it is converted to (PC) and every converted row, with the states read from them.
 */
public class MergeData {

    private final DynamicObject ecData;
    private final DynamicObject pcData;
    private final List<DynamicObject> allConvertData;
    private McStatus mergeStatus;

    /**
     * The EC and PC rows may be null; McStatus then reads the initial states for them.
     */
    public MergeData(DynamicObject ecData, DynamicObject pcData, List<DynamicObject> allConvertData) {
        this.ecData = ecData;
        this.pcData = pcData;
        // Null convert rows become an empty list, so getAllConvertData never returns null.
        this.allConvertData = allConvertData == null ? new ArrayList<>(0) : allConvertData;
    }

    public DynamicObject getEcData() {
        return ecData;
    }

    public DynamicObject getPcData() {
        return pcData;
    }

    public List<DynamicObject> getAllConvertData() {
        return allConvertData;
    }

    /**
     * Read from the rows on first use; later changes to the rows are not seen.
     */
    public McStatus getMergeStatus() {
        if (mergeStatus == null) {
            mergeStatus = new McStatus(ecData, pcData, allConvertData);
        }
        return mergeStatus;
    }
}
