/*
 * Both tests read the three Messages classes through BUNDLES. The first reads every public static
 * String field by reflection. The second scans the main Java sources of the common, modules and
 * rcp parts for NLS.bind calls whose first argument is a Messages field. For each call it counts
 * the arguments, finds the bundle and reads the key's text. Paths are relative, so the tests must
 * run from a directory that sits beside those parts.
 */
package com.fentanix.deployment.rcp;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Loads the three message bundles through their Messages classes: every field has a text, and every
 * text bound directly with NLS.bind(Messages.KEY, ...) holds a placeholder for each argument its callers pass.
 */
public class MessagesBundlesTest {

    private static final Class<?>[] BUNDLES = { com.fentanix.deployment.common.Messages.class,
        com.fentanix.deployment.modules.Messages.class, Messages.class };

    /**
     * Group 1 is an optional package prefix ending in a dot, and group 2 is the key; the match
     * ends after the comma, so m.end() is where the bound arguments start.
     */
    private static final Pattern BIND = Pattern.compile("NLS\\.bind\\(\\s*([\\w.]*\\.)?Messages\\.(\\w+)\\s*,");

    @Test
    public void everyFieldHasAText() throws Exception {
        List<String> missing = new ArrayList<String>();
        for (Class<?> bundle : BUNDLES) {
            for (Field f : bundle.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                    String text = (String) f.get(null);
                    if (text == null || text.startsWith("NLS missing message")) {
                        missing.add(bundle.getName() + "." + f.getName());
                    }
                }
            }
        }
        assertTrue("no text: " + missing, missing.isEmpty());
    }

    @Test
    public void boundTextsHaveAPlaceholderPerArgument() throws Exception {
        List<String> faults = new ArrayList<String>();
        for (String root : new String[] { "../common", "../modules", "../rcp" }) {
            try (Stream<Path> files = Files.walk(Paths.get(root, "src/main/java"))) {
                // The cast turns the stream into an Iterable, so check can throw checked
                // exceptions inside a plain for-each, which a lambda could not.
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                    check(file, faults);
                }
            }
        }
        assertTrue("placeholders missing: " + faults, faults.isEmpty());
    }

    private static void check(Path file, List<String> faults) throws IOException, ReflectiveOperationException {
        String src = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Matcher m = BIND.matcher(src);
        while (m.find()) {
            int args = countArguments(src, m.end());
            // A prefixed match loads that package's Messages class directly; for example
            // "com.fentanix.deployment.common." gives com.fentanix.deployment.common.Messages.
            Class<?> bundle = m.group(1) == null ? bundleOf(src, file) : Class.forName(m.group(1) + "Messages");
            // A key missing from the bundle makes getField throw, so the test ends in an error
            // rather than a listed fault.
            String text = (String) bundle.getField(m.group(2)).get(null);
            for (int i = 0; i < args; i++) {
                // Only placeholders {0} up to {args-1} are checked; extra placeholders in the text
                // are not reported.
                if (!text.contains("{" + i + "}")) {
                    faults.add(file.getFileName() + ": " + m.group(2) + " lacks {" + i + "}");
                }
            }
        }
    }

    /** The Messages class a source file reads: the one it imports, else the one of its own part. */
    private static Class<?> bundleOf(String src, Path file) {
        for (Class<?> bundle : BUNDLES) {
            if (src.contains("import " + bundle.getName() + ";")) {
                return bundle;
            }
        }
        // The fallback depends on the order of BUNDLES: index 0 is common, 1 is modules and 2 is
        // rcp.
        String path = file.toString().replace('\\', '/');
        return path.contains("/common/") ? BUNDLES[0] : path.contains("/modules/") ? BUNDLES[1] : BUNDLES[2];
    }

    /** Counts the bound arguments after the message: the elements of an array literal, or the plain arguments. */
    private static int countArguments(String src, int from) {
        int depth = 0;
        // Counting starts at one because the regex consumed the comma after the message, so at
        // least one argument follows.
        int count = 1;
        StringBuilder first = new StringBuilder();
        for (int i = from; i < src.length(); i++) {
            char c = src.charAt(i);
            // String literals are skipped whole, stepping past quotes preceded by a backslash, so
            // commas and brackets inside them don't count.
            if (c == '"') {
                i = src.indexOf('"', i + 1);
                while (src.charAt(i - 1) == '\\') {
                    i = src.indexOf('"', i + 1);
                }
                continue;
            }
            if (c == '(' || c == '{' || c == '[') {
                depth++;
            } else if (c == ')' || c == '}' || c == ']') {
                // The first closer at depth zero is the ')' that ends the bind call, and it stops
                // the scan.
                if (depth-- == 0) {
                    break;
                }
            } else if (c == ',' && depth == 0) {
                count++;
            }
            // Only the characters of the first argument are kept, to test below whether that
            // argument is an array literal.
            if (count == 1) {
                first.append(c);
            }
        }
        String arg = first.toString().trim();
        // For " new Object[] { a, b })" the scan ends with count 1; the body "a, b" is rescanned
        // as "a, b)" and gives 2, while "new Object[] {}" gives 0.
        if (count == 1 && arg.matches("(?s)new (Object|String)\\s*\\[\\s*\\]\\s*\\{.*\\}")) {
            String body = arg.substring(arg.indexOf('{') + 1, arg.lastIndexOf('}')).trim();
            return body.isEmpty() ? 0 : countArguments(body + ")", 0);
        }
        return count;
    }
}
