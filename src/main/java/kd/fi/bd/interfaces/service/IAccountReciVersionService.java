package kd.fi.bd.interfaces.service;

import java.util.Set;

import kd.fi.bd.vo.AccCheckAccountInfo;

/**
 * @Description 科目来往核算版本服务
 */
public interface IAccountReciVersionService {

    /** 各科目按日期的来往核算区间，连续的来往核算版本合为一段 */
    Set<AccCheckAccountInfo> queryHistorAccheckAccounts(long orgId, long accountTableId, long accountId, Set<Long> masterIds);

    /** 科目版本所在的来往核算区间 */
    AccCheckAccountInfo queryCurrOrgAccCheckInfoById(long orgId, long accountId);
}
