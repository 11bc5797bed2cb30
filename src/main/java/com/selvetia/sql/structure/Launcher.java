/*
 * Holds one non-null migration structure and runs its migrateStructure with the context that each
 * subclass builds in createContext. Subclasses also supply the startConsole entry point.
 */
package com.selvetia.sql.structure;

public abstract class Launcher {

	private final MigrateStucture loadedMs;
	
	public Launcher(MigrateStucture loadedMs) {
		this.loadedMs=loadedMs;
		if(this.loadedMs==null) {
			throw new RuntimeException("Unable to set migrateStructure");
		}
	}
	

	public MigrateStucture getLoadedMigratedStructure() {
		return loadedMs;
	}
	


	protected final void executeMigration() throws Exception {
		loadedMs.migrateStructure(createContext());
	}
	
	public abstract MigrateStucture.Context createContext() throws Exception;

	public abstract void startConsole() throws Exception ;
}
