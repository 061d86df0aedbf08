// Stand-in for the host platform's ICodeRuleService.
package kd.bos.coderule.api;

public interface ICodeRuleService {
}
