/*
 * Reads a period's end date, loading only the enddate field of that bd_period row.
 */
package kd.fi.gl.business.service;

import java.util.Date;

import kd.fi.bd.util.PeriodUtil;

/**
 * @Description 期间服务
 */
public class PeriodService {

    public static Date getEndDate(long periodId) {
        return PeriodUtil.getPeriod(periodId, "enddate").getDate("enddate");
    }
}
