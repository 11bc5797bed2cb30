/*
 * Runs SQL script resources from the classpath against a JDBC connection, one parsed statement at
 * a time, using Flyway's parsers. A subclass implements migrateStructure and calls importDB with a
 * Context. importDB copies the resource to a temp file and builds a DBImportReference whose parser
 * and JdbcTemplate are picked from the database product name. Each statement passes an optional
 * AllowImport filter and is executed, and any errors, warnings and exceptions go to the Context's
 * StatusListener. Commits happen at checkpoints and at the end, except on auto-commit connections.
 */
package com.selvetia.sql.structure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.flywaydb.core.api.callback.Warning;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.internal.database.oracle.OracleParser;
import org.flywaydb.core.internal.database.postgresql.PostgreSQLParser;
import org.flywaydb.core.internal.database.sqlserver.SQLServerParser;
import org.flywaydb.core.internal.jdbc.DatabaseType;
import org.flywaydb.core.internal.jdbc.JdbcTemplate;
import org.flywaydb.core.internal.jdbc.Results;
import org.flywaydb.core.internal.parser.Parser;
import org.flywaydb.core.internal.parser.ParsingContext;
import org.flywaydb.core.internal.resource.LoadableResource;
import org.flywaydb.core.internal.resource.filesystem.FileSystemResource;
import org.flywaydb.core.internal.sqlscript.SqlStatement;
import org.flywaydb.core.internal.sqlscript.SqlStatementIterator;

public abstract class MigrateStucture {
	
	private static Logger logger = Logger.getLogger(MigrateStucture.class.getName() );
	
	/**
	 * Log levels are read once when the class loads, so changing the logger level later does not
	 * switch the extra logging or the temp file handling in importDB.
	 */
	private static final boolean info=logger.isLoggable(Level.INFO);
	private static final boolean fine=logger.isLoggable(Level.FINE);
	
    /**
     * Implemented by subclasses; Launcher.executeMigration calls it with the context from
     * createContext.
     */
    public abstract void migrateStructure(MigrateStucture.Context context) throws Exception;

