/*
 * Runtime exception that carries a message for the user.
 */
package kd.fi.bcm.common.util;

/**
 * 传递给用户的错误消息：只带消息（与原因），不记自己的堆栈
 */
public class BcmTransferException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BcmTransferException(String message) {
        // Suppression and the writable stack trace are off, so no stack is captured.
        super(message, null, false, false);
    }

    public BcmTransferException(String message, Throwable cause) {
        super(message, cause, false, false);
    }
}
