package com.cyrizo.context.models;

/**
 * Defines the scope of rule states. Whether the rule state is shared within a Project, or is specific to a user.
 */
public enum RuleScope {
    PROJECT("tenant"),
    USER("user"),
    UNKNOWN("");

    private final String key;

    RuleScope(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The match ignores case, so "Tenant" maps to PROJECT. A null or unrecognised key yields
     * UNKNOWN instead of throwing.
     */
    public static RuleScope fromKey(String key) {
        for (RuleScope type : values()) {
            if (type.getKey().equalsIgnoreCase(key)) {
                return type;
            }
        }

        return UNKNOWN;
    }
}
