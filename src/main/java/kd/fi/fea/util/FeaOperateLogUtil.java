package kd.fi.fea.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.fea.model.FeaOpLogInfo;

/**
 * Writes fea operation logs into the host's operation log.
 */
public class FeaOperateLogUtil {

    /** One record for the org, by the current user, at the current time. */
    public static FeaOpLogInfo buildOpLog(String formId, String opName, String description, Long orgId) {
        // User and time are taken when the record is built, not when it is added.
        FeaOpLogInfo info = new FeaOpLogInfo();
        info.setBizObjID(formId);
        info.setOpName(opName);
        info.setOpDescription(description);
        info.setOrgID(orgId);
        info.setUserID(RequestContext.get().getCurrUserId());
        info.setOpTime(KDDateUtils.now());
        return info;
    }

    public static void addLog(FeaOpLogInfo info) {
        LogServiceHelper.addLog(info);
    }

    public static void addBatchLog(List<FeaOpLogInfo> infos) {
        // The copy is a new list, so later changes to infos do not reach the log service.
        LogServiceHelper.addBatchLog(new ArrayList<>(infos));
    }
}
