/*
 * Breaks a spreadsheet-style formula text into formula models for calculation. parse builds a tree
 * with ExcelFormulaPaserHelper and writes an encoded copy of the text through the encoder. It then
 * converts the top-level function, cell and area nodes into models at calc level 0, and walks
 * function arguments to add nested models at deeper levels, each given a fresh code shared by node
 * and model. parse2 and parseAll return raw tree leaves instead: parse2 stops at function calls,
 * while parseAll also descends into their arguments.
 */
package kd.fi.bcm.business.formula.express;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.factory.FormulaCalculateFactory;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.AreaRefFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.Functional;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;
import kd.fi.bcm.spread.formula.util.AreaReference;

/**
 * description: 公式表达式解析，将表达式拆解为公式模型
 */
public class ExpressParser {

    /**
     * Nested models come first in depth-first order, each parent before its own arguments, and the
     * top-level models are appended last; for SUM(A1, MAX(B1,2)+C1) the list is A1 (level 1), MAX
     * (1), B1 (2), C1 (1), then SUM (0).
     */
    public Pair<String, List<IFormula>> parse(String express, EncoderService encoder) throws Exception {
        if (express == null) {
            // A null text fails with a NullPointerException carrying a localized message, whereas
            // parseAll throws KDBizException.
            throw new NullPointerException(ResManager.loadKDString("表达式不允许为空！", "ExpressParser_0", "fi-bcm-business", new Object[0]));
        }
        Expression exprs = ExcelFormulaPaserHelper.parse(express);
        StringBuffer buffer = new StringBuffer();
        // Each callback draws a new code from the encoder and ignores the node passed in.
        exprs.outputEncodeExpr(buffer, x -> {
            return encoder.getCode();
        });
        List<Functional> lst = new ArrayList();
        // Gathers only the outermost function, cell and area nodes; operators are looked through
        // and function arguments are not entered here.
        collectFunctionExpr(lst, exprs);
        //顶层解析
        List<IFormula> formulas = (List) Lists.transform(lst, functional -> {
            return transFormulaExpr2Formula(functional, true, encoder);
        });
        List<IFormula> extendFormulas = new ArrayList();
        formulas.forEach(f -> {
            // Nesting starts from level 0, so arguments of a top-level function get level 1.
            extendFunctionExprOnParams(f, encoder, 0, extendFormulas);
        });
        extendFormulas.addAll(formulas);
        return Pair.onePair(buffer.toString(), extendFormulas);
    }

    /**
     * Flattens only operator nodes and returns the remaining operands left to right, keeping
     * function calls whole; A1+SUM(B1:B2)*-C1 gives A1, the SUM call and C1.
     */
    public List<Expression> parse2(String express, EncoderService encoder) throws Exception {
        if (express == null) {
            throw new NullPointerException(ResManager.loadKDString("表达式不允许为空！", "ExpressParser_0", "fi-bcm-business", new Object[0]));
        }
        Expression exprs = ExcelFormulaPaserHelper.parse(express);
        StringBuffer buffer = new StringBuffer();
        exprs.outputEncodeExpr(buffer, x -> {
            return encoder.getCode();
        });
        List<Expression> lst = new ArrayList();
        collectExpr(lst, exprs);
        return lst;
    }

    private void collectExpr(List<Expression> lst, Expression exprs) {
        if (exprs instanceof BinaryOperationExpr) {
            collectExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
            collectExpr(lst, ((BinaryOperationExpr) exprs).getRight());
        } else if (exprs instanceof UnaryOperationExpr) {
            collectExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
        } else {
            lst.add(exprs);
        }
    }

    /**
     * Like parse2, but it also opens function calls, so only non-function operands remain; SUM(A1,
     * B1+1) yields A1, B1 and 1.
     */
    public List<Expression> parseAll(String express, EncoderService encoder) throws Exception {
        if (express == null) {
            throw new KDBizException(ResManager.loadKDString("表达式不允许为空！", "ExpressParser_0", "fi-bcm-business", new Object[0]));
        }
        Expression exprs = ExcelFormulaPaserHelper.parse(express);
        StringBuffer buffer = new StringBuffer();
        exprs.outputEncodeExpr(buffer, x -> {
            return encoder.getCode();
        });
        List<Expression> lst = new ArrayList();
        recursiveCollectExpr(lst, exprs);
        return lst;
    }

    private void recursiveCollectExpr(List<Expression> lst, Expression exprs) {
        if (exprs instanceof FunctionExpr) {
            ((FunctionExpr) exprs).getParameters();
            ((FunctionExpr) exprs).getParameters().stream().map(parameter -> {
                return (Expression) parameter;
            }).forEach(e -> {
                recursiveCollectExpr(lst, e);
            });
        } else if (exprs instanceof BinaryOperationExpr) {
            recursiveCollectExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
            recursiveCollectExpr(lst, ((BinaryOperationExpr) exprs).getRight());
        } else if (exprs instanceof UnaryOperationExpr) {
            recursiveCollectExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
        } else {
            lst.add(exprs);
        }
    }

