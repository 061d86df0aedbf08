/*
 * Names the two ways a dimension can appear on a page, each with a localized label and a
 * one-character index.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 页面维度选择类型
 */
public enum PageDimSelectTypeEnum
{
	PAGEDIM(getPagedim(),'0'),FILTERDIM(getFilterDim(),'1');
    public final String value;

    public final char index;

    PageDimSelectTypeEnum(String value, char index) {
        this.value = value;
        this.index = index;
    }

    /**
     * Reloads the label by index on each call, so it can differ from the value field, which holds
     * the text loaded when the constants were created; any other index falls back to value.
     */
    public String getValue() {
    	switch ( this.index ) {
    		case '0':
    			return ResManager.loadKDString("页面维","PageDimSelectTypeEnum_1","fi-bcm-common",new Object[0]);
    		case '1':
    			return ResManager.loadKDString("联动维","PageDimSelectTypeEnum_2","fi-bcm-common",new Object[0]);
    	}
    	return value;
    }
    
    private static String getPagedim() {
        return ResManager.loadKDString("页面维","PageDimSelectTypeEnum_1","fi-bcm-common",new Object[0]);
    }
    
    private static String getFilterDim() {
        return ResManager.loadKDString("联动维","PageDimSelectTypeEnum_2","fi-bcm-common",new Object[0]);
    }
}
