package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.common.enums.StageOpTypeEnum;

/**
 * The merge-control states of one organization in one model, scenario, year and period: the flow,
 * calculation and archive of its entity-currency (EC) row, and the flow and conversion of its
 * converted-currency (PC) row.
 * <p>
 * Calculation states: A not calculated (or data changed since), Z running, C done, E failed. Flow
 * states: B in process, the stage codes of the approval steps, and the commit code once submitted.
 * Archive: D archived. Check: B not checked, C checked.
 */
public class McStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * CALC_NONE and UNARCHIVED share the code "A"; only the status type tells them apart.
     */
    public static final String CALC_NONE = "A";
    public static final String CALC_RUNNING = "Z";
    public static final String CALC_SUCCESS = "C";
    public static final String CALC_ERROR = "E";
    public static final String FLOW_INIT = "B";
    public static final String ARCHIVED = "D";
    public static final String UNARCHIVED = "A";

    private final Status flow;
    private final Status pcFlow;
    private final Status convertFlow;
    private final Status calculate;
    private final Status convert;
    private final Status archive;

    public McStatus(DynamicObject ecData, DynamicObject pcData, List<DynamicObject> convertData) {
        // A missing EC row reads as initial flow, not calculated and not archived.
        this.flow = new Status(StatusType.FLOW, ecData == null ? FLOW_INIT : ecData.getString("flowstatus"));
        this.calculate = new Status(StatusType.CALCULATE, ecData == null ? CALC_NONE : ecData.getString("calculatestatus"));
        this.archive = new Status(StatusType.ARCHIVE, ecData == null ? UNARCHIVED : ecData.getString("archivestatus"));
        // The PC flow and the conversion calculation both come from the PC row. A missing PC row
        // gives the initial states.
        this.pcFlow = new Status(StatusType.FLOW, pcData == null ? FLOW_INIT : pcData.getString("flowstatus"));
        // Conversion is typed as a calculation, so isNeeded asks for success "C" rather than
        // submission.
        this.convert = new Status(StatusType.CALCULATE, pcData == null ? CALC_NONE : pcData.getString("calculatestatus"));
        // The convert flow counts as submitted as soon as one converted row of the organization is.
        String convertFlowStatus = FLOW_INIT;
        // Null or empty convert data leaves the convert flow at its initial state.
        if (convertData != null) {
            for (DynamicObject row : convertData) {
                if (Objects.equals(StageOpTypeEnum.COMMIT.getCode(), row.getString("flowstatus"))) {
                    convertFlowStatus = StageOpTypeEnum.COMMIT.getCode();
                    break;
                }
            }
        }
        this.convertFlow = new Status(StatusType.FLOW, convertFlowStatus);
    }

    public Status getFlow() {
        return flow;
    }

    public Status getPcFlow() {
        return pcFlow;
    }

    public Status getConvertFlow() {
        return convertFlow;
    }

    public Status getCalculate() {
        return calculate;
    }

    public Status getConvert() {
        return convert;
    }

    public Status getArchive() {
        return archive;
    }

    /**
     * The states of one organization, read from the store (rows that do not exist yet read as the
     * initial states).
     */
    public static McStatus getMcStatus(Object modelId, Object orgId, Object scenarioId, Object yearId, Object periodId) {
        return getMcStatusByCurrencyNumber(modelId, orgId, scenarioId, yearId, periodId, null);
    }

    /**
     * As {@link #getMcStatus}, the PC side taken from the row of the given currency (the parent's
     * currency when null).
     */
    public static McStatus getMcStatusByCurrencyNumber(Object modelId, Object orgId, Object scenarioId, Object yearId,
            Object periodId, String currencyNum) {
        MergeData data = MergeStatusService.getInstance().readMcData(toLong(modelId), toLong(scenarioId), toLong(yearId),
                toLong(periodId), toLong(orgId), currencyNum);
        return data.getMergeStatus();
    }

    public static Map<Long, McStatus> batchGetMcStatus(long modelId, Collection<Long> orgIds, long scenarioId, long yearId,
            long periodId) {
        return MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, null);
    }

    private static long toLong(Object value) {
        // Accepts a number or its text, e.g. "42" gives 42. Other text, including null read as
        // "null", throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    enum StatusType {
        FLOW, CALCULATE, ARCHIVE
    }

    /**
     * One state with the questions the merge steps ask of it.
     */
    public static class Status implements Serializable {

        private static final long serialVersionUID = 1L;
        private final StatusType type;
        private final String status;

        Status(StatusType type, String status) {
            this.type = type;
            // A null or blank stored status falls back to the type's initial state, so getStatus
            // never returns null or blank.
            this.status = status == null || status.trim().isEmpty() ? defaultStatus(type) : status;
        }

        private static String defaultStatus(StatusType type) {
            switch (type) {
                case FLOW:
                    return FLOW_INIT;
                case ARCHIVE:
                    return UNARCHIVED;
                default:
                    return CALC_NONE;
            }
        }

        public String getStatus() {
            return status;
        }

        /** A flow whose last stage was the commit. */
        public boolean isSubmit() {
            return Objects.equals(StageOpTypeEnum.COMMIT.getCode(), status);
        }

        /**
         * A flow still needs work until it is submitted; a calculation until it has succeeded.
         */
        public boolean isNeeded() {
            // Only flow states are judged by submission. Every other type, archive included, is
            // judged by the success code.
            if (type == StatusType.FLOW) {
                return !isSubmit();
            }
            return !isSuccess();
        }

        public boolean isSuccess() {
            return CALC_SUCCESS.equals(status);
        }

        public boolean isArchive() {
            return ARCHIVED.equals(status);
        }

        @Override
        public String toString() {
            return status;
        }
    }
}
