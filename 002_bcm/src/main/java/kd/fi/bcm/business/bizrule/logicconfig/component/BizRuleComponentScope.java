/*
 * Builds a script fragment of the form scope(...).except(...) from the per-dimension BizRuleScope
 * entries of one model. generateJsScript first runs valid, which rejects any dimension whose
 * include and exclude strings are identical. It then renders each scope's include string and
 * exclude string through the private overload and joins the non-empty results with commas. The
 * overload splits a comma-separated member string into plain members, member@scope entries and
 * property:value entries, and writes each group under the dimension's short number, which it looks
 * up in the model. Validation and lookup errors collect in errorMsg and are thrown as a
 * KDBizException.
 */
package kd.fi.bcm.business.bizrule.logicconfig.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.lang.StringUtils;

public class BizRuleComponentScope implements BizRuleComponent{
	private List<BizRuleScope> scopes;
	private Long modelId;
	public BizRuleComponentScope(List<BizRuleScope> scopes,long modelId){
		this.scopes = scopes;
		this.modelId = modelId;
	}
	
	/**
	 * Never cleared on this instance, so each thrown KDBizException carries every message recorded
	 * so far, including messages from earlier calls.
	 */
	private List<String> errorMsg = new ArrayList<>();
	
	@Override
	public String toString(){
		StringBuilder stringBuilder = new StringBuilder();
		scopes.forEach(scope -> stringBuilder.append(scope.toString()));
		return stringBuilder.toString();
	}

	//scope(D01.in("BS200"),D02.in(""),D06.in(""),D07.in(""),D08.in(""),D09.in(""),D10.in(""),D11.in("")).
	//except(D01.in("BS200"),D02.in(""),D06.in(""),D07.in(""),D08.in(""),D09.in(""),D10.in(""),D11.in(""))
	@Override
	public String generateJsScript() {
		if (!valid()){
			throw new KDBizException(errorMsg.toString());
		}
		StringBuilder scopeInScripe = new StringBuilder();
		StringBuilder scopeExceptScripe = new StringBuilder();
		// The counters only decide whether a comma separator is needed, so scopes that render to
		// an empty fragment add neither text nor stray commas.
		int includeCount = 0;
		int excludeCount = 0;
		for(BizRuleScope scope : scopes){
			if (StringUtils.isNotEmpty(generateJsScript(scope, scope.getIncludeNumber()))){
				if (includeCount != 0){
					scopeInScripe.append(",");
				}
				scopeInScripe.append(generateJsScript(scope, scope.getIncludeNumber()));
				includeCount++;
			}
			if (StringUtils.isNotEmpty(generateJsScript(scope, scope.getExcludeNumber()))){
				if (excludeCount != 0){
					scopeExceptScripe.append(",");
				}
				scopeExceptScripe.append(generateJsScript(scope, scope.getExcludeNumber()));
				excludeCount++;
			}
		}
		// When no scope yields anything, the component produces an empty string instead of an
		// empty scope() call.
		if (scopeInScripe.length() == 0 && scopeExceptScripe.length() == 0){
			return "";
		}
		// If only exclude fragments exist, the result is scope() with an empty include list
		// followed by .except(...).
		StringBuilder stringBuilder = new StringBuilder("scope(");
		stringBuilder.append(scopeInScripe).append(")");
		if (scopeExceptScripe.length() == 0){
			return stringBuilder.toString();
		}
		stringBuilder.append(".except(").append(scopeExceptScripe).append(")");
		return stringBuilder.toString();
	}

	@Override
	public boolean valid() {
		for(BizRuleScope scope : scopes){
			// Only the whole include string is compared with the whole exclude string, so "a,b"
			// against "b,a" passes even though the same members appear in both.
			if (StringUtils.isNotEmpty(scope.getDimension()) && StringUtils.isNotEmpty(scope.getExcludeNumber()) &&
					StringUtils.isNotEmpty(scope.getIncludeNumber()) && scope.getExcludeNumber().equals(scope.getIncludeNumber())){
				errorMsg.add(String.format(ResManager.loadKDString("维度[%s]包含成员和排除成员相同", "BizRuleFunctionScope_0", "fi-bcm-business"),scope.getDimension()));
				return false;
			}
		}
		return true;
	}


