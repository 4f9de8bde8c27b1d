package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/*****************************************************************************
 * This class is family of HalfMap. It uses the names of the generic methods
 *  and override them to handle the specific difference of processing due to
 *  the structure of this data file type. Refer to HalfMap.java for details.
 *  
 *****************************************************************************
 */
public class PrincipalHalfMap extends HalfMap {

    /*************************************************************************
     * The constructor assigns a Displayable's name and icon.
     ************************************************************************* 
     */
    public PrincipalHalfMap(Environment parent) {
        // The name is a message key and the icon an image key, both passed through to HalfMap.
        super(parent, "Label_PrincipalData", "halfmap_icon");
    }

    /*************************************************************************
     * Does this object support the specified action ID, i.e. will
     * it accept an invocation of actionWasSelected() for that ID?
     ************************************************************************* 
     */
    public boolean supportsAction(String actionId) {
        // No actions are offered for principal half maps.
        return false;
    }
    
    @Override
    public int getTypeNumber() {
    	return 1;
    }
    
    /*************************************************************************
     * Validates and loads the data file
     * 
     *************************************************************************
     */
    @Override
    public void loadEnvData() throws AbortOperationException {
        PrincipalHalfMapSAXHandler saxHandler = new PrincipalHalfMapSAXHandler();
        
        // envData is emptied first, so a failed validation or parse leaves it empty and isLoaded
        // unchanged.
        envData.clear();
        
        Util.checkFileExists(dataFileName, "", Messages.EnvironmentDataBase_0);
        
        // get the XML schema data from the plug-in and 
        // perform the schema validation, if available
        URL urlXSDFile = XPathUtil.getPluginFileURL(schemaPackage, schemaPath);
        // Schema validation is skipped when the plug-in provides no schema file.
        if (urlXSDFile != null) {
            SchemaValidator.performSchemaValidation(
                    dataFileName, urlXSDFile);      
        }
        
        // Every parse failure is rethrown as AbortOperationException carrying the original
        // message.
        try {
            SimpleXMLParser.createReaderAndParseXML(saxHandler, dataFileName);
        } catch (SAXException e) {
            String message = e.getMessage();
            throw new AbortOperationException(message, e);
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            throw new AbortOperationException(message, e);          
        } catch (IOException e) {
            String message = e.getMessage();
            throw new AbortOperationException(message, e);
        } 
        
        // update our data members from the data in the SAX handler.
        fieldNames = saxHandler.getFieldNames();
        envData = saxHandler.getEnvData();
        numLabels = saxHandler.getNumLabeledItems();
        
        isLoaded = true;
        // This records the modification time as of this load.
        lastModified = readFileLastModifiedTime();
    }
    
    /*************************************************************************
     * Save the half map file by opening the file setting its location and
     * writing it out.
     * 
     *************************************************************************
     */
 	@Override
    public void saveEnvData() throws AbortOperationException {
        
        // Checked before opening, so an unusable target is never truncated.
        if (!Util.isOutputFileUsable(dataFileName)) {
            throw new AbortOperationException(NLS.bind(Messages.EnvironmentDataBase_2, dataFileName));
        }
        FileOutputStream fout = null;
        OutputStreamWriter out = null;
        try {
            String newLine = System.getProperty("line.separator");
            fout = new FileOutputStream(dataFileName);
            BufferedOutputStream bout = new BufferedOutputStream(fout);
            out = new OutputStreamWriter(bout, "UTF-8");
            // write the preamble
            out.write("<?xml version=\"1.0\" ");
            out.write("encoding=\"UTF-8\"?>");
            out.write(newLine);
            out.write("<HalfMap type=\"Principal\" version=\"1\">");
            out.write(newLine);
            out.write("  <List>");
            out.write(newLine);
            // write the data
            Iterator<ArrayList<String>> itemIter = envData.iterator();
            while (itemIter.hasNext()) {
                // get the item
                ArrayList<String> item = itemIter.next();
                // prepare the iterators
                Iterator<String> fieldValueIter = item.iterator();
                // Values are paired with field names by position. The first value is the label and
                // matches the first name, which is skipped. An item with more values than field
                // names throws NoSuchElementException.
                Iterator<String> fieldNameIter = fieldNames.iterator();
                // skip the first field name, its value is written as the label
                fieldNameIter.next();
                // write out all of the other fields
                out.write("    <Item label='");
                out.write(XPathUtil.addCleanXMLText(fieldValueIter.next()));
                out.write("'>");
                out.write(newLine);
                while (fieldValueIter.hasNext()) {
                    String fieldName = fieldNameIter.next();
                    out.write("      <");
                    // Field names are written unescaped as element names, so they must be valid
                    // XML names.
                    out.write(fieldName);
                    out.write(">");
                    String fieldValue = fieldValueIter.next();
                    out.write(XPathUtil.addCleanXMLText(fieldValue));	
                    out.write("</");
                    out.write(fieldName);
                    out.write(">");
                    out.write(newLine);
                }
                out.write("    </Item>");
                out.write(newLine);
            }
            // write the postamble
            out.write("  </List>");
            out.write(newLine);
            out.write("</HalfMap>");
            out.write(newLine);
            
            // Flushed and closed before the timestamp is read, so it reflects the finished write.
            out.flush();
            out.close();

            lastModified = readFileLastModifiedTime();
        } catch (FileNotFoundException e) {
                throw new AbortOperationException(e);
        } catch (IOException e) {
                throw new AbortOperationException(e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                } else if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                // ignore, the original outcome stands
            }
        }
        
        // The parent is updated only after a successful write, because every failure above throws
        // first.
        updateParentEnvironment();
    }


}
