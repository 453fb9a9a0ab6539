package com.zalnoren.mprm.net.message;

/**
 * Service that dispatches incoming messages to the registered handlers.
 * 
 */
public interface CommunicationService {

	/**
	 * Registers a handler for the incoming messages of the given types.
	 * 
	 * @param handler
	 *            the handler.
	 * @param types
	 *            message types.
	 */
	void registerMessageHandler(MessageHandler handler, String[] types);

	/**
	 * Unregisters a handler from all its message types.
	 * 
	 * @param handler
	 *            the handler.
	 */
	void unregisterMessageHandler(MessageHandler handler);
}
