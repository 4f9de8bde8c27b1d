/*
 * Tests FormTemplateModule by first running a service half map over a template and then converting
 * that same object. mapServices fills the conversion's map from the half map's registrations, so
 * the names produced by the half map must match those looked up during conversion. One test covers
 * the XML template format and one covers the XFDL format.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.MapType.SERVICE;
import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.*;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** WebFormTemplate objects: the service half map and the conversion, joined by a map of the registered services. */
public class FormTemplateModuleTest {
    /**
     * The template holds an HTTP lookup on field amount, an ODBC auto-increment marked for the Mac
     * platform, and a JDBC submission. No service is expected for the Mac ODBC entry, and its
     * server stays mac.
     */
    private static final String TEMPLATE = "<template readVersion='3' version='5'><dataModel><dataField symbolicName='amount'><lookup><httpLookup>"
        + "<URL>http://old/lookup</URL></httpLookup></lookup></dataField><dataField symbolicName='n'><autoIncrement platform='Mac'><odbcAutoInc>"
        + "<SQLConnect><Server>mac</Server></SQLConnect></odbcAutoInc></autoIncrement></dataField></dataModel><dataSubmission><jdbcSubmit>"
        + "<SQLConnect><Server>db1</Server><UserID>u</UserID></SQLConnect></jdbcSubmit></dataSubmission></template>";

    private static final String XFDL = "<XFDL xmlns:xforms='http://www.w3.org/2002/xforms'><globalpage sid='global'><global sid='global'>"
        + "<xformsmodels><xforms:model id='m1'><xforms:submission id='s1' resource='http://old/submit'/></xforms:model></xformsmodels>"
        + "</global></globalpage></XFDL>";

    /** HTTP and JDBC connections are services named after form, cell and operation (ODBC only on Windows); a missing child is added. */
    @Test
    public void serviceHalfMapAndConversionAgree() throws Exception {
        Op halfMap = new Op(CREATE_HALFMAP, SERVICE);
        halfMap.ipo = object("WebFormTemplate", props("Name", "Form", "MimeType", "text/xml"), TEMPLATE);
        String id = halfMap.ipo.getObjectReference().getObjectIdentity();
        // Each service name joins with colons the form name, a fixed 0.0 part, the field's
        // symbolic name (empty for the submission), the operation and the object's id.
        assertEquals("[registerService[EFormHTTP, {Name=Form:0.0:amount:lookup:" + id + ", URL=http://old/lookup}], registerService[EFormJDBC, "
            + "{Name=Form:0.0::submit:" + id + ", Server=db1, UserID=u}]]", halfMap.run(new FormTemplateModule()).registered.toString());
        // This row gives the JDBC service the Password pw. The template has no Password element,
        // so conversion adds one after UserID.
        Op op = new Op(CONVERT_DATA, null).row("Service:EFormJDBC", "Name", "Form:0.0::submit:" + id, "", "Password", "", "pw");
        mapServices(halfMap, op);
        op.ipo = halfMap.ipo;
        // The written XML uses double quotes, so the expected text changes the quotes before
        // applying the replacements. The "-new" suffixes come from the services that mapServices
        // mapped.
        assertEquals(TEMPLATE.replace('\'', '"').replace("lookup</URL>", "lookup-new</URL>").replace("db1", "db1-new")
            .replace(">u<", ">u-new<").replace("</UserID>", "</UserID><Password>pw</Password>"), op.run(new FormTemplateModule()).written());
    }

    /** IBM Forms (XFDL): submission resources are registered as IBMForms services and replaced on conversion. */
    @Test
    public void ibmFormSubmissionHalfMapAndConversionAgree() throws Exception {
        Op halfMap = new Op(CREATE_HALFMAP, SERVICE);
        halfMap.ipo = object("WebFormTemplate", props("Name", "Form", "MimeType", "application/vnd.xfdl"), XFDL);
        // The IBMForms service name joins the form name, the model id, the submission id and
        // resourceAttr, and its value is the submission's resource.
        assertEquals("[registerService[IBMForms, {Name=Form.model[m1].submission[s1].resourceAttr, Value=http://old/submit}]]",
            halfMap.run(new FormTemplateModule()).registered.toString());
        Op op = new Op(CONVERT_DATA, null);
        mapServices(halfMap, op);
        op.ipo = halfMap.ipo;
        // Only the submission's resource attribute is checked, and it is expected to carry the
        // mapped "-new" value.
        assertTrue(op.written(), op.run(new FormTemplateModule()).written().contains("resource=\"http://old/submit-new\""));
    }
}
