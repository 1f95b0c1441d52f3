/*
 * Queries used when reciprocal accounts end initialization: which versions still need it, which
 * init states have ended by a period, and which gl_acccurrent records fall within checking
 * intervals. State rows in gl_reci_init_state name an account version, while records name a
 * master, so several methods map between the two through bd_accountview. getAcccuQueryParams
 * groups intervals by the period of their last day, and queryAcccuDataSet runs one query per group
 * and unions the results.
 */
package kd.fi.gl.business.service.reciprocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;

public class ReciprocalServiceImpl implements IReciprocalService {

    private static final String END_INIT_PERIOD = "endinitperiod";
    private static final String STATE = "gl_reci_init_state";

    @Override
    public DataSet queryNeedEndInitByBookInfo(AccountBookInfo accountBookInfo, long accountTableId, Set<Long> accountIds, boolean onlyAccCheck) {
        String algoKey = getClass().getName();
        QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
        QFilter accountTableFilter = new QFilter("accounttable", "=", accountTableId);
        // All versions of the org and account table, renamed so that each state row's account id
        // maps to its master.
        DataSet versions = QueryServiceHelper.queryDataSet(algoKey, "bd_accountview", "id versionid, masterid versionmasterid",
                new QFilter[]{orgFilter, accountTableFilter}, null);
        // 状态可能保存在科目的任一版本上，按masterId对应
        DataSet states = QueryServiceHelper.queryDataSet(algoKey, STATE, "account, isendinit, endinitperiod",
                new QFilter[]{orgFilter, new QFilter("booktype", "=", accountBookInfo.getBookTypeId()), accountTableFilter}, null)
                .join(versions, JoinType.INNER).on("account", "versionid").select("versionmasterid", "isendinit", END_INIT_PERIOD).finish();
        // Masters with any ended state row on any of their versions are left out of the result;
        // the loop reads a copy so that states stays available for the final join.
        Set<Long> endedMasterIds = new HashSet<>(8);
        for (Row row : states.copy()) {
            if (Boolean.TRUE.equals(row.getBoolean("isendinit"))) {
                endedMasterIds.add(row.getLong("versionmasterid"));
            }
        }
        // The version in force covers the first day of the current period: it starts on or before
        // that day and ends strictly after it. For a period beginning 2026-02-01, a version ending
        // on that day is excluded.
        Date beginDate = PeriodUtil.getPeriod(accountBookInfo.getCurPeriodId(), "begindate").getDate("begindate");
        DataSet accounts = QueryServiceHelper.queryDataSet(algoKey, "bd_accountview", "id, masterid", new QFilter[]{orgFilter,
                accountTableFilter, new QFilter("accheck", "=", true), new QFilter("startdate", "<=", beginDate),
                new QFilter("enddate", ">", beginDate), new QFilter("masterid", "not in", endedMasterIds)}, null);
        // The left join keeps masters without a state row, whose endinitperiod is then null; a
        // master with several unended state rows yields one row per state.
        return accounts.join(states, JoinType.LEFT).on("masterid", "versionmasterid").select("id", END_INIT_PERIOD).finish();
    }

