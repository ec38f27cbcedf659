package com.renrilin.security;

import com.renrilin.keys.EventUid;

/**
 * Calculates where in the security plan the external payload of an event is stored.
 */
public class SecurityPlanEventPathCalculator {

    /**
     * The slashes are part of the constant; the uid is appended directly, with no separator added.
     */
    static final String SECURITY_EVENTS_FOLDER = "/securityEvents/";

    private SecurityPlanEventPathCalculator() {
    }

    /** For example "/securityEvents/1234" for the event uid 1234. */
    public static String calculateEventPath(EventUid eventUid) {
        return SECURITY_EVENTS_FOLDER + eventUid.asPrimitive();
    }
}
