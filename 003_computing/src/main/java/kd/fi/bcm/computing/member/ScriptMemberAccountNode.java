/*
 * Account-dimension script member; it passes its name, dimension and id to ScriptMember unchanged.
 */
package kd.fi.bcm.computing.member;

import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * 在公式中描述一个科目成员的节点
 */
public class ScriptMemberAccountNode extends ScriptMember {

    public ScriptMemberAccountNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }
}
