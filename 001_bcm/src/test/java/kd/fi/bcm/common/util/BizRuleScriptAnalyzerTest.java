/*
 * Tests BizRuleScriptAnalyzer.checkValidate, which returns an empty string for a valid or blank
 * script and otherwise a report naming the line of each fault: full-width characters, unmatched
 * brackets or quotes, and a doubled parenthesis after scope. Brackets and full-width characters
 * inside comments and string literals are not counted, and scope may be followed by spaces or a
 * line break before its parenthesis.
 */
package kd.fi.bcm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BizRuleScriptAnalyzerTest {

    private static String check(String script) {
        return new BizRuleScriptAnalyzer(script).checkValidate();
    }

    @Test
    void validScriptPassesWhatCommentsAndStringsHold() {
        assertEquals("", check("// 注释，可用全角（\nvar s = scope(Account[\"A1\"].base());\n"
                + "if (x === \"（）(\") { v(\"A\") }\n/* ( [\n*/"));
        assertEquals("", check("  \n"));
        assertEquals("", check("var u = \"http://x/*y\"; // a /* b\nvar s = scope \r\n(Account[\"A1\"]);"));
    }

    @Test
    void faultsAreReportedWithTheirLine() {
        assertEquals("第2行第12字符，为全角字符;", check("var a = 1;\nvar b = f(a，2);"));
        assertEquals("第1行缺少(与之匹配的符号)", check("var a = f(1;\nvar c = 2;"));
        assertEquals("第1行缺少)与之匹配的符号(;", check("var a = f(1));"));
        assertEquals("第1行缺少]与之匹配的符号[;", check("var a = f(x];"));
        assertEquals("第1行scope后不能连续跟两个'(';", check("var s = scope((Account[\"A\"]));"));
        assertEquals("第2行scope后不能连续跟两个'(';", check("var a = 1;\nvar s = scope\n((Account[\"A\"]));"));
        assertEquals("第1行缺少'与之匹配的符号'", check("var s = 'abc;"));
        // Two faults on different lines come back joined by a newline.
        assertEquals("第1行第12字符，为全角字符;\n第2行缺少(与之匹配的符号)", check("var b = f(a，2);\nvar c = g(;"));
    }
}
