/*
 * One segment of a current-account query: these masters' records up to endPeriodId, where 0 drops
 * the period limit.
 */
package kd.fi.gl.reciprocal.vo;

import java.util.Set;

/**
 * @Description 往来数据分段查询参数：科目masterId及其截止期间，0为不限
 */
public class AcccuSegParam {

    private final Set<Long> acctMasterIds;
    private final long endPeriodId;

    public AcccuSegParam(Set<Long> acctMasterIds, long endPeriodId) {
        this.acctMasterIds = acctMasterIds;
        this.endPeriodId = endPeriodId;
    }

    public Set<Long> getAcctMasterIds() {
        return acctMasterIds;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }
}
