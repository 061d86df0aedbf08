/*
 * Carries one shareholding to add through the investment API, naming the shareholder, invested
 * company, change type, holder currency and share case by member number rather than by id. All
 * fields are boxed, so any of them can be null. Under InvMsCheckHelper.checkDto this makes every
 * field required, remark and iscontrol included, and each one is reported by name when null.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 股权关系: one shareholding to add through the API, by member numbers; saveFlag true saves the
 * checked rows, otherwise they are only checked.
 */
public class InvShareRelaDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Boolean, so besides true and false it can be null when the caller leaves it out.
     */
    private Boolean saveFlag;
    private Long modelId;
    private String shareHolderNum;
    private String investeeCompanyNum;
    private String invChangeTypeNum;
    private Boolean iscontrol;
    private BigDecimal shareScale;
    private Date investDate;
    /**
     * Like shareScale, a BigDecimal, which keeps the decimal digits the caller sent.
     */
    private BigDecimal investAmount;
    private String holderCurrencyNum;
    private String shareCaseNum;
    private String remark;

    public Boolean getSaveFlag() {
        return saveFlag;
    }

    public void setSaveFlag(Boolean saveFlag) {
        this.saveFlag = saveFlag;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getShareHolderNum() {
        return shareHolderNum;
    }

    public void setShareHolderNum(String shareHolderNum) {
        this.shareHolderNum = shareHolderNum;
    }

    public String getInvesteeCompanyNum() {
        return investeeCompanyNum;
    }

    public void setInvesteeCompanyNum(String investeeCompanyNum) {
        this.investeeCompanyNum = investeeCompanyNum;
    }

    public String getInvChangeTypeNum() {
        return invChangeTypeNum;
    }

    public void setInvChangeTypeNum(String invChangeTypeNum) {
        this.invChangeTypeNum = invChangeTypeNum;
    }

    /** 是否达成控制 (null when not given) */
    @JsonProperty("iscontrol")
    public Boolean isIscontrol() {
        return iscontrol;
    }

    /**
     * Jackson detects an is-prefixed getter only when it returns primitive boolean, so a Boolean
     * iscontrol needs these annotations; both accessors are pinned to the JSON name "iscontrol".
     */
    @JsonProperty("iscontrol")
    public void setIscontrol(Boolean iscontrol) {
        this.iscontrol = iscontrol;
    }

    /** 期末持股比例, in percent */
    public BigDecimal getShareScale() {
        return shareScale;
    }

    public void setShareScale(BigDecimal shareScale) {
        this.shareScale = shareScale;
    }

    public Date getInvestDate() {
        return investDate;
    }

    public void setInvestDate(Date investDate) {
        this.investDate = investDate;
    }

    public BigDecimal getInvestAmount() {
        return investAmount;
    }

    public void setInvestAmount(BigDecimal investAmount) {
        this.investAmount = investAmount;
    }

    public String getHolderCurrencyNum() {
        return holderCurrencyNum;
    }

    public void setHolderCurrencyNum(String holderCurrencyNum) {
        this.holderCurrencyNum = holderCurrencyNum;
    }

    public String getShareCaseNum() {
        return shareCaseNum;
    }

    public void setShareCaseNum(String shareCaseNum) {
        this.shareCaseNum = shareCaseNum;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
