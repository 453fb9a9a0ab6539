package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * Channel opened on a connection.
 * 
 */
public interface Channel {

	/**
	 * Closes the channel.
	 * 
	 * @throws IOException
	 *             if closing fails.
	 */
	void close() throws IOException;
}
