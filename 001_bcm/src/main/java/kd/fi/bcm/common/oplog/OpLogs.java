package kd.fi.bcm.common.oplog;

import java.io.Serializable;

/**
 * Operation event logs of a model.
 */
public class OpLogs {

    private OpLogs() {
    }

    /** One operation event, published to the operation-log index of its model. */
    public static class OpEventLog implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Picks the model whose operation-log index receives the event; the event holds nothing
         * else.
         */
        private String modelNumber;

        public String getModelNumber() {
            return modelNumber;
        }

        public void setModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
        }
    }
}
