// Stands in for the host platform: the data model of a page.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    void setDataChanged(boolean changed);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);
}
