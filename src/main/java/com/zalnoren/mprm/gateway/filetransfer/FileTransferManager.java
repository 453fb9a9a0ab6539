package com.zalnoren.mprm.gateway.filetransfer;

import java.io.File;
import java.io.IOException;

/**
 * File transfer manager.
 * 
 */
public interface FileTransferManager {

	/**
	 * Constant for event type finished upload.
	 */
	String EVENT_TOPIC_FINISHED_UPLOAD = "mprm/file/upload/finished";

	/**
	 * Constant for event type finished download.
	 */
	String EVENT_TOPIC_FINISHED_DOWNLOAD = "mprm/file/download/finished";

	/**
	 * Constant for property of file type.
	 */
	String PROPERTY_FILE_TYPE = "file/type";

	/**
	 * Constant for property of file ID.
	 */
	String PROPERTY_FILE_ID = "file/id";

	/**
	 * Uploads file.
	 * 
	 * @param fileType
	 *            file type.
	 * @param fileID
	 *            file ID.
	 * @param file
	 *            file to upload.
	 * @param sync
	 *            true for synchronous file transfer.
	 * @exception IOException
	 *                when is fails.
	 */
	void uploadFile(String fileType, String fileID, File file, boolean sync)
			throws IOException;

	/**
	 * Downloads File.
	 * 
	 * @param fileType
	 *            file type.
	 * @param fileID
	 *            file ID.
	 * @param file
	 *            file to download.
	 * @param sync
	 *            true for synchronous file transfer.
	 * @exception IOException
	 *                when is fails.
	 */
	void downloadFile(String fileType, String fileID, File file, boolean sync)
			throws IOException;

	/**
	 * List files from remote side.
	 * 
	 * @param fileType
	 *            type of the remote files to list.
	 * @return array of file names of the remote files.
	 * @throws IOException
	 *             if the operation fails.
	 */
	public String[] listRemoteFiles(String fileType)
			throws IOException;
}
