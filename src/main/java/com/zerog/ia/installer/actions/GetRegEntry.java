package com.zerog.ia.installer.actions;

import unnamed.RegistryAccess;

/**
 * Reads a value of the Windows registry through Windows' reg command.
 */
public class GetRegEntry {

	/**
	 * The reg query output puts this run of spaces before the type name of a string value.
	 */
	private static final String TYPE = "    REG_SZ";

	/**
	 * The REG_SZ value of the key; the name "" is the default value. Null when it is absent.
	 */
	public String getRegValue(String key, String name) {
		String output = (name == null || name.isEmpty()) ? RegistryAccess.reg("query", key, "/ve") : RegistryAccess.reg("query", key, "/v", name);
		if (output == null) {
			return null;
		}
		for (String line : output.split("\\R")) {
			int type = line.indexOf(TYPE);
			if (type != -1) {
				String value = line.substring(type + TYPE.length());
				// Only the four separator spaces are cut, so leading spaces in the value survive;
				// other spacing is trimmed.
				return value.startsWith("    ") ? value.substring(4) : value.trim();
			}
		}
		return null;
	}
}
