/*
 * Holds one position as two parallel lists, BCM dimensions and their members, and turns a formula
 * into string keys: it collects a list of candidate members for each operand dimension, then joins
 * each combination with a pipe.
 */
package kd.fi.bcm.business.formula.model.key;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

public class PackKey implements IPackKey {

    private List<String> bcmMems;
    private List<String> bcmDims;

    public PackKey(List<String> bcmMems, List<String> bcmDims) {
        this.bcmMems = bcmMems;
        this.bcmDims = bcmDims;
    }

    @Override
    public List<String> getKey(IFormula formula, Map glDimToBcmDim, HashMultimap glDimBcmMem2GlMems, Table param2BcmDim) {

        Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula.toString());
        List<String> result = new ArrayList<>(16);
        List<List<String>> gls = new ArrayList<>(10);
        List<String>  glDims= pair.p2;
        for (String gl : glDims){
            // bcmDims and bcmMems are parallel, so the index of the mapped BCM dimension selects
            // this key's member; a gl dimension with no mapping, or one whose BCM dimension is not
            // in bcmDims, gives -1 and fails.
            int index = bcmDims.indexOf(glDimToBcmDim.get(gl));
            if (index == -1) throw new KDBizException(String.format("%s dim not in float.", gl));
            // Example: gl dim A mapped to BCM dim Y, with bcmDims [X, Y] and bcmMems [x1, y1],
            // gives index 1 and lookup key A_-y1, whose gl members become one candidate list.
            Set<String> glMemSet = (Set<String>) glDimBcmMem2GlMems.get(gl + "_-" + bcmMems.get(index));
            List<String> glMemList = Lists.newArrayList();
            glMemList.addAll(glMemSet);
            gls.add(glMemList);
        }

        // Dimensions bound through formula parameters contribute exactly one candidate, the member
        // this key already holds for that dimension.
        List<String> bcmDimsByParams = CollectCalculateHelp.getBcmDimsByParams(param2BcmDim, pair.p1);
        if(!bcmDimsByParams.isEmpty()) {
            for (String bcmDimsByParam : bcmDimsByParams) {
                gls.add(Collections.singletonList(bcmMems.get(bcmDims.indexOf(bcmDimsByParam))));
            }
        }

        List<List<String>> descartes = new ArrayList<>();
        // Each list that AnalysisFormulaUtil.descartes puts into descartes is joined with |, so
        // the result holds one string per list, with gl dimensions first and parameter dimensions
        // after.
        AnalysisFormulaUtil.descartes(gls, descartes, 0, new ArrayList<>());
        for (List<String> descarte : descartes) {

            result.add(String.join("|" , descarte));
        }
        return result;
    }

    public List<String> getBcmMems() {
        return bcmMems;
    }

    public List<String> getBcmDims() {
        return bcmDims;
    }
}
