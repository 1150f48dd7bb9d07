package kd.fi.fea.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.field.ComboItem;

public class FeaUtil {

    /** The login org's value when it is one of the items, else the first item's value. */
    public static String getDefaultOrgId(List<ComboItem> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        Long loginOrg = RequestContext.get().getOrgId();
        // Values are compared as strings, so item values must be the plain decimal org id.
        if (loginOrg != null) {
            String loginOrgId = String.valueOf(loginOrg);
            for (ComboItem item : items) {
                if (loginOrgId.equals(item.getValue())) {
                    return loginOrgId;
                }
            }
        }
        return items.get(0).getValue();
    }
}
