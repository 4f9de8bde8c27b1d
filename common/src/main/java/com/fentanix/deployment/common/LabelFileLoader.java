package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import org.eclipse.osgi.util.NLS;

public class LabelFileLoader {

  // Attributes for LabelFileLoader class
  private String filename = "";
  /**
   * Stays null until load() runs. Each load replaces it with a new vector, so entries from an
   * earlier load are not kept.
   */
  private Vector<LabelEntry> labelEntries = null;

  // Getters for LabelFileLoader class
  public Vector<LabelEntry> getLabelEntries() {
    return labelEntries;
  }

  // constructor() for LabelFileLoader class
  public LabelFileLoader(String filename) {
    this.filename = filename;
  }

  // Methods for LabelFileLoader class
  public void load() throws AbortOperationException {
    // Create vector to store the labelEntries
    labelEntries = new Vector<LabelEntry>();

    BufferedReader bufReader = null;
    Reader reader = null;

    try {
      // The UTF-8 byte order mark is skipped so it does not end up at the start of the first short
      // name.
      reader = Util.getReaderSkippingUTF8BOMChars(new File(filename), "UTF-8");
      bufReader = new BufferedReader(reader);

      // Start reading the File into a LabelEntry
      String text;
      while ((text = bufReader.readLine()) != null) {
        // Local variables
        String shortName = "";
        String label = "";
        String[] tokens;

        // Trim off leading & trailing spaces
        text = text.trim();

        // If the line is empty or begins with #, then skip it
        if (text.isEmpty() || text.equals("#") || text.length() == 1
            || text.startsWith("#"))
          continue;

        // Split into 2 tokens
        tokens = text.split(",", 2);

        // Search for short name & label
        int len = tokens.length;
        // Splitting a non-empty line always yields at least one token. Only the first comma
        // separates, so "abc, x, y" gives short name "abc" and label "x, y". A line without a
        // comma gets an empty label.
        if (len > 0) {
          shortName = tokens[0];
          label = len > 1 ? tokens[1] : "";

          // Trim off leading & trailing spaces
          shortName = shortName.trim();
          label = label.trim();

          // Load it into the labelEntries vector
          labelEntries.add(new LabelEntry(shortName, label));
        }
      }

      bufReader.close();

    } catch (FileNotFoundException e) {
      // FileNotFoundException must stay ahead of IOException because it is a subclass. Both become
      // AbortOperationException carrying the filename.
      String msg = NLS.bind(Messages.LabelFileLoader_5, filename);
      throw new AbortOperationException(msg, e);
    } catch (IOException e) {
      String msg = NLS.bind(Messages.LabelFileLoader_6, filename);
      throw new AbortOperationException(msg, e);
    } finally {
      Util.closeQuietly(reader);
    }
  }
}
