/*
 * Assembles OLAP calculation scripts and executes them against a cube. Cell references of the form
 * v('dim@member,...') are joined by operators into assignments, and finished expressions are
 * wrapped as run(run_scope,"...") statements. A ScopeBuilder collects the dimension scope that is
 * sent as the run_scope parameter, while appended text goes either into a working expression
 * buffer or into a list of batch expressions. Callers add scopes and terms, close the expression
 * with endRunExpress or endBatchRunExpress, and then call runScript, which optionally verifies the
 * recorded dimensions before executing all accumulated statements in one call. lockDimData and
 * unlockDimData perform that whole cycle themselves.
 */
package kd.fi.bcm.business.script.run;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.script.RunScriptRecordUtil;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * RunScriptBuilder
 * v('dim1@mem1,dim2@mem2')
 */
public class RunScriptBuilder {

    private String cubecatalog;
    private ScopeBuilder scopeBuilder;
    private OlapSourceEnum sourceEnum;
    private int sourceType;

    /**
     * Holds the single expression being built; endRunExpress wraps it into runScriptFact, and both
     * end methods reset it. runScriptFact accumulates finished run() statements, and runScript
     * sends all of them in one execution.
     */
    private StringBuilder runScript = new StringBuilder();
    private StringBuilder runScriptFact = new StringBuilder();
    /**
     * Each element is one batch expression started by appendOneV; appendOneEqualSign and
     * appendOneStr extend only the last element.
     */
    private List<StringBuilder> batchRunScript = new ArrayList<>();
    private static final String key_scope = "run_scope";
    /**
     * One entry per v() term recorded by parseV, each a list of single-entry maps from dimension
     * to member; verifyData passes them to the status check and then clears them.
     */
    private List<List<Map<String, String>>> scriptDims = new ArrayList<>();

    public RunScriptBuilder(String cubecatalog) {
        this.cubecatalog = cubecatalog;
        this.scopeBuilder = new ScopeBuilder();
    }

