package com.zalnoren.mprm.net.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Message sent over a {@link Connection}.
 * 
 */
public interface Message {

	/**
	 * Returns the message type.
	 * 
	 * @return message type.
	 */
	String getType();

	/**
	 * Returns the stream the message content is written to.
	 * 
	 * @return output of the message.
	 */
	DataOutputStream getOutput();

	/**
	 * Returns the stream the message content is read from.
	 * 
	 * @return input of the message.
	 */
	DataInputStream getInput();

	/**
	 * Sends the message.
	 * 
	 * @return the reply of a message created with sync set to true, else null.
	 * @throws IOException
	 *             if sending fails.
	 */
	Message send() throws IOException;

	/**
	 * Sends what was written to the message followed by the payload, and
	 * closes the payload.
	 * 
	 * @param payload
	 *            stream to send after the message content.
	 * @throws IOException
	 *             if sending fails.
	 */
	void send(InputStream payload) throws IOException;

	/**
	 * Cancels the message: it is not sent.
	 */
	void cancel();
}
