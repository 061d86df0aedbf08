package kd.fi.bcm.common.mq;

/**
 * <code>MQMessageTypeEnum</code>  消息类型
 *
 */
public enum  MQMessageTypeEnum {


    //多租户缓存清理
    /** 模板分发缓存清理 */
    Type_TemplateDispense_Cache_Clear,
    /** 模板缓存清理 */
    Type_Template_Cache_Clear,

    /** 本地缓存清理 */
    Type_Local_Cache_Clear,

    /** 审计日志汇总索引 */
    Type_Audit_Summary_Log,

    /** 操作日志事件-相关操作 */
    Type_Op_event_Log,

    /** 数据归集*/
    Type_DataCollect,

    /** 数据追踪*/
    Type_DataTrace_DataFrom,

    /**数据集成处理*/
    Type_Integration,

    /**数据集成处理*/
    Type_DIIntegration,

    /**数据集成处理*/
    Type_DIIntegrationBat,
    
    /** 本地缓存加载 */
    Type_Local_Cache_Reload,

    Type_TraceLogMsg,

    Type_AdjustDimOperationLogMsg;

}
