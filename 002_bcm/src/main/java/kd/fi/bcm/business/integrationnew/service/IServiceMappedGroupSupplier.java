package kd.fi.bcm.business.integrationnew.service;

import java.util.List;

import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;

/**
 * Gives the mapped rows a service matches its source data against.
 */
public interface IServiceMappedGroupSupplier {

    /**
     * Formula services give the formula groups, and the ledger services give the combined groups.
     */
    List<MappedGroup> getServiceMappedGroup();
}
