package com.welberel.biosol;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides access to a fingerprint database. Features include adding new
 * records (with an arbitrary text including also binary data), identifying,
 * matching and querying.
 * 
 * 
 */
public class WelberelFPBase {
	private static final long serialVersionUID = -114907907373591060L;
	static {
		// The static block loads the native library before any native method of this class can
		// run.
		BioLibrary.load();
	}

	public static final int DEFAULT_PORT = 5100;

	/**
	 * @serial
	 */
	private transient long nativeData;
	/**
	 * @serial
	 */
	private boolean active;
	/**
	 * @serial
	 */
	private String serverHostName = "localhost";
	/**
	 * @serial
	 */
	private int serverPort = DEFAULT_PORT;
	/**
	 * @serial
	 */
	private String serverKey = "";
	private boolean localExtraction = false;
	/**
	 * @serial
	 */
	private String fileName;
	/**
	 * Components bound to this base, notified on every change of Active. Duplicates are never
	 * added.
	 */
	private ArrayList<BaseUser> users = new ArrayList<BaseUser>();
	/**
	 * Cached address text; the setters reset it to null so getServerAddress rebuilds it from the
	 * parts.
	 */
	private String serverAddress = null;
	/**
	 * <p>
	 * Protocol to communicate with the server. Allowed values: yk or http.
	 * </p>
	 * @serial
	 */
	private String serverProtocol = "yk";
	private String serverPath = "";

	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String value) {
		mustBeInactive();
		serverPath = value;
		serverAddress = null;
	}

	/**
	 * connect or disconnect runs before active is updated, so if it throws, the flag keeps its old
	 * value and users are not notified.
	 */
	public void setActive(boolean value) {
		if (value != active) {
			if (value) {
				connect();
			} else {
				disconnect();
			}
			active = value;
			for (BaseUser user : users) {
				user.setBase(this);
			}
		}
	}

	void addUser(BaseUser user) {
		if (!users.contains(user)) {
			users.add(user);
		}
	}

	void removeUser(BaseUser user) {
		users.remove(user);
	}

	/**
	 * <p>
	 * Defines whether the base is connected to its server or engine.
	 * </p>
	 * 
	 * <p>
	 * Once active, the base's properties can no longer be modified (except for
	 * Active) unless it is disconnected again.
	 * </p>
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Guards the setters that change the connection target; they throw while connected.
	 */
	private void mustBeInactive() {
		if (active) {
			throw new WelberelFPException("Component is active");
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (nativeData != 0)
			disconnect();
	}

	/**
	 * <p>
	 * Sets or returns the Host Name of the computer running the database server
	 * ("EJS Server"). If no host is supplied, "localhost" is used.
	 *
	 * <p>
	 * Not needed if using a FileName.
	 * </p>
	 * 
	 * <p>
	 * The value can also be another EJS Server's address, in which case this
	 * base represents a remote base and all operations are forwarded to the
	 * other server.
	 * </p>
	 */
	public String getServerHostName() {
		return serverHostName;
	}

	public void setServerHostName(String value) {
		mustBeInactive();
		serverHostName = value;
		serverAddress = null;
	}

	/**
	 * Defines or returns the port to be used to connect to the database server
	 */
	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int value) {
		mustBeInactive();
		serverPort = value;
		serverAddress = null;
	}

	/**
	 * Gets the address to the server. The address is composed with Protocol,
	 * HostName, and Port
	 */
	public String getServerAddress() {
		if (serverAddress != null)
			return serverAddress;

		if (fileName != null && !fileName.isEmpty())
			return "local:" + fileName;

		if ("yk".equals(serverProtocol)) {
			if (serverPort == DEFAULT_PORT)
				return "yk://" + serverHostName;
			else
				return "yk://" + serverHostName + ':' + serverPort;
		} else if ("http".equals(serverProtocol)) {
			String result = "http://" + serverHostName;
			if (serverPort != 80)
				result += ":" + serverPort;
			if (!"".equals(serverPath))
				result += "/" + serverPath;

			return result;
		}

		// Any other protocol value gives an empty address.
		return "";
	}

	/**
	 * @exception IllegalArgumentException
	 */
	public void setServerAddress(String value) {
		mustBeInactive();
		if (value == null) {
			throw new IllegalArgumentException("Null ServerAddress");
		}

		String protocol = "yk";
		String host;
		String path = "";
		int port = DEFAULT_PORT;

		// Try http://{url}:{port}/{path}
		Pattern httpPattern = Pattern.compile("http://(.+):(\\d+)/(.*)");
		Matcher httpMatcher = httpPattern.matcher(value);
		if (httpMatcher.matches()) {
			host = httpMatcher.group(1);
			port = Integer.parseInt(httpMatcher.group(2));
			path = httpMatcher.group(3);

			setAddress(value, "http", host, port, path);
			return;
		}

		// Try {protocol}://{url}:{port}
		Pattern protocolPortPattern = Pattern.compile("(.+)://(.+):(\\d+)");
		Matcher protocolPortMatcher = protocolPortPattern.matcher(value);
		if (protocolPortMatcher.matches()) {
			protocol = protocolPortMatcher.group(1);
			host = protocolPortMatcher.group(2);
			port = Integer.parseInt(protocolPortMatcher.group(3));

			setAddress(value, protocol, host, port, "");
			return;
		}

		// Try {protocol}://{url}
		Pattern protocolPattern = Pattern.compile("(.+)://(.+)");
		Matcher protocolMatcher = protocolPattern.matcher(value);
		if (protocolMatcher.matches()) {
			protocol = protocolMatcher.group(1);
			host = protocolMatcher.group(2);

			// Only http keeps a path; for yk a '/' stays part of the host.
			int ps = host.indexOf("/");
			if (ps != -1 && protocol.equals("http")) {
				path = host.substring(ps + 1);
				host = host.substring(0, ps);
			}

			if (protocol.equals("yk"))
				port = DEFAULT_PORT;
			else
				port = 80;

			setAddress(value, protocol, host, port, path);
			return;
		}

		// Try {url}:{port}
		Pattern hostPortPattern = Pattern.compile("(.+):(\\d+)");
		Matcher hostPortMatcher = hostPortPattern.matcher(value);
		if (hostPortMatcher.matches()) {
			host = hostPortMatcher.group(1);
			port = Integer.parseInt(hostPortMatcher.group(2));

			setAddress(value, "yk", host, port, "");
			return;
		}

		// Try local:database or just database
		Pattern localPattern = Pattern.compile("local:(.+)",
				Pattern.CASE_INSENSITIVE);
		Matcher localMatcher = localPattern.matcher(value);
		if (localMatcher.matches()) {
			setServerProtocol("local");
			setServerHostName("");
			setFileName(localMatcher.group(1));
		} else {
			// A leftover ':' here means none of the forms matched, e.g. "h:abc".
			if (value.contains(":")) {
				throw new IllegalArgumentException("Invalid ServerAddress");
			}
			setAddress(value, "yk", value, DEFAULT_PORT, "");
		}
	}

	/**
	 * The sub-setters each reset serverAddress to null, so the original text is stored at the end
	 * to keep it cached.
	 */
	private void setAddress(String address, String protocol, String host,
			int port, String path) {
		if (!(protocol.equals("yk") || protocol.equals("http"))) {
			// Invalid protocol, not supported in Java:
			throw new IllegalArgumentException("Invalid ServerAddress");
		}
		setServerProtocol(protocol);
		setServerHostName(host);
		setServerPort(port);
		setServerPath(path);
		// Clearing the file name leaves local mode, so a file address cannot win over the host.
		setFileName("");
		serverAddress = address;
	}

	private void setServerProtocol(String protocol) {
		serverProtocol = protocol;
		serverAddress = null;
	}

	/**
	 * Defines or returns the file name where the file is stored. Not needed if
	 * using a HostName..
	 */
	public void setFileName(String value) {
		mustBeInactive();
		fileName = value;
		serverAddress = null;

		if (value != null && !value.isEmpty()) {
			if (!"local".equals(serverProtocol)) {
				serverProtocol = "local";
			}
		} else if ("local".equalsIgnoreCase(serverProtocol)) {
			serverProtocol = "yk";
		}
	}

	/**
	 * @see WelberelFPBase.setFileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * <p>
	 * Returns or defines the server license key
	 * </p>
	 * "You can set this property in order to connect to an EJS server that requires
	 * it. You should get the server key value from the server website directly.
	 */
	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		mustBeInactive();
		// Null is stored as an empty key.
		this.serverKey = (serverKey != null) ? serverKey : "";
	}

	/**
	 * Get the version string for the server.
	 * <p>
	 * If Active is false, it will always return the value for the module/DLL
	 * found in memory. Setting FileName resets this value. An empty string
	 * means the DLL has not been loaded.
	 * </p>
	 * 
	 * <p>
	 * If the database is connected to an Server through HostName, the version
	 * returned will be from the server module running there.
	 * </p>
	 */
	public native String getServerVersion();

	public boolean isLocalExtraction() {
		return localExtraction;
	}

	public void setLocalExtraction(boolean value) {
		// The Java field is updated before the native call, so it changes even if the native call
		// fails.
		localExtraction = value;
		setLocalExtractionN(value);
	}

	private native void setLocalExtractionN(boolean value);

	/**
	 * <p>
	 * Selects the algorithm to use for template matching. Values are
	 * EA_WELBEREL (main algorithm) or EA_MINDTCT (experimental).
	 * </p>
	 * @see WelberelFPConsts
	 */
	public native int getExtractionAlgorithm();

	public native void setExtractionAlgorithm(int value);

	public native boolean isUseParallelBase();

	public native void setUseParallelBase(boolean value);

	public boolean isUseWSQ() {
		return useWSQ;
	}

	/**
	 * <p>
	 * Controls whether the extractor will use WSQ images. This also applies to
	 * the remote end.
	 * </p>
	 */
	public void setUseWSQ(boolean value) {
		// The Java field is updated before the native call, so it changes even if the native call
		// fails.
		useWSQ = value;
		setUseWSQN(value);
	}

	private native void setUseWSQN(boolean value);

	/**
	 * Returns the number of loaded fingerprint templates in this base.
	 * 
	 * @returns 0 if the database is not loaded. Else the number of fingerprints
	 *          loaded.
	 */
	public native int getFingerprintCount();

	/**
	 * <p>
	 * Returns the number of loaded fingerprint templates in this base.
	 * </p>
	 * 
	 * <p>
	 * If the database is not loaded, all numbers will be 0. Else, the numbers
	 * returned will respect the limits set in License.
	 * </p>
	 * 
	 * 
	 */
	public native WelberelFPCount getSampleCounts();

	/**
	 * Returns the number of loaded fingerprint templates in this base for the
	 * given code.
	 * 
	 * @returns 0 if the database is not loaded. Else the number of fingerprints
	 *          loaded.
	 */
	public native int getFingerprintCountForCode(String code);

	public WelberelFPInfo getInformationById(int id) {
		return getInfo(id);
	}

	public native WelberelFPInfo getInfo(int id);

	public WelberelFPInfo getInformationByIndex(int index) {
		return getInfoByIndex(index);
	}

	public native WelberelFPInfo getInfoByIndex(int index);

	public native int[] getIdsForCode(String code);

	public native WelberelFPInfo[] getInfosForCode(String code);

	public native WelberelFP1to1Result verifyIds(int id1, int id2);

	public native int getLastMatchScore();

	/** A boolean will be returned indicating whether the operation succeeded */
	public native boolean delete(int id);

	public native int deleteByCode(String code);

	public native void clearDatabase();

	/**
	 * <p>
	 * Sets the given text in this person info.
	 * </p>
	 * 
	 * <p>
	 * Usually the text is represented as C#-style text, which replaces the back
	 * slash (‘\’ character) with double back slash (‘\\’) and unprintable
	 * characters with escape sequences:
	 * </p>
	 * \\ Backslash <br>
	 * \r Carriage return <br>
	 * \a Alert (ASCII 7) <br>
	 * \b Backspace (ASCII 8) <br>
	 * \f Form feed <br>
	 * \n New line <br>
	 * \t Horizontal tab <br>
	 * \v Vertical tab <br>
	 * \' Apostraphe <br>
	 * \" Double quote
	 * <p>
	 * Raw text (without any escape sequences) up to 100K is accepted too.
	 * </p>
	 */
	public boolean setTextForCode(String code, String text) {
		return setPersonText(code, text);
	}

	public native boolean setPersonText(String code, String text);
	
	public native boolean setPersonGroup(String code, int group);

	/**
	 * <p>
	 * Returns this person info, converted to C#-style text.
	 * </p>
	 * 
	 * <p>
	 * That is, a string that contains no unprintable characters, with backslash
	 * characters escaped (with '\' ASCII 92) and binary data converted to null
	 * byte sequences.
	 * </p>
	 * 
	 * 
	 */
	public native String getTextForCode(String code);

	/**
	 * Returns the personal information record associated to the given code
	 * (finger name).
	 * 
	 * Contents of this person record are: Code, Id (!=0 if exists), Text (entire
	 * contents), DataLen (size of contents), as Binary data
	 */
	public native WelberelFPPerson getPersonInfo(String code);

	// Compacts the neokorosfp base (after deleting templates or contents)
	private void compactDatabase() {
	}

	/**
	 * Gets the internal fingerprint template for a particular ID as a byte
	 * array. Can be used later with EnrollTemplate.
	 */
	public WelberelFPTemplate getTemplate(int id) {
		// Default format is NKSDK.
		return getTemplate(id, TemplateFormat.NKSDK);
	}

	/**
	 * Gets the internal fingerprint template for a particular ID as a byte
	 * array. Can be used later with EnrollTemplate.
	 */
	public native WelberelFPTemplate getTemplate(int id, TemplateFormat preferredFormat);

	public native void getTemplateCoordinates(WelberelFPTemplate template);

	/**
	 * Enrolls a template created from an image or previously extracted from a
	 * database. If the parameter Id is 0 (or not provided), a new Id is created
	 * so that the fingerprint is unique in the database. Otherwise an attempt
	 * is made to insert the template using the given id.
	 */
	public int enrollTemplate(WelberelFPTemplate template) {
		// Id 0 asks the native side to create a new id.
		return enrollTemplate(template, 0);
	}

	/**
	 * Enrolls a template created from an image or previously extracted from a
	 * database. If the parameter Id is 0 (or not provided), a new Id is created
	 * so that the fingerprint is unique in the database. Otherwise an attempt
	 * is made to insert the template using the given id.
	 */
	public native int enrollTemplate(WelberelFPTemplate template, int id);

	public native IdentifyResult identifyTemplate(WelberelFPTemplate fptt);

	public native int verifyTemplate(WelberelFPTemplate fptt, int id);

	public native int[] searchCandidatesTemplate(WelberelFPTemplate fptt);

	public native int enrollImage(WelberelFPImage image, int resolution,
			String code, int id, int flags);
	
	public native boolean mergeImage(WelberelFPImage image, int resolution);

	public native int enrollMerged(String code, int id, int flags);

	public native void resetMerge();
	
	
	public native IdentifyResult identifyImage(WelberelFPImage image,
			int resolution);

	public native int[] searchCandidatesImage(WelberelFPImage image,
			int resolution);

	public native String executeExternal(String value);

	private native void connect();

	private native void disconnect();

	private boolean useWSQ = false;
}
