/*
 * Stand-in for the mPRM backend server and for the gateway's communication
 * service that reaches it. The real ones cannot be had here. It keeps the
 * remote files in a folder: a subfolder a file type, a file an ID.
 */
package com.zalnoren.mprm.stubs;

import com.zalnoren.mprm.gateway.filetransfer.impl.FileTransferConstants;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Backend that answers the file transfer messages of the gateway. A message
 * created with sync set to true is answered at once; every other message is
 * handled in order on one daemon thread, and its replies go to the handler
 * registered for their types.
 * 
 */
public class Backend implements Connection, CommunicationService,
		FileTransferConstants {

	/**
	 * Folder of the remote files
	 */
	private final File folder;

	/**
	 * Registered message handlers by message type
	 */
	private final Map handlers = new Hashtable();

	/**
	 * Thread that handles the messages that are not sync
	 */
	private final ExecutorService queue = Executors
			.newSingleThreadExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "mPRM backend");
					thread.setDaemon(true);
					return thread;
				}
			});

	/**
	 * Creates a backend that keeps its files in the given folder.
	 * 
	 * @param folder
	 *            folder of the remote files.
	 */
	public Backend(File folder) {
		this.folder = folder;
	}

	/*
	 * @see com.zalnoren.mprm.net.message.Connection#createMessage(java.lang.String, boolean)
	 */
	public Message createMessage(String type, boolean sync) {
		return new BackendMessage(type, sync);
	}

	/*
	 * @see com.zalnoren.mprm.net.message.CommunicationService#registerMessageHandler(com.zalnoren.mprm.net.message.MessageHandler, java.lang.String[])
	 */
	public void registerMessageHandler(MessageHandler handler, String[] types) {
		for (int i = 0; i < types.length; i++) {
			handlers.put(types[i], handler);
		}
	}

	/*
	 * @see com.zalnoren.mprm.net.message.CommunicationService#unregisterMessageHandler(com.zalnoren.mprm.net.message.MessageHandler)
	 */
	public void unregisterMessageHandler(MessageHandler handler) {
		handlers.values().removeAll(Collections.singleton(handler));
	}

	/**
	 * Handles a message of the gateway.
	 * 
	 * @param message
	 *            the message.
	 * @return the replies, in the order they are sent.
	 * @throws IOException
	 */
	private List handle(Message message) throws IOException {
		List replies = new ArrayList();
		DataInputStream in = message.getInput();
		if (message.getType().equals(MESSAGE_TYPE_DOWNLOAD_SUCCESS)) {
			System.out.println("Backend: download "
					+ (in.readBoolean() ? "confirmed." : "failed: " + in.readUTF()));
			return replies;
		}
		in.readByte(); // protocol version
		String fileType = in.readUTF();
		File typeFolder = new File(folder, fileType);
		if (message.getType().equals(MESSAGE_TYPE_LIST_REMOTE_FILES)) {
			Message reply = new BackendMessage(message.getType(), false);
			String[] names = typeFolder.list();
			reply.getOutput().writeInt(names == null ? -1 : names.length);
			for (int i = 0; names != null && i < names.length; i++) {
				reply.getOutput().writeBoolean(true);
				reply.getOutput().writeUTF(names[i]);
			}
			replies.add(reply);
			return replies;
		}
		String fileID = in.readUTF();
		File file = new File(typeFolder, fileID);
		if (message.getType().equals(MESSAGE_TYPE_UPLOAD_REQUEST)) {
			boolean current = file.isFile() && file.lastModified() == in.readLong();
			Message response = reply(MESSAGE_TYPE_UPLOAD_RESPONSE, fileType, fileID);
			response.getOutput().writeLong(current ? -1 : 0);
			replies.add(response);
			if (current) {
				Message confirmation = reply(MESSAGE_TYPE_UPLOAD_SUCCESS, fileType, fileID);
				confirmation.getOutput().writeBoolean(true);
				replies.add(confirmation);
			}
		} else if (message.getType().equals(MESSAGE_TYPE_UPLOAD_PAYLOAD)) {
			Message reply = reply(MESSAGE_TYPE_UPLOAD_SUCCESS, fileType, fileID);
			long lastModified = in.readLong();
			byte[] bytes = new byte[(int) in.readLong()];
			in.readFully(bytes);
			try {
				typeFolder.mkdirs();
				Files.write(file.toPath(), bytes);
				file.setLastModified(lastModified);
				reply.getOutput().writeBoolean(true);
			} catch (IOException e) {
				reply.getOutput().writeBoolean(false);
				reply.getOutput().writeUTF(String.valueOf(e.getMessage()));
			}
			replies.add(reply);
		} else if (message.getType().equals(MESSAGE_TYPE_DOWNLOAD_REQUEST)) {
			Message reply = reply(MESSAGE_TYPE_DOWNLOAD_PAYLOAD, fileType, fileID);
			DataOutputStream out = reply.getOutput();
			int position = (int) in.readLong();
			out.writeBoolean(file.isFile());
			if (file.isFile()) {
				out.writeLong(file.lastModified());
				byte[] bytes = Files.readAllBytes(file.toPath());
				out.writeLong(bytes.length - position);
				out.write(bytes, position, bytes.length - position);
			}
			replies.add(reply);
		}
		return replies;
	}

	/**
	 * Creates a reply that starts with the file type and the file ID.
	 */
	private Message reply(String type, String fileType, String fileID)
			throws IOException {
		Message reply = new BackendMessage(type, false);
		reply.getOutput().writeUTF(fileType);
		reply.getOutput().writeUTF(fileID);
		return reply;
	}

	/**
	 * Message kept in a byte buffer.
	 */
	private class BackendMessage implements Message {

		private final String type;

		private final boolean sync;

		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		private final DataOutputStream out = new DataOutputStream(bytes);

		BackendMessage(String type, boolean sync) {
			this.type = type;
			this.sync = sync;
		}

		public String getType() {
			return type;
		}

		public DataOutputStream getOutput() {
			return out;
		}

		public DataInputStream getInput() {
			return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		}

		public Message send() throws IOException {
			if (sync) {
				return (Message) handle(this).get(0);
			}
			queue.execute(new Runnable() {
				public void run() {
					try {
						List replies = handle(BackendMessage.this);
						for (int i = 0; i < replies.size(); i++) {
							Message reply = (Message) replies.get(i);
							MessageHandler handler = (MessageHandler) handlers.get(reply.getType());
							if (handler != null) {
								handler.processMessage(Backend.this, reply, null);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			return null;
		}

		public void send(InputStream payload) throws IOException {
			try {
				byte[] block = new byte[4096];
				for (int n; (n = payload.read(block)) > 0;) {
					out.write(block, 0, n);
				}
			} finally {
				payload.close();
			}
			send();
		}

		public void cancel() {
			bytes.reset();
		}
	}
}
