package util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * This class is responsible for determining the current date, so that TSC
 * can be set to expire out of a demo capacity.
 */
public class Dater
{
   // Expiration date, parsed by getExpireDate(); the date 2003-04-01
   // means that the program does not expire.
   protected static String date = "DATEGOESHERE:2003-04-01:STOP";

   public static Calendar getExpireDate()
   {
      // The date is the text between the first and second colons, e.g.
      // "DATEGOESHERE:2003-04-01:STOP" gives "2003-04-01".
      int colon=date.indexOf(':');
      String sub=date.substring(colon+1);
      colon=sub.indexOf(':');
      sub=sub.substring(0, colon);

      StringTokenizer tok=new StringTokenizer(sub, "-");
      int year=Integer.parseInt(tok.nextToken());
      int month=Integer.parseInt(tok.nextToken());
      int day=Integer.parseInt(tok.nextToken());
      // Calendar months are zero-based, so "04" becomes 3. The time 23:59:59 keeps the program
      // valid through the whole last day.
      return new GregorianCalendar(year, month-1, day, 23, 59, 59);
   }

   public static boolean doesExpire()
   {
      Calendar c=getExpireDate();
      // 2003-04-01 is the marker for "never expires", so any other date enables expiry.
      if (c.get(Calendar.YEAR)==2003 &&
          c.get(Calendar.MONTH)+1==4 &&
          c.get(Calendar.DAY_OF_MONTH)==1) return false;
      return true; // new version; does expire
   }

   public static boolean isOk(Calendar c)
   {
      // With no expiry, any date passes, including null.
      if (!doesExpire()) return true;

      Calendar now=Calendar.getInstance();
      // This is true only once the current time is past c, so c itself still counts as valid.
      if (now.after(c))
      {
         return false;
      }
      else
      {
         return true;
      }
   }

}
