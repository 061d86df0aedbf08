/*
 * Holds the state of one formula call: its parameter list, code (UUID), nesting level, result,
 * failure and messages, which the calculation fills in. The text form is the name followed by the
 * parameter list's express string in parentheses. It also provides splitDimAndMemb, a static
 * splitter for dimension items, and getFloatParamIndex, which reads an external formula's
 * configuration.
 */
package kd.fi.bcm.business.formula.model;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;

/**
 * The base of the formula models: holds the parameters, the result and the failure of one call.
 * Its text is NAME("p1","p2",...).
 */
public abstract class Formula implements IFormula {

    private final String name;
    /**
     * Never null: it starts empty and initParam replaces null with an empty list.
     */
    private ParamList paramList = new ParamList();
    private String uuid;
    private int calcLevel;
    private Object value;
    private Exception exception;
    private String exceptionMsg;
    private String tipLogMsg;

    protected Formula(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ParamList getParamList() {
        return paramList;
    }

    @Override
    public void initParam(ParamList paramList) {
        this.paramList = paramList == null ? new ParamList() : paramList;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int getCalcLevel() {
        return calcLevel;
    }

    @Override
    public void setCalcLevel(int level) {
        this.calcLevel = level;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Writes the result through setValue, so a subclass override of setValue also applies here.
     */
    @Override
    public void fillBack(Object value) {
        setValue(value);
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public void setException(Exception e) {
        this.exception = e;
    }

    @Override
    public boolean hasException() {
        return exception != null;
    }

    @Override
    public String getExceptionMsg() {
        return exceptionMsg;
    }

    /**
     * Messages of several ignored errors are kept together, separated by ";".
     */
    @Override
    public void setExceptionMsg(String msg) {
        // Null or empty messages are ignored. Setting "a" then "b" leaves "a;b".
        if (msg == null || msg.isEmpty()) {
            return;
        }
        this.exceptionMsg = exceptionMsg == null ? msg : exceptionMsg + ";" + msg;
    }

    @Override
    public String getTipLogMsg() {
        return tipLogMsg;
    }

    @Override
    public void setTipLogMsg(String msg) {
        this.tipLogMsg = msg;
    }

    /**
     * The index of the parameter named as "floatParam" in a registered external formula's
     * definition, -1 for other formulas.
     */
    @Override
    public int getFloatParamIndex() {
        Map<?, ?> config;
        try {
            // Any RuntimeException from the loader is taken to mean the name is not an external
            // formula.
            config = ExternalFormulaLoader.getInstance().getFormulaConfig(name);
        } catch (RuntimeException notExternal) {
            return -1;
        }
        Object floatParam = config.get("floatParam");
        Object params = config.get("param");
        if (floatParam == null || !(params instanceof List)) {
            return -1;
        }
        List<?> list = (List<?>) params;
        for (int i = 0; i < list.size(); i++) {
            Object p = list.get(i);
            // The float parameter's name is compared with each param entry's "number" by string
            // form, and the first match wins. For example, floatParam "amt" with params [{number:
            // org}, {number: amt}] gives 1.
            if (p instanceof Map && floatParam.toString().equals(String.valueOf(((Map<?, ?>) p).get("number")))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean iSParamCanAccExp(int index) {
        // By default no parameter accepts an expression; models that do must override this.
        return false;
    }

    @Override
    public boolean hasHandleParamItemBySelf(ParamItem item, int index) {
        return false;
    }

    /**
     * Splits a parameter at its dots, keeping dots inside {...} together: "A.1001" gives
     * ["A", "1001"], "E.Base.E01.x" four parts, "4G.{0739;7000}" ["4G", "{0739;7000}"].
     */
    public static String[] splitDimAndMemb(String param) {
        if (param == null) {
            // A null parameter gives one empty part, so index 0 is always safe to read.
            return new String[]{""};
        }
        List<String> parts = new java.util.ArrayList<>(4);
        int depth = 0;
        int start = 0;
        for (int i = 0; i < param.length(); i++) {
            char c = param.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && depth > 0) {
                depth--;
            } else if (c == '.' && depth == 0) {
                parts.add(param.substring(start, i));
                start = i + 1;
            }
        }
        // The tail is always added: "A." gives ["A", ""], and "" gives [""]. With an unclosed
        // brace, later dots stay inside: "A.{x.y" gives ["A", "{x.y"].
        parts.add(param.substring(start));
        return parts.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return name + '(' + paramList.toExpressString() + ')';
    }
}
