/*
 * Holds string constants shared across the analysis code: field keys, paths such as "model.id"
 * that reach a field of a referenced object, separator and quote characters, and keys for
 * messages, buttons and dimensions. The class only carries constants, and its private constructor
 * blocks instances.
 */
package kd.fi.bcm.business.faranalysis;

/**
 * 业务相关常量
 * 
 */
public class NoBusinessConst {
	public static final String ID = "id";
	public static final String CHAPTERID = "chapterid";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String URL = "url";
	public static final String MODEL = "model";
	/**
	 * A dotted path, unlike the single keys around it: it reaches the id of the object held in the
	 * model field.
	 */
	public static final String MODEL_ID = "model.id";
	public static final String DMMODEL = "dmmodel";
	public static final String MODELHUMPID = "modelId";
	public static final String MODELTYPE = "modeltype";
	public static final String DIMENSION = "dimension";
	public static final String CREATOR = "creator";
	public static final String CREATEDATE = "createdate";
	public static final String CREATETIME = "createtime";
	public static final String MODIFIER = "modifier";
	public static final String MODIFYDATE = "modifydate";
	public static final String MODIFYTIME = "modifytime";
	public static final String VALUETYPE = "valuetype";
	public static final String KEY = "key";
	public static final String MODULE = "module";
	public static final String DATASET = "dataset";
	public static final String ENTRYENTITY = "entryentity";
	public static final String DEFAULTVALUE = "defaultvalue";
	public static final String DIMMEMBERTYPE = "dimmembertype";
	public static final String MEMBER = "member";
	/**
	 * Mixed case, unlike most keys here, so a lookup must match it exactly.
	 */
	public static final String SHORTNUMBER = "shortNumber";
	public static final String BTNOK = "btnok";
	public static final String MEMBERNAME = "membername";
	public static final String MEMBERNUM = "membernum";

	/**
	 * 分割符号常量
	 */
	public static final String LEFT_BRACKET = "{";
	public static final String RIGHT_BRACKET = "}";
	public static final String SEMICOLON = ";";
	public static final String DROP = ".";
	public static final String COMMA = ",";
	/**
	 * A comma followed by a double quote.
	 */
	public static final String COMMA_SEPARATOR = ",\"";
	/**
	 * The same value as COMMA, so either name gives the same split or join.
	 */
	public static final String SEPARATOR = ",";
	public static final String ORG_RELA_SIGN = "_";
	/**
	 * Quote, comma, quote: joining values a and b with this and wrapping the result in
	 * QUOTATION_MARK gives "a","b".
	 */
	public static final String ESCAPE_COMMA = "\",\"";
	public static final String QUOTATION_MARK = "\"";
	public static final String MSG = "msg";
	public static final String ERROR = "error";
	public static final String DATA = "data";
	public static final String ITEM = "item";
	public static final String MEMBER_MODEL = "membermodel";
	/**
	 * Differs from MODIFIER ("modifier") by one letter, so the two keys are not interchangeable.
	 */
	public static final String MODIFIOR = "modifior";

	// 维度ID
	public static final String DIM_ID = "dimid";
	public static final String DIM_VOS = "dimVos";
	
	/**
	 * The same value as BTNOK, so both names match the same button key.
	 */
	public static final String BTN_OK = "btnok";
	public static final String MEMBER_ID = "memberid";
	
	public static final String GET_DATASET_MODEL_NUMBER = "get_dataset_model_number";
	
	public static final String FORMULA_TYPE = "formulatype";
	
	private NoBusinessConst() {
		/* 不允许创建对象 */
	}

}
