/*
 * Mirrors the server's evaluated rules into the local rule table, run as a periodic GCM task, and
 * broadcasts rule status changes. onInitializeTasks registers for rules again with the interval
 * saved in preferences; onRunTask calls getRules. getRules fetches the rules, deletes stored ones
 * missing from the response, then updates or inserts the rest. A broadcast goes out for each new
 * rule and for each stored rule whose last result flipped, carrying the rule under
 * BROADCAST_RULE_CHANGED_PARAM_RULE.
 */
package com.cyrizo.context;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;

import com.cyrizo.commons.library.api.FlyAway;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.PagedResponse;
import com.cyrizo.commons.library.models.internal.QueryBuilder;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.context.db.ContextDatabase;
import com.cyrizo.context.deserializations.DeserializeEvaluatedRules;
import com.cyrizo.context.models.RuleEvalutated;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ContextRulesService extends GcmTaskService {
    /**
     * Interval in seconds read by onInitializeTasks; ContextScope.setup writes it, converting its
     * minutes to seconds.
     */
    public static final String PREF_RULES_REFRESH_TIME = "updateRate-ContextRules";

    private static final String TAG_CONTEXT_RULES = "ContextRulesService";

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        final SharedPreferences preferences = ContextScope.getContextPreferences(getBaseContext());
        // Without a saved value the interval is one hour, 3600 seconds, used for both time
        // arguments.
        long numberOfSeconds = preferences.getLong(PREF_RULES_REFRESH_TIME, 60 * 60);
        ContextManager.registerForRules(getBaseContext(), numberOfSeconds, numberOfSeconds, TimeUnit.SECONDS);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.appendTag(TAG_CONTEXT_RULES).d("Starting Context Rules Retrieval...");
        return getRules() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_FAILURE;
    }

    /**
     * Deletions run before inserts and updates. Returns false on an incomplete response or on a
     * CyrizoException or SQLException.
     */
    boolean getRules() {
        try {
            //Retrieve Rules For Evaluation
            final QueryBuilder builder = new QueryBuilder();
            final Result<PagedResponse<RuleEvalutated>> result = FlyAway.get(getBaseContext(), RuleEvalutated.API_EVALUATIONS, new QueryParameters(builder), new DeserializeEvaluatedRules(), TAG_CONTEXT_RULES + ".getRules");
            if (result == null || result.getResult() == null || result.getStatus() != RequestStatus.COMPLETED) {
                return false;
            }
            // Stored rules are matched to fetched ones with List.indexOf, so RuleEvalutated.equals
            // decides identity.
            final List<RuleEvalutated> listOfOldRules = ContextDatabase.getDatabase(getBaseContext()).ruleDao().getAll();

            //Delete rules that are no longer present
            deleteRules(getBaseContext(), listOfOldRules, result.getResult().getItems());

            //Add or update the ones that are present currently
            for (RuleEvalutated rule : result.getResult().getItems()) {
                // A matched rule is rewritten only when its last result changed; an unmatched one
                // is inserted and announced.
                int index = listOfOldRules.indexOf(rule);
                if (index != -1) {
                    RuleEvalutated oldRuleSaved = listOfOldRules.get(index);
                    updateOldRule(getBaseContext(), rule, oldRuleSaved);
                } else {
                    Logger.appendTag(TAG_CONTEXT_RULES).d("New Rule: " + rule.getId());
                    insertNewRule(getBaseContext(), rule);
                }
            }
            return true;
        } catch (CyrizoException | SQLException e) {
            Logger.exception("ContextRulesService.onRunTask_II", e);
            return false;
        }
    }

    public void deleteRules(Context context, List<RuleEvalutated> listOfOldRules, ArrayList<RuleEvalutated> listOfNewRules) {
        // With either list null nothing is deleted; an empty new list deletes every stored rule.
        if (listOfNewRules == null || listOfOldRules == null) return;

        for (RuleEvalutated oldRule : listOfOldRules) {
            int index = listOfNewRules.indexOf(oldRule);
            if (index == -1) {
                ContextDatabase.getDatabase(context).ruleDao().delete(oldRule);
                Logger.appendTag(TAG_CONTEXT_RULES).d("Deleted old Rule: " + oldRule.getId());
            }
        }
    }

    public void updateOldRule(Context context, RuleEvalutated rule, RuleEvalutated oldRuleSaved) {
        //Only update on status
        if (oldRuleSaved.isLastResult() != rule.isLastResult()) {
            // The broadcast goes out before the row is updated; a rule whose other fields changed
            // while its last result stayed the same keeps its stored version.
            Intent broadcastRuleStatusUpdated = new Intent(FlyingContextConstants.BROADCAST_RULE_CHANGED);
            broadcastRuleStatusUpdated.putExtra(FlyingContextConstants.BROADCAST_RULE_CHANGED_PARAM_RULE, rule);
            context.sendBroadcast(broadcastRuleStatusUpdated); // sends out broadcast
            ContextDatabase.getDatabase(context).ruleDao().update(rule);
            Logger.appendTag(TAG_CONTEXT_RULES).d("DATA UPDATED Amount: " + rule.getId());
        }
    }

    public void insertNewRule(Context context, RuleEvalutated rule) {
        // If the insert throws IllegalStateException, the exception is logged and swallowed, no
        // broadcast is sent for that rule, and getRules still returns true.
        try {
            ContextDatabase.getDatabase(context).ruleDao().insert(rule);
            Logger.appendTag(TAG_CONTEXT_RULES).d("DATA INSERTED Amount: " + rule.getId());
            Intent broadcastRuleStatusUpdated = new Intent(FlyingContextConstants.BROADCAST_RULE_CHANGED);
            broadcastRuleStatusUpdated.putExtra(FlyingContextConstants.BROADCAST_RULE_CHANGED_PARAM_RULE, rule);
            context.sendBroadcast(broadcastRuleStatusUpdated); // sends out broadcast
        } catch (IllegalStateException exception) {
            Logger.exception("ContextRulesService.insertNewRule", exception);
        }
    }

    @Override
    public void onDestroy() {
        Logger.appendTag(TAG_CONTEXT_RULES).d("Destroyed Context Rules Retrieval");
        super.onDestroy();
    }
}
