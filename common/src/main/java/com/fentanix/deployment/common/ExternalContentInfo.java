package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;

import org.eclipse.osgi.util.NLS;

/**
 * A class to hold external content information.
 * Uses org.eclipse.osgi.util.NLS for internationalization.
 */
public final class ExternalContentInfo {

	private boolean contentIsExternal = false;
	private File absoluteSourceContentDir = null;
	private File absoluteDestinationContentDir = null;
	
	public ExternalContentInfo() 
	{
	}

	/**
	 * To initialize the object. String inputs.
	 * @param contentIsExternalString
	 * @param absoluteSourceDirFile
	 * @param relativeContentSourceDir
	 * @param absoluteDestinationDirFile
	 * @param relativeContentDestinationDir
	 * @throws AbortOperationException can be thrown if the source and destination directories are the same.
	 */
	public void initialize(String contentIsExternalString, File absoluteSourceDirFile,
						   String relativeContentSourceDir, File absoluteDestinationDirFile,
						   String relativeContentDestinationDir) 
		throws AbortOperationException
	{
		// Any value other than "true" in any case, including null, means content is not external.
		contentIsExternal = "true".equalsIgnoreCase(contentIsExternalString); //$NON-NLS-1$
		// Both directories are reset so that re-initializing with non-external content drops
		// earlier paths.
		absoluteSourceContentDir = null;
		absoluteDestinationContentDir = null;
		if (contentIsExternal)
		{
			// Get the absolute source directory
			absoluteSourceContentDir = Util.composeDirectory(relativeContentSourceDir, absoluteSourceDirFile, false);
			
			// Get the absolute destination directory if given
			if (absoluteDestinationDirFile != null)
			{
				// The destination directory is set only when a destination base is given;
				// otherwise it stays null.
				absoluteDestinationContentDir = 
						Util.composeDirectory(relativeContentDestinationDir, absoluteDestinationDirFile, true);
				
				// Show an error if they are the same
				if (absoluteSourceContentDir.compareTo(absoluteDestinationContentDir) == 0)
				{
					String msg = NLS.bind(Messages.ExternalContentInfo_1,
											  absoluteSourceContentDir.getAbsolutePath(), 
											  absoluteDestinationContentDir.getAbsolutePath());
					throw new AbortOperationException(msg);
				}
			}
		}
	}

	/**
	 * @return the contentIsExternal
	 */
	public boolean getContentIsExternal() {
		return contentIsExternal;
	}

	/**
	 * @return the sourceContentDirectory
	 */
	public String getSourceContentDirectory() {
		// Valid only after initialize with external content; otherwise the directory is null.
		return absoluteSourceContentDir.getAbsolutePath();
	}

	/**
	 * @return the destinationContentDirectory
	 */
	public String getDestinationContentDirectory() {
		// Also requires a destination base to have been given to initialize.
		return absoluteDestinationContentDir.getAbsolutePath();
	}

	/**
	 * Get the absolute path of the destination content for a given file in the source content directory.
	 * @param absoluteSourceFileName string for the source file.
	 * @return the absolute path of the destination content for a given file in the destination content directory. 
	 *		  Returns null if no destination content directory.
	 */
	String getAbsoluteDestinationContentFileName(String absoluteSourceFileName)
	{
		if (absoluteDestinationContentDir == null)
			return null;
			
		// Find the source file
		File sourceFile = new File(absoluteSourceFileName);
		
		// Get the file's name
		String sourceFileName = sourceFile.getName();
		
		// Replace the source directory with the destination directory.
		
		// Create a file using the destination path and the file name
		File destinationFile = new File(absoluteDestinationContentDir, sourceFileName);
		
		// Get the file path
		String destinationFileName = destinationFile.getAbsolutePath();

		return destinationFileName;
	}
	
	/**
	 * Get the absolute path of the source content for a given name in the source content directory.
	 * @param name the name in the packaged file.
	 * @return the absolute path of content for a given name in the source content directory. 
	 */
	String getAbsoluteSourceContentFileName(String name)
	{
		// Find the file
		File file = new File(name);
		
		// Get the file's name
		String filename = file.getName();
		
		// Create a file using the source path and the file name
		File sourceFile = new File(absoluteSourceContentDir, filename);
		
		// Get the file path
		String sourceFileName = sourceFile.getAbsolutePath();

		return sourceFileName;
	}
		
	/**
	 * Get a report string describing whether content is external and,
	 * if so, the source and destination content directories.
	 * 
	 * @return the report string.
	 */
	public String getReportString ()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(NLS.bind(Messages.ExternalContentInfo_2, Boolean.toString(contentIsExternal)));
		
		if (contentIsExternal)
		{
			sb.append(NLS.bind(Messages.ExternalContentInfo_3, absoluteSourceContentDir.getAbsolutePath()));
			if (absoluteDestinationContentDir != null)
				sb.append(NLS.bind(Messages.ExternalContentInfo_4, absoluteDestinationContentDir.getAbsolutePath()));
			else
				// No destination content directory
				sb.append(Messages.ExternalContentInfo_5);
		}
		
		return sb.toString();
	}	
	
	/**
	 * main routine to test the class.
	 * @param args
	 */
	public static void main(String[] args) {
		
		System.out.println(Messages.ExternalContentInfo_2 + "howdy"); //$NON-NLS-1$

	}

}
