/*
 * Scenario-dimension script member; it passes its name, dimension and id to ScriptMember
 * unchanged.
 */
package kd.fi.bcm.computing.member;

import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * 在公式中描述一个情景成员的节点
 */
public class ScriptMemberScenarioNode extends ScriptMember {

    public ScriptMemberScenarioNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }
}
