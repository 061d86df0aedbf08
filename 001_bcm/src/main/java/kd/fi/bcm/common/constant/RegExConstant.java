package kd.fi.bcm.common.constant;

/**
 * 正则表达式常量
 */
public class RegExConstant {

    /**
     * 维度编码正则表达式 （^(?!_)[-a-zA-Z0-9_.]+$  排除多字节字符和特殊字符）
     */
    public static final String dimNumRegEx = "^(?!_)[-a-zA-Z0-9_.]+$";
}
