package com.fentanix.deployment.common;

import com.fentanix.deployment.common.operations.AnalyzeDeployDataSet;
import com.fentanix.deployment.common.operations.ConvertDeployDataSet;
import com.fentanix.deployment.common.operations.ExportDeployDataSet;
import com.fentanix.deployment.common.operations.ImportDeployDataSet;
import com.fentanix.deployment.common.operations.RetrieveConnectionPointInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrieveObjectStoreInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrievePrincipalInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrieveServiceInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.pch.Accumulator;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Listener;
import com.fentanix.pch.PCHeventClass;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to implement perfmon functionaity for FileNet Deployment Manager
 */
public class Perf
{
    /**
     * Stays null until initializePCHListener runs. Before that the counter list is empty, so
     * getCounterForOp returns null and no method reaches a listener call.
     */
    private static Listener listener = null;

    /** Performance group to aggregate categories of things by class */
    public static final String CLASS_GROUP = "By Class";
    /** Performance group to aggregate categories of things by deployment module */
    public static final String MODULE_GROUP = "Deployment Modules";

    /** an individual performance counter */
    private static class FDMPerfCounter
    {
        /** counter name */
        public String name;

        /** the performance event */
        public Event event;

        /** accumulates the duration of the event */
        public Accumulator accumulator;

        /** use to start and stop the operation */
        public Duration duration;
    }

    /** all the individual counters created by initializePCHListener */
    private static ArrayList<FDMPerfCounter> counters = new ArrayList<FDMPerfCounter>();

    /** started group and sub-operation durations, keyed by counter, group and sub-operation name */
    private static HashMap<String, Duration> subDurations = new HashMap<String, Duration>();

    /**
     * initialize, add, and prepare an individual counter. Add the event name to the array list of counters.
     * This also includes building the duration.
     * 
     * @param name
     *            - the name of the event. This is used as the table name in perfmon.
     */
    private static void createCounter( String name )
    {
        // Needs a non-null listener. Each name becomes a USER-class event whose "duration"
        // accumulator is fed by the Duration built here.
        FDMPerfCounter counter = new FDMPerfCounter();
        counter.name = name;
        counter.event = listener.lookupEvent( PCHeventClass.USER, counter.name );
        counter.accumulator = counter.event.lookupAccumulator( "duration" );
        counter.duration = listener.durationFactory( counter.accumulator );
        counters.add( counter );
    }

    /**
     * Find the counter belonging to an operation
     * 
     * @param op
     *            - the operation
     * @return - the counter, or null if there is none
     */
    private static FDMPerfCounter getCounterForOp( DeploymentOp op )
    {
        // Maps the operation type to a counter name, then needs a counter with exactly that name.
        // It returns null for unlisted types, for names with no counter, and before
        // initialization.
        String opName = null;
        if ( op instanceof AnalyzeDeployDataSet )
        {
            opName = "analyzeCPEObject";
        }

        if ( op instanceof ExportDeployDataSet )
        {
            opName = "exportCEObject";
        }
        else if ( op instanceof ConvertDeployDataSet )
        {
            opName = "convertCEObject";
        }
        else if ( op instanceof ImportDeployDataSet )
        {
            opName = "importCEObject";
        }
        else if ( op instanceof RetrieveObjectStoreInfoFromDeployDataSet )
        {
            opName = "scanCPEObjectsForObjectStoreValues";
        }
        else if ( op instanceof RetrievePrincipalInfoFromDeployDataSet )
        {
            opName = "scanCEObjectsForPrincipalValues";
        }
        else if ( op instanceof RetrieveServiceInfoFromDeployDataSet )
        {
            opName = "scanCPEObjectsForServiceValues";
        }
        else if ( op instanceof RetrieveConnectionPointInfoFromDeployDataSet )
        {
            opName = "scanCPEObjectsForConnectionPointValues";
        }
        else
        {
            return null;
        }

        // linear search
        for ( int i = 0; i < counters.size(); i++ )
        {
            FDMPerfCounter counter = counters.get( i );
            if ( counter.name.equals( opName ) )
            {
                return counter;
            }
        }

        return null;

    }

