/*
 * Finds the first MigrateStucture implementation registered for ServiceLoader and wraps it in a
 * ConsoleLauncher when that class reports console mode, or in a SwingConsole otherwise. It then
 * starts the launcher. With no implementation registered it prints an error and exits with status
 * -1.
 */
package com.selvetia.sql.structure;

import com.selvetia.sql.structure.launchers.ConsoleLauncher;
import com.selvetia.sql.structure.launchers.SwingConsole;

import java.util.Iterator;
import java.util.ServiceLoader;

public class Main {

	public static void main(String[] args) throws Exception {
		
	

		ServiceLoader<MigrateStucture> serviceLoader=ServiceLoader.load(MigrateStucture.class, Main.class.getClassLoader());
		Iterator<MigrateStucture> iterator=serviceLoader.iterator();
		boolean hasNext = iterator.hasNext();
		System.out.println("iterator:"+serviceLoader+" has data:"+hasNext);
		if(hasNext) {
			// Only the first registered implementation is used; any others are ignored.
			MigrateStucture next = iterator.next();
			Launcher launcher=null;
			if(isUILauncher()) {
				launcher = new SwingConsole(next);
			}else {
				launcher = new ConsoleLauncher(next);
			}
			launcher.startConsole();
		}else {
			System.err.println("No service loader found");
			System.exit(-1);
		}
		
	}

	
	

	
	private static boolean isUILauncher() {
		return !ConsoleLauncher.isConsoleLauncher();
		
	}




	


}
