package kd.fi.bcm.computing.datasource;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptExecutor;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptBuiltin;

/**
 * 规则脚本看到的多维模型大纲：体系的维度和成员，以及一次执行的上下文、内置函数对象和脚本执行器。
 */
public interface IOutline {

    /**
     * For Outline this is the connection's catalog, fixed at creation.
     */
    String getModelNum();

    OlapConnection getOlapConnection();

    /**
     * The rule helpers read the execution's scope items from it (entity, currency, year, period,
     * scenario).
     */
    ComputingContext getComputingContext();

    /**
     * This is replaced for each execution. Outline starts with null until it is set.
     */
    void setComputingContext(ComputingContext computingContext);

    ScriptBuiltin getBuiltin();

    void setBuiltin(ScriptBuiltin builtin);

    ScriptExecutor getScriptExecutor();

    void setScriptExecutor(ScriptExecutor scriptExecutor);

    /**
     * A dimension (by number or short number) or a member ("Dim@Member" or "Dim.Member"); null
     * when the model has no such dimension or member.
     */
    OutlineNode tryGetNode(String name);

    /**
     * 维度中编码为 memberNumber 的成员；没有时为 null
     */
    OutlineNode getAggNode(String dimensionNumber, String memberNumber);

    /**
     * The extension dimension or an extension field of this model by number; null when none.
     */
    ExtOutlineNode tryGetExtendNode(String number);

    /**
     * 体系中编码为 number 的拓展字段；没有时为 null
     */
    ExtOutlineNode getExtAggNode(String number, String modelNum);
}
