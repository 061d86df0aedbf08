/*
 * Generates opening-balance data for the currency-converted organisation, period and year held in
 * the context. On a non-first period that is an initial period, it defers to the inherited
 * doConvert, using genEquation and the BOP exchange-type filter. Otherwise it builds and runs
 * scripts that fill the current period's opening balance. The value comes from the same period's
 * BBOY member on the first period, or from the previous period's values otherwise. The index field
 * carries the current account-type group between the script builder, the scope builder and
 * getAccountTypeEnumFilterVals. doRunCvtInfluence separately computes the current-period and
 * full-year translation-difference members for accounts listed under those change types.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.IGenerator;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.dimension.helper.InitPeriodServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * 期初余额转换表数据生成策略
 */
public class CvtInfluenceConvertor extends AbstractConvertor implements IGenerator {

    /** 以折算币生成，还是原币生成 */
    private boolean cvt_gen = true;
    /**
     * Computed once in the constructor from model, organisation, scenario, year and period, so it
     * does not follow later context changes.
     */
    private boolean isInitPeriod = false;

    public CvtInfluenceConvertor(ICvtContext ctx,boolean cvt_gen) {
        super(ctx);
        this.cvt_gen = cvt_gen;
        this.isInitPeriod = InitPeriodServiceHelper.isInitPeriod(_ctx.getModelVo().id, _ctx.getCvtOrgVo().id, _ctx.getScenarioVo().id, _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().id);
    }
    /**
     * Account-type group for the current pass: 0 means no type filter, 1 rights/asset/debt, 2
     * loss/cash flow, and 3 or more unfinance/others. It is written by carryBeginPeriodCarry and
     * may be reset by buildBeginPeriodRunScript.
     */
    private int index = 0;
    @Override
    protected String[] getAccountTypeEnumFilterVals() {
        switch (index) {
            case 0:
                return null;
            case 1:
                return new String[] { AccountTypeEnum.RIGHTS.index, AccountTypeEnum.ASSET.index, AccountTypeEnum.DEBT.index };
            case 2:
                return new String[] {AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index };
            default:
                return new String[] { AccountTypeEnum.UNFINNANCE.index,  AccountTypeEnum.OTHERS.index };
        }
    }

