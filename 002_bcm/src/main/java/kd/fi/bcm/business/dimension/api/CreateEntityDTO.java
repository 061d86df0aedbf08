/*
 * Serializable carrier of the inputs for creating an entity member under a scheme. It holds codes
 * for the member, its parent, control unit and currency, along with display names, aggregation
 * mode, organisation-type flags, effective date, change type, applicant and a set of property
 * codes. It has no logic; each field is read and written through a plain getter and setter, and
 * any validation is left to the code that consumes it.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * 创建实体成员对象
 *
 */
public class CreateEntityDTO implements Serializable {

    /**
     * Fixed so that serialized instances still deserialize after compatible field changes.
     * Changing it breaks compatibility with data that was already serialized.
     */
    private static final long serialVersionUID = 8258255246887683060L;
    /**
     * 方案编码
     */
    private String schemeNum;

    /**
     * 成员编码
     */
    private String number;

    /**
     * 成员名称
     */
    private String name;

    /**
     * 简称
     */
    private String simpleName;

    /**
     * 父成员编码
     */
    private String parentNum;

    /**
     * 汇总方式
     */
    private String aggoprt;

    /**
     * 是否经营单元或控制单元
     */
    private boolean independentOrg;

    /**
     * 控制单元编码
     */
    private String ctrlOrg;

    /**
     * 币别编码
     */
    private String currency;

    /**
     * 是否内部单位
     */
    private boolean innerOrg;

    /**
     * 是否外部单位
     */
    private boolean outerOrg;

    /**
     * 是否清算单位
     */
    private boolean clearOrg;

    /**
     * 备注
     */
    private String description;

    /**
     * 生效日期
     */
    private Date effectDate;

    /**
     * 变更类型
     */
    private String changeType;

    /**
     * 申请人ID
     */
    private Long applicantId;

    /**
     * 属性编码集合
     */
    private Set<String> propertyNumbers = new HashSet<>(16);

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    /**
     * The four organisation flags are primitives, so an unset flag reads as false rather than
     * null. A consumer cannot tell "not given" from "no".
     */
    public boolean isIndependentOrg() {
        return independentOrg;
    }

    public void setIndependentOrg(boolean independentOrg) {
        this.independentOrg = independentOrg;
    }

    public String getCtrlOrg() {
        return ctrlOrg;
    }

    public void setCtrlOrg(String ctrlOrg) {
        this.ctrlOrg = ctrlOrg;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isInnerOrg() {
        return innerOrg;
    }

    public void setInnerOrg(boolean innerOrg) {
        this.innerOrg = innerOrg;
    }

    public boolean isOuterOrg() {
        return outerOrg;
    }

    public void setOuterOrg(boolean outerOrg) {
        this.outerOrg = outerOrg;
    }

    public boolean isClearOrg() {
        return clearOrg;
    }

    public void setClearOrg(boolean clearOrg) {
        this.clearOrg = clearOrg;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * effectDate is stored by reference, so mutating the Date after setting it changes what this
     * object holds.
     */
    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * applicantId is a boxed Long and stays null unless set, unlike the boolean flags.
     */
    public Long getApplicantId() {
        return applicantId;
    }

    public void setApplicantId(Long applicantId) {
        this.applicantId = applicantId;
    }

    public String getSchemeNum() {
        return schemeNum;
    }

    public void setSchemeNum(String schemeNum) {
        this.schemeNum = schemeNum;
    }

    /**
     * Returns the live set, so callers may add property codes to it directly. It starts empty, not
     * null.
     */
    public Set<String> getPropertyNumbers() {
        return propertyNumbers;
    }

    /**
     * Replaces the whole set, and accepts null; after a null is set, getPropertyNumbers returns
     * null.
     */
    public void setPropertyNumbers(Set<String> propertyNumbers) {
        this.propertyNumbers = propertyNumbers;
    }
}
