/*
 * Describes one dimension line inside a BasePointInfo: whether the dimension floats and at which
 * offset, its member scopes, the member to add relative to and where, and the flags for sequence
 * and hide. The line keeps a reference to its owning BasePointInfo and reads that object's
 * direction and current range. By default, the getters for memberAddOf and addPositionEnum first
 * re-check memberAddOf through TemplateUtil and store the result, so reading them can change the
 * state. equals and hashCode use only the dimension, the float flag, the offset, the add position
 * and the add-of member.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.TemplateUtil;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BasePointInnerLineInfo implements Serializable {

	private static final long		serialVersionUID	= 1L;

	private IDimension				dimension;							// 维度
	private boolean					isFloated			= false;		// 是否浮动的
	private int						offset				= -1;			// 浮动的偏移量, -1:不限制,
																		// 0:第1个成员, 1:第2个成员,
																		// 2：第3个成员，依次类推
	private List<DynaMembScopeInfo>	dynaMembScopes		= new ArrayList<DynaMembScopeInfo>(0);

	private IDimMember				memberAddOf;											// 基准点中维度的成员(非浮动维度的情况)
	private MembAddPositionEnum		addPositionEnum;										// 增加基准点的位置(浮动维度的情况和基准的成员的位置关系)
	/**
	 * getDirect and explainFloatPosition dereference this owner, so it must be set.
	 */
	private BasePointInfo			basePointInfo;

	private boolean					isSeq				= false;
	private boolean					ishide				= false;
	private String					numberfrom;

	public BasePointInnerLineInfo(BasePointInfo basePointInfo, IDimension dimension, boolean isFloated) {
		this.basePointInfo = basePointInfo;
		this.dimension = dimension;
		this.isFloated = isFloated;
	}

	public IDimension getDimension() {
		return dimension;
	}

	public void setDimension(IDimension dimension) {
		this.dimension = dimension;
	}

	public boolean isFloated() {
		return isFloated;
	}

	public void setFloated(boolean isFloated) {
		this.isFloated = isFloated;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public List<DynaMembScopeInfo> getDynaMembScopes() {
		return dynaMembScopes;
	}

	public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
		this.dynaMembScopes = dynaMembScopes;
	}

	/**
	 * With the check on, the checked member replaces the stored one, so later unchecked reads
	 * return the checked value.
	 */
	public IDimMember getMemberAddOf(boolean isNeedCheck) {
		if (isNeedCheck) {
			this.memberAddOf = TemplateUtil.checkMemberAddOf(this.memberAddOf);
		}
		return memberAddOf;
	}

	public IDimMember getMemberAddOf() {
		return getMemberAddOf(true);
	}

	public void setMemberAddOf(IDimMember memberAddOf) {
		this.memberAddOf = memberAddOf;
	}

	/**
	 * When the check leaves no member, the add position is cleared and stays cleared. A position
	 * without its reference member is never returned by the checking variant.
	 */
	public MembAddPositionEnum getAddPositionEnum(boolean isNeedCheck) {
		if (isNeedCheck) {
			this.memberAddOf = TemplateUtil.checkMemberAddOf(this.memberAddOf);
			if (memberAddOf == null) {
				addPositionEnum = null;
			}
		}
		return addPositionEnum;
	}

	public MembAddPositionEnum getAddPositionEnum() {
		return getAddPositionEnum(true);
	}

	public void setAddPositionEnum(MembAddPositionEnum addPositionEnum) {
		this.addPositionEnum = addPositionEnum;
	}

	public int getDirect() {
		return basePointInfo.getDirect();
	}

	/**
	 * The offset indexes the axis serial of the owning range. The default -1, meaning
	 * unrestricted, names no position and gives an empty text, as a dimension that is not floated.
	 */
	public String explainFloatPosition() {
		if (isFloated && offset >= 0) {
			// The offset must be less than the length of this serial array, or the array access
			// throws.
			String[] serial = ExcelUtils.calColAxisSerial(basePointInfo.getDynaRange());
			return serial[offset];
		}
		return "";
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

	@Override
	public int hashCode() {
		// Reads memberAddOf directly instead of through the checking getter, so hashing and equals
		// do not trigger the TemplateUtil check.
		return new HashCodeBuilder().append(dimension).append(isFloated).append(offset).append(addPositionEnum)
				.append(memberAddOf).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof BasePointInnerLineInfo))
			return false;
		BasePointInnerLineInfo oth = (BasePointInnerLineInfo) obj;
		return new EqualsBuilder().append(dimension, oth.dimension).append(isFloated, oth.isFloated())
				.append(offset, oth.offset).append(addPositionEnum, oth.addPositionEnum)
				.append(memberAddOf, oth.memberAddOf).isEquals();
	}

	public boolean isSeq() {
		return isSeq;
	}

	public void setSeq(boolean isSeq) {
		this.isSeq = isSeq;
	}

	public String getNumberfrom() {
		return numberfrom;
	}

	public void setNumberfrom(String numberfrom) {
		this.numberfrom = numberfrom;
	}

	public void setIshide(boolean ishide) {
		this.ishide = ishide;
	}

	public boolean isIshide() {
		return ishide;
	}

	/**
	 * Joins each scope's dimension number, member number, range id and custom flag with no
	 * separators. For example, dimension "ACC", member "1001", range id 5 and custom false give
	 * "ACC10015false". With no scopes, the result is only this line's dimension number.
	 */
	public String toScopeString() {
		if (!dynaMembScopes.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			dynaMembScopes.forEach(scinfo -> {
				sb.append(scinfo.getMember().getDimension().getNumber()).append(scinfo.getMember().getNumber()).append(scinfo.getRangeId()).append(scinfo.isCustom());

			});

			return sb.toString();
		}
		return this.getDimension().getNumber();
	}
}
