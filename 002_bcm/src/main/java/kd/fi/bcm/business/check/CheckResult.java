package kd.fi.bcm.business.check;

/**
 * The outcome of a reconciliation run: done, or failed with the reason.
 */
public class CheckResult {

    private final boolean success;
    private final String message;

    /**
     * Both fields are set here only and never change afterwards.
     */
    public CheckResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
