/*
 * Carries the outcome of one call: success() sets the flag and the data and leaves errorMsg null,
 * while fail() keeps only the message and leaves data null.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;

/**
 * The result of an API call: success with its data, or failure with the message.
 */
public class ApiResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String errorMsg;
    private Object data;

    public static ApiResultDTO success(Object data) {
        ApiResultDTO r = new ApiResultDTO();
        r.success = true;
        r.data = data;
        return r;
    }

    /**
     * With no setters and private fields, a result built here cannot be changed later by its
     * readers.
     */
    public static ApiResultDTO fail(String errorMsg) {
        ApiResultDTO r = new ApiResultDTO();
        r.success = false;
        r.errorMsg = errorMsg;
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Object getData() {
        return data;
    }
}
