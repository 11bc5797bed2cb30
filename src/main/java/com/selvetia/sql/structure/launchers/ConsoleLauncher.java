package com.selvetia.sql.structure.launchers;

import com.selvetia.sql.structure.Launcher;
import com.selvetia.sql.structure.MigrateStucture;

import java.awt.GraphicsEnvironment;
import java.sql.DriverManager;

public class ConsoleLauncher extends Launcher {

	public ConsoleLauncher(MigrateStucture loadedMs) {
		super(loadedMs);
	}

	/**
	 * Console mode is asked for with -Dconsole=true, and is the only mode without a display.
	 */
	public static boolean isConsoleLauncher() {
		return Boolean.getBoolean("console") || GraphicsEnvironment.isHeadless();
	}

	/**
	 * Opens the JDBC connection that the returned context owns; each status line goes to the listener.
	 */
	static MigrateStucture.Context createContext(String url,String user,String password,MigrateStucture.StatusListener statusListener) throws Exception {
		return new MigrateStucture.Context(DriverManager.getConnection(url, user, password), statusListener);
	}

	@Override
	public MigrateStucture.Context createContext() throws Exception {
		return createContext(System.getProperty("jdbc.url"), System.getProperty("jdbc.user"), System.getProperty("jdbc.password"), System.out::println);
	}

	@Override
	public void startConsole() throws Exception {
		executeMigration();
	}
}
