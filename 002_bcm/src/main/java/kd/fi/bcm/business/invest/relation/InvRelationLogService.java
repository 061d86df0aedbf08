package kd.fi.bcm.business.invest.relation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;

/**
 * Collects the descriptions of the ownership-setting changes made on one organisation and period
 * and writes them to the operation log of the ownership settings.
 */
public class InvRelationLogService {

    private static final String BIZ_ENTITY = "bcm_invrelation_search";

    /** The operations logged. */
    public enum OperationEnum {
        /**
         * The names are loaded through ResManager once, when the enum is initialised.
         */
        MS_API_COPY(ResManager.loadKDString("从其他期间复制（接口）", "InvRelationLogService_0", "fi-bcm-business", new Object[0])),
        MS_API_CALCULATE(ResManager.loadKDString("股权重算（接口）", "InvRelationLogService_1", "fi-bcm-business", new Object[0]));

        private final String name;

        OperationEnum(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final InvRelationLogContext ctx;
    private final List<String> logs = new ArrayList<>(4);

    /**
     * Instances come only from logWithoutStaticChange.
     */
    private InvRelationLogService(InvRelationLogContext ctx) {
        this.ctx = ctx;
    }

    /**
     * A log of changes that are not made by editing static shareholding ratios by hand.
     */
    public static InvRelationLogService logWithoutStaticChange(InvRelationLogContext ctx) {
        return new InvRelationLogService(ctx);
    }

    /**
     * Logs a copy from another period: the source scenario, year and period, the copy way and the
     * parts copied (the options of InvestServiceHelper.periodCopy).
     */
    public void logCopy(Map<String, Object> returnData) {
        String modelNum = MemberReader.findModelNumberById(ctx.getModelId());
        StringJoiner modules = new StringJoiner(",");
        for (InvCopyModuleEnum module : InvCopyModuleEnum.values()) {
            // Only parts whose flag is Boolean.TRUE are listed; a missing or non-Boolean value
            // leaves the part out.
            if (Boolean.TRUE.equals(returnData.get(module.type()))) {
                modules.add(module.text());
            }
        }
        // The source comes from returnData, where sceneId, yearId and periodId must be Long or the
        // cast fails. The target comes from ctx.
        logs.add(String.format(ResManager.loadKDString("组织%1$s从%2$s %3$s %4$s复制到%5$s %6$s %7$s，复制方式%8$s，复制内容：%9$s。", "InvRelationLogService_2",
                "fi-bcm-business", new Object[0]),
                orgNumber(modelNum),
                memberNumber(MemberReader.findScenaMemberById(modelNum, (Long) returnData.get("sceneId"))),
                memberNumber(MemberReader.findFyMemberById(modelNum, (Long) returnData.get("yearId"))),
                memberNumber(MemberReader.findPeriodMemberById(modelNum, (Long) returnData.get("periodId"))),
                memberNumber(MemberReader.findScenaMemberById(modelNum, ctx.getScenarioId())),
                memberNumber(MemberReader.findFyMemberById(modelNum, ctx.getYearId())),
                memberNumber(MemberReader.findPeriodMemberById(modelNum, ctx.getPeriodId())),
                returnData.get("copyway"), modules));
    }

    /**
     * Logs a recalculation of the shareholding ratios: which ratios, the calculation type and
     * range, and whether the ratio rules were run.
     */
    public void logReCalculate(boolean calcStatic, boolean calcDynamic, int calcType, int calcRange, boolean supportRuleExc) {
        String modelNum = MemberReader.findModelNumberById(ctx.getModelId());
        logs.add(String.format(ResManager.loadKDString("组织%1$s %2$s %3$s %4$s股权重算：静态股比%5$s，动态股比%6$s，计算方式%7$s，计算范围%8$s，执行股比规则%9$s。",
                "InvRelationLogService_3", "fi-bcm-business", new Object[0]),
                orgNumber(modelNum),
                memberNumber(MemberReader.findScenaMemberById(modelNum, ctx.getScenarioId())),
                memberNumber(MemberReader.findFyMemberById(modelNum, ctx.getYearId())),
                memberNumber(MemberReader.findPeriodMemberById(modelNum, ctx.getPeriodId())),
                calcStatic, calcDynamic, calcType, calcRange, supportRuleExc));
    }

    /**
     * Writes the collected descriptions as one operation log entry of the operation and forgets
     * them; nothing is written when none was collected.
     */
    public void saveLogs(OperationEnum operation) {
        if (logs.isEmpty()) {
            return;
        }
        // All collected descriptions go into one entry, one per line.
        OperationLogUtil.writeOperationLog(operation.getName(), String.join("\n", logs), ctx.getModelId(), BIZ_ENTITY);
        // Cleared after writing, so a repeated call with nothing new writes nothing.
        logs.clear();
    }

    private String orgNumber(String modelNum) {
        return memberNumber(MemberReader.findEntityMemberById(modelNum, ctx.getOrgId()));
    }

    private static String memberNumber(IDNumberTreeNode node) {
        // A null node prints as an empty string.
        return node == null ? "" : node.getNumber();
    }
}
