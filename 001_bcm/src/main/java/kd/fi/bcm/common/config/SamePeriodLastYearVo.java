/*
 * Serializable holder for one same-period-last-year exchange rate setting: a scenario code, the
 * current period code, the period whose rate is used, and the modifying user's id and last update
 * time. It has only plain getters and setters and does no checking, so any field may be null.
 */
package kd.fi.bcm.common.config;

import java.io.Serializable;
import java.util.Date;

/**
 * description: 同期上年汇率vo
 *
 */
public class SamePeriodLastYearVo implements Serializable {

    /**
     * Fixed so that serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 情景编码
     */
    private String sceario;

    /**
     * 当前期间编码
     */
    private String currentPeriod;

    /**
     * 同期上年编码
     */
    private String exchangePeriod;


    /**
     * 修改人id
     */
    private Long userId;
    /**
     * 最后更新日期
     */
    private Date modifyTime;


    public String getSceario() {
        return sceario;
    }

    public void setSceario(String sceario) {
        this.sceario = sceario;
    }

    public String getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(String currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public String getExchangePeriod() {
        return exchangePeriod;
    }

    public void setExchangePeriod(String exchangePeriod) {
        this.exchangePeriod = exchangePeriod;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
