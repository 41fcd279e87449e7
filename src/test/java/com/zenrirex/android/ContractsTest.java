/*
 * Checks the validators in Contracts against hand-built JSON values: money strings, trading
 * snapshots, the freshness window, the short signal view and the desktop pairing replies. Each
 * group has a builder that yields a value which passes. The refused helper applies one change at a
 * time to a fresh copy from that builder and expects the validator to throw. Where a validator
 * accepts its input, assertSame shows that it returns the same object it was given.
 */
package com.zenrirex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
    /**
     * A 32-character lower-case hex id, used for request, session and binding ids alike.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";
    /**
     * The six intervals each coin and exchange pair covers, in the order the signal rows are
     * built.
     */
    private static final String[] INTERVALS = {"3m", "5m", "15m", "30m", "1H", "2H"};

    /**
     * These three interfaces let refused take a validator, a builder and edits as lambdas or
     * method references, even though they throw checked exceptions.
     */
    private interface Check {
        JSONObject apply(JSONObject value) throws Exception;
    }

    private interface Valid {
        JSONObject make() throws Exception;
    }

    private interface Change {
        void apply(JSONObject value) throws JSONException;
    }

    /** Each change, made to a fresh valid value, must make the check throw. */
    private static void refused(Check check, Valid valid, Change... changes) throws Exception {
        // Each change gets its own fresh value, so changes never pile up; the index in the message
        // names the change that was not refused.
        for (int i = 0; i < changes.length; i++) {
            JSONObject value = valid.make();
            changes[i].apply(value);
            assertThrows("change " + i, Exception.class, () -> check.apply(value));
        }
    }

    private static JSONObject trading() throws Exception {
        // Four legs, one for each of SMALL and LARGE with long and short; removing a leg or giving
        // a group two longs is refused below.
        JSONArray legs = new JSONArray();
        for (String group : new String[]{"SMALL", "LARGE"})
            for (String side : new String[]{"long", "short"})
                legs.put(new JSONObject().put("timeframe_group", group).put("side", side)
                        .put("quantity", "0.5").put("entry_notional", "-1.25").put("profit_available", "0"));
        // The figures agree with each other: closed_pnl 1.50 plus closed_fees -0.5 gives
        // closed_net_pnl 1.0. Negative or zero money, such as equity -3 and available 0, is
        // allowed.
        return new JSONObject().put("enabled", true).put("connected", true).put("trade_permission", true)
                .put("hedge_mode", true).put("pnl_complete", true).put("can_start", true).put("stale", false)
                .put("loss_paused", false).put("schema_version", 3).put("opening_margin_fraction", "0.20")
                .put("exchange", "OKX").put("instrument", "BTC-USDT-SWAP").put("margin_mode", "isolated")
                .put("position_mode", "long_short_mode").put("leverage", 72).put("execution", "IOC")
                .put("status", "RUNNING").put("revision", 0).put("available_usdt", "0").put("checked_at_ms", 5)
                .put("equity_usdt", "-3").put("closed_pnl", "1.50").put("closed_fees", "-0.5")
                .put("closed_net_pnl", "1.0").put("day_start_ms", 57_600_000L).put("midnight_equity", "12.50")
                .put("error", JSONObject.NULL).put("legs", legs).put("orders", new JSONArray())
                .put("days", new JSONArray());
    }

    @Test
    public void moneyTakesPlainDecimalsOnly() throws Exception {
        // Scale is kept: the result equals BigDecimal "12.50", which BigDecimal.equals would not
        // match against 12.5.
        assertEquals(new BigDecimal("12.50"), Contracts.money("12.50"));
        assertEquals(new BigDecimal("-3"), Contracts.money("-3"));
        // Refused in order: an exponent, a leading plus, no digit before or after the point,
        // empty, 30 integer digits, and 30 digits with 29 after the point.
        for (String bad : new String[]{"1e3", "+5", ".5", "5.", "", "1".repeat(30), "1." + "0".repeat(29)})
            assertThrows(bad, Exception.class, () -> Contracts.money(bad));
    }

    @Test
    public void tradingAcceptsAConsistentSnapshot() throws Exception {
        JSONObject snapshot = trading();
        // assertSame shows that the validator returns its argument rather than a copy.
        assertSame(snapshot, Contracts.trading(snapshot));
        // Without can_start and enabled, the trading preconditions need not hold.
        Contracts.trading(trading().put("can_start", false).put("enabled", false).put("connected", false)
                .put("midnight_equity", JSONObject.NULL).put("stale", true).put("checked_at_ms", JSONObject.NULL));
    }

    @Test
    public void tradingRefusesBrokenCrossFieldRules() throws Exception {
        // Refused: a string where a boolean belongs, zero check time, net 1.01 where 1.50 - 0.5 =
        // 1.00, day start one ms off, and no midnight equity. With only enabled still true, a
        // disconnected or loss-paused state is refused; with only can_start still true, incomplete
        // pnl, staleness or an error is refused.
        refused(Contracts::trading, ContractsTest::trading,
                o -> o.put("enabled", "true"),
                o -> o.put("checked_at_ms", 0),
                o -> o.put("closed_net_pnl", "1.01"),
                o -> o.put("day_start_ms", 57_600_001L),
                o -> o.put("midnight_equity", JSONObject.NULL),
                o -> o.put("can_start", false).put("connected", false),
                o -> o.put("can_start", false).put("loss_paused", true),
                o -> o.put("enabled", false).put("pnl_complete", false),
                o -> o.put("enabled", false).put("stale", true),
                o -> o.put("enabled", false).put("error", "down"),
                o -> o.getJSONArray("legs").remove(3),
                o -> o.getJSONArray("legs").getJSONObject(3).put("side", "long"));
    }

    @Test
    public void freshWindowIsOneSecondAheadToTwentySecondsBehind() throws Exception {
        JSONObject snapshot = new JSONObject();
        snapshot.put("stale", false).put("checked_at_ms", 100_000L);
        // The window is inclusive. With the check at 100,000 ms, a clock of 120,000 (20 s later)
        // or 99,000 (1 s earlier) passes; one ms beyond either end fails.
        assertTrue(Contracts.fresh(snapshot, 120_000));
        assertTrue(Contracts.fresh(snapshot, 99_000));
        assertFalse(Contracts.fresh(snapshot, 120_001));
        assertFalse(Contracts.fresh(snapshot, 98_999));
        // Without the stale field the snapshot is not fresh, even at its own check time.
        snapshot.remove("stale");
        assertFalse(Contracts.fresh(snapshot, 100_000));
    }

    private static JSONObject signals(String status) throws Exception {
        // This builds 24 rows, ordered by coin, then exchange, then interval. Ethereum fills rows
        // 0–11 and bitcoin rows 12–23. Within bitcoin the first exchange fills 12–17 and the
        // second 18–23, so row 18 is bitcoin, second exchange, 3m.
        JSONArray rows = new JSONArray();
        for (String coin : new String[]{"ethereum", "bitcoin"})
            for (String exchange : new String[]{"BINANCE", "OKX"})
                for (String interval : INTERVALS)
                    rows.put(new JSONObject().put("coingecko_id", coin).put("exchange", exchange)
                            .put("pair", "BTC-USDT-SWAP").put("interval", interval).put("status", "NO_MATCH"));
        // open_ms and confirmed_at_ms are 180,000 ms apart, one 3m candle, and both fall before
        // as_of_ms 1,000,000.
        JSONObject latest = new JSONObject().put("direction", "UP").put("strength", "PRIMARY")
                .put("open_ms", 720_000L).put("confirmed_at_ms", 900_000L)
                .put("rsi12", 75).put("rci10", 85).put("rci30", 45).put("rci50", 75);
        // Row 18 becomes the only MATCH and carries the extra fields a match needs; 760 candles
        // pass, while 759 is refused below.
        rows.getJSONObject(18).put("status", "MATCH").put("latest", latest).put("candle_count", 760)
                .put("closed_candles_sha256", ScriptedService.HEX).put("derived", false)
                .put("source_interval", "3m").put("aggregation", "NATIVE");
        return new JSONObject().put("rsi_rci", new JSONObject().put("schema_version", 8).put("strategy", "S8-4")
                .put("trading_exchange", "OKX").put("trading_instrument", "BTC-USDT-SWAP")
                .put("market_type", "USDT_PERPETUAL").put("status", status).put("as_of_ms", 1_000_000L)
                .put("rows", rows));
    }

    /**
     * Returns row 18, the MATCH row, so tests can edit its fields.
     */
    private static JSONObject match(JSONObject signals) throws JSONException {
        return signals.getJSONObject("rsi_rci").getJSONArray("rows").getJSONObject(18);
    }

    @Test
    public void shortSignalsKeepTheSixBitcoinRows() throws Exception {
        JSONObject signals = signals("COMPLETE");
        // The short view keeps six bitcoin rows, all from the exchange asserted below, one for
        // each interval.
        JSONArray rows = Contracts.shortSignals(signals).getJSONArray("rows");
        assertEquals(6, rows.length());
        for (int i = 0; i < 6; i++) {
            assertEquals("bitcoin", rows.getJSONObject(i).getString("coingecko_id"));
            assertEquals("OKX", rows.getJSONObject(i).getString("exchange"));
        }
        // The input still holds 24 rows, so shortSignals builds its result without trimming the
        // object it was given.
        assertEquals(24, signals.getJSONObject("rsi_rci").getJSONArray("rows").length());
        JSONObject pending = signals("RUNNING");
        // A RUNNING value with no rows is accepted, and its status passes through.
        pending.getJSONObject("rsi_rci").put("rows", new JSONArray());
        assertEquals("RUNNING", Contracts.shortSignals(pending).getString("status"));
        JSONObject down = signals("PARTIAL");
        // A DOWN match with mirrored values is accepted under PARTIAL. It is accepted again as
        // AUXILIARY once rci30 and rci50 are swapped, from -45 and -75 to -75 and -45.
        match(down).getJSONObject("latest").put("direction", "DOWN").put("rsi12", 25)
                .put("rci10", -85).put("rci30", -45).put("rci50", -75);
        Contracts.shortSignals(down);
        match(down).getJSONObject("latest").put("strength", "AUXILIARY").put("rci30", -75).put("rci50", -45);
        Contracts.shortSignals(down);
    }

    @Test
    public void shortSignalsRefuseRowsThatBreakTheRules() throws Exception {
        // Refused: PENDING and FAILED statuses, and row 6 renamed to bitcoin or row 19 moved to
        // 3m, either of which repeats row 18's coin, exchange and interval. Also refused:
        // AUXILIARY with the PRIMARY figures, rsi12 70, rci30 40, rci10 as a string, an open or
        // confirmation time that breaks the 180,000 ms gap, and 759 candles.
        refused(Contracts::shortSignals, () -> signals("COMPLETE"),
                o -> o.getJSONObject("rsi_rci").put("status", "PENDING"),
                o -> o.getJSONObject("rsi_rci").put("status", "FAILED"),
                o -> o.getJSONObject("rsi_rci").getJSONArray("rows").getJSONObject(6).put("coingecko_id", "bitcoin"),
                o -> o.getJSONObject("rsi_rci").getJSONArray("rows").getJSONObject(19).put("interval", "3m"),
                o -> match(o).getJSONObject("latest").put("strength", "AUXILIARY"),
                o -> match(o).getJSONObject("latest").put("rsi12", 70),
                o -> match(o).getJSONObject("latest").put("rci30", 40),
                o -> match(o).getJSONObject("latest").put("rci10", "85"),
                o -> match(o).getJSONObject("latest").put("open_ms", 540_000L),
                o -> match(o).getJSONObject("latest").put("confirmed_at_ms", 1_080_000L),
                o -> match(o).put("candle_count", 759));
    }

    /**
     * Fields shared by requests, sessions and bindings. created_at goes in as a double and is
     * still accepted, while expires_at 1181.5 is refused below.
     */
    private static JSONObject desktop(JSONObject value, double createdAt) throws JSONException {
        return value.put("account", "owner").put("agent", "Firefox on Linux").put("ip", "::1")
                .put("created_at", createdAt);
    }

    private static JSONObject request() throws Exception {
        // The request expires 181 s after creation with 180 s remaining; remaining 181 is refused,
        // as is a seven-digit code.
        return desktop(new JSONObject(), 1000).put("request_id", ID).put("code", "01234567")
                .put("status", "PENDING").put("expires_at", 1181).put("remaining_seconds", 180);
    }

    private static JSONObject sessions() throws Exception {
        // The session expires 3,601 s after creation and was last seen at creation; the binding,
        // created earlier at 900, uses the same id.
        JSONObject session = desktop(new JSONObject(), 1000).put("session_id", ID).put("binding_id", ID)
                .put("expires_at", 4601).put("last_seen", 1000);
        return new JSONObject().put("scope", "research_read_only").put("account", "owner")
                .put("sessions", new JSONArray().put(session))
                .put("bindings", new JSONArray().put(desktop(new JSONObject(), 900).put("binding_id", ID)));
    }

    @Test
    public void desktopPairingChecksItsBoundsAndIds() throws Exception {
        JSONObject request = request(), sessions = sessions();
        assertSame(request, Contracts.desktopRequest(request));
        assertSame(sessions, Contracts.desktopSessions(sessions));
        refused(Contracts::desktopRequest, ContractsTest::request,
                o -> o.put("expires_at", 1181.5),
                o -> o.put("remaining_seconds", 181),
                o -> o.put("code", "1234567"),
                o -> o.put("agent", "Firefox\n"));
        // Refused: a duplicated session or binding, expiry moved one second to 4,602, last_seen
        // equal to the expiry, and last_seen before created_at.
        refused(Contracts::desktopSessions, ContractsTest::sessions,
                o -> o.getJSONArray("sessions").put(o.getJSONArray("sessions").getJSONObject(0)),
                o -> o.getJSONArray("bindings").put(o.getJSONArray("bindings").getJSONObject(0)),
                o -> o.getJSONArray("sessions").getJSONObject(0).put("expires_at", 4602),
                o -> o.getJSONArray("sessions").getJSONObject(0).put("last_seen", 4601),
                o -> o.getJSONArray("sessions").getJSONObject(0).put("last_seen", 999));
    }
}
