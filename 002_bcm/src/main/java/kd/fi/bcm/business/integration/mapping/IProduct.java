package kd.fi.bcm.business.integration.mapping;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * A product an integration scheme reads from or writes to: where its dimensions are kept, how the
 * scheme's pages list them, what a new scheme is seeded with, and which of its dimensions a scheme
 * must map.
 */
interface IProduct {

    /** The entity the product's dimensions are rows of. */
    String getDimEntity();

    /** Whether the view's member takes several values. */
    boolean isMulti(String view);

    /** The entity the members of the dimension (by id) are kept in. */
    String getDimEntityName(Long id);

    /** The filter of the dimensions a scheme's page lists. */
    QFilter getDimQFilter(IDataModel model, IFormView view);

    /** The filter of the members a scheme's page lists for a dimension. */
    QFilter getDimDetailQFilter(IDataModel model, IFormView view);

    /** Seeds a new scheme (the data object) with the product's dimensions. */
    void preOutEntityData(DynamicObject dataobject);

    /** The dimensions of the scheme that the product needs mapped and are not, by number. */
    Map<String, DynamicObject> checkDimNumbers(DynamicObject view);

    /** The dimensions the scheme leaves unmapped that the product accepts so, by number. */
    Map<String, DynamicObject> checkEnableMissDim(DynamicObject view);

    /** The number and name of each dimension left unmapped. */
    String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim);

    /** The product whose data this one takes its members from; null when its own. */
    String byFrom();

    /** The dimensions mapped together, in the order their combinations are listed. */
    String[][] getCombineSeq();

    /** Whether the product's data can be given by expressions. */
    boolean hasExpr();
}