    /**
     * Initialize the listener and create the counters. Does nothing if the listener already exists.
     */
    public static void initializePCHListener( String appName, String version )
    {
        // This guard means only the first call creates counters. Later calls, even with another
        // appName or version, change nothing.
        if ( listener != null )
        {
            return;
        }

        listener = new Listener( appName, version );

        // An operation is timed only if the name from getCounterForOp equals one of these names
        // exactly.
        createCounter( "exportCEObject" );
        createCounter( "convertCEObject" );
        createCounter( "validateCEObject" );
        createCounter( "importCEObject" );
        createCounter( "scanCEObjectsForPrincipalValues" );
    }

    /**
     * Start a new operation
     * 
     * @param op
     *            the operation to begin
     */
    public static void beginOperation( DeploymentOp op )
    {
        // Operations without a counter are ignored, so callers can call begin and end for any
        // operation.
        FDMPerfCounter counter = getCounterForOp( op );
        if ( counter != null )
        {
            counter.duration.start();
        }
    }

    /**
     * Start a new sub-operation
     * 
     * @param op
     *            the operation to begin
     * @param groupName
     *            - user specified group that can be used to aggregate sub-counters
     * @param subOpName
     *            - the name of the new sub operation
     */
    public static void beginSubOperation( DeploymentOp op, String groupName, String subOpName )
    {
        // Null and empty sub-operation names are all recorded under "?", so their timings add up
        // in one sub-event.
        if ( subOpName == null || subOpName.isEmpty() )
        {
            subOpName = "?";
        }

        FDMPerfCounter counter = getCounterForOp( op );
        if ( counter != null )
        {
            Event parentEvent = counter.event;

            if ( groupName != null && !groupName.isEmpty() )
            {
                // The group event sits under the operation's event, and the sub-event sits under
                // the group. The same subOpName in two groups therefore gives two separate events.
                Event groupEvent = parentEvent.lookupEvent( groupName, false );
                Accumulator groupAccumulator = groupEvent.lookupAccumulator( "duration" );
                Duration groupDuration = listener.durationFactory( groupAccumulator );
                groupDuration.start();
                subDurations.put( counter.name + "|" + groupName, groupDuration );

                parentEvent = groupEvent;
            }

            // The matching endSubOperation must pass the same op, groupName and subOpName to reach
            // these same events.
            Event subEvent = parentEvent.lookupEvent( subOpName, false );
            Accumulator subAccumulator = subEvent.lookupAccumulator( "duration" );
            Duration subDuration = listener.durationFactory( subAccumulator );
            subDuration.start();
            subDurations.put( counter.name + "|" + groupName + "|" + subOpName, subDuration );
        }
    }

    /**
     * End an operation
     * 
     * @param op
     *            the operation to end
     */
    public static void endOperation( DeploymentOp op )
    {
        FDMPerfCounter counter = getCounterForOp( op );
        if ( counter != null )
        {
            counter.duration.stop( true );
        }
    }

    /**
     * End a sub-operation
     * 
     * @param op
     *            existing operation
     * @param groupName
     *            - user specified group that can be used to aggregate sub-counters
     * @param subOpName
     *            - the name of the ending sub operation
     */
    public static void endSubOperation( DeploymentOp op, String groupName, String subOpName )
    {
        // Uses the same "?" substitution and keys as beginSubOperation, so begin and end
        // resolve to the same durations.
        if ( subOpName == null || subOpName.isEmpty() )
        {
            subOpName = "?";
        }

        FDMPerfCounter counter = getCounterForOp( op );
        if ( counter != null )
        {
            if ( groupName != null && !groupName.isEmpty() )
            {
                Duration groupDuration = subDurations.remove( counter.name + "|" + groupName );
                if ( groupDuration != null )
                {
                    groupDuration.stop( true );
                }
            }

            Duration subDuration = subDurations.remove( counter.name + "|" + groupName + "|" + subOpName );
            if ( subDuration != null )
            {
                subDuration.stop( true );
            }
        }
    }
}
