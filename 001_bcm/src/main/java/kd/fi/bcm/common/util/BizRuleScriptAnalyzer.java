package kd.fi.bcm.common.util;

import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;

/**
 * <h1>规则脚本校验工具</h1>
 */
public class BizRuleScriptAnalyzer {
    private String script;

    private static final Set<Character> leftBraket = ImmutableSet.of( '[','{','(');
    private static final Set<Character> rightBraket = ImmutableSet.of( ']','}',')');
    private static final Set<Character> quotationMark = ImmutableSet.of( '"','\'');//引号集合
    private static final Set<Character> transMark = ImmutableSet.of( '\\');//转义字符集合
    /**
     * Each bracket maps to its partner in both directions, so one lookup gives the expected closer
     * for an opener and the expected opener for a closer.
     */
    private static final Map<Character,Character> braketMap = new HashMap<>(8);//括号对应关系Map
    static {
        braketMap.put('[',']');
        braketMap.put(']','[');
        braketMap.put('(',')');
        braketMap.put(')','(');
        braketMap.put('{','}');
        braketMap.put('}','{');
    }

    public BizRuleScriptAnalyzer(String script) {
        this.script = script;
    }

    public String checkValidate(){
        if(script == null || script.trim().length() == 0){
            return "";
        }
        //剔除注释
        PairList<String, Integer> lines = parseValidateLine();
        if(lines.size() == 0){
            return "";
        }
        StringBuilder msg = new StringBuilder();
        //校验中文标点
        checkChinessPunctuation(msg, lines);
        //校验括号
        checkBraket(msg, lines);
        //特殊function校验
        checkScope(msg, lines);
        return msg.toString();
    }

    /**
     * 特殊function校验
     */
    private void checkScope(StringBuilder msg, PairList<String, Integer> lines) {
        //scope后若是'('，其后下一个（非空）字符不能再是'('；scope位于行尾时，结合后续行检查
        int count=0;
        // count is the index of the current entry in lines and is used to look at the one or two
        // kept lines that follow when scope ends a line.
        for (Pair<String, Integer> l : lines.toList()) {
            String lineStr = l.p1;
            int scopeNum = getScopeNum(lineStr);
            // String.split drops trailing empty pieces, so a line ending in scope has fewer than
            // scopeNum + 1 pieces. Example: "var scope1 = scope(params);" counts two occurrences
            // and splits into "var ", "1 = ", "(params);".
            String[] lineStrArr = l.p1.split("scope");
            for(int i=1;i<=scopeNum;i++){
                // For a piece before the last occurrence, only a '(' directly followed by another
                // '(' in the same piece is reported. In the example, "1 = " starts with '1' and
                // passes.
                if(i != scopeNum){
                    String firstChar = lineStrArr[i].trim().substring(0, 1);
                    if("(".equals(firstChar)){
                        String scopeLineStr=lineStrArr[i].trim().substring(1).trim();
                        if(StringUtils.isNotEmpty(scopeLineStr)){
                            scopeLineStr = scopeLineStr.substring(0, 1);
                            if("(".equals(scopeLineStr)){
                                nextLine(msg);
                                msg.append(String.format(ResManager.loadKDString("第%d行scope后不能连续跟两个'(';", "BizRuleScriptAnalyzer_4", "fi-bcm-common", new Object[0]), l.p2));
                            }
                        }
                    }
                }else {
                    // Nothing follows the last scope on this line, so the check moves to the next
                    // kept line; if there is no next line, a scope syntax error is reported.
                    if(lineStrArr.length <= scopeNum || StringUtils.isEmpty(lineStrArr[scopeNum].trim())){
                        if((count+1) >= lines.size()){
                            nextLine(msg);
                            msg.append(String.format(ResManager.loadKDString("第%d行scope语法错误;", "BizRuleScriptAnalyzer_5", "fi-bcm-common", new Object[0]), l.p2));
                        }else{
                            String fisrtCharAfterScope = lines.toList().get(count +1).p1.trim().substring(0, 1);
                            if("(".equals(fisrtCharAfterScope)){
                                String nextLineStr = lines.toList().get(count +1).p1.trim().substring(1).trim();
                                if(StringUtils.isNotEmpty(nextLineStr)){
                                    if("(".equals(nextLineStr.substring(0, 1))){
                                        nextLine(msg);
                                        msg.append(String.format(ResManager.loadKDString("第%d行scope后不能连续跟两个'(';", "BizRuleScriptAnalyzer_4", "fi-bcm-common", new Object[0]), l.p2));
                                    }
                                }else{//为空，取第三行
                                    // The next line holds only '(', so the first character of the
                                    // line after it decides; if no such line exists, a syntax
                                    // error is reported.
                                    if((count+2) >= lines.size()){
                                        nextLine(msg);
                                        msg.append(String.format(ResManager.loadKDString("第%d行scope语法错误;", "BizRuleScriptAnalyzer_5", "fi-bcm-common", new Object[0]), l.p2));
                                    }else{
                                        String nextTwoLineStr = lines.toList().get(count +2).p1.trim().substring(0, 1);
                                        if("(".equals(nextTwoLineStr)){
                                            nextLine(msg);
                                            msg.append(String.format(ResManager.loadKDString("第%d行scope后不能连续跟两个'(';", "BizRuleScriptAnalyzer_4", "fi-bcm-common", new Object[0]), l.p2));
                                        }
                                    }
                                }
                            }
                        }
                    }else{//scope后同行有内容
                        // Text follows scope on the same line. In the example, "(params);" starts
                        // with '(' and then 'p', so nothing is reported.
                        String lastStrFirstChar = lineStrArr[scopeNum].trim().substring(0, 1);
                        if("(".equals(lastStrFirstChar)){
                            String lastStr = lineStrArr[scopeNum].trim().substring(1).trim();
                            if(StringUtils.isNotEmpty(lastStr)){
                                if("(".equals(lastStr.substring(0, 1))){
                                    nextLine(msg);
                                    msg.append(String.format(ResManager.loadKDString("第%d行scope后不能连续跟两个'(';", "BizRuleScriptAnalyzer_4", "fi-bcm-common", new Object[0]), l.p2));
                                }
                            }else{
                                // The line ends with scope(, so the next line's first character
                                // must not be another '('.
                                if((count+1) >= lines.size()){
                                    nextLine(msg);
                                    msg.append(String.format(ResManager.loadKDString("第%d行scope语法错误;", "BizRuleScriptAnalyzer_5", "fi-bcm-common", new Object[0]), l.p2));
                                }else{
                                    String nextTwoLineStr = lines.toList().get(count +1).p1.trim().substring(0, 1);
                                    if("(".equals(nextTwoLineStr)){
                                        nextLine(msg);
                                        msg.append(String.format(ResManager.loadKDString("第%d行scope后不能连续跟两个'(';", "BizRuleScriptAnalyzer_4", "fi-bcm-common", new Object[0]), l.p2));
                                    }

                                }
                            }
                        }
                    }

                }
            }
            count++;
        }
    }

