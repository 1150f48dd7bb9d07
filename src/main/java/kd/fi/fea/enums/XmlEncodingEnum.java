package kd.fi.fea.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Encodings offered for xml export files. The combo values are kept by the standard form itself.
 */
public enum XmlEncodingEnum {
    /**
     * The caption is the default text, and resKey picks its translation in fi-fea-common. OTHER
     * shows "UTF-8".
     */
    COMPANY("默认编码", "XmlEncodingEnum_0"),
    OTHER("UTF-8", "XmlEncodingEnum_1"),
    GBK("GBK", "XmlEncodingEnum_2");

    private final String caption;
    private final String resKey;

    XmlEncodingEnum(String caption, String resKey) {
        this.caption = caption;
        this.resKey = resKey;
    }

    /** The display caption of the encoding choice. */
    public String getName() {
        return ResManager.loadKDString(caption, resKey, "fi-fea-common");
    }
}
