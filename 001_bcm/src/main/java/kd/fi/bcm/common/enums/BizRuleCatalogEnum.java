/*
 * Defines the fixed tree of business-rule process catalogs. Each constant has a localized name, a
 * number used as its key, its parent's number and its depth. Root has no parent and level 0, and
 * each child sits one level below its parent, so the chain SEICA → SEJE → EJET → CT → root runs
 * through levels 4, 3, 2, 1, 0. getBizRuleCatalogEnumByNumber looks a number up and throws on
 * unknown input, while getNumberSet and getAllBizRuleProcessCatalogNumber collect all numbers.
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
 * <li>功能描述： 业务规则过程分类枚举 </li>
 *
 */
public enum BizRuleCatalogEnum {
	
	/**
	 * Names are resolved once when the enum class initializes, so they keep the language active at
	 * that moment.
	 */
	Root(ResManager.loadKDString("全部","BizRuleCatalogEnum_0",
			"fi-bcm-common", new Object[0]),"root",null,0),
	
	Normal(ResManager.loadKDString("通用", "BizRuleCatalogEnum_1",
			"fi-bcm-common", new Object[0]),"Normal","root",1),
	
	BFLY(ResManager.loadKDString("年结", "BizRuleCatalogEnum_2",
			"fi-bcm-common", new Object[0]),"BFLY","root",1),
	
	CC(ResManager.loadKDString("合并贡献", "BizRuleCatalogEnum_3",
			"fi-bcm-common", new Object[0]),"CC","root",1),

	/**
	 * PC is a child of CC, and IRpt, Tra and CS hang under PC at level 3.
	 */
	PC(ResManager.loadKDString("比例合并", "BizRuleCatalogEnum_4",
			"fi-bcm-common", new Object[0]),"PC","CC",2),
	IRpt(ResManager.loadKDString("个别报表", "BizRuleCatalogEnum_5",
			"fi-bcm-common", new Object[0]),"IRpt","PC",3),
	Tra(ResManager.loadKDString("折算", "BizRuleCatalogEnum_6",
			"fi-bcm-common", new Object[0]),"Tra","PC",3),
	CS(ResManager.loadKDString("合并报表", "BizRuleCatalogEnum_7",
			"fi-bcm-common", new Object[0]),"CS","PC",3),
	
	EJE(ResManager.loadKDString("抵销", "BizRuleCatalogEnum_8",
			"fi-bcm-common", new Object[0]),"EJE","CC",2),
	
	EICA(ResManager.loadKDString("往来类", "BizRuleCatalogEnum_9",
			"fi-bcm-common", new Object[0]),"EICA","EJE",3),
	
	EIT(ResManager.loadKDString("交易类", "BizRuleCatalogEnum_10",
			"fi-bcm-common", new Object[0]),"EIT","EJE",3),
	
	EOE(ResManager.loadKDString("投资类", "BizRuleCatalogEnum_11",
			"fi-bcm-common", new Object[0]),"EOE","EJE",3),
	
	ECF(ResManager.loadKDString("现金流类", "BizRuleCatalogEnum_12",
			"fi-bcm-common", new Object[0]),"ECF","EJE",3),
	
	EOther(ResManager.loadKDString("其他", "BizRuleCatalogEnum_13",
			"fi-bcm-common", new Object[0]),"EOther","EJE",3),
	
	ADJ(ResManager.loadKDString("调整", "BizRuleCatalogEnum_14",
			"fi-bcm-common", new Object[0]),"ADJ","CC",2),
	
	
	
	CT(ResManager.loadKDString("合并汇总", "BizRuleCatalogEnum_15",
			"fi-bcm-common", new Object[0]),"CT","root",1),
	
	CSTE(ResManager.loadKDString("合并录入", "BizRuleCatalogEnum_16",
			"fi-bcm-common", new Object[0]),"CSTE","CT",2),
	
	SIRpt(ResManager.loadKDString("报表汇总", "BizRuleCatalogEnum_17",
			"fi-bcm-common", new Object[0]),"SIRpt","CT",2),
	
	ADJT(ResManager.loadKDString("调整汇总", "BizRuleCatalogEnum_18",
			"fi-bcm-common", new Object[0]),"ADJT","CT",2),
	
