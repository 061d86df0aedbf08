/*
 * Base class for the investment-sheet formula handlers: each subclass rewrites a parsed formula
 * expression for one calculation line in dealFormula or dealFloatFormula, and may adjust a parsed
 * formula's parameters in dealBeforeCalFormula before it is calculated. The shared helpers route
 * the work through InvestFormulaParseHelper, which parses, walks expressions and handles
 * parameters. engineExpr walks an expression, then evaluates its text with a FEL engine, while the
 * line's forceWalkPass flag is set. The deprecated walkSpecialExpress and queryHolderNode turn
 * tokens such as $HOLDERORG into holder or investee numbers or currencies. They search only under
 * the context's current merge organization and mark the line's relative-cell and parse-error
 * flags.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;
import java.util.Locale;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 公式规则实现 基础实现类，包含一些基础操作
 *
 */
public abstract class AbstractFormulaHandler implements IFormulaHandler {

    /**
     * Logs formula evaluation failures from engineExpr.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractFormulaHandler.class);
    /**
     * 持股公司特殊算式
     */
    public static final String HOLDERORG="$HOLDERORG";
    /**
     * 被投资公司特殊算式
     */
    public static final String INVESTORG="$INVESTORG";
    /**
     * 被投资公司币种特殊算式
     */
    public static final String INVESTORGEC="$INVESTORGEC";
    /**
     * 被投资公司上级币种特殊算式
     */
    public static final String INVESTORGPC="$INVESTORGPC";
    /**
     * 持股公司币种特殊算式
     */
    public static final String HOLDERORGEC="$HOLDERORGEC";
    /**
     * 持股公司上级币种特殊算式
     */
    public static final String HOLDERORGPC="$HOLDERORGPC";
    /**
     * 共同上级币种
     */
    public static final String COMMONORGEC="$COMMONORGEC";

    protected AbstractFormulaHandler() {
    }

