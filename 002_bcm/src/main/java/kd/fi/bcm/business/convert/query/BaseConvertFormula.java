package kd.fi.bcm.business.convert.query;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The conversion formulas of a model and scenario (bcm_basecvtformula): the formula index for
 * balance, profit-and-loss and rights accounts, and the audit trails of converted amounts and of
 * conversion differences.
 */
public class BaseConvertFormula {

    /**
     * Before a setter runs, the int fields are 0 and the audit trails are null.
     */
    private int balance;
    private int profitloss;
    private int rights;
    private String convertAudittrial;
    private String cvtDiffAudittrial;

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getProfitloss() {
        return profitloss;
    }

    public void setProfitloss(int profitloss) {
        this.profitloss = profitloss;
    }

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    public String getConvertAudittrial() {
        return convertAudittrial;
    }

    public void setConvertAudittrial(String convertAudittrial) {
        this.convertAudittrial = convertAudittrial;
    }

    public String getCvtDiffAudittrial() {
        return cvtDiffAudittrial;
    }

    public void setCvtDiffAudittrial(String cvtDiffAudittrial) {
        this.cvtDiffAudittrial = cvtDiffAudittrial;
    }

    /**
     * The formulas of a model without a formula record: the first formula of each kind
     * (balance, profit-and-loss, rights), no audit trail for converted amounts, and the TraDif
     * audit trail for differences when the model has it.
     */
    public static BaseConvertFormula getDefaultValue(long modelId) {
        BaseConvertFormula bcf = new BaseConvertFormula();
        bcf.setBalance(ConvertFormulaEnum.BALANCE1.getIndex());
        bcf.setProfitloss(ConvertFormulaEnum.PROFITLOSS1.getIndex());
        bcf.setRights(ConvertFormulaEnum.RIGHTS1.getIndex());
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // Only an audit trail member numbered TraDif counts, and only when it is not a shared
        // member. Otherwise the difference audit trail stays null.
        qf.add("number", "=", "TraDif");
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
        if (QueryServiceHelper.exists("bcm_audittrialmembertree", qf.toArray())) {
            bcf.setCvtDiffAudittrial("TraDif");
        }
        return bcf;
    }
}
