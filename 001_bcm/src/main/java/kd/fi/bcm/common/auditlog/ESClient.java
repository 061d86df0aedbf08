/*
 * Builds one shared Elasticsearch high-level REST client on first use from a JVM system property
 * and hands the same instance to every later caller. A missing or blank property makes the first
 * call throw a KDBizException carrying this class's error code.
 */
package kd.fi.bcm.common.auditlog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 审计日志的 ES 客户端：地址取系统参数 fi.bcm.es.urls（以逗号分隔，如 http://es1:9200,http://es2:9200），建一次后共用
 */
public class ESClient {

    public static final String URLS_PROPERTY = "fi.bcm.es.urls";

    private static volatile RestHighLevelClient client;

    private ESClient() {
    }

    public static RestHighLevelClient getESClient() {
        // Double-checked locking on a volatile field: only the first caller builds the client, and
        // later changes to the property are not seen.
        if (client == null) {
            synchronized (ESClient.class) {
                if (client == null) {
                    client = new RestHighLevelClient(RestClient.builder(hosts()));
                }
            }
        }
        return client;
    }

    private static HttpHost[] hosts() {
        String urls = System.getProperty(URLS_PROPERTY);
        if (urls == null || urls.trim().isEmpty()) {
            throw new KDBizException(getErrorCode(), new Object[]{ResManager.loadKDString("未配置审计日志的ES地址。", "ESClient_0", "fi-bcm-common", new Object[0])});
        }
        List<HttpHost> hosts = new ArrayList<>();
        // Spaces around commas are dropped before each URL goes to HttpHost.create.
        for (String url : urls.trim().split("\\s*,\\s*")) {
            hosts.add(HttpHost.create(url));
        }
        return hosts.toArray(new HttpHost[0]);
    }

    /**
     * ES 访问出错的错误码，消息带一个参数（原因）
     */
    public static ErrorCode getErrorCode() {
        return new ErrorCode("bcm.auditlog.es", ResManager.loadKDString("审计日志ES访问失败：%s", "ESClient_1", "fi-bcm-common", new Object[0]));
    }
}
