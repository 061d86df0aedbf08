/*
 * Base class for formula calculation handlers. initEvn stores the context and the formula list,
 * reads the cellCal flag, and replaces nested parameters with values from the context's data
 * providers. calculate then evaluates binary-operation parameters with a lazily built Fel engine
 * and runs the default parameter handle. It next calls the subclass's initFormula and passes the
 * formulas that can still run to execCalculate, either all at once or in chunks of "dcsize".
 * initEvn must run before calculate, because calculate reads the context and list that initEvn
 * stores.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.Functional;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public abstract class AbstractCalculate<T extends Formula> implements ICalculateHandle<T> {

    /**
     * The shared context: properties, nested and external data providers, the default parameter
     * handle and the calculate service all come from it.
     */
    protected ICalContext _ctx;

    protected List<T> originalFormulas;

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractCalculate.class);

    /**
     * Built on first use by getFelEngine and reused for every formula this handler evaluates.
     */
    protected FelCalculateEngine engine;

    /**
     * When false, calculate skips evaluating binary-operation parameters, though formulas still
     * run; the default is true when the property is absent.
     */
    protected Boolean cellCal;

    @Override
    public void initEvn(ICalContext ctx, List<T> formulas) {
        this._ctx = ctx;
        this.originalFormulas = formulas;
        // A "cellCal" property that is present must be a Boolean, or the cast fails.
        cellCal = this._ctx.getProperty("cellCal") == null ? Boolean.TRUE : (Boolean) this._ctx.getProperty("cellCal");
        // Nested values are fixed here, before calculate, so parameters hold values by the time
        // calculate evaluates expressions. A lookup failure in getRefValue is not caught on this
        // path, so it propagates out of initEvn.
        this.handleNestParam();
    }

    /**
     * 公式计算入口
     */
    @Override
    public void calculate() {
        try {
            this.originalFormulas.forEach(f -> {
                // f计算公式计算
                if (!f.hasException() && cellCal) {
                    for (int i = 0; i < f.getParamList().size(); ++i) {
                        ParamItem item = f.getParamList().get(i);
                        // Only binary-operation parameters go to the Fel engine; any other
                        // parameter is left as it is.
                        if (!(item.getParam() instanceof kd.fi.bcm.spread.formula.expr.BinaryOperationExpr)) {
                            continue;
                        }
                        Object va = this.getFelEngine().calculate(item.getParam().toString());
                        // The engine signals failure by returning an Exception as its value. If
                        // the formula does not accept an exception at index i, the formula is
                        // marked and its remaining parameters are skipped; if it does accept one,
                        // the exception itself becomes the parameter value.
                        if ((va instanceof Exception) && !f.iSParamCanAccExp(i)) {
                            log.error(String.format("[%s][%s] calculate error!", f, item.getParam()), (Throwable) va);
                            f.setException((Exception) va);
                            break;
                        }
                        item.fixParam(va);
                    }
                }
                // Runs for every formula, including ones already marked with an exception.
                if (this._ctx.getDefaultParamHandle() != null) {
                    this._ctx.getDefaultParamHandle().handle(f);
                }
            });
            // Runs once, after all parameters are evaluated. An exception from the loop above or
            // from here marks every formula with that same exception.
            initFormula();
        } catch (Exception e) {
            this.originalFormulas.forEach(f -> {
                f.setException(e);
                log.error(String.format(this.getClass().getSimpleName() + "::initFormula() error:%s", f.toString()), e);
            });
        }
        List<T> execFormulas = new ArrayList<>();
        // 检查是否开启分批执行
        boolean hasDcSize = this._ctx.getProperty("dcsize") != null;
        // A "dcsize" property that is present must be an Integer. The 10000 default is never used,
        // because with no property nothing is split into batches.
        int dcsize = hasDcSize ? (Integer) this._ctx.getProperty("dcsize") : 10000;
        this.originalFormulas.forEach(f -> {
            if (f.hasException()) {
                // Formulas marked with an exception are dropped, except IFFormula instances, which
                // are still executed.
                if (!(f instanceof IFFormula)) {
                    return;
                }
            }
            execFormulas.add(f);
            // 是否开启分批执行
            if (!hasDcSize || execFormulas.size() < dcsize) {
                return;
            }
            // 执行计算
            doCaculate(execFormulas);
        });
        // Runs the remainder, or the whole list when no batch size is set.
        if (!execFormulas.isEmpty()) {
            // 执行计算
            doCaculate(execFormulas);
        }
    }

    /**
     * 执行计算 捕获异常 清除分批执行临时公式数据
     *
     * @param execFormulas 分批执行公式数据
     */
    private void doCaculate(List<T> execFormulas) {
        // A failure marks only the formulas in this batch. The list is cleared in finally so the
        // same list can collect the next batch.
        try {
            this.execCalculate(execFormulas);
        } catch (Exception e) {
            log.error(e);
            execFormulas.forEach(f -> f.setException(e));
        } finally {
            execFormulas.clear();
        }
    }


    protected void handleNestParam() {
        // Nothing to resolve without a nested data provider.
        if (this._ctx.getNestDataProvider() == null) {
            return;
        }

        if (this.originalFormulas != null) {
            this.originalFormulas.forEach(f -> walkFormulaParam(f));
        }
    }


    private void walkFormulaParam(Formula f) {
        if (f.getParamList() != null) {
            // Gives the parameter's position for hasHandleParamItemBySelf. Once one parameter
            // marks the formula, the hasException check skips the rest.
            int pIndex = -1;
            for (ParamItem p : f.getParamList()) {
                pIndex++;
                if (p.getParam() instanceof Expression && !f.hasException()) {
                    walkFormulaExpress(f, (Expression) p.getParam(), p, pIndex);
                }
            }
        }
    }

    private void walkFormulaExpress(Formula f, Expression exprs, ParamItem p, int pIndex) {
        // A function reference takes its value directly by UUID; a binary or unary expression is
        // rewritten as text with nested values put in and then parsed again.
        if (Functional.class.isAssignableFrom(exprs.getClass())) {
            String uuid = exprs.getUUID();
            // The formula can claim a parameter for itself, and such a parameter is left
            // unchanged.
            if (!f.hasHandleParamItemBySelf(p, pIndex)) {
                Object refValue = this.getRefValue(uuid, p);
                if (refValue instanceof Exception) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(exprs);
                    msg.append(':');
                    msg.append(((Exception) refValue).getMessage());
                    // Without "rptignorerror", the error goes on the parameter, only the first
                    // exception is kept on the formula, and the parameter is left as it was. With
                    // it, the message is kept and zero is used as the value.
                    if (this._ctx.getProperty("rptignorerror") == null) {
                        p.setErrorMsg(msg);
                        if (f.getException() == null) {
                            f.setException((Exception) refValue);
                        }
                        return;
                    }
                    f.setExceptionMsg(msg.toString());
                    refValue = BCMConstant.Zero;
                } else if (this._ctx.getProperty("rptignorerror") != null && this._ctx.getCalculateService().getErrorMsg().containsKey(uuid)) {
                    f.setExceptionMsg(this._ctx.getCalculateService().getErrorMsg().get(uuid));
                }
                p.fixParam(refValue);
            }
        } else if (exprs instanceof BinaryOperationExpr || p.getParam() instanceof UnaryOperationExpr) {
            StringBuffer buffer = new StringBuffer();
            // Writes the expression back as text, putting each nested function's value in place of
            // the function so the text can be parsed again.
            exprs.output(buffer, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                }

                @Override
                public String formatOP(String op) {
                    return op;
                }

                @Override
                public boolean isOutputValueExpress() {
                    return true;
                }

                @Override
                public void outputValueOnNestExpress(Expression ex, StringBuffer sb) {
                    // Only function nodes are replaced, and only from the nested provider; the
                    // external provider is not used here.
                    if (ex instanceof Functional) {
                        Object re = AbstractCalculate.this._ctx.getNestDataProvider().get(ex.getUUID());
                        if (re instanceof Exception) {
                            StringBuilder msg = new StringBuilder();
                            // Appends to any existing exception message, separated by ';'.
                            if (f.getException() != null) {
                                msg.append(f.getException().getMessage());
                                msg.append(';');
                            }
                            msg.append(ex);
                            msg.append(':');
                            msg.append(((Exception) re).getMessage());
                            if (_ctx.getProperty("rptignorerror") == null) {
                                p.setErrorMsg(msg);
                                if (f.getException() == null) {
                                    f.setException((Exception) re);
                                }
                            } else {
                                // Writes 0 so the rebuilt text stays parsable while the error is
                                // ignored.
                                sb.append(BigDecimal.ZERO);
                                f.setExceptionMsg(msg.toString());
                            }
                        } else {

                            if (_ctx.getProperty("rptignorerror") != null && _ctx.getCalculateService().getErrorMsg().containsKey(ex.getUUID())) {
                                f.setExceptionMsg(_ctx.getCalculateService().getErrorMsg().get(ex.getUUID()));
                            }

                            // toPlainString keeps exponent notation out of the text: a BigDecimal
                            // of 1E+3 is written as 1000. Strings are wrapped in double quotes so
                            // they parse as literals.
                            if (re instanceof BigDecimal) {
                                sb.append(((BigDecimal) re).toPlainString());
                            } else if (re instanceof String) {
                                sb.append('"').append(re).append('"');
                            } else {
                                sb.append(re);
                            }
                        }
                    }
                }
            });
            // Any failure while putting values in leaves the parameter unparsed.
            if (f.hasException() || p.getErrorMsg() != null) {
                return;
            }
            try {
                p.fixParam(ExcelFormulaPaserHelper.parse(buffer.toString()));
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    protected Object getRefValue(String uuid, ParamItem p) {
        // Removing '$' turns a reference such as "$A$1" into "A1" for the second lookup by text.
        String param = p.getParam().toString();
        if (param.contains("$")) {
            param = param.replace("$", "");
        }

        // Lookup order: nested provider by UUID, nested provider by text, external provider by
        // UUID, external provider by text; when none has the key, a RuntimeException is thrown.
        if (this.isExistOnNestDataProvider(uuid)) {
            return this._ctx.getNestDataProvider().get(uuid);
        } else if (this.isExistOnNestDataProvider(param)) {
            return this._ctx.getNestDataProvider().get(param);
        } else if (this.isExistOnExternalDataProvider(uuid)) {
            return this._ctx.getExternalDataProvider().get(uuid);
        } else if (this.isExistOnExternalDataProvider(param)) {
            return this._ctx.getExternalDataProvider().get(param);
        } else {
            throw new RuntimeException(String.format("not fount relation param[%s] value in NestDataProvider.", param));
        }
    }

    private boolean isExistOnNestDataProvider(String uuid) {
        return this._ctx.getNestDataProvider() != null && this._ctx.getNestDataProvider().containsKey(uuid);
    }

    private boolean isExistOnExternalDataProvider(String uuid) {
        return this._ctx.getExternalDataProvider() != null && this._ctx.getExternalDataProvider().containsKey(uuid);
    }

    /**
     * Called once per batch, possibly several times in one calculate; the list is cleared after
     * each call.
     */
    protected abstract void execCalculate(List<T> formulas);

    /**
     * Called once in calculate, after parameters are evaluated and before any execCalculate.
     */
    protected abstract void initFormula();

    protected FelCalculateEngine getFelEngine() {
        if (this.engine == null) {
            // Resolves a variable named "rptignorerror" (any case) to TRUE when that property is
            // set, and to null when it is not. Any other name goes through getRefValue, with the
            // same lookup order and the same RuntimeException when the name is not found.
            this.engine = FelCalculateEngine.engine(name -> {
                if ("rptignorerror".equalsIgnoreCase(name)) {
                    return this._ctx.getProperty("rptignorerror") != null ? new Value(Boolean.TRUE) : null;
                } else {
                    return new Value(this.getRefValue(name, new ParamItem(name)));
                }
            });
        }
        return this.engine;
    }
}
