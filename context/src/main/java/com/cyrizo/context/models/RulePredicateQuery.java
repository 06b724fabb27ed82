package com.cyrizo.context.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * The purpose of this object is to compound multiple {@link RulePredicate} by using the Builder pattern.
 *
 * You can create multiple predicate by using the {@link RulePredicate} object itself. After, you can
 * compound these predicates to create a single string representation of that query.
 * <p>
 *
 * <pre>{@code
 * RulePredicate firstPredicate = RulePredicate.equals("ctx.sample.number", 123);
 * RulePredicate secondPredicate = RulePredicate.lessThan("ctx.sample.number", 456);
 * RulePredicateQuery query = new RulePredicateQuery.Builder(firstPredicate).and(secondPredicate).build();
 * }</pre>
 *
 */
public class RulePredicateQuery {

    /**
     * Plugin data gathered from every predicate and nested query added to the builder, keyed by
     * plugin key. A later entry with the same key replaces an earlier one.
     */
    private HashMap<String, String> pluginData;
    private String stringRepresentation;

    /**
     * Shares the builder's map rather than copying it. Continuing to use the builder after build()
     * changes this query as well.
     */
    private RulePredicateQuery(Builder builder)
    {
       this.stringRepresentation = builder.predicateAsString;
       this.pluginData = builder.pluginData;
    }

    /**
     * Live map. Passing this query to another Builder's and/or empties it.
     */
    public HashMap<String, String> getMapOfRulePredicate(){
        return this.pluginData;
    }

    /**
     * The parentheses keep a nested query grouped. Builder(c).or(inner) gives "c Or (a And b)" for
     * the inner text "a And b".
     */
    public String getQuery()
    {
        return "(" + stringRepresentation + ")";
    }

    /**
     * This class aim to add multiple predicate together by using the builder pattern. The way you would use this class is by chaining multiple predicate
     * after the other to create one compounded condition. Here is examples below.
     * <pre>{@code
     * RulePredicate firstCondition = RulePredicate.equals("ctx.cyrizo.temperature.current", 20);
     * RulePredicate secondCondition = RulePredicate.equals("ctx.cyrizo.humidity.current", 80);
     * RulePredicate thirdCondition = RulePredicate.equals("ctx.cyrizo.battery.current", 60);
     *
     * RulePredicateQuery query = new RulePredicateQuery.
     *      Builder(firstCondition).
     *      and(secondCondition).
     *      or(thirdCondition).
     *      build();
     * }</pre>
     *
     * The expected output of {@link RulePredicateQuery#getQuery()} should be
     * <b>(eq(ctx.cyrizo.temperature.current,20) And eq(ctx.cyrizo.humidity.current,80) Or eq(ctx.cyrizo.battery.current,60))</b>
     *
     * A built query can itself be added to another builder, in which case it is wrapped in parentheses.
     * <pre>{@code
     * RulePredicateQuery inner = new RulePredicateQuery.Builder(firstCondition).and(secondCondition).build();
     * RulePredicateQuery query = new RulePredicateQuery.Builder(thirdCondition).or(inner).build();
     * }</pre>
     */
    public static class Builder
    {
        private String predicateAsString;
        private HashMap<String, String> pluginData;

        /**
         * The first predicate seeds the text, and its plugin data is moved into this builder,
         * which empties the predicate's map.
         */
        public Builder(RulePredicate firstPredicate){
            this.predicateAsString = firstPredicate.getString();
            this.pluginData = new HashMap<>();
            addPredicateAsData(firstPredicate.getPluginData());
        }

        public RulePredicateQuery build(){
            return new RulePredicateQuery(this);
        }

        /**
         * Terms are appended left to right without grouping. Builder(a).and(b).or(c) gives "a And
         * b Or c", and getQuery then wraps the whole thing once in parentheses.
         */
        public Builder and(RulePredicate predicate)
        {
            this.predicateAsString += " And " + predicate.getString();
            addPredicateAsData(predicate.getPluginData());
            return this;
        }

        /**
         * Uses getQuery, so the nested query arrives already parenthesised.
         */
        public Builder and(RulePredicateQuery query){
            this.predicateAsString += " And " + query.getQuery();
            addPredicateAsData(query.getMapOfRulePredicate());
            return this;
        }

        public Builder or(RulePredicate predicate)
        {
            this.predicateAsString +=" Or " + predicate.getString();
            addPredicateAsData(predicate.getPluginData());
            return this;
        }

        public Builder or(RulePredicateQuery query){
            this.predicateAsString +=" Or " + query.getQuery();
            addPredicateAsData(query.getMapOfRulePredicate());
            return this;
        }

        // Moves the entries into this builder's map, emptying the given map.
        private void addPredicateAsData(HashMap<String, String> mapOfRulePredicate){
            // A null or empty map adds nothing. For a non-empty map, ownership of the entries
            // moves here.
            if(mapOfRulePredicate != null && mapOfRulePredicate.size() > 0){
                Iterator<Map.Entry<String, String>> it = mapOfRulePredicate.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pair = it.next();
                    pluginData.put(pair.getKey(), pair.getValue());
                    // Removing through the iterator is the only safe way to drop entries during
                    // this loop. It is also why a source predicate or query keeps no data after
                    // being added.
                    it.remove();
                }
            }
        }
    }
}
