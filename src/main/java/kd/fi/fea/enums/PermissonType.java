package kd.fi.fea.enums;

/**
 * Permission items checked by the fea forms.
 */
public enum PermissonType {
    /**
     * The id is handed to the permission service exactly as written here.
     */
    VIEW("47150e89000000ac");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    /** The permission item id handed to the permission service. */
    public String getPermId() {
        return permId;
    }
}
