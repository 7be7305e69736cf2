package util;

/** This class is used by TSC source code to output error and debug
* messages in a consistent manner.
*/
public class Debug
{
   /** Whether debug messages are outputted at all. */
   public static boolean DEBUG=true;

   /** Whether critical mssages are outputted at all. */
   public static boolean DEBUG_CRITICAL=true;

   /** Turns off Debug.print debug messages. */
   public static void turnOffDebugMessages()
   {
      DEBUG=false;
   }

   /** Turns on Debug.print debug messages. */
   public static void turnOnDebugMessages()
   {
      DEBUG=true;
   }

   /** Outputs a messages of the Debug.print type.
    *
    * These may be turned on or off via the DEBUG variable. The message
    * is prefaced with the class and method name of the calling method.
    */
   public static void print(String message)
   {
      // DEBUG is a plain static field. Toggling it affects every caller from then on.
      if (DEBUG)
      {
         // Element 0 is this method, so element 1 is the caller whose location prefixes the
         // message.
         StackTraceElement calling_func=new Throwable().
            fillInStackTrace().getStackTrace()[1];
         System.out.println(calling_func.toString()+": "+message);
      }
   }

   /** Outputs a messages of the Debug.critical type.
    *
    * These may be turned on or off via the DEBUG_CRITICAL variable. The
    * message is prefaced with the class and method name of the calling method.
    */
   public static void critical(String message)
   {
      if (DEBUG_CRITICAL)
      {
         // Element 1 is the caller. This is the same lookup as in print.
         StackTraceElement calling_func=new Throwable().
            fillInStackTrace().getStackTrace()[1];
         System.out.println(calling_func.toString()+": "+message);
      }
   }

   /** Outputs a stack trace for the method calling this method. */
   public static void printStackTrace()
   {
      // The trace begins with this method, followed by its callers.
      new Throwable().fillInStackTrace().printStackTrace();
   }


}
