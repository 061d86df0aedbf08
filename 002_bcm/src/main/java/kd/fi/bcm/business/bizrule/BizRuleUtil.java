/*
 * Static helpers for business rules in a consolidation model. They create and save execution
 * records, look up dimension and template ids for a model, and validate a rule's number, name and
 * script before saving. They also turn formula expression trees and dimension strings into
 * JavaScript text, check dimension@member strings against a cube, and allocate the next internal
 * id. Editor definitions are loaded from JSON resources on the classpath and extended with the
 * model's own dimensions. The class keeps no state, and the only call order the code relies on is
 * that addOtherDimension receives a JSON object that holds a "ScriptCell" object.
 */
package kd.fi.bcm.business.bizrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.BizRuleScriptAnalyzer;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.OperationExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;

/**
 * Has no fields and only static methods, so every call works only on its arguments, the request
 * context and the database.
 */
public class BizRuleUtil {

    /**
     * 新增执行记录
     *
     * @param bizRuleIds 业务规则id
     * @return 执行记录
     */
    public static DynamicObject[] createExecRecord(Object[] bizRuleIds, Object modelId) {
        // One record is built per rule id, at the same index. Two ids give two records, and both
        // are saved together in one save call.
        DynamicObject[] execInfos = new DynamicObject[bizRuleIds.length];
        for (int i = 0; i < bizRuleIds.length; i++) {
            execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
            setExecRecord(execInfos[i], modelId, bizRuleIds[i]);
        }
        // The result of the save call is cast back to DynamicObject[] and returned in place of the
        // local array.
        return (DynamicObject[]) SaveServiceHelper.save(execInfos);
    }

    /**
     * 设置执行记录
     *
     * @param execInfo 执行记录
     * @param modelId  模型id
     * @param entryId  规则
     */
    private static void setExecRecord(DynamicObject execInfo, Object modelId, Object entryId) {
        // Each record starts in the EXECUTING status with the current time in milliseconds. The
        // executor is the user of the current RequestContext, so this needs a request context on
        // the calling thread.
        execInfo.set("bizrule", entryId);
        execInfo.set("model", modelId);
        execInfo.set("starttime", System.currentTimeMillis());
        execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
        execInfo.set("executor", RequestContext.get().getUserId());
    }

