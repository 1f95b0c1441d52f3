/*
 * Exercises ReciprocalInitEndInitServiceImpl against the database route gl, which is reloaded from
 * example/data.sql before every test so that changes never carry over. Each test edits rows with
 * plain SQL, calls the listing, end or reverse operation with the book JSON, then checks the reply
 * and counts table rows. Replies are JSON arrays with one element per book, which call unwraps,
 * while list indexes the listing by account.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the three jobs on the example's rows (example/data.sql) in an in-memory H2 database. */
class ReciprocalInitEndInitServiceImplTest {

    /**
     * One book, id 10 with account table 1, given as strings inside an array.
     */
    private static final String BOOK = "[{\"bookId\":\"10\",\"accountTable\":\"1\"}]";

    private final ReciprocalInitEndInitService service = new ReciprocalInitEndInitServiceImpl();

    @BeforeEach
    void loadExampleRows() {
        // Later tests expect this user as the modifier of the state rows they change.
        RequestContext.get().setUserId("7");
        sql("runscript from 'example/data.sql'");
    }

    @Test
    void listsAccountsToEndInitAndEnded() {
        // Gives account 200 an unended state at 202601, so 200 is listed with that period while
        // 100 is listed at 202602.
        sql("insert into t_gl_reci_init_state values (1, 1, 1, 1, 200, 202601, false, 0, null)");
        Map<Long, JSONObject> toEnd = list(true);
        assertEquals(2, toEnd.size());
        // Exact match on every field of 100's row, including the org and period names.
        assertEquals(JSON.parseObject("{'account':100,'accountName':'1122.Receivables','masterId':100,'period':202602,'periodName':"
                + "'2026-02','orgName':'Head office','orgNumber':'ORG01','orgId':'1'}"), toEnd.get(100L));
        assertEquals("2026-01", toEnd.get(200L).getString("periodName"));

        // Once every state is ended, 100 is the only account still to end, and 200 moves to the
        // ended list with its period 202601.
        sql("update t_gl_reci_init_state set fisendinit = true");
        assertEquals(Collections.singleton(100L), list(true).keySet());
        Map<Long, JSONObject> ended = list(false);
        assertEquals(Collections.singleton(200L), ended.keySet());
        assertEquals(202601L, ended.get(200L).getLongValue("period"));

        // A request without bookId is expected to fail with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> service.getAcctCurrentData("{\"accountTable\":\"1\",\"needEndInit\":\"true\"}"));
    }

    @Test
    void endsInitOfBook() throws InterruptedException {
        JSONObject result = call(service.initCurrentBalance(BOOK));
        assertTrue(result.getBooleanValue("isSuccess"), result.toJSONString());
        // each init row is linked to a record of its master with its amount and date
        assertEquals(3L, count("t_gl_initacccurrent i join t_gl_acccurrent a on a.fid = i.freciprocalrecordid"
                + " and a.faccountid = i.faccountid and a.famount = i.famount and a.fbookeddate = i.fbizdate"
                + " and a.fperiodid = 202602 and a.fstatus = '1' and a.fvoucherid = 0"));
        // Besides the three init-based records, one voucher line of 200 becomes a record with
        // amount -40, which makes four in all.
        assertEquals(1L, count("t_gl_acccurrent where fvoucherid = 1 and faccountid = 200 and famount = -40"));
        assertEquals(4L, count("t_gl_acccurrent"));
        // Both accounts' states end at 202602 and carry user 7 and a modify date.
        assertEquals(2L, count("t_gl_reci_init_state where fisendinit and fendinitperiodid = 202602"
                + " and faccounttableid = 1 and fmodifierid = 7 and fmodifydate is not null"));
        // the open amounts are recalculated on the thread pool
        String openAmounts = "t_gl_unacccurrent where faccountid = 100 and famount = 500 or faccountid = 200 and famount = -190";
        // Polls up to 50 times at 100 ms, about five seconds, for the asynchronous recalculation;
        // the condition reads as two alternatives because and binds tighter than or.
        for (int i = 0; i < 50 && count(openAmounts) < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2L, count(openAmounts));
    }

    @Test
    void endInitRefusesRowsThatFailChecks() {
        // A beginning balance of 999 for 100 fails the balance check against its init amounts of
        // 500.
        sql("update t_gl_balance set fbeginbalance = 999 where faccountid = 100");
        // A state at 202601, which is not the current period, fails a second check for 200.
        sql("insert into t_gl_reci_init_state values (1, 1, 1, 1, 200, 202601, false, 0, null)");
        JSONObject result = call(service.initCurrentBalance(BOOK));
        assertFalse(result.getBooleanValue("isSuccess"));
        String message = result.getString("errorMessage");
        assertTrue(message.contains("1122Receivables科目期初余额999.00与往来初始化金额500.00不一致，不能结束初始化。\r\n"), message);
        assertTrue(message.contains("2202Payables科目初始化期间不是账簿当前期间，不能结束初始化。\r\n"), message);
        // Both failures leave no records and no ended state for either account.
        assertEquals(0L, count("t_gl_acccurrent"));
        assertEquals(0L, count("t_gl_reci_init_state where fisendinit"));
    }

