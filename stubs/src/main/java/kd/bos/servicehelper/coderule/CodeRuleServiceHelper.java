// Stand-in for the host platform's CodeRuleServiceHelper.
package kd.bos.servicehelper.coderule;

public class CodeRuleServiceHelper {
}
