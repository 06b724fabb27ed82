package com.cyrizo.context.utils;

import android.support.annotation.NonNull;

import com.cyrizo.context.models.RulePredicate;
import com.cyrizo.context.models.RulePredicateQuery;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the finished rule settings and turns them into the JSON body of a rule request. Instances
 * are only made through Builder.
 */
public class RuleBuilder
{

    private String name;
    private String color;
    private String scope;
    private String description;
    private boolean defaultEvaluated;
    private RuleScheduler scheduler;
    private String stringRepresentation;
    private HashMap<String, String> mapOfPredicateData;

    /**
     * Matches any single character that is not an ASCII letter or digit. It is used to make the
     * rule name usable as a query head.
     */
    private static final String NON_ALPHANUMERIC_PATTERN = "[^A-Za-z0-9]";

    /**
     * Builder to create the rule with mandatory fields and any number of optional values
     *
     * @param builder This parameter is of {@link com.cyrizo.context.utils.RuleBuilder.Builder}
     *                that provides the sole method that returns the final customized {@link RuleBuilder}
     *
     */
    private RuleBuilder (Builder builder)
    {
        name                 = builder.name;
        defaultEvaluated     = builder.defaultEvaluated;
        color                = builder.color;
        scope                = builder.scope;
        stringRepresentation = builder.stringRepresentation;
        mapOfPredicateData   = builder.mapOfPredicateData;

        // Fields not set in the builder stay null, and getRequestBody leaves them out of the body.
        if (builder.description != null)
            description = builder.description;

        if(builder.color != null)
            color = builder.color;

        if(builder.scheduler != null)
            scheduler     = builder.scheduler;
    }

    /**
     * Used to get the final request body (in JSON format) that is ready to be sent to Context Server. This method
     * should be used by the API call method of the request.
     *
     * @return String representation of the full JSON request body.
     *
     */
    public String getRequestBody()
    {
        JSONObject jsonBodyOfRequest = new JSONObject();

        // Each field is put in its own try block, so a JSONException on one field still leaves the
        // other fields in the body.
        try
        {
            jsonBodyOfRequest.put("name", name);
        }
        catch (JSONException e)
        {

        }

        try
        {
            jsonBodyOfRequest.put("defaultEvaluated", defaultEvaluated);
        }
        catch (JSONException e)
        {

        }

        try
        {
            jsonBodyOfRequest.put("scope", scope);
        }
        catch (JSONException e)
        {

        }

        try
        {
            // name must be non-null. A null name throws NullPointerException here, which the
            // JSONException catch does not handle. For example, "Home Wifi!" becomes "Home-Wifi-()
            // :- (…)".
            String query = convertNameToProperStructure(name) + "() :- " + stringRepresentation;
            jsonBodyOfRequest.put("stringRepresentation", query);
        }
        catch (JSONException e)
        {

        }

        try
        {
            if (description != null)
                jsonBodyOfRequest.put("description", description);
        }
        catch (JSONException e)
        {

        }

        try
        {
            if(color != null)
                jsonBodyOfRequest.put("color", color);
        }
        catch (JSONException e)
        {

        }

        try
        {
            // toJSONObject can return null, and putting a null value removes the "schedule" key
            // instead of adding it.
            if(scheduler != null)
                jsonBodyOfRequest.put("schedule", scheduler.toJSONObject());
        }
        catch (JSONException e)
        {

        }

        try
        {
            // "pluginData" is sent only when at least one predicate entry exists. Each key and
            // value is copied into a nested object.
            if(mapOfPredicateData != null && mapOfPredicateData.size() > 0)
            {
                JSONObject pluginData = new JSONObject();

                Iterator<Map.Entry<String, String>> it = mapOfPredicateData.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<String, String> pair = it.next();
                    pluginData.put(pair.getKey(), pair.getValue());
                }

                jsonBodyOfRequest.put("pluginData", pluginData);
            }
        }
        catch (JSONException e)
        {

        }

