package kd.fi.ict.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿体系：主账簿类型、组织账簿及期间适用的科目表。
 */
public class AccSysUtil {

    private AccSysUtil() {
    }

    /**
     * The book type flagged as main ("ismainbook"), with "id" and "number"; null when none is.
     * The look-up does not depend on the org.
     */
    public static DynamicObject getMainBookType() {
        return QueryServiceHelper.queryOne("bd_accountbookstype", "id,number",
                new QFilter("ismainbook", "=", '1').toArray());
    }

    /**
     * The account book of the org and book type; null when the org has none of that type. If
     * several match, the first row is used.
     */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id accounttableid,periodtype.id periodtypeid",
                new QFilter[] {new QFilter("org.id", "=", orgId), new QFilter("bookstype.id", "=", bookTypeId)});
        return book == null ? null : new AccountBookInfo(book.getLong("accounttableid"), book.getLong("periodtypeid"));
    }

    /**
     * The account table in force for the period; 0 when there is none. The account book keeps one
     * table for all its periods, so this is the book's table and the period does not change it.
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        AccountBookInfo bookInfo = getBookFromAccSys(orgId, bookTypeId);
        return bookInfo == null ? 0L : bookInfo.getAccountTableId();
    }
}
