/*
 * Carries the org, account table, period and master ids for queryReciInitState; each setter
 * returns this, so a query is built as one chain, such as new
 * AcccuQueryParam().setOrgId(1).setPeriodId(202602).
 */
package kd.fi.gl.reciprocal.vo;

import java.util.Collection;

/**
 * @Description 往来数据查询参数
 */
public class AcccuQueryParam {

    private long orgId;
    private long accountTableId;
    private long periodId;
    /**
     * Master ids, not version ids; queryReciInitState maps them to versions itself. The collection
     * is kept as given.
     */
    private Collection<Long> accountMIdList;

    public long getOrgId() {
        return orgId;
    }

    public AcccuQueryParam setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public AcccuQueryParam setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
        return this;
    }

    public long getPeriodId() {
        return periodId;
    }

    public AcccuQueryParam setPeriodId(long periodId) {
        this.periodId = periodId;
        return this;
    }

    /** 科目的masterId */
    public Collection<Long> getAccountMIdList() {
        return accountMIdList;
    }

    public AcccuQueryParam setAccountMIdList(Collection<Long> accountMIdList) {
        this.accountMIdList = accountMIdList;
        return this;
    }
}