    public void setSourceEnum(OlapSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    public void setSourceEnum(int sourceEnumType) {
        this.sourceType = sourceEnumType;
    }

    public void addDimensionScope(String dimNum, String... scope) {
        this.scopeBuilder.addDimensionScope(dimNum, scope);
    }

    public void runScript() {
        this.runScript(true);
    }

    public void runScript(boolean isVerifyData) {
        Map<String, Object> params = new HashMap<>();
        // The scope is passed under the same run_scope key that the run() statements name as their
        // first argument.
        params.put(key_scope, scopeBuilder.genScopeInfo());
        if (!Objects.isNull(sourceEnum)) {
            params.put("sourceType", sourceEnum.getType());
        }
        // Put after the enum's value, so a non-zero numeric source type replaces the type set
        // through setSourceEnum(OlapSourceEnum).
        if (sourceType != 0) {
            params.put("sourceType", sourceType);
        }
        // Verification runs before execution and can stop it by throwing; the no-argument
        // runScript() passes true.
        if(isVerifyData){
        	verifyData();
        }
        OlapServiceHelper.excuteScript(cubecatalog, runScriptFact.toString(), params);
    }

    private void verifyData() {
        // Sandbox cubes skip the dimension status check entirely.
        if (OlapServiceHelper.isSandBoxCube(this.cubecatalog)) {
            return;
        }
        try {
            RunScriptRecordUtil.verifyDimensionDataStatus(scopeBuilder.getScopes(), scriptDims, this.cubecatalog);
        } catch (Exception e) {
            // Every failure is recorded with the scope and script text. Only a KDBizException
            // whose code is not fi.bcm.scriptParamError is rethrown, so other failures let
            // execution continue.
            RunScriptRecordUtil.recordRunScript(e, cubecatalog, String.format("%s %s", scopeBuilder.toString(), runScriptFact.toString()), true);

            //如果不是参数错误，就抛出异常
            if (e instanceof KDBizException) {
                if (!"fi.bcm.scriptParamError".equals(((KDBizException) e).getErrorCode().getCode())) {
                    throw e;
                }
            }
        } finally {
            // Clearing in finally keeps recorded terms from carrying over to the next
            // verification, whether or not the check failed.
            scriptDims.clear();
        }

    }

    private String buildRunScript() {
        // With runScript holding v('Account@A1')=v('Account@A2')*2 this gives
        // run(run_scope,"v('Account@A1')=v('Account@A2')*2");.
        return "run(" + key_scope + ",\"" + runScript.toString() + "\");";
    }

    public void appendV(PairList<String, String> pairs) {
        this.runScript.append(parseV(pairs));
    }

    public void appendOneV(PairList<String, String> pairs) {
        StringBuilder one = new StringBuilder();
        one.append(parseV(pairs));
        batchRunScript.add(one);
    }

    public void appendOneEqualSign() {
        // A call made before any appendOneV has no expression to extend and is ignored.
        if (batchRunScript.size() > 0) {
            batchRunScript.get(batchRunScript.size() - 1).append("=");
        }
    }

    public void appendOneStr(String str) {
        if (batchRunScript.size() > 0) {
            batchRunScript.get(batchRunScript.size() - 1).append(str);
        }
    }


    public void endBatchRunExpress() {
        // Expressions are joined so each becomes its own quoted argument; two expressions e1 and
        // e2 give run(run_scope,"e1","e2");.
        StringJoiner sj = new StringJoiner("\",\"");
        batchRunScript.forEach(one -> {
            sj.add(one);
        });
        this.runScriptFact.append("run(").append(key_scope).append(",\"").append(sj.toString()).append("\");");
        this.runScript.setLength(0);
    }

    public void appendEqualSign() {
        this.runScript.append('=');
    }

    public void appendStr(String data) {
        this.runScript.append(data);
    }

    public void appendLeftBracket() {
        this.runScript.append('(');
    }

    public void endRunExpress() {
        this.runScriptFact.append(this.buildRunScript());
        this.runScript.setLength(0);
    }

    public void appendRightBracket() {
        this.runScript.append(')');
    }


    public void addV(PairList<String, String> pairs) {
        // The operator methods put their sign before a new term, so the first term of an
        // expression goes through appendV; appendV(a) followed by addV(b) yields
        // v('...')+v('...').
        this.runScript.append('+').append(parseV(pairs));
    }

    public void subtractV(PairList<String, String> pairs) {
        this.runScript.append('-').append(parseV(pairs));
    }

    public void multiplyV(PairList<String, String> pairs) {
        this.runScript.append('*').append(parseV(pairs));
    }

    public void divideV(PairList<String, String> pairs) {
        this.runScript.append('/').append(parseV(pairs));
    }

    /**
     * Besides building the text, this records the pairs through addScriptDims, so terms from
     * appendV, appendOneV and the operator methods all feed the verification data.
     */
    public String parseV(PairList<String, String> pairs) {
        StringBuilder sb = new StringBuilder();
        sb.append("v('");
        pairs.forEach(pair -> {
            sb.append(String.format("%s%s%s,", pair.p1, "@", pair.p2));
        });
        // Removes the trailing comma. With pairs (Account@A1, Entity@E1) the result is
        // v('Account@A1,Entity@E1'). An empty PairList gives v(''), the cell at each point of the
        // scope.
        if (!pairs.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("')");
        addScriptDims(pairs);
        return sb.toString();
    }


    private void addScriptDims(PairList<String, String> pairs) {
        // Once the working expression holds an equals sign, later terms are not recorded. Terms
        // built for batch expressions are checked against runScript, not against the batch buffer.
        if (this.runScript.toString().contains("=")) {
            return;
        }

        try {
            List<Map<String, String>> vDims = new ArrayList<>();
            pairs.forEach(pair -> {
                // A separate single-entry map per pair keeps repeated dimension keys, which one
                // shared map would overwrite.
                Map<String, String> map = new HashMap<>();
                map.put(pair.p1, pair.p2);
                vDims.add(map);
            });
            scriptDims.add(vDims);
        } catch (Exception ig) {
            //nothing
        }

    }


    public void lockDimData(Map<String, Set<String>> scope, List<Map<String, String>> combo) {
        // Locking writes the expression 1 * 1 into each target cell; unlocking writes null.
        lockOrUnlockData(scope, combo, "1 * 1");
    }

    public void unlockDimData(Map<String, Set<String>> scope, List<Map<String, String>> combo) {
        lockOrUnlockData(scope, combo, null);
    }

    private void lockOrUnlockData(Map<String, Set<String>> scope, List<Map<String, String>> combo, Object value) {
        // Duplicates are removed first so the same cell combination is not written twice in the
        // batch.
        List<Map<String, String>> newCombo = removeRepeatedCombo(combo);
        // Returns when there are neither combinations nor scope entries. Past this check, an empty
        // combination list implies a non-null, non-empty scope, which the loop over
        // scope.entrySet() relies on.
        if (!CollectionUtils.isNotEmpty(newCombo) && (scope == null || scope.isEmpty())) {
            // 纬度数据为空 直接return
            return;
        }
        // The copy lets the chosen single-member dimension be removed without changing the
        // caller's map.
        Map<String, Set<String>> newScope = scope == null ? new HashMap<>() : new HashMap<>(scope);
        List<PairList<String, String>> expressions = new ArrayList<>();
        if (newCombo.isEmpty()) {
            PairList<String, String> pairList = new PairList<>();
            // Only the first dimension whose scope holds exactly one member becomes the v()
            // target, and it is removed from the scope. If no dimension has a single member, an
            // empty PairList is added, whose v('') targets every point of the scope.
            for (Map.Entry<String, Set<String>> entry : scope.entrySet()) {
                if (entry.getValue().size() == 1) {
                    pairList.add(Pair.onePair(entry.getKey(), new ArrayList<>(entry.getValue()).get(0)));
                    newScope.remove(entry.getKey());
                    break;
                }
            }
            expressions.add(pairList);
        } else {
            newCombo.forEach(com -> {});
            for (Map<String, String> map : newCombo) {
                // Each combination becomes one v() term whose pairs follow the map's iteration
                // order.
                PairList<String, String> pairList = new PairList<>();
                map.forEach((key,val)->{
                    pairList.add(Pair.onePair(key, val));
                });
                expressions.add(pairList);
            }
        }

        if (expressions.isEmpty()) {
            return;
        }

        // The remaining scope dimensions, after any removal above, are registered on the
        // ScopeBuilder as the run_scope.
        newScope.forEach((key, val) -> addDimensionScope(key, val.toArray(new String[0])));

        // For combo [{Entity:E1}] and a lock, this appends v('Entity@E1')=1 * 1 as one batch
        // expression; endBatchRunExpress then wraps all expressions into one run() statement.
        for (PairList<String, String> expression : expressions) {
            this.appendOneV(expression);
            this.appendOneStr("=");
            this.appendOneStr(value == null ? "null" : value.toString());
        }
        this.endBatchRunExpress();

        // Executes directly with FLOCK set to true, without the verifyData step that runScript
        // uses.
        Map<String, Object> params = new HashMap<>();
        params.put("run_scope", scopeBuilder.genScopeInfo());
        params.put("FLOCK", true);
        OlapServiceHelper.excuteScript(cubecatalog, this.runScriptFact.toString(), params);
    }

    /**
     * Keeps the first occurrence of each combination in input order. Two maps match when they have
     * the same size and every entry of one appears with an equal value in the other. For
     * [{A:1,B:2},{B:2,A:1},{A:1}] the result is [{A:1,B:2},{A:1}].
     */
    private List<Map<String, String>> removeRepeatedCombo(List<Map<String, String>> combo) {
        List<Map<String, String>> newCombos = new ArrayList<>();
        for (Map<String, String> map : combo) {
            boolean exist = false;
            for (Map<String, String> newCombo : newCombos) {
                if (newCombo.size() != map.size()) {
                    continue;
                }
                int index = 0;
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (newCombo.containsKey(entry.getKey()) && entry.getValue().equals(newCombo.get(entry.getKey()))) {
                        index += 1;
                    } else {
                        break;
                    }
                }
                // index reaches the size only if no entry broke the loop, since the sizes were
                // already checked equal.
                if (index == newCombo.size()) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                newCombos.add(map);
            }
        }

        return newCombos;
    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }
}
