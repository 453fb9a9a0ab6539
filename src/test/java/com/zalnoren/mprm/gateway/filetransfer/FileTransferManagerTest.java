/*
 * Runs the file transfer service inside a Felix framework started by Gateway.start, whose Backend
 * keeps remote files as folder/type/ID, and checks upload, download and listing in sync and async
 * form, the case of no connection, bundle stop, and FileTransferUtils.copy. Each test starts at
 * most one framework through start or Gateway.start, keeps it in the framework field so
 * stopFramework can stop it afterwards, and gets the FileTransferManager service from its context.
 * Local and remote files get one fixed modification time, which the Backend compares to decide
 * whether an upload needs its payload.
 */
package com.zalnoren.mprm.gateway.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mprm.gateway.filetransfer.impl.FileTransferUtils;
import com.zalnoren.mprm.stubs.Gateway;
import com.zalnoren.util.ref.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Tests the file transfer bundle in Felix, against the Backend in stubs/.
 * 
 */
public class FileTransferManagerTest {

	/**
	 * Modification time given to every file written by file(), so a remote copy made from a local
	 * one matches it.
	 */
	private static final long MODIFIED = 1500000000000L;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Framework framework;

	/**
	 * A sync transfer that is never confirmed fails after 2 s.
	 */
	@BeforeClass
	public static void shortSyncTimeout() {
		// Set before any test starts a framework.
		System.setProperty("prm.filetransfer.sync.timeout", "2000");
	}

	@After
	public void stopFramework() throws Exception {
		if (framework != null) {
			framework.stop();
			// Waiting with 0 has no time limit, so the next test does not start while this
			// framework is still stopping.
			framework.waitForStop(0);
		}
	}

	/**
	 * Passing null starts the framework with no Backend registered.
	 */
	private FileTransferManager start(File backendFolder) throws Exception {
		framework = Gateway.start(backendFolder);
		BundleContext bc = framework.getBundleContext();
		return (FileTransferManager) bc.getService(bc
				.getServiceReference(FileTransferManager.class.getName()));
	}

	private File file(File folder, String name, String content) throws IOException {
		File file = new File(folder, name);
		// Makes the type subfolder when the name is a path such as "docs/report-1".
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		file.setLastModified(MODIFIED);
		return file;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void uploadSendsThePayloadOnlyForAChangedFile() throws Exception {
		File backend = temp.newFolder("backend");
		FileTransferManager manager = start(backend);
		File local = file(temp.getRoot(), "report.txt", "report content");

		manager.uploadFile("docs", "report-1", local, true);
		File remote = new File(backend, "docs/report-1");
		assertEquals("report content", read(remote));
		assertEquals(MODIFIED, remote.lastModified());

		// The remote file now holds other bytes but has the same modification time as the local
		// one, so the Backend answers that it is current and no payload is sent; "kept" is still
		// there afterwards.
		file(backend, "docs/report-1", "kept");
		long started = System.currentTimeMillis();
		manager.uploadFile("docs", "report-1", local, true);
		// Ending before the 2 s sync timeout shows the upload was confirmed and not left to time
		// out.
		assertTrue(System.currentTimeMillis() - started < 2000);
		assertEquals("kept", read(remote));

		new File(backend, "docs/folder").mkdirs();
		// The Backend cannot write over a folder and replies with its error text, which the
		// IOException must contain.
		assertUploadFails(manager, "folder", local, "Is a directory");
		// A local file that does not exist is expected to end in the sync timeout.
		assertUploadFails(manager, "report-2", new File(temp.getRoot(), "none.txt"),
				"timed out");
	}

	private static void assertUploadFails(FileTransferManager manager, String fileID,
			File local, String error) {
		try {
			manager.uploadFile("docs", fileID, local, true);
			fail("upload to " + fileID);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(error));
		}
	}

	@Test
	public void downloadResumesFromTheLocalLength() throws Exception {
		File backend = temp.newFolder("backend");
		file(backend, "docs/report-1", "0123456789");
		FileTransferManager manager = start(backend);

		File fresh = new File(temp.getRoot(), "fresh.txt");
		manager.downloadFile("docs", "report-1", fresh, true);
		assertEquals("0123456789", read(fresh));
		assertEquals(MODIFIED, fresh.lastModified());

		// A local file of 4 bytes: the Backend sends the 6 bytes from position 4, "456789", which
		// complete the content.
		File partial = file(temp.getRoot(), "partial.txt", "0123");
		manager.downloadFile("docs", "report-1", partial, true);
		assertEquals("0123456789", read(partial));

		File missing = new File(temp.getRoot(), "missing.txt");
		manager.downloadFile("docs", "no-such-id", missing, true);
		// The Backend reports that the file does not exist, and the download must create no local
		// file.
		assertFalse(missing.exists());

		try {
			manager.downloadFile("docs", "report-1", new File(temp.getRoot(),
					"no-folder/copy.txt"), true);
			fail("download into a missing folder");
		} catch (IOException e) {
			// The target folder does not exist, so writing the local file fails.
			assertTrue(e.getMessage(), e.getMessage().contains("No such file"));
		}
	}

