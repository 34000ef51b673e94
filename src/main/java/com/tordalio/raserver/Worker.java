package com.tordalio.raserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Worker process: reads packets from standard input, runs each as a Command and writes the reply
 * to standard output until the input ends.
 */
public class Worker {
	private static Logger logger = Logger.getLogger(Worker.class);

	private static String currentDirectory = System.getProperty("user.dir");
	
	public static void main(String []argv) {
		new LogConfig().parseCommandLine(argv);
		logger.info("Worker start");
		InputStream in = System.in;
		OutputStream out = System.out;
		while (true) {
			Header header = new Header();
			logger.info("Wait next data packet...");
			try {
				header.readFromStream(in);
				logger.info("Header received: " + header);
				if (!header.isRAHeader()) {
					throw new IOException("Bad packet received");
				}
				// A negative length is rejected before readData would treat it as an empty packet.
				if (header.getDataLength() < 0) {
					throw new IOException("Bad packet received");
				}
				byte []buffer = readData(in, header.getDataLength());
				Command command = new Command(header, buffer);
				byte[] result = command.execute();
				command.getHeader().writeToStream(out);
				// Only getDataLength bytes of the result are written, so the reply header decides
				// the payload size.
				out.write(result, 0, command.getHeader().getDataLength());
			} catch (EOFException e) {
				logger.info("Worker end");
				return;
			} catch (IOException e) {
	    		error(out, header, e.toString());
			} catch (Exception e) {
				error(out, header, "!!!Unhadled exception: " + e.toString());
			}
			
		}				
	}
	/**
	 * Sends a reply -1 with a zero-terminated message and exits, so any error ends the worker;
	 * write failures are ignored since the process exits anyway.
	 */
	protected static void error(OutputStream out, Header header, String message) {
		logger.error(message);
		header.reply = -1;
		byte[] byteMessage = message.getBytes();
		byte[] data = new byte[byteMessage.length + 1];
		System.arraycopy(byteMessage, 0, data, 0, byteMessage.length);
		data[data.length-1] = 0;
		header.dataLength = data.length;
		try {
			header.writeToStream(out);
			out.write(data);
		} catch (IOException e) {
		}
		System.exit(-1);
	}
	/**
	 * Only the stored directory changes, not the process working directory; relative names resolve
	 * against it.
	 */
	protected static void setCurrentDir(String dirname) throws IOException {
		String fullPath = getAbsolutePath(dirname);
		File dir = new File(fullPath);
		if (!dir.isDirectory()) {
			throw new IOException("No such file or directory");
		}
		// checks that the directory can be entered by running a shell in it
		Process proc = Runtime.getRuntime().exec(
				new String[]{"/bin/sh", "-c", "cd ."},
                null, new File(fullPath));
		try {
			proc.waitFor();
			if (proc.exitValue() != 0) {
				throw new IOException("Permission denied");
			}
		} catch (InterruptedException e) {
		}
		currentDirectory = new File(fullPath).getCanonicalPath();
	}
	protected static String getCurrentDir() {
		return currentDirectory;
	}
	protected static String getAbsolutePath(String path) {
		if (new File(path).isAbsolute()) {
			return path;
		} 
		// e.g. "/home/u" and "data" give "/home/u/data".
		return new StringBuffer().append(currentDirectory).append("/").append(path).toString();
	}
	// reads the packet data in portions so that memory grows only with the bytes actually received
	private static byte[] readData(InputStream in, int length) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] portion = new byte[Session.DATA_PORTION];
		int count = 0;
		while (count < length) {
			int len = in.read(portion, 0, Math.min(portion.length, length - count));
			if (len == -1) {
				throw new EOFException("Can't read additional data!");
			}
			data.write(portion, 0, len);
			count += len;
		}
		return data.toByteArray();
	}
	/**
	 * Fills the whole array or throws EOFException; an empty array returns at once.
	 */
	protected static void readAll(InputStream in, byte[] data) throws IOException {
		int count = 0;
		while (count < data.length) {
			int len = in.read(data, count, data.length-count);
			if (len == -1) {
				throw new EOFException("Can't read additional data!");
			}
			count += len;
		}
	}
}
