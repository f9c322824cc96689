/*
 * Carries a string status code with a message, so callers can report a failure by code; codes are
 * the constants here or, from readNfc, the device status number as text.
 */
package fr.dorlalix.nativenfcreader;

class PluginException extends Exception {
	public static final String PLUGIN_STATUS_OK = "OK";
	public static final String PLUGIN_STATUS_CONFIG_READ_ERROR = "CONFIG_READ_ERROR";
	public static final String PLUGIN_STATUS_CONFIG_WRITE_ERROR = "CONFIG_WRITE_ERROR";
	public static final String PLUGIN_STATUS_LIST_COM_ERROR = "LIST_COM_ERROR";
	public static final String PLUGIN_STATUS_UKNOWN_FCT_ERROR = "UKNOWN_FCT_ERROR";
	public static final String PLUGIN_STATUS_READ_ALL_ERROR = "READ_ALL_ERROR";
	public static final String PLUGIN_STATUS_WRITE_ERROR = "WRITE_ERROR";
	public static final String PLUGIN_STATUS_READ_PART_ERROR = "READ_PART_ERROR";
	public static final String PLUGIN_STATUS_PORT_NOT_FOUND_ERROR = "PORT_NOT_FOUND_ERROR";
	public static final String PLUGIN_STATUS_PORT_WRITE_RIGHT_ERROR = "PORT_WRITE_RIGHT_ERROR";
	public static final String PLUGIN_STATUS_NO_COM_SELECTED_ERROR = "NO_COM_SELECTED_ERROR";
	
	private static final long serialVersionUID = 1L;
	private final String mMsg;
	private final String mCode;

	/**
	 * The message is kept in this class and read with getMsg.
	 */
	public PluginException(String code, String msg) {
		this.mCode = code;
		this.mMsg = msg;
	}

	public String getMsg() {
		return mMsg;
	}
	
	public String getCode() {
		return mCode;
	}
}
