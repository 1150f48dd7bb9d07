package kd.fi.fea.accsys;

/**
 * The ids an account book (gl_accountbook) contributes to an export: its account table, period
 * type, start period and current period.
 */
public class AccountBookInfo {

    private final long accountTableId;
    private final long periodTypeId;
    private final long startPeriodId;
    /**
     * Only the current period may be null. The other ids are 0 when the book leaves them unset.
     */
    private final Long curPeriodId;

    public AccountBookInfo(long accountTableId, long periodTypeId, long startPeriodId, Long curPeriodId) {
        this.accountTableId = accountTableId;
        this.periodTypeId = periodTypeId;
        this.startPeriodId = startPeriodId;
        this.curPeriodId = curPeriodId;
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
