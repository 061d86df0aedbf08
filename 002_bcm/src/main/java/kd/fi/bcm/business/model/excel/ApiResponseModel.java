package kd.fi.bcm.business.model.excel;

/**
 * The answer of a check: success, or failure with its message.
 */
public class ApiResponseModel {

    /**
     * Fixed at construction. A failure's message goes in backData, which may also be null.
     */
    private final boolean success;
    private final Object backData;

    /**
     * A success.
     */
    public ApiResponseModel() {
        this(true, null);
    }

    public ApiResponseModel(boolean success, Object backData) {
        this.success = success;
        this.backData = backData;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The message (or data) the check gave back.
     */
    public Object getBackData() {
        return backData;
    }
}
