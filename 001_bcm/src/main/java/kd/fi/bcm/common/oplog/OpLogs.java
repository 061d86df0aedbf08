package kd.fi.bcm.common.oplog;

import java.io.Serializable;
import java.util.Date;

/**
 * Operation event logs: what a user did on which object of a model, and when.
 */
public class OpLogs {

    private OpLogs() {
    }

    /** One operation event, published to the operation-log index of its model. */
    public static class OpEventLog implements Serializable {

        private static final long serialVersionUID = 1L;

        private String modelNumber;
        private String operation;
        private String entity;
        private String description;
        private long userId;
        private Date time;

        public String getModelNumber() {
            return modelNumber;
        }

        public void setModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public Date getTime() {
            return time;
        }

        public void setTime(Date time) {
            this.time = time;
        }
    }
}
