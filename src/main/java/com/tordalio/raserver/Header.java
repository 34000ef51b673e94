package com.tordalio.raserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// packet header, 12 bytes big-endian: signature 'R' 'A', command, reply, dataLength; the data follows it
public class Header {
	public final static int RA_SIGNATURE = ('R' << 8) | 'A';
	public final static int SIZE = 12;

	public int signature = RA_SIGNATURE;
	public int command;
	public int reply;
	public int dataLength;

	// throws EOFException when the stream ends
	public void readFromStream(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		signature = data.readUnsignedShort();
		command = data.readUnsignedShort();
		reply = data.readInt();
		dataLength = data.readInt();
	}
	public void writeToStream(OutputStream out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(SIZE);
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(signature);
		data.writeShort(command);
		data.writeInt(reply);
		data.writeInt(dataLength);
		out.write(bytes.toByteArray());
		out.flush();
	}
	public boolean isRAHeader() {
		return signature == RA_SIGNATURE;
	}
	public int getDataLength() {
		return dataLength;
	}
	public String toString() {
		return new StringBuffer("signature = 0x").append(Integer.toHexString(signature))
				.append(", command = ").append(command)
				.append(", reply = ").append(reply)
				.append(", dataLength = ").append(dataLength).toString();
	}
}