    /**
     * 浮动单元格 逻辑处理
     *
     * @param ctx   公式上下文
     * @param expr  待解析公式
     * @param line  投资计算行
     * @return
     */
    public Expression dealFloatFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // By default float cells are not rewritten and the expression is returned as given;
        // subclasses that need float handling override this.
        return expr;
    }

    /***
     * 基础私有公式处理
     *
     * @param ctx 公式上下文
     * @param expr 公式解析前的表达式
     * @param line 投资计算行
     * @return
     */
    @Override
    abstract public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line);

    /**
     * 通用公式处理场景预留钩子
     *
     * @param _ctx 计算上下文
     * @param f 当前（内层）公式
     */
    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f) {
    }

    /**
     * 引擎计算
     *
     * @param ctx
     * @param expr
     * @return
     */
    protected Object engineExpr(InvestFormulaContext ctx, InvCalcLine line, Expression expr) {
        // A string literal is returned as its raw value with no walk or engine call, so
        // forceWalkPass is never touched on this path.
        if (expr instanceof StringExpr) {
            return ((StringExpr) expr).getValue();
        }

        //计算期间强制walk通过
        line.setForceWalkPass(true);
        // Walking resolves the expression against the line; the walked expression's toString is
        // the text the engine calculates.
        Object val = this.walkExpress(ctx, expr, line);
        try {
            // The engine is taken from ThreadCache under one fixed key, so the cached instance,
            // built with Value::new as its value factory, is reused instead of rebuilt on each
            // call.
            val = ThreadCache.get("engineExpr", () -> FelCalculateEngine.engine(Value::new)).calculate(val.toString());
            // The engine can report a failure by returning a Throwable rather than throwing; the
            // result then falls back to the text of a fresh walk, so the caller gets resolved
            // formula text instead of a number.
            if (val instanceof Throwable) {
                LOG.error(ResManager.loadKDString("公式解析异常 ： ", "AbstractFormulaHandler_4", "fi-bcm-business", new Object[0]) + val);
                val = this.walkExpress(ctx, expr, line).toString();
            }
        } catch (Throwable t) {
            // If calculate throws, val still holds the walked Expression from before the try, and
            // that object is returned.
            LOG.error(ResManager.loadKDString("公式解析异常 ： ", "AbstractFormulaHandler_4", "fi-bcm-business", new Object[0]), t);
        }
        // Clears the flag so later walks of this line outside engine evaluation are not forced
        // through.
        line.setForceWalkPass(false);
        return val;
    }

    protected Expression parseFormula(String formula) {
        return InvestFormulaParseHelper.parseFormula(formula);
    }

    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, false);
    }

    protected Expression walkFloatExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, true);
    }

    /**
     * isFloatWalk picks the float-cell walk or the normal walk; both overloads above simply fix
     * this flag.
     */
    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {

        if (isFloatWalk) {
            return InvestFormulaParseHelper.walkFloatExpress(ctx, expr, line);
        } else {
            return InvestFormulaParseHelper.walkExpress(ctx, expr, line);
        }
    }

    /**
     * 特殊参数处理
     *
     * @param ctx               公式上下文
     * @param specialExpress    特殊参数
     * @param line              投资计算行
     * @return
     */
    @Deprecated
    protected String walkSpecialExpress(InvestFormulaContext ctx,String specialExpress, InvCalcLine line) {
        // Null is passed straight back.
        if(specialExpress==null){
            return specialExpress;
        }
        // Matching ignores case through English-locale upper-casing, so "holderec" reaches the
        // HOLDERORGEC branch; a token that matches no case is returned unchanged, in its original
        // case.
        switch (specialExpress.toUpperCase(Locale.ENGLISH)){
            case HOLDERORG:
            case "HOLDER":
                specialExpress = line.getHolder();
                line.setHasRelativeCell(true);
                break;
            case INVESTORG:
            case "INVESTORG":
                specialExpress = line.getInvest();
                line.setHasRelativeCell(true);
                break;
            case INVESTORGEC:
                // Looks up the investee by number in the model and returns its currency; the
                // INVESTORGPC branch reads the currency of that member's parent instead.
                specialExpress = MemberReader.findEntityMemberByNum(ctx.getModelNum(),line.getInvest()).getCurrency();
                line.setHasRelativeCell(true);
                break;
            case INVESTORGPC:
                specialExpress = MemberReader.findEntityMemberByNum(ctx.getModelNum(),line.getInvest()).getParent().getCurrency();
                line.setHasRelativeCell(true);
                break;
            case HOLDERORGEC:
            case "HOLDEREC":
                // The holder is searched only under the current merge organization; if it is not
                // found, the localized message replaces the currency, and the line is still
                // flagged as relative.
                IDNumberTreeNode holderOrg = queryHolderNode(ctx,line.getHolder());
                if(holderOrg==null){
                    specialExpress = getHolderNotFoundMsg();
                }else{
                    specialExpress = holderOrg.getCurrency();
                }
                line.setHasRelativeCell(true);
                break;
            case HOLDERORGPC:
                IDNumberTreeNode holderOrg1 = queryHolderNode(ctx,line.getHolder());
                if(holderOrg1==null){
                    specialExpress = getHolderNotFoundMsg();
                }else{
                    specialExpress = holderOrg1.getParent().getCurrency();
                }
                line.setHasRelativeCell(true);
                break;
            case COMMONORGEC:
                IDNumberTreeNode holderOrg2 = queryHolderNode(ctx,line.getHolder());
                IDNumberTreeNode investOrg;
                if (holderOrg2 == null) {
                    // Unlike the holder-currency branches, a missing holder here also marks the
                    // line as having a parse error.
                    line.setHasInvParseErr(true);
                    specialExpress = getHolderNotFoundMsg();
                } else {
                    // The investee is read by id from the whole model, not restricted to the merge
                    // organization.
                    investOrg = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getInvestId());
                    // Takes the long number of the nearest ancestor shared by both members; a
                    // result of "Entity" means the only common ancestor is the root.
                    String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(investOrg.getLongNumber(), holderOrg2.getLongNumber());

                    //共同上级只到根节点时，改用当前合并节点下的被投资公司重新查找
                    if ("Entity".equals(theSameParentLongNum)) {
                        // Retries with the investee found by number under the current merge
                        // organization, which can give a different node than the lookup by id.
                        investOrg = queryHolderNode(ctx, line.getInvest());
                        //被投资公司不可用时返回错误提示
                        if (investOrg == null || IDNumberTreeNode.NotFoundTreeNode == investOrg) {
                            line.setHasInvParseErr(true);
                            // This early return, like the one further down, skips
                            // setHasRelativeCell.
                            return getNoCommonParentMsg();
                        } else {
                            theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(investOrg.getLongNumber(), holderOrg2.getLongNumber());
                        }
                    }

                    //没有共同父级时返回错误提示，否则取共同父节点的币种
                    if ("Entity".equals(theSameParentLongNum)) {
                        line.setHasInvParseErr(true);
                        specialExpress = getNoCommonParentMsg();
                    } else {
                        // The member number is the last segment of the long number: for
                        // "Entity!G1!G2", lastIndexOf("!") + 1 gives "G2".
                        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(ctx.getModelNum(), theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1));
                        if (node == null || IDNumberTreeNode.NotFoundTreeNode == node) {
                            line.setHasInvParseErr(true);
                            specialExpress = getNoCommonParentMsg();
                            return specialExpress;
                        }
                        specialExpress = node.getCurrency();
                    }
                }
                line.setHasRelativeCell(true);
                break;
            default:
                break;
        }
        return specialExpress;
    }

    /**
     * Get持股节点
     * @param ctx			公式上下文
     * @param number       	节点编码
     * @return
     */
    @Deprecated
    protected IDNumberTreeNode queryHolderNode(InvestFormulaContext ctx,String number){
        // Results are cached per merge organization and member number, so repeated lookups in one
        // thread reuse the first result.
        return ThreadCache.get("queryHolderNode_"+ctx.getMergeOrgId()+"_"+number,()->{
            List<IDNumberTreeNode> resultList = MemberReader.findEntityMemberByPredicate(ctx.getModelNum(), number,p->{
                // The trailing "!" limits matches to strict descendants of the merge organization:
                // the merge node itself is excluded, and so is a sibling whose long number merely
                // starts with the same text. Each candidate must also pass the organization access
                // check for the context's model, scenario, year, period and merge organization.
                return p.getLongNumber().startsWith(ctx.queryMergeOrg().getLongNumber() + "!") && InvestServiceHelper.checkOrgAccessFromPath(ctx.getModelId(),ctx.getScenarioId(),ctx.getFyId(),ctx.getPeriodId(),ctx.getMergeOrgId(),p.getId());
            });
            // Only the first match is used; no match gives null, which callers treat as holder not
            // found.
            return resultList.isEmpty()?null:resultList.get(0);
        });
    }

    /**
     * 参数处理
     *
     * @param p 参数词法树
     * @return
     */
    protected String handelParam(Object p) {
        return InvestFormulaParseHelper.handelParam(p);
    }

    /**
     * 是否空值
     *
     * @param param
     * @return
     */
    protected boolean isBlank(Object param) {
        // The parameter is first reduced to text by handelParam, so an expression whose text is
        // blank also counts as blank.
        String temp = this.handelParam(param);
        return StringUtils.isBlank(temp);
    }

    @Deprecated
    private String getNoCommonParentMsg() {
        return ResManager.loadKDString("无法找到共同父级", "AbstractFormulaHandler_2", "fi-bcm-business", new Object[0]);
    }

    @Deprecated
    private String getHolderNotFoundMsg() {
        return ResManager.loadKDString("投资公司为外部往来组织或者当前合并节点下找不到可用投资公司,请检查是否存在或者是否参与合并", "AbstractFormulaHandler_3", "fi-bcm-business", new Object[0]);
    }

    /**
     * Each subclass returns its identifier: a formula name such as "ESP", or the class name.
     */
    public abstract String getName();

}
