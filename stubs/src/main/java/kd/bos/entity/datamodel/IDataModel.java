// Stand-in for the host platform's data model of a form: its field values and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String key);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);
}
