/*
 * Holds a short name and its label, plus an sid that stays empty when the two-argument constructor
 * is used.
 */
package com.fentanix.deployment.common;

public class LabelEntry {

  String shortName = "";
  String label = "";
  String sid = "";

  public LabelEntry(String sid, String shortName, String label) {

    this.sid = sid;
    this.shortName = shortName;
    this.label = label;
  }

  public LabelEntry(String shortName, String label) {

    this.shortName = shortName;
    this.label = label;
  }

}
