/*
 * Each test runs ../deploymentmanager.sh through sh, with the given options, in a chosen working
 * directory. run stores the combined stdout and stderr in output and returns the exit code. The
 * tests then check the printed text and the files written.
 */
package com.fentanix.deployment.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the assembled product headless through the start script, as a user would. */
public class ProductStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String output;

    private int run(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "sh";
        cmd[1] = new File("../deploymentmanager.sh").getCanonicalPath();
        System.arraycopy(args, 0, cmd, 2, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        // Without DISPLAY the product has no graphical display to use, so it runs as a
        // command-line program only.
        pb.environment().remove("DISPLAY");
        File out = tmp.newFile();
        Process p = pb.redirectOutput(out).start();
        // waitFor returns false if the script is still running after 120 seconds.
        assertTrue("the program did not end", p.waitFor(120, TimeUnit.SECONDS));
        output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        return p.exitValue();
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        assertEquals(0, run(tmp.getRoot(), "-h"));
        // The bundle text is trimmed so that surrounding whitespace in it cannot stop the match.
        assertTrue(output, output.contains(Messages.Application_1.trim()));
    }

    @Test
    public void versionComesFromAboutMappings() throws Exception {
        assertEquals(0, run(tmp.getRoot(), "-v"));
        // (?s) lets the dots cross line breaks, so the version line may appear anywhere in the
        // output.
        assertTrue(output, output.matches("(?s).*Version 1\\.0\\.0, built \\d{4}-\\d{2}-\\d{2}.*"));
    }

    @Test
    public void samplesAreWrittenAndSchemaChecked() throws Exception {
        // A fresh folder is used because -s writes Samples into the working directory.
        File dir = tmp.newFolder();
        assertEquals(0, run(dir, "-s"));
        File samples = new File(dir, "Samples");
        assertTrue(output, new File(samples, "DeploymentOperation_CreateObjectStoreDataMap.xml").exists());
        assertTrue(new File(samples, "DeploymentOperation.xsd").exists());
        assertTrue(new File(samples, "samplePreImport.js").exists());
        assertTrue("Temp is removed after -s", !new File(samples, "Temp").exists());
        assertTrue(output, output.contains("Samples generated successfully"));
    }
}
