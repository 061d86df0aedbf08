/*
 * Gives AbstractIntegrateService the combined mapped groups, a GLDataProvider and an OlapOutput,
 * and turns each balance row that fits a mapped row into a ValueItem in the context's result.
 * match first checks that the row's key equals the mapped row's key from IntegrationUtil. It then
 * walks the source items: an account or assist member that a filter rejects ends the match, and
 * the ChangeType source names the column that holds the amount. Members under "*" targets are
 * copied into the item as properties, which OlapOutput writes in place of the mapped row's
 * targets.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedTargetItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.gl.GLDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;

/**
 * Ledger integration over the reclassified balances of the ledger (GLDataProvider): a balance row
 * matches a mapped row of its query group when its account and assist members fall in the mapped
 * row's source items; its amount of the mapped change type goes to the mapped row's targets, a
 * "*" target taking the source member.
 */
public class GLIntegrateService extends AbstractIntegrateService {

    private static final String ALL = "*";

    public GLIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return _ctx.getCombineMappedGroup();
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new OlapOutput(_ctx);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void match(IRow row, MappedRow mappedRow) {
        // Rows of other query groups are skipped without a record.
        if (!IntegrationUtil.getMappedKey(mappedRow).equals(row.get("key"))) {
            return;
        }
        // Assist members by mapped key, each a map with a "number" entry; null when the row has
        // none.
        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) row.get("assgrp");
        ValueItem item = new ValueItem();
        String fetchType = null;
        for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
            String key = src.getMappedDim().getMappedKey();
            String value;
            if ("AccountView".equals(key)) {
                value = (String) row.get("number");
            } else if ("ChangeType".equals(key)) {
                // ChangeType only names the amount column and is never filtered; with several
                // ChangeType sources, the last one visited wins.
                fetchType = src.getNumber();
                continue;
            } else if (assgrp != null && assgrp.get(key) != null) {
                value = assgrp.get(key).get("number");
            } else {
                // A source dimension the row has no value for is not checked, so it neither
                // matches nor rejects.
                continue;
            }
            // A "*" source accepts any member without calling the filter; one rejecting filter
            // drops the whole row for this mapped row.
            if (!ALL.equals(src.getNumber()) && !FilterFactory.getFilter(src, _ctx).isMatched(src, value, _ctx)) {
                return;
            }
            // Only single relations are used: when the source dimension maps one-to-one onto a
            // target whose mapped member is "*", the source member becomes that target's member,
            // e.g. account 1001 gives property Account=1001.
            DimMappedRelation.SingleDimRelationPair pair = _ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId());
            if (pair != null) {
                String targetDim = pair.getTargetDimItem().getDimItem().getNumber();
                MappedTargetItem target = mappedRow.getTargMapped().get(targetDim);
                if (target != null && ALL.equals(target.getNumber())) {
                    item.setProperty(targetDim, value);
                }
            }
        }
        // Without a ChangeType source, or with an empty amount column, nothing is recorded even
        // when every member matched.
        if (fetchType == null || row.get(fetchType) == null) {
            return;
        }
        // The amount is parsed from its text form; a value that is not numeric text throws
        // NumberFormatException.
        BigDecimal amount = new BigDecimal(row.get(fetchType).toString());
        // A negating mapped row flips the sign, e.g. 300 becomes -300.
        item.setValue(mappedRow.isNegate() ? amount.negate() : amount);
        _ctx.getResult().computeIfAbsent(mappedRow, k -> new ValueList()).addValue(item);
    }
}