    /**
     * 获取期间维度id
     *
     * @return id
     */
    public static long getPeriodDimensionId(Object modelId) {
        // The two filters select the dimension of this model whose number equals the period type's
        // number. modelId is converted by LongUtil.toLong, so it may be passed in any form that
        // method accepts.
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PERIOD.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter}).getLong("id");
    }

    /**
     * 获取流程维度id
     *
     * @return id
     */
    public static long getProcessDimensionId(Object modelId) {
        // Same lookup as the period dimension, using the process type's number instead.
        QFilter filter = new QFilter("number", "=", DimTypesEnum.PROCESS.getNumber());
        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
        return QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter}).getLong("id");
    }

    /**
     * 获取模型下的所有模板，只查询当前版本为1
     *
     * @param modelId
     * @return 编号和id的map
     */
    public static Map<String, Long> getAllTemplateNumberAndIdMap(long modelId) {
        Map<String, Long> map = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        // Only version-1 templates count, and the next filter also limits them to the common
        // template types.
        filter.and(new QFilter("versionnumber", "=", 1));

        filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,name,number", new QFilter[]{filter});
        // The map is keyed by template number. If two rows share a number, the later row's id
        // overwrites the earlier one.
        for (DynamicObject template : templates) {
            map.put(template.getString("number"), template.getLong("id"));
        }
        return map;
    }

    /**
     * 业务规则编码校验
     * 业务规则编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符
     *
     * @param number 业务规则编码
     * @return 提示信息
     */
    public static String validBizRuleNumber(String number) {
        // The lookahead rejects a leading underscore and the class allows only letters, digits,
        // hyphen, underscore and dot. The "+" makes an empty number fail.
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        // The extra tests reject what the regex lets through. "a.b" passes, while "a..b", ".a" and
        // "-a" each fail here, and "_a" already fails the regex.
        if (!matcher.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            return ResManager.loadKDString("业务规则编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "BizRuleUtil_3", "fi-bcm-business", new Object[0]);
        }
        // An empty string means the number is valid, so callers test the result for emptiness.
        return "";
    }

    /**
     * Splits on commas, removes double quotes from the first two pieces only, and joins the pieces
     * again. Example: "\"USD\",\"CNY\",\"x\"" becomes USD,CNY,"x". String.split drops trailing
     * empty pieces, so "a,b," comes back as "a,b".
     */
    public static String getTemporaryStr(String getRateformula) {
        String[] strs = getRateformula.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (i <= 1) {
                sb.append(strs[i].replace("\"", ""));
            } else {
                sb.append(strs[i]);
            }

            // The comma goes between pieces, never after the last.
            if (i != strs.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * 不同维度范围转换对应函数名
     */
    public static String getFunctionNameByScope(int scopeInt) {
        // Four range values map to a member-scope function name, for example VALUE_20 to
        // "children()". Any other value gives an empty string.
        if (scopeInt == RangeEnum.VALUE_20.getValue()) {
            return "children()";
        } else if (scopeInt == RangeEnum.VALUE_90.getValue()) {
            return "base()";
        } else if (scopeInt == RangeEnum.VALUE_50.getValue()) {
            return "hierarchy()";
        } else if (scopeInt == RangeEnum.VALUE_40.getValue()) {
            return "descendant()";
        }
        return "";
    }

    /**
     * 提交保存时的校验
     *
     * @param name     名称
     * @param number   编码
     * @param debug    规则内容
     * @param id       数据id
     * @param modelId  模型
     * @return result
     */
    public static String validate(String name, String number, String debug, String id, Long modelId) {
        // msgFlag adds 1 for a duplicate number and 2 for a duplicate name, so 3 means both are
        // duplicated.
        int msgFlag = 0;
        StringBuilder msg = new StringBuilder();
        // Duplicate lookups run only when both number and name are present. Otherwise the message
        // for the empty field is used instead.
        String result = checkNumberAndName(name, number);
        if (StringUtils.isNotEmpty(result)) {
            msg.append(result);
        } else {
            QFilter filter1 = new QFilter("number", "=", number);
            QFilter filter2 = new QFilter("name", "=", name);
            QFilter filter3 = new QFilter("model", "=", modelId);
            // Excluding the rule's own id lets an existing rule be saved again without matching
            // itself. id must parse as a long, or parseLong throws NumberFormatException.
            QFilter filter4 = new QFilter("id", "!=", Long.parseLong(id));
            // Rules whose deletestatus is true are ignored when looking for duplicates.
            QFilter filter5 = new QFilter("deletestatus", "!=", Boolean.TRUE);
            QFilter[] qFilters1 = new QFilter[]{filter1, filter3, filter4, filter5};
            boolean numberFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters1);
            if (numberFlag) {
                msgFlag = 1;
            }

            QFilter[] qFilters2 = new QFilter[]{filter2, filter3, filter4, filter5};
            boolean nameFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters2);
            if (nameFlag) {
                msgFlag += 2;
            }

            // Example: both queries find a row, so 1 + 2 = 3 selects the combined message. A value
            // of 0 adds nothing.
            switch (msgFlag) {
                case 1:
                    msg.append(ResManager.loadKDString("编码重复。", "BizRuleUtil_9",
                            "fi-bcm-business", new Object[0]));
                    break;
                case 2:
                    msg.append(ResManager.loadKDString("名称重复。", "BizRuleUtil_10",
                            "fi-bcm-business", new Object[0]));
                    break;
                case 3:
                    msg.append(ResManager.loadKDString("编码和名称重复。", "BizRuleUtil_11",
                            "fi-bcm-business", new Object[0]));
                    break;
                default:
                    break;
            }
        }
        // The script check is appended even when earlier messages exist. Whether the whole result
        // is empty therefore also depends on what checkValidate returns for a valid script.
        msg.append(checkScriptGrammar(debug));
        return msg.toString();
    }

    /**
     * 校验js语法正确
     */
    public static String checkScriptGrammar(String script) {
        return new BizRuleScriptAnalyzer(script).checkValidate();
    }

    private static String checkNumberAndName(String name, String number) {
        // The number is checked before the name, so when both are empty only the number message is
        // returned.
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空。", "BizRuleUtil_12",
                    "fi-bcm-business", new Object[0]);
        } else {
            if (StringUtils.isEmpty(name)) {
                return ResManager.loadKDString("名称不能为空。", "BizRuleUtil_13",
                        "fi-bcm-business", new Object[0]);
            }
        }
        return "";
    }

    public static boolean checkAllProcessBeforeSave(boolean isCommon, String alloprocess, String alloprocessname) {
        if (isCommon) {
            return false;
        }
        // Each negated isNotEmpty is an emptiness test. For a non-common rule the result is true
        // when either the process or its name is empty. Example: isCommon false, alloprocess "x"
        // and alloprocessname "" give true.
        return !StringUtils.isNotEmpty(alloprocess) || !StringUtils.isNotEmpty(alloprocessname);
    }

    public static String getLogicForm(String logicType) {
        // Falls back to the default logic form when the type is empty or LOGIC_FORM_MAP holds no
        // non-empty form for it.
        if (StringUtils.isEmpty(logicType) || StringUtils.isEmpty(BizRuleConstant.LOGIC_FORM_MAP.get(logicType))) {
            return "bcm_bizrulelogicalcal";
        }
        return BizRuleConstant.LOGIC_FORM_MAP.get(logicType);
    }

    /**
     * getDesc1 to getDesc5 each load a localized label from the fi-bcm-business resources. The two
     * status labels begin with two spaces, which separate them from any text they are appended to.
     */
    public static String getDesc5() {
        return ResManager.loadKDString("  执行完成", "BizRuleUtil_8",
                "fi-bcm-business", new Object[0]);
    }

    public static String getDesc4() {
        return ResManager.loadKDString("  开始执行", "BizRuleUtil_7",
                "fi-bcm-business", new Object[0]);
    }

    public static String getDesc3() {
        return ResManager.loadKDString("日志输出", "BizRuleUtil_6",
                "fi-bcm-business", new Object[0]);
    }

    public static String getDesc2() {
        return ResManager.loadKDString("逻辑名称", "BizRuleUtil_5",
                "fi-bcm-business", new Object[0]);
    }

    public static String getDesc1() {
        return ResManager.loadKDString("逻辑编码", "BizRuleUtil_4",
                "fi-bcm-business", new Object[0]);
    }

    public static boolean hasConditions(BizRuleComponent conditions) {
        // The whole script is generated just to test that it is non-empty, so a non-null component
        // producing no script counts as having no conditions.
        return conditions != null && StringUtils.isNotEmpty(conditions.generateJsScript());
    }

    public static Map<String, Long> getAllInvTemplateNumberAndIdMap(long modelId) {
        Map<String, Long> map = new HashMap<>(16);
        // Unlike the common-template lookup, this reads bcm_papertemplate and keeps version-1
        // templates whose catalog long number starts with root.InvElim, using like with a trailing
        // %.
        QFilter filter = new QFilter("model", "=", modelId).and("versionnumber", "=", Integer.valueOf(1)).and("templatecatalog.longnumber", "like", "root.InvElim%");
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", "id,name,number", new QFilter[]{filter});
        for (DynamicObject template : templates) {
            map.put(template.getString("number"), template.getLong("id"));
        }
        return map;
    }

    public static String convert2Js(VFormula vFormula) {
        StringJoiner sj = new StringJoiner(",");
        vFormula.getParamList().forEach(p -> sj.add(p.toString()));
        // All parameters end up inside one single-quoted argument. Parameters a and b give
        // v('a,b').
        return String.format("%s('%s')", "v", sj);
    }

    public static String wrapQuote(String str) {
        // Example: abc becomes "abc" with double quotes around it.
        return "\"" + str + "\"";
    }

    public static String appendQuote(String str) {
        // Example: x becomes "+x+". Inside a double-quoted JS string literal this closes the
        // literal, concatenates the expression x, and reopens the literal.
        return String.format("\"+%s+\"", str);
    }

    public static String replaceSpecialJs(String str) {
        // The first two replacements strip the quotes around these two context expressions, so the
        // JS evaluates them instead of treating them as literal text.
        String wrappedParam = wrapQuote("ctx.E.number");
        String wrappedParam1 = wrapQuote("ctx.E.parent().controlOrg");

        String replacedStr = str;
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, wrappedParam, unWrapQuote(wrappedParam));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, wrappedParam1, unWrapQuote(wrappedParam1));

        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "getLastYearEnd()", appendQuote("getLastYearEnd()"));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "FY@ctx.FY.lastYear()", "FY@" + appendQuote("ctx.FY.lastYear()"));
        replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "getLastPeriod()", appendQuote("getLastPeriod()"));

        return replacedStr;
    }

    public static String unWrapQuote(String str) {
        // Empty input is returned unchanged. Otherwise every double quote is removed, not just the
        // outer pair.
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        return str.replace("\"", "");
    }

    /**
     * 导出js转换
     *
     * @param expression
     * @return
     */
    public static String getExpr(ParamItem expression) {
        // Uses the JS comparison forms, so = and <> are rewritten.
        return getExpr(expression, true);
    }

    /**
     * 生成表达式
     *
     * @param expression
     * @param replaceEqualOperation 是否格式化=为==等操作
     * @return
     */
    public static String getExpr(ParamItem expression, boolean replaceEqualOperation) {
        // Operation trees and function calls are written through a custom formatter. Any other
        // parameter is appended through its string form.
        StringBuffer sb = new StringBuffer();
        if (expression.getParam() instanceof OperationExpr) {
            OperationExpr operationExpr = (OperationExpr) expression.getParam();
            // beforeOutput changes each function name to the JS spelling and afterOutput
            // upper-cases it. A name that was not all upper case before output is therefore left
            // upper case in the tree afterwards.
            operationExpr.output(sb, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    formatFunctionExpr(ex);
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                @Override
                public String formatOP(String op) {
                    // With replacement on, "A=B" is written as "A==B" and "A<>B" as "A!=B". Every
                    // other operator passes through as is.
                    if (replaceEqualOperation) {
                        if ("=".equals(op)) {
                            return "==";
                        } else if ("<>".equals(op)) {
                            return "!=";
                        }
                    }
                    return op;
                }

                @Override
                public boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
                    // 当前运算符 优先级比上一个高 则加智能补齐括号
                    if (OperationType.comparePRI(myself.getOperationType(), expression.getOperationType()) > 0) {
                        return true;
                    }
                    return false;
                }
            });
        } else if (expression.getParam() instanceof FunctionExpr) {
            ((FunctionExpr) expression.getParam()).output(sb, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {
                    formatFunctionExpr(ex);
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {
                    restoreFunctionExpr(ex);
                }

                // A top-level function call keeps its operators unchanged, so an = inside its
                // arguments is not rewritten even when replaceEqualOperation is true.
                @Override
                public String formatOP(String op) {
                    return op;
                }
            });
        } else {
            sb.append(expression);
        }
        // Spaces in the finished text are handled by ChkFormulaServiceHelper.replaceSpace for all
        // three cases.
        return ChkFormulaServiceHelper.replaceSpace(sb.toString());
    }

    private static void restoreFunctionExpr(Expression ex) {
        // Locale.ENGLISH makes the case change independent of the default locale. GETRATE written
        // as getRate comes back as GETRATE.
        if (ex instanceof FunctionExpr) {
            FunctionExpr functionExpr = (FunctionExpr) ex;
            // 函数恢复大写, 暂时默认都恢复为大写
            functionExpr.setFuncionName(functionExpr.getFuncionName().toUpperCase(Locale.ENGLISH));
        }
    }

    private static void formatFunctionExpr(Expression ex) {
        if (ex instanceof FunctionExpr) {
            FunctionExpr functionExpr = (FunctionExpr) ex;
            String functionName = functionExpr.getFuncionName();
            // 函数默认格式化为小写
            if ("GETRATE".equals(functionName)) {
                functionExpr.setFuncionName("getRate");
                return;
            }
            if ("X".equals(functionName)) {
                return;
            }
            functionExpr.setFuncionName(functionName.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * 解析维度和成员
     *
     * @param cube    魔方编码
     * @param dimCode 维度或成员信息
     * @return 维度编码对成员编码的映射
     */
    public static Map<String, String> parseDimStr(String cube, String dimCode) {
        // Parses entries like "E@100,Account.x.y". Each entry splits at its first @ or dot, so the
        // member keeps any later dots: "Account.x.y" gives member "x.y". A blank dimCode returns
        // an empty map.
        Map<String, String> dimMap = new HashMap<>(4);
        if (dimCode.trim().length() > 0) {
            Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(cube);
            String[] dims = dimCode.split(",");
            for (String temp : dims) {
                String[] split = temp.split("[@.]", 2);
                String dim = split[0].trim();
                String mem = split[1].trim();
                String key;
                // The dimension may be given by short number or full number, and the key is always
                // the full number. With a short-number map of {E→Entity}, "E@100" maps Entity to
                // 100.
                if (shortNums.containsKey(dim)) {
                    key = shortNums.get(dim);
                } else if (shortNums.containsValue(dim)) {
                    key = dim;
                } else {
                    throw new BizRuleException(
                            String.format(ResManager.loadKDString("维度编码%s不存在",
                                    "BizRuleUtil_14", "fi-bcm-business", new Object[0]), dim));
                }
                // The member must exist in that dimension of the cube. The not-found sentinel is
                // compared by identity.
                IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, key, mem);
                if (node == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new BizRuleException(
                            String.format(ResManager.loadKDString("成员编码%s不存在",
                                    "BizRuleUtil_15", "fi-bcm-business", new Object[0]), mem));
                }
                // A dimension named twice keeps the member from its last entry.
                dimMap.put(key, mem);
            }
        }
        return dimMap;
    }

    /**
     * 校验维度是否在指定的维度中
     *
     * @param inDims  指定的维度
     * @param dimMap  被校验的维度
     * @param message 消息内容
     */
    public static void checkDimMap(List<String> inDims, Map<String, String> dimMap, String message) {
        // Fails on the first key missing from inDims. An empty dimMap always passes.
        for (String dim : dimMap.keySet()) {
            if (!inDims.contains(dim)) {
                throw new BizRuleException(message);
            }
        }
    }

    public static long getNewInternalId() {
        // Within a required transaction, the highest internal value of any rule (sorted
        // descending, limit 1) is read and incremented. With no rules at all the first id is 1.
        try (TXHandle tx = TX.required()) {
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruleentity", "internal", null, "internal desc", 1);
            if (query.isEmpty()) {
                return 1L;
            } else {
                return query.get(0).getLong("internal") + 1;
            }
        }
    }


    public static JSONArray getRuleKeys() {
        // Reads bcm/keys.json as UTF-8 in 1024-character chunks. A missing resource leaves the
        // text empty, and any exception is rethrown as a KDBizException carrying the throwable's
        // text.
        char[] buffer = new char[1024];
        StringBuilder out = new StringBuilder();
        try (InputStream resourceAsStream = BizRuleUtil.class.getClassLoader().getResourceAsStream("bcm/keys.json")) {
            if (resourceAsStream != null) {
                Reader in = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                int charsRead;
                while ((charsRead = in.read(buffer, 0, buffer.length)) > 0) {
                    out.append(buffer, 0, charsRead);
                }
            }
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        return JSONArray.parseArray(out.toString());
    }

    /**
     * 获取ECMAScript定义
     *
     * @return js对象
     */
    public static JSONObject getECMAScript() {
        char[] buffer = new char[1024];
        StringBuilder out = new StringBuilder();
        // Reads the definition resource the same way as getRuleKeys, including the empty text on a
        // missing resource and the wrapped exception.
        try (InputStream resourceAsStream = BizRuleUtil.class.getClassLoader().getResourceAsStream("bcm/bcm_ecmascript.json")) {
            if (resourceAsStream != null) {
                Reader in = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);
                int charsRead;
                while ((charsRead = in.read(buffer, 0, buffer.length)) > 0) {
                    out.append(buffer, 0, charsRead);
                }
            }
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }

        JSONObject jsonObject = JSONObject.parseObject(out.toString());
        // 处理继承,这里的解析 方式是直接拷贝,所以必须保证父属性必须在前面
        // 即当前parent不能是自己的属性,属性定义在前,使用在后

        Set<Map.Entry<String, Object>> entries = jsonObject.entrySet();
        // Example: A {x:1} and B {"!parent":"A", y:2} leave B with x:1 and y:2. B keeps its own
        // value for any key it already defines.
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                JSONObject next = (JSONObject) value;
                if (next.containsKey("!parent")) {
                    String parent = next.get("!parent").toString();
                    // The parent is looked up by name among the top-level entries and must be an
                    // object there.
                    JSONObject parentObj = (JSONObject) jsonObject.get(parent);
                    mergeObject(next, parentObj);
                }
            }
        }
        return jsonObject;
    }

    private static void mergeObject(JSONObject next, JSONObject parentObj) {
        // putIfAbsent keeps the child's own values, including its own "!parent". Copied values are
        // the same objects held by the parent, not copies.
        for (Map.Entry<String, Object> parent : parentObj.entrySet()) {
            String key = parent.getKey();
            Object value = parent.getValue();
            next.putIfAbsent(key, value);
        }
    }


    public static void addOtherDimension(JSONObject jsonObject, long modelId) {
        Map<String, DynamicObject> dimensions = MemberReader.getDimDyoByModelId(modelId);
        // Short numbers of the dimensions already described in the definitions. Only other
        // dimensions get a new top-level entry.
        List<String> have = Arrays.asList("E", "S", "FY", "P", "C", "BP", "A");
        JSONObject scriptCell = (JSONObject) jsonObject.get("ScriptCell");
        for (Map.Entry<String, DynamicObject> entry : dimensions.entrySet()) {
            String number = entry.getKey();
            DynamicObject dim = entry.getValue();
            String shortNumber = dim.getString("shortnumber");
            // A dimension with number Custom1 and short number C1 gets the same prop object under
            // both Custom1 and C1. Its "in" member describes a member range.
            if (!have.contains(shortNumber)) {
                JSONObject prop = new JSONObject();
                prop.put("!type","fn(value: string) -> ScriptMember");
                prop.put("!doc",String.format(ResManager.loadKDString("%s维度成员", "BizRuleUtil_16", "fi-bcm-business", new Object[0]),dim.getString("name")));
                JSONObject inProp = new JSONObject();
                inProp.put("!type","fn(value: ?)-> ScopeInfo");
                inProp.put("!doc",String.format(ResManager.loadKDString("%s维度成员范围", "BizRuleUtil_17", "fi-bcm-business", new Object[0]),dim.getString("name")));
                prop.put("in", inProp);
                jsonObject.put(number,prop);
                jsonObject.put(shortNumber,prop);
            }
            // Every dimension, including those in the built-in list, also gets a number-typed
            // property in ScriptCell under its full number.
            JSONObject dimObject = new JSONObject();
            dimObject.put("!type","number");
            dimObject.put("!doc",String.format(ResManager.loadKDString("%s成员编码", "BizRuleUtil_18", "fi-bcm-business", new Object[0]),dim.getString("name")));
            scriptCell.put(number,dimObject);
        }
    }

}
