/*
 * Broadcast action names and extra keys; ContextRulesService sends BROADCAST_RULE_CHANGED with the
 * changed rule under BROADCAST_RULE_CHANGED_PARAM_RULE.
 */
package com.cyrizo.context;

public class FlyingContextConstants {

    /**
     * Rule Broadcast Action
     */
    public static final String BROADCAST_RULE_CHANGED = "com.cyrizo.broadcasts.rule.status.UPDATED";
    /**
     * Use with BROADCAST_RULE_CHANGED to obtain the RuleEvaluated updated
     */
    public static final String BROADCAST_RULE_CHANGED_PARAM_RULE = "com.cyrizo.broadcasts.extras.RULE";

    /**
     * The three EXTRA keys below share this action's prefix and go with it.
     */
    public static final String BROADCAST_CONTEXT_UPDATE = "com.cyrizo.broadcasts.context.status.UPDATED";

    public static final String BROADCAST_CONTEXT_UPDATE_EXTRA_TIME = "com.cyrizo.broadcasts.context.extras.TIME";

    public static final String BROADCAST_CONTEXT_UPDATE_EXTRA_DATA = "com.cyrizo.broadcasts.context.extras.DATA";

    public static final String BROADCAST_CONTEXT_UPDATE_EXTRA_PLUGIN = "com.cyrizo.broadcasts.context.extras.PLUGIN";
}
