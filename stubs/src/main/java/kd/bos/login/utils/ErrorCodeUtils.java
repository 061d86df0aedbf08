// Stand-in for the host platform's error code helpers.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {

    private ErrorCodeUtils() {
    }

    /** A system error code carrying the message. */
    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode("bos.systemError", message);
    }
}