    /**
     * Counts occurrences of scope from the length lost when they are removed, five characters
     * each. It also matches inside longer words: "scope1 = scope(x)" loses 10 characters and gives
     * 2.
     */
    private int getScopeNum(String lineStr) {
        int length = lineStr.length();
        int lengthNew = lineStr.replace("scope", "").length();
        return (length - lengthNew)/5;
    }

    /**
     * 括号匹配校验
     */
    public void checkBraket(StringBuilder msg, PairList<String, Integer> lines) {
        // braket holds open brackets with their line numbers, and quotationMarkStack holds at most
        // one open quote. Both carry over from one line to the next.
        Stack<Pair<Character, Integer>> braket = new Stack<>();
        Stack<Pair<Character, Integer>> quotationMarkStack = new Stack<>();
        // The label lets the first mismatched closer stop the scan of all remaining lines, so only
        // one mismatch is reported.
        b : for (Pair<String, Integer> l : lines.toList()) {
            char[] chars = l.p1.toCharArray();
            int size = chars.length;
            for (int i = 0; i < size; i++) {
                // A backslash outside quotes skips the next character, so the escaped '(' in a
                // regex such as /\(/ is not counted.
                if (transMark.contains(chars[i]) && quotationMarkStack.isEmpty()) {
                    i++;
                } else if (quotationMark.contains(chars[i]) && (i == 0 || i > 0 && chars[i - 1] != '\\')) {
                    if (quotationMarkStack.isEmpty()) {
                        quotationMarkStack.push(Pair.onePair(chars[i], l.p2));
                    }else if (quotationMarkStack.lastElement().p1.equals( chars[i])){
                        quotationMarkStack.pop();
                    }else{
                        char lastElement = quotationMarkStack.lastElement().p1;
                        // A quote of the other kind inside an open string is plain text, for
                        // example the ' characters inside "('v()'".
                        if((lastElement=='"'&&chars[i]=='\'')||(lastElement=='\''&&chars[i]=='"')){
                            continue;
                        }
                        nextLine(msg);
                        msg.append(String.format(
                            ResManager.loadKDString(
                                "第%1$d行缺少%2$s与之匹配的符号%3$s;", "BizRuleScriptAnalyzer_0", "fi-bcm-common",
                                new Object[0]), l.p2, chars[i],chars[i]));
                        braket.clear();
                        break b;
                    }
                } else if (quotationMarkStack.isEmpty()) {
                    if (leftBraket.contains(chars[i])) {
                        braket.push(Pair.onePair(chars[i], l.p2));
                    } else if (rightBraket.contains(chars[i])) {
                        if (braket.isEmpty()) {
                            nextLine(msg);
                            msg.append(String.format(
                                ResManager.loadKDString(
                                    "第%1$d行缺少%2$s与之匹配的符号%3$s;", "BizRuleScriptAnalyzer_0", "fi-bcm-common",
                                    new Object[0]), l.p2, chars[i], braketMap.get(chars[i])));
                            braket.clear();
                            break b;
                        } else {
                            Pair<Character, Integer> p = braket.pop();
                            // Example: in f(a] the '(' is popped, and its partner ')' differs from
                            // ']', so the message names ']' and its partner '['.
                            if (braketMap.get(p.p1) != chars[i]) {
                                nextLine(msg);
                                msg.append(String.format(
                                    ResManager.loadKDString(
                                        "第%1$d行缺少%2$s与之匹配的符号%3$s;", "BizRuleScriptAnalyzer_0", "fi-bcm-common",
                                        new Object[0]), l.p2, chars[i], braketMap.get(chars[i])));
                                // Clearing the stack keeps the final loop from also reporting the
                                // openers left behind.
                                braket.clear();
                                break b;
                            }
                        }
                    }
                }
            }
        }
        //括号集合还存在内容，括号不匹配
        if(!braket.isEmpty()){
            // Stack iteration runs from bottom to top, so unclosed brackets are reported in the
            // order they were opened.
            braket.forEach(l -> {
                nextLine(msg);
                msg.append(String.format(
                    ResManager.loadKDString(
                        "第%1$d行缺少%2$s与之匹配的符号%3$s", "BizRuleScriptAnalyzer_3", "fi-bcm-common",
                        new Object[0]), l.p2, l.p1, braketMap.get(l.p1)));
            });
        }
        if(!quotationMarkStack.isEmpty()){
            quotationMarkStack.forEach(l -> {
                nextLine(msg);
                msg.append(String.format(
                    ResManager.loadKDString(
                        "第%1$d行缺少%2$s与之匹配的符号%3$s", "BizRuleScriptAnalyzer_3", "fi-bcm-common",
                        new Object[0]), l.p2, l.p1, l.p1));
            });
        }
    }

