package com.fentanix.deployment.common;

import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyString;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.ContentAdaptor;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IContentParser;
import com.fentanix.deployment.engine.IContentTransferData;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.IDeploymentOp;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpExportIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.JSONContentAdaptor;
import com.fentanix.deployment.engine.JSONPathExpression;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.XMLContentAdaptor;
import com.fentanix.deployment.modules.FormTemplateModule;
import com.fentanix.deployment.modules.ICMPageModule;
import com.fentanix.deployment.modules.WorkflowDefinitionModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.wink.json4j.JSON;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONArtifact;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * ContentTransferData provides methods for accessing content in a ContentTransfer object,
 * whether the content is an external file referenced by the Content property or a stream accessed via
 * ContentTransfer.accessContentStream().
 */
public class ContentTransferData implements IContentTransferData, DeploymentConstants {
	/**
	 * Set by init from the Content property; every read and write path below branches on
	 * sourceIsAFile.
	 */
	private ContentTransfer ct = null;
    private IDeploymentModuleIPO module = null;
    private IDeploymentOp op = null;
    private boolean sourceIsAFile = false;
    private String pathToSourceContent = null;
    private String pathToDestinationContent = null;
    /**
     * Content-type flags filled by checkContent; both stay false for a stream source or when the
     * module has a custom parser.
     */
    private boolean hasXmlDeclaration = false;
    private boolean isXML = false;
    private boolean isJSON = false;
    private IContentParser customParser = null;
    
    /**
     * 
     * @param op  The operation that is currently running
     * @param module  The module that owns this content transfer object.
     * @param sourceContentFolder   System-dependent path to the source directory
     * @param destinationContentFolder  System-dependent path to the destination directory
     * @param ct  A ContentTransfer object
     * @throws AbortOperationException if initialization fails
     */
    public ContentTransferData(IDeploymentOp op, IDeploymentModuleIPO module, String sourceContentFolder, String destinationContentFolder, ContentTransfer ct) throws AbortOperationException {
        this.op = op;
        this.module = module;
        this.ct = ct;
        init(sourceContentFolder, destinationContentFolder);
    }
    
    private void init(String sourceContentFolder, String destinationContentFolder) throws AbortOperationException {
        // Placeholder used in error messages when the content comes from the ContentTransfer
        // stream rather than a file.
        pathToSourceContent = "[Content Stream]";
        
        // Is the content in a file?
        // If the "Content" property is present, the content is in a file referenced in the property.
        // Use the value of the property, which is relative to the content folder, to calculate
        // the path.
        if (ct.getProperties().isPropertyPresent("Content")) {
            Property contentProp = ct.getProperties().get("Content");
            // A Content property of any other type leaves sourceIsAFile false, which aborts every
            // operation except EXPORT below.
            if (contentProp instanceof PropertyString) {
            	sourceIsAFile = true;
            	String externalRef = contentProp.getStringValue();
            	
            	// If we're on a Unix system, need to change all "\" to "/" in the reference before
            	// adding the content folder.
            	if (File.separatorChar == '/') {
            		// On Unix a reference such as "forms\a.xml" becomes "forms/a.xml", a subfolder
            		// path rather than a file name containing a backslash.
            		externalRef = externalRef.replace("\\", "/");
            	}
            	pathToSourceContent = sourceContentFolder + File.separator + externalRef;
            	pathToDestinationContent = destinationContentFolder + File.separator + externalRef;
            	
            	// The reference must resolve to a location inside the content folders.
            	try {
            		// The same relative reference is joined to both folders, so both results are
            		// checked; a reference like "../x" resolves outside them and aborts.
            		if (!isInsideFolder(sourceContentFolder, pathToSourceContent)
            				|| !isInsideFolder(destinationContentFolder, pathToDestinationContent)) {
            			throw new AbortOperationException(NLS.bind(Messages.ContentTransferData_8, externalRef));
            		}
            	} catch (IOException e) {
            		// If canonicalising fails, the reference is treated the same as one outside
            		// the folders.
            		throw new AbortOperationException(NLS.bind(Messages.ContentTransferData_8, externalRef), e);
            	}
            }
        }
        
        // If we're in EXPORT, we expect the ContentTransfer object to have a stream, not a reference.
        // Otherwise, we expect a reference.
        if (op.getOperationType() == DeploymentConstants.OperationType.EXPORT) {
        	// EXPORT reads the ContentTransfer stream; every other operation reads and writes the
        	// external file, so the wrong kind of source aborts here.
        	if (sourceIsAFile) {
	            throw new AbortOperationException(Messages.ContentTransferData2_2);
        	}
        } else {
            if (!sourceIsAFile) {
                throw new AbortOperationException(Messages.ContentTransferData2_3);                        	
            }
        }
    }
    
