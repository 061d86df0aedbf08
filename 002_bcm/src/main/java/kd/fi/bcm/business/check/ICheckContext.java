package kd.fi.bcm.business.check;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * Everything a reconciliation run reads: the request, the organizations involved, the templates
 * by elimination type, the dimensions of the data queried, and the maps it fills on the way.
 */
public interface ICheckContext {

    CheckParam getCheckParam();

    /** Model id and number. */
    Pair<Long, String> getModel();

    /** Id, number and long number of the organization reconciled. */
    Tuple<Long, String, String> getEntity();

    /** There is something to reconcile (the organization exists and templates apply). */
    boolean isAvailable();

    /** The organization is a company: its own data is reconciled with every counter company. */
    boolean isCompany();

    /** Adjustments (ADJ) are reconciled along with the reports. */
    boolean isIncludeADJ();

    /**
     * The model has the MyCompany dimension; the own company of a row is then read from it instead
     * of the entity.
     */
    boolean isSpptMyCompany();

    /**
     * The model has the rule dimension.
     */
    boolean isSpptMultRule();

    /**
     * The model has the data sort dimension.
     */
    boolean isSpptDataSort();

    /** Re-checking chosen records: each record gets its own elimination. */
    boolean isBatchDiff();

    /**
     * False only for runs started by a merge ("1").
     */
    boolean isNeedMonitorDataStatus();

    /** Who started the run ("1" a merge). */
    String getCheckExecuteType();

    int getBatchSize();

    int getCheckJNGroupSize();

    /** The templates by elimination type value. */
    Map<String, List<CheckTmpl>> getCheckTmplMap();

    /** Custom field (dim1 ... dim6) to the custom dimension it holds. */
    Map<String, String> getFieldMapped();

    /** The dimensions of a data row, in order. */
    List<String> getAllDims();

    /**
     * The dimensions of getAllDims as an array, in the same order.
     */
    String[] getSelectField();

    /**
     * The measure fields queried; InterCheckExecutor reads only the first.
     */
    String[] getMeasures();

    /** Dimension to members the data is limited to. */
    Collection<Pair<String, String[]>> getScopes();

    /** Numbers of the companies that may be counter companies. */
    Set<String> getLeafEntitySet();

    /** Numbers of the companies whose data is reconciled. */
    Set<String> getAdjEntitySet();

    /**
     * Numbers of the merge organizations, including the organization reconciled; empty for a
     * company.
     */
    Set<String> getUnLeafEntitySet();

    /**
     * Ids of those same organizations, in the same order.
     */
    Collection<Long> getUnLeafEntityIds();

    /** Merge organizations below that sum their children (SIRpt). */
    Set<String> getSrptUnLeafEntitySet();

    /** Merge organizations below that collect their data (CSTE). */
    Set<String> getCsteUnLeafEntitySet();

    /** The common parent of each pair of companies, where their elimination goes. */
    Map<EntityKey, Pair<Long, String>> getParentMap();

    void setParentMap(Map<EntityKey, Pair<Long, String>> parentMap);

    /** Organization number to currency number. */
    Map<String, String> getEntCurrencyMapped();

    void setEntCurrencyMapped(Map<String, String> entCurrencyMapped);

    Object getProperty(String key);

    void putProperty(String key, Object value);
}
