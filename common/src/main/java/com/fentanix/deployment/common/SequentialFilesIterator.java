/*
 * Walks numbered files in one folder, each named from the folder, the base name, an index starting
 * at 1 and the extension: path "out", base "set" and type "xml" give out/set1.xml, out/set2.xml.
 * The sequence ends at the first index with no regular file, so set1, set2 and set4 yield only
 * two. hasNext probes the file after the cursor and next advances it, while getNumberOfFiles
 * counts on its own and leaves the cursor alone.
 */
package com.fentanix.deployment.common;

import java.io.File;
import java.util.Iterator;

public class SequentialFilesIterator implements Iterator<File>
{
	private String path;
	private String baseName;
	private String type;

	private int current;

	public SequentialFilesIterator( String path, String baseName, String type )
	{
		this.path = path;
		this.baseName = baseName;
		this.type = type;

		this.current = 0;
	}

	private String getFilePath( int index )
	{
		String filePath = path + File.separator + baseName + String.valueOf( index ) + "." + type;

		return filePath;
	}

	public int getNumberOfFiles()
	{
		int index = 0;

		// Probes 1, 2 and onward until a file is missing; the decrement afterwards turns that
		// first missing index into the count, so an empty folder gives 0.
		do
		{
			index++;
		}
		while ( getFile( index ) != null );

		// Reset index to get the number of valid/existing files
		index--;

		return index;
	}

	private File getFile( int index )
	{
		String filePath = getFilePath( index );

		File file = new File( filePath );

		// A directory with a matching name does not count, so it also ends the sequence.
		boolean fileExists = file.exists() && file.isFile();

		if ( !fileExists )
		{
			file = null;
		}

		return file;
	}

	@Override
	public boolean hasNext()
	{
		File file = getFile( current + 1 );

		if ( file != null )
		{
			return true;
		}
		return false;
	}

	@Override
	public File next()
	{
		if ( hasNext() )
		{
			current++;

			return getFile( current );
		}
		// Past the end this returns null instead of throwing NoSuchElementException, so callers
		// should check hasNext first.
		return null;
	}

	@Override
	@Deprecated
	public void remove()
	{
		// unsupported
	}

	public static void main( String[] args )
	{
		// folder
		String path = "C:/FDM_Iteration9D/Environments/Source/Assets/Test";
		// file name base
		String baseName = "deployDataSetPE";
		// file extension without period
		String type = "xml";

		// instantiate iterator
		SequentialFilesIterator files = new SequentialFilesIterator( path, baseName, type );

		// get number of files
		int numFiles = files.getNumberOfFiles();

		System.out.println( numFiles );

		// iterate through files
		while ( files.hasNext() )
		{
			// get next file
			File file = files.next();
			// do work
			String name = file.getName();
			System.out.println( name );
		}
	}
}
