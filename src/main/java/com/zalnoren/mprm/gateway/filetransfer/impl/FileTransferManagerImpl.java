package com.zalnoren.mprm.gateway.filetransfer.impl;

import com.zalnoren.mprm.gateway.filetransfer.FileTransferManager;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.ref.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * File transfer manager implementation. Keeps the pending upload and
 * download requests and processes the file transfers asynchronously.
 * 
 */
public class FileTransferManagerImpl implements BundleActivator,
		ServiceListener, FileTransferManager, FileTransferConstants {

	/**
	 * Maximum time to wait for synchronous file transfer
	 */
	private static final long FILE_SYNC_TIMEOUT = Integer.getInteger(
			"prm.filetransfer.sync.timeout", 10 * 60 * 1000).intValue();

	/**
	 * Context of the bundle
	 */
	private BundleContext bc;

	/**
	 * Reference to the connection.
	 */
	private Connection connection;

	/**
	 * List of all pending download file transfer tasks.
	 */
	private final Hashtable pendingDownloads = new Hashtable();

	/**
	 * List of all pending upload file transfer tasks.
	 */
	private final Hashtable pendingUploads = new Hashtable();

	/**
	 * Errors of the failed download file transfer tasks.
	 */
	private final Hashtable failedDownloads = new Hashtable();

	/**
	 * Errors of the failed upload file transfer tasks.
	 */
	private final Hashtable failedUploads = new Hashtable();

	/**
	 * Logger for this class
	 */
	private Log log;

	/**
	 * Created at the end of start and destroyed in stop; it receives the incoming transfer
	 * messages and calls back into this manager.
	 */
	private FileTransferMessageHandler handler;
	
	private ServiceRegistration serviceReg;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) {
		// The bundle context and log must be set before the handler is created, because its
		// constructor calls getBundleContext() and getLog().
		this.bc = bc;
		log = new Log(bc);

		// Picks up a Connection that is already registered; the listener below only reports later
		// registrations.
		ServiceReference ref = bc.getServiceReference(Connection.class
				.getName());
		if (ref != null) {
			connection = (Connection) bc.getService(ref);
		}
		try {
			// The filter limits events to services published under the Connection class name.
			bc.addServiceListener(this, "(" + Constants.OBJECTCLASS + "="
					+ Connection.class.getName() + ")");
		} catch (InvalidSyntaxException e) {
			// this should not happen
			log.error(e.getMessage(), e);
		}

		serviceReg = bc
				.registerService(FileTransferManager.class.getName(), this, null);

		// Created last, after bc, log and the service registration are in place.
		handler = new FileTransferMessageHandler(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bc) {
		// The listener is removed first so no late event can set the connection again after it is
		// cleared.
		bc.removeServiceListener(this);
		connection = null;
		if (handler != null) {
			// Removes the message handler from its CommunicationService.
			handler.destroy();
			handler = null;
		}
		
		if (serviceReg != null) {
			serviceReg.unregister();
			serviceReg = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
	 */
	public void serviceChanged(ServiceEvent event) {
		// Any Connection being unregistered clears the field, whichever one is in use; a newly
		// registered one replaces it.
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			if (bc.getService(event.getServiceReference()) instanceof Connection) {
				connection = (Connection) bc.getService(event
						.getServiceReference());
			}
			break;
		case ServiceEvent.UNREGISTERING:
			if (bc.getService(event.getServiceReference()) instanceof Connection) {
				connection = null;
			} 
			break;
		}
	}

	/**
	 * Process upload file request
	 * 
	 * @param fileType
	 *            file type
	 * @param fileID
	 *            file ID
	 * @param file
	 *            file
	 * @param sync
	 *            synchronous indicator - waits for file transfer completed
	 * @throws IOException
	 */
	public void uploadFile(String fileType, String fileID, File file,
			boolean sync) throws IOException {
		log.info("Process upload of " + file);
		// Every transfer needs a connection; without one nothing is queued or sent.
		if (connection == null) {
			throw new IOException("No connection to backend.");
		}
		// do the job

		asyncUploadFile(fileType, fileID, file);
		// Polls every 100 ms until the confirmation removes the pending entry or FILE_SYNC_TIMEOUT
		// passes (default 600000 ms, which is 10 minutes). An interrupt does not end the wait.
		if (sync) {
			log.info("Sync upload.." + file);
			// wait until the file is processed
			long timer = System.currentTimeMillis();
			while (pendingUploads.containsKey(fileUID(fileType, fileID))
					&& System.currentTimeMillis() - timer < FILE_SYNC_TIMEOUT) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			// Reports a timeout if the entry is still pending, otherwise the error recorded by a
			// failed confirmation.
			checkSyncResult(pendingUploads, failedUploads, fileType, fileID);
			log.info("Sync upload finished.");
		}
	}

	/*
	 * @see com.zalnoren.mprm.gateway.filetransfer.FileTransferManager#downloadFile(java.lang.String,
	 *      java.lang.String, java.io.File, boolean)
	 */
	public void downloadFile(String fileType, String fileID, File file,
			boolean sync) throws IOException {
		log.info("Process download of " + file);
		if (connection == null) {
			throw new IOException("No connection to backend.");
		}
		// do the job

		asyncDownloadFile(fileType, fileID, file);
		if (sync) {
			// wait until the file is processed
			long timer = System.currentTimeMillis();
			// The entry is removed in the finally block of asyncDownloadPayloadReceived, on
			// success and on failure.
			while (pendingDownloads.containsKey(fileUID(fileType, fileID))
					&& System.currentTimeMillis() - timer < FILE_SYNC_TIMEOUT) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			checkSyncResult(pendingDownloads, failedDownloads, fileType, fileID);
		}
	}

  /**
   * Request and reply in one exchange: the reply is read straight from send(), so the handler does
   * not register this type. The request holds the version byte and the file type.
   */
  public String[] listRemoteFiles(String fileType) 
  throws IOException {
    if (connection == null) {
      throw new IOException("No connection to backend.");
    }
    Message message = connection.createMessage(
        MESSAGE_TYPE_LIST_REMOTE_FILES, true);    
    DataOutputStream out = message.getOutput();
    DataInputStream in = null;
    try {
      out.write(PROTOCOL_VERSION);
      out.writeUTF(fileType);    
      Message response = message.send();
      in = response.getInput();
      return readStringArray(in);
    } finally {
      // Closes both streams even when send or reading fails; in is still null if send throws.
      FileTransferUtils.close(in,  out);
    }
  }

  /**
   * Reads a string array written as its length followed by the strings.
   * A length of -1 stands for a null array.
   * 
   * @param in
   * @return the array read, or null
   * @throws IOException
   */
  public static String[] readStringArray(DataInputStream in) throws IOException {
    // A length of -1 gives null; any other negative length makes the array allocation throw
    // NegativeArraySizeException.
    int arrayLength = in.readInt();
    if (arrayLength == -1) {
      return null;
    }
    String[] sArray = new String[arrayLength];
    for (int i = 0; i < arrayLength; i++) {
      sArray[i] = StringStreamer.readString(in);
    }
    return sArray;
  }

	/**
	 * Process donwload file request
	 * 
	 * @param fileType
	 * @param fileID
	 * @param file
	 * @throws IOException
	 */
	private void asyncDownloadFile(String fileType, String fileID, File file)
			throws IOException {
		// The request carries the current local length as the resume offset: a 1000 byte partial
		// file asks for data from byte 1000 on, and the payload is appended to it.
		Message message = connection.createMessage(MESSAGE_TYPE_DOWNLOAD_REQUEST,
				false);
		DataOutputStream out = message.getOutput();
		out.write(PROTOCOL_VERSION);
		out.writeUTF(fileType);
		out.writeUTF(fileID);
	    out.writeLong(file.length()); // putting last file position						

		// putting pending downloads
		failedDownloads.remove(fileUID(fileType, fileID));
		// A second request for the same type and ID replaces the earlier pending file.
		pendingDownloads.put(fileUID(fileType, fileID), file);

		message.send();
	}

	/**
	 * Process upload file request
	 * 
	 * @param fileType
	 * @param fileID
	 * @param file
	 * @throws IOException
	 */
	private void asyncUploadFile(String fileType, String fileID, File file)
			throws IOException {
		// send a request for uploading the file
		Message message = connection.createMessage(MESSAGE_TYPE_UPLOAD_REQUEST,
				false);
		DataOutputStream out = message.getOutput();
		out.write(PROTOCOL_VERSION); // protocol version
		out.writeUTF(fileType);
		out.writeUTF(fileID);
		// The other side answers with an upload response that gives the start position of the
		// payload.
		out.writeLong(file.lastModified()); // putting last file update time
		
		// putting pending uploads
		failedUploads.remove(fileUID(fileType, fileID));
		pendingUploads.put(fileUID(fileType, fileID), file);

		message.send();
	}

	/**
	 * Process message of type "mprm.filetransfer.upload.res" - uploading the
	 * file to the platform
	 * 
	 * @param message
	 * @throws IOException
	 */
	public void uploadResponseReceived(Message message) throws IOException {
		// The response holds the file type, the file ID and the start position.
		// getPendingUploadFile throws IOException when no upload is pending.
		log.debug("Upload response received.", null);
		DataInputStream in = message.getInput();
		String fileType = in.readUTF();
		String fileID = in.readUTF();
		long startPosition = in.readLong();
		// message response should contain: file type, file id, start position
		File file = getPendingUploadFile(fileType, fileID);
		if (file == null) {
			log.error(
					"Pending upload file not found for "
							+ fileUID(fileType, fileID), null);
			return;
		}
		// send the file to the platform
		sendAsyncUploadPayload(connection, fileType, fileID, file, startPosition);
	}

	/**
	 * Process message of type "mprm.filetransfer.upload.ok" Removes the
	 * pending upload file from the pending upload list, keeping the error
	 * on failure.
	 * 
	 * @param message
	 * @throws IOException
	 */
	public void uploadConfirmationReceived(Message message) throws IOException {
		DataInputStream in = message.getInput();
		String fileType = in.readUTF();
		String fileID = in.readUTF();
		boolean success = in.readBoolean();
		if (success) {
			pendingUploads.remove(fileUID(fileType, fileID));
			// The event is posted only on success.
			postEvent(EVENT_TOPIC_FINISHED_UPLOAD, fileType, fileID);
		} else {
			String error = in.readUTF();
			log.error(error, null);
			// The error is stored before the pending entry is removed, so a sync caller that sees
			// the entry gone also finds the error.
			failedUploads.put(fileUID(fileType, fileID), error);
			pendingUploads.remove(fileUID(fileType, fileID));
		}
	}

	/**
	 * Sends the header (version, type, ID, last modified), then the remaining length and the file
	 * bytes from startPosition on.
	 */
	private void sendAsyncUploadPayload(Connection connection, String fileType,
			String fileID, File file, long startPosition) throws IOException {
		log.debug("Send file " + fileID, null);
		Message message = connection.createMessage(MESSAGE_TYPE_UPLOAD_PAYLOAD, false);
		DataOutputStream out = message.getOutput();	
		
		out.write(PROTOCOL_VERSION); // protocol version
		out.writeUTF(fileType);
		out.writeUTF(fileID);
		out.writeLong(file.lastModified());

		// A negative start position means no data is wanted, and nothing is sent.
		if (startPosition < 0) {
			// no payload requested
			return;
		}
		// Bytes still to send: a 5000 byte file with start position 2000 sends 3000 bytes, read
		// after skipping 2000.
		long length = file.length() - startPosition;
		out.writeLong(length);
		out.flush();
		
		log.debug("File size (remaining) : " + length, null);
		FileInputStream fileIn  = null;
		try {
			fileIn = FileTransferUtils.getFileInputStream( file, startPosition);
			// send file
            message.send(fileIn);
        } catch (Exception e) {
        	// On any failure the message is cancelled, the file stream is closed and the error is
        	// rethrown as IOException.
        	message.cancel();
        	if( fileIn != null) {
        		try {
                    fileIn.close();
                } catch (Exception e1) {}
        	}
			log.debug( e.getMessage(), e);
			throw new IOException( e.getMessage());
		}
	}

	/**
	 * Process message of type "mprm.filetransfer.download.bytes"
	 * Saves the file and sends download confirmation when the file has been downloaded.
	 * 
	 * @param message
	 * @throws IOException
	 */
	public void asyncDownloadPayloadReceived(Message message) throws IOException {
        // Null until read, so the catch and finally blocks know whether a pending entry can be
        // addressed.
        String fileType = null;
        String fileID = null;
		try {
		    
			DataInputStream in = message.getInput();

			fileType = in.readUTF();
			fileID = in.readUTF();
			log.debug("### File " + fileID + " payload received!", null);

			// The payload holds the type, ID, exists flag, last modified time, length and bytes.
			// When the file is gone the finally block still clears the pending entry, no error is
			// recorded and no confirmation is sent, so a sync download returns normally.
			boolean fileExists = in.readBoolean();
			if (!fileExists) {
				log.debug("File " + fileID + " do not exists anymore on the backend!", null);
				return;
			}

		    long lastModified = in.readLong();
		    
			// Throws IOException when no download is pending; the catch block then sends a failed
			// confirmation.
			File targetFile = getPendingDownloadFile(fileType, fileID);
			// Append mode goes with the resume offset sent in the request.
			OutputStream fileOut = new FileOutputStream(targetFile.getPath(), true);

			long length = in.readLong();
			// A length of zero or less closes the file without reading content.
			if (length > 0) {
				try {
					FileTransferUtils.copy(in, fileOut, length, log);
				} finally {
					log.debug("File stream closed!", null);
					fileOut.close();
				}
			} else {
				fileOut.close();
				log.debug("File " + targetFile.getName() +
						" is empty - do not wait for file content!", null);
			}

		    // Set after the stream is closed in both branches, so no later write can change the
		    // time.
		    targetFile.setLastModified(lastModified);

		    // download successful
			log.info("File downloaded successfully.");
			// The event and the confirmation come before the finally block removes the pending
			// entry, so a sync caller returns only after both.
			postEvent(EVENT_TOPIC_FINISHED_DOWNLOAD, fileType, fileID);
			
		    Message successMessage = connection.createMessage(
		        MESSAGE_TYPE_DOWNLOAD_SUCCESS, false);
		    successMessage.getOutput().writeBoolean( true);
		    successMessage.send();
		} catch (Exception e) {
			if (fileType != null && fileID != null)
				failedDownloads.put(fileUID(fileType, fileID), String.valueOf(e.getMessage()));
			Message successMessage = connection.createMessage(
			        MESSAGE_TYPE_DOWNLOAD_SUCCESS, false);
		    successMessage.getOutput().writeBoolean( false);
		    successMessage.getOutput().writeUTF( e.getMessage());
		    successMessage.send();
		    
		    // Other exceptions are rethrown as IOException, keeping only the message.
		    throw (e instanceof  IOException ? (IOException) e
		    		: new IOException( e.getMessage()));
		}
		finally {
            // finally indicate that this download task has been completed
            if (fileType != null && fileID != null)
                pendingDownloads.remove(fileUID(fileType, fileID));
		}
	}

	/**
	 * Throws the error of a sync file transfer that failed or did not
	 * finish in time.
	 * 
	 * @param pending
	 *            pending file transfer tasks
	 * @param failed
	 *            errors of the failed file transfer tasks
	 * @param fileType
	 * @param fileID
	 * @throws IOException
	 */
	private static void checkSyncResult(Hashtable pending, Hashtable failed,
			String fileType, String fileID) throws IOException {
		// A key still pending means the wait timed out. The error is removed as it is read, so it
		// is reported once.
		if (pending.containsKey(fileUID(fileType, fileID))) {
			throw new IOException("File transfer timed out for "
					+ fileUID(fileType, fileID));
		}
		String error = (String) failed.remove(fileUID(fileType, fileID));
		if (error != null) {
			throw new IOException(error);
		}
	}

	/**
	 * Posts an event of a finished file transfer through the EventAdmin
	 * service, if one is registered.
	 * 
	 * @param topic
	 * @param fileType
	 * @param fileID
	 */
	private void postEvent(String topic, String fileType, String fileID) {
		// Without an EventAdmin service the event is dropped.
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
		if (ref == null) {
			return;
		}
		Hashtable properties = new Hashtable();
		properties.put(PROPERTY_FILE_TYPE, fileType);
		properties.put(PROPERTY_FILE_ID, fileID);
		((EventAdmin) bc.getService(ref)).postEvent(new Event(topic,
				(Dictionary) properties));
	}

	/**
	 * Returns logger for this class
	 * 
	 * @return logger
	 */
	public Log getLog() {
		return log;
	}

	/**
	 * Returns connection object
	 * 
	 * @return connection
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Returns bundle contxt
	 * 
	 * @return bundle context
	 */
	public BundleContext getBundleContext() {
		return bc;
	}

	/**
	 * Return the file for the pending upload
	 * 
	 * @param fileType
	 * @param fileID
	 * @return pending file
	 * @throws IOException
	 *             will be thrown if the file for the pending upload was not
	 *             found
	 */
	private File getPendingUploadFile(String fileType, String fileID)
			throws IOException {
		File file = (File) pendingUploads.get(fileUID(fileType, fileID));
		if (file == null) {
			throw new IOException("Pending upload file not found for "
					+ fileUID(fileType, fileID));
		}
		return file;
	}

	/**
	 * Return the file for the pending download
	 * 
	 * @param fileType
	 * @param fileID
	 * @return pending file
	 * @throws IOException
	 *             will be thrown if the file for the pending download was not
	 *             found
	 */
	private File getPendingDownloadFile(String fileType, String fileID)
			throws IOException {
		File file = (File) pendingDownloads.get(fileUID(fileType, fileID));
		if (file == null) {
			throw new IOException("Pending download file not found for "
					+ fileUID(fileType, fileID));
		}
		return file;
	}

	/**
	 * Return the key for the pending operations. "filetype#fileid"
	 * 
	 * @param fileType
	 * @param fileID
	 * @return the key
	 */
	private static String fileUID(String fileType, String fileID) {
		// Example: type "log" and ID "42" give the key "log#42".
		return fileType + "#" + fileID;
	}
}
