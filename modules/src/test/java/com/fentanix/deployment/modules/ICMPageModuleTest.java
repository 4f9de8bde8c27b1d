/*
 * Checks that ICMPageModule, in a convert run, rewrites a widget property inside an HTML page
 * packed in a zip content element. The zip is written back with the page under its same entry
 * name.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.CONVERT_DATA;
import static com.fentanix.deployment.modules.Harness.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

/** CmAcmPage objects (a zip of HTML pages) in the convert job. */
public class ICMPageModuleTest {
    /** A widget property marked for remapping gets the ICMPages service value of page id, attach point, widget name and property. */
    @Test
    public void convertRemapsWidgetPropertiesInHtmlPages() throws Exception {
        // The only text containing old is the url value, so replacing old with new in the expected
        // page changes just that property.
        String page = "<div data-dojo-attach-point='caseInfo' data-dojo-props='name:\"Print\",widgetProperties:{\"url\":\"http://oldhost\"},"
            + "widgetPropertiesToRemap:{\"url\":\"string\"}'></div>";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("page.html"));
            z.write(page.getBytes(UTF_8));
        }
        Op op = new Op(CONVERT_DATA, null).row("Service:ICMPages", "Name", "P1.caseInfo.Print.url", "P1.caseInfo.Print.url", "Value", "http://oldhost",
            "http://newhost");
        op.ipo = object("CmAcmPage", props("CmAcmReferenceName", "P1", "Name", "Page"), zip.toByteArray());
        // written holds what the module wrote through getContentOutputStream, and it is read back
        // here as a zip.
        ZipInputStream out = new ZipInputStream(new ByteArrayInputStream(op.run(new ICMPageModule()).written.toByteArray()));
        assertEquals("page.html", out.getNextEntry().getName());
        assertEquals(page.replace("old", "new"), new String(out.readAllBytes(), UTF_8));
    }
}
