package com.zalnoren.mprm.net.message;

/**
 * Handler of the incoming messages of the types it is registered for.
 * 
 */
public interface MessageHandler {

	/**
	 * Called when a channel is opened on the connection.
	 * 
	 * @param connection
	 *            the connection.
	 * @param channel
	 *            the opened channel.
	 */
	void openChannel(Connection connection, Channel channel);

	/**
	 * Processes an incoming message.
	 * 
	 * @param connection
	 *            connection the message came from.
	 * @param message
	 *            the message.
	 * @param response
	 *            packet to respond with, or null.
	 */
	void processMessage(Connection connection, Message message, Packet response);
}
