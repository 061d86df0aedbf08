/*
 * Holds default members for common dimensions, filled through a builder callback, and a
 * parent-child check flag that starts as true.
 */
package kd.fi.bcm.business.sql;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.StringUtils;

/**
 * 结果数据校验器，保存公共维度的默认成员
 * 
 *
 */
public class MDDataChecker {
	private boolean isCheckPar_Son = true;
	private final Map<String,String> commonInfoMap = new HashMap<>(8);
	public void build(IBuilderCommonInfo builder){
		Objects.requireNonNull(builder);
		builder.build(this.commonInfoMap);
	}

	/**
	 * Returns member when it is non-empty; otherwise the stored default for dim, or null when no
	 * default was recorded.
	 */
	public String getOrDefault(String dim,String member){
		return StringUtils.isNotEmpty(member) ? member : getMembByDim(dim);
	}

	private String getMembByDim(String dim){
		return this.commonInfoMap.get(dim);
	}

	public boolean isCheckPar_Son() {
		return isCheckPar_Son;
	}

	public void setCheckPar_Son(boolean checkPar_Son) {
		isCheckPar_Son = checkPar_Son;
	}

	interface IBuilderCommonInfo {
		void build(Map<String, String> commonInfo);
	}
}
