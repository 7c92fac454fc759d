package kd.fi.ict.accsys;

/**
 * One account book (gl_accountbook row) of an org and book type: its account table and period type.
 */
public class AccountBookInfo {

    private final long accountTableId;

    private final long periodTypeId;

    public AccountBookInfo(long accountTableId, long periodTypeId) {
        this.accountTableId = accountTableId;
        this.periodTypeId = periodTypeId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }
}
