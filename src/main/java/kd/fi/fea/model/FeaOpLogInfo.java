package kd.fi.fea.model;

import kd.bos.log.api.AppLogInfo;

/**
 * One operation-log record (form, operation, description, org, user, time) for the host's
 * operation log.
 */
public class FeaOpLogInfo extends AppLogInfo {
}
