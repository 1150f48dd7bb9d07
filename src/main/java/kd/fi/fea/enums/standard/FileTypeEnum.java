package kd.fi.fea.enums.standard;

/**
 * File types of an export standard; the code is the value stored in fea_standard.filetype.
 */
public enum FileTypeEnum {
    /**
     * The names are lower-case because getName returns name(), and that text is what
     * fea_exportlog.filetype receives.
     */
    xml("0"),
    csv("1");

    private final String value;

    FileTypeEnum(String value) {
        this.value = value;
    }

    public String getName() {
        return name();
    }

    /** The type name for a stored code, or null when the code is unknown. */
    public static String getName(String code) {
        FileTypeEnum type = fromValue(code);
        return type == null ? null : type.getName();
    }

    /** The type for a stored code, or null when the code is null or unknown. */
    public static FileTypeEnum fromValue(String code) {
        if (code == null) {
            return null;
        }
        for (FileTypeEnum type : values()) {
            // Matching is exact: "0" gives xml, "1" gives csv, and "2" gives null.
            if (type.value.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
