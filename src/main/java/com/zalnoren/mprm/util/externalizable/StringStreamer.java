package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads strings from streams.
 * 
 */
public class StringStreamer {

	/**
	 * Reads a string written as a boolean, false for null, followed by the
	 * string in modified UTF-8.
	 * 
	 * @param in
	 *            stream to read from.
	 * @return the string read, or null.
	 * @throws IOException
	 *             if reading fails.
	 */
	public static String readString(DataInputStream in) throws IOException {
		// The flag is read first; a false flag means nothing follows, so readUTF is skipped.
		return in.readBoolean() ? in.readUTF() : null;
	}
}
