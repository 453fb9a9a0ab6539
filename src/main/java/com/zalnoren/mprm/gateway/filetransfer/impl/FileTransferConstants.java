package com.zalnoren.mprm.gateway.filetransfer.impl;

/**
 * Message types and protocol version shared by the manager and the handler. PROTOCOL_VERSION goes
 * out through DataOutputStream.write(int), so only its low byte is sent as the first field of each
 * request.
 */
public interface FileTransferConstants {

  /** File transfer message protocol version */
  public static final int PROTOCOL_VERSION = 2;

  /**
   * message type for listing the remote files
   */
  String MESSAGE_TYPE_LIST_REMOTE_FILES = "mprm.filetransfer.list.files";

  /**
   * Message type for download file request message
   */
  String MESSAGE_TYPE_DOWNLOAD_REQUEST = "mprm.filetransfer.download.req";

  /**
   * Message type for download file payload message
   */
  String MESSAGE_TYPE_DOWNLOAD_PAYLOAD = "mprm.filetransfer.download.bytes";
  
  /**
   * Message type for download file confirmation message
   */
  String MESSAGE_TYPE_DOWNLOAD_SUCCESS = "mprm.filetransfer.download.ok";

  /**
   * Message type for upload file request message
   */
  String MESSAGE_TYPE_UPLOAD_REQUEST = "mprm.filetransfer.upload.req";

  /**
   * Message type for upload file response message
   */
  String MESSAGE_TYPE_UPLOAD_RESPONSE =  "mprm.filetransfer.upload.res";

  /**
   * Message type for upload file payload message
   */
  String MESSAGE_TYPE_UPLOAD_PAYLOAD = "mprm.filetransfer.upload.bytes";

  /**
   * Message type for upload file confirmation message
   */
  String MESSAGE_TYPE_UPLOAD_SUCCESS = "mprm.filetransfer.upload.ok";

}
