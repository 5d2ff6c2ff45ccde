package il.co.cyrivio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils
{


   /**
    * Formats a Calendar in string format
    *
    * @param pattern the string pattern (i.e. mm/yyyyy)
    * @param calendar a Calendar object
    * @return the formatted calendar as string
    */
   public static String convertCalendarToStringFormat(String pattern, Calendar calendar)
   {
      Date date = calendar.getTime();
      // The default locale decides month and day names in the output.
      SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
      return formatter.format(date);
   }

   /**
    * Converts a string representation of a calendar (in the given format) to a calendar
    */
   public static Calendar convertDate(String pattern, String calendar)
   {
      Calendar c = Calendar.getInstance();

      SimpleDateFormat s = new SimpleDateFormat(pattern, Locale.getDefault());

      // Empty input returns the current date and time. A parse failure also returns it, since c
      // starts as now.
      if (calendar.isEmpty())
         return c;

      try
      {
         c.setTime(s.parse(calendar));
      }
      catch (ParseException e)
      {
         e.printStackTrace();
      }

      return c;
   }

   /**
    * Moves the calendar to the given day of week (i.e. Sunday = 1),
    * stepping backwards early in the week and forwards otherwise
    */
   public static Calendar getNextDate(int day, Calendar c)
   {
      // Mutates c in place and returns the same instance. Starting days 1 to 3 step backwards, the
      // rest forwards, for at most 7 steps. Example: Tuesday(3) to Sunday(1) steps back twice;
      // Wednesday(4) to Saturday(7) steps forward three times.
      int first = c.get(Calendar.DAY_OF_WEEK);
      for (int i = 0; i < 7; i ++)
      {
         int d = c.get(Calendar.DAY_OF_WEEK);

         if (d == day)
            break;

         if (first <= Calendar.TUESDAY)
            c.add(Calendar.DAY_OF_WEEK, -1);
         else
            c.add(Calendar.DAY_OF_WEEK, 1);
      }

      return c;
   }
}
