/*
 * Validates JSON payloads from the service before the app uses them: trading account state, a
 * filtered set of short-term RSI/RCI signal rows, and desktop pairing requests and sessions. Each
 * check walks one object through require, which throws one generic exception at the first failed
 * condition. money and integer enforce the numeric formats. trading and the desktop checks return
 * the object they were given, while shortSignals returns a reduced copy. fresh stands apart and
 * only judges how recent a trading snapshot is against a clock value the caller passes in.
 */
package com.zenrirex.android;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Contracts {
    /**
     * Accepts plain decimal strings only: an optional minus, 1–29 integer digits and an optional
     * 1–28 fraction digits. "12.50" and "-3" pass, while "1e3", "+5", ".5" or "5." throw before
     * BigDecimal parses them. Callers that ignore the result use it purely as a format check.
     */
    static BigDecimal money(String s) throws Exception {
        if (!s.matches("-?[0-9]{1,29}(\\.[0-9]{1,28})?"))
            throw new Exception("账户金额格式异常");
        return new BigDecimal(s);
    }

    /**
     * Checks a trading snapshot against fixed expectations and cross-field rules, and returns the
     * same object unchanged when all pass. A missing field throws JSONException from the get
     * calls, and a failed rule throws through require.
     */
    static JSONObject trading(JSONObject o) throws Exception {
        // Each flag must be a real JSON boolean, so the later getBoolean calls can't accept string
        // forms such as "true".
        for (String name : new String[]{
                "enabled", "connected", "trade_permission", "hedge_mode",
                "pnl_complete", "can_start", "stale", "loss_paused"})
            require(o.get(name) instanceof Boolean);
        // The configuration fields must match one fixed setup exactly; any other schema version,
        // exchange, instrument, margin or position mode, leverage or execution type rejects the
        // snapshot.
        require(integer(o, "schema_version") == 3
                && o.getString("opening_margin_fraction").equals("0.20")
                && o.getString("exchange").equals("OKX")
                && o.getString("instrument").equals("BTC-USDT-SWAP")
                && o.getString("margin_mode").equals("isolated")
                && o.getString("position_mode").equals("long_short_mode")
                && integer(o, "leverage") == 72
                && o.getString("execution").equals("IOC"));
        require(List.of("DISCONNECTED", "RECONCILING", "BASELINE_REQUIRED",
                "STOPPED", "RUNNING", "LOSS_PAUSED", "ERROR")
                .contains(o.getString("status")));
        require(integer(o, "revision") >= 0
                && money(o.getString("available_usdt")).signum() >= 0);
        // checked_at_ms may be null; when it is present it must be a positive integer.
        if (!o.isNull("checked_at_ms"))
            require(integer(o, "checked_at_ms") > 0);
        money(o.getString("equity_usdt"));
        // Closed PnL plus closed fees must equal closed net PnL by value, because compareTo
        // ignores scale: "1.50" plus "-0.5" matches "1.0".
        require(money(o.getString("closed_pnl"))
                .add(money(o.getString("closed_fees")))
                .compareTo(money(o.getString("closed_net_pnl"))) == 0);
        // The upper bound is Long.MAX_VALUE minus 28_800_000, so adding the offset below can't
        // overflow. The floorMod then requires dayStartMs plus 8 hours to be a whole number of
        // days: 57_600_000 gives 86_400_000, which passes.
        long dayStartMs = integer(o, "day_start_ms");
        // Day boundaries are aligned to midnight UTC+8
        require(dayStartMs > 0
                && dayStartMs < 9223372036825975807L
                && Math.floorMod(dayStartMs + 28_800_000L,
                86_400_000L) == 0);
        // A non-null midnight equity must be strictly positive, and its presence is also a
        // precondition for can_start below.
        boolean hasMidnightEquity = !o.isNull("midnight_equity");
        if (hasMidnightEquity)
            require(money(o.getString("midnight_equity")).signum() > 0);
        // An enabled snapshot must be connected, allowed to trade, in hedge mode and not
        // loss-paused.
        boolean enabled = o.getBoolean("enabled");
        if (enabled)
            require(o.getBoolean("connected")
                    && o.getBoolean("trade_permission")
                    && o.getBoolean("hedge_mode")
                    && !o.getBoolean("loss_paused"));
        // can_start also demands complete PnL, a non-stale snapshot and a null error.
        if (o.getBoolean("can_start"))
            require(hasMidnightEquity
                    && o.getBoolean("connected")
                    && o.getBoolean("trade_permission")
                    && o.getBoolean("hedge_mode")
                    && o.getBoolean("pnl_complete")
                    && !o.getBoolean("stale")
                    && o.isNull("error"));
        // There must be exactly four legs with distinct group|side keys. With two groups and two
        // sides, this means each combination appears exactly once.
        JSONArray legs = o.getJSONArray("legs");
        require(legs.length() == 4);
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < legs.length(); i++) {
            JSONObject leg = legs.getJSONObject(i);
            String group = leg.getString("timeframe_group");
            String side = leg.getString("side");
            require(List.of("SMALL", "LARGE").contains(group)
                    && List.of("long", "short").contains(side)
                    && money(leg.getString("quantity")).signum() >= 0);
            require(keys.add(group + "|" + side));
            money(leg.getString("entry_notional"));
            money(leg.getString("profit_available"));
        }
        // Only the sizes of orders and days are bounded; their entries are not inspected here.
        require(o.getJSONArray("orders").length() <= 50
                && o.getJSONArray("days").length() <= 366);
        return o;
    }

    /**
     * Requires a JSON number and converts it exactly to long through its string form: 3 and 3.0
     * yield 3, while 3.5 or a value beyond the long range throws ArithmeticException.
     */
    private static long integer(JSONObject object, String field)
            throws Exception {
        Object value = object.get(field);
        require(value instanceof Number);
        return new BigDecimal(value.toString()).longValueExact();
    }

    /**
     * A snapshot is fresh only if stale is false (a missing stale counts as stale), checked_at_ms
     * is positive, and the check falls between 1 s after and 20 s before now. For example, now
     * 100_000 and checkedAt 85_000 give an age of 15_000, so the result is true. It never throws
     * on missing fields.
     */
    static boolean fresh(JSONObject object, long now) {
        long checkedAt = object.optLong("checked_at_ms", 0);
        if (object.optBoolean("stale", true) || checkedAt <= 0)
            return false;
        long age = now - checkedAt;
        return age >= -1_000 && age <= 20_000;
    }

    /**
     * Validates the rsi_rci section and keeps only its six wanted rows. The section is re-parsed
     * from its string form, so replacing rows changes the copy and not the caller's object.
     */
    static JSONObject shortSignals(JSONObject signals) throws Exception {
        JSONObject copy = new JSONObject(
                signals.getJSONObject("rsi_rci").toString());
        require(integer(copy, "schema_version") == 8
                && copy.getString("strategy").equals("S8-4")
                && copy.getString("trading_exchange").equals("OKX")
                && copy.getString("trading_instrument").equals("BTC-USDT-SWAP")
                && copy.getString("market_type").equals("USDT_PERPETUAL"));
        JSONArray rows = copy.getJSONArray("rows");
        JSONArray selected = new JSONArray();
        String status = copy.getString("status");
        // Pending or running results carry no rows and are returned without further checks.
        if (List.of("PENDING", "RUNNING").contains(status)) {
            require(rows.length() == 0);
            return copy;
        }
        // Finished results must have 24 rows, and exactly six of them must belong to the wanted
        // coin and exchange.
        require(List.of("COMPLETE", "PARTIAL").contains(status)
                && rows.length() == 24);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("coingecko_id").equals("bitcoin")
                    && row.getString("exchange").equals("OKX"))
                selected.put(row);
        }
        require(selected.length() == 6);
        copy.put("rows", selected);
        long asOf = copy.getLong("as_of_ms");
        Set<String> intervals = new HashSet<>();
        // Each of the six rows needs a distinct interval from the fixed list, so every interval
        // appears exactly once.
        for (int i = 0; i < 6; i++) {
            JSONObject row = copy.getJSONArray("rows").getJSONObject(i);
            String interval = row.getString("interval");
            require(row.getString("coingecko_id").equals("bitcoin")
                    && row.getString("exchange").equals("OKX")
                    && row.getString("pair").equals("BTC-USDT-SWAP")
                    && List.of("3m", "5m", "15m", "30m", "1H", "2H")
                    .contains(interval)
                    && intervals.add(interval));
            require(List.of("MATCH", "NO_MATCH", "UNKNOWN")
                    .contains(row.getString("status")));
            // Only MATCH rows are checked further; NO_MATCH and UNKNOWN rows pass after the status
            // check alone.
            if (row.getString("status").equals("MATCH")) {
                JSONObject signal = row.getJSONObject("latest");
                String direction = signal.getString("direction"),
                        strength = signal.getString("strength");
                require(List.of("UP", "DOWN").contains(direction)
                        && List.of("PRIMARY", "AUXILIARY")
                        .contains(strength));
                // Gives the interval length in milliseconds. The final branch can only be 2H,
                // because the list check above leaves no other interval.
                long periodMs = interval.equals("3m") ? 180_000L
                        : interval.equals("5m") ? 300_000L
                        : interval.equals("15m") ? 900_000L
                        : interval.equals("30m") ? 1_800_000L
                        : interval.equals("1H") ? 3_600_000L
                        : 7_200_000L;
                // The signal must come from the candle just before the one containing as_of_ms and
                // must be confirmed at that candle's open. For 3m with asOf 1_000_000, currentOpen
                // is 5 × 180_000 = 900_000, so open_ms must be 720_000 and confirmed_at_ms must be
                // 900_000.
                long openMs = signal.getLong("open_ms");
                long currentOpen = asOf / periodMs * periodMs;
                require(openMs == currentOpen - periodMs
                        && signal.getLong("confirmed_at_ms") == currentOpen
                        && row.getInt("candle_count") == 760
                        && ApiClient.hash(row.getString("closed_candles_sha256"))
                        && !row.getBoolean("derived")
                        && row.getString("source_interval").equals(interval)
                        && row.getString("aggregation").equals("NATIVE"));
                // These fields must be JSON numbers, so the getDouble calls below can't read
                // numeric strings.
                for (String field : new String[]{
                        "rsi12", "rci10", "rci30", "rci50"})
                    require(signal.get(field) instanceof Number);
                double rsi = signal.getDouble("rsi12"),
                        rci10 = signal.getDouble("rci10"),
                        rci30 = signal.getDouble("rci30"),
                        rci50 = signal.getDouble("rci50");
                require(Double.isFinite(rsi) && Double.isFinite(rci10)
                        && Double.isFinite(rci30) && Double.isFinite(rci50)
                        && rsi >= 0 && rsi <= 100
                        && Math.abs(rci10) <= 100
                        && Math.abs(rci30) <= 100
                        && Math.abs(rci50) <= 100);
                // Sorting gives the lowest, middle and highest RCI. UP needs RSI above 70, a
                // spread over 4, lowest > 40, middle > 70 and highest > 80; for example, RSI 75
                // with RCI 45, 75 and 85 triggers. DOWN mirrors this with RSI below 30 and limits
                // of -80, -70 and -40.
                double[] values = {rci10, rci30, rci50};
                Arrays.sort(values);
                boolean upper = direction.equals("UP");
                boolean trigger = values[2] - values[0] > 4
                        && (upper
                        ? rsi > 70 && values[0] > 40 && values[1] > 70
                        && values[2] > 80
                        : rsi < 30 && values[0] < -80 && values[1] < -70
                        && values[2] < -40);
                require(trigger);
                // The strength must agree with the RCI order. For UP, primary means rci10 > rci50
                // > rci30 (such as 85, 75, 45) and auxiliary means rci10 > rci30 > rci50. DOWN
                // reverses both orders.
                boolean primary = upper
                        ? rci10 > rci50 && rci50 > rci30
                        : rci30 > rci50 && rci50 > rci10;
                boolean auxiliary = upper
                        ? rci10 > rci30 && rci30 > rci50
                        : rci50 > rci30 && rci30 > rci10;
                require(strength.equals("PRIMARY") ? primary : auxiliary);
            }
        }
        return copy;
    }

    /**
     * Every failed check throws the same user-facing message, so callers cannot tell which rule
     * failed.
     */
    private static void require(boolean condition) throws Exception {
        if (!condition)
            throw new Exception("服务数据未通过核验，请稍后刷新");
    }

    /**
     * Requires exactly 32 lowercase hex characters.
     */
    private static boolean desktopID(String value) {
        return value.matches("[a-f0-9]{32}");
    }

    /**
     * Holds the checks shared by request, session and binding entries. Each needs the owner
     * account, a non-empty agent of at most 120 characters with no control characters, an ip made
     * only of hex digits, colons and dots, and a finite positive created_at.
     */
    private static void desktopMetadata(JSONObject value) throws Exception {
        require(value.getString("account").equals("owner")
                && !value.getString("agent").isEmpty()
                && value.getString("agent").length() <= 120
                && !value.getString("agent").matches("(?s).*[\\p{Cntrl}].*")
                && value.getString("ip").matches("[0-9a-fA-F:.]{2,45}"));
        double createdAt = value.getDouble("created_at");
        require(Double.isFinite(createdAt) && createdAt > 0);
    }

    /**
     * A pending request needs an eight-digit code, an expires_at that is after created_at by at
     * most 181, and remaining_seconds between 0 and 180 inclusive.
     */
    static JSONObject desktopRequest(JSONObject value) throws Exception {
        desktopMetadata(value);
        double createdAt = value.getDouble("created_at");
        double expiresAt = value.getDouble("expires_at");
        require(desktopID(value.getString("request_id"))
                && value.getString("code").matches("[0-9]{8}")
                && value.getString("status").equals("PENDING")
                && Double.isFinite(expiresAt)
                && expiresAt > createdAt
                && expiresAt - createdAt <= 181
                && integer(value, "remaining_seconds") >= 0
                && integer(value, "remaining_seconds") <= 180);
        return value;
    }

    /**
     * Limits the lists to 16 sessions and 32 bindings, checks each entry, and returns the object
     * unchanged.
     */
    static JSONObject desktopSessions(JSONObject value) throws Exception {
        require(value.getString("scope").equals("research_read_only")
                && value.getString("account").equals("owner"));
        JSONArray sessions = value.getJSONArray("sessions");
        JSONArray bindings = value.getJSONArray("bindings");
        require(sessions.length() <= 16 && bindings.length() <= 32);
        Set<String> sessionIDs = new HashSet<>();
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject item = sessions.getJSONObject(i);
            desktopMetadata(item);
            double createdAt = item.getDouble("created_at");
            double expiresAt = item.getDouble("expires_at");
            double lastSeen = item.getDouble("last_seen");
            // Session IDs must be unique, created_at ≤ last_seen < expires_at must hold, and the
            // lifetime may be at most 3601. For example, created 1000, expires 4600 and last seen
            // 2000 passes.
            require(desktopID(item.getString("session_id"))
                    && desktopID(item.getString("binding_id"))
                    && sessionIDs.add(item.getString("session_id"))
                    && Double.isFinite(expiresAt)
                    && Double.isFinite(lastSeen)
                    && expiresAt > createdAt
                    && expiresAt - createdAt <= 3601
                    && lastSeen >= createdAt
                    && lastSeen < expiresAt);
        }
        // Binding IDs must be unique within the bindings list.
        Set<String> bindingIDs = new HashSet<>();
        for (int i = 0; i < bindings.length(); i++) {
            JSONObject item = bindings.getJSONObject(i);
            desktopMetadata(item);
            require(desktopID(item.getString("binding_id"))
                    && bindingIDs.add(item.getString("binding_id")));
        }
        return value;
    }
}
