package kd.fi.fea.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fea.model.DSField;

/**
 * Common assist ("comassistentry") of an account table (bd_accounttable).
 */
public class AcctTableComAssistUtil {

    /** True when the account-table entity carries the common-assist entry. */
    public static boolean isSupportComAssist() {
        // This checks the entity's metadata, not any account table's data.
        return EntityMetadataCache.getDataEntityType("bd_accounttable").getProperties().containsKey("comassistentry");
    }

    /**
     * The first common assist type of the account table as a new DSField, or null when the table
     * is missing or has no common assist.
     */
    public static DSField queryAcctTableComAssist(long acctTableId) {
        // A table that loads as null gives null.
        DynamicObject table = BusinessDataServiceHelper.loadSingle(acctTableId, "bd_accounttable");
        DynamicObjectCollection entries = table == null ? null : table.getDynamicObjectCollection("comassistentry");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Only the first common assist entry counts, and any further types are ignored.
        DynamicObject type = entries.get(0).getDynamicObject("asstacttype");
        String valueType = type.getString("valuetype");
        DSField field = new DSField();
        field.setFieldKey(type.getString("number"));
        field.setFieldName(new LocaleString(type.getString("name")));
        field.setDataType(valueType);
        // Assistant data ("2") keeps its values in one entity, grouped by the type's group.
        field.setEntityId("2".equals(valueType) ? "bos_assistantdata_detail" : type.getString("valuesource.number"));
        // The group is set for every value type, not only for assistant data.
        field.setGroupId(type.getLong("group"));
        return field;
    }
}
