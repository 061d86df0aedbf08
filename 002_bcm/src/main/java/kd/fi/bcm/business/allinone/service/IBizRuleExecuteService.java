/*
 * Declares the entry points for running business rule scripts, either for a single context
 * organization or for organizations given as id/number pairs. Variants that take an execute type
 * narrow the rules loaded. In the implementation shown, variants without one use ALL, and the
 * return value reports whether any rule was found and executed.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.List;

import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

public interface IBizRuleExecuteService {

    /**
     * 单组织执行
     */
    boolean executeRule(List<String> processes, String currency);

    /**
     * 单组织执行
     */
    boolean executeRule(String process, String currency);

    /**
     * 单组织执行 带执行方式
     */
    boolean executeRule(List<String> processes, String currency, BizRuleExecuteTypeEnum executeType);

    /**
     * 单组织执行 process类型为 'Normal', 不支持多组织
     */
    boolean executeCommonRule(String process, String currency);


    
    /**
     * 多组织执行 process类型为 'Normal'
     */
    boolean executeMultiOrgCommonRule(String process, String currency,  PairList<Long, String> orgNums);
        
    /**
     * 多组织执行
     */
    boolean executeMultiOrgRule(List<String> processes, String currency,  PairList<Long, String> orgNums);

    /**
     * 多组织执行 带执行方式，不支持普通脚本
     */
    boolean executeMultiOrgRule(List<String> processes, String currency,
                                PairList<Long, String> orgNums, BizRuleExecuteTypeEnum executeType);
}
