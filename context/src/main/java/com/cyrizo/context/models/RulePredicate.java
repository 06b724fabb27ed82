package com.cyrizo.context.models;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this class is to construct a single predicate. Predicates can then be compounded
 * by using {@link RulePredicateQuery.Builder}.
 * <pre>{@code
 * RulePredicate firstPredicate = RulePredicate.equals("ctx.sample.number", 1);
 * RulePredicate secondPredicate = RulePredicate.lessThan("ctx.sample.number", 2);
 * RulePredicateQuery query = new RulePredicateQuery.Builder(firstPredicate).and(secondPredicate).build();
 * }</pre>
 *
 * There are 6 predicate types that you can perform on numbers
 * <ul>
 *     <li>Greater Than : {@link #greaterThan(String, int, String)} {@link #greaterThan(String, int)}</li>
 *     <li>Greater Than or Equal : {@link #greaterThanOrEqual(String, int, String)} {@link #greaterThanOrEqual(String, int)}</li>
 *     <li>Less Than : {@link #lessThan(String, int, String)} {@link #lessThan(String, int)} </li>
 *     <li>Less Than or Equal : {@link #lessThanOrEqual(String, int, String)} {@link #lessThanOrEqual(String, int)}</li>
 *     <li>Equal : {@link #equals(String, int, String)} {@link #equals(String, int)}</li>
 *     <li>Not Equal : {@link #notEquals(String, int, String)} {@link #notEquals(String, int)}</li>
 * </ul>
 *
 *<pre>
 *     <code>RulePredicate firstCondition = RulePredicate.greaterThan(<b>ctx.sample.number</b>, 10);
 *     RulePredicate secondCondition = RulePredicate.lessThan(<b>ctx.sample.number</b>, 100);
 *
 *
 *     //The end result will produce gr(<b>ctx.sample.number</b>,10) And ls(<b>ctx.sample.number</b>,100)
 *     RulePredicateQuery query = new RulePredicateQuery.
 *         Builder(firstCondition).
 *         and(secondCondition).
 *         build();
 *     </code>
 *   </pre>
 *
 * There are 2 predicate types that you can perform on boolean
 * <ul>
 *     <li>Equal : {@link #equals(String, boolean, String)}, {@link #equals(String, boolean)}</li>
 *     <li>Not Equal : {@link #notEquals(String, boolean, String)}, {@link #notEquals(String, boolean)}</li>
 * </ul>
 * <pre>
 *     <code>RulePredicate firstCondition = RulePredicate.equals(<b>ctx.sample.isAvailable</b>, true);
 *     RulePredicate secondCondition = RulePredicate.equals(<b>ctx.sample.isAvailable</b>, false);
 *
 *
 *     //The end result will produce boolEq(<b>ctx.sample.isAvailable</b>,true) Or boolEq(<b>ctx.sample.isAvailable</b>,false)
 *     RulePredicateQuery query = new RulePredicateQuery.
 *         Builder(firstCondition).
 *         or(secondCondition).
 *         build();
 *     </code>
 *   </pre>
 *
 * There are 6 predicate types that you can perform on string
 * <ul>
 *     <li>Equal : {@link #equals(String, String, String)} {@link #equals(String, String)}</li>
 *     <li>Equal Ignore Case: {@link #equalsIgnoreCase(String, String, String)} {@link #equalsIgnoreCase(String, String)}</li>
 *     <li>Not Equal : {@link #notEquals(String, String, String)}, {@link #notEquals(String, String)}</li>
 *     <li>Not Equal Ignore Case: {@link #notEqualsIgnoreCase(String, String, String)}, {@link #notEqualsIgnoreCase(String, String)}</li>
 *     <li>Contains: {@link #contains(String, String, String)}, {@link #contains(String, String)}</li>
 *     <li>Contains Ignore Case: {@link #containsIgnoreCase(String, String, String)}, {@link #containsIgnoreCase(String, String)}</li>
 * </ul>
 *
 */
public class RulePredicate
{
    /**
     * Text form of this predicate, for example gr(ctx.sample.number,10);
     * RulePredicateQuery.Builder concatenates these strings as they are.
     */
    private String predicate;
    /**
     * Plugin key to encoded value pairs that travel with the predicate. Only withinRange fills it
     * in this class.
     */
    private HashMap<String, String> pluginData;

    /**
     * Instances come only from the static factories, so the predicate text is fixed once built and
     * pluginData starts empty.
     */
    private RulePredicate(String predicate)
    {
        this.predicate =  predicate;
        this.pluginData= new HashMap<>();
    }

    public String getString(){
        return this.predicate;
    }

    /**
     * Returns the live map, not a copy. RulePredicateQuery.Builder removes every entry it reads,
     * so after a predicate is added to one builder its plugin data is empty, and adding it to a
     * second builder carries no data.
     */
    public HashMap<String, String> getPluginData(){
        return this.pluginData;
    }

    /**
     * An existing key is overwritten. The null check only matters if the map was never set, since
     * the constructor always creates it.
     */
    public void addPluginData(String key, String value){
        if(pluginData == null){
            pluginData = new HashMap<>();
        }

        pluginData.put(key, value);
    }

    /**
     * Greater than on numbers
     * @param plugin The string represent of a plugin. e.g ctx.cyrizo.battery.current
     * @param value The integer value that a user will be evaluated against e.g : 20
     * @return A new predicate for the condition
     */
    public static RulePredicate greaterThan(String plugin, int value)
    {
        // The int is written in decimal, so greaterThan("ctx.sample.number", 10) gives
        // gr(ctx.sample.number,10).
        return new RulePredicate("gr(" + plugin + "," + value + ")");
    }

    /**
     * Overloads taking a third argument build the plugin name through getQueryParam and then
     * delegate to the two-argument form with the same operator.
     */
    public static RulePredicate greaterThan(String predicateName, int value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        // getQueryParam returns null when system does not split into exactly four dot-separated
        // parts, or when it throws. Every such overload turns that null into an
        // IllegalArgumentException rather than building a predicate.
        if(stringRepresentation != null){
            return RulePredicate.greaterThan(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Greater than or equal on numbers
     * @param plugin The string represent of a plugin. e.g ctx.cyrizo.battery.current
     * @param value The integer value that a user will be evaluated against e.g : 20
     * @return A new predicate for the condition
     */
    public static RulePredicate greaterThanOrEqual(String plugin, int value)
    {
        return new RulePredicate("greq(" + plugin + "," + value + ")");
    }

    public static RulePredicate greaterThanOrEqual(String predicateName, int value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.greaterThanOrEqual(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Less than on numbers
     * @param plugin The string represent of a plugin. e.g ctx.cyrizo.battery.current
     * @param value The integer value that a user will be evaluated against e.g : 20
     * @return A new predicate for the condition
     */
    public static RulePredicate lessThan(String plugin, int value)
    {
        return new RulePredicate("ls(" + plugin + "," + value + ")");
    }

    public static RulePredicate lessThan(String predicateName, int value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.lessThan(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Less than or equal on numbers
     * @param plugin The string represent of a plugin. e.g ctx.cyrizo.battery.current
     * @param value The integer value that a user will be evaluated against e.g : 20
     * @return A new predicate for the condition
     */
    public static RulePredicate lessThanOrEqual(String plugin, int value)
    {
        return new RulePredicate("lseq(" + plugin + "," + value + ")");
    }

    public static RulePredicate lessThanOrEqual(String predicateName, int value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.lessThanOrEqual(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Equal on numbers
     * @param plugin The string represent of a plugin. e.g ctx.cyrizo.battery.current
     * @param value The integer value that a user will be evaluated against e.g : 20
     * @return A new predicate for the condition
     */
    public static RulePredicate equals(String plugin, int value)
    {
        return new RulePredicate("eq(" + plugin + "," + value + ")");
    }

    public static RulePredicate equals(String predicateName, int value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.equals(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Not Equal on numbers
     * @param plugin The string represent of a plugin. e.g ctx.cyrizo.battery.current
     * @param value The integer value that a user will be evaluated against e.g : 20
     * @return A new predicate for the condition
     */
    public static RulePredicate notEquals(String plugin, int value)
    {
        return new RulePredicate("neq(" + plugin + "," + value + ")");
    }

    public static RulePredicate notEquals(String predicateName, int value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.notEquals(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Equal on boolean
     * @param plugin The string represent of a plugin. e.g ctx.cyrizo.battery.current
     * @param value The boolean value that a user will be evaluated against e.g : true or false
     * @return A new predicate for the condition
     */
    public static RulePredicate equals(String plugin, boolean value)
    {
        // Booleans print as true or false, so equals("ctx.sample.isAvailable", true) gives
        // boolEq(ctx.sample.isAvailable,true). The boolEq/eq prefix is what separates this from
        // the int overload.
        return new RulePredicate("boolEq(" + plugin + "," + value + ")");
    }

    public static RulePredicate equals(String predicateName, boolean value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.equals(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Not Equal on boolean
     * @param plugin The string represent of a plugin. e.g ctx.cyrizo.battery.current
     * @param value The boolean value that a user will be evaluated against e.g : true or false
     * @return A new predicate for the condition
     */
    public static RulePredicate notEquals(String plugin, boolean value)
    {
        return new RulePredicate("boolNeq(" + plugin + "," + value + ")");
    }

    public static RulePredicate notEquals(String predicateName, boolean value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.notEquals(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Equal on string
     * @param plugin The string represent of a plugin. e.g ctx.cyrizo.battery.current
     * @param value The string value that a user will be evaluated against
     * @return A new predicate for the condition
     */
    public static RulePredicate equals(String plugin, String value)
    {
        // String values are placed between single quotes, so equals("ctx.a.b.c", "on") gives
        // stringEq(ctx.a.b.c,'on').
        return new RulePredicate("stringEq(" + plugin + ",'" + value + "')");
    }

    public static RulePredicate equals(String predicateName, String value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.equals(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Equal on string ignore case
     * @param plugin The string represent of a plugin. e.g ctx.cyrizo.battery.current
     * @param value The string value that a user will be evaluated against
     * @return A new predicate for the condition
     */
    public static RulePredicate equalsIgnoreCase(String plugin, String value)
    {
        // The Fold variants of the string operators are the ignore-case forms; the quoting is the
        // same as stringEq.
        return new RulePredicate("stringFoldEq(" + plugin + ",'" + value + "')");
    }

    public static RulePredicate equalsIgnoreCase(String predicateName, String value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.equalsIgnoreCase(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Not Equal on string
     * @param plugin The string represent of your plugin. e.g ctx.cyrizo.battery.current
     * @param value The string value that a user will be evaluated against
     * @return A new predicate for the condition
     */
    public static RulePredicate notEquals(String plugin, String value)
    {
        return new RulePredicate("stringNeq(" + plugin + ",'" + value + "')");
    }

    public static RulePredicate notEquals(String predicateName, String value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.notEquals(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Not Equal on string ignore case
     * @param plugin The string represent of your plugin. e.g ctx.cyrizo.battery.current
     * @param value The string value that a user will be evaluated against
     * @return A new predicate for the condition
     */
    public static RulePredicate notEqualsIgnoreCase(String plugin, String value)
    {
        return new RulePredicate("stringFoldNeq(" + plugin + ",'" + value + "')");
    }

    public static RulePredicate notEqualsIgnoreCase(String predicateName, String value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.notEqualsIgnoreCase(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Contains on string
     * @param plugin The string represent of your plugin. e.g ctx.cyrizo.battery.current
     * @param value The string value that a user will be evaluated against
     * @return A new predicate for the condition
     */
    public static RulePredicate contains(String plugin, String value)
    {
        return new RulePredicate("stringContains(" + plugin + ",'" + value + "')");
    }

    public static RulePredicate contains(String predicateName, String value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.contains(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * Contains on string ignore case
     * @param plugin The string represent of your plugin. e.g ctx.cyrizo.battery.current
     * @param value The string value that a user will be evaluated against
     * @return A new predicate for the condition
     */
    public static RulePredicate containsIgnoreCase(String plugin, String value)
    {
        return new RulePredicate("stringFoldContains(" + plugin + ",'" + value + "')");
    }

    public static RulePredicate containsIgnoreCase(String predicateName, String value, String system) throws IllegalArgumentException
    {
        String stringRepresentation = getQueryParam(predicateName, system);
        if(stringRepresentation != null){
            return RulePredicate.containsIgnoreCase(stringRepresentation, value);
        }
        else{
            throw new IllegalArgumentException("You plugin must be in the following format: w.x.y.z where the combination of w.x.y.z indicate the plugin identifier that should be evaluated.");
        }
    }

    /**
     * <p>Creates an area predicate for the square around the given point. The encoded area is attached as plugin data.</p>
     * @param lat The latitude of the centre point
     * @param lng The longitude of the centre point
     * @param meters The distance from the centre point to each corner of the square
     * @param parameter The value the in-area check is compared against
     * @return The predicate, or null if the area could not be encoded
     */
    @Nullable
    public static RulePredicate withinRange(double lat, double lng, int meters, boolean parameter){
        // Any failure while encoding the square makes this method return null, so callers must
        // check the result before adding it to a builder.
        try{
            String base64locationData = encodePoints(lat, lng, meters);
            // A fresh random UUID per call makes every area key unique. The builder merges plugin
            // data by key, so two areas in one query cannot overwrite each other's encoded square.
            UUID uuid = UUID.randomUUID();
            String guid = uuid.toString().toUpperCase();

            // The predicate name and the plugin data key must be the exact same string. That is
            // how the encoded area is matched to this inArea check.
            RulePredicate predicate = RulePredicate.equals("ctx.cyrizo.area.query.inArea."+guid, parameter);
            // The value is Base64 of the JSON square produced by encodePoints.
            predicate.addPluginData("ctx.cyrizo.area.query.inArea."+guid, base64locationData);
            return predicate;
        }
        catch (UnsupportedEncodingException | JSONException e){
            return null;
        }
    }

    /**
     * Builds a query name from a four-part id. With system "ctx.cyrizo.battery.current" and
     * predicateName "x", the result is "ctx.cyrizo.battery.query.current.x".
     */
    private static String getQueryParam(String predicateName, String system) throws InvalidParameterException
    {
        // Any exception, including a NullPointerException from a null system, yields null instead
        // of propagating.
        try{
            String[] params = system.split("\\.");
            int lastDotIndex = system.lastIndexOf(".");
            // Exactly four parts are required. Three or five parts, or an empty segment that still
            // splits into four, are handled only by this count.
            if(params.length != 4)
                return null;
            else
                return system.substring(0, lastDotIndex) + ".query." + params[params.length - 1] + "." + predicateName;
        }
        catch(Exception e){
            return null;
        }
    }

    /**
     * Produces Base64 of {"area":{"shapes":[[p1,p2,p3,p4,p1]]}}, where the points are corners of a
     * square centred on lat/long. distance runs from the centre to each corner, so the half side
     * is about distance/√2. For example, 1000 m gives sides of about 1414 m.
     */
    private static String encodePoints(double lat, double lng, int distance) throws UnsupportedEncodingException, JSONException {
        LatLng latLng = new LatLng(lat, lng);

        // north west
        LatLng p1 = computeOffset(latLng, distance, 315d);

        // north east
        LatLng p2 = computeOffset(latLng, distance, 45d);

        // south east
        LatLng p3 = computeOffset(latLng, distance, 135d);

        // south west
        LatLng p4 = computeOffset(latLng, distance, 225d);

        // Points are listed clockwise; the first point is repeated to close the shape.
        JSONObject obj1 = new JSONObject();
            obj1.put("lat", p1.latitude);
            obj1.put("lng", p1.longitude);

        JSONObject obj2 = new JSONObject();
            obj2.put("lat", p2.latitude);
            obj2.put("lng", p2.longitude);

        JSONObject obj3 = new JSONObject();
            obj3.put("lat", p3.latitude);
            obj3.put("lng", p3.longitude);

        JSONObject obj4 = new JSONObject();
            obj4.put("lat", p4.latitude);
            obj4.put("lng", p4.longitude);

        // create shapes object
        JSONArray shapes = new JSONArray();
            shapes.put(obj1);
            shapes.put(obj2);
            shapes.put(obj3);
            shapes.put(obj4);
            // The closing point has to be the same object as the first, so the ring ends exactly
            // where it starts.
            shapes.put(obj1);

        JSONArray area = new JSONArray();
        // The extra array level allows more than one shape in the list. Only one is ever added
        // here.
        area.put(shapes);

        JSONObject shapesJson = new JSONObject();
        shapesJson.put("shapes", area);

        JSONObject json = new JSONObject();
        json.put("area", shapesJson);

        // getBytes with a named charset is what declares UnsupportedEncodingException. This is the
        // source of that exception in withinRange.
        byte[] bytes = json.toString().getBytes("UTF-8");
        // NO_WRAP keeps the output on a single line with no inserted newlines, so it can be stored
        // as one map value.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Great-circle destination point on a sphere. heading is in degrees clockwise from north, so
     * 45 is north-east and 315 is north-west.
     */
    private static LatLng computeOffset(LatLng from, double distanceMeters, double heading) {
        // Converts metres into an angular distance in radians by dividing by the Earth radius. For
        // example, 1000 m becomes 1000 / 6371009 ≈ 1.57e-4 rad.
        distanceMeters /= EARTH_RADIUS;
        heading = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double cosDistance = Math.cos(distanceMeters);
        double sinDistance = Math.sin(distanceMeters);
        double sinFromLat = Math.sin(fromLat);
        double cosFromLat = Math.cos(fromLat);
        // Sine of the destination latitude. asin keeps the returned latitude within ±90 degrees.
        double sinLat = cosDistance * sinFromLat + sinDistance * cosFromLat * Math.cos(heading);
        double dLng = Math.atan2(
                sinDistance * cosFromLat * Math.sin(heading),
                cosDistance - sinFromLat * sinLat);
        // Longitude is fromLng plus the offset with no wrapping, so a square near the ±180
        // meridian can produce longitudes outside that range.
        return new LatLng(Math.toDegrees(Math.asin(sinLat)), Math.toDegrees(fromLng + dLng));
    }


    /** Earth radius in meters **/
    private static final double EARTH_RADIUS = 6371009;
}
