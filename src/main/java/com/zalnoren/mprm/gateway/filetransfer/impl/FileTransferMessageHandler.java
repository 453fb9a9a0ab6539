/*
 * Routes incoming file-transfer messages from the communication service to the manager's
 * callbacks. The constructor listens for CommunicationService registrations and, if one already
 * exists, registers this handler for the download payload, upload response and upload confirmation
 * types. serviceChanged repeats that registration when a service appears and drops the reference
 * when it goes away. processMessage dispatches by message type, and destroy, called from the
 * manager's stop, unregisters from the current service.
 */
package com.zalnoren.mprm.gateway.filetransfer.impl;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class FileTransferMessageHandler 
implements MessageHandler, ServiceListener {

  /**
   * Manager
   */
  private final FileTransferManagerImpl manager;

  /**
   * CommunicationService for this class
   */
  private CommunicationService cs;

  /**
   * Creates a new instance of FileTransferMessageHandler with the
   * specified manager.
   */
  public FileTransferMessageHandler(FileTransferManagerImpl manager) {
    this.manager = manager;
    // The listener is added before the service lookup, so a service registered between the two
    // steps still reaches this handler through serviceChanged.
    try {
      manager.getBundleContext().addServiceListener(this, "(" + Constants.OBJECTCLASS + "="
              + CommunicationService.class.getName() + ")");
    } catch (InvalidSyntaxException ex) {
      manager.getLog().error(ex.getMessage(), ex);
    }

    ServiceReference csRef = manager.getBundleContext()
      .getServiceReference(CommunicationService.class.getName());
    if (csRef != null) {
      cs = (CommunicationService) manager.getBundleContext().getService(csRef);
      registerMessageHandler();
    }
  } 

  /*
   * @see com.zalnoren.mprm.net.message.MessageHandler#openChannel(com.zalnoren.mprm.net.message.Connection,
   *      com.zalnoren.mprm.net.message.Channel)
   */
  public void openChannel(Connection connection, Channel channel) {}

	/**
	 * Processes incoming message
	 */
	public void processMessage(Connection connection, Message message, 
			Packet response) {

      // Any exception from the manager is logged and swallowed here, so a failed transfer never
      // propagates into the communication service; message types other than the three below are
      // ignored.
      try {
	  // dispatch the message by its type
	  if (message.getType().equals(FileTransferConstants.MESSAGE_TYPE_UPLOAD_RESPONSE)) {
	    manager.uploadResponseReceived(message);
	  } else if (message.getType().equals(FileTransferConstants.MESSAGE_TYPE_UPLOAD_SUCCESS)) {
	    manager.uploadConfirmationReceived(message);
	  } else if (message.getType().equals(FileTransferConstants.MESSAGE_TYPE_DOWNLOAD_PAYLOAD)) {
	      manager.asyncDownloadPayloadReceived(message);
	  }
      } catch (Exception e) {
	  manager.getLog().error(e.getMessage(), e);
      }
  }

  /**
   * Destroys associated resources
   */
  public void destroy() {
    if (cs != null) {
      cs.unregisterMessageHandler(this);
    }
  }

  /*
   * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
   */ 
  public void serviceChanged(ServiceEvent event) {
    ServiceReference ref = event.getServiceReference();
    String[] classNames = (String[]) ref.getProperty(Constants.OBJECTCLASS);

    // A service can be registered under several class names, so each objectClass entry is checked
    // against CommunicationService.
    for (int i =0; i < classNames.length; i++ ) {
      switch (event.getType()) {
        case (ServiceEvent.REGISTERED):
          if (classNames[i].equals(CommunicationService.class.getName())) {
              cs = (CommunicationService) manager.getBundleContext()
                .getService(event.getServiceReference());
            registerMessageHandler();
          }
          // This break leaves only the switch, so the loop still goes on to the remaining class
          // names.
          break;
        // Events other than REGISTERED and UNREGISTERING, such as MODIFIED, fall through the
        // switch without effect.
        case (ServiceEvent.UNREGISTERING):
          if (classNames[i].equals(CommunicationService.class.getName())) {
            cs = null;
          }
      }
    }
  }

  /**
    * Is called in order to register itself as MessageHandler
    * for all associated message types within the specified CommunicationService.
    */
  private void registerMessageHandler() {
    // List-files replies are not registered here because listRemoteFiles reads them directly from
    // the return value of send.
    if (cs == null) {
        return;
    }

    cs.registerMessageHandler(this, new String[] {
      FileTransferConstants.MESSAGE_TYPE_DOWNLOAD_PAYLOAD,
      FileTransferConstants.MESSAGE_TYPE_UPLOAD_RESPONSE,
      FileTransferConstants.MESSAGE_TYPE_UPLOAD_SUCCESS
    }); 
  }
}
