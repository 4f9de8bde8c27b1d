package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains miscellaneous utility methods used by the various deployment tools
 * and libraries. These are all static methods, so no instance of the class is
 * ever created from outside.
 */
public final class Util
{
    /**
     * Default constructor:
     */
    private Util()
    {
    }

    public static String staticStackToString(final Exception e)
    {
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // The trace is framed by dashed lines with CRLF endings to set it apart in logs. Any
            // failure while formatting falls back to a fixed message.
            return "------\r\n" + sw.toString() + "------\r\n"; //$NON-NLS-1$
        }
        catch (final Exception e1)
        {
            return Messages.Util_31;
        }
    }

    /**
     * Returns a directory name under tempFolder for this run's temp files.
     * The leaf name is based on the system time.
     *
     * @return the composed directory name
     */
    public static String getDateBasedTempFoldername(String tempFolder)
    {
        //      Get the current time
        Calendar rightNow = Calendar.getInstance();
        int year = rightNow.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the increment below.
        int month = rightNow.get(Calendar.MONTH);
        month++;

        int day = rightNow.get(Calendar.DAY_OF_MONTH);
        int hours = rightNow.get(Calendar.HOUR_OF_DAY);
        int minutes = rightNow.get(Calendar.MINUTE);
        int sec = rightNow.get(Calendar.SECOND);

        // Fields are zero-padded to fixed widths, so names sort in time order. The resolution is
        // one second, so two calls within the same second return the same name.
        String formattedTime = String.format(
                "Run.%04d.%02d.%02d.%02d.%02d.%02d", //$NON-NLS-1$
                year, month, day, hours, minutes, sec);

        return tempFolder + File.separator + formattedTime;
    }

    /**
     * Returns the file name for the fully pathed file name - need to strip off path
     *
     * @param fileNameAndPath - String for the full path and name of the file
     * @return - String for the file name in the path
     */
    public static String getNameOfFile(String fileNameAndPath)
    {
        File f = new File(fileNameAndPath);
        String name = f.getName();
        return name;
    }

    /**
     * Gets the filename without the extension from a fully pathed filename
     *
     * @param filename - String the fully pathed filename
     * @return - String the filename with the extension removed
     */
    public static String getFilenameWithoutExtension(String filename)
    {
        String shortName = filename;
        // This is the index just past the last '/' or '\', or 0 when there is none, so both
        // separator styles are handled on any platform.
        int posSlash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1;
        int posDot = filename.lastIndexOf('.');
        // The dot must fall inside the last path segment and be followed by at least one
        // character. Example: "dir/report.xml" gives "dir/report". "dir.v2/readme", "a/.profile"
        // and "a/name." are returned unchanged.
        if ((posDot > posSlash) && (posDot <= (filename.length() - 2)))
        {
            shortName = filename.substring(0, posDot);
        }
        return shortName;
    }

    /**
     * Inserts an index number on the file given. This assumes that the index number
     * id is being inserted before the file extension.
     *
     * @param destFileName - String file name and path to be edited
     * @param index - The integer to be inserted before the file extension
     * @return - String the new file name and path with index inserted
     */
    public static String getIndexedFileName(String destFileName, int index)
    {
        String fileName = getNameOfFile(destFileName);
        String fileNameWithoutExtention = getFilenameWithoutExtension(fileName);
        // getFilenameWithoutExtension returns a prefix of fileName, so cutting at its length
        // leaves the extension with its dot, or "" when there is none. Example: "/out/data.xml"
        // with index 3 gives "/out/data3.xml".
        String ext = fileName.substring(fileNameWithoutExtention.length());
        String sIndex = Integer.toString(index);
        String indexedFileName = useSamePathAsFirstFile(destFileName, fileNameWithoutExtention + sIndex + ext);
        return indexedFileName;
    }

    /**
     * Appends a value into the file name before the extension with the path the same as the source file name
     *
     * @param sourceFile - String represents the path and file name to be updated
     * @param textToAppend - String to be appended before the actual file name extension
     * @return String the path and new file name
     */
    public static String appendTextToFileName(String sourceFile, String textToAppend)
    {

        File fileSourcePEConfigFile = new File(sourceFile);
        String name = fileSourcePEConfigFile.getName();
        String shortName = name;
        String extension = ""; //$NON-NLS-1$

        int posDot = name.lastIndexOf('.');
        // posDot > 0 keeps names that start with a dot, such as ".cfg", whole. A trailing dot
        // needs a character after it to count. Example: "config.xml" plus "_new" gives
        // "config_new.xml".
        if ((posDot > 0) && (posDot <= (name.length() - 2)))
        {
            shortName = name.substring(0, posDot);
            extension = name.substring(posDot);
        }
        name = shortName + textToAppend + extension;

        String newFile = Util.useSamePathAsFirstFile(sourceFile, name);

        return newFile;
    }

    /**
     * Appends a value into the file name before the extension with a destination path
     *
     * @param sourcePEConfigFile - String represents the file name to be updated
     * @param destinationFolder - String represents the destination path
     * @param textToAppend - String to be appended before the actual file name extension
     * @return string value
     */
    public static String appendTextToFileName(String sourcePEConfigFile, String destinationFolder, String textToAppend)
    {

        File fileSourcePEConfigFile = new File(sourcePEConfigFile);
        String name = fileSourcePEConfigFile.getName();
        String shortName = name;
        String extension = ""; //$NON-NLS-1$

        int posDot = name.lastIndexOf('.');
        // Same extension rule as the two-argument overload, but the result is placed in
        // destinationFolder instead of the source's folder.
        if ((posDot > 0) && (posDot <= (name.length() - 2)))
        {
            shortName = name.substring(0, posDot);
            extension = name.substring(posDot);
        }
        name = shortName + textToAppend + extension;
        File fileConvertedPEConfigFile = new File(destinationFolder, name);
        String convertedPEConfigFileName = fileConvertedPEConfigFile.getPath();

        return convertedPEConfigFileName;
    }

    /**
     * Tests if a String is null, empty or only whitespace.
     *
     * @param property
     *            the string to inspect
     * @return whether the string has content or not
     */
    public static boolean isNullOrEmpty(final String property)
    {
        // Trimming means a string of only spaces or control characters counts as empty.
        if ((property == null) || "".equals(property.trim())) //$NON-NLS-1$
            return true;
            return false;
    }

    /**
     * This finds a matching group based on the source and pattern given.
     *
     * @param source
     *            - String for the data to look in
     * @param pattern
     *            - String regular expression in the form of "\d*shortname.dat" where
     *            the part to be 'grouped' is surrounded by parenthesis, i.e. new
     *            String to match "\d*(shortname.dat)" where "\d*" is the part
     *            matched but missed (group 0).
     * @return - matched string or null if error
     */
    public static String getFirstMatchingRegExGroup(String source, String pattern)
    {
        String match = null;
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(source);
        // find looks for the pattern anywhere in source, not as a full match. The pattern must
        // define at least one group, or group(1) throws IndexOutOfBoundsException.
        if (m.find())
            match = m.group(1);
        return match;
    }

    /**
     * Tests if the current JRE version starts with the one under which the
     * program was designed to execute. Throws an exception if it does not.
     *
     * @param version
     *            a String representing the expected version prefix for this program
     */
    public static void testForJavaVersion(final String version) throws AbortOperationException
    {
        final String sJRE = System.getProperty("java.version"); //$NON-NLS-1$
        // This is a prefix test, so a shorter expected version accepts more releases.
        if (!sJRE.startsWith(version))
        {
            String msg = NLS.bind(Messages.Util_2, sJRE, version);
            throw new AbortOperationException(msg);
        }
        logger.info(Messages.Util_3 + sJRE + ", as expected."); //$NON-NLS-1$
    }

    /**
     * Deletes a file, no questions asked
     *
     * @param sFile
     *            is the full path name to the file of interest, as a String
     * @return true if the file was removed, otherwise false
     */
    public static boolean fileDelete(String sFile)
    {
        File f = new File(sFile);
        return f.delete();
    }

    /**
     * Takes the file name portion of secondFileName and places it in the absolute
     * path of baseFolder.
     *
     * @param baseFolder - String - folder name that is to be used as the base for the new file name
     * @param secondFileName - String - file and full path containing the path to be replaced
     * @return - String file with same name as secondFileName with path replaced with baseFolder
     */
    public static String useSamePathAsFirstFolder(String baseFolder, String secondFileName)
    {

        if ((baseFolder == null) || (secondFileName == null))
            return null;

        // An empty file name is passed through as "" instead of producing a bare folder path.
        if (secondFileName.equals("")) //$NON-NLS-1$
            return ""; //$NON-NLS-1$

        //	Strip the path of the first file
        File file = new File(secondFileName);
        String name = file.getName();

        //	Strip the path of the baseFolder
        File baseFile = new File(baseFolder);
        // The base folder is made absolute against the working directory. It is not checked for
        // existence.
        String path = baseFile.getAbsolutePath();

        String result = path + File.separator + name;

        return result;
    }

    /**
     * Gets the path of baseFileName (not the folder) and uses it as the path for the filename given in the
     * secondFileName variable.
     *
     * @param baseFileName - String - file name and path that is to be used as the base for the new file name
     * @param secondFileName - String - file and full path containing the path to be replaced
     * @return - String file with same name as secondFileName but with path replaced
     */
    public static String useSamePathAsFirstFile(String baseFileName, String secondFileName)
    {

        if ((baseFileName == null) || (secondFileName == null))
            return null;

        if (secondFileName.equals("")) //$NON-NLS-1$
            return ""; //$NON-NLS-1$

        //	Strip the path of the first file
        File file = new File(secondFileName);
        String name = file.getName();

        //	Strip the path of the baseFileName file
        File baseFile = new File(baseFileName);
        String path = baseFile.getAbsolutePath();

        //Get the file name from the baseFile File object
        String baseName = baseFile.getName();

        //Remove the file name to leave the path
        int lenPath = path.length();
        int lenBaseName = baseName.length();
        // The base file's own name is cut off by length, which leaves its absolute folder with the
        // trailing separator. Example: base "/opt/a/b.xml" and second "/tmp/c.xml" give
        // "/opt/a/c.xml". A relative base is resolved against the working directory.
        path = path.substring(0, lenPath - lenBaseName);

        String result = path + name;

        return result;
    }

    /**
     * Builds an absolute file name by either concatenating the given filename to the path
     * of the base name, or an absolute file name if given as such.
     *
     * Note that myFileName may also be a folder name
     *
     * @param baseFileName
     *            - parent folder for this anchor file
     * @param myFileName
     *            - the file name to be added as the folder, a file, or as an absolute path and
     *            file name
     * @return an absolute file name representing baseFileName concatenated with subdir, or
     *         subdir if it is an absolute directory name
     */
    public static String buildAbsoluteFileName(String baseFileName, String myFileName)
    {
        if (myFileName == null)
        {
            return null;
        }
        if (myFileName.equals("")) //$NON-NLS-1$
        {
            return ""; //$NON-NLS-1$
        }

        File file = new File(myFileName);

        // An absolute myFileName ignores baseFileName entirely and is only normalised by
        // getAbsolutePath.
        if (!file.isAbsolute())
        {
            File fileBase = new File(baseFileName);

            //      Necessary to get the full path for cases where the path only exists in the
            //      baseFileName or the path exists and the myFileName doesn't
            String absoluteBaseFileName = fileBase.getAbsolutePath();

            int lenFullFileName = absoluteBaseFileName.length();
            int lenName = fileBase.getName().length();
            // The last name segment of baseFileName is always dropped, even when it names a
            // directory. The prefix keeps its trailing separator. Example: base "/opt/app/run.xml"
            // and "conf/x.xml" give "/opt/app/conf/x.xml".
            String prefix = absoluteBaseFileName.substring(0, (lenFullFileName - lenName));

            file = new File(prefix, myFileName);
        }

        myFileName = file.getAbsolutePath();
        return myFileName;
    }

    /**
     * This returns the directory name based on whether the fileName string is a file or folder
     * name.  It returns an absolute path and handles both relative and absolute cases.
     * @param fileName - String can be a folder, file, or path name
     * @return - String corresponding to the valid directory - if fileName is a file or partial path of a file,
     * the containing directory is returned
     */
    public static String getValidDirectoryName(String fileName)
    {
        String directoryName = ""; //$NON-NLS-1$

        if (fileName == null)
            return directoryName;

        if (fileName.equals("")) //$NON-NLS-1$
            return directoryName;

        File file = new File(fileName);

        // A name that is not an existing directory is replaced by its parent, recursively, until
        // an existing directory is found. Example: "conf/missing/x.xml" with only "conf" present
        // gives the absolute path of "conf". A bare relative name such as "x.xml" has a null
        // parent and yields "".
        if (file.isDirectory())
            directoryName = file.getAbsolutePath();
        else
            directoryName = getValidDirectoryName(file.getParent());

        return directoryName;
    }

    /**
     * Composes an absolute directory and folder name from a base and a subdir.
     * The subdir may itself be absolute. The resulting path is verified to be
     * a directory, and is created if missing when allowed. The subdirectory may contain
     * specifiers or other things like "..", but no attempt is made to verify
     * compliance with the path name conventions of the underlying system.
     *
     * @param specifiedDirName
     *            - name of the directory to be mated with a base
     * @param absoluteBaseDirFile
     *            - parent directory of the target directory
     * @param createIfMissing
     *            - if true, create the directory and its parents, or die trying.
     *            If false, raise an error if subdir does not exist
     * @return a File object representing the resultant directory
     * @throws AbortOperationException
     *             if the resulting path exists but is not a directory, does not exist
     *             and may not be created, or cannot be created.
     */
    public static File composeDirectory(String specifiedDirName, File absoluteBaseDirFile, boolean createIfMissing) throws AbortOperationException
    {

        // Resolve subdir, if any.
        File specifiedDir = new File(specifiedDirName);
        File absoluteDir = null;

        // An absolute name ignores the base directory. A relative one, including ".." segments, is
        // resolved under it.
        if (specifiedDir.isAbsolute())
        {
            absoluteDir = specifiedDir;
        }
        else
        {
            absoluteDir = new File(absoluteBaseDirFile, specifiedDirName);
        }

        // Now we have an absolute directory to test
        if (!absoluteDir.isDirectory())
        {
            // An existing non-directory is always an error, whatever createIfMissing says.
            if (absoluteDir.exists())
            {
                String msg = NLS.bind(Messages.Util_7, absoluteDir.getAbsolutePath());
                throw new AbortOperationException(msg);
            }
            else if (createIfMissing)
            {
                logger.info("Creating non-existent directory: " + absoluteDir.getAbsolutePath()); //$NON-NLS-1$

                // mkdirs creates any missing parents as well, and returns false if the directory
                // could not be created.
                if (!absoluteDir.mkdirs())
                {
                    String msg = NLS.bind(Messages.Util_9, absoluteDir.getAbsolutePath());
                    throw new AbortOperationException(msg);
                }
            }
            else
            {
                String msg = NLS.bind(Messages.Util_10, absoluteDir.getAbsolutePath());
                throw new AbortOperationException(msg);
            }
        }

        return absoluteDir;
    }

    /**
     * Gets the file size of the file given.
     *
     * @param sFile
     *            - String file name and path to look for
     *
     * @return long file length (zero if the file is not found)
     *
     */
    public static long getFileSize(String sFile) throws SecurityException
    {

        // A missing file reports size 0, the same as an empty file.
        if (!fileExists(sFile))
        {
            return 0;
        }
        File file = new File(sFile);
        return file.length();
    }

    /**
     * Tests a file for existence. This is done in a platform-independent manner,
     * though it cannot differentiate between "permission denied" and "non-existent".
     *
     * @param sFile
     *            is the full path to an existing file
     * @return whether the named file exists or not
     */
    public static boolean fileExists(String sFile)
    {
        File f = new File(sFile);
        return f.exists();
    }

    /**
     * Checks the existence of a file and takes appropriate action.
     *
     * @param sFile
     *            - String is a file name
     * @param sFound
     *            - String message logged if the file is found
     * @param sNotFound
     *            - String message thrown if the file is not found
     * @throws AbortOperationException
     */
    public static void checkFileExists(String sFile, String sFound, String sNotFound) throws AbortOperationException
    {
        checkFileExistsImpl(sFile, sFound, sNotFound, true);
    }

    /**
     * Called when it is required to create a unique name for a temporary file.
     * The file, while it is created, is removed from the file system when the
     * JVM terminates. The returned File object may be deleted immediately
     * anyway.
     *
     * @param prefix
     *            - the first part of the file name; 3 characters minimum.
     *            A shorter prefix is padded with "X" characters.
     * @param suffix
     *            - the second part of the file name (optional)
     * @return a File object representing the name of a file that did not exist
     *         when the method was called
     * @throws AbortOperationException
     *             if File.createTempFile reports bad news, e.g. the file cannot be
     *             created
     */
    public static File createTempFile(String prefix, String suffix) throws AbortOperationException
    {
        try
        {
            // File.createTempFile rejects prefixes shorter than three characters, so "ab" becomes
            // "abX". A null suffix makes it use ".tmp".
            if (prefix != null)
                while (prefix.length() < 3)
                    prefix += "X"; //$NON-NLS-1$

            File tempFile = File.createTempFile(prefix, suffix);
            // The file stays on disk until the JVM exits normally unless the caller deletes it
            // earlier.
            tempFile.deleteOnExit();
            return tempFile;
        }
        catch (IOException e)
        {
            throw new AbortOperationException(e);
        }
    }

    /**
     * Determines if XML seems present anywhere inside the given text.
     *
     * We are looking for the opening XML tag delimiter, "<". Upon finding
     * that, we check for a ">" after it.
     *
     * @param text
     *            - the contents of the file, presumably
     * @return true if a "<" is found with a ">" somewhere after it, otherwise false
     */
    public static boolean looksLikeXML(String text)
    {
        // Only the first '<' and the first '>' are compared. The text must not be null.
        int posLeftAngle = text.indexOf("<"); //$NON-NLS-1$
        int posRightAngle = text.indexOf(">"); //$NON-NLS-1$

        if (posLeftAngle > -1 && posRightAngle > posLeftAngle)
            return true;

        return false;
    }

    /**
     * Gets the timestamp for the file with the path and name given
     *
     * @param filename - String for the name of the file to look for
     * @return - long the last modified timestamp
     * @throws AbortOperationException - If the file doesn't exist
     */
    public static long getTimeStamp(String filename) throws AbortOperationException
    {
        File file = new File(filename);

        if (!file.exists())
        {
            final String msg = NLS.bind("Checking timestamp for file which does not exist: {0}", filename); //$NON-NLS-1$
            throw new AbortOperationException(msg);
        }

        // This is milliseconds since the epoch, as reported by the file system.
        return file.lastModified();
    }

    /**
     * Compared the timestamp for the file with the path and name given to the
     * previous timestamp recorded
     *
     * @param filename
     *            - String name of the file to look for
     * @param previousTimeStamp
     *            - long version of the timestamp to compare
     * @return boolean true if the previous timestamp is different from the
     *         current timestamp
     */
    public static boolean doTimeStampsDiffer(String filename, long previousTimeStamp) throws AbortOperationException
    {
        long newTimeStamp = Util.getTimeStamp(filename);

        // Any difference counts, whether the file is newer or older than before.
        if (newTimeStamp != previousTimeStamp)
            return true;

        return false;
    }

    /**
     * Checks the existence of a file and takes appropriate action when it finds
     * something. The difference between this and checkFileExists is that when
     * the file is found, a resultant AbortOperationException is triggered. When
     * the file is not found, the message is only logged.
     *
     * @param sFile
     *            is a fully qualified file name
     * @param sFound
     *            is the message thrown if the file is found
     * @param sNotFound
     *            is the message logged if the file is not found
     * @throws AbortOperationException
     */
    public static void checkUnwantedFileExists(String sFile, String sFound, String sNotFound) throws AbortOperationException
    {
        checkFileExistsImpl(sFile, sFound, sNotFound, false);
    }

    /**
     * The implementation for checking the existence of a particular file.
     * An unwanted outcome throws its message, a wanted one logs it. A message
     * ending in a colon gets the file name appended.
     *
     * @param sFile
     *            - String name of the file to look for
     * @param sFound
     *            - Message used if the file exists (empty for none)
     * @param sNotFound
     *            - Message used if the file doesn't exist (empty for none)
     * @param existenceWanted
     *            - True if it wants to find the file and False if you don't
     *            want to find it
     * @throws AbortOperationException
     */

    private static void checkFileExistsImpl(String sFile, String sFound, String sNotFound, boolean existenceWanted) throws AbortOperationException
    {
        File f = new File(sFile);

        // The outcomes are as follows. Existence wanted and the file is present: sFound is logged.
        // Existence wanted and the file is absent: sNotFound is thrown. Existence not wanted and
        // present: sFound is thrown. Not wanted and absent: sNotFound is logged. An empty message
        // suppresses both its log entry and its throw.
        if (f.exists())
        {
            if (sFound.length() > 0)
            {
                String msg = sFound;

                StringBuilder reversedBuilder = new StringBuilder(sFound);
                reversedBuilder.reverse();
                String reversed = reversedBuilder.toString();
				// Reversing and then trimming puts the last non-blank character first, so this
				// detects a message ending in ':' even when trailing spaces follow it. Example:
				// "File missing: " becomes "File missing: /opt/x.xml".
				if (reversed.trim().charAt(0) == ':')//If the message ends in a colon
				{
					msg += sFile;
				}
                if (!existenceWanted)
                {
                    throw new AbortOperationException(msg);
                }
                else
                {
                    logger.debug(msg);
                }
            }
        }
        else if (sNotFound.length() > 0)
        {
            String msg = sNotFound;

            StringBuilder reversedBuilder = new StringBuilder(sNotFound);
            reversedBuilder.reverse();
            String reversed = reversedBuilder.toString();
			if (reversed.trim().charAt(0) == ':')//If the message ends in a colon
			{
				msg += sFile;
			}
            if (existenceWanted)
            {
                throw new AbortOperationException(msg);
            }
            else
            {
                logger.debug(msg);
            }
        }
    }

    /**
     * This method checks if the string that is passed in is a valid file name
     * @param fileName - a file name value string
     * @return a string - This returns an empty string "" for a valid file name
     * or for a null or empty string, or a single string that contains an
     * illegal character if the file name contains one or more
     * illegal characters.
     */
    public static String checkValidFileName(String fileName)
    {
        // reserved characters: < > : " / \ | ? *
        if ((fileName == null) || (fileName.isEmpty()))
            return ""; //$NON-NLS-1$

        // The first match in this array order is returned, not the first by position. Example:
        // "a*b:c" gives ":". Separators are reserved too, so only bare names without folders pass.
        String[] ReservedChars =
        { "<", ">", ":", "\"", "/", "\\", "|", "?", "*" }; //$NON-NLS-3$

        for (int i = 0; i < ReservedChars.length; i++)
        {
            if (fileName.contains(ReservedChars[i]))
                return ReservedChars[i];
        }

        // Names ending with . are not allowed on Windows
        if (fileName.endsWith("."))
            return "."; //$NON-NLS-1$

        return ""; //$NON-NLS-1$
    }

    /**
     * This method checks to see if the string is a valid filename
     * @param fileName - String containing the path and filename to check
     * @return boolean - true if it is a valid file
     */
    public static boolean isValidFile(String fileName)
    {
        boolean isValid = false;

        if (fileName != null)
        {
            File file = new File(fileName);

            // Directories and unreadable files both give false.
            isValid = file.isFile() && file.canRead();
        }

        return isValid;
    }

    /**
     * This method checks to see if the string is a valid folder name
     * @param folderName - String containing the path and folder name to check
     * @return boolean - true if it is a valid folder
     */
    public static boolean isValidFolder(String folderName)
    {
        boolean isValid = false;

        // An empty name is rejected before File would resolve it.
        if ((folderName != null) && (folderName.length() > 0))
        {
            File folder = new File(folderName);

            // Check to see if the folder name is a folder
            isValid = folder.isDirectory();
        }
        return isValid;
    }

    /**
     * Loads a resource relative to the calling object's class into a buffer.
     *
     * @param myself
     *            - Object representing the calling class
     * @param filename
     *            - String name of the resource needed
     * @param content
     *            - Stringbuilder object holding the content of the file
     * @throws AbortOperationException
     *             if the resource cannot be found
     */
    public static void resourceToString(Object myself, String filename, StringBuilder content) throws AbortOperationException
    {
        logger.debug("resourceToString() - FileName: " + filename); //$NON-NLS-1$

        URL url = myself.getClass().getResource(filename);
        if (url != null)
            try
            {
                try (InputStream is = url.openStream())
                {
                    // Each byte becomes one char. The content is not decoded through any charset, so
                    // multi-byte characters come through as separate chars.
                    int b;
                    while ((b = is.read()) != -1)
                        content.append((char) b);
                }
            }
            catch (IOException e)
            {
                throw new AbortOperationException(e);
            }
        else
        {
            String msg = NLS.bind(Messages.Util_12, filename);
            throw new AbortOperationException(msg);
        }
    }

    /**
     * Loads a resource through the class loader of the calling object's class
     * into a buffer.
     *
     * @param myself
     *            The object pointing to the class that contains the resource to be
     *            opened.
     * @param filename
     *            is the name of the resource needed
     * @param content
     *            is the output buffer
     * @throws AbortOperationException
     *             if the resource cannot be found
     */
    public static void resourceToString2(Object myself, String filename, StringBuilder content) throws AbortOperationException
    {
        logger.debug("resourceToString() - FileName: " + filename); //$NON-NLS-1$

        // ClassLoader.getResource takes names relative to the classpath root, unlike
        // Class.getResource, which resolves relative to the class's package.
        URL url = myself.getClass().getClassLoader().getResource(filename.startsWith("/") ? filename.substring(1) : filename);

        if (url != null)
            try
            {
                try (InputStream is = url.openStream())
                {
                    int b;
                    while ((b = is.read()) != -1)
                        content.append((char) b);
                }
            }
            catch (IOException e)
            {
                throw new AbortOperationException(e);
            }
        else
        {
            String msg = NLS.bind(Messages.Util_14, filename);
            throw new AbortOperationException(msg);
        }
    }

    /**
     * Gets a required child of an element, with validation
     *
     * @param parentElement
     *            is the parent document element that contains the
     *            child tag (as one child is all that is allowed).
     * @param sChildName
     *            is the tag name that must appear exactly once in the
     *            specified block
     * @return an Element object representing the entity child found
     * @throws AbortOperationException
     *             An Abort Operation exception gets throws if the tag is missing
     *             or present in multiple instances.
     */
    public static Element getUniqueRequiredChildElement(Element parentElement, String sChildName) throws AbortOperationException
    {
        Node node = null;

        // A null parent returns null instead of throwing.
        if (parentElement != null)
        {
            // getElementsByTagName searches all descendants, so a same-named element nested deeper
            // also counts toward the duplicate check.
            NodeList nl = parentElement.getElementsByTagName(sChildName);

            if (nl.getLength() <= 0)
            {
                String sMessage = NLS.bind(Messages.Util_15, parentElement.getTagName(), sChildName);
                throw new AbortOperationException(sMessage);
            }

            node = nl.item(0);

            if (nl.getLength() > 1)
            {
                String sMessage = NLS.bind(Messages.Util_16, sChildName);
                throw new AbortOperationException(sMessage);
            }
        }

        return (Element) node;
    }

    /**
     * Gets the text portion of a Node. It is assumed that the first child
     * of the Node contains the text of interest.
     *
     * @param node
     *            is the Node of interest
     * @return the String value of the text of the node, or an empty string on failure
     */
    public static String getNodeText(Node node)
    {
        String nodeText = ""; //$NON-NLS-1$
        if (node != null)
        {
            Node childNode = node.getFirstChild();
            // Only the first child is examined. A leading comment, CDATA section or element makes
            // the result "".
            if ((childNode != null) && (childNode.getNodeType() == Node.TEXT_NODE))
            {
                nodeText = childNode.getNodeValue();
            }
        }
        return nodeText;
    }

    /**
     * Sets the text portion of a Node. It is assumed that the first child
     * of the Node contains the text of interest.
     *
     * @param node
     *            is the Node of interest
     */
    public static void setNodeText(Node node, String text)
    {
        if (node != null)
        {
            Node childNode = node.getFirstChild();
            // When there is no leading text node, nothing is created and the call has no effect.
            if ((childNode != null) && (childNode.getNodeType() == Node.TEXT_NODE))
            {
                childNode.setNodeValue(text);
            }
        }
    }

    /**
     * Gets the text node itself of a parent Node. It is assumed that the
     * first child of the Node contains the text of interest. The result is
     * suitable for use with setNodeValue after grabbing it from a parsed and
     * etc. XML document.
     *
     * @param node
     *            is the Node of interest
     * @return a Node containing text information
     */
    public static Node getTextNode(Node node)
    {
        Node textNode = null;
        if (node != null)
        {
            Node childNode = node.getFirstChild();
            if ((childNode != null) && (childNode.getNodeType() == Node.TEXT_NODE))
            {
                textNode = childNode;
            }
        }
        return textNode;
    }

    /**
     * Fetches an attribute from a particular DOM node.
     *
     * @param node
     *            is the node whose attribute information is needed
     * @param attributeName
     *            is the attribute name whose data is needed
     * @return the attr value as a String (empty on failure).
     */
    public static String getAttributeValue(Node node, String attributeName)
    {
        String attributeValue = ""; //$NON-NLS-1$
        if (node != null)
        {
            NamedNodeMap attribs = node.getAttributes();
            Node attrib = attribs.getNamedItem(attributeName);
            if (attrib != null)
            {
                attributeValue = attrib.getNodeValue();
            }
        }
        return attributeValue;
    }

    /**
     * Adds text to a string buffer, with a comma in between for appended text.
     */
    public static void addWithComma(StringBuilder sb, String newText)
    {
        // The separator goes in only when the buffer already has content. Example: appending "x"
        // then "y" to an empty buffer gives "x, y".
        if (sb.length() > 0)
        {
            sb.append(", "); //$NON-NLS-1$
        }
        sb.append(newText);
    }

    /**
     * Adds spaces to the given buffer until it is at least <n> characters wide.
     * Used to line up output while reporting field information, in association
     * with an adjacent string.
     *
     * @param sb
     *            is a buffer of [partial] output
     * @param width
     *            is a minimum value required for the string
     */
    public static void padBuffer(StringBuilder sb, int width)
    {
        // The buffer is never truncated. A buffer already at or over width is left as is.
        while (sb.length() < width)
        {
            sb.append(' ');
        }
    }

    /**
     * Adds a line of the form prefix, label, padding, value, linefeed to the
     * output buffer, to make the human-readable output look nicer. Nothing is
     * done to ensure that the value aligns with other fields on subsequent calls.
     *
     * @param sb
     *            is the output buffer in which the accreting string goes
     * @param value
     *            is the string value, as opposed to its label
     * @param prefix
     *            is a string placed before the label
     * @param labelWidth
     *            is the width to which prefix and label are padded with spaces
     *            before the value (no padding if they are already that wide)
     */
    public static void addReportField(StringBuilder sb, String label, String value, String prefix, int labelWidth)
    {
        StringBuilder line = new StringBuilder();
        line.append(prefix).append(label);
        // Padding counts prefix and label together. Example: prefix "  ", label "Name" and width
        // 10 give four spaces before the value.
        padBuffer(line, labelWidth);
        line.append(value).append("\n"); //$NON-NLS-1$
        sb.append(line);
    }

    //	Template for a valid uppercase GUID:
    static final String GUIDTemplate = "########-####-####-####-############"; //$NON-NLS-1$

    /**
     * Checks its input string for similarity to a GUID. This isn't the deepest
     * validation in the world, but a simple visual inspection is not that much
     * better.
     *
     * Is permitted to have curly brackets surrounding the whole deal.
     *
     * Hex values in the string are forced into uppercase.
     *
     * @param maybeGUID
     *            is a String to test
     * @return the uppercase GUID surrounded by curly brackets, if it was valid
     *         in any way. Null otherwise
     */
    public static String normalizeGUID(String maybeGUID)
    {
        StringBuilder result = new StringBuilder();

        int charIndex;

        // The template is 36 characters (8-4-4-4-12 hex digits plus four dashes). A bare GUID
        // starts reading at index 0.
        if (maybeGUID.length() == GUIDTemplate.length())
        {
            charIndex = 0;
        }
        else if ((maybeGUID.length() == (GUIDTemplate.length() + 2)) && (maybeGUID.charAt(0) == '{')
                && (maybeGUID.charAt(GUIDTemplate.length() + 1) == '}'))
        {
            // A braced form is 38 characters with '{' first and '}' last. Reading starts at index
            // 1 so the brace is skipped, and the closing brace is never visited by the loop.
            charIndex = 1;
        }
        else
        {
            return null;
        }

        // The output is always wrapped in braces, whether or not the input had them.
        result.append('{');

        for (int i = 0; i < GUIDTemplate.length(); i++)
        {
            char templateChar = GUIDTemplate.charAt(i);
            char sourceChar = maybeGUID.charAt(charIndex);

            // Dash positions must hold a literal '-'. Any other character there rejects the whole
            // input with null.
            if (templateChar == '-')
            {
                if (sourceChar == templateChar)
                {
                    result.append(sourceChar);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                // Uppercasing comes before the range test, so lowercase a-f is accepted and comes
                // out uppercase. Example: "0a1b2c3d-0000-0000-0000-00000000abcd" gives
                // "{0A1B2C3D-0000-0000-0000-00000000ABCD}".
                sourceChar = Character.toUpperCase(sourceChar);

                if ((Character.isDigit(sourceChar)) || ((sourceChar >= 'A') && (sourceChar <= 'F')))
                {
                    result.append(sourceChar);
                }
                else
                {
                    return null;
                }
            }
            charIndex++;
        }

        result.append('}');

        return result.toString();
    }

    /**
     * Loads a resource file from a jar and outputs to the specified output file
     *
     * @param myself
     *            - Object Calling object
     * @param resourceFile
     *            - String path to the resource file; a leading "/" is added if missing
     * @param outputFile
     *            - String Name of the file to write out
     * @throws AbortOperationException
     */
    public static void extractResourceFile(Object myself, String resourceFile, String outputFile) throws AbortOperationException
    {
        Writer fw = null;

        // A leading "/" makes Class.getResource resolve from the classpath root instead of
        // relative to the package of myself's class.
        if ((resourceFile != null) && (!resourceFile.startsWith("/"))) //$NON-NLS-1$
        {
            resourceFile = "/" + resourceFile; //$NON-NLS-1$
        }

        try
        {
            StringBuilder sb = new StringBuilder();
            resourceToString(myself, resourceFile, sb);
            fw = new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.ISO_8859_1);
            fw.write(sb.toString());

            logger.debug("Done extracting the resource file: " + resourceFile); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            String msg = NLS.bind(Messages.Util_24, resourceFile);
            throw new AbortOperationException(msg, e);
        }
        finally
        {
            // A failure to close the writer is reported with its own message and replaces any
            // exception already propagating.
            if (fw != null)
                try
                {
                    fw.close();
                }
                catch (IOException e)
                {
                    String msg = NLS.bind(Messages.Util_25, resourceFile);
                    throw new AbortOperationException(msg, e);

                }
        }
    }

    /**
     * Extracts the specified resource to the specified output file
     *
     * @param resourceFile
     *            - Name of the resource file
     * @param outputFile
     *            - Name of the ouput file
     * @throws AbortOperationException
     */
    public static void extractResourceFileFromCommonPackage(String resourceFile, String outputFile) throws AbortOperationException
    {
        // There is no leading "/", so the name resolves relative to this class's package, under
        // its "resource" subfolder.
        String resource = "resource/" + resourceFile; //$NON-NLS-1$
        Writer fw = null;

        try
        {
            StringBuilder sb = new StringBuilder();
            // An instance is created only so resourceToString can take its class for the lookup.
            // The private constructor is reachable from inside the class.
            resourceToString(new Util(), resource, sb);
            fw = new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.ISO_8859_1);

            fw.write(sb.toString());

            logger.info("Done extracting the resource file: " + resourceFile); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            String msg = NLS.bind(Messages.Util_28, resourceFile);
            throw new AbortOperationException(msg, e);
        }
        finally
        {
            if (fw != null)
                try
                {
                    fw.close();
                }
                catch (IOException e)
                {
                    String msg = NLS.bind(Messages.Util_29, resourceFile);
                    throw new AbortOperationException(msg, e);
                }
        }
    }

    /**
     * Extracts the specified resource to the specified output file
     *
     * @param resourceFile
     *            - Name of the resource file
     * @param outputFile
     *            - Name of the ouput file
     * @throws AbortOperationException
     */
    public static void extractResourceFile2(Object myself, String resourceFile, String outputFile) throws AbortOperationException
    {
        String resource = "/res/" + resourceFile; //$NON-NLS-1$
        Writer fw = null;

        try
        {
            StringBuilder sb = new StringBuilder();
            resourceToString2(myself, resource, sb);
            fw = new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.ISO_8859_1);

            fw.write(sb.toString());

            logger.info("Done extracting the resource file: " + resourceFile); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            String msg = NLS.bind(Messages.Util_28, resourceFile);
            throw new AbortOperationException(msg, e);
        }
        finally
        {
            if (fw != null)
                try
                {
                    fw.close();
                }
                catch (IOException e)
                {
                    String msg = NLS.bind(Messages.Util_29, resourceFile);
                    throw new AbortOperationException(msg, e);
                }
        }
    }

    /**
     * Checks to confirm that the location given to create an output file is a
     * valid location that can be created and written to
     *
     * @param filename - String path and name of the file to check
     * @return boolean - true if it is writeable in it's current form or it
     * successfully creates a file with that name
     */
    public static boolean isOutputFileUsable(String filename)
    {
        boolean bSuccess = true;

        File f = new File(filename);
        if (f.exists())
        {
            // An existing file that cannot be written makes the location unusable.
            if (!f.canWrite())
                bSuccess = false;
        }
        else
        {
			//      Attempt to see if we can create this file (user might of accidentally typed a path with no file attached, but we
            //      will know because when we try to write it out later it won't work.
            try
            {
                // A passing check leaves a new empty file behind at that path.
                boolean bNewFileCreated = f.createNewFile();
                if (!bNewFileCreated)
                    bSuccess = false;
            }
            catch (IOException e)
            {
                bSuccess = false;
            }
        }

        return bSuccess;
    }

    /**
     * Gets the string value if it isn't null
     *
     * @param value - String to return if it isn't null
     * @param defaultValue - String to return if the string passed in is null
     * @return - String value or the default string value passed in if the value is null
     */
    public static String getString(String value, String defaultValue)
    {
        return (value != null) ? value : defaultValue;
    }

    /**
     * Gets the node text value if the node isn't null
     *
     * @param node - Node whose value to return
     * @param defaultValue - String to return if the node is null
     * @return - String node value or the default string value passed in if the node is null
     */
    public static String getString(Node node, String defaultValue)
    {
        // Element nodes have a null node value in DOM, so passing an element returns null rather
        // than defaultValue.
        return (node != null) ? node.getNodeValue() : defaultValue;
    }

    /**
     * Copy each file in a directory and its subtree, iff the matching destination
     * file does not exist. This is performed by calling
     * copyMissingFiles(File, File, boolean).
     *
     * @param sourceDir
     *            is the directory whose [sub-]files are candidates for
     *            copying.
     * @param destinationDir
     *            is an existing or nonexistent directory into which files
     *            and directories are copied. So is its subtree.
     * @throws IOException
     *             is thrown if an I/O error occurs while accessing a
     *             file or directory in either "tree."
     */
    public static void copyMissingFiles(String sourceDir, String destinationDir) throws IOException
    {
        // The public entry point always allows the destination tree to be created.
        boolean createDir = true;

        File fileSourceDir = new File(sourceDir);

        File fileDestinationDir = new File(destinationDir);

        copyMissingFiles(fileSourceDir, fileDestinationDir, createDir);
    }
    /**
     * Copy each file in a directory and its subtree, iff the matching destination
     * file does not exist. If the destination file exists with the source name,
     * it is not copied; this allows the deployer to make last minute changes
     * to files without having them be overwritten.
     *
     * @param sourceDir
     *            is the directory whose [sub-]files are candidates for copying.
     * @param destinationDir
     *            is a directory into which files and directories are copied.
     * @param createDir
     *            -true to create the destinationDir if it does not exist.
     * @throws IOException
     *             is thrown if an I/O error occurs while copying the files
     */
    private static void copyMissingFiles(File sourceDir, File destinationDir, boolean createDir) throws IOException
    {

        // The destination folder is created before listing, so files at this level have a parent
        // to be written into. With createDir false, a missing destination makes the copies below
        // fail with an IOException.
        if (!destinationDir.exists() && createDir)
        {
            destinationDir.mkdirs();
        }

        File[] sourceFiles = sourceDir.listFiles();

        // listFiles returns null when sourceDir is not a readable directory. In that case nothing
        // is copied and no error is raised.
        if (sourceFiles == null)
            return;

        for (int iFile = 0; iFile < sourceFiles.length; iFile++)
        {
            File sourceFile = sourceFiles[iFile];

            if (sourceFile.isFile())
            {
				// Copy only if no file of that name exists at the destination.
                File destinationFile = new File(destinationDir, sourceFile.getName());

                // Existing destination files are never overwritten, whatever their content or age.
                if (!destinationFile.exists())
                {
                    copyFile(sourceFile, destinationFile);
                }
            }
            else if (sourceFile.isDirectory())
            {
				// It is a directory: recurse into it.
                String sourceDirName = sourceFile.getName();
                String destinationDirPath = destinationDir.getAbsolutePath();
                // The destination subfolder mirrors the source subfolder name. It is created by
                // the recursive call, because createDir is passed down unchanged.
                String newDestinationDirPath = destinationDirPath + File.separator + sourceDirName;
                File destinationDirectory = new File(newDestinationDirPath);

                copyMissingFiles(sourceFile, destinationDirectory, createDir);
            }
        }

    }

    /**
     * This recursively deletes all of the files and directories in the path
     * given
     *
     * @param path - File object containing the files and directories to delete
     * @return a boolean - true of the deletion was successful, false if it failed
     */
    public static boolean deleteDirectory(File path)
    {
        // Children are removed first because File.delete fails on a non-empty directory. The
        // results of the child deletions are ignored.
        if (path.isDirectory())
        {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    deleteDirectory(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        // The return value reflects only the deletion of path itself. A path that never existed
        // gives false.
        return (path.delete());

    }

    /**
     * Recursively copies the specified source path branch to a destination path
     *
     * @param srcPath - the full path of the source file
     * @param dstPath - the full path of the destination file/directory
     * @throws IOException
     */
    public static void copyDirectory(File srcPath, File dstPath) throws IOException
    {
        // Check to ensure that the src path is a directory
        if (srcPath.isDirectory())
        {
            // if the destination path doesn't exist create it
            if (!dstPath.exists())
            {
                // mkdir creates one level only. The recursion visits parents before children, so
                // each parent already exists when its child directory is made.
                dstPath.mkdir();
            }

            String[] files = srcPath.list();

            for (int i = 0; i < files.length; i++)
            {
                // Each entry recurses. Files fall through to the copy branch and subdirectories
                // repeat this branch.
                copyDirectory(new File(srcPath, files[i]), new File(dstPath, files[i]));

            }
        }
        else
        {
            //  Check to make sure that the source file path is a real file
            if (!srcPath.exists())
            {
                // A missing source is logged and skipped, and the rest of the tree is still
                // copied.
                logger.error(NLS.bind(Messages.Util_30, srcPath.getAbsolutePath()));
                return;
            }
            else
            {
                //	If it is a file, copy the file to the destination path
                copyFile(srcPath, dstPath);
            }
        }
    }

    /**
     * Closes the stream or reader, if any, ignoring an error on close.
     */
    public static void closeQuietly(Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                // Nothing more can be done here
            }
        }
    }

    /**
     * Copies sourceFile to destinationFile, strings in, strings out.
     *
     * @param sourceFile
     *            - String pathname of the presumed source file
     * @param destinationFile
     *            - String pathname of the new or overwritten file
     * @throws IOException
     */
    public static void copyFile(String sourceFile, String destinationFile) throws IOException
    {

        File source = new File(sourceFile);
        File destination = new File(destinationFile);

        copyFile(source, destination);

    }

    /**
     * Copies sourceFile to destinationFile, File objects in, File object out.
     * This is the method
     * that does all of the heavy lifting.
     *
     * @param sourceFile
     *            - File object of presumed source file
     * @param destinationFile
     *            - File object of new or overwritten file
     * @throws IOException
     */
    static void copyFile(File sourceFile, File destinationFile) throws IOException
    {
        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(destinationFile))
        {
            // A one-megabyte buffer is used. The destination is created or truncated when the output
            // stream opens.
            byte[] buf = new byte[1048576];//1MB buffer

            int len;

            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Transforms an xml document using an xsl in a plugins resources directory
     * 
     * @param document - the xml document to transform
     * @param outputFile - the name of the output file 
     * @param schemaPackage - the name of the package that the plugin is installed upon - this tells where the plugin exists in it's installation
     * @param xslPath - the path of the xsl in the plugin's resources directory
     * @throws AbortOperationException - this method can have any number of exceptions, throws this exception only if one happens
     */
    public static void transformXMLDocumentUsingXSLFile(Document document, String outputFile, String schemaPackage, String xslPath) throws AbortOperationException
    {
        try
        {
            TransformerFactory tFactory = TransformerFactory.newInstance();

            // An empty value allows no protocol at all. External DTDs, and stylesheets pulled in
            // by xsl:import or xsl:include, therefore fail to load during the transform.
            tFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            URL urlXSLFile = XPathUtil.getPluginFileURL(schemaPackage, xslPath);
            Transformer transformer;
            try (InputStream xslStream = urlXSLFile.openStream())
            {
                Source xslSource = new StreamSource(xslStream);
                transformer = tFactory.newTransformer(xslSource);
            }
            // The output file is created or truncated before the transform runs, so a failed
            // transform can leave it partly written.
            try (FileOutputStream fos = new FileOutputStream(outputFile))
            {
                transformer.transform(new DOMSource(document), new StreamResult(fos));
            }
        }
        catch (Exception e)
        {
            throw new AbortOperationException(e);
        }
    }
    
    /**
     * This method transforms an XML file using an XSL file from a plugins resources directory and optionally passes in parameter values
     * 
     * @param xmlFileName - the xml file to transform
     * @param outputFile - the output file to create with the new results
     * @param schemaPackage - the package name that the plugin is installed in
     * @param xslPath - the name of the xsl file
     * @param params - A HashMap contain values for the parameters in the XSL file, the key values must match the parameter names in the XSL file
     * @throws AbortOperationException
     */
    public static void transformXMLFileUsingXSLFile(String xmlFileName, String outputFile, String schemaPackage, String xslPath, HashMap<String, String> params) throws AbortOperationException
    {
        try
        {
            TransformerFactory tFactory = TransformerFactory.newInstance();

            tFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

            
            URL urlXSLFile = XPathUtil.getPluginFileURL(schemaPackage, xslPath);
            Transformer transformer;
            try (InputStream xslStream = urlXSLFile.openStream())
            {
                Source xslSource = new StreamSource(xslStream);
                transformer = tFactory.newTransformer(xslSource);
            }

            // A null or empty map sets no parameters. Keys must match xsl:param names in the
            // stylesheet to have any effect.
            if (params != null && params.size() > 0)
            {
            	Set<String> keySet = params.keySet();
            	Iterator<String> keySetIt = keySet.iterator();
            	
            	while (keySetIt.hasNext())
            	{
            		final String param = keySetIt.next();
            		final String paramValue = params.get(param);
            		
            		transformer.setParameter(param, paramValue);
            	}
            }
            
            try (InputStream xmlStream = new FileInputStream(xmlFileName);
                 FileOutputStream fos = new FileOutputStream(outputFile))
            {
                Source xmlSource = new StreamSource(xmlStream);
                transformer.transform(xmlSource, new StreamResult(fos));
            }
        }
        catch (Exception e)
        {
            throw new AbortOperationException(e);
        }
    }
    
    /**
     * This method transforms an XML file using an XSL file from a plugins resources directory
     * 
     * @param xmlFileName - the xml file to transform
     * @param outputFile - the output file to create with the new results
     * @param schemaPackage - the package name that the plugin is installed in
     * @param xslPath - the name of the xsl file
     * @throws AbortOperationException
     */
    public static void transformXMLFileUsingXSLFile(String xmlFileName, String outputFile, String schemaPackage, String xslPath) throws AbortOperationException
    {
    	transformXMLFileUsingXSLFile(xmlFileName, outputFile, schemaPackage, xslPath, null);
    }

    /** 
     * Parse an ISO date/time in format yyyy-MM-dd'T'HH:mm:ss.SSS'Z' to GMT timezone.
     *
     * @param value string formatted per ISO spec
     * @return the date
     * @throws ParseException if date string cannot be parsed
     */	
    public static Date parseDateTime(String value) throws ParseException {
        // A new formatter is made on every call because SimpleDateFormat is not safe to share
        // between threads. Locale.US keeps digit and field parsing independent of the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat( FORCED_Z_DF_OUTPUT, Locale.US );
        // The trailing 'Z' is a literal in the pattern, not a zone field, so the parsed time is
        // taken as GMT only because of this setting.
        sdf.setTimeZone(GMT_TIME_ZONE);
        // The whole pattern must match from the start, including milliseconds. Extra characters
        // after the match are ignored by parse.
        return sdf.parse(value);
    }
    
    private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone( "GMT" );
    private static final String FORCED_Z_DF_OUTPUT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss z";
    
    public static String getCurrentDateTime() {
        // Uses the JVM default time zone. The 'z' field prints that zone's short name.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT2);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());  
    }

    public static final String DEPLOYDATASETBASENAME = "deployDataSet";
    public static final String DEPLOYDATASETPEBASENAME = "deployDataSetPE";
    public static final String DEPLOYDATASETTYPE = "xml";
    
    public static final String DEPLOYDATASET1XML = "deployDataSet1.xml";
    public static final String DEPLOYDATASETPE1XML = "deployDataSetPE1.xml";

    // from BaseLogger
    private static BaseLogger logger = BaseLogger.getBaseLogger(Util.class, SubSystem.FDM);
    /**
     * This is the platform line separator, unlike the "\n" used by addReportField.
     */
    public static final String newLine = System.getProperty("line.separator"); //$NON-NLS-1$

    /**
     * gets PropertyType String value from enumPropertyType enums
     * @param type enumPropertyType value
     * @return String value of enumPropertyType
     */
    public static String propertyTypeToString(final ECMDomain.enumPropertyType type)
    {
        String sTypeVal = null;
        // type must not be null, because switching on a null enum throws NullPointerException.
        // Constants without a case here fall to default and return null.
        switch (type)
        {
        case SingletonBinary:
            sTypeVal = "SingletonBinary"; //$NON-NLS-1$
            break;
        case ListOfBinary:
            sTypeVal = "ListOfBinary"; //$NON-NLS-1$
            break;
        case SingletonBoolean:
            sTypeVal = "SingletonBoolean"; //$NON-NLS-1$
            break;
        case ListOfBoolean:
            sTypeVal = "ListOfBoolean"; //$NON-NLS-1$
            break;
        case SingletonDateTime:
            sTypeVal = "SingletonDateTime"; //$NON-NLS-1$
            break;
        case ListOfDateTime:
            sTypeVal = "ListOfDateTime"; //$NON-NLS-1$
            break;
        case SingletonFloat64:
            sTypeVal = "SingletonFloat64"; //$NON-NLS-1$
            break;
        case ListOfFloat64:
            sTypeVal = "ListOfFloat64"; //$NON-NLS-1$
            break;
        case SingletonId:
            sTypeVal = "SingletonId"; //$NON-NLS-1$
            break;
        case ListOfId:
            sTypeVal = "ListOfId"; //$NON-NLS-1$
            break;
        case SingletonInteger32:
            sTypeVal = "SingletonInteger32"; //$NON-NLS-1$
            break;
        case ListOfInteger32:
            sTypeVal = "ListOfInteger32"; //$NON-NLS-1$
            break;
        case SingletonString:
            sTypeVal = "SingletonString";  //$NON-NLS-1$
            break;
        case ListOfString:
            sTypeVal = "ListOfString";  //$NON-NLS-1$
            break;
        case SingletonObject:
            sTypeVal = "SingletonObject";  //$NON-NLS-1$
            break;
        case ListOfObject:
            sTypeVal = "ListOfObject";  //$NON-NLS-1$
            break;
        case Permission:
            sTypeVal = "Permission";  //$NON-NLS-1$
            break;
        case TemplatePermission:
        	sTypeVal = "TemplatePermission";  //$NON-NLS-1$
        	break;
        case DefaultInstancePermission:
          	sTypeVal = "DefaultInstancePermission"; //$NON-NLS-1$
        	break;
        case Content:
           sTypeVal = "Content"; //$NON-NLS-1$
           break;
        default:
           sTypeVal = null;
           break;
        }
        return sTypeVal;
    }
   
    /**
     * Returns a String consisting of an exception message and the message of
     * its innermost cause exception, if the latter is not already contained
     * in the former.
     *
     * @param e an exception
     * @return exception text
     */
    public static String getTextFromException(Exception e) {

        // Tries the localized message, then the plain message, then toString(), so errRoot is
        // never null when indexOf runs below.
        String errRoot = e.getLocalizedMessage();
        if (errRoot == null) {
            errRoot = e.getMessage();
        }
        if (errRoot == null) {
            errRoot = e.toString();
        }
        Throwable t;
        // Walks the cause chain down to the innermost cause. The loop body is empty on purpose,
        // and t starts at e, so t is never null afterwards. When e has no cause, t stays equal to
        // e.
        for (t = e; (t != null) && (t.getCause() != null); t = t.getCause()) {};
        // The cause text is only taken when a distinct innermost cause exists. Otherwise it stays
        // empty, and the check below then appends nothing.
        String errCause = ((t != null) && (t != e))? t.getMessage() : ""; //$NON-NLS-1$
        // An innermost cause with no message falls back to its toString(), so the result never
        // contains the word "null" in place of a message.
        if (errCause == null) {
            errCause = t.toString();

            if (t instanceof NullPointerException) {
                t.printStackTrace();
            }
        }
        // The cause is appended after a blank line only when the top message does not already
        // contain it. An empty cause text is always found at index 0, so an exception without a
        // cause yields just its own text. Example: "Load failed" caused by "disk full" gives "Load
        // failed\n\ndisk full".
        return errRoot + ((errRoot.indexOf(errCause) < 0)? "\n\n"+errCause : "");
    }
    /**
     * Tries to figure out the character encoding of a specified file
     * for the sake of reading the file. This is based on
     * the byte order mark at the beginning (most files).
     *
     * @param file the file to query
     * @return the Java canonical character encoding name
     */
    public static String getCharacterEncoding(File file) throws AbortOperationException {
        // This is the default result for files with fewer than two available bytes or with no
        // recognised byte order mark.
        String encoding = "US-ASCII"; //$NON-NLS-1$
        FileInputStream fis = null;
        AbortOperationException aoe = null;

        try {
            fis = new FileInputStream(file);
            if (fis.available() >= 2) {
                byte[] bytes = new byte[2];

                int readCount = fis.read(bytes);

                if (readCount == 2) {
                    // The first two bytes are compared against the UTF-16 big-endian, UTF-16
                    // little-endian and UTF-8 byte order marks. For UTF-8 only the first two of
                    // its three BOM bytes are tested. Any other start keeps the US-ASCII default.
                    if ((bytes[0] == (byte)0xFE) && (bytes[1] == (byte)0xFF)) {
                        encoding = "UTF-16BE";
                    } else
                        if ((bytes[0] == (byte)0xFF) && (bytes[1] == (byte)0xFE)) {
                            encoding = "UTF-16LE";
                        } else
                            if ((bytes[0] == (byte)0xEF) && (bytes[1] == (byte)0xBB)) {
                                encoding = "UTF-8";
                            }
                }
            }
        } catch (FileNotFoundException e) {
            aoe = new AbortOperationException(e.getMessage(), e);
            throw aoe;
        } catch (IOException e) {
            aoe = new AbortOperationException(e.getMessage(), e);
            throw aoe;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // A failure to close is thrown only if no earlier exception was recorded.
                    // Because aoe is set before each throw, the original failure is the one that
                    // propagates.
                    if (aoe == null) {
                        aoe = new AbortOperationException(e.getMessage(), e);
                        throw aoe;
                    }
                }
            }
        }
        return encoding;
    }

    /**
     * Bytes for the UTF-8 BOM to skip while reading from XML files.
     */
    public static final byte[] BOMBYTES_UTF8 = { (byte)0xEF, (byte)0xBB, (byte)0xBF };
    /**
     * Creates a Reader that skips the UTF-8 BOM characters, if the file starts
     * with them.
     *
     * @param file the file to read for the Reader
     * @param encoding the character set with which the file is encoded
     * @return a Reader ready for access to the decoded characters
     * @throws IOException if thrown during File or FileInputStream creation
     */
    public static Reader getReaderSkippingUTF8BOMChars(File file, String encoding)
    throws IOException {
        FileInputStream fis = new FileInputStream(file);
        byte[] buff = new byte[BOMBYTES_UTF8.length];
        // Reads at most three bytes to compare with BOMBYTES_UTF8.
        int bytesRead = fis.read(buff);
        fis.close();

        boolean hasBOM = false;
        // The BOM counts as present only when all three bytes were read and each one matched. The
        // break on the first mismatch leaves hasBOM false. A file shorter than three bytes never
        // reaches the last index, and an empty file (bytesRead -1) skips the loop entirely.
        for (int i = 0; i < bytesRead; i++) {
            if (buff[i] != BOMBYTES_UTF8[i]) {
                hasBOM = false;
                break;
            }
            if ((buff[i] == BOMBYTES_UTF8[i]) && (i == (BOMBYTES_UTF8.length -1))) {
                hasBOM = true;
            }
        }
        // The probe stream was closed above, so the file is opened again from byte 0. The three
        // BOM bytes are skipped only when they were all seen, which keeps the first character of a
        // BOM-less file intact.
        fis = new FileInputStream(file);
        if (hasBOM) {
            fis.skip(BOMBYTES_UTF8.length);
        }
        Reader reader = new InputStreamReader(fis, encoding);

        return reader;
    }
    
    /**
     * Combines the provided label names with the delimiter between them, if there two or more labels.
     * if only one is sent back without the delimiter
     * 
     * @param delimiter - String that would separate the two ends eg. " - "
     * @param labels - The list of label Strings that need to be combined with the delimiter
     * @return String of the end result
     */
    public static String combineLabelsWithDelimiter(String delimiter, String... labels)
    {
        StringBuilder sb = new StringBuilder();
        // No labels give "". One label gives that label alone. A null entry becomes "" but still
        // gets its delimiters. Example: ("-", "a", null, "b") gives "a--b".
        int numParams=labels.length;
 
        for (int i=0;i<numParams;i++)
        {
            String name = labels[i];
            sb.append(name != null ? labels[i] : ""); //$NON-NLS-1$
            
            if (i < (numParams-1))
            {
            	 sb.append(delimiter); 
            }
        }
        return sb.toString();
    }
}
