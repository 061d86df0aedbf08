/*
 * Key names and values used inside MQ message payload maps, such as cache-clear options, cache
 * keys, the audit index key, data-collect keys and the trace-log key. The sending and receiving
 * sides read the same map entries through these strings, so a change to one must be made on both
 * sides.
 */
package kd.fi.bcm.common.mq;

/**
 * <code>MQConstant</code>  消息体常量
 *
 */
public class MQConstant {


    /** 待清理本地缓存Keys */
    public static final String Local_cache_keys = "Local_cache_keys";

    /** 清理类型 */
    public static final String clear_type = "clear_type";
    /** 模糊清理 */
    public static final String clear_all_like = "clear_all_like";
    /** 清理指定Key */
    public static final String clear_equals = "clear_equals";
    /** 全清 */
    public static final String clear_all_cache = "clear_all_cache";

    /** 缓存类型 */
    public static final String cache_type = "cache_type";
    /**
     * The value "all_cache" differs from the constant's name.
     */
    public static final String cache_type_all = "all_cache";

    ////////缓存key
    
    /** 模型编号Key */
    public static final String modelNumber = "model";
    /** 维度编号Key */
    public static final String dimNumber = "dim";

    // 审计日志聚合
    public static final String auditLogIndexName = "_esindex";

    /**数据归集相关*/
    public static final String datdCollectCtx = "dataCollectCtx";
    /**
     * The data-collect payload holds the context string under datdCollectCtx and the org id list
     * under datdCollectOrg.
     */
    public static final String datdCollectOrg = "dataCollectOrg";

    /**
     * tracelog消息报文key
     */
    public static final String TRACELOGMSG = "tracelogmsg";
}
