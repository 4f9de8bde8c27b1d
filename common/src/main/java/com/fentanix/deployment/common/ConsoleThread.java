package com.fentanix.deployment.common;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Captures one console stream. getPrintStream() replaces System.out or System.err; every line
 * written to it goes, in the writing thread and in order, to the original console stream and to
 * each open log file (addFileAppender), and is then handed to this thread, which passes it on to
 * the GUI console through LogReceiver. Handing over to a thread keeps a writer from ever waiting
 * on the user interface.
 */
public class ConsoleThread extends Thread
{
	/**
	 * Open log files by path, shared by both console streams. Every access holds its monitor.
	 */
	private static final LinkedHashMap<String, Writer> fileAppenders = new LinkedHashMap<String, Writer>();

	private static final String newLine = System.getProperty("line.separator"); //$NON-NLS-1$

	private final PrintStream console;
	private final PrintStream printStream;
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	/**
	 * @param console the original stream, captured before System.setOut/setErr
	 * @param isOut true for standard output, false for standard error (names the thread)
	 */
	public ConsoleThread(PrintStream console, boolean isOut)
	{
		super(isOut ? "ConsoleThread-out" : "ConsoleThread-err"); //$NON-NLS-1$ //$NON-NLS-2$
		// A daemon thread never keeps the program from exiting.
		setDaemon(true);
		this.console = console;
		this.printStream = new PrintStream(new LineCapture(), true);
	}

	public PrintStream getPrintStream()
	{
		return printStream;
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				LogReceiver.ProcessLogMessage(lines.take());
			}
		}
		catch (InterruptedException e)
		{
			// ends the thread
		}
	}

	/**
	 * Starts a logging session, before the console streams are captured. The project's loggers
	 * write each line to System.out or System.err as they are at that moment, so capturing the two
	 * streams is all the set-up they need; what is left is to close any log file still open from
	 * an earlier session in this process.
	 */
	public static void initializeLoggingSystem()
	{
		String[] paths;
		synchronized (fileAppenders)
		{
			paths = fileAppenders.keySet().toArray(new String[0]);
		}
		for (String path : paths)
		{
			removeFileAppender(path);
		}
	}

	/**
	 * Opens (appending, UTF-8) a log file that receives every captured line until
	 * removeFileAppender is called with the same path. A path already open is left as it is.
	 */
	public static void addFileAppender(String path) throws IOException
	{
		synchronized (fileAppenders)
		{
			if (!fileAppenders.containsKey(path))
			{
				fileAppenders.put(path, new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Closes the log file opened by addFileAppender; an unknown path is ignored.
	 */
	public static void removeFileAppender(String path)
	{
		Writer writer;
		synchronized (fileAppenders)
		{
			writer = fileAppenders.remove(path);
		}
		if (writer != null)
		{
			try
			{
				writer.close();
			}
			catch (IOException e)
			{
				// nothing more can be written to it either way
			}
		}
	}

	/**
	 * Writes one complete line (without its line end) to the console and the log files, then
	 * queues it for the GUI console. A log file that fails to take the line is dropped.
	 */
	private void processLine(String line)
	{
		console.println(line);
		synchronized (fileAppenders)
		{
			for (Iterator<Writer> it = fileAppenders.values().iterator(); it.hasNext();)
			{
				Writer writer = it.next();
				try
				{
					writer.write(line + newLine);
					writer.flush();
				}
				catch (IOException e)
				{
					console.println(e.getMessage());
					it.remove();
				}
			}
		}
		lines.offer(line);
	}

	/**
	 * Collects the bytes the print stream encodes until a line feed completes a line; a carriage
	 * return before it is dropped. Bytes are decoded with the same default charset the print
	 * stream encodes with.
	 */
	private class LineCapture extends OutputStream
	{
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		@Override
		public synchronized void write(int b)
		{
			if (b != '\n')
			{
				buffer.write(b);
				return;
			}
			String line = buffer.toString();
			buffer.reset();
			if (line.endsWith("\r")) //$NON-NLS-1$
			{
				line = line.substring(0, line.length() - 1);
			}
			processLine(line);
		}
	}
}