	/**
	 * 基于bizRuleScope生成对应的脚本
	 * @param bizRuleScope bizRuleScope
	 * @param scopeStr 成员范围，如 "bs3,a@1,b@2"
	 * @return 脚本
	 *  */
	private String generateJsScript(BizRuleScope bizRuleScope,String scopeStr) {
		StringBuilder stringBuilder = new StringBuilder();
		String modelNum = MemberReader.findModelNumberById(modelId);
		Map<String, String> dimensionMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
		List<String> scopeNumsOnlyMyself = new ArrayList<>(10);
		List<String> scopeNumsOther = new ArrayList<>(10);
		Map<String, List<String>> propertyMap = new HashMap<>(16);
		// Example: "bs3,a@1,p:v" gives plain member bs3, scoped entry a@1 and property p mapped to
		// [v]; empty pieces such as those from ",," are skipped.
		String[] scopeNums = scopeStr.split(",");
		for(String str : scopeNums){
			if (StringUtils.isNotEmpty(str)){
				// The "@" test runs before the ":" test, so an entry containing both characters is
				// treated as a scoped member.
				if(str.contains("@")){
					// 其他成员 
					scopeNumsOther.add(str);
				}else if(str.contains(":")){
					// 自定义属性
					String[] splits=str.split(":");
					propertyMap.putIfAbsent(splits[0],new ArrayList<>());
					propertyMap.get(splits[0]).add(splits[1]);
				}else {
					scopeNumsOnlyMyself.add(str);
				}
			}
		}
		// The dimension number is mapped back to its short number; if none is found an error is
		// recorded, and a scope with members throws while an empty one yields an empty string.
		String shortNumber = getShortnumberFromMap(dimensionMap, bizRuleScope.getDimension());
		if (StringUtils.isNotEmpty(shortNumber)) {
			// 仅包含自身
			if(!scopeNumsOnlyMyself.isEmpty()) {
				int count = 0;
				// Example: short number D01 with plain members bs3 and bs4 renders as
				// D01.in("bs3","bs4").
				stringBuilder.append(shortNumber).append(".in(");
				for (String strMyself : scopeNumsOnlyMyself) {
					if (count == scopeNumsOnlyMyself.size() - 1) {
						stringBuilder.append("\"").append(strMyself).append("\"");
					} else {
						stringBuilder.append("\"").append(strMyself).append("\",");
					}
					count++;
				}
				stringBuilder.append(")");
			}
			//  其他
			if(!scopeNumsOther.isEmpty()) {
				if(!scopeNumsOnlyMyself.isEmpty()) {
					stringBuilder.append(",");
				}

				int count1 = 0;
				for (String strOther : scopeNumsOther) {
					stringBuilder.append(shortNumber).append("[\"");
					String memberStr = strOther.substring(0, strOther.indexOf("@"));
					String scopeInt = strOther.substring(strOther.indexOf("@") + 1);
					// "a@1" renders as D01["a"] followed by the function name that BizRuleUtil
					// returns for scope 1. A non-numeric suffix makes parseInt throw
					// NumberFormatException.
					stringBuilder.append(memberStr).append("\"].").append(BizRuleUtil.getFunctionNameByScope(Integer.parseInt(scopeInt)));
					if (count1 != scopeNumsOther.size() - 1) {
						stringBuilder.append(",");
					}
					count1++;
				}
			}
			//自定义属性
			if(propertyMap.size()>0) {
				// This separator test uses the builder's length, so it covers output from either
				// earlier group.
				if (stringBuilder.length() > 0) {
					stringBuilder.append(",");
				}
				int index = 0;
				// Entries come out in HashMap order, not input order. Example: "p:v1,p:v2" renders
				// as D01.within("p",["v1","v2"]).
				for (Map.Entry<String, List<String>> entry : propertyMap.entrySet()) {
					stringBuilder.append(shortNumber);
					stringBuilder.append(".within(").append("\"").append(entry.getKey()).append("\"")
							.append(",[");
					StringJoiner sj=new StringJoiner(",");
					for (String pro : entry.getValue()) {
						sj.add("\"" +pro + "\"");
					}
					stringBuilder.append(sj).append("])");

					if (index != propertyMap.size() - 1) {
						stringBuilder.append(",");
					}
					index++;
				}
			}

		} else {
			errorMsg.add(String.format(ResManager.loadKDString("维度[%s]没有对应的简码","BizRuleFunctionScope_1", "fi-bcm-business"), bizRuleScope.getDimension()));
			if (!scopeNumsOnlyMyself.isEmpty() || !scopeNumsOther.isEmpty() || !propertyMap.isEmpty()) {
				throw new KDBizException(errorMsg.toString());
			}
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Reverse lookup in the short-number-to-number map. It returns the first key whose value
	 * equals the dimension number, or null when none matches.
	 */
	private String getShortnumberFromMap(Map<String,String> dimensionMap,String dimension){
		for(Map.Entry<String,String> entry : dimensionMap.entrySet()){
			if(entry.getValue().equals(dimension)){
				return entry.getKey();
			}
		}
		return null;
	}
}
