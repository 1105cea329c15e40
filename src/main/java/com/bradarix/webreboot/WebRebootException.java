/*
 * Unchecked exception whose messages come from the fixed constants below, so callers need not
 * declare it. Constructors either wrap an underlying cause or append an offending ID to a message.
 */
package com.bradarix.webreboot;

public class WebRebootException extends RuntimeException {

	static final String CONNECTION_ERROR = "Could not connect to WebReboot.";
	static final String ENCODING_ERROR = "System does not support UTF-8 encoding.";
	static final String NETWORK_COMM_ERROR = "Network problem encountered communicating with WebReboot.";
	static final String NETWORK_CLOSE_ERROR = "Problem closing connection to WebReboot.";
	static final String NOT_LOGGED_IN_ERROR = "Must be logged into the WebReboot to perform operation.";
	static final String NOT_CONNECTED_ERROR = "Must be connected to the WebReboot to perform operation.";
	static final String INVALID_ACCESS_ERROR = "Logged on user does not have permission to complete this operation.";
	static final String INVALID_METHOD_CALL = "The called method is invalid for your version of the WebReboot: ";
	static final String INVALID_ID_ERROR = "The supplied ID is not valid: ";
	static final String INVALID_PLAIN_REBOOT = "The server specified by the supplied ID does not support a plain reboot: ";
	static final String INVALID_POWER_REBOOT = "The server specified by the supplied ID does not support a power reboot: ";
	static final String NO_FREE_USER_SLOT_ERROR = "Every user slot on the WebReboot is taken.";

	/**
	 * Keeps the original exception as the cause so its stack trace stays available.
	 */
	WebRebootException(final String message, final Throwable throwable) {
		super(message, throwable);
	}

	WebRebootException(final String message) {
		super(message);
	}

	/**
	 * Appends the ID and a period, so INVALID_ID_ERROR with "7" reads "The supplied ID is not
	 * valid: 7."
	 */
	WebRebootException(final String message, final String ID) {
		this(new StringBuffer().append(message).append(ID).append(".").toString());
	}
}
