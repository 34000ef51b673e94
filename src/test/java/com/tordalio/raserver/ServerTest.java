package com.tordalio.raserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

// through the real server, as root: logs in with the account ratest, which it makes when missing
public class ServerTest {
	private static final String PASSWORD = "ra-Test-7";
	private static final File LOG = new File("target/test-server.log").getAbsoluteFile();
	private static int port;

	private Socket sock;
	private String answer;

	@BeforeClass
	public static void startServer() throws Exception {
		Process account = new ProcessBuilder("/bin/sh", "-c",
				"id ratest >/dev/null 2>&1 || useradd -m ratest; echo ratest:" + PASSWORD + " | chpasswd").start();
		assertEquals(0, account.waitFor());
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		Thread server = new Thread() {
			public void run() {
				try {
					Server.main(new String[]{"-p", "" + port, "-f", LOG.getPath()});
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		server.setDaemon(true);
		server.start();
	}

	private void connect() throws Exception {
		for (int i=0; sock == null; i++) {
			try {
				sock = new Socket("localhost", port);
			} catch (IOException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	// sends one packet and reads the answer's header; its data goes to answer
	private Header request(int command, String data) throws IOException {
		Header header = new Header();
		header.command = command;
		header.dataLength = data.length();
		OutputStream out = sock.getOutputStream();
		header.writeToStream(out);
		out.write(data.getBytes());
		header.readFromStream(sock.getInputStream());
		byte []buf = new byte[header.getDataLength()];
		new DataInputStream(sock.getInputStream()).readFully(buf);
		answer = new String(buf);
		return header;
	}

	@Test
	public void refusesBadLoginsAndPackets() throws Exception {
		connect();
		assertEquals(-1, request(0, "ratest\0wrong\0").reply);
		assertEquals("Authentication failure.\0", answer);
		sock = null;
		connect();
		assertEquals(-1, request(0, "root\0" + PASSWORD + "\0").reply);
		assertEquals("Connection as root user is not allowed.\0", answer);
		sock = null;
		connect();
		sock.getOutputStream().write(new byte[Header.SIZE]);
		try {
			new Header().readFromStream(sock.getInputStream());
			throw new AssertionError("a packet without RA got an answer");
		} catch (EOFException e) {
		}
	}

	@Test
	public void runsCommandsAsTheUser() throws Exception {
		connect();
		// the login data comes in two segments
		byte []login = ("ratest\0" + PASSWORD + "\0").getBytes();
		Header header = new Header();
		header.dataLength = login.length;
		header.writeToStream(sock.getOutputStream());
		sock.getOutputStream().write(login, 0, 3);
		Thread.sleep(200);
		sock.getOutputStream().write(login, 3, login.length - 3);
		header.readFromStream(sock.getInputStream());
		assertEquals(0, header.reply);
		assertEquals(0, header.getDataLength());
		assertEquals(0, request(Command.EXEC, "id -un; pwd\0").reply);
		assertEquals("ratest\n/home/ratest\n", answer);
		request(Command.CD, "/tmp\0");
		assertEquals("/tmp\0", answer);
		request(Command.CD, "..\0");
		request(Command.PWD, "");
		assertEquals("/\0", answer);
		assertEquals(3, request(Command.EXEC, "exit 3\0").reply);
		StringBuffer numbers = new StringBuffer();
		for (int i=1; i<=1000; i++) {
			numbers.append(i).append('\n');
		}
		request(Command.EXEC, "seq 1000\0");
		assertEquals(numbers.toString(), answer);
		assertEquals(-1, request(Command.CD, "/missing\0").reply);
		assertEquals("java.io.IOException: No such file or directory\0", answer);
		String log = new String(Files.readAllBytes(LOG.toPath()));
		assertTrue(log, log.contains("Session.authenticate: end. result = OK"));
	}
}
