/*
 * Holds a success flag and a message for an investment API call. success(...) and fail(...) set
 * both in one step, while the public no-argument constructor and the setters leave success false
 * and message null until they are filled.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.io.Serializable;

/**
 * The result of an investment API call: whether it succeeded and its message.
 */
public class InvResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;

    public InvResultDTO() {
    }

    private InvResultDTO(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static InvResultDTO success(String message) {
        return new InvResultDTO(true, message);
    }

    public static InvResultDTO fail(String message) {
        return new InvResultDTO(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
