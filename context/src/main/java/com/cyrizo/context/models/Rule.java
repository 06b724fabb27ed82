/*
 * Models a rule with its id, name, description, color, string representation, scope, creator and
 * default evaluation, and reaches the server's rules endpoint. Instances travel between Android
 * components as parcels, written and read field by field in a fixed order. Static create and get
 * and instance delete each build a handler on the main looper and a new single-thread executor.
 * They pass these with the caller's callback to a result object, run one FlyAway request on the
 * executor, and return the result object at once. Rules compare and hash by id alone.
 */
package com.cyrizo.context.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.api.FlyAway;
import com.cyrizo.commons.library.api.results.BasicResult;
import com.cyrizo.commons.library.api.results.ObjectResult;
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback;
import com.cyrizo.commons.library.deserializations.DeserializePagedResponse;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.context.deserializations.DeserializeRule;
import com.cyrizo.context.models.results.RulesResult;
import com.cyrizo.context.utils.RuleBuilder;
import com.cyrizo.context.utils.RulesQueryParameters;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rule
 */
public class Rule implements Parcelable {

    /**
     * Endpoint path shared by create, delete and get.
     */
    public static final String API = "/context/rules";

    private String id;
    private String name;
    private String description;
    private String color;
    private String stringRepresentation;
    private RuleScope scope;
    private String creatorID;
    private boolean defaultEvaluation;

    /**
     * Reads fields in the exact order writeToParcel writes them; reordering only one side
     * scrambles the fields.
     */
    public Rule(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        color = in.readString();
        stringRepresentation = in.readString();
        // Scope travels as its string key and is turned back into a RuleScope here.
        scope = RuleScope.fromKey(in.readString());
        creatorID = in.readString();
        defaultEvaluation = in.readInt() == 1;
    }

    /**
     * creationSchema is stored as the string representation, ownerID as the creator id, and scope
     * is converted from its key.
     */
    public Rule(String id, String name, String description, String color, String creationSchema, String scope, String ownerID, boolean defaultEvaluation) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.color = color;
        this.stringRepresentation = creationSchema;
        this.scope = RuleScope.fromKey(scope);
        this.creatorID = ownerID;
        this.defaultEvaluation = defaultEvaluation;
    }



    public String getColor() {
        return color;
    }

    public String getCreatorID() {
        return creatorID;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RuleScope getScope() {
        return scope;
    }

    public String getStringRepresentation() {
        return stringRepresentation;
    }

    public boolean isDefaultEvaluation() {
        return defaultEvaluation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Rule rule = (Rule) o;

        // Only the id decides equality, so two copies of one server rule with different names are
        // equal.
        return id != null ? id.equals(rule.id) : rule.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "[ Id: " + id + ", name: " + name + " ]" ;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(description);
        out.writeString(color);
        out.writeString(stringRepresentation);
        out.writeString(scope.getKey());
        out.writeString(creatorID);
        // The boolean is sent as 1 or 0, matching the read in the parcel constructor.
        out.writeInt(defaultEvaluation ? 1 : 0);
    }

    /**
     * Creates a new Rule on the server.
     * Check {@link RuleBuilder} for payload creation.
     *
     * @param mContext the context
     * @param newRule  the object
     * @return the result of the request, which delivers the created rule to the callback.
     */
    public static ObjectResult<Rule> create(@NonNull final Context mContext, @NonNull final RuleBuilder newRule, @NonNull ObjectResultCallback<Rule> callback) {
        // init local result management callback backs to deliver result onto main thread
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call makes its own single-thread executor, so requests from separate calls are not
        // queued behind one another.
        final ExecutorService service = Executors.newSingleThreadExecutor();
        final ObjectResult<Rule> request = new ObjectResult<>(callback, handler, service);

        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posts the builder's request body and parses the reply into a Rule with
                    // DeserializeRule; the string names the call.
                    Result<Rule> created = FlyAway.post(mContext,
                            API,
                            newRule.getRequestBody(),
                            new DeserializeRule(),
                            "Rule.create",
                            Rule.class);
                    request.setResult(created);
                } catch (CyrizoException e) {
                    // A CyrizoException marks the request failed instead of setting a result.
                    request.setFailed(e);
                }
            }
        });
        // Returned before the background request finishes; the outcome arrives through the request
        // object.
        return request;
    }

    /**
     * Deletes this rule from the system.
     *
     * @return a result of {@link Result} with the response of the call.
     */
    public BasicResult delete(@NonNull final Context mContext, @NonNull BasicResultCallback callback) {
        // init local result management callback backs to deliver result onto main thread
        final Handler handler = new Handler(Looper.getMainLooper());
        final ExecutorService service = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, handler, service);

        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delete targets this rule's own id at the shared endpoint.
                    Result deleted = FlyAway.delete(mContext, API, "Rule.delete", id);
                    request.setResult(deleted);
                } catch (CyrizoException e) {
                    request.setFailed(e);
                }
            }
        });
        return request;
    }

    /**
     * Provide a {@link RulesQueryParameters} to get a subset of the rules available.
     */
    public static RulesResult get(@NonNull final Context mContext, @NonNull final RulesQueryParameters params, @NonNull PagedResultCallback<Rule> callback) {
        // init local result management callback backs to deliver result onto main thread
        Handler handler = new Handler(Looper.getMainLooper());
        final ExecutorService service = Executors.newSingleThreadExecutor();
        // Unlike create and delete, the result object here also receives the context and the query
        // parameters.
        final RulesResult result = new RulesResult(mContext, params, callback, service, handler);

        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DeserializeRule ruleDeserializer = new DeserializeRule();

                    // The paged deserializer uses the rule deserializer for each item in the page.
                    DeserializePagedResponse<Rule> deserializer = new DeserializePagedResponse<>(ruleDeserializer);

                    Result<PagedResponse<Rule>> getRules = FlyAway.get(mContext, API, params, deserializer, "Rule.get");
                    result.setResult(getRules);
                } catch (CyrizoException e) {
                    // Failures do not go through setFailed; they are wrapped in a Result holding
                    // the exception and a message, and set the way a success is.
                    result.setResult(new Result<PagedResponse<Rule>>(e, "Rule.get() failed"));
                }
            }
        });
        return result;
    }

    /**
     * Lets Android rebuild Rule objects and arrays from parcels through the parcel constructor.
     */
    public static final Creator<Rule> CREATOR = new Creator<Rule>() {

        public Rule createFromParcel(Parcel in) {
            return new Rule(in);
        }

        public Rule[] newArray(int size) {
            return new Rule[size];
        }
    };
}