    /**
     * 换行
     */
    private void nextLine(StringBuilder msg){
        if(msg.length()>0){
            msg.append("\n");
        }
    }

    /**
     * 中文标点检查
     */
    private void checkChinessPunctuation(StringBuilder msg, PairList<String, Integer> lines) {
        // lineMsg gathers one line's findings and is reset for each line. The quote stack is
        // shared across lines, so a string left open keeps the following lines inside quotes.
        StringBuilder lineMsg = new StringBuilder();
        Stack<Pair<Character, Integer>> quotationMarkStack = new Stack<>();
        lines.forEach(l -> {
            lineMsg.setLength(0);
            char[] chars = l.p1.toCharArray();
            int size = chars.length;
            for(int i=0; i<size;i++){
                // Unlike checkBraket, this check does not treat backslashes as escapes. A quote of
                // the other kind inside a string is neither pushed nor popped.
                if(quotationMark.contains(chars[i])){
                    if(quotationMarkStack.isEmpty()){
                        quotationMarkStack.push(Pair.onePair(chars[i], l.p2));
                    }else if(quotationMarkStack.lastElement().p1.equals( chars[i])){
                        quotationMarkStack.pop();
                    }
                }else{
                    if(quotationMarkStack.isEmpty() && ChineseUtil.isChinesePunctuation(chars[i])){
                        // The reported position is 1-based within the comment-stripped line, so it
                        // can differ from the source column when a comment was removed earlier on
                        // that line.
                        lineMsg.append(String.format(ResManager.loadKDString("第%1$d字符%2$s为全角字符;","BizRuleScriptAnalyzer_1", "fi-bcm-common", new Object[0]), i+1, chars[i]));
                    }
                }
            }
            if(lineMsg.length()>0){
                nextLine(msg);
                msg.append(String.format(ResManager.loadKDString("第%1$d行%2$s","BizRuleScriptAnalyzer_2", "fi-bcm-common", new Object[0]), l.p2, lineMsg));
            }
        });

    }

