// Stand-in for the platform's message of an operation result about one record.
package kd.bos.entity.operate.result;

import java.io.Serializable;

/**
 * A message of an operation result: its level (an ErrorLevel name), the entity and record it is
 * about (the record's primary key), a title and the text.
 */
public class OperateErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errorLevel;
    private String entityKey;
    private String title;
    private String message;
    private Object pkValue;

    private String errorCode;

    /** The code of the error (e.g. "illegal_entry_org"), null when the message has none. */
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return message;
    }
}
