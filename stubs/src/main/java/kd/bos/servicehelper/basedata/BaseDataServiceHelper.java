// Stands in for the host platform: org control of base data (the rows an org created).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        // Only equality on createorg; the platform's filter also admits data shared to the org.
        return new QFilter("createorg", "=", orgId);
    }
}
