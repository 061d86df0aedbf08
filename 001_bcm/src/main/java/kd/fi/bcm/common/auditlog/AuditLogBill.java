/*
 * A plain serializable bean filled through its setters; it does no checking or conversion, so
 * every field stays null until set and holds whatever the caller gives. Dimension members are kept
 * as whole DynamicObject rows, one field for each of the thirteen preset dimensions in
 * PresetConstant plus six more, c1Dy to c6Dy.
 */
package kd.fi.bcm.common.auditlog;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审计日志的一行：一次操作（事件、操作人、时间）改动的一个单元格（维度成员、旧值、新值）
 */
public class AuditLogBill implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identifier strings stored as given; the bill neither generates nor checks them.
     */
    private String eventId;
    private String dataDocId;
    private String traceId;
    /**
     * The operator is held as a DynamicObject row rather than an id, so whatever fields that row
     * carries travel with the bill.
     */
    private DynamicObject userDy;
    /**
     * The client address is a plain string; no format is checked.
     */
    private String ip;
    /**
     * Operation kind and transaction category are free strings; no enum restricts their values.
     */
    private String operateType;
    private String transactionType;
    private Date operateTime;
    /**
     * One field per preset dimension of PresetConstant, each holding the member's whole row as the
     * caller set it.
     */
    private DynamicObject entityDy;
    private DynamicObject accountDy;
    private DynamicObject scenarioDy;
    private DynamicObject yearDy;
    private DynamicObject periodDy;
    private DynamicObject processDy;
    private DynamicObject currencyDy;
    private DynamicObject auditTrailDy;
    private DynamicObject changeTypeDy;
    private DynamicObject internalCompanyDy;
    private DynamicObject dataSortDy;
    private DynamicObject multiGAAPDy;
    private DynamicObject myCompanyDy;
    /**
     * Six further member fields of the same DynamicObject kind.
     */
    private DynamicObject c1Dy;
    private DynamicObject c2Dy;
    private DynamicObject c3Dy;
    private DynamicObject c4Dy;
    private DynamicObject c5Dy;
    private DynamicObject c6Dy;
    /**
     * Values before and after the change are text, so numbers, blanks and other cell content share
     * one form and the bill does no arithmetic on them.
     */
    private String oldValue;
    private String newValue;
    private String typeChange;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getDataDocId() {
        return dataDocId;
    }

    public void setDataDocId(String dataDocId) {
        this.dataDocId = dataDocId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public DynamicObject getUserDy() {
        return userDy;
    }

    public void setUserDy(DynamicObject userDy) {
        this.userDy = userDy;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public DynamicObject getEntityDy() {
        return entityDy;
    }

    public void setEntityDy(DynamicObject entityDy) {
        this.entityDy = entityDy;
    }

    public DynamicObject getAccountDy() {
        return accountDy;
    }

    public void setAccountDy(DynamicObject accountDy) {
        this.accountDy = accountDy;
    }

    public void setScenarioDy(DynamicObject scenarioDy) {
        this.scenarioDy = scenarioDy;
    }

    public void setYearDy(DynamicObject yearDy) {
        this.yearDy = yearDy;
    }

    public void setPeriodDy(DynamicObject periodDy) {
        this.periodDy = periodDy;
    }

    public void setProcessDy(DynamicObject processDy) {
        this.processDy = processDy;
    }

    public DynamicObject getCurrencyDy() {
        return currencyDy;
    }

    public void setCurrencyDy(DynamicObject currencyDy) {
        this.currencyDy = currencyDy;
    }

    public void setAuditTrailDy(DynamicObject auditTrailDy) {
        this.auditTrailDy = auditTrailDy;
    }

    public void setChangeTypeDy(DynamicObject changeTypeDy) {
        this.changeTypeDy = changeTypeDy;
    }

    public void setInternalCompanyDy(DynamicObject internalCompanyDy) {
        this.internalCompanyDy = internalCompanyDy;
    }

    public void setDataSortDy(DynamicObject dataSortDy) {
        this.dataSortDy = dataSortDy;
    }

    public void setMultiGAAPDy(DynamicObject multiGAAPDy) {
        this.multiGAAPDy = multiGAAPDy;
    }

    public void setMyCompanyDy(DynamicObject myCompanyDy) {
        this.myCompanyDy = myCompanyDy;
    }

    public DynamicObject getC1Dy() {
        return c1Dy;
    }

    public void setC1Dy(DynamicObject c1Dy) {
        this.c1Dy = c1Dy;
    }

    public void setC2Dy(DynamicObject c2Dy) {
        this.c2Dy = c2Dy;
    }

    public void setC3Dy(DynamicObject c3Dy) {
        this.c3Dy = c3Dy;
    }

    public void setC4Dy(DynamicObject c4Dy) {
        this.c4Dy = c4Dy;
    }

    public void setC5Dy(DynamicObject c5Dy) {
        this.c5Dy = c5Dy;
    }

    public void setC6Dy(DynamicObject c6Dy) {
        this.c6Dy = c6Dy;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getTypeChange() {
        return typeChange;
    }

    public void setTypeChange(String typeChange) {
        this.typeChange = typeChange;
    }
}