    @Override
    public DataSet queryCurEndInitDataSet(String algoKey, long orgId, long bookTypeId, long accountTableId, long periodId,
                                          Set<Long> accountIds, String selectFields, String orderBy) {
        // Keeps ended rows at periodId or earlier, compared as numbers: 202601 passes when
        // periodId is 202602.
        return QueryServiceHelper.queryDataSet(algoKey, STATE, selectFields, new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("booktype", "=", bookTypeId), new QFilter("accounttable", "=", accountTableId),
                new QFilter("isendinit", "=", true), new QFilter(END_INIT_PERIOD, "<=", periodId)}, orderBy);
    }

    @Override
    public DataSet queryReciInitState(String algoKey, AcccuQueryParam param, List<QFilter> filters, String selectFields, String orderBy) {
        List<Long> accountIds = new ArrayList<>(8);
        try (DataSet versions = QueryServiceHelper.queryDataSet(algoKey, "bd_accountview", "id", new QFilter[]{
                new QFilter("org", "=", param.getOrgId()), new QFilter("masterid", "in", param.getAccountMIdList())}, null)) {
            for (Row row : versions) {
                accountIds.add(row.getLong("id"));
            }
        }
        // Copies the caller's list so the added conditions stay out of it; the state's period must
        // equal periodId, and the account ids span every account table of the org.
        List<QFilter> stateFilters = new ArrayList<>(filters);
        stateFilters.add(new QFilter("accounttable", "=", param.getAccountTableId()));
        stateFilters.add(new QFilter(END_INIT_PERIOD, "=", param.getPeriodId()));
        stateFilters.add(new QFilter("account", "in", accountIds));
        return QueryServiceHelper.queryDataSet(algoKey, STATE, selectFields, stateFilters.toArray(new QFilter[0]), orderBy);
    }

    @Override
    public List<AcccuSegParam> getAcccuQueryParams(long periodId, Set<AccCheckAccountInfo> accCheckAccountInfos) {
        DynamicObject period = PeriodUtil.getPeriod(periodId, "begindate,periodtype");
        Map<Long, Set<Long>> masterIdsByEndPeriod = new HashMap<>(8);
        for (AccCheckAccountInfo info : accCheckAccountInfos) {
            Date endDate = info.getDateInterval().item2;
            // End dates are exclusive, so only intervals ending after the period's first day reach
            // into it; an interval ending 2026-02-01 is dropped for a period that begins on that
            // day.
            if (endDate.after(period.getDate("begindate"))) {
                // 区间最后一天所在的期间
                DynamicObject endPeriod = PeriodUtil.getPeriodByDate(new Date(endDate.getTime() - TimeUnit.DAYS.toMillis(1)),
                        period.getLong("periodtype"), true);
                // An interval ending 2026-04-01 has 2026-03-31 as its last day and joins the group
                // of that day's period; when no period covers the day the key is 0, which
                // queryAcccuDataSet treats as having no period limit.
                masterIdsByEndPeriod.computeIfAbsent(endPeriod == null ? 0L : endPeriod.getLong("id"), id -> new HashSet<>(8))
                        .add(info.getMasterId());
            }
        }
        return masterIdsByEndPeriod.entrySet().stream()
                .map(entry -> new AcccuSegParam(entry.getValue(), entry.getKey())).collect(Collectors.toList());
    }

    @Override
    public DataSet queryAcccuDataSet(String algoKey, List<AcccuSegParam> segParams, List<QFilter> filters, String selectFields, String orderBy) {
        List<QFilter> noSegFilters = new ArrayList<>(filters);
        // A seed query on an empty account set gives the loop something to union onto, so the
        // result has the selected columns even when segParams is empty.
        noSegFilters.add(new QFilter("account", "in", Collections.emptySet()));
        DataSet acccuDataSet = QueryServiceHelper.queryDataSet(algoKey, "gl_acccurrent", selectFields, noSegFilters.toArray(new QFilter[0]), orderBy);
        for (AcccuSegParam segParam : segParams) {
            // A fresh copy for each segment keeps one segment's account and period conditions out
            // of the next; an end period of 0 adds no period limit.
            List<QFilter> segFilters = new ArrayList<>(filters);
            segFilters.add(new QFilter("account", "in", segParam.getAcctMasterIds()));
            if (segParam.getEndPeriodId() != 0L) {
                segFilters.add(new QFilter("period", "<=", segParam.getEndPeriodId()));
            }
            acccuDataSet = acccuDataSet.union(QueryServiceHelper.queryDataSet(algoKey, "gl_acccurrent", selectFields,
                    segFilters.toArray(new QFilter[0]), orderBy));
        }
        return acccuDataSet;
    }
}
