package kd.fi.bcm.business.integrationnew.provider;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;

/**
 * Template of a data provider: prepare, load, finish. The load time is noted in the run's time use
 * under the provider's name.
 */
public abstract class AbstractDataProvider implements IDataProvider<IDataSet<IRow>> {

    protected IIntegrateContext _ctx;
    private long startTime;

    protected AbstractDataProvider(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public IDataSet<IRow> loadData() {
        // These calls are not in a finally block, so if doLoadData throws, no time is noted.
        beforeLoadData();
        IDataSet<IRow> ds = doLoadData();
        afterLoadData();
        return ds;
    }

    /** Notes when the load started. */
    protected void beforeLoadData() {
        startTime = System.currentTimeMillis();
    }

    protected abstract IDataSet<IRow> doLoadData();

    /** Notes how long the load took. */
    protected void afterLoadData() {
        // startTime stays 0 when an overriding beforeLoadData skips super. The current time is
        // then used, so the noted time is about zero.
        IntegrationUtil.addTimeUse(_ctx, startTime == 0 ? System.currentTimeMillis() : startTime, getClass().getSimpleName() + ":loadData");
    }
}
