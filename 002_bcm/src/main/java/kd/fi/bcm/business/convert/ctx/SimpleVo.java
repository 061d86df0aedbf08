/*
 * Immutable pair of a dimension member's number and id, built directly or copied from a SimpleItem
 * or tree node, with value equality so instances can be compared by content.
 */
package kd.fi.bcm.business.convert.ctx;

import java.util.Objects;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 简单值对象 维度成员快照Job内部使用
 */
public class  SimpleVo {
	
	public final String number;
	public final Long id;
	
	public SimpleVo(String number, Long id) {
		super();
		this.number = number;
		this.id = id;
	}
	
	public static SimpleVo newOne(String number, Long id) {
		return new SimpleVo(number, id);
	}

	public static SimpleVo newOne(SimpleItem si) {
		return new SimpleVo(si.getNumber(), si.getId());
	}

	public static SimpleVo newOne(IDNumberTreeNode node) {
		return new SimpleVo(node.getNumber(), node.getId());
	}
	
	/**
	 * Equal only when both number and id match, nulls included; an object of any other type falls
	 * back to identity comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SimpleVo) {
			SimpleVo other = (SimpleVo) obj;
			return Objects.equals(this.number, other.number)
					&& Objects.equals(this.id, other.id);
		}
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(id, number);
	}
	
}
