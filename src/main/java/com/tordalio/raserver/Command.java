package com.tordalio.raserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

// one request inside the worker: sets the header's reply and dataLength and returns the answer's data
public class Command {
	public final static int EXEC = 1;
	public final static int CD = 2;
	public final static int PWD = 3;

	private Header header;
	private byte []data;

	public Command(Header header, byte []data) {
		this.header = header;
		this.data = data;
	}
	public Header getHeader() {
		return header;
	}
	public byte[] execute() throws IOException, InterruptedException {
		byte []result;
		switch (header.command) {
		case EXEC:
			result = exec(getArgument());
			break;
		case CD:
			Worker.setCurrentDir(getArgument());
			// answers as PWD does
		case PWD:
			header.reply = 0;
			result = new StringBuffer().append(Worker.getCurrentDir()).append('\0').toString().getBytes();
			break;
		default:
			throw new IOException("Unknown command: " + header.command);
		}
		header.dataLength = result.length;
		return result;
	}
	// runs the command line in the current folder; answers its output and error, its exit status as reply
	private byte[] exec(String commandLine) throws IOException, InterruptedException {
		Process proc = new ProcessBuilder(new String[]{"/bin/sh", "-c", commandLine})
				.directory(new File(Worker.getCurrentDir())).redirectErrorStream(true).start();
		proc.getOutputStream().close();

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = proc.getInputStream();
		byte []buf = new byte[Session.DATA_PORTION];
		int len;
		while ((len = in.read(buf)) >= 0) {
			output.write(buf, 0, len);
		}
		header.reply = proc.waitFor();
		return output.toByteArray();
	}
	private String getArgument() {
		return (String)Session.getStringsFromBytes(data).get(0);
	}
}
