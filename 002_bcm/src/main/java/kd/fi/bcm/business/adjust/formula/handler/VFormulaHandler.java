/*
 * Rewrites a V function call so that it names one member for every dimension of the scheme, then
 * triggers a currency conversion for the cell the call addresses. dealFormula first collects the
 * existing "dim.member" arguments into a map keyed by dimension short number, resolving relative
 * year and period members through dealNotEmptyFormula. It then clears the argument list and
 * rebuilds it in dimension order, with dealEmptyFormula filling any member the formula left out
 * from the context and the calculation line. That map is shared and filled as the loop goes, so
 * later lookups see earlier results.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * V公式处理器
 */
public class VFormulaHandler extends AbstractFormulaHandler {


    /**
     * V公式解析
     *
     * @param ctx  操作上下文
     * @param expr 公式
     * @param line 明细行
     */
    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        // This list is cleared and refilled below, and no setParameters call follows, so the
        // rebuilt arguments reach the call only through this list.
        List<Object> params = ((FunctionExpr) expr).getParameters();

        // 第一次过滤V公式参数 ==> dimName = memberNum
        Map<String, Object> paramMap = new HashMap<>(16);
        // Only string arguments that split into exactly two parts are kept. Anything else is lost
        // when the list is cleared, and a repeated dimension keeps its last value.
        params.stream().filter(Objects::nonNull).forEach(param -> {
            if (param instanceof StringExpr) {
                String[] splitArr = VFormula.splitDimAndMemb(handelParam(param));
                if (splitArr.length == 2) {
                    paramMap.put(splitArr[0], dealNotEmptyFormula(ctx, splitArr[0], handelParam(splitArr[1]), line));
                }
            }
        });

        params.clear();

