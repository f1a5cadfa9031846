/*
 * Position comes as strings, whole through getLMValue or split through getLMLatitude and
 * getLMLongitude, while startLM, stopLM and isLMInitialized return int status codes.
 */
package com.lorletra.propttsdk.api;

/**
 * External location source that replaces the device's own positions.
 */
public abstract class ILocationManager {
    public abstract int getLMType();

    /**
     * Location as one string, for example "latitude:longitude".
     */
    public abstract String getLMValue();

    public abstract String getLMLatitude();

    public abstract String getLMLongitude();

    public abstract int isLMInitialized();

    public abstract int startLM();

    public abstract int stopLM();
}
