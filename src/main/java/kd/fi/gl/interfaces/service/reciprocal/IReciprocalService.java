package kd.fi.gl.interfaces.service.reciprocal;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;

/**
 * @Description 往来服务
 */
public interface IReciprocalService {

    /** 需要结束初始化的来往科目：id 为当前期间有效的科目版本，endinitperiod 为其未结束初始化状态的期间 */
    DataSet queryNeedEndInitByBookInfo(AccountBookInfo accountBookInfo, long accountTableId, Set<Long> accountIds, boolean onlyAccCheck);

    /** 截止期间已结束初始化的来往科目初始化状态 */
    DataSet queryCurEndInitDataSet(String algoKey, long orgId, long bookTypeId, long accountTableId, long periodId,
                                   Set<Long> accountIds, String selectFields, String orderBy);

    /** 科目masterId在参数中的来往科目初始化状态 */
    DataSet queryReciInitState(String algoKey, AcccuQueryParam param, List<QFilter> filters, String selectFields, String orderBy);

    /** 延续到该期间的来往核算区间，按区间截止期间分段 */
    List<AcccuSegParam> getAcccuQueryParams(long periodId, Set<AccCheckAccountInfo> accCheckAccountInfos);

    /** 各分段内的往来账 */
    DataSet queryAcccuDataSet(String algoKey, List<AcccuSegParam> segParams, List<QFilter> filters, String selectFields, String orderBy);
}
