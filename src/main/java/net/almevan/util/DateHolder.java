/*
 * Wraps a Calendar taken from a US short date-time DateFormat and reads or writes its fields as
 * decimal strings; toString formats the calendar back through the same format. Because the
 * calendar is the format's own, the parse in the String constructor writes the parsed fields into
 * it, and the getters then read that date. A parse failure is printed and not rethrown.
 */
package net.almevan.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

public class DateHolder {
  private Calendar calendar = null;
  private DateFormat dateFormat = null;

  public DateHolder() {

    init();

  }

  public DateHolder(String date) {
    init();
    try {
      dateFormat.parse(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }

  }

  private void init() {
    dateFormat =
      DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
        Locale.US);
    calendar = dateFormat.getCalendar();
  }

  // getters
  public String getAMPM() {
    int ampm = calendar.get(Calendar.AM_PM);
    switch (ampm) {
      case Calendar.AM:
        return "AM";
      case Calendar.PM:
        return "PM";
    }
    return "";
  }

  public String getYear() {
    String retVal = "";
    int year = calendar.get(Calendar.YEAR);
    retVal = Integer.toString(year);
    return retVal;
  }

  public String getMonth() {
    String retVal = "";
    int month = calendar.get(Calendar.MONTH);
    // Calendar.get(Calendar.MONTH) is 0 based
    retVal = Integer.toString(month);
    // January is returned as "0" and December as "11".
    return retVal;

  }
  public String getDay() {
    String retVal = "";
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    retVal = Integer.toString(day);
    return retVal;
  }
  public String getHour() {
    String retVal = "";
    // HOUR is the 12-hour field, 0 to 11, so noon and midnight both read as "0"; getHourInDay
    // gives 0 to 23.
    int hour = calendar.get(Calendar.HOUR);
    retVal = Integer.toString(hour);
    return retVal;
  }
  public String getHourInDay() {
    String retVal = "";
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    retVal = Integer.toString(hour);
    return retVal;
  }

  public String getMinute() {
    String retVal = "";
    int min = calendar.get(Calendar.MINUTE);
    retVal = Integer.toString(min);
    return retVal;
  }

  // setting
  public void setAMPM(String ampm) {

    if (ampm.equalsIgnoreCase("am")) {
      calendar.set(Calendar.AM_PM, Calendar.AM);
    }
    else if (ampm.equalsIgnoreCase("pm")) {
      calendar.set(Calendar.AM_PM, Calendar.PM);
    }
  }

  public void setYear(String year) {
    int yearInt = Integer.parseInt(year);
    calendar.set(Calendar.YEAR, yearInt);
  }

  public void setMonth(String month) {
    int monthInt = Integer.parseInt(month);
    // Calendar.set(Calendar.MONTH) is 0 based
    calendar.set(Calendar.MONTH, monthInt);
  }

  public void setDay(String day) {
    int dayInt = Integer.parseInt(day);
    // The calendar is lenient by default, so an out-of-range day rolls over: day 32 in January
    // becomes February 1.
    calendar.set(Calendar.DATE, dayInt);
  }

  public void setHour(String hour) {
    int hourInt = Integer.parseInt(hour);
    // Calendar.HOUR runs 0 to 11, so a clock reading of 12 maps to 0; with AM_PM set to PM,
    // setHour("12") gives noon, while "1" to "11" pass straight through.
    if (hourInt == 12) {
      hourInt = 0;
    }
    calendar.set(Calendar.HOUR, hourInt);
  }

  
  // 24 hour system
  public void setHourInDay(String hour) {
    // Null or empty input is treated as hour 1 instead of failing.
    if (hour == null || "".equals(hour)) {
      hour = "1";
    }
    int hourInt = Integer.parseInt(hour);    
    calendar.set(Calendar.HOUR_OF_DAY, hourInt);
  }

  public void setMinute(String minute) {
    try {
      int minInt = Integer.parseInt(minute);
      calendar.set(Calendar.MINUTE, minInt);
    } catch (Exception e) {
      // Any parse failure, including null input, sets the minute to 5; 05 is an int literal equal
      // to 5.
      calendar.set(Calendar.MINUTE, 05);
    }
  }



  public String toString() {
    return dateFormat.format(calendar.getTime());
  }
  
  public long getTime() {
    return calendar.getTimeInMillis();
  }
}