	@Test
	public void listGivesTheNamesOfAType() throws Exception {
		File backend = temp.newFolder("backend");
		file(backend, "docs/a", "1");
		file(backend, "docs/b", "2");
		FileTransferManager manager = start(backend);

		String[] names = manager.listRemoteFiles("docs");
		Arrays.sort(names);
		assertArrayEquals(new String[] { "a", "b" }, names);
		// The Backend writes -1 as the count for a type folder that does not exist, which must
		// come back as null.
		assertNull(manager.listRemoteFiles("unknown"));
	}

	@Test
	public void noConnectionUntilABackendIsRegistered() throws Exception {
		FileTransferManager manager = start(null);
		File local = file(temp.getRoot(), "report.txt", "report content");
		// Each of the three calls must fail with the same message while no Connection is
		// registered.
		for (int call = 0; call < 3; call++) {
			try {
				if (call == 0) {
					manager.uploadFile("docs", "report-1", local, true);
				} else if (call == 1) {
					manager.downloadFile("docs", "report-1", local, true);
				} else {
					manager.listRemoteFiles("docs");
				}
				fail("call " + call + " without connection");
			} catch (IOException e) {
				assertEquals("No connection to backend.", e.getMessage());
			}
		}

		File backend = temp.newFolder("backend");
		// Registering a Backend later is enough; the manager is not restarted.
		Gateway.register(framework.getBundleContext(), backend);
		manager.uploadFile("docs", "report-1", local, true);
		assertEquals("report content", read(new File(backend, "docs/report-1")));
	}

	@Test
	public void asyncTransfersEndInTheirEvents() throws Exception {
		FileTransferManager manager = start(temp.newFolder("backend"));
		final BlockingQueue events = new LinkedBlockingQueue();
		Hashtable properties = new Hashtable();
		// The trailing wildcard receives every event whose topic starts with "mprm/file/".
		properties.put(EventConstants.EVENT_TOPIC, "mprm/file/*");
		framework.getBundleContext().registerService(EventHandler.class.getName(),
				new EventHandler() {
					public void handleEvent(Event event) {
						events.add(event);
					}
				}, properties);

		manager.uploadFile("docs", "report-1",
				file(temp.getRoot(), "report.txt", "report content"), false);
		// Waits up to 5 s for the event sent when the async upload ends.
		Event event = (Event) events.poll(5, TimeUnit.SECONDS);
		assertEquals(FileTransferManager.EVENT_TOPIC_FINISHED_UPLOAD, event.getTopic());
		assertEquals("docs", event.getProperty(FileTransferManager.PROPERTY_FILE_TYPE));
		assertEquals("report-1", event.getProperty(FileTransferManager.PROPERTY_FILE_ID));

		manager.downloadFile("docs", "report-1", new File(temp.getRoot(), "copy.txt"), false);
		event = (Event) events.poll(5, TimeUnit.SECONDS);
		assertEquals(FileTransferManager.EVENT_TOPIC_FINISHED_DOWNLOAD, event.getTopic());
		assertEquals("report-1", event.getProperty(FileTransferManager.PROPERTY_FILE_ID));
	}

	@Test
	public void stopUnregistersTheService() throws Exception {
		start(temp.newFolder("backend"));
		BundleContext bc = framework.getBundleContext();
		// Stops the bundle that registered the service, found through the service reference.
		bc.getServiceReference(FileTransferManager.class.getName()).getBundle().stop();
		ServiceReference ref = bc.getServiceReference(FileTransferManager.class.getName());
		assertNull(ref);
	}

	@Test
	public void copyOfAStreamAboveTwoGigabytes() throws Exception {
		// 2147483657 bytes, more than an int can count.
		final long length = Integer.MAX_VALUE + 10L;
		InputStream zeros = new InputStream() {
			// Bytes still to deliver; the stream returns zeros and is not held in memory.
			long left = length;

			public int read() {
				return left-- > 0 ? 0 : -1;
			}

			public int read(byte[] b, int off, int len) {
				// Reads at most what is left; once left is 0 the count is 0 and -1 signals the
				// end.
				int count = (int) Math.min(len, left);
				left -= count;
				return count > 0 ? count : -1;
			}
		};
		// An array so the anonymous output stream can change the total.
		final long[] written = new long[1];
		// Started only to give Log a bundle context.
		framework = Gateway.start(null);
		FileTransferUtils.copy(zeros, new OutputStream() {
			public void write(int b) {
				written[0]++;
			}

			public void write(byte[] b, int off, int len) {
				written[0] += len;
			}
		}, length, new Log(framework.getBundleContext()));
		// Every byte of the long length must reach the output.
		assertEquals(length, written[0]);
	}

	@Test(expected = EOFException.class)
	public void copyOfAShortStreamFails() throws Exception {
		// The stream holds 3 bytes but 10 are asked for, so copy must end in an EOFException.
		FileTransferUtils.copy(new ByteArrayInputStream(new byte[3]),
				new ByteArrayOutputStream(), 10, null);
	}
}
