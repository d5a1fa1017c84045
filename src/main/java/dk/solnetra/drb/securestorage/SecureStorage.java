/*
 * Exposes four plugin methods to the web layer (delete, exists, get and store), each reading a key
 * name and, for store, a data string from the call. Each passes them with the Android context to
 * the one SecureStorageVault created in the constructor. Results are wrapped in a JSObject and
 * resolved, and get and store reject with the exception message when the vault throws.
 */
package dk.solnetra.drb.securestorage;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;


@CapacitorPlugin()
public class SecureStorage extends Plugin {
	/**
	 * Option name read for the value to store, and also the key under which get returns the stored
	 * value.
	 */
	private static String CALL_DATA = "data";
	private static String CALL_KEY_NAME = "keyName";

	private SecureStorageVault secureStorageVault;

	public SecureStorage() {
		super();
		this.secureStorageVault = new SecureStorageVault();
	}

	private String getDataFromCall(PluginCall call) {
		return call.getString(CALL_DATA);
	}

	private String getKeyNameFromCall(PluginCall call) {
		return call.getString(CALL_KEY_NAME);
	}

	@PluginMethod
	public void delete(PluginCall call) {
		boolean result = secureStorageVault.delete(this.getContext(), this.getKeyNameFromCall(call));
		JSObject ret = new JSObject();
		ret.put("delete", result);
		call.resolve(ret);
	}

	@PluginMethod
	public void exists(PluginCall call) {
		JSObject ret = new JSObject();
		if (secureStorageVault.exists(this.getContext(), this.getKeyNameFromCall(call))) {
			ret.put("exists", true);
		} else {
			ret.put("exists", false);
		}
		call.resolve(ret);
	}

	@PluginMethod
	public void get(PluginCall call) {
		try {
			String result = secureStorageVault.get(this.getContext(), this.getKeyNameFromCall(call));
			JSObject ret = new JSObject();
			ret.put(CALL_DATA, result);
			call.resolve(ret);
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}

	@PluginMethod
	public void store(PluginCall call) {
		try {
			secureStorageVault.store(this.getContext(), this.getKeyNameFromCall(call), this.getDataFromCall(call));
			JSObject ret = new JSObject();
			ret.put("status", "success");
			call.resolve(ret);
		} catch (Exception e) {
			call.reject(e.getMessage());
		}
	}
}
