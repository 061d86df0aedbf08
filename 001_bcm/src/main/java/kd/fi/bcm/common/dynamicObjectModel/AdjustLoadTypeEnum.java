/*
 * Six plain constants naming load kinds, with no fields or behaviour.
 */
package kd.fi.bcm.common.dynamicObjectModel;

public enum AdjustLoadTypeEnum {
    DataSetRow,
    LoadNoFields,
    LoadWithFields,
    LoadFromCache,
    Query,
    SpreadRow;
}
