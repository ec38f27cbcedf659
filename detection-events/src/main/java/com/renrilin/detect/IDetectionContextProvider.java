package com.renrilin.detect;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;

import java.util.Optional;

/**
 * Provides access to a specific set of values that a classes within the detection module need to be able to access in order to
 * function. Provides an indirection and some abstraction so that the detection module can be tested in isolation with expected
 * values.
 */
public interface IDetectionContextProvider {

    /**
     * Values about the local device, user and security plan that the detection classes read
     * through this indirection.
     */
    ComputerGuid getMyDeviceGuid();

    String getMyLocalAddress();

    String getMyRemoteAddress();

    String getMyUserUid();

    Optional<PlanUid> getMySecurityPlanUid();

    PlanArchiveSpec getMySecurityPlanArchiveSpec() throws InvalidPlanArchiveSpecException;

    /**
     * Each call is expected to hand out a new event id. The plan event factory uses the id to
     * build the external payload path.
     */
    EventUid getNextEventUid();
}
