/*
 * Resolves investment special-expression formulas into entity numbers, currency numbers or rebuilt
 * dimension strings. initEvn builds an investment context from the calculation context's model,
 * scenario, year, period, merge org and consolidation scheme. execCalculate then sends each
 * formula to one of four handlers, chosen by its first parameter. The handlers share two
 * placeholder resolvers, one for entity signs and one for currency signs, and record failures on
 * the formula through setException instead of throwing. The control-holding scheme is built lazily
 * from invCtx, so initEvn must run before any handler.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.inv.Inv_SpecExprFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.fel.enums.Inv_SpecExprEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Inv_SpecExpr公式计算函数
 *
 */
public class InvSpecExprCalculate extends AbstractCalculate<Inv_SpecExprFormula> {

    /**
     * Placeholder signs: entity signs are compared ignoring case, while currency signs must match
     * exactly in a switch.
     */
    public static final String HOLDERORG = "$HOLDERORG";
    public static final String INVESTORG = "$INVESTORG";
    public static final String INVESTORGEC = "$INVESTORGEC";
    public static final String INVESTORGPC = "$INVESTORGPC";
    public static final String HOLDERORGEC = "$HOLDERORGEC";
    public static final String HOLDERORGPC = "$HOLDERORGPC";
    public static final String COMMONORGEC = "$COMMONORGEC";
    /**
     * Created in initEvn; every resolver reads the model and the merge org from it.
     */
    private InvestFormulaContext invCtx;
    /**
     * Built on first use by getCtrlPoolScheme, and only needed when an investee may be replaced by
     * its controlling holder.
     */
    private CtrlHoldingCompanyScheme ctrlPoolScheme;

    @Override
    public void initEvn(ICalContext ctx, List<Inv_SpecExprFormula> formulas) {
        super.initEvn(ctx, formulas);
        this.invCtx = new InvestFormulaContext(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId());
        // The "orgId" and "cslscheme" properties are cast to Long, so a property holding another
        // type fails here with ClassCastException.
        invCtx.setMergeOrgId((Long)_ctx.getProperty("orgId"));
        invCtx.setCslschemeId((Long)_ctx.getProperty("cslscheme"));
    }

    @Override
    protected void execCalculate(List<Inv_SpecExprFormula> formulas) {
        for (Inv_SpecExprFormula f : formulas) {
            // Formulas that already failed keep their exception and get no value.
            if(f.hasException()){
                continue;
            }
            ParamList paramList = f.getParamList();
            if(paramList.isEmpty()){
                f.setException(new KDBizException("paramList can not be empty"));
                continue;
            }
            // An unrecognised type leaves the formula with neither a value nor an exception;
            // handlers then read fixed parameter positions without checking the list size.
            Inv_SpecExprEnum specExprEnum = Inv_SpecExprEnum.searchEnumByType(paramList.get(0).toString());
            if(specExprEnum == null){
                continue;
            }
            switch (specExprEnum){
                case SPEC_V_ORG_PROCESS_PARM: this.handleVOrgProcessSpecParam(f); break;
                case SPEC_CURRENCY_PARM: handleVCurrencySpecParam(f); break;
                case SPEC_ORG_PARM: handleOrgSpecParam(f); break;
                case SPEC_JL_DIM_PARM: handleJLSpecParam(f); break;
                default: break;
            }
        }

    }

    /**
     * Parameters are holder, investee and a comma-separated list of dimension/member items; the
     * result is the same list with placeholders, dates and currency resolved.
     */
    private void handleJLSpecParam(Inv_SpecExprFormula f) {
        String shareHolder = f.getParamList().get(1).toString();
        String investOrg = f.getParamList().get(2).toString();
        String dimensionParam = InvestFormulaParseHelper.handelParam(f.getParamList().get(3));
        Map<String,String> dim2ValMap = new LinkedHashMap<>(16);
        Map<String,String[]> dim2ScopeMap = new LinkedHashMap<>(16);
        for (String p : dimensionParam.split(",")) {
            String[] dimAndMemb = GetJLEntryFormula.splitDimAndMemb(p);
            // Two parts give dimension and member directly; four parts take the member from index
            // 2 and keep the whole array so the item can be rebuilt; any other count marks the
            // formula invalid and stops.
            switch (dimAndMemb.length){
                case 2 :
                    dim2ValMap.put(InvestFormulaParseHelper.handelParam(dimAndMemb[0]), InvestFormulaParseHelper.handelParam(dimAndMemb[1]));
                    break;
                case 4:
                    dim2ValMap.put(InvestFormulaParseHelper.handelParam(dimAndMemb[0]), InvestFormulaParseHelper.handelParam(dimAndMemb[2]));
                    dim2ScopeMap.put(InvestFormulaParseHelper.handelParam(dimAndMemb[0]), dimAndMemb);
                    break;
                default:
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]", "GetJLEntryCalculate_2", "fi-bcm-business", new Object[0]), p)));
                    return;
            }
        }

