package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * Message connection of the gateway to the mPRM backend.
 * 
 */
public interface Connection {

	/**
	 * Creates a new message.
	 * 
	 * @param type
	 *            message type.
	 * @param sync
	 *            true when {@link Message#send()} waits for the reply and
	 *            returns it.
	 * @return the new message.
	 * @throws IOException
	 *             if the message can not be created.
	 */
	Message createMessage(String type, boolean sync) throws IOException;
}
