/*
 * Loads bd_period rows by id with fields the caller chooses, or by the date they cover within a
 * period type.
 */
package kd.fi.bd.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 期间工具
 */
public class PeriodUtil {

    public static DynamicObject getPeriodByPeriodId(long periodId, String selectFields) {
        return getPeriod(periodId, selectFields);
    }

    public static DynamicObject getPeriod(long periodId, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(periodId, "bd_period", selectFields);
    }

    /** 日期所在的期间，没有时返回null */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId, boolean excludeAdjustPeriod) {
        // Matches the period of the given type whose begin and end dates both include the date,
        // inclusive at each end, and loads only id, begindate and enddate.
        return BusinessDataServiceHelper.loadSingle("bd_period", "id,begindate,enddate", new QFilter[]{
                new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", date)});
    }
}
