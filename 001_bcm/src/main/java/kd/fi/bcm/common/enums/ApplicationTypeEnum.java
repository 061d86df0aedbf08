/*
 * Identifies application types; each constant carries a localized display name, an index code and
 * an application number (appnum). getApplication and getEnumByIndex convert an index to a
 * constant, and getEnumByNumber converts an appnum. All three fall back to CM on empty or
 * unmatched input rather than failing. Predicate helpers group constants, such as the
 * budget-related EB, BGMD, BGBD and BGM, by index, by appnum or by identity.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * 
 * <li>功能描述：应用类型 </li>
 *
 */
public enum ApplicationTypeEnum {

	/**
	 * Index codes follow neither declaration order nor a gap-free sequence: IEP is "99", BGMD "7"
	 * and FIDM "8". Compare them as strings, never by ordinal.
	 */
	CM(getCM(),"1","cm"),
	RPT(getRPT(),"2","rpt"),
	UNRPT(getUNRPT(),"3","unrpt"),
	EB(getEB(),"4","eb"),
	/**
	 * PUB shares appnum "rpt" with RPT. getEnumByNumber("rpt") scans in declaration order and
	 * therefore returns RPT, never PUB.
	 */
	PUB(getPUB(),"5","rpt"),
	IEP(getIEP(),"99","iep"),
	BGBD(getBGBD(),"9","bgbd"),
	BGMD(getBGMD(),"7","bgmd"),
	BGM(getBGM(),"10","bgm"),
	BGC(getBGC(),"11","bgc"),
	WF(getWF(),"12","wftask"), // 工作流
	FAR(getFAR(),"13","far"), //绩效分析
	FIDM(getFIDM(),"8","fidm"), // 披露管理
	DI(getDI(),"14","di");

	/**
	 * Display name loaded when the enum class initializes; getName does a fresh lookup instead for
	 * every index it has a case for.
	 */
	public final String name;
	
	public final String index;
	
	public final String appnum;
	
	private ApplicationTypeEnum(String name,String index) {
		this.name = name;
		this.index = index;
		this.appnum = ApplicationTypeEnum.getApplication(index).getAppnum();
	}
	
	private ApplicationTypeEnum(String name,String index,String appnum) {
		this.name = name;
		this.index = index;
		this.appnum = appnum;
	}

	/**
	 * Resolves the localized name again on each call, chosen by index. DI's "14" has no case, so
	 * DI returns the name captured at class initialization.
	 */
	public String getName() {
		switch (this.index) {
		case "1":
			return getCM();
		case "2":
			return getRPT();
		case "3":
			return getUNRPT();
		case "4":
			return getEB();
		case "5":
			return getPUB();
		case "99":
			return getIEP();
		case "9":
			return getBGBD();
		case "7":
			return getBGMD();
		case "8":
			return getFIDM();
		case "10":
			return getBGM();
		case "11":
			return getBGC();
		case "12":
			return getWF();
		case "13":
			return getFAR();
		default:
			return this.name;
		}
	}
	
	public String getOIndex() {
		//original index
		return index;
	}
	
	public String getAppnum() {
		return appnum;
	}
	/**
	 * 
	 * <li>功能描述：通过字符串转化为枚举 </li>
	 * @param application 类型index
	 * @return 对应枚举，未匹配时为CM
	 */
	public static ApplicationTypeEnum getApplication(String application) {
		
		// Empty input maps to CM without scanning. An unknown index such as "6" also ends at CM
		// below, so a CM result does not prove the input was "1".
		if(StringUtils.isEmpty(application)) {
			return CM;
		}
		
		for(ApplicationTypeEnum apt : ApplicationTypeEnum.values()) {
			if(application.equals(apt.index)) {
				return apt;
			}
		}
		
		return CM;
	}
	
	/**
	 * 
	 * <li>功能描述：通过字符串转化为枚举 </li>
	 * @param appNum 类型appNum
	 * @return 对应枚举，未匹配时为CM
	 */
	public static ApplicationTypeEnum getEnumByNumber(String appNum) {

		if (StringUtils.isEmpty(appNum)) {
			return CM;
		}

		for (ApplicationTypeEnum apt : ApplicationTypeEnum.values()) {
			if (appNum.equals(apt.appnum)) {
				return apt;
			}
		}

		return CM;
	}
	
	/**
	 * 
	 * <li>功能描述：通过字符串转化为枚举 </li>
	 * @param index 类型Index
	 * @return 对应枚举，未匹配时为CM
	 */
	public static ApplicationTypeEnum getEnumByIndex(String index) {

		// Gives the same results as getApplication: an empty or unmatched index yields CM.
		if (StringUtils.isEmpty(index)) {
			return CM;
		}

		for (ApplicationTypeEnum apt : ApplicationTypeEnum.values()) {
			if (index.equals(apt.index)) {
				return apt;
			}
		}

		return CM;
	}
	
