package com.hp.nis.idm.agent.deployer.interfaces;

import com.hp.nis.idm.common.deployer.idmConfigFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The local RADIUS server's user store: the file radius.users in the data folder, one line
 * "user name = password" a user. Each call reads and writes the file.
 */
public class RADIUSConfiguration {
	/**
	 * getDataDir is relative, so this file is resolved against the working directory.
	 */
	public static String USERS_FILE = idmConfigFile.getDataDir() + "/radius.users";

	/**
	 * Adds the user, or replaces its password.
	 */
	public void addUser(String name, String password) {
		updateFile(USERS_FILE, users -> users.setProperty(name, password));
	}

	public void delUser(String name) {
		updateFile(USERS_FILE, users -> users.remove(name));
	}

	/**
	 * Keeps only the users the list names.
	 */
	public void reconcileUsers(ArrayList names) {
		// Users named in the list stay and every other user is removed. An empty list empties the
		// file.
		updateFile(USERS_FILE, users -> users.keySet().retainAll(names));
	}

	/**
	 * Reads the settings file (none when it is missing), changes it and writes it back, one change
	 * at a time.
	 */
	public static synchronized void updateFile(String filename, Consumer<Properties> change) {
		// One lock covers every file, so changes to different files also wait for each other.
		File file = new File(filename);
		Properties settings = new Properties();
		try {
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					settings.load(in);
				}
			}
			change.accept(settings);
			// Makes the data folder on the first write.
			file.getAbsoluteFile().getParentFile().mkdirs();
			// The file is rewritten whole. Properties.store drops comments and the old line order.
			try (OutputStream out = new FileOutputStream(file)) {
				settings.store(out, null);
			}
		} catch (IOException e) {
			// Read and write failures reach the caller unchecked.
			throw new UncheckedIOException(e);
		}
	}
}
