/*
 * Defines the two-entry tree of business-rule scenario catalogs: Root ("root") with Admin
 * ("admin") beneath it. It uses the same name, number, parent and level layout and the same lookup
 * and collection methods as the process catalog enum. Levels here start at 1 for Root, not 0.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 
 * <li>功能描述：业务规则场景分类枚举 </li>
 *
 */
public enum BizRuleScenarioCatalogEnum {

	Root(ResManager.loadKDString("全部", "BizRuleScenarioCatalogEnum_1",
			"fi-bcm-common", new Object[0]),"root",null,1),
	
	
	Admin(ResManager.loadKDString("管理员专用", "BizRuleScenarioCatalogEnum_2",
			"fi-bcm-common", new Object[0]),"admin","root",2)
	
	;
	
	
	private String name;
	
	private String number;
	
	private String parent;
	
	private int level;

	private BizRuleScenarioCatalogEnum(String name,String number,String parent,int level) {
		this.name = name;
		this.number = number;
		this.parent = parent;
		this.level = level;
	}
	
	public int getLevel() {
		return level;
	}


	public String getName() {
		return name;
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getParent() {
		return parent;
	}
	
	/**
	 * The set is unordered, whereas getAllBizRuleProcessCatalogNumber below returns "root" then
	 * "admin".
	 */
	public static Set<String> getNumberSet(){
		
		Set<String> set = new HashSet<>(BizRuleScenarioCatalogEnum.values().length);
		for(BizRuleScenarioCatalogEnum e : BizRuleScenarioCatalogEnum.values()) {
			set.add(e.getNumber());
		}
		return set;
	}
	
	public static BizRuleScenarioCatalogEnum getBizRuleCatalogEnumByNumber(String number) {
		
		// The match is exact and case-sensitive, so anything other than "root" or "admin",
		// including null, raises KDBizException.
		for(BizRuleScenarioCatalogEnum e : BizRuleScenarioCatalogEnum.values()) {
			if(e.getNumber().equals(number)) {
				return e;
			}
		}
		
		throw new KDBizException(String.format(
				ResManager.loadKDString("错误的业务规则过程分类编码：“%s”", "BizRuleScenarioCatalogEnum_3",
						"fi-bcm-common", new Object[0]),
				number));
	}
	
	public static List<String> getAllBizRuleProcessCatalogNumber(){
		List<String> list = new ArrayList<>(BizRuleScenarioCatalogEnum.values().length);
		for(BizRuleScenarioCatalogEnum e : BizRuleScenarioCatalogEnum.values()) {
			list.add(e.getNumber());
		}
		return list;
	}

}
