package com.fentanix.deployment.common;

import com.fentanix.api.admin.AddOn;
import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.ExportDeployDataSet;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.IDeploymentOpExportIPO;
import com.fentanix.imex.ExportController;
import com.fentanix.imex.manifest.IncludeOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/*
 * This class is an ExportController used by the layout manager during an export operation to
 * control the export process. It allows the application to stop an export, or cancel the export.
 * It also allows the application to respond to progress made during the export.
 */
public class ImexExportController
    implements ExportController
{

    /**
     * Logger for Deploy
     */
    private static BaseLogger logger = BaseLogger.getBaseLogger(ImexExportController.class,
        SubSystem.FDM);

    private static final long DEFAULT_ASSET_MODIFIED_TOLERANCE = 30 * 1000;

    private static long assetModifiedTolerance = -1;

    // the export operation that is using this controller
    private ExportDeployDataSet exportOp = null;

    // the previous progress count, so we know how many objects to add to the
    // progress monitor
    private long previousItemsProcessed = 0;

    /**
     * Constructor
     * @param exportOp the export operation context that is using this export controller
     */
    public ImexExportController(ExportDeployDataSet exportOp)
    {
        // hold a local reference to the exportOp
        this.exportOp = exportOp;

        // reset the status fail count to 0 since this is now starting a new
        // export.
        exportOp.getStatus().setFailCount(0);
    }

    /**
     * Implemented to allow/disallow the exporting of a specific content engine object before it is
     * exported.
     *
     * @param io the object I am preparing to export
     * @param preObjects a history of pre-write objects
     * @param incOpts the indicated IncludeOptions
     */
    @Override
    public boolean preWrite(IndependentObject io, ArrayList preObjects,
    		IncludeOptions incOpts)
    {
        Perf.beginOperation(exportOp);
        Perf.beginSubOperation(exportOp, "By Class",
            io.getClassName());

        if (logger.isDebugEnabled())
        {
            logger.debug(ECMDomain.getCEObjectInfoLine(
                "Exporting object of ", io));
        }

        if (skipAddOnAsset(io))
        {
            Perf.endSubOperation(exportOp, "By Class",
                io.getClassName());
            Perf.endOperation(exportOp);
            return false;
        }
        else
        {
            // check if we need to perform hidden dependencies
            boolean isIncludingRelatedObjects = incOpts
                .isSet(IncludeOptions.IncludeOption.USER_DEFINED_OBJECTS);

            if (isIncludingRelatedObjects)
            {
                if (io instanceof IndependentlyPersistableObject)
                {
                    try
                    {
                        ModuleLoader moduleLoader = exportOp.getExecutor()
                            .getModuleLoader();
                        // set the independentlyPersistableObject

                        exportOp
                            .setIndependentlyPersistableObject((IndependentlyPersistableObject) io);

                        // set the same object for the imex object
                        exportOp.getDeploymentDataIPO()
                            .setIndependentlyPersistableObject(
                                (IndependentlyPersistableObject) io);

                        // set the object list
                        exportOp.setHiddenDependencyList(preObjects);

                        // set the target ecmdomain
                        exportOp.setTargetECMDomain(exportOp.getECMDomain());

                        // run the deployment modules registered for each class of the object
                        Vector<String> classList = ECMDomain.getClassList(io);
                        Iterator<String> iter = classList.iterator();
                        while (iter.hasNext())
                        {
                            String className = iter.next();
                            if (moduleLoader.isDeploymentModuleIPO(className,
                                exportOp.getOperationType()))
                            {
                                Vector<IDeploymentModuleIPO> modules = moduleLoader
                                    .getDeploymentModulesIPO(className,
                                        exportOp.getOperationType());
                                findHiddenDependencies(exportOp, modules);
                            }
                        }

                        return true;
                    }
                    // On an abort, skip this object; hidden dependency
                    // processing should not cause the export to abort
                    catch (AbortOperationException e)
                    {
                        logger.error(e.getMessage());
                        Perf.endSubOperation(exportOp, "By Class",
                            io.getClassName());
                        Perf.endOperation(exportOp);
                        return false;
                    }

                }
                else
                {
                    return true;
                }
            }
            else
            {
                return true;
            }
        }
    }

    private boolean skipAddOnAsset(IndependentObject io)
    {
        boolean assetShouldBeSkipped = false;
        if ((!CLIPreferences.alwaysExportAddOnMetadata())
            && ((io instanceof ClassDefinition)
                || (io instanceof PropertyTemplate) || (io instanceof ChoiceList)))
        {
            Properties props = io.getProperties();
            AddOn addOn = null;
            Date dateCreated = null;
            Date dateLastModified = null;
            // to see if we need to exclude the asset, we first need to find the
            // AddOn.
            if (props.isPropertyPresent("InstalledByAddOn"))
            {
                // is it installed by an addOn?
                addOn = (AddOn) props.getObjectValue("InstalledByAddOn");
            }
            if (addOn != null)
            {
                // after checking preferences, we can basically let AddOn Assets
                // that are never modified be skipped:
                if (CLIPreferences.neverExportAddOnMetadata())
                {
                    assetShouldBeSkipped = true;
                }
                else if (props.isPropertyPresent("DateCreated"))
                {
                    dateCreated = props.getDateTimeValue("DateCreated");
                    if (props.isPropertyPresent("DateLastModified"))
                    {
                        dateLastModified = props
                            .getDateTimeValue("DateLastModified");
                        assetShouldBeSkipped = neverModifiedKindOf(dateCreated,
                            dateLastModified);
                    }
                }
                if ((assetShouldBeSkipped) && (logger.isDebugEnabled()))
                {
                    logger.debug(ECMDomain.getCEObjectInfoLine(
                        "Skipping AddOn asset ", io));
                }
            }
        }
        return assetShouldBeSkipped;
    }

    /**
     * Determines whether our asset should be programmatically skipped due to having been created by
     * an add-on and then never modified.
     *
     * @param dateCreated
     * @param dateLastModified
     *            the time difference must not be more than the system's
     *            assetModifiedTolerance
     * @return true if the asset counts as never modified
     */
    private boolean neverModifiedKindOf(Date dateCreated, Date dateLastModified)
    {
        if (assetModifiedTolerance == -1)
        {
            assetModifiedTolerance = DEFAULT_ASSET_MODIFIED_TOLERANCE;
            String modifiedToleranceProp = System
                .getProperty("com.fentanix.fdm.assetModifiedTolerance");
            if (modifiedToleranceProp == null)
            {
                logger.debug("Using default assetModifiedTolerance of "
                    + Long.toString(assetModifiedTolerance));
            }
            else
            {
                try
                {
                    assetModifiedTolerance = Long
                        .parseLong(modifiedToleranceProp.trim());
                    if (assetModifiedTolerance < 0)
                    {
                        assetModifiedTolerance = DEFAULT_ASSET_MODIFIED_TOLERANCE;
                        logger
                            .warn("Negative value for com.fentanix.fdm.assetModifiedTolerance; instead using default of "
                                + Long.toString(assetModifiedTolerance));
                    }
                    logger.debug("Using modified assetModifiedTolerance of "
                        + Long.toString(assetModifiedTolerance));
                }
                catch (NumberFormatException e)
                {
                    logger
                        .warn("Non-numeric value for com.fentanix.fdm.assetModifiedTolerance; using default of "
                            + Long.toString(assetModifiedTolerance));
                }
            }
        }

        boolean kindOfNeverModified;
        if ((dateLastModified == null) || (dateCreated == null))
            kindOfNeverModified = true;
        else
        {
            long modifiedHowLongAfterCreated = dateLastModified.getTime()
                - dateCreated.getTime();
            kindOfNeverModified = modifiedHowLongAfterCreated <= assetModifiedTolerance;
        }
        return kindOfNeverModified;
    }

    /**
     * Calls the modules that will find the hidden dependencies of the object being processed
     *
     * @param op
     *            the deployment operation
     * @param modules
     *            a vector with all the applicable modules for the type of the object being
     *            processed
     * @throws AbortOperationException
     */
    private void findHiddenDependencies(IDeploymentOpExportIPO op,
        Vector<IDeploymentModuleIPO> modules)
        throws AbortOperationException
    {

        for (int i = 0; i < modules.size(); i++)
        {
            IDeploymentModuleIPO module = modules.get(i);
            Perf.beginSubOperation(exportOp, "Deployment Modules",
                module.getDescriptiveName());
            module.findHiddenDependencies(op);
            Perf.endSubOperation(exportOp, "Deployment Modules",
                module.getDescriptiveName());
        }
    }

    /**
     * <p>
     * This method is called by a layout manager immediately after writing an object to the current
     * layout. This method is thus only called for objects that were actually exported, not for
     * objects that were excluded due to layout rules, preWrite() rejection, incremental exports, or
     * for other reasons.
     * </p>
     *
     * @param io
     *            the object that has just been exported.
     *
     */
    @Override
    public void postWrite(IndependentObject io)
    {
        // after the object has been exported,
        // record it in the export object list.
        try
        {
            exportOp.getExportObjectList().writeItem(io);
        }
        catch (Exception e1)
        {
            throw new RuntimeException(e1);
        }
        finally
        {
            Perf.endSubOperation(exportOp, "By Class",
                io.getClassName());
            Perf.endOperation(exportOp);
        }
    }

    /**
     * <p>
     * This method is called by a layout manager before processing each object. The controller can
     * respond by hinting that the layout manager should stop -- that is, that the layout manager
     * should cleanly abort the layout operation, closing any open files, releasing resource
     * <p>
     * Called prior to processing each object, so 0, 1, 2... exported objects have been processed.
     * Layout Manager should stop immediately (no next object).
     *
     * @param itemsProcessed
     *            number of items that have been processed.
     * @return true if the export should stop
     */
    @Override
    public boolean shouldStop(long itemsProcessed)
    {
        IProgressMonitor monitor = exportOp.getMonitor();

        exportOp.getStatus().setSuccessCount((int) itemsProcessed);

        // notify the callback, if any
        ExportDeployDataSet.ICallback callback = exportOp.getCallBack();
        if (callback != null)
            callback.callback(itemsProcessed);

        if (monitor != null)
        {
            if (monitor.isCanceled())
                return true;

            long delta = itemsProcessed - previousItemsProcessed;
            monitor.worked((int) delta);
            //only update the monitor subTask text if we have something to add:
            //for the first 10, every 10th, or after a jump of 10 or more
            if (delta > 0 &&
            		(itemsProcessed <= 10 ||
             		itemsProcessed % 10 == 0 ||
            		delta >= 10))
            {
                String msg = Messages.ImexExportController_6;
                monitor.subTask(NLS.bind(msg, Long.toString(itemsProcessed)));
            }
            previousItemsProcessed = itemsProcessed;
        }

        return false;
    }

    /**
     * Implemented to allow/disallow the exporting of an object after an exception is thrown in the
     * pre-export processing.
     *
     * @param io
     *            the object causing the failure.
     * @param ere
     *            the exception
     *
     * @return always true, so that the export keeps processing
     */
    @Override
    public boolean failure(IndependentObject io,
        EngineRuntimeException ere)
    {
        // increment count of failures
        exportOp.getStatus().incrementFailCount();

        // save an exception/object pair in the status transcript
        exportOp.getStatus().addContentEngineRuntimeException(
            new Status.ContentEngineRuntimeException(ere, io));

        // keep processing the export
        return true;
    }

    /**
     * <p>
     * This callback is called immediately before writing a property for an object that is being
     * written. Objects which can not have properties will never result in a call to this method.
     * </p>
     *
     *
     *
     * @param eo
     *            the object which is being written.
     * @param cd
     *            the class metadata for the object being written.
     * @param pd
     *            the property which is about to be written.
     * @return a flag indicating whether to allow the specified property to be written.
     *
     */
    @Override
    public boolean preProcessProperty(EngineObject eo, ClassDescription cd,
        PropertyDescription pd)
    {
        // every property is written
        return true;
    }

}