	/**
	 * 
	 * <li>功能描述：根据类型index判断是否预算类应用</li>
	 * @param reporttype 类型
	 * @return 是否
	 */
	public static boolean isEBOrBGMDOrBGBDOrBGM(String reporttype) {

		// Returns true only when reporttype equals one of the index codes "4", "7", "9" or "10".
		// For example, "10" (BGM) gives true and "11" (BGC) gives false. A null input fails every
		// equals test and yields false.
		if (!EB.index.equals(reporttype) && !BGMD.index.equals(reporttype)
				&& !BGBD.index.equals(reporttype)&& !BGM.index.equals(reporttype)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 
	 * <li>功能描述：根据应用编码判断是否预算类应用</li>
	 * @param appnum 应用编码
	 * @return 是否
	 */
	public static boolean isEBOrBGMDOrBGBDOrBGMByApp(String appnum) {

		// Applies the same test to appnum, so only "eb", "bgmd", "bgbd" or "bgm" give true.
		if (!EB.appnum.equals(appnum) && !BGMD.appnum.equals(appnum)
				&& !BGBD.appnum.equals(appnum)&& !BGM.appnum.equals(appnum)) {
			return false;
		}
		return true;
	}
	
	public static boolean isEBOrBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {

		// Compares by identity, so a null app yields false.
		return EB == app || BGMD == app
				|| BGBD == app || BGM == app;
	}
	
	public static boolean isBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {

		// Uses the same identity test as above but leaves out EB.
		return BGMD == app
				|| BGBD == app || BGM == app;
	}

	/**
	 * <li>功能描述：是否披露管理</li>
	 */
	public static boolean isFIDM(ApplicationTypeEnum app) {
		return FIDM == app;
	}

	/**
	 * <li>功能描述：是否绩效分析</li>
	 */
	public static boolean isFAR(ApplicationTypeEnum app) {
		return FAR == app;
	}

	/**
	 * <li>功能描述：是否费用预算</li>
	 */
	public static boolean isEB(ApplicationTypeEnum app) {
		return EB == app;
	}

	/**
	 * <li>功能描述：获取合并报表</li>
	 * */
	private static String getCM() {
		return ResManager.loadKDString("合并报表", "ApplicationTypeEnum_0",
				"fi-bcm-common", new Object[0]);
	}
	/**
	 * <li>功能描述：获取个别报表</li>
	 * */
	private static String getRPT() {
		return ResManager.loadKDString("个别报表",
				"ApplicationTypeEnum_1", "fi-bcm-common", new Object[0]);
	}
	/**
	 * <li>功能描述：获取个别报表未完成</li>
	 * */
	private static String getUNRPT() {
		return ResManager.loadKDString("个别报表未完成",
				"ApplicationTypeEnum_2", "fi-bcm-common", new Object[0]);
	}
	
	private static String getEB() {
		return ResManager.loadKDString("费用预算",
				"ApplicationTypeEnum_3", "fi-bcm-common", new Object[0]);
	}
	
	private static String getPUB() {
		return ResManager.loadKDString("个别报表公用",
				"ApplicationTypeEnum_4", "fi-bcm-common", new Object[0]);
	}
	
	private static String getIEP() {
		return ResManager.loadKDString("智能核算",
				"ApplicationTypeEnum_5", "fi-bcm-common", new Object[0]);		
	}
	
	private static String getBGBD() {
		return ResManager.loadKDString("企业绩效云基础资料",
				"ApplicationTypeEnum_6", "fi-bcm-common", new Object[0]);		
	}

	private static String getFIDM() {
		return ResManager.loadKDString("披露管理",
				"ApplicationTypeEnum_11", "fi-bcm-common", new Object[0]);
	}

	private static String getDI() {
		return ResManager.loadKDString("集成管理",
				"ApplicationTypeEnum_12", "fi-bcm-common", new Object[0]);
	}

	private static String getFAR() {
		return ResManager.loadKDString("绩效分析",
				"ApplicationTypeEnum_13", "fi-bcm-common", new Object[0]);
	}
	
	private static String getBGMD() {
		return ResManager.loadKDString("企业绩效云预算体系",
				"ApplicationTypeEnum_7", "fi-bcm-common", new Object[0]);	
	}
	
	private static String getBGM() {
		return ResManager.loadKDString("企业绩效云全面预算",
				"ApplicationTypeEnum_8", "fi-bcm-common", new Object[0]);	
	}
	private static String getBGC() {
		return ResManager.loadKDString("企业绩效云预算控制",
				"ApplicationTypeEnum_9", "fi-bcm-common", new Object[0]);	
	}
	private static String getWF() {
		return ResManager.loadKDString("工作流",
				"ApplicationTypeEnum_10", "fi-bcm-common", new Object[0]);	
	}
}
