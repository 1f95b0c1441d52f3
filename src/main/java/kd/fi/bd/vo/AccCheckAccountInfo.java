/*
 * Holds one interval of a master's consecutive reciprocal-checking versions: the start date is
 * fixed at construction, and addVersion grows the version ids and the end date.
 */
package kd.fi.bd.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.Tuple;

/**
 * @Description 科目的一段来往核算区间：连续的来往核算版本，区间为[开始日期, 结束日期)
 */
public class AccCheckAccountInfo {

    private final long masterId;
    private final List<Long> accountIds = new ArrayList<>();
    private final Date startDate;
    private Date endDate;

    public AccCheckAccountInfo(long masterId, Date startDate) {
        this.masterId = masterId;
        this.startDate = startDate;
    }

    /** 区间延续到该版本的结束日期 */
    public void addVersion(long accountId, Date versionEndDate) {
        accountIds.add(accountId);
        // Each call replaces the end date, so the last version added sets it; before any call the
        // end date is null.
        endDate = versionEndDate;
    }

    public long getMasterId() {
        return masterId;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public Tuple<Date, Date> getDateInterval() {
        return new Tuple<>(startDate, endDate);
    }
}
