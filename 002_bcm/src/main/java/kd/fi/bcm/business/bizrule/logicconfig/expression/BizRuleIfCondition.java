/*
 * Holds one condition of a business rule's if-clause and renders it as a script boolean expression
 * over ctx and the dimension's short number. Conditions are built from a form row by
 * transferFromDynamicObject or from a serialized string by parseCondition, and toString writes the
 * same pipe- and semicolon-separated layout back. generateJsScript calls valid first, which checks
 * that the method suits the condition field and that the required single or multi value is
 * present; otherwise it throws the collected messages. appendQuotation turns a comma-separated
 * value list into quoted literals and expands property:value entries into the member numbers
 * matched under that property value in the model.
 */
package kd.fi.bcm.business.bizrule.logicconfig.expression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.enums.rule.YesOrNoEnum;
import kd.fi.bcm.computing.util.TreeStructureServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 业务规则的判断条件，可生成对应的JS脚本
 */
public class BizRuleIfCondition implements JsExpression {

	private LinkSymbolEnum linkSymbol; // 关联符号
	private SysDimensionEnum dimension; //维度
	private String conditionNumber;//过滤字段
	private String conditionName;//字段名称
	private CheckMethodEnum method;//判断方法
	private String conditionContentNumber; //单选条件值，多个用","分隔
	private String multiConditionContentNumber; //多个用","
	private String conditionContentName;//单选条件值名称
	private String multiConditionContentName;//多选条件值名称
	/**
	 * Read from the last column in parseCondition and written back as the last column by toString.
	 */
	private int priority;
	/**
	 * Used for the property lookups in generateJsScript and appendQuotation.
	 * transferFromDynamicObject does not set it, so there it stays 0.
	 */
	private long modelId;
	
	/**
	 * Never cleared, so a thrown exception lists every message this instance has recorded.
	 */
	private List<String> errorMsg = new ArrayList<>();

	public String getMultiConditionContentNumber() {
		return multiConditionContentNumber;
	}

	public void setMultiConditionContentNumber(String multiConditionContentNumber) {
		this.multiConditionContentNumber = multiConditionContentNumber;
	}

	public String getConditionName() {
		return conditionName;
	}

	public void setConditionName(String conditionName) {
		this.conditionName = conditionName;
	}

	public String getConditionContentName() {
		return conditionContentName;
	}

	public void setConditionContentName(String conditionContentName) {
		this.conditionContentName = conditionContentName;
	}

	public LinkSymbolEnum getLinkSymbol() {
		return linkSymbol;
	}

	public void setLinkSymbol(LinkSymbolEnum linkSymbol) {
		this.linkSymbol = linkSymbol;
	}

	public String getConditionNumber() {
		return conditionNumber;
	}

	public void setConditionNumber(String conditionNumber) {
		this.conditionNumber = conditionNumber;
	}

	public String getConditionContentNumber() {
		return conditionContentNumber;
	}

