package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that records which severities occurred: warnings are only logged, while errors and
 * fatal errors stop the parse.
 */
public class SchemaErrorHandler extends DefaultHandler
{
    private boolean warningOccurred = false;
    private boolean errorOccurred = false;
    private boolean fatalErrorOccurred = false;
    private static BaseLogger logger = BaseLogger.getBaseLogger(SchemaErrorHandler.class, SubSystem.FDM);

    public SchemaErrorHandler()
    {

    }

    /**
     * A single warning also makes the document invalid, even though warnings do not stop parsing.
     */
    public boolean isValid()
    {
        return (!warningOccurred && !errorOccurred && !fatalErrorOccurred);
    }

    /**
     * Warning. Logs the warning and records that it occurred.
     * 
     * @param ex
     *            SAX parse exception.
     */
    @Override
    public void warning(SAXParseException ex) throws SAXException
    {
        // Does not throw, so the parser goes on after a warning and later problems are still
        // reported.
        logger.warn(buildInfo(ex));
        warningOccurred = true;
    }

    /**
     * Error.
     * 
     * @param ex
     *            SAX parse exception.
     * 
     * @exception SAXException
     *                Always.
     */
    @Override
    public void error(SAXParseException ex) throws SAXException
    {
        // The flag is set before throwing, so errorOccurred() still reports it after the parser
        // aborts.
        errorOccurred = true;
        throw new SAXException(buildInfo(ex), ex);
    }

    /**
     * Fatal error.
     * 
     * @param ex
     *            SAX parse exception.
     * 
     * @exception SAXException
     *                Always.
     */
    @Override
    public void fatalError(SAXParseException ex) throws SAXException
    {
        // Set before throwing for the same reason as in error().
        fatalErrorOccurred = true;
        throw new SAXException(buildInfo(ex), ex);
    }

    /** Returns a text message for the given exception. */
    public static String buildInfo(SAXParseException ex)
    {

        // Arguments in order: system id, line, column, message. SAXParseException gives -1 for a
        // line or column it does not know.
        String[] values = { ex.getSystemId(), String.valueOf(ex.getLineNumber()), String.valueOf(ex.getColumnNumber()), ex.getMessage() };
        String msg = NLS.bind(Messages.SchemaErrorHandler_0, values);
        return msg;
    }

    /**
     * Returns the warningOccurred.
     * 
     * @return boolean
     */
    public boolean warningOccurred()
    {
        return warningOccurred;
    }

    /**
     * Returns the errorOccurred.
     * 
     * @return boolean
     */
    public boolean errorOccurred()
    {
        return errorOccurred;
    }

    /**
     * Returns the fatalErrorOccurred.
     * 
     * @return boolean
     */
    public boolean fatalErrorOccurred()
    {
        return fatalErrorOccurred;
    }

}
