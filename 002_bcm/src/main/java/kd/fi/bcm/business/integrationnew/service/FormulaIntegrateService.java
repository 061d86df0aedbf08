package kd.fi.bcm.business.integrationnew.service;

import java.util.List;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;

/**
 * An integration run over the scheme's formula mappings: each mapped row's formula gives its value,
 * written into the cube.
 */
public abstract class FormulaIntegrateService extends AbstractIntegrateService {

    protected FormulaIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        // Only the formula groups, which hold the rows that carry a formula; the rows without one
        // go to the combined groups.
        return _ctx.getFormulaMappedGroup();
    }

    @Override
    protected IOutput getOutput() {
        // Results are written into the cube, the same output GLIntegrateService uses.
        return new OlapOutput(_ctx);
    }
}
