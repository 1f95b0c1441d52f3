/*
 * Loads one gl_accountbook row with six fields at construction and serves them through getters;
 * the values are those read at load time, and nothing here reloads the row.
 */
package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 账簿信息
 */
public class AccountBookInfo {

    private final DynamicObject book;

    public AccountBookInfo(long bookId) {
        book = BusinessDataServiceHelper.loadSingle(bookId, "gl_accountbook",
                "org,booktype,accounttable,periodtype,curperiod,isendinit");
    }

    public long getOrgId() {
        return book.getLong("org");
    }

    public long getBookTypeId() {
        return book.getLong("booktype");
    }

    public long getAccountTableId() {
        return book.getLong("accounttable");
    }

    public long getPeriodTypeId() {
        return book.getLong("periodtype");
    }

    /**
     * The book's current period; ReciprocalServiceImpl uses its begin date to pick the account
     * version in force.
     */
    public long getCurPeriodId() {
        return book.getLong("curperiod");
    }

    /** 总账是否已结束初始化 */
    public boolean isIsendinit() {
        return book.getBoolean("isendinit");
    }
}
