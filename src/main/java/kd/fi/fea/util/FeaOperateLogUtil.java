package kd.fi.fea.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.fea.model.FeaOpLogInfo;

/**
 * Writes fea operation logs into the host's operation log.
 */
public class FeaOperateLogUtil {

    /** One record for the org, by the current user, at the current time. */
    public static FeaOpLogInfo buildOpLog(String formId, String opName, String description, Long orgId) {
        FeaOpLogInfo info = new FeaOpLogInfo();
        info.setFormId(formId);
        info.setOpName(opName);
        info.setDescription(description);
        info.setOrgId(orgId);
        info.setUserId(RequestContext.get().getCurrUserId());
        info.setTime(KDDateUtils.now());
        return info;
    }

    public static void addLog(FeaOpLogInfo info) {
        if (info == null) {
            return;
        }
        LogServiceHelper.addLog(toAppLog(info));
    }

    public static void addBatchLog(List<FeaOpLogInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return;
        }
        List<AppLogInfo> appLogs = new ArrayList<>(infos.size());
        for (FeaOpLogInfo info : infos) {
            if (info != null) {
                appLogs.add(toAppLog(info));
            }
        }
        if (!appLogs.isEmpty()) {
            LogServiceHelper.addBatchLog(appLogs);
        }
    }

    private static AppLogInfo toAppLog(FeaOpLogInfo info) {
        AppLogInfo appLog = new AppLogInfo();
        appLog.setBizObjID(info.getFormId());
        appLog.setOpName(info.getOpName());
        appLog.setOpDescription(info.getDescription());
        appLog.setOrgID(info.getOrgId());
        appLog.setUserID(info.getUserId());
        appLog.setOpTime(info.getTime());
        return appLog;
    }
}