    /**
     * Restricts the inherited conversion to the BOP exchange type when the model has a change-type
     * dimension, and to an empty array otherwise.
     */
    @Override
    protected String[] getExchangeTypeFilter(){
        if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))){
            return new String[]{ "BOP" };
        }
        return new String[0];
    }

    @Override
    public Set<String> doConvert(){
        this.runCvtInfluence();
        return errorMsgs;
    }

    protected void runCvtInfluence(){
        // Only a non-first period that is also an initial period goes through the inherited
        // conversion logic. Every other case runs the script-based carry.
        if (!_ctx.isFirstPeriod() && this.isInitPeriod) {
            super.doConvert();
        } else {
            this.carryBeginPeriodCarry();
        }
    }

    /**
     * Runs one pass on the first period and three passes otherwise, one per account-type group.
     * Each pass has its own builder, and the script runs only if that pass found accounts.
     */
    private void carryBeginPeriodCarry(){
        int size = 1;
        if (!_ctx.isFirstPeriod()) {
            size = 3;
        }
        for(int i = 1 ; i <= size ; i++) {
            RunScriptBuilder run = new RunScriptBuilder(_ctx.getModelVo().number);
            // Set before building, because the script and scope builders both read index to choose
            // the source member and the account types.
            index = i;
            run.setSourceEnum(OlapSourceEnum.S2);
            this.buildBeginPeriodRunScript(run);
            this.buildBeginPeriodRunScope(run);
            if (this.hasExistFilterAccts) {
                run.runScript();
            }
        }
    }

    /**
     * Builds the opening-balance target for the converted period, with BOP when change types
     * exist, and then the source expression after the equals sign.
     */
    private void buildBeginPeriodRunScript(RunScriptBuilder run) {
        boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id));
        if (existChangeTypeDimension) {
            run.appendV(new PairList<String,String>()
                    .addPair(PresetConstant.CHANGETYPE_DIM, "BOP")
                    .addPair(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number));
        } else {
            run.appendV(new PairList<String,String>().addPair(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number));
        }
        run.appendEqualSign();
        // On the first period index is forced to 0. This must happen before
        // buildBeginPeriodRunScope reads it, so the single pass covers all account types.
        if (_ctx.isFirstPeriod()) {
            index = 0;
            if (existChangeTypeDimension) {
                run.appendV(new PairList<String,String>()
                        .addPair(PresetConstant.CHANGETYPE_DIM, "BBOY")
                        .addPair(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number));
            } else {
                run.appendV(new PairList<String, String>().addPair(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number));
            }
        } else {
            // Without a change-type dimension changeType stays null, and the pair is still added
            // with only the previous period as the meaningful coordinate.
            String changeType = null;
            if (existChangeTypeDimension) {
                // Pass 1 (rights/asset/debt) reads the previous period's EndingBalance. Passes 2
                // and 3 read its YTD value.
                if (index == 1) {
                    changeType = "EndingBalance";
                } else {
                    changeType = "YTD";
                }
            }
            String prePeriod = _ctx.getPrePeriod();
            PairList<String, String> addPair = new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM,changeType).addPair(PresetConstant.PERIOD_DIM, prePeriod);
            if (index != 3) {
                run.appendV(addPair);
            } else {
                // fall back to the previous period's ending balance when its YTD value is null or zero
                String YTDStr = run.parseV(addPair);
                String endingBalanceStr;
                if (existChangeTypeDimension) {
                    endingBalanceStr = run.parseV(new PairList<String, String>().addPair(PresetConstant.CHANGETYPE_DIM, "EndingBalance").addPair(PresetConstant.PERIOD_DIM, prePeriod));
                } else {
                    endingBalanceStr = run.parseV(new PairList<String, String>().addPair(PresetConstant.PERIOD_DIM, prePeriod));
                }
                // With YTD text Y and ending balance text E, this appends "Y==null?E:(Y==0?E:Y)",
                // so a null or zero YTD yields the ending balance.
                run.appendStr(YTDStr + "==null?" + endingBalanceStr + ":(" + YTDStr + "==0?" + endingBalanceStr + ":" + YTDStr +")");
            }
        }
        run.endRunExpress();
    }

    /**
     * The scope is the converted organisation, year, scenario, chosen currency and the IRpt
     * process. Accounts come from the BOP begin-period dimension entries of the template, narrowed
     * by the pass's account-type codes.
     */
    private void buildBeginPeriodRunScope(RunScriptBuilder run) {
        run.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
        run.addDimensionScope(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
        run.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number);
        run.addDimensionScope(PresetConstant.CURRENCY_DIM, this.getCurrency());
        run.addDimensionScope(PresetConstant.PROCESS_DIM, "IRpt");
        List<String> accttype;
        switch (index) {
            case 0:
                accttype = null;
                break;
            case 1:
                accttype = Arrays.asList(new String[]{ "1", "2", "3" });
                break;
            case 2:
                accttype = Arrays.asList(new String[]{ "7", "10" });
                break;
            default:
                accttype = Arrays.asList(new String[]{ "9", "11" });
        }
        Set<String> acctNums = this.filterAccount(ChangeTypeSort.BOP.getValue(), _ctx.getTemplateId(),accttype);
        // This is overwritten on every pass. carryBeginPeriodCarry checks it right after this
        // call, and after the loop it holds the last pass's result.
        this.hasExistFilterAccts = acctNums.size() > 0;
        if (hasExistFilterAccts) {
            run.addDimensionScope(PresetConstant.ACCOUNT_DIM, acctNums.toArray(new String[0]));
        }
    }

    /**
     * Loads account numbers from cached bcm_beginperioddims rows for the model. It filters by
     * change type only when the model has that dimension, and by template only when one is given.
     * An empty result returns an empty set.
     */
    private Set<String> filterAccount(String changeType, Object templateId) {
        QFilter qf = new QFilter("model", "=", this._ctx.getModelVo().id);
        if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))){
            qf.and("changetype", "=", changeType);
        }
        if (templateId != null) {
            qf.and("template", "=", templateId);
        }
        Set<String> accounts = new HashSet<>(16);
        Collection<DynamicObject> data = BusinessDataServiceHelper.loadFromCache("bcm_beginperioddims",
                "account.number",new QFilter[] { qf }).values();
        if (data.size() > 0) {
            data.forEach(d -> {
                accounts.add(d.getString("account.number"));
            });
        }
        return accounts;
    }

    /**
     * Same lookup as the two-argument version, also reading account.accounttype. A null
     * accounttype list keeps every row, otherwise only rows whose type code is in the list.
     */
    private Set<String> filterAccount(String changeType, Object templateId, List<String> accounttype) {
        QFilter qf = new QFilter("model", "=", this._ctx.getModelVo().id);
        if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))){
            qf.and("changetype", "=", changeType);
        }
        if (templateId != null) {
            qf.and("template", "=", templateId);
        }
        Set<String> accounts = new HashSet<>(16);
        Collection<DynamicObject> data = BusinessDataServiceHelper.loadFromCache("bcm_beginperioddims",
                "account.number,account.accounttype", new QFilter[] { qf }).values();

        if (data.size() > 0) {
            data.forEach(d -> {
                if (accounttype == null || accounttype.contains(d.getString("account.accounttype")))
                accounts.add(d.getString("account.number"));
            });
        }
        return accounts;
    }

    /**
     * Current-period and full-year accounts are looked up separately, and each non-empty set gets
     * its own script, scoped to the current converted period.
     */
    public void doRunCvtInfluence() {
        Set<String> acctNums_cp = this.filterAccount(ChangeTypeSort.CPCHANGES.getValue(), _ctx.getTemplateId());
        Set<String> acctNums_fy = this.filterAccount(ChangeTypeSort.FYCHANGES.getValue(), _ctx.getTemplateId());
        RunScriptBuilder run;
        if (acctNums_cp.size() > 0) {
            run = new RunScriptBuilder(_ctx.getModelVo().number);
            this.buildCpRunScript(run);
            this.buildRunScope(run, acctNums_cp.toArray(new String[0]));
            run.runScript();
        }
        if (acctNums_fy.size() > 0) {
            run = new RunScriptBuilder(_ctx.getModelVo().number);
            this.buildFyRunScript(run);
            this.buildRunScope(run, acctNums_fy.toArray(new String[0]));
            run.runScript();
        }

    }

    /**
     * With a change-type dimension, it combines CPTraDif, EndingBalance, BOP, CPIncrease and
     * CPDecrease, in that order, through the builder's append, subtract and add calls.
     */
    private void buildCpRunScript(RunScriptBuilder run) {
        run.appendEqualSign();
        if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))){
            run.appendV(new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM, "CPTraDif"));
            run.appendV(new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM, "EndingBalance"));
            run.subtractV(new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM, "BOP"));
            run.subtractV(new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM, "CPIncrease"));
            run.addV(new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM, "CPDecrease"));
        }
        run.endRunExpress();
    }

    /**
     * The full-year counterpart combines FYTraDif, EndingBalance, BBOY, FYIncrease and FYDecrease
     * in the same pattern.
     */
    private void buildFyRunScript(RunScriptBuilder run) {
        run.appendEqualSign();
        if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))){
            run.appendV(new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM, "FYTraDif"));
            run.appendV(new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM, "EndingBalance"));
            run.subtractV(new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM, "BBOY"));
            run.subtractV(new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM, "FYIncrease"));
            run.addV(new PairList<String,String>().addPair(PresetConstant.CHANGETYPE_DIM, "FYDecrease"));
        }
        run.endRunExpress();
    }

    private void buildRunScope(RunScriptBuilder run, String[] accts) {
        run.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
        run.addDimensionScope(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number);
        run.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number);
        run.addDimensionScope(PresetConstant.CURRENCY_DIM, this.getCurrency());
        run.addDimensionScope(PresetConstant.PROCESS_DIM, "IRpt");
        run.addDimensionScope(PresetConstant.ACCOUNT_DIM, accts);

    }

    /**
     * cvt_gen picks the converted currency, otherwise the source currency, always as a one-element
     * array for the scope.
     */
    private String[] getCurrency() {
        return cvt_gen ? new String[] { _ctx.getCvtCurrencyVo().number } : new String[] { _ctx.getSrcCurrencyVo().number };
    }

    @Override
    public boolean generate() {
        this.runCvtInfluence();
        return this.hasExistFilterAccts;
    }

    @Override
    protected CvtEquation genEquation(String[] params) {
        CvtFactor leftEquation = CvtFactorFactory.instance(CvtFactorEnum.beginPeriodInputCvtAmount,params);
        CvtFactorExpress rightEquation = null;
        rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.beginPeriodSumAmount,params));
        rightEquation.multiply(CvtFactorFactory.instance(CvtFactorEnum.PreRate,params));
        return new CvtEquation(leftEquation, rightEquation);
    }

    @Override
    protected boolean willGoBizConvertLogic(){
        return true;
    }

    /**
     * Change-type categories stored on begin-period dimension rows. BOP's value drives the
     * opening-balance lookup, and CPCHANGES and FYCHANGES drive doRunCvtInfluence. getText returns
     * the localized label from the bridge.
     */
    public enum ChangeTypeSort {
        NOTHING("0", new MultiLangEnumBridge("无","CvtInfluenceConvertor_0","fi-bcm-business")),
        BOP("1", new MultiLangEnumBridge("期初","CvtInfluenceConvertor_1","fi-bcm-business")),
        CPCHANGES("2", new MultiLangEnumBridge("本期增减变动折算差","CvtInfluenceConvertor_2","fi-bcm-business")),
        FYCHANGES("3", new MultiLangEnumBridge("本年增减变动折算差","CvtInfluenceConvertor_3","fi-bcm-business"));
        private String value;
        private MultiLangEnumBridge bridge;

        ChangeTypeSort(String value, MultiLangEnumBridge bridge) {
            this.value = value;
            this.bridge = bridge;
        }

        public String getValue() {
            return value;
        }

        public String getText() {
            return bridge.loadKDString();
        }
    }

}
