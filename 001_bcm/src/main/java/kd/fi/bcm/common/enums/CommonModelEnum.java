/*
 * Holds one fixed model entry, DIMENSION_VAR, which pairs a localized name with a model id and a
 * dimension id, both 10000. getName resolves the name through the bridge on each call.
 */
package kd.fi.bcm.common.enums;

public enum CommonModelEnum {

        DIMENSION_VAR(new MultiLangEnumBridge("维度变量", "AccountUseEnum_4", "fi-bcm-common"), 10000L, 10000L);

        public final long modelId;
        public final long dimensionId;
        private MultiLangEnumBridge bridge;


        CommonModelEnum(MultiLangEnumBridge bridge, long modelId, long dimensionId) {
            this.bridge = bridge;
            this.modelId = modelId;
            this.dimensionId = dimensionId;
    }
        public String getName() {
            return bridge.loadKDString();
        }


        public long getModelId() {
            return modelId;
        }


        public long getDimensionId() {
            return dimensionId;
        }
    }
