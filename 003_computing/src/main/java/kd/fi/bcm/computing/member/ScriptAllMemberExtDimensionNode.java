/*
 * Exposes one extension data model to business-rule scripts as a single object: its fields are
 * readable as properties, and its script methods read, sum, set, insert, delete, copy and save
 * rows. The constructor wraps every given member in a ScriptMemberExtDimensionNode and keys it by
 * number; reads are then delegated to that node. Nearly every method branches on groupType,
 * because EQUITY models take positional string arguments (investing unit, invested unit,
 * share-ratio type), while other models take a field number plus an optional XDMScopeInfo. Writes
 * call static methods of ScriptBuiltinExtHelper by class name through InvokeUtils. insertRow
 * collects rows in saveCommand or invSaveCommands, so save() must follow for them to be passed on.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.ScriptBuiltin;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 拓展数据模型的所有字段节点
 **/
public class ScriptAllMemberExtDimensionNode extends ScriptMember {

    /**
     * Insertion-ordered and read-only after construction, so getColumns lists fields in the order
     * of allNodes; a repeated number keeps its first position but holds the node built last.
     */
    private final Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap;
    /**
     * Supplies the rule's builtin arguments (executeType, paperTemplateNumber) and the model
     * number for short-number lookup, and is handed to every helper call.
     */
    private final IOutline outline;

    private String datamodelNum;
    private Long datamodelId;
    /**
     * Read only by batchInsertRows, which passes it on to the helper.
     */
    private long extGroupId;
    /**
     * 拓展数据模型插入行保存命令
     */
    private Object saveCommand;
    // 权益底稿模型插入行保存命令
    private List<Object> invSaveCommands = new ArrayList<>(10);
    /**
     * Resolved once from the group type index string; comparing it with EQUITY selects the equity
     * or the normal branch in every script method.
     */
    private ExtendDimGroupType groupType;

    public String getDatamodelNum() {
        return datamodelNum;
    }

    public void setDatamodelNum(String datamodelNum) {
        this.datamodelNum = datamodelNum;
    }

    public Long getDatamodelId() {
        return datamodelId;
    }

    public void setDatamodelId(Long datamodelId) {
        this.datamodelId = datamodelId;
    }

    public ExtendDimGroupType getGroupType() {
        return groupType;
    }

    /**
     * super receives the model number, so this object itself answers to that number. Each child
     * node records the model number, so it can query the right model on its own.
     */
    public ScriptAllMemberExtDimensionNode(List<ScriptMember> allNodes, String datamodelNum, Long datamodelId, IOutline outline, long extGroupId, String groupType) {
        super(datamodelNum);
        Map<String, ScriptMemberExtDimensionNode> map = new LinkedHashMap<>(allNodes.size());
        for (ScriptMember node : allNodes) {
            map.put(node.getNumber(), new ScriptMemberExtDimensionNode(node.getNumber(), node.getDimension(), Long.valueOf(node.getId()), datamodelNum));
        }
        this.extDimensionNodeMap = MapUtils.unmodifiableMap(map);
        this.datamodelNum = datamodelNum;
        this.datamodelId = datamodelId;
        this.extGroupId = extGroupId;
        this.outline = outline;
        this.groupType = ExtendDimGroupType.getEnumByIndex(groupType);
    }

