package com.fentanix.deployment.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONArtifact;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A lightweight X-Path-like abstraction for JSON data.  Expressions can be specified with an asterisk to match
 * any entry at a level of the tree.
 *
 */
public class JSONPathExpression {
    /**
     * Path segments from the root. "*" is a wildcard; any other segment is an object key, or a
     * number when it meets an array.
     */
    private String[] expressions;


    /**
     * Creates a new instance of JSONPathExpressions.
     *
     * @param expression the path segments
     */
    public JSONPathExpression(String... expression) {
        // The caller's array is kept, not copied, so later changes to it change this path.
        expressions = expression;
    }


    /**
     * Evaluates the current JSONArtifact with the expressions of this class, and returns the set of resultant objects.
     *
     * @param content -
     *                    the content as parsed by a module content parser.
     * @return the objects found at the given path
     */
    public List<Object> evaluate(JSONArtifact content) {
        // Null content gives an empty list, and a path with no segments gives the content itself.
        // Example: ("a","b") on {"a":{"b":1}} gives [1].
        List<Object> list = new ArrayList<Object>();
        getEntry(list, content, 0);
        return list;
    }

    /**
     * Gets the entry at the given path
     *
     * @param list -
     *                 the list to add objects to
     * @param content -
     *                 the content to extract from
     * @param current -
     *                 the current expression being evaluated
     */
    private void getEntry(List<Object> list, Object content, int current) {
        if (content == null) {
            return;
        }

        if (current < expressions.length) {
            if (content instanceof JSONObject) {
                Object obj = null;
                // On an object, "*" does not enumerate keys. It consumes the segment and stays on
                // the same object, so ("*","b") on {"b":2} gives [2].
                if (expressions[current].equals("*")) {
                    obj = content;
                } else {
                    // A missing key gives null, which ends this branch without adding anything.
                    obj = ((JSONObject) content).opt(expressions[current]);
                }
                current++; // increment the place we are looking at in the path
                getEntry(list, obj, current);
            } else if (content instanceof JSONArray) {
                // On an array, "*" descends into every element in array order.
                if (expressions[current].equals("*")) {
                    current++; // increment where we are in the path
                    for (Object entry : (JSONArray) content) {
                        getEntry(list, entry, current);
                    }
                } else {
                    // A segment that is not a number matches nothing under an array.
                    try {
                        int index = Integer.parseInt(expressions[current]);
                        if (index >= 0 && index < ((JSONArray) content).length()) {
                            Object entry = ((JSONArray) content).opt(index);
                            getEntry(list, entry, current + 1);
                        } else {
                            for (Object entry : (JSONArray) content) {
                                getEntry(list, entry, current);
                            }
                        }
                    } catch (NumberFormatException e) {
                        // index ignored, bad expression
                    }
                }
            } else if (expressions[current].equals("*")) {
                // On a scalar only "*" advances; a named segment ends the branch.
                current++; // increment where we are in the path
                getEntry(list, content, current);
            }
        } else {
            // Once all segments are consumed, whatever was reached is a match, scalars included.
            list.add(content);
        }
    }


    /**
     * Writes the given values, in order, at the path of this expression within the content.
     *
     * @param content -
     *                 the content to update
     * @param update -
     *                 the values to write
     */
    public void updateValue(JSONArtifact content, List<Object> update) {
        // Values are consumed one per reached parent, in traversal order. Extra values are
        // ignored.
        putEntry(content, 0, update.iterator());
    }

    private void putEntry(Object content, int current, Iterator<Object> update) {
        // If the values run out first, the remaining matches are left unchanged.
        if (content == null || !update.hasNext()) {
            return;
        }

        // The walk stops one segment early, so the last segment names the key to write under its
        // parent.
        if (current < expressions.length - 1) {
            if (content instanceof JSONObject) {
                Object obj = null;
                if (expressions[current].equals("*")) {
                    obj = content;
                } else {
                    obj = ((JSONObject) content).opt(expressions[current]);
                }
                current++; // increment the place we are looking at in the path
                putEntry(obj, current, update);
            } else if (content instanceof JSONArray) {
                if (expressions[current].equals("*")) {
                    current++; // increment where we are in the path
                    for (Object entry : (JSONArray) content) {
                        putEntry(entry, current, update);
                    }
                } else {
                    try {
                        int index = Integer.parseInt(expressions[current]);
                        if (index >= 0 && index < ((JSONArray) content).length()) {
                            Object entry = ((JSONArray) content).opt(index);
                            putEntry(entry, current + 1, update);
                        }
                    } catch (NumberFormatException e) {
                        // index ignored, bad expression
                    }
                }
            } else if (expressions[current].equals("*")) {
                current++; // increment where we are in the path
                putEntry(content, current, update);
            }
        } else {
            try {
                // A value is consumed even when it is null or the parent is not an object. A null
                // value leaves the existing entry as it is. Unlike evaluate, a missing last key is
                // created rather than skipped, so a list taken from evaluate may not line up.
                Object obj = update.next();
                if (obj != null) {
                    ((JSONObject) content).put(expressions[current], obj);
                }
            } catch (ClassCastException cce) {
                // not a JSONObject
            } catch (JSONException je) {
                // invalid JSON artifact
            }
        }
    }

}
