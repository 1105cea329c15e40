/*
 * Talks to a WebReboot device over HTTP using a base URL built from protocol, host and port. It
 * fetches params.htm, parses its PARAM tags into a name-to-value map and keeps any Set-Cookie
 * value to send on later requests. Commands are sent as GET-style requests, either waited on or
 * fired from a background thread. Login and in-use checks reload the parameters before reading
 * them. Static helpers fit text to a fixed byte size and render byte values as percent-escapes,
 * and network or encoding failures are rethrown as the unchecked WebRebootException.
 */
package com.bradarix.webreboot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

class WebRebootConnection {

	final static String ENCODING = "UTF-8";
	final static BigDecimal WEBREBOOT_3_0_VERSION = new BigDecimal("3.0");
	final static BigDecimal WEBREBOOT_3_1_VERSION = new BigDecimal("3.1");

	private final String sessionID;
	private final String baseUrl;
	private final Map parameters = new HashMap();
	protected String cookies = null;

	public WebRebootConnection(final String hostname, final String port, final String protocol) {
		baseUrl = new StringBuffer().append(protocol).append("://").append(hostname).append(":").append(port).append("/").toString();

		//Session ID is a random number padded with zeros to 12 characters.
		String clientSessionID = String.valueOf(new SecureRandom().nextLong());
		// nextLong may be negative, so the ID can begin with "-"; short values get trailing zeros
		// (such as "123" to "123000000000") and long ones are cut to 12 characters.
		while (clientSessionID.length() < 12) {
			clientSessionID = new StringBuffer().append(clientSessionID).append("0").toString();
		}
		sessionID = clientSessionID.substring(0, 12);
		// The constructor already contacts the device, so an unreachable host makes construction
		// throw WebRebootException.
		loadParameters();
	}

	String getSession() {
		return sessionID;
	}

	String getCodeBase() {
		return baseUrl;
	}

	private void setParameter(final String name, final String value) {
		parameters.put(name, value);
	}

	String getParameter(final String name) {
		return (String)parameters.get(name);
	}

	/**
	 * Devices whose params.htm sends no "version" entry are treated as version 2.0.
	 */
	String getVersion() {
		if (parameters.containsKey("version")) {
			return getParameter("version");
		}
		return "2.0";
	}

