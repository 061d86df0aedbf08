/*
 * Turns a check formula's stored JSON result map into display data. packageFormulaResult builds a
 * template with #{factor} placeholders for a left or right result column, and adds one row per
 * factor with its formatted value. packFormulaResult writes the values straight into the left and
 * right formulas. The "leftresultcol" field key selects the left map; any other key selects the
 * right one.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.NumberUtils;

import org.apache.commons.lang.StringUtils;

public class FormulaAnalyseUtil {
	protected static Log log = LogFactory.getLog(FormulaAnalyseUtil.class);



	public static void packageFormulaResult(PackageDataEvent e, List<Map<String, Object>> data, String result,
			String resultMap, String fieldKey, TemplateTextItem templateTextItem,
			Set<String> noTempFormulas) {
		try {
			// A JSON parse failure falls through to the IOException handler, which only logs the
			// error, so no template or rows are set.
			Map<String, Object> allFormulaMap = (Map) JSONUtils.cast(resultMap,HashMap.class);
			String formula = getFormula(fieldKey,allFormulaMap);
			// Without a formula, the row's stored left or right result is shown as the template.
			if(StringUtils.isBlank(formula)){
				templateTextItem.setTem(getResult(e,fieldKey));
				return;
			}
			if (CheckedFormulaUtil.isSpecialFormula(formula)) {
				formula = lowerLinkFormula(formula);
			}
			// 进行文本替换
			Matcher matcher = ParamConstant.PATTERN_FORMULA.matcher(formula);
			// Reverse case-insensitive order puts a longer factor before any shorter one that is
			// its prefix ("AB2" before "AB"), so the longer one is replaced first; factors
			// differing only in case collapse into one entry.
			Set<String> treeSet = new TreeSet<String>((s1, s2) -> s2.compareToIgnoreCase(s1));
			Set<String> negativeNumber = new HashSet<String>();
			Map<String, Object> formulaMap = new HashMap<>(16);
			while (matcher.find()) {
				String group = matcher.group();
				treeSet.add(group);
				Object value = getFormulaMap(fieldKey,allFormulaMap).get(group);
				// Text values are wrapped in double quotes; a numeric value below zero marks its
				// factor for parentheses.
				if (value instanceof String) {
					formulaMap.put(group, String.format("\"%s\"", value));
				} else {
					String str = Objects.toString(value);
					if (NumberUtils.isNumber(str)) {
						BigDecimal valueBigDecimal = new BigDecimal(str);
						if (valueBigDecimal.compareTo(BigDecimal.ZERO) < 0) {
							negativeNumber.add(group);
						}
					}
					formulaMap.put(group, value);
				}
			}
			// True when nothing but factors and whitespace remains: "F1" gives true, while "F1+F2"
			// leaves "+" and gives false.
			boolean onlyOneFactor = "".equals(formula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(), "").trim());
			for (String s : treeSet) {
				// Factors listed in noTempFormulas get their literal value, or "0" when null,
				// instead of a placeholder.
				if(noTempFormulas.contains(s)){
					formula = replaceOutsidePlaceholders(formula, s, formulaMap.get(s) ==null  ? "0" : Objects.toString(formulaMap.get(s)));
					continue;
				}
				// In a multi-factor formula a negative factor is bracketed, so "A-B" with B = -5
				// becomes "#{A}-(#{B})".
				if (negativeNumber.contains(s) && !onlyOneFactor) {
					formula = replaceOutsidePlaceholders(formula, s, String.format("(#{%s})", s));
				}else if (formulaMap.get(s) instanceof String && ((String)formulaMap.get(s)).contains("Exception: ")){
					formula =  (String)formulaMap.get(s);
				} else {
					formula = replaceOutsidePlaceholders(formula, s, String.format("#{%s}", s));
				}
			}
			templateTextItem.setTem(formula);
			AtomicBoolean hasText = new AtomicBoolean(false);

			// hasText becomes true once any factor's value is text, which decides how null factors
			// are shown below.
			formulaMap.forEach((k, v)->{
				if (!hasText.get() && treeSet.contains(k)) {
					if (v instanceof String) {
						hasText.set(true);
					}
				}
			});
			for (Map.Entry<String, Object> entry : formulaMap.entrySet()) {
				String k = entry.getKey();
				Object v = entry.getValue();
				// A null factor becomes an empty quoted string if the formula has text values,
				// else "0"; each entry then becomes a row with key, row id and text formatted with
				// two decimals, or the result when the text is blank.
				if(treeSet.contains(k) && v == null){
					if(hasText.get()){
						v = "\"\"";
					}else{
						v = "0";
					}
				}else{
					v = String.valueOf(v);
				}
				formulaMap.put(k, v);
				Map<String, Object> map = new HashMap<>(3);
				map.put("key", k);
				map.put("id", e.getRowData().getLong("id"));
				if(StringUtils.isBlank(Objects.toString(v))){
					map.put("text", result);
				}else{
					map.put("text", NumberQuantileValueUtil.change2QuantileValue(Objects.toString(v)));
				}
				data.add(map);
			}
		} catch (IOException ioException) {
			log.error("resultmap json2object error!", ioException);
		}
	}

	private static String replaceOutsidePlaceholders(String formula, String s, String replacement) {
		// The alternation matches existing #{...} placeholders first and writes them back
		// unchanged, so after "AB" became "#{AB}" a later replacement of "A" leaves it alone.
		Matcher m = Pattern.compile("#\\{[^}]*\\}|" + Pattern.quote(s)).matcher(formula);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String found = m.group();
			// quoteReplacement keeps any "$" or "\" in values from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(found.startsWith("#{") ? found : replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Special formulas have ROUND, ABS and LEN lowered to lowercase before factors are matched.
	 */
	private static String lowerLinkFormula(String formula) {
		formula = formula.replace("ROUND(", "round(");
		formula = formula.replace("ABS(", "abs(");
		formula = formula.replace("LEN(", "len(");
		return formula;
	}

	@SDKMark
	public static Map<String, String> packFormulaResult(String resultMap) {
		Map<String, Object> allFormulaMap = null;
		try {
			allFormulaMap = (Map) JSONUtils.cast(resultMap,HashMap.class);
		} catch (IOException e) {
			return new HashMap<>();
		}
		Map<String, String> leftAndRightResultMap = new HashMap<>();
		if (allFormulaMap.containsKey("leftResultMap")) {
			Object lmap = allFormulaMap.get("leftResultMap");
			if (lmap instanceof Map) {
				Map<String, Object> lresultMap = (Map) lmap;
				if(lresultMap.containsKey("leftformula")){
					String leftFormula = Objects.toString(lresultMap.get("leftformula"));
					Matcher matcher = ParamConstant.PATTERN_FORMULA
							.matcher(leftFormula);
					Set<String> treeSet = new TreeSet<String>((s1, s2) -> s2.compareToIgnoreCase(s1));
					while (matcher.find()) {
						treeSet.add(matcher.group());
					}
					boolean onlyOneFactor = "".equals(
							leftFormula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(),
									"").trim());
					String leftResult = leftFormula;
					for (String key : treeSet) {
						Object result = lresultMap.get(key);
						if(result == null){
							// A missing factor value is shown as formatted zero; other values go
							// in raw, bracketed when negative unless the formula is a single
							// factor.
							leftResult = leftResult.replace(key, NumberQuantileValueUtil.change2QuantileValue(BCMConstant.Zero.toString()));
						}else{
							if (!onlyOneFactor && NumberUtils
									.isNegativeNumber(Objects.toString(result))) {
								leftResult = leftResult
										.replace(key, String.format("(%s)", result));
							} else {
								leftResult = leftResult
										.replace(key, Objects.toString(result));
							}
						}
					}
					leftAndRightResultMap.put("left", leftResult);
				}
			}
		}
		// Same steps as the left side, applied to "rightResultMap" and "rightformula".
		if (allFormulaMap.containsKey("rightResultMap")) {
			Object lmap = allFormulaMap.get("rightResultMap");
			if (lmap instanceof Map) {
				Map<String, Object> rresultMap = (Map) lmap;
				if(rresultMap.containsKey("rightformula")){
					String rightFormula = Objects.toString(rresultMap.get("rightformula"));
					Matcher matcher = ParamConstant.PATTERN_FORMULA
							.matcher(rightFormula);
					Set<String> treeSet = new TreeSet<String>((s1, s2) -> s2.compareToIgnoreCase(s1));
					while (matcher.find()) {
						treeSet.add(matcher.group());
					}
					boolean onlyOneFactor = "".equals(
							rightFormula.replaceAll(ParamConstant.PATTERN_FORMULA.pattern(),
									"").trim());
					String rightResult = rightFormula;
					for (String key : treeSet) {
						Object result = rresultMap.get(key);
						if(result == null){
							rightResult = rightResult.replace(key, NumberQuantileValueUtil.change2QuantileValue(BCMConstant.Zero.toString()));
						}else{
							if (!onlyOneFactor && NumberUtils
									.isNegativeNumber(Objects.toString(result))) {
								rightResult = rightResult
										.replace(key, String.format("(%s)", result));
							} else {
								rightResult = rightResult
										.replace(key, Objects.toString(result));
							}

						}
					}
					leftAndRightResultMap.put("right", rightResult);
				}
			}
		}
		return leftAndRightResultMap;
	}

	/**
	 * Returns null when the chosen side's map is missing or lacks its formula key.
	 */
	private static String getFormula(String fieldKey,Map<String, Object> allFormulaMap) {
		Map<String, Object> formulaMap = getFormulaMap(fieldKey, allFormulaMap);
		if(formulaMap == null){
			return null;
		}
		if("leftresultcol".equals(fieldKey)){
			return formulaMap.containsKey("leftformula") ? Objects.toString(formulaMap.get("leftformula")) : null;
		}
		return formulaMap.containsKey("rightformula") ? Objects.toString(formulaMap.get("rightformula")) : null;
	}

	private static Map<String, Object> getFormulaMap(String fieldKey,Map<String, Object> allFormulaMap) {
		if("leftresultcol".equals(fieldKey)){
			return (Map<String, Object>) allFormulaMap.get("leftResultMap");
		}
		return (Map<String, Object>) allFormulaMap.get("rightResultMap");
	}

	/**
	 * Reads the row's "fulllformula" for the left column and "fullrformula" for any other.
	 */
	public static String getFullFormula(PackageDataEvent e, String fieldKey){
		if (fieldKey.equals("leftresultcol")) {
			return e.getRowData().getString("fulllformula");
		}
		return e.getRowData().getString("fullrformula");
	}

	public static String getResult(PackageDataEvent e, String fieldKey){
		if (fieldKey.equals("leftresultcol")) {
			return e.getRowData().getString("leftresult");
		}
		return e.getRowData().getString("rightresult");
	}

}
