/*
 * Represents a period member in rule scripts and adds lastPeriod. lastPeriod asks PeriodUtils for
 * the previous period number using the model number and the FY_DIM scope item, and checks that
 * number in the period member cache. It then resolves the number in the outline and builds a new
 * script member from it. The no-argument form includes adjustment periods.
 */
package kd.fi.bcm.computing.member;

import java.util.Optional;

import kd.bos.script.annotations.KSMethod;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;

/**
 * 在公式中描述一个期间成员的节点
 *
 */
public class ScriptMemberPeriodNode extends ScriptMember {

    public ScriptMemberPeriodNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    /**
     * 取本成员的上一期间成员
     * 
     * @param isIncludeAdjPeriod
     *            是否包含调整期间
     * @return 上一期间成员，找不到时为null
     */
    @KSMethod
    public ScriptMember lastPeriod(boolean isIncludeAdjPeriod) {
        IOutline outline = this.getOutline();
        String modelNum = outline.getModelNum();
        // The p2 of the Pair stored under the FY_DIM scope item goes to PeriodUtils as the
        // business model. The cast requires that scope item to be present and to be a Pair.
        String bizModel = (String) ((Pair) outline.getComputingContext().getScopeItems()
                .get(PresetConstant.FY_DIM)).p2;
        Optional<String> lastPeriodNumber = PeriodUtils.getLastPeriod(modelNum, bizModel,
                this.number, isIncludeAdjPeriod);
        if (!lastPeriodNumber.isPresent()) {
            return null;
        }
        IDNumberTreeNode member = MemberReader.findPeriodMemberByNum(modelNum,
                lastPeriodNumber.get());
        if (member == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }

        // The outline key joins the dimension number and the period number with @. For example,
        // dimension P and previous period M02 give P@M02.
        String periodFullNum = this.getDimension().getNumber() + "@" + lastPeriodNumber.get();
        OutlineNode memberNode = outline.tryGetNode(periodFullNum);
        return create(memberNode.getNumber(), this.getDimension(), memberNode.getId());
    }

    /**
     * 取本成员的上一期间成员，包含调整期间
     * @return 上一期间成员，找不到时为null
     */
    @KSMethod
    public ScriptMember lastPeriod() {
	return this.lastPeriod(true);
    }

}
