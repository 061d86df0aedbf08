package kd.fi.bcm.business.integrationnew.ctx;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimDefaults;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.IServiceMappedGroupSupplier;
import kd.fi.bcm.common.Pair;

/**
 * What one integration run (one scheme for one organisation) works on: the target model, scheme,
 * organisation, year, period, currency and scenario (id and number); the source organisation,
 * period and currency the source data is read under; the scheme's mappings; the values found per
 * mapped row; and free parameters of the run (its log, counters, messages...).
 */
public interface IIntegrateContext {

    /**
     * In each pair p1 is the id and p2 the number.
     */
    Pair<Long, String> getModel();

    Pair<Long, String> getSchema();

    Pair<Long, String> getOrg();

    Pair<Long, String> getFy();

    Pair<Long, String> getPeriod();

    Pair<Long, String> getCurrency();

    Pair<Long, String> getScene();

    /** The source organisation the data is read under (set by the provider). */
    Pair<Long, String> getMapOrg();

    /**
     * Until the provider sets them, IntegrateContext keeps the source organisation, period and
     * currency equal to the target ones.
     */
    void setMapOrg(Pair<Long, String> mapOrg);

    /**
     * The source period the data is read under.
     */
    Pair<Long, String> getMapPeriod();

    void setMapPeriod(Pair<Long, String> mapPeriod);

    /**
     * The source currency the data is read under.
     */
    Pair<Long, String> getMapCurrency();

    void setMapCurrency(Pair<Long, String> mapCurrency);

    /** The service class that runs the scheme (an AbstractIntegrateService taking this context). */
    Class<?> getServiceClass();

    /** The rows of the scheme's combined mappings, by mapping. */
    List<MappedGroup> getCombineMappedGroup();

    /** The rows of the scheme's formula mappings, by mapping. */
    List<MappedGroup> getFormulaMappedGroup();

    /** The values found per mapped row. */
    Map<MappedRow, ValueList> getResult();

    DimMappedRelation getMappedRelation();

    /** A source dimension of the scheme (bcm_isbaseentlist) by id. */
    MappedDimItem getMappedDimItemById(long id);

    /** The default members source data must have, by source dimension id. */
    Map<Long, MappedDimDefaults> getSourceDefaultValsMap();

    /** The default target members, by target dimension id. */
    Map<Long, MappedDimDefaults> getTargetDefaultValsMap();

    void setServiceMappedGroupSupplier(IServiceMappedGroupSupplier supplier);

    /**
     * Null both for a key never put and for one put as null.
     */
    Object getCustomParam(String key);

    /**
     * Objects put here are not copied, so runs given the same object share its changes.
     */
    void putCustomParam(String key, Object value);
}
