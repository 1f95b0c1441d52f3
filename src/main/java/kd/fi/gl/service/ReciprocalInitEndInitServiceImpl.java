/*
 * Ends and reverses initialisation of reciprocal accounts for general ledger books, working from
 * JSON text in and JSON text out. getAcctCurrentData lists a book's accounts that need
 * end-initialisation, or that have already ended it, with their period and org. initCurrentBalance
 * and unInitCurrentBalance run that listing for each book entry and pass the rows to handleEndInit
 * or handleAntiEndInit. End-initialisation validates each row and runs each account's work as a
 * pooled task, saving record batches in their own transactions and then the init-state record, and
 * merges all outcomes into one response per book. Reversal validates rows, then in a single
 * transaction clears the ended flag and deletes state and balance data for accounts without later
 * current-period activity.
 */
package kd.fi.gl.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.TransBalToReciUtil;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;

/**
 * @Description 来往科目初始化结束初始化方法
 */
public class ReciprocalInitEndInitServiceImpl implements ReciprocalInitEndInitService{

    /**
     * Field name of the init period, used both as a dataset column in the joins and as the
     * init-state field that is written.
     */
    private static final String END_INIT_PERIOD = "endinitperiod";
    /**
     * Keys of each book's response object: IS_SUCCESS holds a boolean, and the message keys carry
     * the text that goes with it.
     */
    private static final String ERROR_MESSAGE = "errorMessage";
    private static final String SUCCESS_MESSAGE = "successMessage";
    private static final String IS_SUCCESS = "isSuccess";
    /**
     * Service instances are fetched once, when the class loads, and shared by every call and every
     * pooled task.
     */
    private static IAccountReciVersionService accountReciVersionService = BDGLServiceFactory.getService(IAccountReciVersionService.class);
    private static final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
    private static final Log log = LogFactory.getLog(ReciprocalInitEndInitServiceImpl.class);

    /**
     *  获取来往科目及其初始化期间：needEndInit==true时取需要结束初始化的科目，否则取已结束初始化的科目
     * @param jsonData
     * @return
     */
    @Override
    public String getAcctCurrentData(String jsonData){
        List<JSONObject> resultList = new ArrayList<>(8);

        // Expects the string keys bookId, accountTable and needEndInit. parseLong throws when an
        // id is missing or not numeric, while Boolean.parseBoolean gives false for a missing flag,
        // so that case takes the reversal branch.
        Map<String,String> map = SerializationUtils.fromJsonString(jsonData,Map.class);
        long bookId = Long.parseLong(map.get("bookId"));
        long accountTblId = Long.parseLong(map.get("accountTable"));
        boolean needEndInit = Boolean.parseBoolean(map.get("needEndInit"));
        AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);
        DataSet endInitSet = null;


        // 获取来往科目的科目ID
        Set<Long> accountIds = new HashSet<>(8);
        // 结束初始化
        if(needEndInit) {

            // The rows carry the account as id and its init period in endinitperiod, which the
            // joins below depend on.
            endInitSet = reciprocalService.queryNeedEndInitByBookInfo(accountBookInfo, accountTblId,
                    null, true);

            // Iterates a copy so that endInitSet itself is still unread when it is joined below.
            for (Row row : endInitSet.copy()) {
                accountIds.add(row.getLong("id"));
            }
        }
        // 反初始化
        else{
            // For reversal, reads the accounts whose initialisation ended as of the book's current
            // period, aliasing account to id so both branches yield the same columns.
            endInitSet = reciprocalService.queryCurEndInitDataSet(getClass().getName(),accountBookInfo.getOrgId(),
                    accountBookInfo.getBookTypeId(),accountTblId,accountBookInfo.getCurPeriodId(),
                    null, "account id,endinitperiod",
                    null);
            for (Row row : endInitSet.copy()) {
                accountIds.add(row.getLong("id"));
            }
        }
        // Loads number, name and master id only for the collected account ids. Ids with no match
        // here drop out in the inner join.
        DataSet accountSet = QueryServiceHelper.queryDataSet(getClass().getName(),"bd_accountview","id acct,number acctNumber,name acctName, masterid",
            new QFilter[]{new QFilter("id","in",accountIds)},null);