	final void loadParameters() {

		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			// Each reload overwrites keys it sees but keeps earlier keys it does not resend,
			// because the map is never cleared.
			URL url = new URL(new StringBuffer().append(getCodeBase()).append("params.htm").toString());
			connection = (HttpURLConnection)url.openConnection();
			connection.setUseCaches(false);
			connection.setRequestProperty("Connection", "close");
			if (null != cookies) {
				connection.setRequestProperty("Cookie", cookies);
			}
			connection.setDoOutput(false);

			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), ENCODING));

			//Load cookies for session
			String fieldValue = connection.getHeaderField("Set-Cookie");
			// Cookies are replaced only when the response sets one, so an earlier session cookie
			// survives responses without Set-Cookie.
			if (null != fieldValue) {
				this.cookies = fieldValue;
			}

			String responseString;
			while (null != (responseString = reader.readLine())) {
				// A line holding several tags is split into pieces, and every piece is parsed only
				// when the whole line starts with "<PARAM". For the piece <PARAM NAME="userslot"
				// VALUE="3", the name is between the first two quotes and the value runs from the
				// third quote to the last, giving userslot=3.
				final String[] resp = responseString.split("><PARAM");
				for (int i = 0; i < resp.length; i++) {
					if (responseString.startsWith("<PARAM")) {
						//Find characters where attribute and name are for the parameter.
						final int nameBegins = resp[i].indexOf('"');
						final int nameEnds = resp[i].indexOf('"', nameBegins + 1);
						final int valueBegins = resp[i].indexOf('"', nameEnds + 1);
						final int valueEnds = resp[i].lastIndexOf('"');

						// Turns "&gt;" back into ">", the reverse of the escaping in
						// normalizeText.
						setParameter(resp[i].substring(nameBegins + 1, nameEnds), resp[i].substring(valueBegins + 1, valueEnds).replaceAll("&gt;", ">"));
					}
				}
			}
		} catch (final MalformedURLException e) {
			throw new WebRebootException(WebRebootException.CONNECTION_ERROR, e);
		} catch (final IOException e) {
			throw new WebRebootException(WebRebootException.NETWORK_COMM_ERROR, e);
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (final IOException e) {
					throw new WebRebootException(WebRebootException.NETWORK_CLOSE_ERROR, e);
				}
			}
		}
	}

	/**
	 * The URL is the base plus command.command. When waiting, the caller blocks until the response
	 * code arrives and may pick up a new cookie; otherwise the call returns at once.
	 */
	protected void sendCommand(final Command command, boolean waitForResponse) {
		try {
			final URL url = new URL(new StringBuffer().append(getCodeBase()).append(command.command).toString());
			final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestProperty("Connection", "close");
			if (null != cookies) {
				connection.setRequestProperty("Cookie", cookies);
			}
			connection.setDoOutput(false);
			connection.setUseCaches(false);

			//Save cookie for later usage
			String fieldValue = waitForResponse ? connection.getHeaderField("Set-Cookie") : null;
			if (null != fieldValue ) {
				this.cookies = fieldValue;
			}

			if (false == waitForResponse) {
				// Errors in this thread are swallowed, so a caller not waiting never learns
				// whether the command failed.
				new Thread(new Runnable() {
					public void run () {
						try {
							connection.getResponseCode();
							connection.disconnect();
						} catch (IOException e) {
						}
					}
				}).start();
			} else {
				connection.getResponseCode();
				connection.disconnect();
			}

		} catch (final MalformedURLException e) {
			throw new WebRebootException(WebRebootException.CONNECTION_ERROR, e);
		} catch (final IOException e) {
			throw new WebRebootException(WebRebootException.NETWORK_COMM_ERROR, e);
		}
	}

	int getUserSlot() {
		// A missing "userslot" parameter makes Integer.valueOf throw NumberFormatException.
		return (Integer.valueOf(getParameter("userslot"))).intValue();
	}

	boolean isLoggedIn() {
		loadParameters();
		final String userCheck = getParameter("usercheck");
		// A session counts as logged in when usercheck equals the first four characters of this
		// session ID, for example "1234" for "123456789012", and loggedin is "1".
		if (getSession().substring(0, 4).equals(userCheck) && getParameter("loggedin").equals("1")) {
			return true;
		}
		return false;
	}

	boolean isInUse() {
		loadParameters();
		// Four spaces in usercheck mean no user holds the device; any other value counts as in
		// use.
		if (getParameter("usercheck").equals("    ")) {
			return false;
		}
		return true;
	}

	/**
	 * Escapes '>' as "&gt;", fits the UTF-8 form to exactly size bytes by cutting or padding with
	 * spaces, then URL-encodes it. For example "ab" with size 4 becomes "ab  ", sent as "ab++".
	 */
	static String normalizeText(final String input, final int size) {
		try {
			String result = input.replaceAll(">", "&gt;");

			byte[] bytes = result.getBytes(ENCODING);

			if (bytes.length > size) {
				// String is too long, so truncate it.
				byte[] newBytes = new byte[size];
				System.arraycopy (bytes, 0, newBytes, 0, size);
				result = new String(newBytes, ENCODING);
				// A character cut in two decodes to a longer replacement character; drop it.
				while (result.getBytes(ENCODING).length > size) {
					result = result.substring(0, result.length() - 1);
				}
			}

			// Each space is one UTF-8 byte, so padding reaches exactly size. For example "é" with
			// size 1 is cut to a replacement character, dropped, and padded to " ".
			while (result.getBytes(ENCODING).length < size) {
				result = new StringBuffer().append(result).append(" ").toString();
			}

			return URLEncoder.encode(result, ENCODING);
		} catch (final UnsupportedEncodingException e1) {
			throw new WebRebootException(WebRebootException.ENCODING_ERROR, e1);
		}
	}

	/**
	 * Each value is masked to its low 8 bits and written as "%" plus two lowercase hex digits, so
	 * {10, 255, 256} gives "%0a%ff%00" and an empty array gives "".
	 */
	static String generateHexStringRepresentation(final int[] hexValues) {
		final StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < hexValues.length; i++) {
			String hexValue = Integer.toHexString(hexValues[i] & 0xff);

			if (hexValue.length() < 2) {
				hexValue = new StringBuffer().append("0").append(hexValue).toString();
			}

			buffer.append("%").append(hexValue);
		}

		return buffer.toString();
	}
}