    // Returns true if the path resolves to a location inside the given folder
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        // Canonical paths resolve "." and ".." before the prefix comparison.
        String base = new File(folder + File.separator).getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/src2/x" from passing as inside
        // "/data/src"; a root like "/" already ends with one.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        String target = new File(path).getCanonicalPath();
        // Example: folder "/data/src" and path "/data/src/../etc/x" canonicalise to "/data/src/"
        // and "/data/etc/x", so the check fails.
        return target.startsWith(base);
    }
    
    // Gets the module's custom parser; without one, checks whether the file content is XML or JSON
    private void checkContent() throws MappingException, AbortOperationException {
        // Fetched on every call; when a custom parser is present no sniffing is done, and
        // processContent always takes the XML path.
        customParser = module.getContentParser();

        if (customParser == null) {
        
            // If the parser is null, check for XML or JSON, otherwise throw an exception
            try {
                // Only a file source is sniffed; a stream source without a parser leaves both
                // flags false, and processContent then only logs.
                if (sourceIsAFile) {
                    String firstLine = XPathUtil.getFirstLine(pathToSourceContent);
                    if (firstLine == null) {
                        // A null first line, as from an empty file, means the type cannot be
                        // determined.
                        throw new MappingException(Messages.ContentTransferData_16);	// Cannot determine content type.
                    }
                    firstLine = firstLine.trim();
                    hasXmlDeclaration = false;
                    // Any leading "<" counts as XML, including a comment or doctype; the
                    // declaration flag is kept so that the rewritten file matches the source.
                    if (firstLine.startsWith("<")) {
                        isXML = true;
                        hasXmlDeclaration = XPathUtil.hasXMLDeclaration(firstLine);
                    } else if (firstLine.startsWith("{") || firstLine.startsWith("[")){
                        isJSON = true;
                    } else {
                    	throw new MappingException(Messages.ContentTransferData_16);	// Cannot determine content type.
                    }
                }
            } catch (AbortOperationException e) {
                // An AbortOperationException from reading the first line is rewrapped with the
                // file path, and the original message is appended.
                String message = NLS.bind(Messages.ContentTransferData_8, pathToSourceContent);
                message += e.getMessage();
                throw new AbortOperationException(message, e);	// Cannot read the contents of the content file.
            }
        }    	
    }
    
    // If there is a custom parser, ask it to return a JSON object. Otherwise, read the JSON content.
    private JSONArtifact readJSONFromContent() throws AbortOperationException {
        JSONArtifact content = null;
        InputStream in = getContentInputStream();
        try {
        if (customParser == null) {
            // Without a parser, a stream source yields null, which processJSONContent turns into
            // an abort.
            if (sourceIsAFile) {
        		// Load the content into memory as a JSON object hierarchy.
            	try {
        			content = JSON.parse(in);
        			op.getLogger().debug("JSON content =\n" + content.write(4), new String[0]);
            	} catch (JSONException e) {
            		String message = NLS.bind(Messages.ContentTransferData_8, pathToSourceContent);
            		message += e.getMessage();
            		throw new AbortOperationException(message, e);	// Cannot read the content file...
            	}
            } 
        } else {
            try {
                // The parser's result must be a JSONArtifact; anything else fails the cast with a
                // ClassCastException, which is not caught here.
                content = (JSONArtifact) customParser.parseContentFromInputStream(in);
            } catch (AbortOperationException e) {
                String msg = NLS.bind(Messages.ContentTransferData_13, module.getClass().getCanonicalName());	// Attempt to parse document content using {0} failed.
                throw new AbortOperationException(msg, e);
            }
        }
        
        } finally {
            Util.closeQuietly(in);
        }
        return content;
    }
    
    // Write the JSON artifact back to its designated file in the ContentTransfer object
    private void writeJSONToContentTransfer(JSONArtifact content) throws AbortOperationException {
        // Only file sources can be written back; converted content from a stream source aborts.
        if (sourceIsAFile) {
            File destination = new File(pathToDestinationContent);
            File destinationContentDir = destination.getParentFile();
            // Creates missing parent folders; if that fails, opening the file below throws and the
            // operation aborts.
            destinationContentDir.mkdirs();
            
            try {
                FileOutputStream out = new FileOutputStream(destination);
                try {
                // Output is always UTF-8, whatever encoding the source used.
                OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
                
                // A JSONObject writes itself; a JSONArray is written as a string
            	if (content instanceof JSONObject) {
            	    content.write(writer);
            	} else if (content instanceof JSONArray) {
            	    String strContent = ((JSONArray) content).toString(0);
                    writer.write(strContent);
            	} 
                // An artifact that is neither an object nor an array leaves the destination file
                // empty.
                writer.close();
                } finally {
                    Util.closeQuietly(out);
                }
            } catch (IOException e) {
                String msg = NLS.bind(Messages.ContentTransferData_36, destination.getAbsolutePath());	// Error writing JSON data to {0}.
                throw new AbortOperationException(msg, e);
            } catch (JSONException e) {
                String msg = NLS.bind(Messages.ContentTransferData_36, destination.getAbsolutePath());	// Error writing JSON data to {0}.
                throw new AbortOperationException(msg, e);
            }
        } else {
            String msg = Messages.ContentTransferData_15;	// ICM page contents supplied in ContentTransfer object are not supported.
            throw new AbortOperationException(msg);
        }
    }
    
	// Parse the content using the array of content adaptors provided by the module.
	// If the parse fails in any way, throw AbortOperationException and let the
	// caller abort the operation.
	private void parseJSONContent(Vector<ContentAdaptor> adaptors, JSONArtifact content) throws MappingException, AbortOperationException {
		// Adaptors that are not JSONContentAdaptor are skipped; each expression's update is
		// applied before the next one runs, so later expressions see earlier conversions.
		Iterator<ContentAdaptor> it = adaptors.iterator();

		JSONContentAdaptor jsonAdaptor;
		while (it.hasNext()) {
			ContentAdaptor adaptor = it.next();
			if (adaptor instanceof JSONContentAdaptor) {
				jsonAdaptor = (JSONContentAdaptor) adaptor;
				JSONPathExpression[] expArray = jsonAdaptor.getOperableJSONPathExpressions();
				int numExpressions = expArray.length;

				// Process each expression in the array
				for (int iExp = 0; iExp < numExpressions; iExp++) {
					JSONPathExpression exp = expArray[iExp];

					// Process each node in the document that matches the expression
					List<Object> matchesInContent = null;
					try {
					    // Any exception from evaluation aborts; a null expression also lands here
					    // via its NullPointerException, hence the null check in the message.
					    matchesInContent = exp.evaluate(content);
					} catch (Exception e) {
						String msg = NLS.bind(Messages.ContentTransferData_38, (exp == null ? "" : exp.toString()));	// Error evaluating expression: {0}
						throw new AbortOperationException(msg, e);
					}
					// Holds one converted value per match, in match order, so that updateValue can
					// pair them by index.
					List<Object> convertResults = new ArrayList<Object>(matchesInContent.size());
					for (Object matchingNodeInContent : matchesInContent) {

						// Call the appropriate function, based on operation
					    Object update = null;
						// Only the first matching operation interface is used. Adaptor exceptions
						// pass up unwrapped here, unlike in the XML path.
						if (op instanceof IDeploymentOpConvertIPO) {
							update = jsonAdaptor.convertContent((IDeploymentOpConvertIPO) op, matchingNodeInContent);
							convertResults.add(update);	// Hang on to the converted item until we have looked at all the matches.
						} else if (op instanceof IDeploymentOpCreateHalfMapIPO) {
							jsonAdaptor.createHalfMap((IDeploymentOpCreateHalfMapIPO) op, matchingNodeInContent);
						} else if (op instanceof IDeploymentOpValidationIPO) {
							jsonAdaptor.validateImport((IDeploymentOpValidationIPO) op, matchingNodeInContent);
						} else if (op instanceof IDeploymentOpExportIPO) {
							jsonAdaptor.findMissingDependencies((IDeploymentOpExportIPO) op, matchingNodeInContent);
						}
					}
					
					// After all the relevant items in the document have been examined, if the operation is a conversion, use
					// the convertResults array to update the document.
					if (op instanceof IDeploymentOpConvertIPO) {
					    // The document is changed only after every match has been visited, so the
					    // evaluated matches stay unchanged during conversion.
					    exp.updateValue(content, convertResults);
					}
				}
			}
		}
	}
    
	
	
	// XML parsing
	
	
    // Gets generic XML data from the file indicated by pathToSourceContent, if present. 
    // If the module provides a parser, then call the parser instead
    private Document readXMLFromContent() throws AbortOperationException, MappingException {
         Document contentTree = null;
         // Without a parser, a stream source yields null, which processXMLContent turns into an
         // abort.
         InputStream in = getContentInputStream();
         try {
         if (customParser == null) {
             if (sourceIsAFile) {
        		// Load the content into memory as a DOM document.
        		InputSource input = null;
        		try {
        			input = new InputSource(in);
        			contentTree = XPathUtil.loadXMLDocument(input, false, false);
        		} catch (AbortOperationException e) {
        			String message = NLS.bind(Messages.ContentTransferData_8, pathToSourceContent);
        			message += e.getMessage();
        			throw new AbortOperationException(message, e);	// Cannot read the XML content file...
        		}
             } 
         } else {
             try {
                 // The parser's result must be a DOM Document, because processContent sends every
                 // custom parser down this path.
                 contentTree = (Document) customParser.parseContentFromInputStream(in);
             } catch (AbortOperationException e) {
                 String msg = NLS.bind(Messages.ContentTransferData_14, module.getClass().getCanonicalName());	// Attempt to parse document content using {0} failed.
                 throw new AbortOperationException(msg, e);
             }
         }
         
         } finally {
             Util.closeQuietly(in);
         }
         return contentTree;
    }
    
    // Write the XML document back to its designated file in the ContentTransfer object
    private void writeXMLToContentTransfer(Document contentTree) throws AbortOperationException {
        if (sourceIsAFile) {
            writeXMLToExternalContent(contentTree);
        } else {
            String msg = Messages.ContentTransferData_15;	// ICM page contents supplied in ContentTransfer object are not supported.
            throw new AbortOperationException(msg);
        }
    }
    
    // Attempts to write out an XML document object to the designated file in the ContentTransfer object
    private void writeXMLToExternalContent(Document contentTree) throws AbortOperationException {
 
        // Find out what we got for doctypes when we read in the document
        DocumentType docType = contentTree.getDoctype();
        // The doctype is read from the parsed tree because the Transformer writes no DOCTYPE
        // unless these properties are set.
        String dtdSystem = docType != null ? docType.getSystemId() : null;
        String dtdPublic = docType != null ? docType.getPublicId() : null;

        // Create the output destination
        File destination = new File(pathToDestinationContent);
        File destinationContentDir = destination.getParentFile();
        // Creates missing parent folders; if that fails, opening the file below throws and the
        // operation aborts.
        destinationContentDir.mkdirs();
        
        // Create the transformer that writes the XML content back to its file.
        // The XML declaration is written only if the source had one; the doctype is kept.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // Empty values forbid external DTD and stylesheet access during the transform.
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        try {
            FileOutputStream out = new FileOutputStream(destination);
            try {
            // Written as UTF-8, which matches the transformer's default declared encoding.
            OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            // A declaration is written only when the source file had one, so a round trip adds
            // none.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, hasXmlDeclaration ? "no" : "yes");
            if (dtdSystem != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdSystem);
            }
            if (dtdPublic != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dtdPublic);
            }
            transformer.transform(new DOMSource(contentTree), new StreamResult(writer));
            writer.close();
            } finally {
                Util.closeQuietly(out);
            }
        } catch (TransformerConfigurationException e) {
            String msg = Messages.ContentTransferData_29;	// Error configuring transformer that writes extracted content.
            throw new AbortOperationException(msg, e);
        } catch (TransformerException e) {
            String msg = NLS.bind(Messages.ContentTransferData_30, destination.getAbsolutePath());	// Error writing XML file content to {0}.
            throw new AbortOperationException(msg, e);
        } catch (IOException e) {
            String msg = NLS.bind(Messages.ContentTransferData_31, destination.getAbsolutePath());	// I/O error creating destination file {0}.
            throw new AbortOperationException(msg, e);
        }
    }
    
	// Parse the content using the array of content adaptors provided by the module.
	// If the parse fails in any way, throw MappingException or AbortOperationException and let the
	// caller abort the operation.
	private void parseXMLContent(Vector<ContentAdaptor> adaptors, Document contentTree) throws MappingException, AbortOperationException {
		// Non-XML adaptors are skipped; a conversion edits the matched nodes in place while the
		// match list is being walked.
		Iterator<ContentAdaptor> it = adaptors.iterator();
		NodeList matchesInContent;
		Node matchingNodeInContent;

		XMLContentAdaptor xmlAdaptor;
		while (it.hasNext()) {
			ContentAdaptor adaptor = it.next();
			if (adaptor instanceof XMLContentAdaptor) {
				xmlAdaptor = (XMLContentAdaptor) adaptor;
				XPathExpression[] expArray = xmlAdaptor.getOperableXPathExpressions();
				int numExpressions = expArray.length;

				// Process each expression in the array
				for (int iExp = 0; iExp < numExpressions; iExp++) {
					XPathExpression exp = expArray[iExp];

					// Process each node in the document that matches the expression
					matchesInContent = null;
					try {
						matchesInContent = (NodeList) exp.evaluate(contentTree, XPathConstants.NODESET);
					} catch (XPathExpressionException e) {
						String msg = NLS.bind(Messages.ContentTransferData_33, (exp == null ? "" : exp.toString()));	// Error evaluating expression: {0}
						throw new AbortOperationException(msg, e);
					}
					
					for (int iMatch = 0; iMatch < matchesInContent.getLength(); iMatch++) {
						matchingNodeInContent = matchesInContent.item(iMatch);

						// Call the appropriate function, based on operation
						try {
							if (op instanceof IDeploymentOpConvertIPO) {
								xmlAdaptor.convertContent((IDeploymentOpConvertIPO) op, matchingNodeInContent);
							} else if (op instanceof IDeploymentOpCreateHalfMapIPO) {
								xmlAdaptor.createHalfMap((IDeploymentOpCreateHalfMapIPO) op, matchingNodeInContent);
							} else if (op instanceof IDeploymentOpValidationIPO) {
								xmlAdaptor.validateImport((IDeploymentOpValidationIPO) op, matchingNodeInContent);
							} else if (op instanceof IDeploymentOpExportIPO) {
								xmlAdaptor.findMissingDependencies((IDeploymentOpExportIPO) op, matchingNodeInContent);
							}
						} catch (MappingException e) {
							// The adaptor's message is appended after a blank line so that it
							// survives the rewrap with the document path.
							String msg = NLS.bind(Messages.ContentTransferData_35, pathToSourceContent);	// Cannot convert content of document {0}.
							msg += "\n\n" + e.getMessage();
							throw new MappingException(msg, e);
						} catch (AbortOperationException e) {
							String msg = NLS.bind(Messages.ContentTransferData_37, pathToSourceContent);	// Cannot convert content of document {0} because of error.
							throw new AbortOperationException(msg, e);
						}
						
					}
				}
			}
		}
	}


 
	// Return an input stream for content either from the external file or the ContentTransfer object.
	@SuppressWarnings("resource")
    public InputStream getContentInputStream() throws AbortOperationException {
		// The caller owns the returned stream and must close it; a file source is opened anew on
		// every call.
		InputStream in = null;
		
		// Set input stream from the content transfer
		if (sourceIsAFile) {
			try {
				File source = new File(pathToSourceContent);
				in = new FileInputStream(source);
			} catch (FileNotFoundException e) {
				String msg = NLS.bind(Messages.ContentTransferData_12, pathToSourceContent);	// Input content file not found: {0}.
				throw new AbortOperationException(msg, e);
			}
		} else {
			in = ct.accessContentStream();
		}
		
		return in;
		
	}
	
	// Returns an open OutputStream for writing the document content to the destination file,
	// or null if the module's content is not written out.
	public OutputStream getContentOutputStream() throws AbortOperationException {
	    // Content is written only for workflow definitions, ICM pages and IBM form templates.
	    if ((!(module instanceof WorkflowDefinitionModule)) && (!(module instanceof ICMPageModule)) &&
	    		(!(module instanceof FormTemplateModule) || !((FormTemplateModule) module).isIBMFormTemplate())	// For forms, output the document only for IBM forms.
	    	) {
	        // Null tells the caller to skip writing for this module; it is not an error.
	        return null;
	    }

		// Create the destination file stream
		File destination = new File(pathToDestinationContent);
		File destinationContentDir = destination.getParentFile();
		destinationContentDir.mkdirs();
		try {
			op.getLogger().debug("Writing to {0}.", new String[] {pathToDestinationContent});
			// Opening the stream truncates any existing destination file; the caller must close
			// it.
			return new FileOutputStream(destination);
		} catch (IOException e) {
			String msg = NLS.bind(Messages.ContentTransferData_31, destination.getAbsolutePath());
			throw new AbortOperationException(msg, e);
		}
	}
	
    // Processes the content of the document associated with this ContentTransfer Object for 
    // import, export, and convert operations.
    public void processContent() throws MappingException, AbortOperationException {
    	checkContent();
		// A custom parser always takes the XML route, even when the content is JSON.
		if (customParser != null || isXML) {
			processXMLContent();
		} else if (isJSON) {
			processJSONContent();
		} else {
            // Content of unknown type is skipped with only a debug message; nothing is thrown and
            // nothing is written.
            op.getLogger().debug(Messages.ContentTransferData_16, new String[0]);
		}
	}
    
	// Processes JSON content
	public void processJSONContent() throws MappingException, AbortOperationException{
		JSONArtifact content = readJSONFromContent();
		
		if (content != null) {
			parseJSONContent(module.getContentAdaptors(), content);
			// Only CONVERT_DATA writes back; the other operations only read the content through
			// the adaptors.
			if (op.getOperationType() == DeploymentConstants.OperationType.CONVERT_DATA) {
				writeJSONToContentTransfer(content);
			}
			
		} else {
			String msg = Messages.ContentTransferData_34;	// JSON-like document specified, but the content could not be read or was not in JSON format.
			throw new AbortOperationException(msg);
		}
	}
	
    // Processes XML content
    public void processXMLContent() throws MappingException, AbortOperationException{
        Document contentTree = readXMLFromContent();
        if (contentTree != null) {
            parseXMLContent(module.getContentAdaptors(), contentTree);
            if (op.getOperationType() == DeploymentConstants.OperationType.CONVERT_DATA) {
            	writeXMLToContentTransfer(contentTree);
            }
        } else {
            String msg = Messages.ContentTransferData_32;	// XML document specified, but the content could not be read or was not valid XML.
            throw new AbortOperationException(msg);
        }
    }
}
//------<End of ContentTransferData>------
