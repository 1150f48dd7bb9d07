// Stands in for the host platform: one operation-log record.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private String bizObjID;
    private String opName;
    private String opDescription;
    private Long orgID;
    private Long userID;
    private Date opTime;

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
