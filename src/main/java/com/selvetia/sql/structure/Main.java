package com.selvetia.sql.structure;

import com.selvetia.sql.structure.launchers.ConsoleLauncher;
import com.selvetia.sql.structure.launchers.SwingConsole;

import java.util.Iterator;
import java.util.ServiceLoader;

public class Main {

	public static void main(String[] args) throws Exception {
		
	

		// Only the first registered MigrateStucture provider is used; any others are ignored.
		ServiceLoader<MigrateStucture> ms=ServiceLoader.load(MigrateStucture.class, Main.class.getClassLoader());
		Iterator<MigrateStucture> sl=ms.iterator();
		boolean hasNext = sl.hasNext();
		System.out.println("iterator:"+ms+" has data:"+hasNext);
		if(hasNext) {
			MigrateStucture next = sl.next();
			Launcher launcher=null;
			if(isUILauncher()) {
				launcher = new SwingConsole(next);
			}else {
				launcher = new ConsoleLauncher(next);
			}
			launcher.startConsole();
		}else {
			// Exits with status -1 when no provider is registered on the classpath.
			System.err.println("No service loader found");
			System.exit(-1);
		}
		
	}

	
	

	
	/**
	 * The Swing UI is chosen whenever ConsoleLauncher does not report console mode.
	 */
	private static boolean isUILauncher() {
		return !ConsoleLauncher.isConsoleLauncher();
		
	}




	


}