        // Missing scenario, year or period are filled from the current context, so the output
        // always carries them, appended after the given dimensions in insertion order.
        String scene = dim2ValMap.computeIfAbsent(DimTypesEnum.SCENARIO.getShortNumber(), key -> _ctx.getScenario());
        String year = dim2ValMap.computeIfAbsent(DimTypesEnum.YEAR.getShortNumber(), key -> _ctx.getYear());
        String period = dim2ValMap.computeIfAbsent(DimTypesEnum.PERIOD.getShortNumber(), key -> _ctx.getPeriod());
        String processNum = dim2ValMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String curNum = dim2ValMap.get(DimTypesEnum.CURRENCY.getShortNumber());
        // The year and period, possibly relative, are converted against the current context and
        // written back over the raw text.
        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(
                _ctx.getModelId(), _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(), year, period);
        dim2ValMap.put(DimTypesEnum.YEAR.getShortNumber(), yearAndPeriod.p1);
        dim2ValMap.put(DimTypesEnum.PERIOD.getShortNumber(), yearAndPeriod.p2);

        String orgNum = dim2ValMap.get(DimTypesEnum.ENTITY.getShortNumber());
        // The entity key is always written, even when the list had none, using the given member
        // after sign resolution without swapping to the controlling holder.
        dim2ValMap.put(DimTypesEnum.ENTITY.getShortNumber(), getEntityNumBySpecialSign(shareHolder, investOrg, orgNum, false));
        if(dim2ValMap.containsKey(DimTypesEnum.INTERCOMPANY.getShortNumber())){
            String icNum = dim2ValMap.get(DimTypesEnum.INTERCOMPANY.getShortNumber());
            dim2ValMap.put(DimTypesEnum.INTERCOMPANY.getShortNumber(), getEntityNumBySpecialSign(shareHolder, investOrg, icNum, false));
        }
        if(dim2ValMap.containsKey(DimTypesEnum.MYCOMPANY.getShortNumber())){
            String mcNum = dim2ValMap.get(DimTypesEnum.MYCOMPANY.getShortNumber());
            dim2ValMap.put(DimTypesEnum.MYCOMPANY.getShortNumber(), getEntityNumBySpecialSign(shareHolder, investOrg, mcNum, false));
        }

