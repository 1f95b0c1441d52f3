/*
 * Builds reciprocal-checking intervals for accounts from their versions in bd_accountview, and
 * queryCurrOrgAccCheckInfoById reuses queryHistorAccheckAccounts to find the interval that holds
 * one version.
 */
package kd.fi.bd.business.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.vo.AccCheckAccountInfo;

public class AccountReciVersionServiceImpl implements IAccountReciVersionService {

    @Override
    public Set<AccCheckAccountInfo> queryHistorAccheckAccounts(long orgId, long accountTableId, long accountId, Set<Long> masterIds) {
        DynamicObject[] versions = BusinessDataServiceHelper.load("bd_accountview", "id,masterid,accheck,startdate,enddate",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("accounttable", "=", accountTableId),
                        new QFilter("masterid", "in", masterIds)});
        // Sorting by start date puts each master's versions in order; versions of different
        // masters may interleave, and openInfos keeps them apart.
        Arrays.sort(versions, Comparator.comparing(version -> version.getDate("startdate")));
        Set<AccCheckAccountInfo> infos = new HashSet<>(8);
        // 各科目当前未结束的区间，遇到非来往核算版本即结束
        Map<Long, AccCheckAccountInfo> openInfos = new HashMap<>(8);
        for (DynamicObject version : versions) {
            long masterId = version.getLong("masterid");
            // A version without accheck closes its master's interval: checked A and B, unchecked
            // C, then checked D give the intervals [A, B] and [D].
            if (!version.getBoolean("accheck")) {
                openInfos.remove(masterId);
                continue;
            }
            AccCheckAccountInfo info = openInfos.computeIfAbsent(masterId, id -> new AccCheckAccountInfo(id, version.getDate("startdate")));
            info.addVersion(version.getLong("id"), version.getDate("enddate"));
            // Adding the same object again keeps one entry, because equals is Object identity
            // here.
            infos.add(info);
        }
        return infos;
    }

    @Override
    public AccCheckAccountInfo queryCurrOrgAccCheckInfoById(long orgId, long accountId) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview", "masterid,accounttable");
        // Searches only this version's master within its account table; the result is null when no
        // interval lists the version, as for a version without accheck.
        return queryHistorAccheckAccounts(orgId, account.getLong("accounttable"), 0L, Collections.singleton(account.getLong("masterid")))
                .stream().filter(info -> info.getAccountIds().contains(accountId)).findFirst().orElse(null);
    }
}
