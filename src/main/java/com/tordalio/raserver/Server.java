package com.tordalio.raserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

// accepts connections and runs a Session for each; options: -p <port>, -f <log file>, -s (syslog)
public class Server {
	private static Logger logger = Logger.getLogger(Server.class);

	public final static int DEFAULT_PORT = 4545;

	public static void main(String []argv) throws IOException {
		new LogConfig().parseCommandLine(argv);
		int port = DEFAULT_PORT;
		for (int i=0; i<argv.length; i++) {
			if ("-p".equals(argv[i])) {
				port = Integer.parseInt(argv[i+1]);
			}
		}
		ServerSocket serverSock = new ServerSocket(port);
		logger.info("listening on port " + port);
		while (true) {
			Socket clientSock = serverSock.accept();
			clientSock.setSoTimeout(Session.SESSION_TIMEOUT * 1000);
			new Thread(new Session(argv, clientSock)).start();
		}
	}
}