        // Loads every period with no filter. It serves only as a name lookup for the left join.
        DataSet periodSet = QueryServiceHelper.queryDataSet(getClass().getName(),"bd_period","id periodid,name periodname",
            null,null);
        // The inner join keeps only accounts found in bd_accountview. The try block closes the
        // joined set on every path, including the early returns.
        try(DataSet ds = endInitSet.join(accountSet, JoinType.INNER).on("id", "acct").select("id", "acctName", "acctNumber","masterid",END_INIT_PERIOD).finish()) {
            if(ds == null) {
                return SerializationUtils.toJsonString(resultList);
            }
            if (ds.isEmpty()) {
                return SerializationUtils.toJsonString(resultList);
            }
            // A left join, so a row whose endinitperiod matches no period is still kept, with a
            // null periodname. Such rows fall back to the book's current period below.
            DataSet resultDs = ds.join(periodSet, JoinType.LEFT).on(END_INIT_PERIOD, "periodid").select("id", "acctNumber", "acctName", "periodname","masterid",END_INIT_PERIOD).finish();
            // Loaded once per call, not once per row, because every row shares the same book.
            Map<String, String> currentAccountBook = getCurPeriodByBookId(bookId);
            for (Row row : resultDs) {
                JSONObject item = new JSONObject();
                // Display text is number, dot, name. For example, number 1122 and name Receivables
                // give "1122.Receivables".
                String acct = row.getString("acctNumber") + "." + row.getString("acctName");
                String endInitPeriod = row.getString("periodname");
                item.put("account", row.getLong("id"));
                item.put("accountName", acct);
                item.put("masterId",row.getLong("masterid"));
                // For example, an endinitperiod of 0 finds no period row, so periodname is null
                // and the else branch fills in the book's current period id and name instead.
                if(endInitPeriod != null) {
                    item.put("period", row.getLong(END_INIT_PERIOD));
                    item.put("periodName", endInitPeriod);
                } else {
                    // If the book is not found, the map is empty and parseLong(null) throws. The
                    // catch below then logs and rethrows it.
                    item.put("period", Long.parseLong(currentAccountBook.get("curperiodId")));
                    item.put("periodName", currentAccountBook.get("curperiod"));
                }
                item.put("orgName", currentAccountBook.get("orgName"));
                item.put("orgNumber", currentAccountBook.get("orgNumber"));
                // The org id comes from the book info as a string, while the org name and number
                // come from the loaded book record.
                item.put("orgId",String.valueOf(accountBookInfo.getOrgId()));
                resultList.add(item);
            }
            resultDs.close();

        }catch(Exception ex){
            // Only the message is logged. The same exception is rethrown, so the caller sees the
            // original failure.
            log.error(ex.getMessage());
            throw ex;
        }
        return SerializationUtils.toJsonString(resultList);


    }

    /**
     * 获取账簿下的当前信息
     * @param bookId
     * @return
     */
    private static Map<String,String> getCurPeriodByBookId(long bookId){
        // Returns an empty map when the book does not exist, so every lookup on it then yields
        // null.
        Map<String, String> result = new HashMap<>();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(bookId, "gl_accountbook", "curperiod.id,curperiod.name,org");
        if(obj == null){
            return result;
        }
        result.put("curperiodId", obj.getString("curperiod.id"));
        result.put("curperiod", obj.getString("curperiod.name"));
        result.put("orgName", obj.getString("org.name"));
        result.put("orgNumber", obj.getString("org.number"));
        return result;
    }

    /**
     * 结束初始化执行程序
     * orgId + bookType + accountTable + account + needEndInit + period
     *  accountTable, isendinit, modifier, modifydate, bookType, account, endinitperiod
     * @param jsonData
     */
    @Override
    public String initCurrentBalance(String jsonData) {
        // Each input element describes one book. A book with no rows adds nothing, so positions in
        // the response need not match positions in the input.
        JSONArray response = new JSONArray();
        List<Map<String,String>> dataList = SerializationUtils.fromJsonString(jsonData,List.class);
        for (Map<String,String> map : dataList) {
            long bookId = Long.parseLong(map.get("bookId"));
            long accountTableId = Long.parseLong(map.get("accountTable"));
            // Forces the end-initialisation branch whatever the caller sent. The caller's map is
            // changed in place and then serialised again.
            map.put("needEndInit","true");
            String acctCurrentData = this.getAcctCurrentData(SerializationUtils.toJsonString(map));
            // After the JSON round trip, numeric values may come back as any number type. That is
            // why the code below reads them through String.valueOf and parseLong.
            List<Map<String, Object>> resultList = SerializationUtils.fromJsonString(acctCurrentData, List.class);
            if (CollectionUtils.isEmpty(resultList)) {
                continue;
            }
            AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);
            JSONObject result = handleEndInit(accountBookInfo, resultList, accountTableId);
            response.add(result);
        }

        return SerializationUtils.toJsonString(response);
    }
    /**
     * 反结束初始化执行程序
     * orgId + bookType + accountTable + account + needEndInit + period
     *  accountTable, isendinit, modifier, modifydate, bookType, account, endinitperiod
     * @param jsonData
     */
    @Override
    public String unInitCurrentBalance(String jsonData){
        JSONArray response = new JSONArray();
        List<Map<String,String>> dataList = SerializationUtils.fromJsonString(jsonData,List.class);
        for (Map<String,String> map : dataList) {
            long bookId = Long.parseLong(map.get("bookId"));
            // Forces the reversal branch, the counterpart of the end-initialisation path above.
            map.put("needEndInit","false");
            String acctCurrentData = this.getAcctCurrentData(SerializationUtils.toJsonString(map));
            List<Map<String, Object>> resultList = SerializationUtils.fromJsonString(acctCurrentData, List.class);
            if (CollectionUtils.isEmpty(resultList)) {
                continue;
            }
            AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);
            JSONObject result = handleAntiEndInit(accountBookInfo, resultList);
            response.add(result);
        }
        return SerializationUtils.toJsonString(response);

    }

    /**
     * 进行结束初始化操作
     * @param accountBookInfo 账簿信息
     * @param selectedRows 选中行
     * @param acctTable 科目表ID
     */
    private JSONObject handleEndInit(AccountBookInfo accountBookInfo, List<Map<String, Object>> selectedRows, long acctTable) {
        int rowCount = selectedRows.size();
        // Row tasks write to it concurrently.
        JSONObject response = new JSONObject(Collections.synchronizedMap(new HashMap<>()));
        // A null book returns an object with no IS_SUCCESS key, so the caller gets neither success
        // nor failure.
        if(accountBookInfo == null){
            return response;
        }

        long tick = System.currentTimeMillis();
        List<Map<String,Object>> rowEntityList =  new ArrayList<>(rowCount);

        // 批量查询科目
        List<Long> accountIds = new ArrayList<>(rowCount);
        selectedRows.forEach(rowEntity -> {
            accountIds.add(Long.parseLong(String.valueOf(rowEntity.get("account"))));
        });
        // Loads all selected accounts in one call instead of one call per task. The map below lets
        // each task find its account by the row's account id.
        DynamicObject[] accounts = BusinessDataServiceHelper.load(accountIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountview"));
        Map<Long,DynamicObject> accountIdDynMap = new HashMap<>(rowCount);
        Arrays.stream(accounts).forEach(account -> {
            accountIdDynMap.put(account.getLong("id"),account);
        });

        log.info("endreciprocalinit query accounts cost:{}ms",System.currentTimeMillis()-tick);
        List<Future<Tuple<Map<String,Object>, String>>> futures = new ArrayList<>(selectedRows.size());

        // Read on the calling thread and set again inside each task, so log lines from pool
        // threads carry the request's trace id.
        String traceId = RequestContext.get().getTraceId();
        selectedRows.forEach(rowEntity -> {
            // One task per selected row, and the tasks run concurrently. Anything they share, such
            // as response, has to tolerate concurrent writes.
            Future<Tuple<Map<String, Object>, String>> future = ThreadService.submit(() -> {
                TraceIdUtil.setCurrentTraceId(traceId);
                // 选中行逐行进行数据操作
                DynamicObject account = accountIdDynMap.get(Long.parseLong(String.valueOf(rowEntity.get("account"))));

                String validateMsg = "";
                // The period comes from getAcctCurrentData: the account's own init period, or the
                // book's current period when none was found.
                long endInitPeriodId = Long.parseLong(String.valueOf(rowEntity.get("period")));

                // 余额试算平衡前置操作
                if (accountBookInfo.isIsendinit()) {
                    // 科目初始化期间非当前期间
                    String number = account.getString("number");
                    String fullName = account.getString("fullname");
                    String accountShow = number + fullName;
                    // Zero stands for an account with no init period set.
                    if (endInitPeriodId == 0L) {
                        validateMsg = String.format(ResManager.loadKDString("%s科目没有设置初始化期间，不能结束初始化。\r\n", "ReciprocalInitEndInitPlugin_6", "fi-gl-formplugin"), accountShow);
                        return new Tuple<>(rowEntity,validateMsg);
                    }
                    if (endInitPeriodId != accountBookInfo.getCurPeriodId()) {
                        validateMsg = String.format(ResManager.loadKDString("%s科目初始化期间不是账簿当前期间，不能结束初始化。\r\n", "ReciprocalInitEndInitPlugin_7", "fi-gl-formplugin"), accountShow);
                        return new Tuple<>(rowEntity,validateMsg);
                    }
                    TransBalToReciUtil transBalToReciUtil = new TransBalToReciUtil();
                    // Any non-empty text from the balance comparison fails this row. Empty text
                    // lets the row go on.
                    validateMsg = transBalToReciUtil.compareBalanceWithReciprocal(account, endInitPeriodId, accountBookInfo);
                    if (validateMsg.length() > 0) {
                        return new Tuple<>(rowEntity,validateMsg);
                    }
                }

                Long orgId = accountBookInfo.getOrgId();
                Long bookType = accountBookInfo.getBookTypeId();

                QFilter orgFilter = new QFilter("org", "=", orgId);
                QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
                Long accountId = account.getLong("id");

                // The period's begin date decides which version of the account applies.
                DynamicObject period = PeriodUtil.getPeriod(endInitPeriodId, "id,enddate,begindate");
                Date endInitPeriodStartDate = period.getDate("begindate");

                // Gives the version valid for this org and account, including its date interval
                // and every account id in that version.
                AccCheckAccountInfo accCheckAccountInfo = accountReciVersionService.queryCurrOrgAccCheckInfoById(orgId, accountId);

                Date versionStartDate = accCheckAccountInfo.getDateInterval().item1;
                Date versionEndDate = accCheckAccountInfo.getDateInterval().item2;
                // The interval is half-open. For a version running from S to E, a period beginning
                // exactly at S is accepted, but one beginning exactly at E is not and goes to the
                // exception branch.
                if(endInitPeriodStartDate.compareTo(versionStartDate)>=0 && endInitPeriodStartDate.compareTo(versionEndDate)<0){
                    // Filters on all account ids of the version, so a state record saved under any
                    // account id in that version is found.
                    List<Long> reciVersionAccountIds = accCheckAccountInfo.getAccountIds();
                    QFilter accountFilter = new QFilter("account", "in", reciVersionAccountIds);
                    // 根据账簿，科目，查询来往科目初始化信息
                    DynamicObject reciprocalInitState =  BusinessDataServiceHelper.loadSingle("gl_reci_init_state", "id,endinitperiod, isendinit, modifier, modifydate",
                            new QFilter[]{orgFilter, bookTypeFilter, accountFilter});
                    Date modifyDate = TimeServiceHelper.now();
                    // Only when no state record exists yet: delAcccBeforePeroid is called for the
                    // master id, with the range from the period containing the version start date
                    // up to the end-init period.
                    if(reciprocalInitState == null){
                        long periodTypeId = accountBookInfo.getPeriodTypeId();
                        DynamicObject startPeriodDyn = PeriodUtil.getPeriodByDate(versionStartDate,periodTypeId,true);
                        long startPeriodId = startPeriodDyn.getLong("id");
                        ReciprocalUtils.delAcccBeforePeroid(orgId, bookType,account.getLong("masterid"),startPeriodId,endInitPeriodId);
                    }

                    // 获取来往科目作为本方科目单据
                    long tick1=System.currentTimeMillis();
                    // Throws on a failed batch, which ends this task before the state record is
                    // saved. The row then surfaces as an exception when its future is read.
                    handleRecordAddNewByInit(accountBookInfo, orgFilter, bookTypeFilter, account, acctTable, response,period);
                    log.info("endreciprocalinit handleRecordAddNewByInit cost:{}ms",System.currentTimeMillis()-tick1);
                    tick1=System.currentTimeMillis();
                    // The steps run in a fixed order: add records, update them, batch-save,
                    // recalculate. The state record is marked ended only after all of them have
                    // returned.
                    ReciprocalInitUtils.handleRecordUpdateByInit(accountBookInfo, account, reciprocalInitState,period);
                    log.info("endreciprocalinit handleRecordUpdateByInit cost:{}ms",System.currentTimeMillis()-tick1);

                    tick1=System.currentTimeMillis();
                    ReciprocalInitUtils.batchSaveReciprocalRecordsEndInitNew(accountBookInfo, endInitPeriodId,accCheckAccountInfo,reciprocalInitState);
                    log.info("endreciprocalinit batchSaveReciprocalRecordsEndInit cost:{}ms",System.currentTimeMillis()-tick1);
                    tick1=System.currentTimeMillis();
                    // 更新暂估来往数据
                    UnAcccurrentUpdateUtil.asyncReCalUnAcccurrent(orgId,bookType,acctTable,account.getLong("masterid"));
                    log.info("endreciprocalinit ReciprocalUtils.reCalUnAcccurrent cost:{}ms",System.currentTimeMillis()-tick1);

                    // 根据 状态为null的需要新增一条初始化信息记录
                    if(reciprocalInitState == null){
                        // A new state record needs its key fields. An existing record keeps its
                        // keys, and only the fields set below change.
                        reciprocalInitState = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
                        reciprocalInitState.set("org", orgId);
                        reciprocalInitState.set("booktype", bookType);
                        reciprocalInitState.set("accounttable", acctTable);
                        reciprocalInitState.set("account", accountId);
                    }
                    reciprocalInitState.set("endinitperiod", endInitPeriodId);
                    reciprocalInitState.set("isendinit", Boolean.TRUE);
                    String userId = RequestContext.get().getUserId();
                    reciprocalInitState.set("modifier_id", Long.valueOf(userId));
                    reciprocalInitState.set("modifydate", modifyDate);
                    // Saved row by row inside the task, with no enclosing transaction opened here.
                    SaveServiceHelper.save(new DynamicObject[]{reciprocalInitState});
                }else{
                    String accountNumber = account.getString("number");
                    // Thrown inside the task, it reaches the caller as an exception from
                    // Future.get and ends up in ERROR_MESSAGE.
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("科目编码：%s的版本信息与结束期间不符。", "ReciprocalInitEndInitPlugin_16", "fi-gl-formplugin"), accountNumber));

                }
                // At this point validateMsg is always empty, so the row counts as processed.
                return new Tuple<>(rowEntity,validateMsg);
            },TaskType.GL_RECIPROCAL_INIT_END_INIT_SERVICE);
            futures.add(future);
        });

        StringBuilder tipMsg = new StringBuilder();


        // Futures are read in submission order, and each get blocks until its task ends. When
        // several tasks fail, the last failure's message is the one left in ERROR_MESSAGE.
        futures.forEach(x->{
            try {
                Tuple<Map<String, Object>, String> result = x.get();
                if(StringUtils.isEmpty(result.item2)){
                    rowEntityList.add(result.item1);
                }else {
                    tipMsg.append(result.item2);
                }
            }catch (Exception e) {
                log.error("doEndInit failed.", e);
                response.put(IS_SUCCESS, false);
                response.put(ERROR_MESSAGE, e.getMessage());
            }
        });

        // Any validation text marks the whole book as failed, even if other rows succeeded, and a
        // failed row keeps the book failed.
        if(tipMsg.length() > 0){
            // Validation text replaces any ERROR_MESSAGE that an exception wrote earlier.
            response.put(IS_SUCCESS, false);
            response.put(ERROR_MESSAGE, tipMsg.toString());
        }else if(!response.containsKey(IS_SUCCESS)){
            response.put(IS_SUCCESS, true);
            response.put(SUCCESS_MESSAGE,ResManager.loadKDString("结束初始化成功。", "ReciprocalInitEndInitServiceImpl_0", "fi-gl-mservice"));
        }
        log.info("endreciprocalinit doEndInit totalcost:{}ms",System.currentTimeMillis()-tick);

        return response;

    }

    /**
     * 结束初始化时 批量创建往来账出数据
     * 每批数据在独立事务中保存，直到没有新数据为止
     */
    private void handleRecordAddNewByInit(AccountBookInfo accountBookInfo, QFilter orgFilter, QFilter bookTypeFilter,
                                          DynamicObject account, Long acctTblId, JSONObject response,DynamicObject period) {
        // Keeps building and saving batches until the builder returns an empty list. The loop
        // relies on the builder producing no records once everything has been saved, because there
        // is no other exit except an exception.
        while (true){
            // requiresNew gives each batch its own transaction, committed when the handle closes.
            // Batches saved earlier stay saved if a later one fails.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    List<DynamicObject> reciprocalRecordList = ReciprocalInitUtils.buildReciprocalRecordFromInit(account,accountBookInfo,
                                    orgFilter,bookTypeFilter,acctTblId,period);
                    if(reciprocalRecordList.size() == 0){
                        break;
                    }
                    SaveServiceHelper.save(reciprocalRecordList.toArray(new DynamicObject[0]));
                    reciprocalRecordList.clear();
                } catch (Exception ex) {
                    // A failed batch rolls back only itself. The error goes into the shared
                    // response and is thrown on, so this account's state is not saved as ended.
                    tx.markRollback();
                    String errorMessage = ResManager.loadKDString("往来初始化增量新增往来账出错，请联系开发排查。", "ReciprocalInitEndInitPlugin_5", "fi-gl-formplugin");
                    response.put(IS_SUCCESS, false);
                    response.put(ERROR_MESSAGE, errorMessage);
                    log.error("往来初始化增量新增往来账出错：", ex);
                    throw new KDBizException(errorMessage);
                }
            }
        }

    }

    /**
     * 反向初始化执行程序
     * orgId + bookType + accountTable + account + needEndInit + period
     *  accountTable, isendinit, modifier, modifydate, bookType, account, endinitperiod
     * @param accountBookInfo
     * @param resultList
     */
    private JSONObject handleAntiEndInit(AccountBookInfo accountBookInfo, List<Map<String, Object>> resultList) {
        // Filled only on this thread, so a plain object is enough here, unlike the synchronized
        // one in handleEndInit.
        JSONObject response = new JSONObject();

        // Validation writes its errors into response but does not stop the reversal. Only rows
        // that pass contribute master ids to the query below.
        Set<Long> accountMasterIdSet = validateAntiEndInit(accountBookInfo, resultList, response);
        //删除选中行的来往账出，删除删除选中行初始化之后产生的辅助项和辅助余额表的数据
        int i = 0;
        // The deletes, the SQL update and the final save all run inside this handle, so a failure
        // rolls them back together.
        try (TXHandle tx = TX.required()) {
            try {
                Long orgId = accountBookInfo.getOrgId();
                Long bookType = accountBookInfo.getBookTypeId();
                QFilter orgFilter = new QFilter("org", "=", orgId);
                QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);

                // 根据账簿信息查询来往科目初始化状态表数据
                List<QFilter> initQFilters = new ArrayList<>(8);
                initQFilters.add(orgFilter);
                initQFilters.add(bookTypeFilter);
                // Limits the state query to the validated master ids of this org, account table
                // and current period.
                AcccuQueryParam acccuQueryParam = new AcccuQueryParam()
                        .setOrgId(orgId)
                        .setAccountTableId(accountBookInfo.getAccountTableId())
                        .setPeriodId(accountBookInfo.getCurPeriodId())
                        // 来往科目的masterId
                        .setAccountMIdList(accountMasterIdSet);

                Set<Long> reciprocalInitStateIds = new HashSet<>(8);
                // Ids are collected first and then loaded as full objects, so that the records can
                // be changed and saved again.
                try (DataSet ids = reciprocalService.queryReciInitState(getClass().getName(),acccuQueryParam,initQFilters, "id",null)) {
                    for (Row row : ids) {
                        reciprocalInitStateIds.add(row.getLong("id"));
                    }
                }
                DynamicObject[] reciprocalInitStates =  BusinessDataServiceHelper.load("gl_reci_init_state",
                        "id, account, isendinit, modifier,modifydate,endinitperiod",
                        new QFilter[]{new QFilter("id", "in", reciprocalInitStateIds)});
                /******************删除初始化以来产生的数据*******************/
                //删除来往科目初始化状态信息时,按辅助项维度删除核算辅助表中的数据,删除往来辅助余额表的记录
                Set<Long> allMasterIdSet = new HashSet<>(8);
                // Each loaded state record gets the flag cleared, the modifier and the time set,
                // and contributes its account's master id.
                for (; i < reciprocalInitStates.length; ++i) {
                    DynamicObject reciprocalInitState = reciprocalInitStates[i];
                    reciprocalInitState.set("isendinit", Boolean.FALSE);
                    String userId = RequestContext.get().getUserId();
                    reciprocalInitState.set("modifier", Long.valueOf(userId));
                    reciprocalInitState.set("modifydate", TimeServiceHelper.now());
                    DynamicObject acct = reciprocalInitState.getDynamicObject("account");
                    allMasterIdSet.add(acct.getLong("masterid"));

                }

                // Historical version info for these master ids. It drives both the segment
                // parameters and the id list below.
                Set<AccCheckAccountInfo> accCheckAccountInfos = accountReciVersionService.queryHistorAccheckAccounts(orgId, accountBookInfo.getAccountTableId(), 0L,allMasterIdSet);
                List<AcccuSegParam>  acccuSegParams = reciprocalService.getAcccuQueryParams( accountBookInfo.getCurPeriodId(),accCheckAccountInfos);
                List<QFilter> acccuFilters = new ArrayList<>(8);
                acccuFilters.add(orgFilter);
                acccuFilters.add(bookTypeFilter);
                // 筛选状态为1和2的数据
                acccuFilters.add(new QFilter("status", "in", Arrays.asList("1","2")));
                // 筛选出来当前期间及以后的数据
                acccuFilters.add(new QFilter("period", ">=",accountBookInfo.getCurPeriodId()));
                DynamicObject beginPeriodDyn = PeriodUtil.getPeriodByPeriodId(accountBookInfo.getCurPeriodId(),"begindate");
                Date beginDate = beginPeriodDyn.getDate("begindate");
                // A balance row counts only if both its period and its booked date fall in or
                // after the current period.
                acccuFilters.add(new QFilter("bookeddate", ">=",beginDate));
                Set<Long> removeAcctMasterIds = new HashSet<>(8);
                // Collects the distinct accounts that have such rows. Those accounts are left out
                // of the deletes below.
                try (DataSet ids = reciprocalService.queryAcccuDataSet(getClass().getName(),acccuSegParams,acccuFilters, "account",null).distinct()) {
                    for (Row row : ids) {
                        removeAcctMasterIds.add(row.getLong("account"));
                    }
                }
                // 排除当前期间之后已有往来数据的科目
                allMasterIdSet.removeAll(removeAcctMasterIds);

                Date periodEndDate = PeriodService.getEndDate(accountBookInfo.getCurPeriodId());

                // Keeps versions whose half-open interval contains the current period's end date
                // and whose master id is still a candidate, then flattens them to account ids. For
                // example, a master id with two account ids in that version contributes both ids.
                List<Long> idList = accCheckAccountInfos.stream()
                        // 筛选出现期间版本内的
                        .filter(x-> periodEndDate.compareTo(x.getDateInterval().item1)>=0 && periodEndDate.compareTo(x.getDateInterval().item2)<0)
                        .filter(x-> allMasterIdSet.contains(x.getMasterId()))
                        .flatMap(x->x.getAccountIds().stream())
                        .collect(Collectors.toList());
                // When no account remains, nothing is deleted, but the state records are still
                // saved with the cleared flag.
                if (!idList.isEmpty()) {
                    // 删除来往科目初始化状态
                    List<QFilter> delFilters = new ArrayList<>(4);
                    QFilter deleteAccountFilter = new QFilter("account", "in", idList);
                    delFilters.add(orgFilter);
                    delFilters.add(bookTypeFilter);
                    delFilters.add(deleteAccountFilter);
                    // Deletes state records by the account ids of every matching version, not just
                    // the selected ids.
                    DeleteServiceHelper.delete("gl_reci_init_state", delFilters.toArray(new QFilter[0]));

                    List<QFilter> delAcccuFilters = new ArrayList<>(8);
                    delAcccuFilters.add(orgFilter);
                    delAcccuFilters.add(bookTypeFilter);
                    // A voucherid of 0 limits deletion to balance rows not tied to a voucher.
                    delAcccuFilters.add(new QFilter("voucherid", "=", 0));
                    // 删除往来余额表
                    for(Long delMasterId : allMasterIdSet){
                     // Uses the first segment that contains the master id. Deletion runs from the
                     // current period up to that segment's end period, and has no upper bound when
                     // the end period is 0.
                     Optional<AcccuSegParam> queryParamOptional=  acccuSegParams.stream().filter(x->x.getAcctMasterIds().contains(delMasterId)).findFirst();
                     // 如果一个时间轴得版本累次发生多次新增科目的操作就会查询到多条数据，一次删除即可
                     if (queryParamOptional.isPresent()){
                         AcccuSegParam acccuSegParam = queryParamOptional.get();
                         List<QFilter> qFilters = new ArrayList<>(8);
                         qFilters.addAll(delAcccuFilters);
                         qFilters.add(new QFilter("account", "=", delMasterId));
                         qFilters.add(new QFilter("period", ">=",accountBookInfo.getCurPeriodId()));
                         if (acccuSegParam.getEndPeriodId()!=0L){
                             qFilters.add(new QFilter("period", "<=",acccuSegParam.getEndPeriodId()));
                         }
                         DeleteServiceHelper.delete("gl_acccurrent", qFilters.toArray(new QFilter[0]));
                     }
                    }

                    // 清除初始化往来数据关联的往来记录
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    // Sets freciprocalrecordid to 0 on this book's initial rows for the deleted
                    // account ids, with values bound as parameters.
                    sqlBuilder.append("update t_gl_initacccurrent set freciprocalrecordid = 0 where forgid = ?", new Object[] {orgId});
                    sqlBuilder.append("  and fbooktypeid = ? ", new Object[] {bookType});
                    sqlBuilder.appendIn("  and faccountid ", idList);
                    DB.execute(DBRoute.of("gl"), sqlBuilder);
                }
                // Saves every loaded state with isendinit false, whether or not any deletes ran
                // above.
                SaveServiceHelper.save(reciprocalInitStates);

            }catch (Exception ex) {
                // Rolls back all work in this handle and rethrows it wrapped under the error code
                // reciAntiEndInit with the original message.
                tx.markRollback();
                throw new KDException(ex, new ErrorCode("reciAntiEndInit", ex.getMessage()),
                        new Object[]{""});
            }
        }
        // Success is reported only when the number of state records processed equals the number of
        // selected rows. For example, with three rows and only two state records, i is 2, so no
        // success keys are written and any validation error stays in the response.
        if(resultList.size() == i) {
            response.put(IS_SUCCESS, true);
            response.put(SUCCESS_MESSAGE,ResManager.loadKDString("反初始化成功。", "ReciprocalInitEndInitServiceImpl_1", "fi-gl-mservice"));
        }
        return response;
    }

    /**
     * 反结束初始化前校验
     *  账簿的初始化期间等于当前期间
     * @param accountBookInfo 账簿信息
     * @param selectedRows 选中行
     * @return 返回 账簿下科目Masterid集合
     */
    private Set<Long>  validateAntiEndInit(AccountBookInfo accountBookInfo,  List<Map<String, Object>> selectedRows,JSONObject response) {
        // 对选中的数据进行校验
        Set<Long> accountMasterIdSet = new HashSet<>(selectedRows.size());

        StringBuilder tipMsg = new StringBuilder();
        for(Map<String,Object> rowEntity : selectedRows) {
            // A row passes only when its period is non-zero and equals the book's current period.
            // For example, if the current period id is P and a row has period 0, that row fails
            // with the first message and its master id is not added.
            long periodId = Long.parseLong(String.valueOf(rowEntity.get("period")));
            String accountShow = String.valueOf(rowEntity.get("accountName"));
            if (periodId == 0L) {
                tipMsg.append(
                        String.format(ResManager.loadKDString("%s科目没有设置初始化期间，不能反结束初始化。\r\n", "ReciprocalInitEndInitPlugin_1",
                                "fi-gl-formplugin"), accountShow));
                continue;
            }
            if (periodId != accountBookInfo.getCurPeriodId()) {
                tipMsg.append(String.format(ResManager.loadKDString("%s科目初始化期间不是账簿当前期间，不能反结束初始化。\r\n", "ReciprocalInitEndInitPlugin_2", "fi-gl-formplugin"), accountShow));
                continue;
            }
            accountMasterIdSet.add(Long.parseLong(String.valueOf(rowEntity.get("masterId"))));

        }
        // Records the error text and still returns the ids that passed, so the caller goes on with
        // those rows.
        if(tipMsg.length() > 0){
            response.put(IS_SUCCESS, false);
            response.put(ERROR_MESSAGE, tipMsg.toString());
        }
        return accountMasterIdSet;
    }

}
