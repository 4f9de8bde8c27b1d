/*
 * Tests JSONPathExpression on content parsed by json4j. evaluate follows a key path, where "*"
 * steps into every element of an array, and returns the matched values in document order.
 * updateValue writes a list of replacement values back to those same matches, one value per match.
 * Each test parses a JSON literal through parse and then checks what evaluate returns or what was
 * written back.
 */
package com.fentanix.deployment.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.wink.json4j.JSON;
import org.apache.wink.json4j.JSONArtifact;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

public class JSONPathExpressionTest {

    private static JSONArtifact parse(String s) throws Exception {
        // JSON.parse returns either an object or an array as a JSONArtifact, so the tests can hand
        // the root to evaluate whichever kind it is.
        return JSON.parse(s);
    }

    /** The path the stored-search module uses: a wildcard over an array, then a key. */
    @Test
    public void evaluateWalksArraysWithWildcard() throws Exception {
        // The middle element has no "folder" key and adds nothing to the result, so two values
        // come back, in array order.
        JSONArtifact content = parse("{\"repositories\":[{\"folder\":\"{A}\"},{\"other\":1},{\"folder\":\"{B}\"}]}");
        List<Object> found = new JSONPathExpression("repositories", "*", "folder").evaluate(content);
        assertEquals(Arrays.asList("{A}", "{B}"), found);
    }

    @Test
    public void wildcardOnObjectStaysAndMissingKeyMatchesNothing() throws Exception {
        JSONArtifact content = parse("{\"b\":2,\"c\":{\"d\":3}}");
        // A "*" on an object rather than an array keeps the object itself as the current node, so
        // "b" still matches 2.
        assertEquals(Arrays.asList((Object) 2), new JSONPathExpression("*", "b").evaluate(content));
        assertTrue(new JSONPathExpression("c", "x").evaluate(content).isEmpty());
        // "b" holds a number, and a number cannot be stepped into, so the path matches nothing
        // rather than failing.
        assertTrue(new JSONPathExpression("b", "x").evaluate(content).isEmpty());
        // An empty path gives exactly one match.
        assertEquals(1, new JSONPathExpression().evaluate(content).size());
    }

    /** Converted values are written back one per match, in match order; null keeps the old value. */
    @Test
    public void updateValueWritesOnePerMatchInOrder() throws Exception {
        JSONArtifact content = parse("{\"repositories\":[{\"folder\":\"{A}\"},{\"folder\":\"{B}\"},{\"folder\":\"{C}\"}]}");
        JSONPathExpression exp = new JSONPathExpression("repositories", "*", "folder");
        // There are three matches but only two values: "{X}" replaces "{A}", null leaves "{B}",
        // and the third match has no value, so "{C}" also stays.
        exp.updateValue(content, Arrays.asList((Object) "{X}", null));
        assertEquals(Arrays.asList("{X}", "{B}", "{C}"), exp.evaluate(content));
    }

    @Test
    public void updateValueCreatesMissingLastKey() throws Exception {
        JSONObject content = (JSONObject) parse("{\"top\":{}}");
        // "top" is an empty object, so the last key is added, not replaced.
        new JSONPathExpression("top", "addClassName").updateValue(content, Arrays.asList((Object) "Doc"));
        assertEquals("Doc", content.getJSONObject("top").getString("addClassName"));
    }
}