	SADJ(ResManager.loadKDString("子公司调整", "BizRuleCatalogEnum_19",
			"fi-bcm-common", new Object[0]),"SADJ","ADJT",3),
	
	DADJ(ResManager.loadKDString("合并单元调整", "BizRuleCatalogEnum_20",
			"fi-bcm-common", new Object[0]),"DADJ","ADJT",3),
	
	EJET(ResManager.loadKDString("抵销汇总", "BizRuleCatalogEnum_21",
			"fi-bcm-common", new Object[0]),"EJET","CT",2),
	
	SEJE(ResManager.loadKDString("子公司抵销", "BizRuleCatalogEnum_22",
			"fi-bcm-common", new Object[0]),"SEJE","EJET",3),
	
	/**
	 * The SE entries reuse the resource keys and texts of the EJE children, so EICA and SEICA both
	 * show the _9 text. The same label therefore appears under two parents, and only number and
	 * parent tell the entries apart.
	 */
	SEICA(ResManager.loadKDString("往来类", "BizRuleCatalogEnum_9",
			"fi-bcm-common", new Object[0]),"SEICA","SEJE",4),
	
	SEIT(ResManager.loadKDString("交易类", "BizRuleCatalogEnum_10",
			"fi-bcm-common", new Object[0]),"SEIT","SEJE",4),
	
	SEOE(ResManager.loadKDString("投资类", "BizRuleCatalogEnum_11",
			"fi-bcm-common", new Object[0]),"SEOE","SEJE",4),
	
	SECF(ResManager.loadKDString("现金流类", "BizRuleCatalogEnum_12",
			"fi-bcm-common", new Object[0]),"SECF","SEJE",4),
	
	SEOther(ResManager.loadKDString("其他", "BizRuleCatalogEnum_13",
			"fi-bcm-common", new Object[0]),"SEOther","SEJE",4),
	
	DEJE(ResManager.loadKDString("合并单元抵销", "BizRuleCatalogEnum_23",
			"fi-bcm-common", new Object[0]),"DEJE","EJET",3)
	
	;

	
	private String name;
	
	private String number;
	
	/**
	 * Holds the parent's number, not a reference to the parent constant; resolve it with
	 * getBizRuleCatalogEnumByNumber. It is null only for Root.
	 */
	private String parent;
	
	/**
	 * Depth in the tree, one more than the parent's level. Each constant states it explicitly, so
	 * a new entry must give a value consistent with its parent.
	 */
	private int level;
	
	private BizRuleCatalogEnum(String name,String number,String parent,int level ) {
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
	 * Returns an unordered set of all numbers, suited to membership checks. Every number is
	 * distinct, so the set's size equals the constant count.
	 */
	public static Set<String> getNumberSet(){
		BizRuleCatalogEnum[] es = BizRuleCatalogEnum.class.getEnumConstants();
		Set<String> set = new HashSet<>(es.length);
		for(BizRuleCatalogEnum e : es) {
			set.add(e.getNumber());
		}
		return set;
	}
	
	public static BizRuleCatalogEnum getBizRuleCatalogEnumByNumber(String number) {
		
		for(BizRuleCatalogEnum e : values()) {
			// The match is exact and case-sensitive: "root" finds Root but "Root" does not. A null
			// or unknown number raises KDBizException with that number in the message.
			if(e.getNumber().equals(number)) {
				return e;
			}
		}
		
		throw new KDBizException(String.format(
				ResManager.loadKDString("错误的业务规则过程分类编码：“%s”。", "BizRuleCatalogEnum_24",
						"fi-bcm-common", new Object[0]),
				number));
	}
	
	/**
	 * Unlike getNumberSet, this keeps declaration order, so "root" comes first and every parent
	 * precedes its children.
	 */
	public static List<String> getAllBizRuleProcessCatalogNumber(){
		BizRuleCatalogEnum[] es = BizRuleCatalogEnum.class.getEnumConstants();
		List<String> list = new ArrayList<>(es.length);
		for(BizRuleCatalogEnum e : es) {
			list.add(e.getNumber());
		}
		return list;
	}
	
}
