package com.tordalio.raserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Serves one client connection: reads a login packet, checks the credentials with the auth script
 * and, on success, relays packets between the client and a worker process until either side
 * closes.
 */
public class Session implements Runnable {
	private static Logger logger = Logger.getLogger(Session.class);

	private Socket clientSock;
	private String []argv;
	
	public final static String AUTH_SCRIPT = "auth.pl";
	public final static String WORKER_SCRIPT = "worker.sh";
	public final static int DATA_PORTION = 512;
	public final static int SESSION_TIMEOUT = 30;

	public Session(String []argv, Socket clientSock) {
		this.clientSock = clientSock;
		this.argv = argv;
	}
	public void run() {
		logger.info("start");
		try {
			InputStream in = clientSock.getInputStream();
			
			Header header = new Header();
			header.readFromStream(in);
			if (!header.isRAHeader()) {
				logger.error("Bad packet received: " + header.toString());
				throw new RuntimeException("Bad packet received!");
			}
			
			int len = header.getDataLength();
			// The cap is checked before allocating, so the header cannot size a large buffer; a
			// negative length fails the allocation and ends the session through the catch below.
			if (len > 100) {
				throw new RuntimeException("Username/password string too long!");
			}
			byte []buf = new byte[len];
			Worker.readAll(in, buf);
			
			List strings = getStringsFromBytes(buf);
			// Exactly two zero-terminated strings are required, e.g. "bob\0pw\0".
			if (strings.size() != 2) {
				throw new RuntimeException("Username/password data invalid!");
			}
			
			OutputStream out = clientSock.getOutputStream();
			
			String username = (String)strings.get(0);
			String password = (String)strings.get(1);
			String[] mess = new String[1];
			if (authenticate(username, password, mess)) {
				header.reply = 0;
				header.dataLength = 0;
				// The success reply is written before the worker starts, so the client sees it
				// before any relayed packet.
				header.writeToStream(out);
				startWorker(username);
			} else {
				// The message is sent zero-terminated and dataLength counts the terminator, so
				// "Authentication failure." (23 chars) goes out as 24 bytes.
				byte []msg = new StringBuffer().append(mess[0]).append('\0').toString().getBytes();
				header.reply = -1;
				header.dataLength =  msg.length;
				header.writeToStream(out);
				out.write(msg);
			}
		} catch (Throwable e) {
			logger.error(e.toString());
		}
		
		try {
			clientSock.close();
		} catch (IOException e) {
			logger.error(e.toString());			
		}

		logger.info("end");
	}
	private void startWorker(String username) {
		try {
			ArrayList cmd = new ArrayList();
			StringBuffer commandBuf = new StringBuffer();
			commandBuf.append(System.getProperty("user.dir")).append("/").append(WORKER_SCRIPT);
			cmd.add(commandBuf.toString());
			cmd.add(username);
			cmd.add(System.getProperty("java.home"));
			cmd.add(System.getProperty("user.dir"));
			// "-f" is passed on together with the argument after it; "-s" is passed alone.
			if (argv.length > 0) {
				for (int i=0; i<argv.length; i++) {
					if ("-f".equals(argv[i])) {
						cmd.add(argv[i]);
						cmd.add(argv[i+1]);
					}
					if ("-s".equals(argv[i])) {
						cmd.add(argv[i]);
					}
				}
			}
			Process worker = Runtime.getRuntime().exec((String[])cmd.toArray(new String[0]));
			
			OutputStream clientOut = clientSock.getOutputStream();
			InputStream clientIn = clientSock.getInputStream();
			OutputStream workerOut = worker.getOutputStream();
			InputStream workerIn = worker.getInputStream();
			
			// relay request/response packets until either side closes
			try {
				// Strict alternation: each client packet must be answered by exactly one worker
				// packet, otherwise this loop blocks.
				while (true) {
					forwardPacket(clientIn, workerOut);
					forwardPacket(workerIn, clientOut);
				}
			} catch (SocketException e) {
				
			} catch (EOFException e) {
				
			}
			// Closing the worker's input makes its next header read hit end of stream so it exits
			// and waitFor can return.
			workerOut.close();
			worker.waitFor();
		} catch (IOException e) {
			throw new RuntimeException(WORKER_SCRIPT + " execute failed!");
		} catch (InterruptedException e) {
			throw new RuntimeException(WORKER_SCRIPT + " execute failed!");
		}
	}
	/**
	 * Copies one packet unchanged: the header, then exactly dataLength bytes in portions of at
	 * most DATA_PORTION, e.g. 1200 bytes as reads of up to 512, 512 and 176.
	 */
	private void forwardPacket(InputStream in, OutputStream out) 
	throws IOException {
		Header header = new Header();
		header.readFromStream(in);
		if (!header.isRAHeader()) {
			logger.error("Bad packet received: " + header.toString());
			throw new RuntimeException("Bad packet received!");
		}
		header.writeToStream(out);
		if (header.getDataLength() > 0) {
			byte[] buf = new byte[DATA_PORTION];
			int counter=0;
			int len;
			
			while(counter < header.getDataLength()) {
				len = in.read(buf, 0,
						header.getDataLength()-counter<DATA_PORTION?header.getDataLength()-counter:DATA_PORTION);
				if (len == -1) {
					throw new EOFException("Can't read additional data!");
				}
				out.write(buf, 0, len);
				counter += len;
			}
		}
		out.flush();
	}
	// splits zero-terminated strings; trailing bytes without a terminator are ignored
	protected static List getStringsFromBytes(byte []bytes) {
		List result = new ArrayList();
		int start=0;
		for (int i=0; i<bytes.length; i++) {
			// Adjacent terminators yield empty strings, e.g. "a\0\0" gives "a" and "".
			if (bytes[i] == 0) {
				int len = i-start;
				result.add(new String(bytes, start, len));
				start += len + 1;
			}
		}
		return result;
	}

	private boolean authenticate(String username, String password, String[] mess) {
	    logger.info(new StringBuffer("start. user = ").append(username).toString());
		Process authProcess = null;
		boolean result = false;
	    try {
			authProcess = Runtime.getRuntime().exec(new String[]{"./" + AUTH_SCRIPT, username});
			// the password goes through the script's input, out of the process list
			OutputStream passwordOut = authProcess.getOutputStream();
			passwordOut.write(password.getBytes());
			passwordOut.close();
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream in = authProcess.getInputStream();

			int b;
			// Output is drained until the script closes it before waiting, so the script cannot
			// stall on a full pipe.
			while ((b = in.read()) >= 0) {
				output.write(b);
			}
			
			authProcess.waitFor();
			
			String out = new String(output.toByteArray());
			
			// Only the exact output "OK" succeeds; "OK" followed by a newline does not.
			if ("OK".equals(out)) {
				result = true;
			} else {
				if ("ROOT".equals(out)) {
					mess[0] = "Connection as root user is not allowed.";
				} else {
					mess[0] = "Authentication failure.";
				}
			}
			
			logger.info(new StringBuffer("end. result = ").append(out).toString());
		} catch (Throwable e) {
			throw new RuntimeException(AUTH_SCRIPT + " execute failed!");
	    } finally {
	    	// kill the script if it is still running
	    	try {
	    		if (authProcess != null) {
	    			authProcess.exitValue();
	    		}
	    	} catch (IllegalThreadStateException e) {
	    		authProcess.destroy();
	    	}
	    }
	    return result;
	}
}
