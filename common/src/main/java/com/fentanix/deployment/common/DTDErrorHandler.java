package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A parser error handler object that checks for messages that get generated
 * during parsing.
 */
public class DTDErrorHandler extends DefaultHandler {

    /** True if a warning message occurred while parsing. */
    private boolean warningOccurred = false;

    /** True if an error message occurred while parsing. */
    private boolean errorOccurred = false;

    /** True if a fatal error occurred while parsing. */
    private boolean fatalErrorOccurred = false;

    /**
     * One logger shared by all handler instances.
     */
    private static BaseLogger logger = BaseLogger.getBaseLogger(DTDErrorHandler.class, SubSystem.FDM);


    /**
     * A warning alone makes the document invalid, even though parsing continues after it.
     */
    public boolean isValid() {
        return !warningOccurred && !errorOccurred && !fatalErrorOccurred;
    }

    public void warning(SAXParseException ex) throws SAXException {
        logger.warn(buildInfo(ex));
        warningOccurred = true;
    }

    /**
     * Errors and fatal errors throw, so parsing stops at the first one; the flags are never reset,
     * so use one handler per parse.
     */
    public void error(SAXParseException ex) throws SAXException {

        errorOccurred = true;
        throw new SAXException(buildInfo(ex),ex);
    }

    public void fatalError(SAXParseException ex) throws SAXException {

        fatalErrorOccurred = true;
        throw new SAXException(buildInfo(ex),ex);
    }

    private String buildInfo(SAXParseException ex) {

        // Order matches the placeholders: {0} document, {1} line, {2} column, {3} text; the system
        // id may be null, and line or column is -1 when unknown.
        String[] params =
            new String[] {
                ex.getSystemId(),
                "" + ex.getLineNumber(),
                "" + ex.getColumnNumber(),
                ex.getMessage() };

        String msg = NLS.bind(Messages.DTDErrorHandler_2, params); // Parser warning on line: {1}, column: {2} of document: {0} - {3}

        return msg;
    }

    public boolean warningOccurred() {

        return this.warningOccurred;
    }

    public boolean errorOccurred() {

        return this.errorOccurred;
    }

    public boolean fatalErrorOccurred() {

        return this.fatalErrorOccurred;
    }
}
