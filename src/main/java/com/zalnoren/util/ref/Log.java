package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

/**
 * Log of a bundle: one line a call on System.out.
 * 
 */
public class Log {

	/**
	 * Symbolic name of the bundle that logs
	 */
	private final String name;

	/**
	 * Creates a log for the bundle of the given context.
	 * 
	 * @param bc
	 *            bundle context.
	 */
	public Log(BundleContext bc) {
		// The symbolic name is read once here, so bc must not be null.
		name = bc.getBundle().getSymbolicName();
	}

	/**
	 * Logs an info message.
	 * 
	 * @param msg
	 *            the message.
	 */
	public void info(String msg) {
		log("INFO", msg, null);
	}

	/**
	 * Logs a debug message.
	 * 
	 * @param msg
	 *            the message.
	 * @param t
	 *            throwable, or null.
	 */
	public void debug(String msg, Throwable t) {
		log("DEBUG", msg, t);
	}

	/**
	 * Logs an error message.
	 * 
	 * @param msg
	 *            the message.
	 * @param t
	 *            throwable, or null.
	 */
	public void error(String msg, Throwable t) {
		log("ERROR", msg, t);
	}

	private void log(String level, String msg, Throwable t) {
		System.out.println(level + " [" + name + "] " + msg);
		if (t != null) {
			// The stack trace also goes to System.out, so it follows its own log line in the same
			// stream.
			t.printStackTrace(System.out);
		}
	}
}
