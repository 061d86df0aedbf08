/*
 * Holds the map keys used for an internal-trade template's effective range data and text.
 */
package kd.fi.bcm.business.papertemplate;

public class PaperTemplateConstant {

    /**
     * 内部交易模板适用范围组织、年度
     */
    public static final String EFFECTIVE_DATA = "effectivedata";

    /**
     * 内部交易模板适用范围文本
     */
    public static final String EFFECTIVE_TEXT = "effectivetext";


}
