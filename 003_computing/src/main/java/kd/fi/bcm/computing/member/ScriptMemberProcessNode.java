/*
 * Process-dimension script member; it passes its name, dimension and id to ScriptMember unchanged.
 */
package kd.fi.bcm.computing.member;

import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * 在公式中描述一个过程成员的节点
 */
public class ScriptMemberProcessNode extends ScriptMember {

    public ScriptMemberProcessNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }
}
