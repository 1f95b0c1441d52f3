/*
 * Creates gl_acccurrent records for a reciprocal account from two sources: its init rows in
 * gl_initacccurrent and its voucher lines in gl_voucher. Each init row is tied to its record
 * through reciprocalrecordid, where 0 means not yet tied; buildReciprocalRecordFromInit sets the
 * tie, and handleRecordUpdateByInit follows it to copy amount and date. Records built from
 * vouchers carry the line id in voucherid, which keeps batchSaveReciprocalRecordsEndInitNew from
 * recording the same line twice.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * @Description 来往科目初始化生成往来账
 */
public class ReciprocalInitUtils {

    private static final int BATCH_SIZE = 1000;
    private static final String INIT_ENTITY = "gl_initacccurrent";
    private static final String RECORD_ID = "reciprocalrecordid";

    /**
     * 取一批未关联往来账的初始化数据生成往来账，回写关联并保存初始化数据，返回待保存的往来账；全部关联后返回空列表
     */
    public static List<DynamicObject> buildReciprocalRecordFromInit(DynamicObject account, AccountBookInfo accountBookInfo, QFilter orgFilter,
                                                                    QFilter bookTypeFilter, Long acctTblId, DynamicObject period) {
        // Init rows are looked up by version id, while the records built from them are keyed by
        // master id.
        DynamicObject[] initRows = BusinessDataServiceHelper.load(INIT_ENTITY, "id,bizdate,amount," + RECORD_ID, new QFilter[]{orgFilter,
                bookTypeFilter, new QFilter("account", "=", account.getLong("id")), new QFilter(RECORD_ID, "=", 0L)});
        // Handles at most 1000 rows per call: with 2500 untied rows, successive calls return 1000,
        // 1000 and 500 records, then an empty list.
        DynamicObject[] batch = Arrays.copyOf(initRows, Math.min(initRows.length, BATCH_SIZE));
        List<DynamicObject> records = new ArrayList<>(batch.length);
        for (DynamicObject initRow : batch) {
            DynamicObject record = newRecord(accountBookInfo, account.getLong("masterid"), period.getLong("id"),
                    initRow.getDate("bizdate"), initRow.getBigDecimal("amount"), 0L);
            // Ties the row before it is saved, so the next call's reciprocalrecordid = 0 filter
            // skips it.
            initRow.set(RECORD_ID, record.getLong("id"));
            records.add(record);
        }
        // Only the init rows are saved here; the caller must save the returned records, which the
        // saved rows already point at.
        SaveServiceHelper.save(batch);
        return records;
    }

    /** 已关联初始化数据的往来账按初始化数据更新金额和日期 */
    public static void handleRecordUpdateByInit(AccountBookInfo accountBookInfo, DynamicObject account, DynamicObject reciprocalInitState,
                                                DynamicObject period) {
        Map<Long, DynamicObject> initRowByRecordId = new HashMap<>(8);
        // Maps each tie id to its init row; if two rows share a tie, the later one wins.
        for (DynamicObject initRow : BusinessDataServiceHelper.load(INIT_ENTITY, "bizdate,amount," + RECORD_ID, new QFilter[]{
                new QFilter("org", "=", accountBookInfo.getOrgId()), new QFilter("booktype", "=", accountBookInfo.getBookTypeId()),
                new QFilter("account", "=", account.getLong("id")), new QFilter(RECORD_ID, ">", 0L)})) {
            initRowByRecordId.put(initRow.getLong(RECORD_ID), initRow);
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("gl_acccurrent", "amount,bookeddate",
                new QFilter[]{new QFilter("id", "in", initRowByRecordId.keySet())});
        // Loops over the records actually found, so a tie with no record is passed over and every
        // map lookup finds a row.
        for (DynamicObject record : records) {
            DynamicObject initRow = initRowByRecordId.get(record.getLong("id"));
            record.set("amount", initRow.getBigDecimal("amount"));
            record.set("bookeddate", initRow.getDate("bizdate"));
        }
        SaveServiceHelper.save(records);
    }

    /** 来往核算区间内的科目版本，结束初始化期间起在区间内记账且未生成往来账的凭证分录，生成往来账 */
    public static void batchSaveReciprocalRecordsEndInitNew(AccountBookInfo accountBookInfo, long endInitPeriodId,
                                                            AccCheckAccountInfo accCheckAccountInfo, DynamicObject reciprocalInitState) {
        QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
        QFilter bookTypeFilter = new QFilter("booktype", "=", accountBookInfo.getBookTypeId());
        Tuple<Date, Date> interval = accCheckAccountInfo.getDateInterval();
        // Lines of any version in the interval, in the end-init period or later, and booked within
        // [start, end).
        DynamicObject[] voucherLines = BusinessDataServiceHelper.load("gl_voucher", "id,period,bookeddate,amount", new QFilter[]{
                orgFilter, bookTypeFilter, new QFilter("account", "in", accCheckAccountInfo.getAccountIds()),
                new QFilter("period", ">=", endInitPeriodId), new QFilter("bookeddate", ">=", interval.item1),
                new QFilter("bookeddate", "<", interval.item2)});
        // Voucher ids already recorded for this master; init-based records have voucherid 0 and
        // fall outside the > 0 filter.
        Set<Long> recordedVoucherIds = new HashSet<>(8);
        try (DataSet records = QueryServiceHelper.queryDataSet(ReciprocalInitUtils.class.getName(), "gl_acccurrent", "voucherid",
                new QFilter[]{orgFilter, bookTypeFilter, new QFilter("account", "=", accCheckAccountInfo.getMasterId()),
                        new QFilter("voucherid", ">", 0L)}, null)) {
            for (Row row : records) {
                recordedVoucherIds.add(row.getLong("voucherid"));
            }
        }
        // Saves only lines not yet recorded, so a second run over the same interval adds nothing
        // new; each record takes its line's period and date.
        SaveServiceHelper.save(Arrays.stream(voucherLines).filter(line -> !recordedVoucherIds.contains(line.getLong("id")))
                .map(line -> newRecord(accountBookInfo, accCheckAccountInfo.getMasterId(), line.getLong("period"),
                        line.getDate("bookeddate"), line.getBigDecimal("amount"), line.getLong("id")))
                .toArray(DynamicObject[]::new));
    }

    private static DynamicObject newRecord(AccountBookInfo accountBookInfo, long masterId, long periodId, Date bookedDate,
                                           BigDecimal amount, long voucherId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
        record.set("org", accountBookInfo.getOrgId());
        record.set("booktype", accountBookInfo.getBookTypeId());
        record.set("account", masterId);
        record.set("period", periodId);
        record.set("bookeddate", bookedDate);
        record.set("amount", amount);
        // Status 1 is one of the two statuses UnAcccurrentUpdateUtil counts as open, so each new
        // record adds to the open balance.
        record.set("status", "1");
        // 0 for records built from init rows; the voucher line id otherwise.
        record.set("voucherid", voucherId);
        return record;
    }
}
