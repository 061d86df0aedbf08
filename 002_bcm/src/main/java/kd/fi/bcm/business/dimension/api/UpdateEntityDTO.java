/*
 * Holds the changes for one organisation member, which batchUpdateEntity finds by number.
 * batchUpdateEntity leaves name, currency and changeType alone when they are null or empty, but it
 * sets simpleName whenever it is not null, so an empty string clears the short name. One
 * effectDate dates both the new currency record and the business-change record.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 修改实体成员对象: the changes of an organisation member, found by its number; fields left empty
 * are not changed.
 */
public class UpdateEntityDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 成员编码 */
    private String number;

    /** 成员名称 */
    private String name;

    /** 简称 */
    private String simpleName;

    /** 币别编码 */
    private String currency;

    /** 生效日期 */
    private Date effectDate;

    /** 变更类型 */
    private String changeType;

    /** 申请人ID */
    private Long applicantId;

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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    /**
     * The same date also closes the member's open currency records, but only when a currency is
     * given as well; left null, those records keep no expiry date.
     */
    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Long getApplicantId() {
        return applicantId;
    }

    public void setApplicantId(Long applicantId) {
        this.applicantId = applicantId;
    }
}
