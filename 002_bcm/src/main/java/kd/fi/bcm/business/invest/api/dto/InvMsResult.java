/*
 * Builds the result an investment microservice call returns: a code and message fixed by one
 * ResultEnum constant, plus an optional payload. Instances come only from success() or fail(...)
 * because the constructor is private. Code and message are final, and only data can change
 * afterwards, through setData, which returns the same object so a failure and its details can be
 * built in one expression.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 投资微服务接口结果: success or the kind of failure, with its data (the error details).
 */
public class InvMsResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The outcome of a call. */
    public enum ResultEnum {
        SUCCESS("0", "success"),
        PARAM_ERROR("1", ResManager.loadKDString("参数校验不通过", "InvMsResult_0", "fi-bcm-business", new Object[0])),
        NO_PERMISSION("2", ResManager.loadKDString("无权限", "InvMsResult_1", "fi-bcm-business", new Object[0])),
        BUSINESS_EXCEPTION("3", ResManager.loadKDString("业务处理异常", "InvMsResult_2", "fi-bcm-business", new Object[0]));

        private final String code;
        private final String message;

        ResultEnum(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    private final String code;
    private final String message;
    private Object data;

    private InvMsResult(ResultEnum result) {
        this.code = result.getCode();
        this.message = result.getMessage();
    }

    public static InvMsResult success() {
        return new InvMsResult(ResultEnum.SUCCESS);
    }

    public static InvMsResult fail(ResultEnum result) {
        return new InvMsResult(result);
    }

    /**
     * Success is decided by the code alone, so only a result built from SUCCESS, whose code is
     * "0", passes.
     */
    public boolean isSuccess() {
        return ResultEnum.SUCCESS.getCode().equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public InvMsResult setData(Object data) {
        this.data = data;
        return this;
    }
}
