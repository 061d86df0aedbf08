/*
 * Boots the platform from a JSON fixture with model M1 and an Entity dimension (short number E),
 * then runs rule scripts through ComputingEngine with A1 (id 104) as the context organisation. It
 * checks that scripts reach members by number, short number and long number, walk parents,
 * children and descendants, compare members with strings, and fail on unknown members.
 */
package kd.fi.bcm.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.RhinoException;

import host.Start;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

class ScriptDimensionTest {

    /** Entity > A (A1, A2), B (a shared A1), FX. */
    private static final String DATA = "{\"entities\":{"
            + "\"bcm_model\":[{\"id\":10,\"number\":\"M1\",\"shownumber\":\"M1\"}],"
            + "\"bcm_dimension\":[{\"id\":20,\"number\":\"Entity\",\"shortnumber\":\"E\",\"model\":10,\"dseq\":1}],"
            + "\"bcm_entitymembertree\":["
            + org(101, "Entity", 0, 1, "Entity", false, "1", 0) + ","
            + org(102, "A", 101, 2, "Entity!A", false, "1", 0) + ","
            + org(103, "B", 101, 2, "Entity!B", false, "1", 0) + ","
            + org(104, "A1", 102, 3, "Entity!A!A1", true, "1", 0) + ","
            + org(105, "A2", 102, 3, "Entity!A!A2", true, "1", 0) + ","
            + org(106, "A1", 103, 3, "Entity!B!A1", true, "3", 104) + ","
            + org(107, "FX", 101, 2, "Entity!FX", true, "1", 0) + "]}}";

    /**
     * Builds one member row whose name equals its number and whose dseq equals its id, so siblings
     * sort by id. Row 106 gets storagetype 3 and copyfrom 104, and the parents assertion counts it
     * as a second place of A1.
     */
    private static String org(long id, String number, long parent, int level, String longNumber, boolean leaf, String storage, long copyFrom) {
        return String.format("{\"id\":%d,\"number\":\"%s\",\"name\":\"%s\",\"model\":10,\"dimension\":20,\"parent\":%d,\"level\":%d,"
                + "\"longnumber\":\"%s\",\"isleaf\":%s,\"storagetype\":\"%s\",\"copyfrom\":%d,\"dseq\":%d}",
                id, number, number, parent, level, longNumber, leaf, storage, copyFrom, id);
    }

    /**
     * Each call builds a new connection, outline and context, and returns the value of the
     * script's last expression.
     */
    private static Object run(String script) {
        OlapConnection conn = new OlapConnection("M1");
        IOutline outline = Outline.create(conn);
        Map<String, Object> args = new HashMap<>();
        // The context entity pair, id 104 and number A1, is what the script sees as ctx.E.
        args.put("ctx", ComputingContext.create(conn, outline, new BizRuleExecParam.CommonParam().addCommonParamPair("Entity", 104L, "A1")));
        return new ComputingEngine(conn, outline).execute(script, args);
    }

    @Test
    void scriptsReachDimensionsAndMembersByNumberShortNumberAndLongNumber() {
        Start.boot(DATA);
        Object result = run("var out = [];"
                + "var a = Entity.A; var kids = a.children();"
                + "out.push(a.number + ':' + kids.length + ':' + kids[0].number + ',' + kids[1].number);"
                + "out.push(E['!B'].number + ',' + Entity('!A!A2').longNumber);"
                + "out.push(Entity.Entity.base().length + ',' + Entity.B.descendant().length + ',' + Entity.A1.hierarchy().length);"
                + "out.push(ctx.E.number + '<' + ctx.E.parent().number);"
                + "out.push([Entity.isChild('A1', 'A'), Entity.isDescendant('A1', 'Entity'), ctx.E.isDescendant('B'), ctx.E.isBase()].join());"
                + "out.push(Entity.A1 == 'a1' ? 'same' : 'other');"
                + "out.push(Entity.in(' A', 'B', ''));"
                + "var m = new Map(); m.set('k', 2); out.push(m.get('k') + ',' + m.has('x'));"
                + "out.join('|');");
        // Segments follow the pushes in order. ctx.E.isDescendant('B') is false because the
        // context A1 is the one under A. Entity.in trims ' A', drops the empty string and groups
        // the numbers by dimension.
        assertEquals("A:2:A1,A2|B,Entity!A!A2|3,1,1|A1<A|true,true,false,true|same|{Entity=[A, B]}|2,false", result);
        // a top-level member has no parents; a shared one has one per place
        assertEquals("0,2", run("Entity.Entity.parents().length + ',' + Entity.A1.parents().length"));

        // An unknown number and an unknown long-number path both surface as script errors.
        assertThrows(RhinoException.class, () -> run("Entity.NOPE"));
        assertThrows(RhinoException.class, () -> run("E['!A!NOPE']"));
    }
}
