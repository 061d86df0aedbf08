/*
 * Carries one line of a business adjustment entry. A line holds the account and change type, the
 * organization, our company and the counterparty, the audit trail, data sort and GAAP dimension
 * codes, six user-defined dimension values, and the debit and credit amounts. It is a plain
 * serializable holder that is filled through setters after the empty constructor and kept in
 * IntrAdjEntry's row list. No field is checked, converted or computed here.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;

/**
 * 业务调整分录的行数据
 */
public class IntrAdjRow implements Serializable {
    private static final long serialVersionUID = -6328838876093005450L;

    /**
     * 科目编码
     */
    private String accountNumber;

    /**
     * 变动类型
     */
    private String changTpyeNumber;

    /**
     * 组织编码
     */
    private String entity;

    /**
     * 我司
     */
    private String mycompany;

    /**
     * 对方公司
     */
    private String intercompany;

    /**
     * 审计线索
     */
    private String audittrailNumber;

    /**
     * 数据分类维度编码
     */
    private String datasortNumber;

    /**
     * 准则维度编码
     */
    private String multigaapNumber;

    /**
     * 自定义维度1编码
     */
    private Pair<String, String> userdefined1Number;

    /**
     * 自定义维度2编码
     */
    private Pair<String, String> userdefined2Number;

    /**
     * 自定义维度3编码
     */
    private Pair<String, String> userdefined3Number;

    /**
     * 自定义维度4编码
     */
    private Pair<String, String> userdefined4Number;

    /**
     * 自定义维度5编码
     */
    private Pair<String, String> userdefined5Number;

    /**
     * 自定义维度6编码
     */
    private Pair<String, String> userdefined6Number;

    /**
     * 借方金额
     */
    private String debitNum;

    /**
     * 贷方金额
     */
    private String creditNum;

    /**
     * Every field starts null, so a row on which only some setters ran carries null for all the
     * rest.
     */
    public IntrAdjRow() {
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * The accessors define the bean property changTpyeNumber, so any lookup of this value by
     * property name must use exactly that spelling.
     */
    public String getChangTpyeNumber() {
        return changTpyeNumber;
    }

    public void setChangTpyeNumber(String changTpyeNumber) {
        this.changTpyeNumber = changTpyeNumber;
    }

    /**
     * entity, mycompany and intercompany are three separate strings, and nothing here keeps them
     * consistent with one another.
     */
    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getMycompany() {
        return mycompany;
    }

    public void setMycompany(String mycompany) {
        this.mycompany = mycompany;
    }

    public String getIntercompany() {
        return intercompany;
    }

    public void setIntercompany(String intercompany) {
        this.intercompany = intercompany;
    }

    /**
     * The audit trail, data sort and GAAP values are held as plain code strings and are not
     * checked against any dimension here.
     */
    public String getAudittrailNumber() {
        return audittrailNumber;
    }

    public void setAudittrailNumber(String audittrailNumber) {
        this.audittrailNumber = audittrailNumber;
    }

    public String getDatasortNumber() {
        return datasortNumber;
    }

    public void setDatasortNumber(String datasortNumber) {
        this.datasortNumber = datasortNumber;
    }

    public String getMultigaapNumber() {
        return multigaapNumber;
    }

    public void setMultigaapNumber(String multigaapNumber) {
        this.multigaapNumber = multigaapNumber;
    }

    /**
     * Each user-defined dimension is held as a Pair of two strings rather than a single code. The
     * getter returns the stored Pair itself, which is null until set.
     */
    public Pair<String, String> getUserdefined1Number() {
        return userdefined1Number;
    }

    /**
     * Stores the given Pair reference as is; the same applies to the setters of dimensions 2 to 6.
     */
    public void setUserdefined1Number(Pair<String, String> userdefined1Number) {
        this.userdefined1Number = userdefined1Number;
    }

    public Pair<String, String> getUserdefined2Number() {
        return userdefined2Number;
    }

    public void setUserdefined2Number(Pair<String, String> userdefined2Number) {
        this.userdefined2Number = userdefined2Number;
    }

    public Pair<String, String> getUserdefined3Number() {
        return userdefined3Number;
    }

    public void setUserdefined3Number(Pair<String, String> userdefined3Number) {
        this.userdefined3Number = userdefined3Number;
    }

    public Pair<String, String> getUserdefined4Number() {
        return userdefined4Number;
    }

    public void setUserdefined4Number(Pair<String, String> userdefined4Number) {
        this.userdefined4Number = userdefined4Number;
    }

    public Pair<String, String> getUserdefined5Number() {
        return userdefined5Number;
    }

    public void setUserdefined5Number(Pair<String, String> userdefined5Number) {
        this.userdefined5Number = userdefined5Number;
    }

    public Pair<String, String> getUserdefined6Number() {
        return userdefined6Number;
    }

    public void setUserdefined6Number(Pair<String, String> userdefined6Number) {
        this.userdefined6Number = userdefined6Number;
    }

    /**
     * Amounts are kept as text and nothing here parses them, so a caller that turns them into
     * numbers must handle null or non-numeric strings itself.
     */
    public String getDebitNum() {
        return debitNum;
    }

    /**
     * Setting the debit amount does not touch creditNum; both can hold values on the same row, and
     * any rule between them is enforced elsewhere if at all.
     */
    public void setDebitNum(String debitNum) {
        this.debitNum = debitNum;
    }

    public String getCreditNum() {
        return creditNum;
    }

    public void setCreditNum(String creditNum) {
        this.creditNum = creditNum;
    }
}