        // 第二次按照方案维度顺序过去解析,补全V公式参数 ==> #MemberNumber
        List<Dimension> dimensions = ctx.getSctx().getDimensions();
        // Entity is forced first with -999. Its branch can then store the resolved currency in
        // paramMap before the Currency dimension's own turn, and MyCompany can read the entity
        // value. The list from getDimensions() is sorted in place.
        dimensions.sort(Comparator.comparing(dim -> {
            if ("Entity".equals(dim.getNumber())) {
                return -999; // 主体维度排在最前面
            } else {
                return dim.getSeq();
            }
        }));
        for (Dimension dim : dimensions) {
            String memNum = dealEmptyFormula(ctx, dim, paramMap, line);
            // 公式中币种维度要单独处理
            if ("Entity".equals(dim.getNumber())) {
                // Process and Currency are resolved out of turn here. dealEmptyFormula stores each
                // of them in paramMap, so their later lookups return the stored value.
                String processNum = dealEmptyFormula(ctx, ctx.getSctx().getDimensionByNumber("Process"), paramMap, line);
                // A relation process yields an entity of the form parent_child. For P_C, orgTree
                // is C and parentTree is P, while a number without an underscore is used whole.
                String[] orgPath = memNum.split("_");
                IDNumberTreeNode orgTree = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgPath.length > 1 ? orgPath[1] : memNum);
                String cvtCurrency = dealEmptyFormula(ctx, ctx.getSctx().getDimensionByNumber("Currency"), paramMap, line); // 查询币种维度
                IDNumberTreeNode parentTree = null;
                if (OrgRelaProcessMembPool.isRelaProcess(processNum)) { // 查询并表路径
                    parentTree = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgPath[0]);
                }
                // 判断cvtCurrency类型
                if ("EC".equals(cvtCurrency)) { // EC : 取主体本币
                    // EC becomes the currency of the entity (the child part when there is a parent
                    // prefix). Values other than EC and DC pass through unchanged.
                    cvtCurrency = orgTree.getCurrency();
                } else if ("DC".equals(cvtCurrency)) {
                    // DC : 动态取当前分录的币种；
                    // 1. 调整并未使用并表，直接取当前主体的币种
                    // 2. 调整使用并表后，取当前主体直接父节点的币种
                    // 3. 其他情况，还是取当前主体币种
                    if ("RAdj".equals(processNum)) { // 提报调整表
                        // 叶子节点取父级的币种
                        cvtCurrency = (line.getUnitOrgTreeNode().isLeaf() ? line.getUnitOrgTreeNode().getParent() : line.getUnitOrgTreeNode()).getCurrency();
                    } else if (parentTree != null && OrgRelaProcessMembPool.isRelaProcess(processNum) && !"Entity".equals(orgPath[0])) {
                        // The parent's currency is used only for a relation process whose entity
                        // number had a parent part other than the literal Entity.
                        cvtCurrency = parentTree.getCurrency();
                    } else {
                        cvtCurrency = orgTree.getCurrency();
                    }
                }
                // Overwrites the currency in paramMap, so the Currency dimension, which is later
                // read from the map, carries the resolved value when its short number matches
                // DimTypesEnum.CURRENCY.
                paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), cvtCurrency);
            } else if ("MyCompany".equals(dim.getNumber())
                    && SystemVarsEnum.RELATE_ENTITY.getNumber().equals(memNum)) {
                // When MyCompany holds the related-entity system variable, it is replaced by the
                // entity's own number: P_C gives C, and C gives C. If there is no entity value,
                // the variable stays as it is.
                Object entityNum = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
                if (entityNum != null) {
                    String[] entitySplit = entityNum.toString().split("_");
                    memNum = entitySplit.length > 1 ? entitySplit[1] : entitySplit[0];
                    paramMap.put(DimTypesEnum.MYCOMPANY.getShortNumber(), memNum);
                }
            }
            params.add(packDimAndMemb(dim.getShortnum(), memNum));
        }

        // These conversion inputs are read from paramMap after the loop, so they reflect the
        // filled-in defaults and the EC/DC resolution.
        String sceneNum = (String) paramMap.get(DimTypesEnum.SCENARIO.getShortNumber());
        String fyNum = (String) paramMap.get(DimTypesEnum.YEAR.getShortNumber());
        String periodNum = (String) paramMap.get(DimTypesEnum.PERIOD.getShortNumber());
        String entityNum = (String) paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
        String processNum = (String) paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String cvtCurrency = (String) paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());

        // 触发折算
        Set<String> errorMsg = ConvertServiceHelper.convert4ProcessSpilt(ctx.getModelId(), sceneNum, fyNum, periodNum, entityNum, processNum, cvtCurrency, true);

        // Any conversion error replaces the whole call with a string expression that carries the
        // formula and the messages.
        if (!CollectionUtil.isEmpty(errorMsg)) {
            // 公式%1$s折算失败：%2$s
            return new StringExpr(String.format(ResManager.loadKDString("公式%1$s折算失败：%2$s", "VFormulaHandler_3", "fi-bcm-business"), expr, errorMsg));
        }
        // On success the same call object is returned, now with one argument per dimension.
        return expr;
    }

    /**
     * 添加转换关键字
     *
     * @param orgNum      组织编码
     * @param srcCurrency 原币种
     * @param cvtCurrency 折算币种
     * @return 是否新加入
     */
    private boolean addConvertKey(String orgNum, String srcCurrency, String cvtCurrency) {
        String packKey = String.format("%s(%s->%s)", orgNum, srcCurrency, cvtCurrency);
        if (!StringUtils.isEmpty(srcCurrency) && !StringUtils.isEmpty(cvtCurrency) && !srcCurrency.equals(cvtCurrency) && !ThreadCache.exists(packKey)) {
            ThreadCache.put(packKey, "");
            return true;
        } else {
            return false;
        }

    }

    /**
     * Only period and year members are translated, against the context's year and period. If the
     * translation yields nothing, the given text is kept, and every other dimension passes through
     * unchanged.
     */
    private String dealNotEmptyFormula(AdjustOperationContext ctx, String dimShortNum, String value, CalcLine line) {
        if (DimTypesEnum.PERIOD.getShortNumber().equals(dimShortNum)) {
            Optional<String> op = PeriodUtils.trans2SpecificPeriod(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), value, true);
            if (op.isPresent()) {
                value = op.get();
            }
        } else if (DimTypesEnum.YEAR.getShortNumber().equals(dimShortNum)) {
            Optional<String> op = PeriodUtils.trans2SpecificFy(ctx.getModelNum(), ctx.getFyNum(), value);
            if (op.isPresent()) {
                value = op.get();
            }
        }
        return handelParam(value);
    }


    /**
     * 处理空公式
     *
     * @param ctx      操作上下文
     * @param dim      维度
     * @param paramMap 公式参数map
     * @param line     明细行
     * @return 维度成员
     */
    private String dealEmptyFormula(AdjustOperationContext ctx, Dimension dim, Map<String, Object> paramMap, CalcLine line) {
        // A missing map entry reads as an empty string, which selects a default below. A non-empty
        // value is returned as it is.
        String value = handelParam(paramMap.get(dim.getShortnum()));

        if (StringUtils.isEmpty(value)) {
            switch (dim.getNumber()) {
                case "Period":
                    value = ctx.getPeriodNum();
                    break;
                case "Year":
                    value = ctx.getFyNum();
                    break;
                case "Scenario":
                    value = ctx.getScenariodNum();
                    break;
                case "Entity":
                    // Entity depends on Process, which is resolved first through this same method.
                    String process = dealEmptyFormula(ctx, ctx.getSctx().getDimensionByNumber("Process"), paramMap, line);
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getOrgId());
                    if (OrgRelaProcessMembPool.isRelaProcess(process)) {
                        // For a relation process the entity becomes parentNumber_childNumber, the
                        // form that dealFormula later splits on the underscore.
                        value = node.getParent().getNumber() + "_" + node.getNumber();
                    } else {
                        value = node.getNumber();
                    }
                    break;
                case "Currency":
                    String process2 = dealEmptyFormula(ctx, ctx.getSctx().getDimensionByNumber("Process"), paramMap, line);
                    if (OrgRelaProcessMembPool.isRelaProcess(process2)) {
                        // For a relation process the unit organisation node's currency is used;
                        // otherwise the currency of the line's own organisation is used.
                        value = line.getUnitOrgTreeNode().getCurrency(); // 提报主体的币种
                    } else {
                        IDNumberTreeNode node1 = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getOrgId());
                        value = node1.getCurrency();
                    }

                    break;
                case "Process":
                    value = line.getTmp().getProcess();
                    break;
                default:
                    // 方案的普通维度
                    Long memId = (Long) line.getEntry().getRowData().get(dim.getNumber());
                    // When the row data holds no member for this dimension, the first
                    // common-dimension entry with the same dimension number and a non-null member
                    // supplies it.
                    if (memId == null) {
                        // 如果该维度在调整时无法选中，校验是否设置为公共维度
                        Optional<CommDimensionEntry> first = line.getTmp().getCommDimensionEntries().stream()
                                .filter(comm -> dim.getNumber().equals(comm.getDimension().getNumber()))
                                .findFirst();
                        if (first.isPresent() && first.get().getMember() != null) {
                            memId = first.get().getMember().getId();
                        }
                    }
                    // The member is looked up in the member set bound to this dimension, and its
                    // number becomes the value.
                    IDNumberTreeNode memNode = MemberReader.findMemberById(ctx.getModelId(), MemberReader.getEntityNumberByDim(ctx.getModelNum(), dim.getNumber()), memId);
                    value = memNode.getNumber();
                    break;
            }
        }

        // Storing the value means later lookups for this dimension, including the nested Process
        // lookups, return it without reaching the switch.
        paramMap.put(dim.getShortnum(), value);

        return value;
    }


    /**
     * 组装公式维度维度+成员
     *
     * @param dim  维度编码
     * @param memb 成员编码
     * @return 维度.成员 表达式
     */
    private StringExpr packDimAndMemb(String dim, String memb) {
        // Joins short number and member with a dot and strips quotes; for example, dimension X and
        // member Y give X.Y.
        return new StringExpr(handelParam(dim + '.' + memb));
    }

    @Override
    public String getName() {
        // This is the registry key that routes V function calls to this handler.
        return "V";
    }

}
