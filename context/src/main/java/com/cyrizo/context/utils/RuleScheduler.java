/*
 * Turns a rule schedule into the JSON shape used for a rule's "schedule" field: a start time in
 * epoch seconds plus a repeat pattern, and an optional end. toJSONObject nests RepeatSchedule's
 * own JSON under "repeat" in the start block and, when an end time is set, in an end block too.
 * Times arrive as Calendar values and are stored only as seconds.
 */
package com.cyrizo.context.utils;

import android.support.annotation.Nullable;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleScheduler
{

    private long startTime;
    private long endTime;
    private String contextualStart;
    private RepeatSchedule repeat;

    public RuleScheduler(Calendar startTime, RepeatSchedule repeat)
    {
        // -1 marks "no end time"; toJSONObject adds endScheduler only when endTime is above -1, so
        // a set end time of 0 or more produces one.
        this.endTime = -1;
        this.contextualStart = null;

        // Integer division truncates milliseconds to whole seconds, e.g. 90500 ms becomes 90.
        this.startTime = startTime.getTimeInMillis() / 1000;
        this.repeat = repeat;
    }

    public RuleScheduler(Calendar startTime)
    {
        // Defaults to a single run: ONCE with frequency 1 and limit 1.
        this(startTime, new RepeatSchedule(RepeatSchedule.FrequencyType.ONCE, 1, 1));
    }

    public void setEndTime(Calendar endTime)
    {
        this.endTime = endTime.getTimeInMillis() /1000;
    }

    @Nullable
    public JSONObject toJSONObject()
    {
        JSONObject schedulerAsJson;

        try
        {
            schedulerAsJson = new JSONObject();
            JSONObject startScheduler = new JSONObject();

            startScheduler.put("start", startTime);
            startScheduler.put("repeat", repeat.toJSONObject());

            if (contextualStart != null)
                startScheduler.put("contextualStart", contextualStart);

            schedulerAsJson.put("startScheduler", startScheduler);

            // The end block reuses the same repeat object, so start and end always share frequency
            // and limit.
            if (endTime > -1)
            {
                JSONObject endScheduler = new JSONObject();

                endScheduler.put("start", endTime);

                endScheduler.put("repeat", repeat.toJSONObject());

                schedulerAsJson.put("endScheduler", endScheduler);
            }
        }
        catch (JSONException e)
        {
            // Any JSON failure drops the partly built object, and the caller gets null instead.
            return null;
        }

        return schedulerAsJson;
    }

    @Nullable
    @Override
    public String toString()
    {
        return this.toJSONObject().toString();
    }

    public static class RepeatSchedule
    {

        private FrequencyType type;
        private long frequency;
        private long limit;

        public enum FrequencyType
        {
            ONCE("once"),
            HOURLY("hour"),
            DAILY("day"),
            WEEKLY("week"),
            MONTHLY("month"),
            YEARLY("year");

            private final String key;

            FrequencyType(String value)
            {
                this.key = value;
            }

            public String getKey()
            {
                return key;
            }

            /**
             * Matches on the short keys such as "day", not on constant names; an unknown or null
             * key falls back to ONCE instead of failing.
             */
            public static FrequencyType fromKey(String frequencyTypeFromPreference)
            {
                for (FrequencyType repeatSchedule: values())
                {
                    if(repeatSchedule.getKey().equals(frequencyTypeFromPreference))
                        return  repeatSchedule;
                }

                return FrequencyType.ONCE;
            }
        }

        public RepeatSchedule(FrequencyType frequencyType, long frequency, long limit)
        {
            if (frequencyType != null)
            {
                type = frequencyType;
                this.frequency = frequency;
                this.limit = limit;
            }
            else
            {
                // A null type becomes ONCE with frequency 0 and limit -1, unlike the 1 and 1 used
                // by the single-argument RuleScheduler constructor.
                this.type = FrequencyType.ONCE;
                this.frequency = 0;
                this.limit = -1;
            }
        }

        @Nullable
        public JSONObject toJSONObject()
        {
            JSONObject repeatAsJSON;

            try
            {
                repeatAsJSON = new JSONObject();

                // Writes the short key, e.g. "hour" for HOURLY.
                repeatAsJSON.put("frequencyType", type.getKey());
                repeatAsJSON.put("frequency", frequency);
                repeatAsJSON.put("limit", limit);

            }
            catch (JSONException e)
            {

                return null;
            }

            return repeatAsJSON;
        }


    }

}
