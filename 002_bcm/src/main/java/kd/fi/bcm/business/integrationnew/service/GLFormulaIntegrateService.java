/*
 * Integrates the results of general-ledger formulas. Its provider is a GLFormulaDataProvider.
 * execute follows the base flow but skips everything when no formula mapped groups exist, logs
 * after each phase, and keeps a running count of summary rows. match files each formula row's
 * value and error into the ValueList of the mapped row whose uuid matches the formula key. check
 * adds a currency-mapping rule, and afterExecute raises any error message left in the context's
 * "error" parameter.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaRow;
import kd.fi.bcm.business.integrationnew.provider.formula.GLFormulaDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

public class GLFormulaIntegrateService extends FormulaIntegrateService {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(GLFormulaIntegrateService.class);


    public GLFormulaIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLFormulaDataProvider(_ctx);
    }

    @Override
    protected void check() {
        super.check();
        //配置了币种映射且体系中没有开启原币参数时，报出提示
        long currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
        boolean multiCurrency = (currencyMapId != 0);
        if (multiCurrency) {// 配置了币种映射
            if (!ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "CM031")) {
                throw new KDBizException(ResManager.loadKDString("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据", "GLBalanceIntegrateService_1", "fi-bcm-business", new Object[0]));
            }
        }
    }

    @Override
    public void execute() {
        // This return comes before beforeExecute, so with no formula groups the checks, loading
        // and output are all skipped.
        if (_ctx.getFormulaMappedGroup() == null || _ctx.getFormulaMappedGroup().size() == 0) return;
        log.startWatch();
        beforeExecute();
        IDataSet<IRow> ds;

        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        log.info(String.format("集成总账公式取数[%s]预处理耗时", schemeAndOrg));
        ds = _provider.loadData();
        log.info(String.format("集成总账公式取数[%s]查询耗时", schemeAndOrg));

        // Recorder serves as a mutable holder because the lambda cannot assign a local variable.
        // With 5 rows and one group of rowSize 3, it ends at 15.
        Recorder<Integer> rowSize = new Recorder<Integer>(0);
        ds.forEach(row -> getServiceMappedGroup().forEach(g -> {
                    g.forEach(mrow -> match(row, mrow));
                    rowSize.setRecord(rowSize.getRecord() + g.rowSize()); // 计入汇总行
                }
        ));
        log.info(String.format("集成总账公式取数[%s]匹配耗时", schemeAndOrg));
        _output.output();
        log.info(String.format("集成总账公式取数[%s]输出耗时", schemeAndOrg));
        afterExecute();
    }

    @Override
    public void match(IRow resultRow, MappedRow mappedRow) {

        FormulaRow row = (FormulaRow) resultRow;
        Map<MappedRow, ValueList> result = _ctx.getResult();
        // A key without "|" names a mapped row directly; a key with "|" is split into uuid,
        // dimension and number, the last two replacing the row's fit values.
        String[] tempKey = row.getFormulaKey().split("\\|");
        // Every mapped row tested gets a ValueList, even when no formula key matches it.
        result.computeIfAbsent(mappedRow, l -> new ValueList());
        ValueList valueList = result.get(mappedRow);
        // For the key "u1", only the mapped row with uuid "u1" is filled, using the row's own fit
        // values. For "u1|Account|1001", fitDim becomes "Account" and fitNumber becomes "1001".
        if (tempKey.length == 1 && mappedRow.getUuid().equals(row.getFormulaKey())) {
            ValueItem valueItem = new ValueItem();
            valueList.addValue(valueItem);
            valueItem.setValue(row.getFormulaValue());
            valueItem.setProperty("isNumber", row.isNumber());
            valueItem.setProperty("fitNumber", row.getFitNumber());
            valueItem.setProperty("fitDim", row.getFitDim());
            valueItem.setProperty("error", row.getError());
            valueItem.setDataTraceFrom(row.getDataTraceFrom());
        }
        // 如果解析的公式长度大于1，就是最外层一个公式带了多个取数公式/表达式，此时的每个公式取数错误都要展示出来
        if (tempKey.length > 1 && mappedRow.getUuid().equals(tempKey[0])) {
            ValueItem valueItem = new ValueItem();
            valueList.addValue(valueItem);
            valueItem.setValue(row.getFormulaValue());
            valueItem.setProperty("isNumber", row.isNumber());
            valueItem.setProperty("fitNumber", tempKey[2]);
            valueItem.setProperty("fitDim", tempKey[1]);
            valueItem.setProperty("error", row.getError());
            valueItem.setDataTraceFrom(row.getDataTraceFrom());
        }
    }

    @Override
    protected void afterExecute() {
        // This runs after _output.output(), so results are already written when the collected
        // error is thrown.
        String errMsg = (String) _ctx.getCustomParam("error");
        if (StringUtils.isNotEmpty(errMsg)) {
            throw new KDBizException(errMsg);
        }
    }
}
