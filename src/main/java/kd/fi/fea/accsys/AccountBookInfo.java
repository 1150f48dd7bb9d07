package kd.fi.fea.accsys;

/**
 * The ids an account book (gl_accountbook) contributes to an export: its account table, period
 * type, start period and current period. 0 (or null for the current period) means unset.
 */
public class AccountBookInfo {

    private final long orgId;
    private final long bookTypeId;
    private final long accountTableId;
    private final long periodTypeId;
    private final long startPeriodId;
    private final Long curPeriodId;

    public AccountBookInfo(long orgId, long bookTypeId, long accountTableId, long periodTypeId,
            long startPeriodId, Long curPeriodId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.accountTableId = accountTableId;
        this.periodTypeId = periodTypeId;
        this.startPeriodId = startPeriodId;
        this.curPeriodId = curPeriodId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public Long getCurPeriodId() {
        return curPeriodId;
    }
}
