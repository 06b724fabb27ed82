package com.cyrizo.context.plugins.network;

/**
 * Enum of network connection types
 */
public enum NetworkConnectionType {
    /**
     * Keys are the integers written to JSON and parcels; fromKey turns any unlisted key, such as
     * 5, into UNKNOWN.
     */
    UNKNOWN(-99),_2G(2), _3G(3), _4G(4),NONE(-1), WIFI(1);

    private final int key;

    NetworkConnectionType(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * Returns a NetworkConnectionType object from the valid key
     */
    public static NetworkConnectionType fromKey(int key){
        for(NetworkConnectionType type : NetworkConnectionType.values()){
            if(type.getKey() == key){
                return type;
            }
        }
        //Just in case the key is not found, we return UNKNOWN
        return UNKNOWN;
    }

}