    /**
     * 去掉注释后的脚本有效字符
     */
    private PairList<String, Integer> parseValidateLine() {
        //字符串类型处理
        StringBuilder line = new StringBuilder();
        // Counts every newline, including those of dropped blank or comment-only lines, so
        // reported line numbers match the source.
        int lineNumber = 1;
        char preChar = ' ';
        boolean isLineAnnotationSign=false;//单行注释标志
        boolean isValidateChar=false;//有效字符标志
        PairList<String,Integer> plist = new PairList<>();
        //区域注释标志堆栈(左、右)
        Stack<String> areaAnnotationStack = new Stack<>();
        // 0 means no string is open. Quotes inside comments are ignored, and an open quote closes
        // only on the same character when it is not preceded by a backslash.
        char quoteChar = 0;//当前未闭合的引号
        for (char c : script.toCharArray()) {
            isValidateChar=false;
            if (quotationMark.contains(c) && !isLineAnnotationSign && !isAreaAnnotationSign(areaAnnotationStack)) {
                if (quoteChar == 0) {
                    quoteChar = c;
                } else if (quoteChar == c && preChar != '\\') {
                    quoteChar = 0;
                }
            }
            if (c == '\n'){
                isLineAnnotationSign=false;
                String temp = line.toString().trim();
                // Lines that are empty after trim, including a lone carriage return left by CRLF
                // endings, are dropped.
                if(temp.length()>0 && !"\r".equals(temp)){
                    plist.addPair(line.toString(), lineNumber);
                }
                lineNumber++;
                line.setLength(0);
            }else if ('/' == preChar  && c == '*' && quoteChar == 0 && !isLineAnnotationSign)   {
                areaAnnotationStack.push("left");
                if(line.length()>0){
                    line.deleteCharAt(line.length()-1);
                }
            }else if(c == '/' && preChar=='/' && quoteChar == 0 && !isAreaAnnotationSign( areaAnnotationStack)){
                if(line.length()>0){
                    line.deleteCharAt(line.length()-1);
                }
                isLineAnnotationSign = true;
            }else if(preChar=='*' && c=='/'  && isAreaAnnotationSign( areaAnnotationStack)){
                areaAnnotationStack.pop();
            }else{
                if(isAreaAnnotationSign( areaAnnotationStack) || isLineAnnotationSign){

                }else{
                    isValidateChar = true;
                }

            }
            if(isValidateChar){
                line.append(c);
            }
            preChar=c;
        }
        //最后一行补充
        if(line.toString().trim().length()>0){
            plist.addPair(line.toString(), lineNumber);
        }
        return plist;
    }

    /**
     * 是否区域注释
     */
    private boolean isAreaAnnotationSign(Stack<String> areaAnnotationStack){
        return !areaAnnotationStack.isEmpty() && areaAnnotationStack.peek().equals( "left");
    }

    /**
     * Prints a sample script with comments, scope calls, quoted brackets and a regex, then prints
     * its validation messages.
     */
    public static void main(String[] args) {
        String content = "//如需写注释，请在每行以“//”开头。\n" +
                "var params = new Array(Account[\"QCF39222\"].base());//定义数组，把限定科目作为参数，也可以不放\n" +
                "params.push(Account[\"QCF392\"].base());//可以往数组中追加\n" +
                "params.push(C1[\"C1QB137010101\"].base());//可以往数组中追加\n" +
                "var scope1 = scope(params);//数组作为scope参数\n" +
                "var scope2 = \n" +
                "    scope(Account[\"QCF39222\"].base());//直接把成员对象作为scope\n" +
                "if(\"我\" === \"\" /*我*/){\n" +
                "  var b = \"('v()'\";\n" +
                "  var a = b+a+\")\";\n" +
                "  var c = b+a+\")\";\n" +
                "}"+
                "/**\n" +
                "/*\n" +
                "*/ \n";
        String content2 = "let s = \"(123\";\r\n" +
            "let a = s.replace(/\\(/g,\"\");";
        content = content + content2;
        BizRuleScriptAnalyzer analyzer = new BizRuleScriptAnalyzer(content);
        System.out.println(content);
        System.out.println(analyzer.checkValidate());
    }
}