        return jsonBodyOfRequest.toString();
    }

    private String convertNameToProperStructure(String nameAsString)
    {
        return nameAsString.replaceAll(NON_ALPHANUMERIC_PATTERN, "-");
    }

    /**
     * Builder class for constructing the {@link RuleBuilder}.
     *
     * This Builder contains both the mandatory and optionals values that should be set in order to have a
     * properly configured {@link RuleBuilder}. It has been used for the purpose of avoiding using a predefined number of constructors
     * that can get complicated and error-prone.
     *
     * Any optional parameter for an invalid format or incorrect type will not be accepted.
     *
     * In order to create a rule, at first, the mandatory parameters must be set in the builder. Then if needed, the optional values
     * can be used to further customise the rule. At the end the sole method in this class has to be used to get the {@link RuleBuilder} that
     * is ready for using.
     *
     */
    public static class Builder
    {
        private String            name;
        private String            color;
        /**
         * Defaults apply when no setter is called: scope "user" and defaultEvaluated false.
         */
        private String            scope = "user";
        private String            description;
        private boolean           defaultEvaluated = false;
        private RuleScheduler     scheduler;
        private String            stringRepresentation;
        private HashMap<String, String>      mapOfPredicateData;
        private Pattern           patternColor;
        private static final String HEX_PATTERN_COLOR = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";

        /**
         * Only used through this() by the public constructors, so every Builder has the colour
         * pattern compiled.
         */
        private Builder()
        {
            patternColor = Pattern.compile(HEX_PATTERN_COLOR);
        }

        /**
         * For Builder to be done, at first values must be passed to this super method of Building {@link RuleBuilder}.
         *
         * @param name                   This parameter is a valid String format of name for the rule that will be created.
         * @param ruleQuery              The query built from rule predicates that is used to do the
         *                               proper evaluation of the passed data.
         *
         */
        public Builder(@NonNull String name, @NonNull RulePredicateQuery ruleQuery)
        {
            this();
            this.name = name;
            this.stringRepresentation = ruleQuery.getQuery();
            this.mapOfPredicateData = ruleQuery.getMapOfRulePredicate();
        }

        public Builder(@NonNull String name, @NonNull RulePredicate rulePredicate)
        {
            this();
            this.name = name;
            // A single predicate is wrapped in parentheses. The query from RulePredicateQuery is
            // used as returned.
            this.stringRepresentation = "(" + rulePredicate.getString() + ")";
            this.mapOfPredicateData = rulePredicate.getPluginData();
        }

        /**
         * To obtain a {@link RuleBuilder} after proper building of the rule data using this {@link Builder}.
         *
         * @return Returns an instance of the {@link RuleBuilder}.
         *
         */
        public RuleBuilder build()
        {
            return  new RuleBuilder(this);
        }

        /**
         * Setting the color for the rule.
         *
         * @param color This parameter is a valid String either in format of #XXXXXX or #XXX.
         *
         * @return Returns the current {@link Builder} in order to continue constructing the rule.
         *
         */
        public Builder setColor(String color) throws InvalidParameterException
        {
            // A null color throws NullPointerException from the matcher. "#1A2B3C" and "#abc"
            // pass, while "#12345" or "1A2B3C" throw the unchecked InvalidParameterException.
            Matcher matcher = patternColor.matcher(color);
            if(matcher.matches())
                this.color = color;
            else
                throw new InvalidParameterException("The color parameter must be in either of the following formats #XXXXXX or #XXX where X is Hex value");

            return this;
        }

        /**
         * Setting the default evaluation for the rule as true. By default the evaluation is set to false.
         *
         * @return Returns the current {@link Builder} in order to continue constructing the rule.
         *
         */
        public Builder setDefaultEvaluationAsTrue()
        {
            this.defaultEvaluated = true;

            return this;
        }

        /**
         * Setting the description for the rule.
         *
         * @param description This parameter is a valid String.
         *
         * @return Returns the current {@link Builder} in order to continue constructing the rule.
         *
         */
        public Builder setDescription(String description)
        {
            // null is accepted here and simply leaves the description out of the request body.
            this.description = description;

            return this;
        }

        /**
         * Setting the scheduler for the rule.
         *
         * @param scheduler This parameter is of {@link RuleScheduler} type.
         *
         * @return Returns the current {@link Builder} in order to continue constructing the rule.
         *
         */
        public Builder setScheduler(RuleScheduler scheduler)
        {
            // A null scheduler is ignored, so any scheduler set earlier is kept.
            if(scheduler != null)
                this.scheduler = scheduler;

            return this;
        }

    }
}
