/*
 * Year member that can step back one fiscal year. lastYear gets the prior year number for the
 * outline's model, checks that it exists as a year member, then resolves it in this member's own
 * dimension and builds the result through create.
 */
package kd.fi.bcm.computing.member;

import java.util.Optional;

import kd.bos.script.annotations.KSMethod;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.OutlineNode;

/**
 * 在公式中描述一个财年成员的节点
 */
public class ScriptMemberYearNode extends ScriptMember {

    public ScriptMemberYearNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    /**
     * 取本成员的上一财年成员
     *
     * @return 上一财年成员，找不到时为null
     */
    @KSMethod
    public ScriptMember lastYear() {
        IOutline outline = this.getOutline();
        String modelNum = outline.getModelNum();
        // Uses this member's number and the outline's model; an empty result means there is no
        // earlier year.
        Optional<String> lastYearNumber = PeriodUtils.getLastYear(modelNum, this.number);
        if (!lastYearNumber.isPresent()) {
            return null;
        }
        IDNumberTreeNode member = MemberReader.findFyMemberByNum(modelNum, lastYearNumber.get());
        if (member == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        // Resolved again through the outline as "Dim@Number" to get the node in this member's own
        // dimension. A null here, like the not-found check above, returns null rather than
        // throwing.
        OutlineNode memberNode = outline.tryGetNode(this.getDimension().getNumber() + "@" + lastYearNumber.get());
        if (memberNode == null) {
            return null;
        }
        return create(memberNode.getNumber(), this.getDimension(), memberNode.getId());
    }
}
