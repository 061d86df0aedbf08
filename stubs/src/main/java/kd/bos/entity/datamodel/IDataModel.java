// Stand-in for the host platform's data model of a form: its field values and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    /** The metadata of the form's main entity. */
    MainEntityType getDataEntityType();

    /** The form's main record. */
    DynamicObject getDataEntity();

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);
}
