/*
 * Checks one account version before its initialization ends: the sum of its beginning balances for
 * the period must equal the sum of all its init amounts.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * @Description 科目余额与往来初始化数据核对
 */
public class TransBalToReciUtil {

    /** 科目期初余额与往来初始化金额一致时返回空串 */
    public String compareBalanceWithReciprocal(DynamicObject account, long periodId, AccountBookInfo accountBookInfo) {
        QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
        QFilter bookTypeFilter = new QFilter("booktype", "=", accountBookInfo.getBookTypeId());
        QFilter accountFilter = new QFilter("account", "=", account.getLong("id"));
        BigDecimal beginBalance = ReciprocalUtils.sum("gl_balance", "beginbalance",
                new QFilter[]{orgFilter, bookTypeFilter, accountFilter, new QFilter("period", "=", periodId)});
        BigDecimal initAmount = ReciprocalUtils.sum("gl_initacccurrent", "amount", new QFilter[]{orgFilter, bookTypeFilter, accountFilter});
        // compareTo ignores scale, so 500 and 500.00 match.
        if (beginBalance.compareTo(initAmount) == 0) {
            return "";
        }
        // The message ends in CR LF so that several messages can be appended. For number 1122,
        // full name Receivables, a balance of 999.00 and init amounts of 500.00, it begins with
        // 1122Receivables followed by both amounts.
        return String.format(ResManager.loadKDString("%1$s科目期初余额%2$s与往来初始化金额%3$s不一致，不能结束初始化。\r\n",
                "TransBalToReciUtil_0", "fi-gl-business"), account.getString("number") + account.getString("fullname"), beginBalance, initAmount);
    }
}
