package kd.fi.fea.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fea.model.DSField;

/**
 * Common assist ("comassistentry") of an account table (bd_accounttable).
 */
public class AcctTableComAssistUtil {

    private static final String ACCOUNT_TABLE = "bd_accounttable";
    private static final String COM_ASSIST_ENTRY = "comassistentry";
    private static final String ASST_ACT_TYPE = "bd_asstacttype";
    /** Entity of the values of an assistant-data ("2") assist type. */
    private static final String ASSISTANT_DATA_DETAIL = "bos_assistantdata_detail";

    /** True when the account-table entity carries the common-assist entry. */
    public static boolean isSupportComAssist() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ACCOUNT_TABLE);
        return type != null && type.getProperties() != null && type.getProperties().containsKey(COM_ASSIST_ENTRY);
    }

    /**
     * The first common assist type of the account table as a new DSField, or null when the table
     * is missing or has no common assist.
     */
    public static DSField queryAcctTableComAssist(long acctTableId) {
        if (acctTableId == 0L) {
            return null;
        }
        DynamicObject table = BusinessDataServiceHelper.loadSingle(acctTableId, ACCOUNT_TABLE);
        if (table == null) {
            return null;
        }
        DynamicObjectCollection entries = table.getDynamicObjectCollection(COM_ASSIST_ENTRY);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        DynamicObject asstActType = entries.get(0).getDynamicObject("asstacttype");
        if (asstActType == null || asstActType.getPkValue() == null) {
            return null;
        }
        DynamicObjectCollection types = QueryServiceHelper.query(ASST_ACT_TYPE,
                "number, name, valuetype, valuesource.number entitynumber, group",
                new QFilter("id", "=", asstActType.getPkValue()).toArray());
        if (types.isEmpty()) {
            return null;
        }
        DynamicObject type = types.get(0);
        String valueType = type.getString("valuetype");
        DSField field = new DSField();
        field.setFieldKey(type.getString("number"));
        field.setFieldName(new LocaleString(type.getString("name")));
        field.setDataType(valueType);
        field.setEntityId("2".equals(valueType) ? ASSISTANT_DATA_DETAIL : type.getString("entitynumber"));
        field.setGroupId(type.getLong("group"));
        return field;
    }
}
