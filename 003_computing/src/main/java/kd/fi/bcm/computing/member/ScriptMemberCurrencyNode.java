/*
 * Currency-dimension script member; it passes its name, dimension and id to ScriptMember
 * unchanged.
 */
package kd.fi.bcm.computing.member;

import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;

/**
 * 在公式中描述一个币种成员的节点
 */
public class ScriptMemberCurrencyNode extends ScriptMember {

    public ScriptMemberCurrencyNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }
}