	public void setConditionContentNumber(String conditionContentNumber) {
		this.conditionContentNumber = conditionContentNumber;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public SysDimensionEnum getDimension() {
		return dimension;
	}

	public void setDimension(SysDimensionEnum dimension) {
		this.dimension = dimension;
	}

	public CheckMethodEnum getMethod() {
		return method;
	}

	public void setMethod(CheckMethodEnum method) {
		this.method = method;
	}

	/**
	 * 生成判断条件的JS脚本
	 */
	@Override
	public String generateJsScript() {
		if (!valid()){
			throw new KDBizException(errorMsg.toString());
		}
		StringBuilder stringBuilder = new StringBuilder();

		// The link symbol's script is written as a prefix so that conditions can be chained; a
		// null link adds nothing.
		if(linkSymbol != null){
			stringBuilder.append(linkSymbol.getJsScript());
		}
		// Example: INCLUDE with multi value "a,b" renders as
		// ["a","b"].<express>(ctx.<short>.<conditionNumber>), which tests whether the list
		// contains the context member's field.
		if(method == CheckMethodEnum.INCLUDE || method == CheckMethodEnum.NOT_INCLUDE) {
			stringBuilder.append("[").
					append(appendQuotation(multiConditionContentNumber)).
					append("]").append(".").
					append(method.getExpress()).
					append("(").
					append("ctx").
					append(".").
					append(dimension.getShortnumber()).
					append(".").
					append(conditionNumber).
					append(")");
			if (method == CheckMethodEnum.NOT_INCLUDE){
				// NOT_INCLUDE reuses the contains call and compares its result with the method's
				// default condition using EQUAL's operator.
				stringBuilder.append(CheckMethodEnum.EQUAL.getExpress()).append(method.getDefaultCondition());
			}
		} else {
			if (BizRuleConstant.COMMON_METHOD.contains(method)) {
				stringBuilder.append("ctx").append(".").append(dimension.getShortnumber()).append(".");
				// For property conditions, the property value's long number is looked up and the
				// segment before the first "!" becomes the field name.
				if ("properties".equals(conditionNumber) ){
					String longNumber = TreeStructureServiceHelper
							.getLongNumber("bcm_definedpropertyvalue", getDimension().getNumber(), conditionContentNumber, modelId);
					stringBuilder.append(longNumber.split("!")[0]).append(method.getExpress()).append(appendQuotation(conditionContentNumber));
				}else {
					stringBuilder.append(conditionNumber).append(method.getExpress()).append(appendQuotation(conditionContentNumber));

				}
			} else if (BizRuleConstant.VALID_METHOD.contains(method)) {
				// Methods in VALID_METHOD are formatted directly on the short number without the
				// ctx prefix, then compared with the default condition.
				stringBuilder.append(dimension.getShortnumber()).append(".")
						.append(String.format(method.getExpress(), appendQuotation(conditionContentNumber))).append(CheckMethodEnum.EQUAL.getExpress()).append(method.getDefaultCondition());
			} else {
				stringBuilder.append("ctx").append(".").append(dimension.getShortnumber()).append(".").append(String.format(method.getExpress(),appendQuotation(conditionContentNumber)
				)).append(CheckMethodEnum.EQUAL.getExpress()).append(method.getDefaultCondition());
			}
		}
		return stringBuilder.toString();
	}

	private String appendQuotation(String content) {
		/**
		 * isIC和isDependent是不用拼字符串的
		 */
		if (StringUtils.isEmpty(content.trim())){
			return "";
		}

		String[] split = content.split(",");
		StringBuilder stringBuilder = new StringBuilder();
		for (String s : split) {
			// For isIC and isDependent, each element is replaced by the YesOrNoEnum script of the
			// whole conditionContentNumber, not of that element.
			if ("isIC".equals(conditionNumber) || "isDependent".equals(conditionNumber)) {
				stringBuilder.append(YesOrNoEnum.getEnumByValue(conditionContentNumber).getJsScript());
			}else {
				/**
				 * 如果中数据中包含冒号，则是自定义属性条件，据此转换即可
				 */
				if (s.contains(":")) {
					String[] property = s.split(":");
					String propertKey = property[0];
					String propertVal = property[1];
					// Every cached property value node is scanned; if several match the dimension
					// id and value number, the last one wins.
					Long dimensionId = MemberReader.getDimensionIdByNum(modelId, getDimension().getNumber());
					DimPropList.getDimPropList(dimensionId).getPropList();
					Map<Long, IDNumberTreeNode> allNodeFromCache =
							MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", modelId);
					IDNumberTreeNode exist=null;
					for (IDNumberTreeNode node : allNodeFromCache.values()) {
						if (Objects.equals(node.getDimId(), dimensionId) && node.getNumber().equals(propertVal)) {
							exist=node;
						}
					}
					if(exist!=null && exist!=IDNumberTreeNode.NotFoundTreeNode) {
						StringJoiner sj=new StringJoiner(",");
						Set<String> numbers=new HashSet<>();
						// The member numbers matched for the property value are gathered into a
						// set, so duplicates collapse; the 10 passed here is handed to
						// MembRangeItem unchanged.
						new MembRangeItem(dimension.getMemberTreefrom(),
								exist.getId(),
								exist.getNumber(), 10, true, modelId).matchItems(simpleItem -> {
							numbers.add(simpleItem.getNumber());
						});
						if(numbers.size()==0){
							// continue skips the trailing comma below, so an expansion with no
							// members adds nothing to the output.
							continue;
						}else {
							for (String number : numbers) {
								sj.add("\"" + number + "\"");
							}
                            stringBuilder.append(sj);
                        }
					}
				} else {
					stringBuilder.append("\"");
					stringBuilder.append(s.trim());
					stringBuilder.append("\"");
				}
			}
			stringBuilder.append(",");
		}
		if (stringBuilder.length() == 0) {
			return "";
		}
		// The last trailing comma is dropped. Example: "a, b" becomes "a","b", each element
		// trimmed and quoted.
		return stringBuilder.substring(0, stringBuilder.length() - 1);
	}

	public boolean valid() {
		// Field-specific method limits are checked first; the first rule that fails records one
		// message and ends validation.
		if (BizRuleConstant.SUPPORT_EQUAL_METHOD.contains(conditionNumber) && !BizRuleConstant.EQUAL_METHOD.contains(method)){
			errorMsg.add(getMsg(BizRuleConstant.EQUAL_METHOD));
			return false;
		}else if (BizRuleConstant.SUPPORT_EQUAL_AND_INCLUDE_METHOD.contains(conditionNumber) && !BizRuleConstant.EQUAL_AND_INCLUDE_METHOD.contains(method)){
			errorMsg.add(getMsg(BizRuleConstant.EQUAL_AND_INCLUDE_METHOD));
			return false;
		}else {
			switch (method) {
				// Detail checks need no condition value.
				case DETAIL:
				case NOT_DETAIL:
					break;
				case INCLUDE:
				case NOT_INCLUDE:
					// An empty multi-value list is recorded as an error and valid returns false.
					if (StringUtils.isBlank(multiConditionContentNumber)){
						errorMsg.add(ResManager.loadKDString("条件值多选不能为空", "BizRuleIfCondition_0", "fi-bcm-business"));
						return false;
					}
					break;
				case VALID_LEAF:
				case NOT_VALID_LEAF:
				case VALID_CHILD:
				case NOT_VALID_CHILD:
				case VALID_SUBORDINATE:
				case NOT_VALID_SUBORDINATE:
					if (dimension != SysDimensionEnum.Entity) {
						errorMsg.add(ResManager.loadKDString("判断有效明细成员/有效直接下级成员/有效下级成员仅适用于组织维度",
								"BizRuleIfCondition_1", "fi-bcm-business"));
						return false;
					}
					// 组织维度继续校验单选条件值
				default:
					if (StringUtils.isBlank(conditionContentNumber)){
						errorMsg.add(ResManager.loadKDString("条件值单选不能为空", "BizRuleIfCondition_2", "fi-bcm-business"));
						return false;
					}
			}
		}
		return true;
	}
	
	/**
	 * The message names the condition's display name and the allowed methods as the list's string
	 * form.
	 */
	private String getMsg(List<CheckMethodEnum> methodEnums){
		return String.format(ResManager.loadKDString("当前判断条件[%1$s]仅支持[%2$s]判断方法", "BizRuleIfCondition_3","fi-bcm-business"),conditionName, methodEnums);
	}

	/**
	 * Maps a form row's fields onto a new condition. modelId and errorMsg keep their defaults.
	 */
	public static BizRuleIfCondition transferFromDynamicObject(DynamicObject dynamicObject){
		BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
		bizRuleIfCondition.setLinkSymbol(LinkSymbolEnum.getEnumByValue(dynamicObject.getString("link")));
		bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByMemberTreemodel(dynamicObject.getString("main_dimension")));
		bizRuleIfCondition.setConditionName(dynamicObject.getString("check_condition"));
		bizRuleIfCondition.setConditionNumber(dynamicObject.getString("check_condition_number"));
		bizRuleIfCondition.setConditionContentName(dynamicObject.getString("condition_value1"));
		bizRuleIfCondition.setConditionContentNumber(dynamicObject.getString("condition_value1_number"));
		bizRuleIfCondition.setMultiConditionContentName(dynamicObject.getString("condition_value2"));
		bizRuleIfCondition.setMultiConditionContentNumber(dynamicObject.getString("condition_value2_number"));
		bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByValue(dynamicObject.getString("check_method")));
		bizRuleIfCondition.setPriority(dynamicObject.getInt("priority"));
		return bizRuleIfCondition;
	}

	/**
	 * 条件之间用";"分隔，字段用"|"分隔，第一个条件没有关联符号
	 */
	public static List<BizRuleIfCondition> parseCondition(String conditionNum, String conditionName,long modelId){
		List<BizRuleIfCondition> conditions = new ArrayList<>();
		if (StringUtils.isNotEmpty(conditionNum)){
			String[] nums = conditionNum.split(";");
			// names must split into at least as many parts as nums, and each name part must have
			// as many columns as it is indexed at, or the loop throws
			// ArrayIndexOutOfBoundsException.
			String[] names = conditionName.split(";");

			for(int i = 0; i < nums.length; i++) {
				String num = nums[i];
				String name = names[i];
				String[] numColumns = num.split("\\|");
				String[] nameColumns = name.split("\\|");
				// 第一行的linksymbol 为空
				if (i == 0){
					// The first entry has five columns (tree model, field, method, value,
					// priority) and gets an EMPTY link symbol; later entries put the link symbol
					// in front, making six.
					int j = 0; // 设置j表示哪一个值
					BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
					bizRuleIfCondition.setLinkSymbol(LinkSymbolEnum.EMPTY);
					bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByMemberTreemodel(numColumns[j++]));
					bizRuleIfCondition.setConditionNumber(numColumns[j]);
					bizRuleIfCondition.setConditionName(nameColumns[j]);
					j++;
					String methodVal = numColumns[j];
					bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByValue(methodVal));
					j++;
					// The method value decides whether the value column fills the multi-value
					// fields (INCLUDE, NOT_INCLUDE) or the single-value fields.
					if(methodVal.equals(CheckMethodEnum.INCLUDE.getValue()) || methodVal.equals(CheckMethodEnum.NOT_INCLUDE.getValue())){
						bizRuleIfCondition.setMultiConditionContentNumber(numColumns[j]);
						bizRuleIfCondition.setMultiConditionContentName(nameColumns[j]);
					} else {
						bizRuleIfCondition.setConditionContentNumber(numColumns[j]);
						bizRuleIfCondition.setConditionContentName(nameColumns[j]);
					}
					j++;
					// The priority column must be an integer, or parseInt throws
					// NumberFormatException.
					bizRuleIfCondition.setPriority(Integer.parseInt(numColumns[j++]));
					bizRuleIfCondition.setModelId(modelId);
					conditions.add(bizRuleIfCondition);
				} else {
					BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
					bizRuleIfCondition.setLinkSymbol(LinkSymbolEnum.getEnumByValue(numColumns[0]));
					bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByMemberTreemodel(numColumns[1]));
					bizRuleIfCondition.setConditionNumber(numColumns[2]);
					bizRuleIfCondition.setConditionName(nameColumns[2]);
					String methodVal = numColumns[3];
					bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByValue(methodVal));
					if(methodVal.equals(CheckMethodEnum.INCLUDE.getValue()) || methodVal.equals(CheckMethodEnum.NOT_INCLUDE.getValue())){
						bizRuleIfCondition.setMultiConditionContentNumber(numColumns[4]);
						bizRuleIfCondition.setMultiConditionContentName(nameColumns[4]);
					} else {
						bizRuleIfCondition.setConditionContentNumber(numColumns[4]);
						bizRuleIfCondition.setConditionContentName(nameColumns[4]);
					}
					bizRuleIfCondition.setPriority(Integer.parseInt(numColumns[5]));
					bizRuleIfCondition.setModelId(modelId);
					conditions.add(bizRuleIfCondition);
				}
			}
		}
		return conditions;
	}


	@Override
	public String toString(){
		StringJoiner joiner = new StringJoiner("|");
		// Omitting the EMPTY link keeps the first condition at five columns, matching the layout
		// parseCondition reads.
		if (linkSymbol != LinkSymbolEnum.EMPTY){
			joiner.add(linkSymbol.getValue());
		}
		joiner.add(dimension.getMemberTreemodel())
		      .add(conditionNumber)
		      .add(method.getValue())
		      .add(StringUtils.isEmpty(conditionContentNumber) ? multiConditionContentNumber : conditionContentNumber)
		      .add(String.valueOf(priority));
		return joiner +";";
	}

	public void setMultiConditionContentName(String multiConditionContentName) {
		this.multiConditionContentName = multiConditionContentName;
	}

	public String getMultiConditionContentName() {
		return multiConditionContentName;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}
}