    /**
     * Chooses the model by node kind, and any other Functional node fails with a KDBizException
     * naming it; when isSyncroUuid is false, the caller assigns the UUID afterwards.
     */
    private IFormula transFormulaExpr2Formula(Functional f, boolean isSyncroUuid, EncoderService encoder) {
        if (f instanceof FunctionExpr) {
            return this.constructFormulaModel(FunctionExpr.class.cast(f), isSyncroUuid);
        } else if (f instanceof ReferenceExpr) {
            return this.constructReferenceModel(ReferenceExpr.class.cast(f), isSyncroUuid, encoder);
        } else if (f instanceof AreaExpr) {
            return this.constructAreaReferenceModel(AreaExpr.class.cast(f), isSyncroUuid, encoder);
        } else {
            throw new KDBizException(String.format("no formula model adapt to express %s ", f.toString()));
        }
    }

    private IFormula constructFormulaModel(FunctionExpr f, boolean isSyncroUuid) {
        // Each raw argument is wrapped unchanged in a ParamItem, so nested expressions stay
        // reachable for extendFunctionExprOnParams.
        IFormula formula = FormulaCalculateFactory.getFormulaModel(f.getFuncionName());
        ParamList paramlist = new ParamList();
        paramlist.addAll(Lists.transform(f.getParameters(), (p) -> {
            return new ParamItem(p);
        }));
        formula.initParam(paramlist);
        if (isSyncroUuid) {
            formula.setUUID(f.getUUID());
        }
        formula.setCalcLevel(0);
        return formula;
    }

    private IFormula constructReferenceModel(ReferenceExpr ref, boolean isSyncroUuid, EncoderService encoder) {
        // The reference text serves as both the ref name and the single parameter; a String
        // parameter is never descended into later.
        IFormula formula = FormulaCalculateFactory.getFormulaModel("CELLREF");
        ReferenceFormula.class.cast(formula).setRefName(ref.toString());
        ParamList paramlist = new ParamList();
        paramlist.add(new ParamItem(ref.toString()));
        formula.initParam(paramlist);
        if (isSyncroUuid) {
            formula.setUUID(ref.getUUID());
        }
        formula.setCalcLevel(0);
        return formula;
    }

    private IFormula constructAreaReferenceModel(AreaExpr ref, boolean isSyncroUuid, EncoderService encoder) {
        IFormula formula = FormulaCalculateFactory.getFormulaModel("AreaRef");
        AreaRefFormula sumRef = AreaRefFormula.class.cast(formula);
        // The single parameter is an AreaReference built from the node's corner rows and columns,
        // not an Expression, so area models get no nested models.
        sumRef.setAreaRef(new AreaReference(ref.getStart_row(), ref.getStart_col(), ref.getEnd_row(), ref.getEnd_col()));
        ParamList paramlist = new ParamList();
        paramlist.add(new ParamItem(sumRef.getAreaRef()));
        formula.initParam(paramlist);
        if (isSyncroUuid) {
            formula.setUUID(ref.getUUID());
        }
        formula.setCalcLevel(0);
        return formula;
    }

    private void extendFunctionExprOnParams(IFormula f, EncoderService encoder, int parentLevel, List<IFormula> extendFormulas) {
        // Only parameters holding an Expression are walked; plain values and the reference
        // parameters built above are skipped.
        f.getParamList().forEach((p) -> {
            if (p.getParam() instanceof Expression) {
                collectFunctionExpr((Expression) p.getParam(), encoder, parentLevel, extendFormulas);
            }

        });
    }

    private void collectFunctionExpr(Expression exprs, EncoderService encoder, int parentLevel, List<IFormula> extendFormulas) {
        // A fresh code is set on both the node and the model, tying them together; the model sits
        // one level below its parent, and only function models are opened further, so cells and
        // areas end the branch.
        if (exprs instanceof FunctionExpr || exprs instanceof ReferenceExpr || exprs instanceof AreaExpr) {
            IFormula formula = this.transFormulaExpr2Formula((Functional) exprs, false, encoder);
            String uuid = encoder.getCode();
            exprs.setUUID(uuid);
            formula.setUUID(uuid);
            int level = parentLevel + 1;
            formula.setCalcLevel(level);
            extendFormulas.add(formula);
            if (exprs instanceof FunctionExpr) {
                this.extendFunctionExprOnParams(formula, encoder, level, extendFormulas);
            }
        } else if (exprs instanceof BinaryOperationExpr) {
            // Operators add no level: both sides keep the parent's level, so in a top-level
            // MAX(B1+C1) both B1 and C1 get level 1.
            this.collectFunctionExpr(((BinaryOperationExpr) exprs).getLeft(), encoder, parentLevel, extendFormulas);
            this.collectFunctionExpr(((BinaryOperationExpr) exprs).getRight(), encoder, parentLevel, extendFormulas);
        } else if (exprs instanceof UnaryOperationExpr) {
            this.collectFunctionExpr(((UnaryOperationExpr) exprs).getOperand(), encoder, parentLevel, extendFormulas);
        }

    }

    /**
     * Stops at the first Functional node on each branch; A1+SUM(B1) collects A1 and the SUM call,
     * leaving B1 for the nested pass.
     */
    private void collectFunctionExpr(List<Functional> lst, Expression exprs) {
        if (exprs instanceof Functional) {
            lst.add((Functional) exprs);
        } else if (exprs instanceof BinaryOperationExpr) {
            this.collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
            this.collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getRight());
        } else if (exprs instanceof UnaryOperationExpr) {
            this.collectFunctionExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
        }

    }
}
