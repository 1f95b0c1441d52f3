/*
 * Recomputes the open balance of one master, stored in gl_unacccurrent, as the sum of its
 * gl_acccurrent amounts with status 1 or 2. asyncReCalUnAcccurrent hands the work to the thread
 * service and returns before it runs, so callers see the new amount only later.
 */
package kd.fi.gl.business.service.reciprocal;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;

/**
 * @Description 未核销往来余额更新
 */
public class UnAcccurrentUpdateUtil {

    /** 异步重算科目的未核销往来余额：未核销往来账（状态1、2）金额合计 */
    public static void asyncReCalUnAcccurrent(long orgId, long bookType, long acctTable, long masterId) {
        ThreadService.submit(() -> {
            reCalUnAcccurrent(orgId, bookType, acctTable, masterId);
            // The submitted task returns a value, so the lambda ends with null.
            return null;
        }, TaskType.GL_RECIPROCAL_UNACCCURRENT_UPDATE);
    }

    private static void reCalUnAcccurrent(long orgId, long bookType, long acctTable, long masterId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
        QFilter accountFilter = new QFilter("account", "=", masterId);
        QFilter acctTableFilter = new QFilter("accounttable", "=", acctTable);
        DynamicObject unAcccurrent = BusinessDataServiceHelper.loadSingle("gl_unacccurrent", "amount",
                new QFilter[]{orgFilter, bookTypeFilter, acctTableFilter, accountFilter});
        // A missing row is created with the same four keys used in the lookup, so the next run
        // finds and updates it.
        if (unAcccurrent == null) {
            unAcccurrent = BusinessDataServiceHelper.newDynamicObject("gl_unacccurrent");
            unAcccurrent.set("org", orgId);
            unAcccurrent.set("booktype", bookType);
            unAcccurrent.set("accounttable", acctTable);
            unAcccurrent.set("account", masterId);
        }
        // The sum starts at zero, so a master with no open records stores 0.
        unAcccurrent.set("amount", ReciprocalUtils.sum("gl_acccurrent", "amount",
                new QFilter[]{orgFilter, bookTypeFilter, accountFilter, new QFilter("status", "in", Arrays.asList("1", "2"))}));
        SaveServiceHelper.save(new DynamicObject[]{unAcccurrent});
    }
}