        try{
            // The currency sign is resolved first and then translated through the entity member
            // and process; on failure the exception is recorded but the string is still built with
            // the currency left as given.
            curNum = getCurrencyNumBySpecialSign(shareHolder, investOrg, curNum);
            curNum = TransMemberUtil.getTransOrgAndCurbyOrgId(
                    BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(), "Entity", dim2ValMap.get(DimTypesEnum.ENTITY.getShortNumber())), _ctx.getModelId(), processNum, curNum).p2;
            dim2ValMap.put(DimTypesEnum.CURRENCY.getShortNumber(), curNum);
        }catch (Exception t){
            f.setException(t);
        }

        StringJoiner sj = new StringJoiner(",");
        // A four-part item is rejoined with "." after its member slot is overwritten, keeping its
        // scope parts; for example the item "E.$HOLDERORG" with holder H01 becomes "E.H01".
        dim2ValMap.forEach((k,v) -> {
            String[] dimScope = dim2ScopeMap.get(k);
            if(dimScope != null && dimScope.length >= 4){
                dimScope[2] = v;
                sj.add(String.join(".", dimScope));
            }
            else {
                sj.add(k + "." + v);
            }
        });

        f.setValue(sj.toString());
    }

    /**
     * Drops everything up to the first dot, so "E.$HOLDERORG" becomes "$HOLDERORG" and resolves to
     * the holder; text without a dot is kept whole because indexOf returns -1.
     */
    private void handleOrgSpecParam(Inv_SpecExprFormula f) {
        String shareHolder = f.getParamList().get(1).toString();
        String investOrg = f.getParamList().get(2).toString();
        String orgNum = f.getParamList().get(3).toString();
        orgNum = orgNum.substring(orgNum.indexOf(".") + 1);
        f.setValue(getEntityNumBySpecialSign(shareHolder, investOrg, orgNum, false));
    }

    private void handleVCurrencySpecParam(Inv_SpecExprFormula f) {
        String shareHolder = f.getParamList().get(1).toString();
        String investOrg = f.getParamList().get(2).toString();
        // replace removes every "C." occurrence, not only a leading prefix.
        String curNum = f.getParamList().get(3).toString().replace("C.", "");
        try{
            f.setValue(getCurrencyNumBySpecialSign(shareHolder, investOrg, curNum));
        }catch (Exception t){
            f.setException(t);
        }
    }

    /**
     * Parameters are holder, investee, process (with "BP." removed), config and entity (with "E."
     * removed).
     */
    private void handleVOrgProcessSpecParam(Inv_SpecExprFormula f){
        String shareHolder = f.getParamList().get(1).toString();
        String investOrg = f.getParamList().get(2).toString();
        String process = f.getParamList().get(3).toString().replace("BP.", "");
        String fgConfig = f.getParamList().get(4).toString();
        String orgNum = f.getParamList().get(5).toString().replace("E.", "");
        // An entity number containing "_" is returned unchanged and skips all resolution.
        if(orgNum.contains("_")){
            f.setValue(orgNum);
            return;
        }
        // Passing true lets the investee be replaced by its controlling holding company.
        orgNum = getEntityNumBySpecialSign(shareHolder, investOrg, orgNum, true);
        // An empty result records an exception, but execution continues to the process step.
        if(StringUtils.isEmpty(orgNum)){
            f.setException(new KDBizException("handleVOrgSpecParam : not found orgNum"));
        }
        Pair<Boolean,String> newEntityNumPair = InvestServiceHelper.handleEntityByProcess(invCtx, orgNum, shareHolder, investOrg, process, fgConfig);

        // The pair's flag decides the outcome: true gives p2 as the value, false uses p2 as the
        // error message.
        if(Boolean.TRUE.equals(newEntityNumPair.p1)){
            f.setValue(newEntityNumPair.p2);
        }else{
            f.setException(new KDBizException(newEntityNumPair.p2));
        }
    }

    /**
     * Empty input gives "". EC signs read the named member's own currency, PC signs take the
     * parent currency of the effective node under the merge org, and COMMONORGEC uses the merge
     * org's currency. Any other text is returned unchanged.
     */
    private String getCurrencyNumBySpecialSign(String shareHolder, String investOrg, String curNum) {
        if(StringUtils.isEmpty(curNum)){
            return "";
        }
        switch (curNum){
            case INVESTORGEC:
                curNum = BcmThreadCache.findMemberByNum(invCtx.getModelNum(), "Entity", investOrg).getCurrency();
                break;
            case INVESTORGPC:
                IDNumberTreeNode investNode = InvestServiceHelper.queryEffectiveOrgNode(invCtx, invCtx.getMergeOrgId(), investOrg);
                // A missing effective node throws a localized KDBizException, which callers catch
                // and store on the formula.
                if(investNode == IDNumberTreeNode.NotFoundTreeNode){
                    throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的被投资单位。", "InvSpecExprCalculate_1", "fi-bcm-business", new Object[0]));
                }
                curNum = investNode.getParent().getCurrency();
                break;
            case HOLDERORGEC:
            case "HOLDEREC":
                curNum = BcmThreadCache.findMemberByNum(invCtx.getModelNum(), "Entity", shareHolder).getCurrency();
                break;
            case HOLDERORGPC:
                IDNumberTreeNode holderNode = InvestServiceHelper.queryEffectiveOrgNode(invCtx, invCtx.getMergeOrgId(), shareHolder);
                if(holderNode == IDNumberTreeNode.NotFoundTreeNode){
                    throw new KDBizException(ResManager.loadKDString("当前合并节点下找不到可用的投资单位。", "InvSpecExprCalculate_2", "fi-bcm-business", new Object[0]));
                }
                curNum = holderNode.getParent().getCurrency();
                break;
            case COMMONORGEC:
                curNum = invCtx.queryMergeOrg().getCurrency();
                break;
            default:
                break;
        }
        return curNum;
    }

    /**
     * Holder signs map to the holder. The investee sign, the literal "INVESTORG", or a number
     * equal to the investee map to the investee, or to its controlling holding company when
     * requested and found. Anything else is returned unchanged.
     */
    private String getEntityNumBySpecialSign(String shareHolder, String investOrg, String orgNum, boolean isChangeCtrlOrg) {
        if(HOLDERORG.equalsIgnoreCase(orgNum) || "HOLDER".equalsIgnoreCase(orgNum)){
            orgNum = shareHolder;
        }
        else if(INVESTORG.equalsIgnoreCase(orgNum) || "INVESTORG".equalsIgnoreCase(orgNum) || StringUtil.equals(orgNum, investOrg)){
            String ctrlOrg = isChangeCtrlOrg ? getCtrlPoolScheme().searchCtrlHoldingCompany(investOrg) : null;
            orgNum = StringUtils.isEmpty(ctrlOrg) ? investOrg : ctrlOrg;
        }
        return orgNum;
    }

    public CtrlHoldingCompanyScheme getCtrlPoolScheme() {
        if(ctrlPoolScheme == null) {
            // Built once per instance from invCtx using the fiscal-year id, so invCtx must already
            // exist.
            this.ctrlPoolScheme = new CtrlHoldingCompanyScheme(invCtx.getModelId(), invCtx.getCslschemeId(),
                    invCtx.getScenarioId(), invCtx.getFyId(), invCtx.getPeriodId());
        }
        return ctrlPoolScheme;
    }

    /**
     * No per-formula preparation is needed; all work happens in execCalculate.
     */
    @Override
    protected void initFormula() {

    }
}
