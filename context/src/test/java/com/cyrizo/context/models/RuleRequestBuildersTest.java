/*
 * Checks the text and JSON built for server rules: single predicates, nested predicate queries,
 * and the request body RuleBuilder makes from a query plus an optional schedule. Predicates render
 * as a function name with the plugin parameter and value. Any plugin data a predicate carries,
 * such as the encoded area from withinRange, moves up into the query that contains it and then
 * into the body's pluginData object. RuleScheduler turns Calendar times into start and end entries
 * in whole seconds, each with a repeat object.
 */
package com.cyrizo.context.models;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.cyrizo.context.utils.RuleBuilder;
import com.cyrizo.context.utils.RuleScheduler;
import com.cyrizo.context.utils.RuleScheduler.RepeatSchedule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RuleRequestBuildersTest {

    @Test
    public void predicatesSpellTheirConditions() {
        // Each predicate renders as name(parameter,value); string values get single quotes, and
        // the "Fold" names are the ignore-case versions.
        assertArrayEquals(new String[]{"gr(p,1)", "greq(p,2)", "ls(p,3)", "lseq(p,4)", "eq(p,5)", "neq(p,6)",
                        "boolEq(p,true)", "boolNeq(p,false)", "stringEq(p,'a')", "stringFoldEq(p,'b')",
                        "stringNeq(p,'c')", "stringFoldNeq(p,'d')", "stringContains(p,'e')", "stringFoldContains(p,'f')"},
                new String[]{RulePredicate.greaterThan("p", 1).getString(), RulePredicate.greaterThanOrEqual("p", 2).getString(),
                        RulePredicate.lessThan("p", 3).getString(), RulePredicate.lessThanOrEqual("p", 4).getString(),
                        RulePredicate.equals("p", 5).getString(), RulePredicate.notEquals("p", 6).getString(),
                        RulePredicate.equals("p", true).getString(), RulePredicate.notEquals("p", false).getString(),
                        RulePredicate.equals("p", "a").getString(), RulePredicate.equalsIgnoreCase("p", "b").getString(),
                        RulePredicate.notEquals("p", "c").getString(), RulePredicate.notEqualsIgnoreCase("p", "d").getString(),
                        RulePredicate.contains("p", "e").getString(), RulePredicate.containsIgnoreCase("p", "f").getString()});

        // The four-part plugin (system) gets ".query." before its last part, then the predicate name.
        assertEquals("ls(ctx.cyrizo.battery.query.current.low,20)",
                RulePredicate.lessThan("low", 20, "ctx.cyrizo.battery.current").getString());
        // Same rewrite on another plugin: "ctx.cyrizo.carrier.name" plus "brand" becomes
        // "ctx.cyrizo.carrier.query.name.brand".
        assertEquals("stringFoldContains(ctx.cyrizo.carrier.query.name.brand,'voda')",
                RulePredicate.containsIgnoreCase("brand", "voda", "ctx.cyrizo.carrier.name").getString());
        // A three-part plugin ID such as "ctx.battery.current" has no fourth part to rewrite, and
        // it is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RulePredicate.equals("low", true, "ctx.battery.current"));
    }

    @Test
    public void withinRangeEncodesTheSquareAroundThePoint() throws Exception {
        // Arguments are latitude 10, longitude 20, a 1000 m range, and the boolean that the
        // condition compares against.
        final RulePredicate area = RulePredicate.withinRange(10, 20, 1000, true);
        // The predicate carries exactly one plugin data entry; only the key prefix is fixed, so
        // the test reads the key back rather than building it.
        final String key = area.getPluginData().keySet().iterator().next();
        assertTrue(key.startsWith("ctx.cyrizo.area.query.inArea."));
        assertEquals("boolEq(" + key + ",true)", area.getString());

        // The entry's value is Base64 of UTF-8 JSON, and the first shape under area is the ring of
        // corner points.
        final JSONArray ring = new JSONObject(new String(Base64.decode(area.getPluginData().get(key), Base64.DEFAULT), UTF_8))
                .getJSONObject("area").getJSONArray("shapes").getJSONArray(0);
        // Corners 1000 m from the centre: north-west, north-east, south-east, south-west, north-west again.
        final double dLat = Math.toDegrees(1000 / Math.sqrt(2) / 6371009);
        // A degree of longitude shrinks with cos(latitude), so at 10 degrees the offset grows to
        // about 0.00636 / 0.9848 ≈ 0.00646 degrees.
        final double dLng = dLat / Math.cos(Math.toRadians(10));
        // Each pair gives the sign applied to the latitude offset and then to the longitude
        // offset; the fifth repeats the first so the ring closes.
        final int[][] sides = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
        assertEquals(5, ring.length());
        for (int i = 0; i < 5; i++) {
            assertEquals(10 + sides[i][0] * dLat, ring.getJSONObject(i).getDouble("lat"), 1e-5);
            assertEquals(20 + sides[i][1] * dLng, ring.getJSONObject(i).getDouble("lng"), 1e-5);
        }
    }

    @Test
    public void ruleBodyCarriesQueryPluginDataAndSchedule() throws Exception {
        // With false the condition becomes boolEq(key,false), and the same area data is still
        // attached.
        final RulePredicate area = RulePredicate.withinRange(10, 20, 1000, false);
        final String key = area.getPluginData().keySet().iterator().next();
        final String square = area.getPluginData().get(key);
        // Within one builder, and/or just join the predicates with "And" and "Or" in the order
        // given, with no grouping; a whole query used as an operand is wrapped in parentheses.
        final RulePredicateQuery inner = new RulePredicateQuery.Builder(RulePredicate.greaterThan("a", 1)).and(area)
                .or(RulePredicate.lessThan("c", 3)).build();
        final RulePredicateQuery query = new RulePredicateQuery.Builder(RulePredicate.equals("b", true)).and(inner)
                .or(new RulePredicateQuery.Builder(RulePredicate.notEquals("d", 0)).build()).build();
        assertEquals("(boolEq(b,true) And (gr(a,1) And boolEq(" + key + ",false) Or ls(c,3)) Or (neq(d,0)))", query.getQuery());
        // The plugin data moved from the predicate through the inner query into the outer one.
        assertTrue(area.getPluginData().isEmpty() && inner.getMapOfRulePredicate().isEmpty());
        assertEquals(square, query.getMapOfRulePredicate().get(key));

        final Calendar start = Calendar.getInstance();
        // 1_700_000_000_999 ms becomes start 1700000000: the 999 ms are dropped, not rounded. The
        // end, 1_700_003_600_000 ms, becomes 1700003600, one hour later.
        start.setTimeInMillis(1_700_000_000_999L);
        final Calendar end = Calendar.getInstance();
        end.setTimeInMillis(1_700_003_600_000L);
        // WEEKLY, 2, 5 becomes frequencyType "week", frequency 2 and limit 5, and the same repeat
        // object goes into both the start and the end entries.
        final RuleScheduler scheduler = new RuleScheduler(start, new RepeatSchedule(RepeatSchedule.FrequencyType.WEEKLY, 2, 5));
        scheduler.setEndTime(end);
        final JSONObject body = new JSONObject(new RuleBuilder.Builder("Home Wifi!", query).setColor("#1a2")
                .setDescription("At home").setScheduler(scheduler).setDefaultEvaluationAsTrue().build().getRequestBody());
        assertEquals("Home Wifi!", body.getString("name"));
        assertEquals("user", body.getString("scope"));
        assertTrue(body.getBoolean("defaultEvaluated"));
        // The name "Home Wifi!" becomes "Home-Wifi-" in the string form: the space and the "!"
        // each turn into "-", then "() :- " and the query text follow.
        assertEquals("Home-Wifi-() :- " + query.getQuery(), body.getString("stringRepresentation"));
        assertEquals("#1a2", body.getString("color"));
        assertEquals("At home", body.getString("description"));
        // The area entry drained from the query ends up under the same key in the body's
        // pluginData object.
        assertEquals(square, body.getJSONObject("pluginData").getString(key));
        final String repeat = "\"repeat\":{\"frequencyType\":\"week\",\"frequency\":2,\"limit\":5}";
        assertEquals("{\"startScheduler\":{\"start\":1700000000," + repeat + "},\"endScheduler\":{\"start\":1700003600," + repeat + "}}",
                body.getJSONObject("schedule").toString());

        // Without the options: a single predicate in parentheses, no optional keys, a once-only schedule.
        final JSONObject plain = new JSONObject(new RuleBuilder.Builder("Low", RulePredicate.lessThan("x", 5)).build().getRequestBody());
        assertEquals("Low() :- (ls(x,5))", plain.getString("stringRepresentation"));
        assertFalse(plain.getBoolean("defaultEvaluated"));
        // Options that were never set leave no key at all in the body, not even an empty or null
        // one.
        assertFalse(plain.has("color") || plain.has("description") || plain.has("schedule") || plain.has("pluginData"));
        // A scheduler made from a start time alone has no end entry and repeats once, with
        // frequency 1 and limit 1.
        assertEquals("{\"startScheduler\":{\"start\":1700000000,\"repeat\":{\"frequencyType\":\"once\",\"frequency\":1,\"limit\":1}}}",
                new RuleScheduler(start).toString());
        // "#1a2" was accepted above, but the five-digit "#12345" is refused with
        // InvalidParameterException as soon as setColor is called.
        assertThrows(InvalidParameterException.class, () -> new RuleBuilder.Builder("Low", query).setColor("#12345"));
    }
}
