// Stand-in for the platform's result of an operation on records.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of an operation on a number of records: the ids of the records it succeeded on, the
 * messages about records, an overall message and success flag.
 */
public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private boolean success = true;
    private boolean showMessage;
    private int billCount;
    private String message;

    /**
     * The live list of the ids the operation succeeded on.
     */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addSuccessPkId(Object pkId) {
        successPkIds.add(pkId);
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
