/*
 * Boots a model with only Account and Entity dimensions, short numbers A and E. Checks how stored
 * rule scopes and if-conditions become script text through BizRuleScope.parseScope,
 * BizRuleComponentScope and BizRuleIfCondition. Complete inputs yield a script string.
 * Contradictory or incomplete ones report valid() as false and throw KDBizException once a script
 * is asked for.
 */
package kd.fi.bcm.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Start;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentScope;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;

class BizRuleLogicConfigTest {

    /**
     * Account tree: Account, then BS, then leaves BS200 and BS300. Entity tree: Entity, then G,
     * then H. No Process dimension exists, which the second test relies on.
     */
    private static final String DATA = "{\"context\":{\"userId\":\"1001\"},\"entities\":{"
            + "\"bcm_model\":[{\"id\":1,\"number\":\"M1\"}],"
            + "\"bcm_dimension\":[{\"id\":100,\"number\":\"Account\",\"shortnumber\":\"A\",\"model\":1,\"membermodel\":\"bcm_accountmembertree\",\"dseq\":1},"
            + "{\"id\":101,\"number\":\"Entity\",\"shortnumber\":\"E\",\"model\":1,\"membermodel\":\"bcm_entitymembertree\",\"dseq\":2}],"
            + "\"bcm_accountmembertree\":["
            + "{\"id\":1000,\"number\":\"Account\",\"name\":\"科目\",\"model\":1,\"dimension\":100,\"level\":1,\"dseq\":1},"
            + "{\"id\":1001,\"number\":\"BS\",\"name\":\"资产负债\",\"model\":1,\"dimension\":100,\"parent\":1000,\"level\":2,\"dseq\":1},"
            + "{\"id\":1002,\"number\":\"BS200\",\"name\":\"应收\",\"model\":1,\"dimension\":100,\"parent\":1001,\"level\":3,\"dseq\":1,\"isleaf\":true},"
            + "{\"id\":1003,\"number\":\"BS300\",\"name\":\"应付\",\"model\":1,\"dimension\":100,\"parent\":1001,\"level\":3,\"dseq\":2,\"isleaf\":true}],"
            + "\"bcm_entitymembertree\":["
            + "{\"id\":2000,\"number\":\"Entity\",\"name\":\"组织\",\"model\":1,\"dimension\":101,\"level\":1,\"dseq\":1},"
            + "{\"id\":2001,\"number\":\"G\",\"name\":\"集团\",\"model\":1,\"dimension\":101,\"parent\":2000,\"level\":2,\"dseq\":1},"
            + "{\"id\":2002,\"number\":\"H\",\"name\":\"子集团\",\"model\":1,\"dimension\":101,\"parent\":2001,\"level\":3,\"dseq\":1}]}}";

    @Test
    void storedScopesBecomeTheRuleScopeScript() {
        Start.boot(DATA);
        // stored form "dimension|include|exclude;": member numbers, ranges after "@"
        List<BizRuleScope> scopes = BizRuleScope.parseScope("Account|BS200,BS@50|BS300;Entity|G@20|H;", 1L);
        assertEquals(2, scopes.size());
        // Include names pair each member number with its name, joined by a dash.
        assertEquals("BS200-应收", scopes.get(0).getIncludeName().split(",")[0]);
        BizRuleComponentScope component = new BizRuleComponentScope(scopes, 1L);
        assertTrue(component.valid());
        String script = component.generateJsScript();
        assertEquals("scope(A.in(\"BS200\"),A[\"BS\"].hierarchy(),E[\"G\"].children()).except(A.in(\"BS300\"),E.in(\"H\"))", script);
        // A component that produced a non-empty script counts as having conditions.
        assertTrue(BizRuleUtil.hasConditions(component));

        // no members at all (as the rule form stores an empty part): no script and no conditions
        BizRuleScope none = new BizRuleScope();
        none.setDimension("Account");
        none.setIncludeNumber("");
        none.setExcludeNumber("");
        BizRuleComponentScope empty = new BizRuleComponentScope(Collections.singletonList(none), 1L);
        assertEquals("", empty.generateJsScript());
        assertFalse(BizRuleUtil.hasConditions(empty));

        // the same members included and excluded contradict each other
        BizRuleComponentScope conflict = new BizRuleComponentScope(BizRuleScope.parseScope("Account|BS200|BS200;", 1L), 1L);
        assertFalse(conflict.valid());
        // Generation throws instead of returning an empty or partial script.
        assertThrows(KDBizException.class, conflict::generateJsScript);
    }

    @Test
    void aScopeOnADimensionWithoutShortNumberAndAnEmptyIncludeConditionAreRefused() {
        Start.boot(DATA);
        // the model has no Process dimension: its members cannot be written into the scope
        BizRuleScope process = new BizRuleScope();
        process.setDimension("Process");
        process.setIncludeNumber("IRpt");
        process.setExcludeNumber("");
        // Without a short number there is no prefix for the Process members, so generation throws.
        assertThrows(KDBizException.class, new BizRuleComponentScope(Collections.singletonList(process), 1L)::generateJsScript);

        // an include condition with no values chosen
        BizRuleIfCondition include = new BizRuleIfCondition();
        include.setDimension(SysDimensionEnum.Account);
        include.setConditionNumber("number");
        include.setMethod(CheckMethodEnum.INCLUDE);
        // A dimension, field and method are set, but no values, which makes the condition invalid.
        assertFalse(include.valid());
        assertThrows(KDBizException.class, include::generateJsScript);
    }
}
