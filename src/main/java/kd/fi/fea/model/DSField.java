package kd.fi.fea.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A data-source field, here the common assist field of an account table. It is kept in the page
 * cache in serialized form, so it must stay Serializable.
 */
public class DSField implements Serializable {

    /**
     * The fixed id lets entries already in the page cache still be read after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private LocaleString fieldName;
    private String entityId;
    private String dataType;
    /**
     * For assistant data (dataType "2") this is the group inside bos_assistantdata_detail, for
     * example 7 for the fixture's Project type.
     */
    private Long groupId;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
}
