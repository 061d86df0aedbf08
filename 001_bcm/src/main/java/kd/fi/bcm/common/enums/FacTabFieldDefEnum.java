/*
 * Defines the built-in report fields, each pairing a localized display label with a fixed column
 * name; the labels come from the static helpers, which run while the constants are created.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表内置字段定义
 */
public enum FacTabFieldDefEnum
{
	FIELD_MONEY( getMoneyField(), "FMONEY"),	
    FIELD_SOURCE( getSourceField(), "FSOURCE"),
    FIELD_LOCK( getLockField(), "FLOCK");

	private String field;
    private String name;

    /**
     * Arguments are label first, then column, so FIELD_MONEY gets the money-field label as name
     * and "FMONEY" as field.
     */
    FacTabFieldDefEnum( String name, String field ) {
        this.name = name;
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    private static String getMoneyField() {
        return ResManager.loadKDString("金额字段","FacTabFieldDefEnum_0","fi-bcm-common",new Object[0]);
    }
    
    private static String getSourceField() {
        return ResManager.loadKDString("数据来源","FacTabFieldDefEnum_2","fi-bcm-common",new Object[0]);
    }
    
    private static String getLockField() {
        return ResManager.loadKDString("报表锁定","FacTabFieldDefEnum_3","fi-bcm-common",new Object[0]);
    }
  
}
