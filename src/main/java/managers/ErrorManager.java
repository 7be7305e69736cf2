package managers;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

/**
 * Used for aggregating errors and warnings
 *
 */
public class ErrorManager {

    /**
     * ErrorManager singleton instance
     */
    private static ErrorManager instance = null;

    /**
     * Static, so every caller logs to the same named logger.
     */
    private final static Logger logger = Logger.getLogger("TSCreator");
    
    // Variables for GUI
    private JDialog messagebox = null;
    
    
    /**
     * Constructor
     */
    private ErrorManager() {
    }

    /**
     * Returns Instance of this class. First checks if one exists, if not
     * creates a new one
     *
     * @return instance
     */
    public static ErrorManager getInstance() {
        if (instance == null) {
            return instance = new ErrorManager();
        }

        return instance;
    }
    
    /**
     * A warning to the user - it can be ignored
     * @param warning 
     */
    public void warning (String warning){
        
        // For Debug
        System.out.println(warning);
        
        // Frame 0 is this method itself, so frame 1 is the method that called warning.
        StackTraceElement calling_func = new Throwable().fillInStackTrace().getStackTrace()[1];
       
        Object[] parms = { calling_func.toString(), warning };
        // The logging formatter fills {0} and {1} from parms in MessageFormat style.
        logger.log( Level.WARNING, "{0}: {1}", parms);
    }

    /**
     * Logs a message together with its caller at SEVERE level
     * @param message
     */
    public void debug (String message){

        StackTraceElement calling_func = new Throwable().fillInStackTrace().getStackTrace()[1];

        Object[] parms = { calling_func.toString(), message };
        logger.log( Level.SEVERE, "{0}: {1}", parms);
   }
    
    /**
     * Allows the information to be transmitted to the user
     * @param message_string 
     */
    public void message (String message_string){
        
        // For Debug
        System.out.println(message_string);
        
        // EMPTY BOX
        if (messagebox == null) messagebox = new JDialog();
        messagebox.setTitle( message_string );
        // The dialog has no content; only its title carries the text. The same non-modal dialog is
        // reused on every call, so setVisible returns at once.
        messagebox.setVisible(true);
    }
    
    /**
     * GUI WARNING
     */
    public void warning_gui(){
        
    }
    
    /**
     * GUI ERROR
     */
    public void error_gui(){
        
    }
    
    /**
     * GUI MESSAGE BOX
     */
    public void message_gui(){
        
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
    
    /**
     * Decompose the exception, and report it
     * @param e
     * @param message
     */
    public void exception( Exception e, String message ) {
        
        // This trace is taken here rather than from e. The logged frames are the reporting call
        // path, with frame 0 being this method. Only e.toString() comes from the exception.
        StackTraceElement[] calling_func = new Throwable().fillInStackTrace().getStackTrace();
        
        Object[] parms = { calling_func[1].toString(), message };
        logger.log( Level.SEVERE, "{0} CAUGHT EXPECTION: {1}", parms);
            
        String exceptionText = e.toString();
        for (StackTraceElement elm : calling_func ){
            exceptionText = exceptionText.concat("\n\t").concat(elm.toString());
        }
        
        // parms is reused for the second record: the message first, then the exception text with
        // the frames.
        parms[0] = message;
        parms[1] = exceptionText;   
        
        logger.log(Level.SEVERE, "{0}\nCaught Expection: {1}", parms);
    }
}
