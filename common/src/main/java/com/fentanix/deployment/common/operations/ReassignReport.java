/*
 * Builds an XML summary of an object-store reassignment run from a status properties file and
 * appends it to ReassignOSReport.xml, which sits in the same folder as that file. makeFinalReport
 * loads the properties and prepares the report file. It then counts the component statuses and
 * asks each addXml* helper for one component entry. Last, it groups the object-store keys by
 * prefix into failed, skipped and reassigned lists. Every addXml* helper looks up its own key,
 * turns the status into a reason message through validateValue, and passes both to addXml, which
 * escapes them. All helpers share the newLine separator, so line endings follow the platform.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.VStatus;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Creates the report XML file for a ReassignObjectStores run
 * from the status properties file it produced.
 **/
public class ReassignReport {

    /**
     * Shared by all instances; used only for error logging, because makeFinalReport reports
     * failures by logging and returning, never by throwing.
     */
    private static BaseLogger logger = BaseLogger.getBaseLogger(ReassignReport.class, SubSystem.FDM);
    /**
     * Platform line separator. A missing component key returns it alone, which leaves a blank line
     * in the report instead of an entry.
     */
    private static final String newLine = System.getProperty("line.separator");

    /**
     * Reads the status properties file and appends the report XML to
     * ReassignOSReport.xml in the same folder.
     */
    public void makeFinalReport(String propFile,String deploymentTreeLocation,
            String srcEnvName, String srcDomainName, String destEnvName, String destDomainName){

        // The nP8 counters tally component statuses over the whole property set, and the nOS
        // counters tally object-store keys by prefix. They are separate passes over the same
        // names.
        int nP8total = 0, nP8pass = 0, nP8warn = 0, nP8error = 0;
        int nOSsucc = 0, nOSskip = 0, nOSfail = 0;

        String reportXmlFile ="";

        File propF = new File(propFile);
        Properties properties = new Properties();
        // With no status file there is nothing to report, so the method returns without creating
        // or touching the report file.
        if (!propF.exists()){
            return;
        }
        FileInputStream fi = null;
        // close sits inside the try, so a failure in load or in close ends the method;
        // closeQuietly covers the case where load threw before close ran.
        try {
            fi = new FileInputStream(propFile);
            properties.load(fi);
            fi.close();
        } catch (IOException e) {
            logger.error("load properties file "+e.toString());
            Util.closeQuietly(fi);
            return;
        }

        try {
            // getAbsoluteFile lets a bare relative name such as "status.properties" resolve to the
            // working directory as its parent; otherwise getParentFile would be null and the
            // report would go to a relative path.
            File propParent = propF.getAbsoluteFile().getParentFile();
            if ( propParent != null ){
                reportXmlFile = propParent.getCanonicalPath() + File.separator + "ReassignOSReport.xml";
            }
            else{
                reportXmlFile = "ReassignOSReport.xml";
            }
            // The bundled res/ReassignOSReport.xsl resource is handed to Util.extractResourceFile
            // with the report path before any XML is built. Any failure there ends the method, so
            // no XML is appended to a report path that was not prepared.
            Util.extractResourceFile(this, "res/ReassignOSReport.xsl", reportXmlFile);
        } catch (AbortOperationException e) {
            logger.error("copy reportXslFile "+e.toString()+" "+reportXmlFile);
            return;
        } catch (IOException e) {
            logger.error("copy reportXslFile "+e.toString()+" "+reportXmlFile);
            return;
        }

        StringBuffer sbXml = new StringBuffer();
        String mainTag = "ReassignObjectStoresStatus";
        // Every attribute value goes through addCleanXMLText, because the environment, domain and
        // tree names come from the caller and may contain quotes or angle brackets.
        sbXml.append("<"+mainTag+" version=\"1.0\""
                + " deploymentTreeLocation=\""+XPathUtil.addCleanXMLText(deploymentTreeLocation)+"\""
                + " srcEnvName=\""+XPathUtil.addCleanXMLText(srcEnvName)+"\""
                + " srcDomainName=\""+XPathUtil.addCleanXMLText(srcDomainName)+"\""
                + " destEnvName=\""+XPathUtil.addCleanXMLText(destEnvName)+"\""
                + " destDomainName=\""+XPathUtil.addCleanXMLText(destDomainName)+"\""
                + " runDateTime=\""+XPathUtil.addCleanXMLText(Util.getCurrentDateTime())+"\">" + newLine);
            
        // Properties is a hash table, so the order of this set is unspecified. Neither the tallies
        // nor the later grouping depend on it, but the order of object stores within one status
        // group does.
        Set<String> propNames = properties.stringPropertyNames();
        Iterator<String> it = propNames.iterator();
        while(it.hasNext()){
            String propName = it.next();
            String value = properties.getProperty(propName);
            // Only values that exactly equal a VALIDATE_STATUS entry are counted. Object-store
            // names and failure reasons normally give -1 and match no case.
            int i = validateValue(value);
            // PASS2, and any index not listed here, falls through with no count. So a SharedDBConn
            // value at PASS2 gets an entry with status Pass but adds nothing to
            // NumberOfPassComponents.
            switch(i){
            case VStatus.PASS:
            case VStatus.PASS1:
                nP8pass++;
                break;
            case VStatus.WARN:
            case VStatus.WARN1:
            case VStatus.WARN2:
                nP8warn++;
                break;
            case VStatus.ERROR:
            case VStatus.ERROR1:
            case VStatus.ERROR2:
            case VStatus.ERROR3:
            case VStatus.ERROR4:
            case VStatus.ERROR5:
            case VStatus.ERROR6:
            case VStatus.ERROR7:
            case VStatus.ERROR8:
                nP8error++;
                break;
            }
        }
        // The total is the sum of the three buckets, not the number of keys. With 4 pass, 1 warn,
        // 2 error and 3 object-store keys, it is 7.
        nP8total = nP8pass + nP8warn + nP8error;
        
        sbXml.append("\t<NumberOfTested>"+nP8total+"</NumberOfTested>" + newLine);
        sbXml.append("\t<NumberOfErrorComponents>"+nP8error+"</NumberOfErrorComponents>" + newLine);
        sbXml.append("\t<NumberOfWarnComponents>"+nP8warn+"</NumberOfWarnComponents>" + newLine);
        sbXml.append("\t<NumberOfPassComponents>"+nP8pass+"</NumberOfPassComponents>" + newLine);
        sbXml.append("\t<P8Components>" + newLine);
        
        // The helpers run in a fixed order, and that order is the order of the component entries
        // in the report. Each helper returns just a line separator when its key is absent.
        sbXml.append(addXmlPE(properties));
        sbXml.append(addXmlRE(properties));
        sbXml.append(addXmlMS(properties));
        sbXml.append(addXmlCF(properties));
        sbXml.append(addXmlDS(properties));
        sbXml.append(addXmlOS(properties));
        sbXml.append(addXmlKS(properties));
        sbXml.append(addXmlSDC(properties));
        sbXml.append(addXmlDBC(properties));
        sbXml.append(addXmlRM(properties));
        sbXml.append(addXmlSV(properties));
        sbXml.append(addXmlST(properties));
        sbXml.append(addXmlFT(properties));
        sbXml.append("\t</P8Components>" + newLine);
        
        //object stores are listed failed first, then skipped, then reassigned
        String strOSName="";
        String strStatus="";
        String strReason="";

        // This is a second pass over the same names, this time keyed by prefix. indexOf(...)==0
        // means the key starts with that prefix. Keys matching none of the three prefixes are
        // ignored here.
        Iterator<String> itOS = propNames.iterator();
        ArrayList<String[]> succOses = new ArrayList<String[]>();
        ArrayList<String[]> skipOses = new ArrayList<String[]>();
        ArrayList<String[]> failOses = new ArrayList<String[]>();
        while(itOS.hasNext()){
            String propName = itOS.next();
            // The name is escaped once here and then stored. addOSxml writes the stored strings
            // verbatim.
            strOSName = XPathUtil.addCleanXMLText(properties.getProperty(propName));
            //Take in properties where key=ObjectStore_Success_
            if(propName.indexOf("ObjectStore_Success_")==0){
                strStatus = Messages.ReassignObjectStores_Success;
                strReason=Messages.ReassignObjectStores_6;
                String[] os = {strOSName, strStatus, strReason};
                succOses.add(os);
                nOSsucc++;        
            }
            else if(propName.indexOf("ObjectStore_Exists_")==0){
                strStatus = Messages.ReassignObjectStores_Skipped;
                // The skip reason is built from the message template with the already escaped name
                // filled in.
                strReason=NLS.bind(Messages.ReassignObjectStores_3, strOSName);
                String[] os = {strOSName, strStatus, strReason};
                skipOses.add(os);
                nOSskip++;        
            }
            else if(propName.indexOf("ObjectStore_Fail_")==0){
                strStatus = Messages.ReassignObjectStores_Failed;
                // The failure reason is stored under the object store's raw name used as a key.
                // For example, ObjectStore_Fail_1=OS1 with OS1=timeout gives OS1 the reason
                // "timeout". A missing reason stays null, and string concatenation in addOSxml
                // renders it as the text null.
                String rawReason = properties.getProperty(properties.getProperty(propName));
                strReason= rawReason == null ? null : XPathUtil.addCleanXMLText(rawReason);
                String[] os = {strOSName, strStatus, strReason};
                failOses.add(os);
                nOSfail++;        
            }
        }
        // The selected count is the sum of the three prefix counts, so every ObjectStore_* key
        // counts once even if two keys name the same store.
        sbXml.append("\t<NumberOfObjectStoreSelected>"+(nOSsucc+nOSskip+nOSfail)+"</NumberOfObjectStoreSelected>" + newLine);
        sbXml.append("\t<NumberOfObjectStoreReassigned>"+nOSsucc+"</NumberOfObjectStoreReassigned>" + newLine);
        sbXml.append("\t<NumberOfObjectStoreSkipped>"+nOSskip+"</NumberOfObjectStoreSkipped>" + newLine);
        sbXml.append("\t<NumberOfObjectStoreFailed>"+nOSfail+"</NumberOfObjectStoreFailed>" + newLine);
        sbXml.append("\t<ObjectStores>" + newLine);
        // Failed stores come first, then skipped, then reassigned, so problems appear at the top.
        // Within each group the order follows the set's iteration order.
        sbXml.append(addOSxml(failOses));
        sbXml.append(addOSxml(skipOses));
        sbXml.append(addOSxml(succOses));
        sbXml.append("\t</ObjectStores>" + newLine);
        
        sbXml.append("</"+mainTag+">" + newLine);
        
        //Append the XML to the report file
        File outputFile = new File(reportXmlFile);
        BufferedWriter bufWriter = null;
        try {
            // Append mode (true) keeps what is already at the report path, and the XML is written
            // after it as UTF-8 no matter what the platform's default charset is.
            bufWriter = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(outputFile,true),"UTF-8"
                    ));
            bufWriter.write(sbXml.toString());
            
        } 
        catch (IOException e1) {
            logger.error("write report file "+e1.toString()+" "+reportXmlFile);
        }
        finally {
            try {
                // Closing flushes the buffered text. A failure while closing is swallowed, so a
                // partly written report produces no log entry.
                if(bufWriter!=null) bufWriter.close();
            } catch (IOException e) {
                //ignore
            }

        }
    }
    
    
    //return index per VALIDATE_STATUS, if not match, return -1
    private int validateValue(String value){
        // The result is the first index whose VALIDATE_STATUS string equals the value, so the
        // switch cases line up with the VStatus constants. The value must be non-null, because
        // equals is called on it. Callers pass either values from stringPropertyNames or values
        // already checked for null.
        int ret=-1;
        String[] strList = ReassignObjectStore.VALIDATE_STATUS;
        for(int i=0; i<strList.length; ++i){
            if(value.equals(strList[i])){
                ret=i;
                break;
            }
        }
        return ret;
    }

    /**
     * Each array must hold name, status and reason at indexes 0 to 2. Nothing is escaped here, so
     * callers must pass text that is already safe for XML.
     */
    private String addOSxml(ArrayList<String[]> objectstores) {
        StringBuffer sb = new StringBuffer();
        Iterator<String[]> it = objectstores.iterator();
        while(it.hasNext()){
            String[] os = it.next();
            String strOSName = os[0];
            String strStatus = os[1];
            String strReason = os[2];
            sb.append("\t\t<ObjectStore name=\""+strOSName+"\">" + newLine);
            sb.append("\t\t\t<Status>"+strStatus+"</Status>" + newLine);
            sb.append("\t\t\t<Reason>"+strReason+"</Reason>" + newLine);
            sb.append("\t\t</ObjectStore>" + newLine);
        }
        return sb.toString();
    }

    private static String addXml(String title,String status,String reason){
        StringBuffer sb = new StringBuffer();
        String temp = status;
        // These are prefix tests tried in the order pass, warn, error, so the first base status
        // the value begins with decides the label. A status matching none of them is written
        // unchanged, apart from escaping.
        if(status.indexOf(ReassignObjectStore.VALIDATE_STATUS[VStatus.PASS])==0)
            temp = Messages.Pass;
        else if(status.indexOf(ReassignObjectStore.VALIDATE_STATUS[VStatus.WARN])==0)
            temp = Messages.Warning;
        else if(status.indexOf(ReassignObjectStore.VALIDATE_STATUS[VStatus.ERROR])==0)
            temp = Messages.Error;
        // Escaping happens after the mapping, so both the localized label and an unmatched raw
        // status are made safe for XML.
        status = XPathUtil.addCleanXMLText(temp);

        sb.append("\t\t<P8Component name=\""+XPathUtil.addCleanXMLText(title)+"\">" + newLine);
        sb.append("\t\t\t<Status>"+status+"</Status>" + newLine);
        sb.append("\t\t\t<Reason>"+XPathUtil.addCleanXMLText(reason)+"</Reason>" + newLine);
        sb.append("\t\t</P8Component>" + newLine);
        return sb.toString();
    }

    /**
     * The PE status is normalized to the base PASS, WARN or ERROR string before addXml runs.
     * ERROR3, for example, becomes the ERROR string with the PE error reason. Any other value
     * keeps the PASS default with an empty reason.
     */
    private String addXmlPE(Properties properties) {
        String status = properties.getProperty("PEConnection");
        if (status==null){
            return newLine;
        }
        String reason = "";
        String newStatus = ReassignObjectStore.VALIDATE_STATUS[VStatus.PASS];
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_PE_Success;
            break;
        case VStatus.WARN:
            newStatus = ReassignObjectStore.VALIDATE_STATUS[VStatus.WARN];
            reason = Messages.ReassignOSValidation_PE_Warning;
            break;
        case VStatus.ERROR:
        case VStatus.ERROR1:
        case VStatus.ERROR2:
        case VStatus.ERROR3:
        case VStatus.ERROR4:
            newStatus = ReassignObjectStore.VALIDATE_STATUS[VStatus.ERROR];
            reason = Messages.ReassignOSValidation_PE_Error;
        }
        return addXml(Messages.ReassignOSValidation_PE_Title,newStatus,reason);
    }
    /**
     * Unlike the PE case, the raw status is passed on. Any value other than PASS or WARN keeps an
     * empty reason, and addXml labels it only if it begins with a base status string.
     */
    private String addXmlRE(Properties properties) {
        String status = properties.getProperty("DITARenditionEngineConnections");
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_RE_Success;
            break;
        case VStatus.WARN:
            reason = Messages.ReassignOSValidation_RE_Warning;
        }
        return addXml(Messages.ReassignOSValidation_RE_Title,status,reason);
    }
    /**
     * PASS1 and the two WARN variants get their own reasons, but addXml labels them by prefix
     * alone. What label they get depends on whether they begin with the base PASS or WARN string.
     */
    private String addXmlMS(Properties properties) {
        String status = properties.getProperty("MarkingSets");
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_MS_Success;
            break;
        case VStatus.PASS1:
            reason = Messages.ReassignOSValidation_MS_Success_Match;
            break;
        case VStatus.WARN1:
            reason = Messages.ReassignOSValidation_MS_Warning_NotMatch;
            break;
        case VStatus.WARN2:
            reason = Messages.ReassignOSValidation_MS_Warning_Missing;
        }
        return addXml(Messages.ReassignOSValidation_MS_Title,status,reason);
    }
    /**
     * The same pattern as marking sets, with fixed-content-device messages. Statuses not listed
     * keep an empty reason.
     */
    private String addXmlCF(Properties properties) {
        String status = properties.getProperty("FixedContentDevices");
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_CF_Success;
            break;
        case VStatus.PASS1:
            reason = Messages.ReassignOSValidation_CF_Success_Match;
            break;
        case VStatus.WARN1:
            reason = Messages.ReassignOSValidation_CF_Warning_NotMatch;
            break;
        case VStatus.WARN2:
            reason = Messages.ReassignOSValidation_CF_Warning_Missing;
        }
        return addXml(Messages.ReassignOSValidation_CF_Title,status,reason);
    }
    /**
     * Only PASS and ERROR have reasons here. A warning status would be reported with an empty
     * reason.
     */
    private String addXmlDS(Properties properties) {
        String status = properties.getProperty("DirectoryService");
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_DS_Success;
            break;
        case VStatus.ERROR:
            reason = Messages.ReassignOSValidation_DS_Error;
        }
        return addXml(Messages.ReassignOSValidation_DS_Title,status,reason);
    }
    /**
     * Only PASS and ERROR have reasons here, for the check on an existing object store at the
     * destination.
     */
    private String addXmlOS(Properties properties) {
        String status = properties.getProperty("ExistingObjectStore");
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_OS_Success;
            break;
        case VStatus.ERROR:
            reason = Messages.ReassignOSValidation_OS_Error;
        }
        return addXml(Messages.ReassignOSValidation_OS_Title,status,reason);
    }
    /**
     * Each key-service warning and error variant maps to its own reason. ERROR3 and higher keep an
     * empty reason.
     */
    private String addXmlKS(Properties properties) {
        String status = properties.getProperty("KeyService");
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_KS_Success;
            break;
        case VStatus.WARN:
            reason = Messages.ReassignOSValidation_KS_Warning_Key_Service_Config_Must_Match;
            break;
        case VStatus.WARN1:
            reason = Messages.ReassignOSValidation_KS_Warning_Key_Service_Config_Must_Match1;
            break;
        case VStatus.WARN2:
            reason = Messages.ReassignOSValidation_KS_Warning_Key_Must_Match;
            break;
        case VStatus.ERROR:
            reason = Messages.ReassignOSValidation_KS_Error_Key_Svc_Not_Configured;
            break;
        case VStatus.ERROR1:
            reason = Messages.ReassignOSValidation_KS_Error_Key_Svc_Types_Differ;
            break;
        case VStatus.ERROR2:
            reason = Messages.ReassignOSValidation_KS_Error_Key_Svc_Conns_Differ;
        }
        return addXml(Messages.ReassignOSValidation_KS_Title,status,reason);
    }
    /**
     * All three pass variants collapse to the base PASS string and all nine error variants to the
     * base ERROR string. An unmatched value or a warning keeps the PASS default with an empty
     * reason.
     */
    private String addXmlSDC(Properties properties) {
        String status = properties.getProperty("SharedDBConn");
        if (status==null){
            return newLine;
        }
        String reason = "";
        String newStatus = ReassignObjectStore.VALIDATE_STATUS[VStatus.PASS];
        switch(validateValue(status)){
        case VStatus.PASS:
        case VStatus.PASS1:
        case VStatus.PASS2:
            reason = Messages.ReassignOSValidation_SDC_Success;
            break;
        case VStatus.ERROR:
        case VStatus.ERROR1:
        case VStatus.ERROR2:
        case VStatus.ERROR3:
        case VStatus.ERROR4:
        case VStatus.ERROR5:
        case VStatus.ERROR6:
        case VStatus.ERROR7:
        case VStatus.ERROR8:
            newStatus = ReassignObjectStore.VALIDATE_STATUS[VStatus.ERROR];
            reason = Messages.ReassignOSValidation_SDC_Error;
        }
        return addXml(Messages.ReassignOSValidation_SDC_Title,newStatus,reason);
    }
    /**
     * PASS1 gets a matching-connection reason. Warnings and the other error variants keep an empty
     * reason.
     */
    private String addXmlDBC(Properties properties) {
        String status = properties.getProperty("DatabaseConnection");
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_DBC_Success;
            break;
        case VStatus.PASS1:
            reason = Messages.ReassignOSValidation_DBC_Success_Match;
            break;
        case VStatus.ERROR:
            reason = Messages.ReassignOSValidation_DBC_Error;
        }
        return addXml(Messages.ReassignOSValidation_DBC_Title,status,reason);
    }
    private String addXmlRM(Properties properties) {
        String status = properties.getProperty("RecordsManager");
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_RM_Success;
            break;
        case VStatus.WARN:
            reason = Messages.ReassignOSValidation_RM_Warning;
        }
        return addXml(Messages.ReassignOSValidation_RM_Title,status,reason);
    }
    /**
     * Versions2 is used only when Versions is absent, so if both keys exist the Versions value
     * wins.
     */
    private String addXmlSV(Properties properties) {
        String status = properties.getProperty("Versions");
        if (status==null){
            status = properties.getProperty("Versions2");
        }
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_SV_Success;
            break;
        case VStatus.WARN:
            reason = Messages.ReassignOSValidation_SV_Warning;
            break;
        case VStatus.ERROR:
            reason = Messages.ReassignOSValidation_SV_Error_Down_Version;
            break;
        // ERROR1 has no case, so that status keeps an empty reason.
        case VStatus.ERROR2:
            reason = Messages.ReassignOSValidation_SV_Error_Old_Version;
        }
        return addXml(Messages.ReassignOSValidation_SV_Title,status,reason);
    }
    /**
     * Only WARN2 carries the sites warning reason. Plain WARN and WARN1 keep an empty reason.
     */
    private String addXmlST(Properties properties) {
        String status = properties.getProperty("Sites");
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_ST_Success;
            break;
        case VStatus.PASS1:
            reason = Messages.ReassignOSValidation_ST_Success_Match;
            break;
        case VStatus.WARN2:
            reason = Messages.ReassignOSValidation_ST_Warning;
        }
        return addXml(Messages.ReassignOSValidation_ST_Title,status,reason);
    }
    /**
     * The same two-case pattern as the rendition-engine check, for full-text indexing.
     */
    private String addXmlFT(Properties properties) {
        String status = properties.getProperty("FullTextIndexing");
        if (status==null){
            return newLine;
        }
        String reason = "";
        switch(validateValue(status)){
        case VStatus.PASS:
            reason = Messages.ReassignOSValidation_FT_Success;
            break;
        case VStatus.WARN:
            reason = Messages.ReassignOSValidation_FT_Warning;
        }
        return addXml(Messages.ReassignOSValidation_FT_Title,status,reason);
    }
}