    @Test
    void failedRowKeepsBookFailed() {
        // the ledger has not ended init, so no checks run; 200's version begins after its period
        sql("update t_gl_accountbook set fisendinit = false");
        sql("update t_bd_accountview set fstartdate = '2026-02-01' where fid = 200");
        sql("insert into t_gl_reci_init_state values (1, 1, 1, 1, 200, 202601, false, 0, null)");
        JSONObject result = call(service.initCurrentBalance(BOOK));
        assertFalse(result.getBooleanValue("isSuccess"));
        assertTrue(result.getString("errorMessage").contains("科目编码：2202的版本信息与结束期间不符。"), result.toJSONString());
        // Unlike the refused case above, 100 still ends even though the book reports failure.
        assertEquals(1L, count("t_gl_reci_init_state where fisendinit and faccountid = 100"));
    }

    @Test
    void reversesEndInitOfBook() {
        call(service.initCurrentBalance(BOOK));
        JSONObject result = call(service.unInitCurrentBalance(BOOK));
        assertTrue(result.getBooleanValue("isSuccess"), result.toJSONString());
        // 100 has no business of its own: its state, init records and links are gone
        assertEquals(0L, count("t_gl_reci_init_state where faccountid = 100"));
        assertEquals(0L, count("t_gl_acccurrent where faccountid = 100"));
        assertEquals(0L, count("t_gl_initacccurrent where freciprocalrecordid <> 0 and faccountid = 100"));
        // 200 has a record booked in the current period: it keeps its records, its state turns not ended
        assertEquals(1L, count("t_gl_reci_init_state where faccountid = 200 and not fisendinit and fmodifierid = 7"));
        // 200 keeps both its init-based record and its voucher record.
        assertEquals(2L, count("t_gl_acccurrent where faccountid = 200"));
        assertEquals(1L, count("t_gl_initacccurrent where freciprocalrecordid <> 0"));
        assertEquals(2, list(true).size());

        // Ending again rebuilds 100's two records next to the two that 200 kept, giving four, so
        // 200's records are not duplicated.
        assertTrue(call(service.initCurrentBalance(BOOK)).getBooleanValue("isSuccess"));
        assertEquals(4L, count("t_gl_acccurrent"));
        assertEquals(2L, count("t_gl_reci_init_state where fisendinit"));
    }

    @Test
    void reverseRefusesRowOutsideCurrentPeriod() {
        // An ended state for 100 at 202601, outside the current period, blocks the reversal.
        sql("insert into t_gl_reci_init_state values (1, 1, 1, 1, 100, 202601, true, 0, null)");
        JSONObject result = call(service.unInitCurrentBalance(BOOK));
        assertFalse(result.getBooleanValue("isSuccess"));
        // The whole message equals this one line, so 100 is the only account refused.
        assertEquals("1122.Receivables科目初始化期间不是账簿当前期间，不能反结束初始化。\r\n", result.getString("errorMessage"));
        assertEquals(1L, count("t_gl_reci_init_state where fisendinit and fendinitperiodid = 202601"));
    }

    private Map<Long, JSONObject> list(boolean needEndInit) {
        Map<Long, JSONObject> accounts = new HashMap<>();
        // needEndInit is sent as the string true or false; rows are keyed by account, so a later
        // row with the same account replaces an earlier one.
        JSONArray rows = JSON.parseArray(service.getAcctCurrentData(
                "{\"bookId\":\"10\",\"accountTable\":\"1\",\"needEndInit\":\"" + needEndInit + "\"}"));
        rows.forEach(row -> accounts.put(((JSONObject) row).getLong("account"), (JSONObject) row));
        return accounts;
    }

    /** The response of the one book. */
    private static JSONObject call(String response) {
        JSONArray books = JSON.parseArray(response);
        assertEquals(1, books.size(), response);
        return books.getJSONObject(0);
    }

    private static void sql(String sql) {
        DB.execute(DBRoute.of("gl"), new SqlBuilder().append(sql));
    }

    private static long count(String from) {
        // from is appended after FROM, so it may include a where clause; count(*) arrives as a
        // Number and is read as a long.
        return ((Number) DB.query("select count(*) n from " + from, Collections.emptyList()).get(0).get("n")).longValue();
    }
}
