/*
 * Deletes a master's records over a range of periods, and sums an amount field over the rows that
 * match given filters.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 往来工具
 */
public class ReciprocalUtils {

    /** 删除科目从开始期间到结束期间（不含）的往来账 */
    public static void delAcccBeforePeroid(long orgId, long bookType, long masterId, long startPeriodId, long endPeriodId) {
        // The start period is included and the end period is not: with 202601 and 202603, the
        // records of 202601 and 202602 are deleted.
        DeleteServiceHelper.delete("gl_acccurrent", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", bookType), new QFilter("account", "=", masterId),
                new QFilter("period", ">=", startPeriodId), new QFilter("period", "<", endPeriodId)});
    }

    /** 合计金额字段 */
    public static BigDecimal sum(String entityName, String amountField, QFilter[] filters) {
        // Zero when no row matches; try-with-resources closes the data set after the loop.
        BigDecimal sum = BigDecimal.ZERO;
        try (DataSet rows = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(), entityName, amountField, filters, null)) {
            for (Row row : rows) {
                sum = sum.add(row.getBigDecimal(amountField));
            }
        }
        return sum;
    }
}
