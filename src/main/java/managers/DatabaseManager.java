package managers;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import model.storage.Query;

import util.FileUtils;
import util.JavaVMOptions;
import util.ProgramInfo;

/**
 * Manages Database Connections and Interactions
 *
 */
public class DatabaseManager {

    /**
     * Created lazily by getInstance; the whole program shares this one instance and its one
     * connection.
     */
    private static DatabaseManager instance = null;
    
    private Connection conn = null;
    
    private List<String> registeredDatabases = new ArrayList<String>();

    /**
     * Constructor
     */
    private DatabaseManager() {
        try {
            // Loading the driver class registers the SQLite JDBC driver with DriverManager before
            // the connection URL is resolved.
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:");
            Statement stat = conn.createStatement();
            stat.execute("PRAGMA foreign_keys = ON");
            stat.execute("PRAGMA synchronous = OFF");
            stat.close();
        } catch (ClassNotFoundException e) {
            // On either failure conn stays null: getConnection then returns null and
            // startTransaction and endTransaction return false.
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns Instance of this class. First checks if one exists, if not
     * creates a new one
     *
     * @return instance
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            return instance = new DatabaseManager();
        }

        return instance;
    }

    /**
     * Getter for the SQLite Database Connection
     * @return the connection, or null if it could not be opened
     */
    public Connection getConnection() {
        return conn;
    }

    /**
     * Gets a list of all registered databases
     * @return a copy of the registered database names
     */
    public List<String> getRegisteredDatabases(){
        // A copy, so callers cannot add or remove aliases in the manager's own list.
        List<String> tmp = new ArrayList<String>();
        tmp.addAll(registeredDatabases);
        return tmp;
    }
    
    /**
     * Copies the blank base database to path, attaches it and records a version row. Returns the
     * new alias, or null when the copy or export fails.
     */
    public String createNewDatabase(String path){
        
        // Get the name of the database from the properties
        // and copy it from the JAR or the file system
        try{
            String blankDBFilePath = ProgramInfo.get("TSC_BASE_SQLITE_DATABASE");
            // export blank database from jar file
            if( JavaVMOptions.isJar()){
                try {
                    FileUtils fu = new FileUtils();
                    fu.ExportResource( blankDBFilePath, path);
                } catch (Exception e) {
                    // In the jar case export errors are reported and nothing is attached.
                    ErrorManager.getInstance().exception(e, "Could not copy base database");
                    return null;
                }
            }else{
                FileUtils.copyFile(new File(blankDBFilePath), new File(path));
            }
        } catch (IOException e){
            ErrorManager.getInstance().exception(e, "Could not copy base database");
            return null;
        }
        
        // Attach it to this connection
        String db = registerDatabase(path);
        
        // Record the version in the new database
        Query q = new Query("INSERT INTO #.versions (type, version) VALUES ('tscreator', :version)");
        q.useDatabase(db);
        q.setString("version", "HardCoded-1.0");
        
        q.executeUpdate();
        return db;
    }
    
    
    
    /**
     * Attaches a database to this connection
     * @param path
     * @return the alias of the attached database, or null on failure
     */
    public String registerDatabase(String path){
        // The alias comes from the list size: with "db0" and "db1" registered, the next is "db2".
        // Once unRegisterDatabases clears the list, numbering starts again at "db0".
        String newDb = "db" + registeredDatabases.size();
        try{
            PreparedStatement stat = conn.prepareStatement("ATTACH ? AS ?");
            stat.setString(1, path);
            stat.setString(2, newDb);
            stat.execute();
            stat.close();
        } catch (SQLException e){
            ErrorManager.getInstance().exception(e, "Was unable to register new database");
            return null;
        }
        
        // Added only after ATTACH succeeds, so the list never holds an alias that failed to
        // attach.
        registeredDatabases.add(newDb);
        return newDb;
    }
    
    /**
     * Detach databases from this connection
     */
    public boolean unRegisterDatabases(){
        // Detaches in registration order and returns false at the first failure without clearing
        // the list.
        for( String database : registeredDatabases ){
            try{
                PreparedStatement stat = conn.prepareStatement("DETACH ?");
                stat.setString(1, database);
                stat.execute();
            } catch (SQLException e){
                ErrorManager.getInstance().exception(e, "Could not detach database");
                return false;
            }
        }
        registeredDatabases.clear();
        return true;
    }
    
    /**
     * Start transaction
     */
    public boolean startTransaction(){
        if(conn == null){
            return false;
        }
        try{
            // SQLite refuses BEGIN while a transaction is already open on this connection; that
            // error is logged and false is returned.
            conn.createStatement().execute("BEGIN TRANSACTION");
            return true;
        } catch (SQLException e){
            ErrorManager.getInstance().exception(e, "Could not start database transaction");
            return false;
        }
    }
    
    /**
     * Ends transaction
     */
    public boolean endTransaction(){
        if(conn == null){
            return false;
        }
        try{
            // In SQLite END TRANSACTION is the same as COMMIT.
            conn.createStatement().execute("END TRANSACTION");
            return true;
            
        } catch (SQLException e){
            ErrorManager.getInstance().exception(e, "Could not end database transaction");
            return false;
        }
    }

    /**
     * Rolls back the open transaction
     */
    public boolean rollbackTransaction(){
        if(conn == null){
            return false;
        }
        try{
            conn.createStatement().execute("ROLLBACK TRANSACTION");
            return true;
        } catch (SQLException e){
            ErrorManager.getInstance().exception(e, "Could not roll back database transaction");
            return false;
        }
    }

    /**
     * Throws CloneNotSupportedException - prevents the cloning of singleton
     * instance
     *
     * @return never
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        throw new CloneNotSupportedException();
    }


}