    /**
     * Lets a script write model.FIELD to get that field's node; an empty or unknown name raises a
     * BizRuleException naming the field and the model instead of returning null.
     */
    @Override
    public Object __getUndefinedProperty(String propertyName){
        if(StringUtils.isNotEmpty(propertyName) && extDimensionNodeMap.containsKey(propertyName)){
            return extDimensionNodeMap.get(propertyName);
        }
        throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptMemberExtDimensionNode_1",
                "fi-bcm-computing", new Object[0]), propertyName, datamodelNum));
    }

    /**
     * For normal models the model's dimension numbers come first, ordered by their sequence
     * column, followed by the field numbers in map order; equity models list fields only. Example:
     * 2 dimensions and 3 fields give an array of 5, with the dimensions at indexes 0 and 1 and the
     * fields at 2 to 4.
     */
    @KSMethod
    public String[] getColumns() {
        String[] strs;
        int count = 0;
        if (groupType != ExtendDimGroupType.EQUITY) {
            // 先取拓展模型的维度列，再取字段列
            QFilter qf = new QFilter("extmodelid", "=", this.datamodelId);
            // The query result is fetched through ThreadCache under datamodelId, with the query as
            // the loader, so calls in the same thread can share one result for this model.
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)ThreadCache.get(this.datamodelId,
                    ()->QueryServiceHelper.query("bcm_extmodeldim", "dimension.number",
                          new QFilter("extmodelid", "=", this.datamodelId).toArray(),"sequence"));
            strs = new String[extDimensionNodeMap.size() + dynamicObjects.size()];
            for (DynamicObject dyn : dynamicObjects) {
                strs[count] = dyn.getString("dimension.number");
                count++;
            }
        } else {
            strs = new String[extDimensionNodeMap.size()];
        }
        for(Map.Entry<String, ScriptMemberExtDimensionNode> entry : extDimensionNodeMap.entrySet()){
            strs[count] = entry.getKey();
            count++;
        }
        return strs;
    }

    /**
     * Equity form: field, investing unit, invested unit, share type, then optionally a
     * context-dimension string and/or a dynamic-column Boolean. Normal form: field number plus an
     * optional XDMScopeInfo.
     */
    @KSMethod
    public Object getColValue(Object[] params) {
        paramsNotNull(params);
        if (groupType == ExtendDimGroupType.EQUITY) {
            // Besides rejecting non-equity models, this requires the rule's executeType to be
            // EQUITY_ONLY.
            checkInvestModelMethod("getColValue");
            if (params.length > 6) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), new Object[] { "getColValue", 6 });
            }
            if (params.length < 4) {
                throw new BizRuleException(ResManager.loadKDString("权益底稿模型的getColValue方法必须指定完整的参数，包括目标字段、投资单位、被投资单位和股比类型", "ScriptMemberExtDimensionNode_23", "fi-bcm-computing", new Object[0]));
            }
            if (!(params[0] instanceof String) || !(params[1] instanceof String) || !(params[2] instanceof String) || !(params[3] instanceof String)) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
            }
            boolean isDynamicColumn = false;
            String contextDims = "";
            // With 5 arguments the fifth is read by type, String as context dimensions and Boolean
            // as the dynamic flag. With 6 arguments both must appear, in that order.
            if (params.length == 5) {
                // 动态列 或者 维度以及对应的成员
                if (params[4] instanceof String) {
                    contextDims = (String)params[4];
                } else if (params[4] instanceof Boolean) {
                    isDynamicColumn = (Boolean) params[4];
                } else {
                    throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
                }
            } else if (params.length == 6) {
                if (params[4] instanceof String && params[5] instanceof Boolean) {
                    contextDims = (String) params[4];
                    isDynamicColumn = (Boolean) params[5];
                } else {
                    throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
                }
            }
            // 获取环境变量，目前只支持情景、财年、组织和期间
            Map<String, String> dimMap = new HashMap<>();
            if (StringUtils.isNotEmpty(contextDims)) {
                String[] dims = contextDims.split(",");
                for (String dimStr : dims) {
                    String[] split = dimStr.split("[@.]", 2);
                    String dim = split[0];
                    // Only the entity, year, period and scenario dimensions are accepted, given
                    // either by full number or by a short number that the model maps to one of
                    // them.
                    List<String> scopeDims = Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.SCENARIO.getNumber());
                    Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
                    if (!scopeDims.contains(dim) && !scopeDims.contains(shortNums.get(dim))) {
                        throw new BizRuleException(ResManager.loadKDString("getColValue函数维度组合参数只能指定情景、财年、期间和组织！", "ScriptAllMemberExtDimensionNode_1", "fi-bcm-computing", new Object[0]));
                    }
                    // Short numbers are stored under their full number, so "short@A" and "full@B"
                    // share one key and the later entry wins.
                    String key = shortNums.get(dim) == null ? dim : shortNums.get(dim);
                    dimMap.put(key, split[1]);
                }
            }

            // Unlike the unit and share-type arguments, the field code is looked up without
            // trimming.
            ScriptMemberExtDimensionNode node = this.extDimensionNodeMap.get(params[0].toString());
            if (node == null) {
                throw new BizRuleException(ResManager.loadKDString("权益底稿模型的getColValue方法中指定了无效的拓展字段编码", "ScriptMemberExtDimensionNode_25", "fi-bcm-computing", new Object[0]));
            }
            return node.getInvestColValue(this.datamodelNum, params[1].toString().trim(), params[2].toString().trim(), params[3].toString().trim(), isDynamicColumn, dimMap);

        }
        // The normal branch skips checkInvestModelMethod; the field and optional scope are
        // validated by checkNumAndScope, and an absent scope becomes an empty XDMScopeInfo.
        ScriptMemberExtDimensionNode node = checkNumAndScope(params, "getColValue");
        XDMScopeInfo xdmScopeInfo = params.length == 2 ? (XDMScopeInfo) params[1] : new XDMScopeInfo();
        return node.getColValue(this.datamodelNum, xdmScopeInfo);
    }

    /**
     * 获取列求和值
     *
     * @param params
     *            列字段编码、所属范围对象
     * @return
     */
    @KSMethod
    public BigDecimal getColSum(Object[] params) {
        // Only normal models are accepted; the same field-plus-optional-scope form as getColValue
        // is used.
        paramsNotNull(params);
        checkNormalModelMethod("getColSum");
        ScriptMemberExtDimensionNode node = checkNumAndScope(params, "getColSum");
        XDMScopeInfo xdmScopeInfo = params.length == 2 ? (XDMScopeInfo) params[1] : new XDMScopeInfo();
        return node.getColSum(this.datamodelNum, xdmScopeInfo);
    }

    /**
     * 获取列汇总对象集合
     *
     * @param params
     *            列字段编码、所属范围对象
     * @return
     */
    @KSMethod
    public ScriptObject getColSumSet(Object[] params) {
        // Validates like getColSum, but hands back the node's ScriptObject of summary values
        // instead of a single total.
        paramsNotNull(params);
        checkNormalModelMethod("getColSumSet");
        ScriptMemberExtDimensionNode node = checkNumAndScope(params, "getColSumSet");
        XDMScopeInfo xdmScopeInfo = params.length == 2 ? (XDMScopeInfo) params[1] : new XDMScopeInfo();
        return node.getColSumSet(this.datamodelNum, xdmScopeInfo);
    }

    /**
     * Builds a scope restricted to this model's field numbers from the script's arguments; only
     * normal models are accepted.
     */
    @KSMethod
    public XDMScopeInfo XDMScope(Object[] xdmScope) {
        checkNormalModelMethod("XDMScope");
        return XDMScopeInfo.create(datamodelId, datamodelNum, extDimensionNodeMap.keySet(), xdmScope);
    }

    @KSMethod
    public XDMScopeInfo XDMScope() {
        return XDMScope(null);
    }

    /**
     * 设置列值
     *
     * @param params
     *            多字段编码
     */
    @KSMethod
    public void setColValue(Object[] params) {
        // checkExecuteType runs before any argument check, so a model used in the wrong kind of
        // rule fails first.
        paramsNotNull(params);
        checkExecuteType("setColValue");
        // 构造参数列表
        if (groupType == ExtendDimGroupType.EQUITY) {
            // Equity form takes 5 or 6 arguments: params[0] is passed on untouched, params[1] to
            // params[4] must be Strings, and an optional sixth must read "true" or "false" in any
            // case.
            if (params.length > 6) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "setColValue", 6);
            }
            if (params.length < 5) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "setColValue", 5);
            }
            if (!(params[1] instanceof String) || !(params[2] instanceof String) || !(params[3] instanceof String)
                    || !(params[4] instanceof String) || (params.length == 6 && (params[5] == null
                    || (!"true".equalsIgnoreCase(params[5].toString()) && !"false".equalsIgnoreCase(params[5].toString()))))) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
            }
            // Parsed from toString, so Boolean.TRUE, "true" and "TRUE" all give true, and a
            // missing sixth argument gives false.
            boolean isCustomed = params.length == 6 && Boolean.parseBoolean(params[5].toString());
            Object[] methodParams = new Object[]{outline, extDimensionNodeMap, datamodelNum, params[0], params[1].toString(),
                    params[2].toString(), params[3].toString(), params[4].toString(), isCustomed};
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "setInvestColValue", methodParams);
            return;
        }
        // Normal form takes 2 or 3 arguments: params[0] is passed on untouched, params[1] must be
        // a String of field numbers, and an optional third must be an XDMScopeInfo.
        if (params.length > 3) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "setColValue", 3);
        }
        if (params.length < 2) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "setColValue", 2);
        }
        Object number = params[1];
        if (!(number instanceof String) || (params.length == 3 && !(params[2] instanceof XDMScopeInfo))) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
        }
        XDMScopeInfo xdmScopeInfo = params.length == 3 ? (XDMScopeInfo) params[2] : new XDMScopeInfo();
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "setColValue",
                new Object[] { outline, this.extDimensionNodeMap, this.datamodelNum, params[0], params[1].toString(), xdmScopeInfo });
    }

    /**
     * 插入行
     *
     * @param params
     *            对象数组字段编码,多字段插入行
     */
    @KSMethod
    public void insertRow(Object[] params) {
        paramsNotNull(params);
        checkExecuteType("insertRow");
        //处理普通拓展模型
        if (groupType != ExtendDimGroupType.EQUITY) {
            // With every argument an Object[], each argument is one row covering all fields; an
            // empty argument array also counts as all-arrays and inserts no row.
            boolean isAllArray = true;
            for (Object param : params) {
                if (!(param instanceof Object[])) {
                    isAllArray = false;
                    break;
                }
            }
            if (!isAllArray) {
                if (params.length > 2) {
                    throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "insertRow", 2);
                }
                // 要么只有一个对象数组参数，要么有一个字段编码和一个对象数组参数
                if ((params.length == 1 && !(params[0] instanceof Object[])) ||
                        (params.length == 2 && (!(params[0] instanceof String) || (!(params[1] instanceof Object[]) && params[0].toString().contains(","))))) {
                    throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
                }
            }
            String colNumbers;
            if (isAllArray) {
                // The all-fields column list is prefixed with "AuditTrail", so each all-fields row
                // carries its values for that column first, then the model's fields.
                colNumbers = new StringJoiner(",").add("AuditTrail")
                        .add((CharSequence) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                                        "getExtModelAllFieldNumStr", new Object[] {this.datamodelId})).toString();
            } else {
                colNumbers = params.length == 2 ? params[0].toString()
                        : new StringJoiner(",").add("AuditTrail").add((CharSequence) InvokeUtils
                                .invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
                                        "getExtModelAllFieldNumStr", new Object[] {this.datamodelId}))
                                .toString();
            }
            // In the two-argument form only the last argument is a row. A scalar row is wrapped
            // into a one-element array below.
            Object[] rows = isAllArray ? params : new Object[] { params[params.length - 1] };
            for (Object row : rows) {
                // The current saveCommand goes into each call and the returned value replaces it,
                // so rows inserted by successive calls are all carried to the next save().
                this.saveCommand = InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "insertRow",
                        new Object[] { outline, this.datamodelNum, this.saveCommand, colNumbers, row.getClass().isArray() ? row : new Object[] { row } });
            }
            return;
        }
        //处理拓展+股比
        if (params.length > 6) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "insertRow", 6);
        }
        if (params.length < 5) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "insertRow", 5);
        }
        if (!(params[0] instanceof String) || !(params[1] instanceof String) || !(params[2] instanceof String)|| !(params[3] instanceof String) || (!(params[4] instanceof Object[]) && params[3].toString().contains(","))
                || (params.length == 6 && (params[5] == null
                || (!"true".equalsIgnoreCase(params[5].toString()) && !"false".equalsIgnoreCase(params[5].toString()))))) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
        }
        boolean isCustomed = params.length == 6 && Boolean.parseBoolean(params[5].toString());
        Object[] methodParams = {outline, datamodelNum, invSaveCommands, params[0], params[1], params[2], params[3],
                params[4].getClass().isArray() ? params[4] : new Object[]{params[4]}, isCustomed};
        // invSaveCommands is passed as the list object itself, not copied here, and is what save()
        // later hands to the helper.
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "insertInvestRow", methodParams);
    }

    /**
     * 保存
     */
    @KSMethod
    public void save() {
        // The normal command is passed on and then cleared, so calling save() again without
        // inserting does nothing for normal models.
        if (this.saveCommand != null) {
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "save", new Object[]{outline, this.saveCommand});
            this.saveCommand = null;
        }
        // The equity list goes to the helper when it holds any entries, or when the rule has a
        // paperTemplateNumber argument, even if the list is empty.
        if (!CollectionUtils.isEmpty(this.invSaveCommands)
                || this.outline.getBuiltin().getArgs().get("paperTemplateNumber") != null) {
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "save", new Object[]{outline, invSaveCommands});
        }
    }

    /**
     * Passes count, the column list and the values straight to the helper together with the model
     * id and extGroupId; no type or executeType checks are made here.
     */
    @KSMethod
    public void batchInsertRows(int count, String colNumbers, Object[] values) {
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "batchInsertRows",
                new Object[] { outline, datamodelNum, datamodelId, extGroupId, colNumbers, values, count });
    }

    @KSMethod
    public void delRows(Object[] params) {
        checkExecuteType("delRows");
        // Equity form takes 3 or 4 arguments: three Strings and an optional "true"/"false" flag,
        // parsed the same way as in setColValue.
        if (groupType == ExtendDimGroupType.EQUITY) {
            paramsNotNull(params);
            if (params.length > 4) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "delRows", 4);
            }
            if (params.length < 3) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), "delRows", 3);
            }
            if (!(params[0] instanceof String) || !(params[1] instanceof String) || !(params[2] instanceof String)
                    || (params.length == 4 && (params[3] == null || (!"true".equalsIgnoreCase(params[3].toString())
                    && !"false".equalsIgnoreCase(params[3].toString()))))) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
            }
            boolean isCustomed = (params.length == 4) && Boolean.parseBoolean(params[3].toString());
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "delInvestRows", new Object[]{outline, datamodelNum, params[0], params[1], params[2], isCustomed});
            return;
        }
        // For normal models a null array means an empty scope; otherwise exactly one XDMScopeInfo
        // argument is allowed.
        XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
        if (params != null) {
            if (params.length > 1) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "delRows", 1);
            }
            if (!(params[0] instanceof XDMScopeInfo)) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
            }
            xdmScopeInfo = (XDMScopeInfo) params[0];
        }
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "delRows", new Object[] { outline, datamodelNum, xdmScopeInfo });
    }

    /**
     * Delegates with one empty scope; for an equity model that single argument fails the minimum
     * of 3.
     */
    @KSMethod
    public void delRows() {
        delRows(new Object[] { new XDMScopeInfo() });
    }

    /**
     * Equity models are rejected. The pending saveCommand is passed along, so rows inserted but
     * not yet saved reach the helper as well.
     */
    @KSMethod
    public void copy(String tarATCode, String ctxDimStr) {
        if (groupType == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数暂不支持权益类拓展数据模型", "ScriptMemberExtDimensionNode_27", "fi-bcm-computing", new Object[0]));
        }
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "copy", new Object[] { outline, datamodelNum, tarATCode, ctxDimStr, this.saveCommand });
    }

    /**
     * Runs getColumns, so for normal models printing this object may query the model's dimensions.
     */
    @Override
    public String toString() {
        String[] columns = this.getColumns();
        return Arrays.toString(columns);
    }

    /**
     * The executeType argument is compared by reference with the enum constant, so it must be that
     * exact constant and not a string.
     */
    private void checkInvestModelMethod(String functionName) {
        if (groupType != ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(ResManager.loadKDString("该方法仅适用于权益底稿数据模型", "ScriptMemberExtDimensionNode_22", "fi-bcm-computing", new Object[0]));
        }
        ScriptBuiltin builtin = outline.getBuiltin();
        Object executeTypeValue = builtin.getArgs().get("executeType");
        if (executeTypeValue != BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的%s方法只能定义在执行类型是'仅权益底稿'的业务规则中", "ScriptMemberExtDimensionNode_24", "fi-bcm-computing", new Object[0]), functionName));
        }
    }

    /**
     * Rejects equity models and names the calling function in the message.
     */
    private void checkNormalModelMethod(String functionName) {
        if (groupType == ExtendDimGroupType.EQUITY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing", new Object[0]), functionName));
        }
    }

    /**
     * Only a null array is rejected here; length checks are left to each caller.
     */
    private void paramsNotNull(Object[] params) {
        if (params == null) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
        }
    }

    /**
     * Expects at least one argument: the field number must be a String and an optional second must
     * be an XDMScopeInfo. An unknown number raises an error naming it.
     */
    private ScriptMemberExtDimensionNode checkNumAndScope(Object[] params, String funcName) {
        if (params.length > 2) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), funcName, 2);
        }
        Object number = params[0];
        if ((!(number instanceof String)) || (params.length == 2 && !(params[1] instanceof XDMScopeInfo))) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"), new Object[0]);
        }
        ScriptMemberExtDimensionNode node = this.extDimensionNodeMap.get(number);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptMemberExtDimensionNode_4", "fi-bcm-computing", new Object[0]), number));

        }
        return node;
    }

    /**
     * Equity models must run in EQUITY_ONLY rules and other models must not: a normal model in an
     * EQUITY_ONLY rule fails with _29, and an equity model in any other rule fails with _24.
     */
    private void checkExecuteType(String funcName) {
        Object executeTypeValue = outline.getBuiltin().getArgs().get("executeType");
        if (groupType != ExtendDimGroupType.EQUITY && executeTypeValue == BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            throw new BizRuleException(String.format(
                    ResManager.loadKDString("非权益底稿模型的%s方法不能定义在执行类型是'仅权益底稿'的业务规则中",
                            "ScriptMemberExtDimensionNode_29", "fi-bcm-computing", new Object[0]), funcName));
        } else if (groupType == ExtendDimGroupType.EQUITY
                && executeTypeValue != BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的%s方法只能定义在执行类型是'仅权益底稿'的业务规则中",
                    "ScriptMemberExtDimensionNode_24", "fi-bcm-computing", new Object[0]), funcName));
        }
    }
}
