package kd.fi.bcm.service;

import java.util.Map;

/**
 * 组织成员微服务：由其他系统批量新增、修改体系的组织成员
 */
public interface EntityMemberMsService {

    /**
     * 批量新增组织；paramJson 为新增组织的列表
     */
    Map<String, Object> batchCreateEntity(String modelNum, String paramJson);

    /**
     * 批量修改组织；paramJson 为修改组织的列表
     */
    Map<String, Object> batchUpdateEntity(String modelNum, String paramJson);
}
