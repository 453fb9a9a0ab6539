/*
 * Stand-in for the rest of the mPRM gateway: it starts Apache Felix with the
 * EventAdmin, registers a Backend as the gateway's Connection and
 * CommunicationService, and installs and starts the file transfer bundle
 * from target/classes. Its main is the README's example.
 */
package com.zalnoren.mprm.stubs;

import com.zalnoren.mprm.gateway.filetransfer.FileTransferManager;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.eventadmin.impl.Activator;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * Gateway that runs the file transfer bundle.
 * 
 */
public class Gateway {

	/**
	 * Starts the framework and the file transfer bundle.
	 * 
	 * @param backendFolder
	 *            folder of the Backend to register before the bundle starts,
	 *            or null for none.
	 * @return the started framework.
	 * @throws Exception
	 *             if the framework or the bundle fails to start.
	 */
	public static Framework start(File backendFolder) throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN,
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				"com.zalnoren.mprm.gateway.filetransfer,com.zalnoren.mprm.net.message,"
						+ "com.zalnoren.mprm.util.externalizable,com.zalnoren.util.ref,"
						+ "org.osgi.service.event");
		config.put("felix.systembundle.activators",
				Collections.singletonList(new Activator()));
		Framework framework = new Felix(config);
		framework.start();
		if (backendFolder != null) {
			register(framework.getBundleContext(), backendFolder);
		}
		framework.getBundleContext().installBundle("reference:file:"
				+ new File("target/classes").getAbsolutePath()).start();
		return framework;
	}

	/**
	 * Registers a Backend as the Connection and the CommunicationService.
	 * 
	 * @param bc
	 *            context to register with.
	 * @param backendFolder
	 *            folder of the Backend.
	 * @return the registration.
	 */
	public static ServiceRegistration register(BundleContext bc,
			File backendFolder) {
		return bc.registerService(new String[] { Connection.class.getName(),
				CommunicationService.class.getName() }, new Backend(backendFolder),
				null);
	}

	/**
	 * Runs one file transfer: {@code <backend folder> list TYPE},
	 * {@code ... upload TYPE ID FILE} or {@code ... download TYPE ID FILE}.
	 * 
	 * @param args
	 *            the command.
	 * @throws Exception
	 *             if it fails.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3 || !args[1].equals("list") && args.length < 5) {
			System.out.println("Usage: <backend folder> list TYPE | upload TYPE ID FILE | download TYPE ID FILE");
			return;
		}
		Framework framework = start(new File(args[0]));
		try {
			BundleContext bc = framework.getBundleContext();
			FileTransferManager manager = (FileTransferManager) bc.getService(bc
					.getServiceReference(FileTransferManager.class.getName()));
			if (args[1].equals("list")) {
				System.out.println(Arrays.toString(manager.listRemoteFiles(args[2])));
			} else if (args[1].equals("upload")) {
				manager.uploadFile(args[2], args[3], new File(args[4]), true);
				System.out.println("Uploaded " + args[4]);
			} else if (args[1].equals("download")) {
				manager.downloadFile(args[2], args[3], new File(args[4]), true);
				System.out.println("Downloaded " + args[4]);
			}
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}
}