    /**
     * Path is a classpath resource name and charset a Charset name. A statement whose Results
     * carry an error, warning or exception is reported, and the loop moves on to the next one.
     * Throws RuntimeException when the resource is missing or the database is not Oracle, SQL
     * Server or PostgreSQL.
     */
    protected void importDB(String path,String charset,MigrateStucture.Context context,AllowImport allowImport) throws Exception, IOException, RuntimeException {
        // The resource is copied to a file because the parser reads it as a FileSystemResource.
        File temFile = File.createTempFile("ddl_sql_migrate", ".sql");
        try {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(path)) {
        	if(is==null) {
        		throw new RuntimeException("No ddl sql found for :"+path);
        	}
            Files.copy(is, temFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
            // An unknown charset name makes Charset.forName throw before any statement runs.
            LoadableResource loadableResource = new FileSystemResource(null,temFile.getAbsolutePath(), Charset.forName(charset));
            // No new connection is opened; the reference wraps the context's own connection.
            DBImportReference ref = generateDBImportReference(context);
            Parser parser = ref.getParser();
          
			JdbcTemplate jt = ref.getJdbcTemplate();
			NumberFormat numberFormat = NumberFormat.getInstance();
			try(SqlStatementIterator it = parser.parse(loadableResource)){
	            // scriptno counts every statement taken from the iterator, including null ones and
	            // ones that AllowImport skips.
	            int scriptno=0;
	            long time=System.currentTimeMillis();
	         
	            // currentLine is the line of the last progress checkpoint; lastLine is the line of
	            // the most recent statement and is reported in the summary.
	            int currentLine=0;
	            int lastLine=0;
	            while(it.hasNext()) {
	            	scriptno++;
	            	SqlStatement script = it.next();
	            	if(script==null) {
	            		continue;
	            	}
	            	lastLine=script.getLineNumber();
	            	if(script.getLineNumber()-currentLine>10000) {
	            		if(info) {
	            			logger.info("Current line:"+numberFormat.format(script.getLineNumber()));
	            		}
	            		if(fine) {
	            			logger.fine("Try commit line:"+script.getLineNumber()+" RecomendCommitAfterStatement:"+context.isRecomendCommitAfterStatement()+" AutoCommit:"+ref.isAutoCommit());
	            		}
	            		if(context.isRecomendCommitAfterStatement()) {
	            			logger.info("Commit on line:"+script.getLineNumber());
	            			// tryCommit does nothing if the connection was in auto-commit mode
	            			// when the reference was built.
	            			ref.tryCommit();
	            		}
	            		currentLine=script.getLineNumber();
	            	}
	            	// A null AllowImport imports every statement; otherwise a false answer skips
	            	// the statement before it runs.
	            	boolean skip = allowImport == null?false:!allowImport.allowImport(script, ref);
	            		if(skip) {
	            			if(fine) {
	            				logger.fine("Skiped statement at line :"+script.getLineNumber()+" SQL:"+script.getSql());
	            			}
	            	   		
	            			continue;
	            		}
	            	if(fine) {
	            		logger.fine("About to execute line:"+script.getLineNumber()+" sql:"+script.getSql());
	            	}
	            	// Statements run through the template in file order, on the context's
	            	// connection.
	            	final Results results = script.execute(jt);
	            	boolean hasException= results.getException()!=null;
	            	// Null error or warning lists count as empty.
	            	boolean hasError= results.getErrors()==null? false:!results.getErrors().isEmpty();
	            	boolean hasWarning= results.getWarnings()==null?false:!results.getWarnings().isEmpty();
	            	// The SQL text is sent first, so the state and message lines that follow can
	            	// be matched to it.
	            	if(hasError || hasWarning || hasException) {
	            		context.sendStatus("SQL :"+script.getSql());
	            	}else {
	            		if(fine) {
		            		logger.fine("SQL OK EXECUTED line:"+script.getLineNumber()+" sql:"+script.getSql());
		            	}
	            	}
	            	if(hasError) {
	            	
	                    // The builder exists only when INFO is loggable and is only used under the
	                    // same flag. It grows inside the loop, so each logged message repeats the
	                    // earlier errors of this statement.
	                    StringBuilder sb = info?new StringBuilder("Errror script:" ).append(script.getSql()):null;
	            		for( org.flywaydb.core.api.callback.Error  error: results.getErrors() ) {
	            			context.sendStatus("ERROR STATE: "+error.getState());
	            			context.sendStatus("ERROR  MSG: "+error.getMessage());
	            		    if(info) {
	            		    	sb.append("\n ERROR STATE: ").append( error.getState() );
	                			sb.append("\n ERROR MSG: ").append( error.getMessage() );
	                			logger.info(sb.toString());
	            		    }
	                       
	            		}
	            	}
	            	if(hasWarning) {
	                    // Same pattern as for errors: each warning goes to the listener, and at
	                    // INFO the accumulated text is logged.
	                    StringBuilder sb = info?new StringBuilder("Warning script:" ).append(script.getSql()):null;
	            		for( Warning  warn: results.getWarnings() ) {
	            			context.sendStatus("WARNING STATE: "+warn.getState());
	            			context.sendStatus("WARNING MSG: "+warn.getMessage());
	                        if(info) {
	                        	sb.append("\n ERROR STATE: ").append( warn.getState() );
		                        sb.append("\n ERROR MSG: ").append( warn.getMessage() );
		                        logger.info(sb.toString());
	                        }
	                        
	            		}
	            	
	            	}
	            	// The full stack trace text goes to the listener, and the SQL with the
	            	// exception goes to the SEVERE log.
	            	if(results.getException()!=null) {
	            		context.sendStatus("EXCEPTION : "+UTILS.printException(results.getException()));
	            		logger.log(Level.SEVERE,"Error execution statement:"+script.getSql(),results.getException());
	            	}
	            }
	            // Elapsed time is in whole seconds, truncated by long division, so 2500 ms shows
	            // as 2.
	            String result="Number of scripts executed:"+numberFormat.format(scriptno)+" lines:"+numberFormat.format(lastLine)+" time seconds:"+numberFormat.format((System.currentTimeMillis() - time )/1000);
	            logger.info(result);
	            context.sendStatus(result);
			}finally {
				if(ref!=null) {
					ref.tryCommit();
				}
				
			}
         
        } finally {
        	// At INFO the temp copy stays on disk; at lower levels it is deleted.
        	if(info) {
        		logger.info("Do not cleanup data");
        	}else {
        		temFile.delete();
        	}
           
        }
    }
	
	/**
	 * Pairs the parser chosen for the database with a JdbcTemplate on the same connection. It
	 * records the auto-commit flag once at construction; tryCommit relies on that snapshot, so
	 * later changes to the connection's auto-commit are not seen.
	 */
	public static class DBImportReference{
		Parser parser;
		JdbcTemplate jdbcTemplate;
		boolean autoCommit=false;
		public DBImportReference(Parser parser, JdbcTemplate jdbcTemplate) throws SQLException {
			super();
			this.parser = parser;
			this.jdbcTemplate = jdbcTemplate;
			autoCommit= getConnection().getAutoCommit();
		}
		private Connection getConnection() {
			return jdbcTemplate.getConnection();
		}
		public Parser getParser() {
			return parser;
		}
		public JdbcTemplate getJdbcTemplate() {
			return jdbcTemplate;
		}
		public boolean isAutoCommit() {
			return autoCommit;
		}
		/**
		 * Commit failures are logged as warnings and swallowed, so the import continues.
		 */
		public void tryCommit() {
			if(autoCommit) {
				return;
			}
			try {
				getConnection().commit();
				logger.info("Tx commited ok:");
			} catch (SQLException e) {
				logger.log(Level.WARNING,"Tx commited error:",e);
			}
			
		}
		
		
	}
	
	/**
	 * Chooses the Flyway parser and DatabaseType by substring of the upper-cased product name.
	 * ORACLE maps to Oracle; SQLSERVER, MICROSOFT or SQL SERVER map to SQL Server; POSTGRESQL maps
	 * to PostgreSQL; anything else throws. For example, "Microsoft SQL Server" matches MICROSOFT.
	 * Each parser gets default settings and a new ParsingContext.
	 */
	protected DBImportReference  generateDBImportReference(MigrateStucture.Context context) throws  Exception{
		  Connection con = context.getDatabaseConnection();
	        String meta = con.getMetaData().getDatabaseProductName().toUpperCase();
	        Parser parser = null;
	        DatabaseType databaseType=null;
	        ClassicConfiguration cc = new ClassicConfiguration();
	        if(meta.contains("ORACLE"))
	        {
	        	ParsingContext pc = new ParsingContext();
	        	parser = new OracleParser(cc, pc);
				databaseType=DatabaseType.ORACLE;
	        }else if(meta.contains("SQLSERVER") || meta.contains("MICROSOFT") || meta.contains("SQL SERVER")) {
	        	ParsingContext pc = new ParsingContext();
	        	parser = new SQLServerParser(cc,pc);
	        	databaseType=DatabaseType.SQLSERVER;
	        }else  if( meta.contains("POSTGRESQL")){
	        	ParsingContext pc = new ParsingContext();
	        	parser = new PostgreSQLParser(cc, pc);
	        	databaseType=DatabaseType.POSTGRESQL;
	        }else {
	        	throw new RuntimeException("Unknown Database :"+meta);
	        }
	        if(parser==null) {
	        	throw new RuntimeException("No parser  script found for database :"+meta);
	        }
			return new DBImportReference(parser,new JdbcTemplate(context.getDatabaseConnection(),databaseType));
	}
	
	
	 
	    /**
	     * Creates a one-row view named dual, returning 'X' in column DUMMY, first in public and
	     * then in the given schema. A failure on the public view is printed and ignored, so the
	     * schema view is still attempted. Failures there are printed, not thrown. The schema is
	     * placed into the statement text as is, so it must be a plain identifier.
	     */
	    protected  void createDualPG(Connection con,String schema) {

	        try(Statement stmt=con.createStatement();) {

	            try {
	                stmt.execute("create or replace view  public.dual  as (SELECT 'X' DUMMY)");

	            } catch (SQLException ex) {

	                ex.printStackTrace();
	            }
	            stmt.execute("create or replace view "+schema+".dual  as (SELECT 'X' DUMMY)");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    
	    /**
	     * SQL Server counterpart of createDualPG, using CREATE OR ALTER VIEW and dbo in place of
	     * public; errors are handled the same way.
	     */
	    protected  void createDualSQL(Connection con,String schema) {

	        try(Statement stmt=con.createStatement();) {

	            try {
	                stmt.execute("create or alter view  dbo.dual  as (SELECT 'X' DUMMY)");

	            } catch (SQLException ex) {

	                ex.printStackTrace();
	            }
	            stmt.execute("create or alter view "+schema+".dual  as (SELECT 'X' DUMMY)");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    
    /**
     * Receives the progress and problem lines that Context.sendStatus forwards.
     */
    public static interface StatusListener{
    	public void printStatus(String status);
    }
	
	/**
	 * Wraps the connection used for the whole import and detects its database type on
	 * construction, throwing for unsupported products. Closing the context closes the connection.
	 */
	public static class Context implements AutoCloseable{
		DatabaseType  dbType  = null;
			Connection dbConnection;
			StatusListener statusListener;
			/**
			 * Read from the connection only by the one-argument constructor; the listener
			 * constructor leaves it false.
			 */
			boolean autoCommit;
			/**
			 * True only for PostgreSQL; importDB then commits at each 10000-line checkpoint.
			 */
			boolean recomendCommitAfterStatement=false;
			public Context(Connection dbConnection) throws SQLException {
				super();
				this.dbConnection = dbConnection;
				autoCommit=this.dbConnection.getAutoCommit();
				determineDb();
			}
			public Context(Connection dbConnection, StatusListener statusListener) throws SQLException {
				super();
				this.dbConnection = dbConnection;
				this.statusListener = statusListener;
				determineDb();
			}
			
			/**
			 * Uses the same substring matching as generateDBImportReference.
			 */
			private void determineDb() throws SQLException {
				   String meta = dbConnection.getMetaData().getDatabaseProductName().toUpperCase();
			        if(meta.contains("ORACLE"))
			        {
						dbType=DatabaseType.ORACLE;
			        }else if(meta.contains("SQLSERVER") || meta.contains("MICROSOFT") || meta.contains("SQL SERVER")) {
			        	dbType=DatabaseType.SQLSERVER;
			        }else  if( meta.contains("POSTGRESQL")){
			        	dbType=DatabaseType.POSTGRESQL;
			        		recomendCommitAfterStatement = true;
			        }else {
			        	throw new RuntimeException("Unknown Database :"+meta);
			        }
			}
			
			public DatabaseType getDbType() {
				return dbType;
			}
			/**
			 * Without a listener, status messages are dropped.
			 */
			public void sendStatus(String status) {
				if(statusListener!=null) {
					statusListener.printStatus(status);
				}
			}
			public Connection getDatabaseConnection() {
				return dbConnection;
			}
			
			
			@Override
			public void close() throws Exception {
				if(dbConnection!=null) {
					dbConnection.close();
				}
				
			}
			public boolean isRecomendCommitAfterStatement() {
				return recomendCommitAfterStatement;
			}
			
			
			
		
	}
    
}
