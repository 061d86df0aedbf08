/*
 * Runs one integration pass. The constructor registers this service with the context as its
 * mapped-group supplier, asks the subclass for a data provider and an output, and reads the
 * data-trace and dimension-map-order switches from config. execute first checks that the provider
 * and output are set. It then loads the dataset and calls match for every loaded row against every
 * mapped row of every group. Last, it flushes the output and runs the afterExecute hook. The
 * setters can replace the provider or output after construction but must be called before execute.
 */
package kd.fi.bcm.business.integrationnew.service;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.exception.InValidateParamIntegrateException;
import kd.fi.bcm.business.integrationnew.filter.IMatcher;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

public abstract class AbstractIntegrateService implements IIntegrateService<IDataSet<IRow>>, IMatcher, IServiceMappedGroupSupplier {
    protected IDataProvider<IDataSet<IRow>> _provider;
    protected IOutput _output;
    protected IIntegrateContext _ctx;

    protected boolean isOpenTrace;
    protected boolean isDataTransUseDimMapOrder;

    public AbstractIntegrateService(IIntegrateContext ctx) {
        this._ctx = ctx;
        this._ctx.setServiceMappedGroupSupplier(this);
        // These abstract factories run inside the superclass constructor, before any subclass
        // field initialisers. Overrides can therefore depend only on _ctx, not on their own
        // fields.
        this._provider = getDataProvider();
        this._output = getOutput();
        this.isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        this.isDataTransUseDimMapOrder = ConfigServiceHelper.getBoolParam(ctx.getModel().p1, ConfigEnum.IS_DATATRANS_USEDIMMAPORDER.getNumber());
    }

    protected void beforeExecute(){
        check();
    }


    @Override
    public void execute() {
        beforeExecute();
        IDataSet<IRow> ds = _provider.loadData();
        // The number of match calls is rows × groups × mapped rows per group. For example, 3
        // loaded rows against 2 groups of 4 mapped rows make 24 calls.
        ds.forEach(row -> getServiceMappedGroup().forEach(g -> g.forEach(mrow -> match(row, mrow))));
        _output.output();
        afterExecute();
    }

    protected void afterExecute(){

    }

    public AbstractIntegrateService setDataProvider(IDataProvider<IDataSet<IRow>> provider) {
        this._provider = provider;
        return this;
    }

    public AbstractIntegrateService setOutput(IOutput output) {
        this._output = output;
        return this;
    }

    protected abstract IDataProvider<IDataSet<IRow>> getDataProvider();

    protected abstract IOutput getOutput();

    /**
     * This fails fast with InValidateParamIntegrateException, before any data is loaded or output
     * is written.
     */
    protected void check() {
        if (this._provider == null) throw new InValidateParamIntegrateException("integrate provider is null");
        if (this._output == null) throw new InValidateParamIntegrateException("integrate output is null");
    }
}
