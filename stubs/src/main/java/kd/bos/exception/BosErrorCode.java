// Stand-in for the host platform's own error codes.
package kd.bos.exception;

public class BosErrorCode {

    /** A system error; the argument is the cause. */
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "系统错误：%s");

    private BosErrorCode() {
    }
}
