/*
 * Accumulates messages for an operation. Each message goes into one all-messages list and, by its
 * MessageTypeEnum type, into the success, tip or error list. The outcome is read from those lists:
 * any error or tip makes the box not successful. The Supplier overloads run their supplier only
 * while the box is still successful, so a chain of checks stops producing messages after the first
 * tip or error. The box also carries a result code and untyped data.
 */
package kd.fi.bcm.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ResultBox {
    /**
     * Keeps every added message in insertion order, including any whose type matches none of the
     * three typed lists.
     */
    private final List<MessageInfo> messageList = new ArrayList<>();
    private final List<MessageInfo> successList = new ArrayList<>();
    private final List<MessageInfo> tipList = new ArrayList<>();
    private final List<MessageInfo> errorList = new ArrayList<>();
    private String code;
    private Object data;

    /**
     * Private, so instances are created only through of().
     */
    private ResultBox() {
        super();
    }
    //生成一个空的resultInfo
    public static ResultBox of() {
        return new ResultBox();
    }

    /**
     * 添加为统一提示
     *
     * @param message
     */
    public void add(String message) {
        if (message != null) {
            // Uses the one-argument factory, so which typed list the message joins depends on the
            // type that factory assigns.
            add(MessageInfo.newOne(message));
        }
    }

    /**
     * 添加错误提示
     *
     * @param message
     */
    public void addError(String message) {
        if (message != null) {
            add(message, MessageTypeEnum.ERROR);
        }
    }

    /**
     * 添加成功提示
     *
     * @param message
     */
    public void addSuccess(String message) {
        if (message != null) {
            add(message, MessageTypeEnum.SUCCESS);
        }
    }
    public void add(Supplier<String> supplier) {
        // The supplier is not called at all once an error or tip exists, so later checks are
        // skipped after the first failure.
        if (isSuccess()) {
            String str = supplier.get();
            add(str);
        }
    }

    /**
     * 条件控制添加错误提示
     *
     * @param supplier
     */
    public void addError(Supplier<String> supplier) {
        if (isSuccess()) {
            String str = supplier.get();
            addError(str);
        }
    }

  

    /**
     * 添加提示
     *
     * @param message
     * @param type
     */
    private void add(String message, MessageTypeEnum type) {
        add(MessageInfo.newOne(message, type));
    }

    /**
     * 添加提示内容
     *
     * @param messageInfo
     */
    private void add(MessageInfo messageInfo) {
        if (messageInfo != null) {
            MessageTypeEnum type = messageInfo.getType();
            if (MessageTypeEnum.SUCCESS == type) {
                successList.add(messageInfo);
            } else if (MessageTypeEnum.TIP == type) {
                tipList.add(messageInfo);
            } else if (MessageTypeEnum.ERROR == type) {
                errorList.add(messageInfo);
            }
            // Added after the type branch, so the message is recorded here whatever its type.
            messageList.add(messageInfo);
        }
    }

    /**
     * 追加提示信息
     *
     * @param result
     */
    public void append(ResultBox result) {
        // Each incoming message is reclassified by its own type, so the typed lists stay
        // consistent; the other box's data is not copied.
        for (MessageInfo messageInfo : result.getMessageList()) {
            add(messageInfo);
        }
        // Overwrites this box's code with the appended box's code, even when that code is null.
        setCode(result.getCode());
    }

    /**
     * 条件控制追加提示信息
     *
     * @param supplier
     */
    public void append(Supplier<ResultBox> supplier) {
        if (isSuccess()) {
            ResultBox resultInfo = supplier.get();
            append(resultInfo);
        }
    }

  

    /**
     * 获取执行结果，在errorList＝0&&tipList＝0的情况下返回成功
     *
     * @return
     */
    public boolean isSuccess() {
        // Tips count against success. Example: 0 errors and 1 tip gives isSuccess false, isTip
        // true and isError false.
        return errorList.isEmpty() && tipList.isEmpty();
    }

    /**
     * 获取执行提示信息，在errorList＝0&&tipList>0的情况下返回提示
     *
     * @return
     */
    public boolean isTip() {
        return errorList.isEmpty() && !tipList.isEmpty();
    }

    /**
     * 获取执行错误信息，在errorList>0的情况下返回错误
     *
     * @return
     */
    public boolean isError() {
        return !errorList.isEmpty();
    }

    /**
     * 取反执行结果，在isSuccess＝true的情况下返回false
     *
     * @return
     */
    public boolean isNotSuccess() {
        return !isSuccess();
    }

    /**
     * 获取执行提示内容,错误>提示>成功
     *
     * @return
     */
    public String getMessageText() {
        // Priority is error, then tip, then success, taking the first message of the highest list;
        // an empty box yields "".
        if (!errorList.isEmpty()) {
            return errorList.get(0).getMessage();
        }
        if (!tipList.isEmpty()) {
            return tipList.get(0).getMessage();
        }
        if (!successList.isEmpty()) {
            return successList.get(0).getMessage();
        }
        return "";
    }

    public List<MessageInfo> getMessageList() {
        // Returns the internal list itself, so a caller that modifies it changes this box, and the
        // typed lists are not updated to match.
        return messageList;
    }

    public List<MessageInfo> getSuccessList() {
        return successList;
    }

    public List<MessageInfo> getTipList() {
        return tipList;
    }

    public List<MessageInfo> getErrorList() {
        return errorList;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    public void setData(Object data) {
        this.data = data;
    }

  
}
