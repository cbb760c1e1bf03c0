/*
 * Turns one JobDailySchedule into launch times in epoch milliseconds. The constructor maps each
 * weekday the job may run on to the schedule, using every day unless the frequency is REPEAT. init
 * then fills in today's midnight, start time, pause window and interval. For REPEAT jobs,
 * getNextExecTime steps from the repeat start by the interval until it reaches a time, at or after
 * the given one, that isValid accepts by weekday and pause. Other frequencies go through
 * getNextCheckTime, which uses today's start and pause window.
 */
package net.almevan.frp.engine.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.almevan.frp.config.model.JobDailySchedule;
import net.almevan.frp.engine.FRPRealTimeRuntime;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.util.DateHolder;

public class DailySchedule
{
    Log               log = Log.getLogFor(getClass());
  public static long TWENTY_FOUR_HOURS_MS = 1000L * 60L * 60L * 24L;
  public static long ONE_HOUR_MS = 1000L * 60L * 60L;

  protected static final String REPEAT = "REPEAT";
  protected static final String ONCE = "ONCE";
  protected static final String IMMEDIATE = "IMMED";

  protected JobDailySchedule _daily_schedule;
  protected long _job_start_ms;
  protected long _interval;
  protected long _pause_end;
  protected long _pause_begin;
  protected long _today_begin_ms;
  protected JobDailySchedule _todays_schedule;
  protected long _next_refresh;
  protected int _today;

  static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.US);
  protected SimpleDateFormat sdf_day = new SimpleDateFormat("EEEE");

  /**
   * Epoch time of midnight on ref_date, filled in on the first convertTime call.
   */
  static long ref_ms = 0L;
  final static String ref_date = "2002/08/01";
  final static String ref_time = ref_date + " 12:00 AM";

  /**
   * Keys are Calendar weekday numbers as strings, Sunday being 1, and each maps to the same
   * schedule.
   */
  protected Map _schedule_map = new HashMap();

  protected long _next_init_ms = 0L;

  static void init_ref_ms() throws Exception
  {
    DailySchedule.ref_ms = DailySchedule.sdf.parse(DailySchedule.ref_time).getTime();
  }

  public static long convertTime(String time) throws Exception
  {
    if (time.startsWith("00:00")) return 0L;

    if (ref_ms == 0L) init_ref_ms();

    String t = ref_date + " " + time;

    long ms = DailySchedule.sdf.parse(t).getTime();

    // Parsing the time on the fixed reference date and subtracting that date's midnight gives the
    // offset; for example, 01:30 PM yields 48,600,000 ms.
    return (ms - ref_ms);
  }

  private void init() throws Exception
  {
    Calendar cal = Calendar.getInstance();
    _today = cal.get(Calendar.DAY_OF_WEEK);

    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    _today_begin_ms = cal.getTime().getTime();
    // Today's schedule applies until this point, after which getNextCheckTime returns 0.
    _next_refresh = _today_begin_ms + TWENTY_FOUR_HOURS_MS;

    _todays_schedule = (JobDailySchedule) _schedule_map.get("" + _today);
    if (_todays_schedule == null)
    {
      _pause_begin = _today_begin_ms;
      // With no schedule for today, the pause covers the whole day plus five seconds, so any
      // launch today is pushed past midnight.
      _pause_end = _pause_begin + TWENTY_FOUR_HOURS_MS + 5000L;
      // Job can't run today
      return;
    }

    String start = _todays_schedule.getRepStart();
    if (!IMMEDIATE.equalsIgnoreCase(_todays_schedule.getRunFrequency()))
    {
      // The start is parsed with the default locale's short date and time format, so the stored
      // start must be in that form.
      Date d = DateFormat.getInstance().parse(start);
      cal.setTime(d);
      d = cal.getTime();
      log.debug("Job Start Time " + d);
      _job_start_ms = d.getTime();
    }
    else
    {
      _job_start_ms = 0L;
    }

    if ("Y".equalsIgnoreCase(_todays_schedule.getPauseEnabled()))
    {
      DateHolder dateHolderExceptEnd =
        new DateHolder(_todays_schedule.getPauseEnd());
      // The pause ends are rebuilt as "h:m AM" strings so that convertTime can turn them into
      // offsets from today's midnight.
      String pe =
        dateHolderExceptEnd.getHour() + ':' + dateHolderExceptEnd.getMinute() + ' ' + dateHolderExceptEnd.getAMPM();
      DateHolder dateHolderExceptBegin =
        new DateHolder(_todays_schedule.getPauseStart());
      String ps =
        dateHolderExceptBegin.getHour() + ':' + dateHolderExceptBegin.getMinute() + ' ' + dateHolderExceptBegin.getAMPM();

      _pause_begin = _today_begin_ms + convertTime(ps);
      _pause_end = _today_begin_ms + convertTime(pe);
    }
    else
    {
      _pause_begin = 0L;
      _pause_end = 0L;
    }

    if (REPEAT.equalsIgnoreCase(_todays_schedule.getRunFrequency()))
    {
      DateHolder dateHolderInterval =
        new DateHolder(_todays_schedule.getInterval());
      int hour = Integer.parseInt(dateHolderInterval.getHourInDay());
      int min = Integer.parseInt(dateHolderInterval.getMinute());
      // Without real-time replication a zero interval becomes one minute. For example, an interval
      // of 2:30 gives (2*60+30)*60000 = 9,000,000 ms.
      if (!FRPRealTimeRuntime.isRealTimeReplEnabled() && !FRPRealTimeRuntime.isRealTimeReplEnabled() && hour == 0 && min == 0)
      {
        min = 1;
      }

      _interval = (hour * 60 + min) * 60000;
    }
    else
    {
      _interval = 0L;
    }

    log.debug("Today (ms) " + _today_begin_ms);
    log.debug("Run Interval (ms) " + _interval);
    log.debug("Pause Begin (ms) " + _pause_begin);
    log.debug("Pause End (ms) " + _pause_end);
  }

  public boolean isToday(long time_ms)
  {
    return (time_ms > _today_begin_ms && time_ms < _next_refresh);
  }

  long getNextCheckTime(long now)
  {
    long time = 0;
    // When now is 0, the current time is kept in time so that the result is at least two seconds
    // from now; now itself stays 0.
    if (now == 0)
    {
      time = System.currentTimeMillis();
    }

    if (isImmediate()) // always run immediate jobs
    {
      return now;
    }

    // Returns 0 once the time reaches the next midnight, where today's schedule runs out.
    if (now >= _next_refresh) return 0L;

    long next_launch = now + _interval;
    if (next_launch < _job_start_ms) next_launch = _job_start_ms;
    if (now == 0 && next_launch < time)
    {
      next_launch = time + 2000;
    }

    // A launch strictly inside the pause moves to the pause end. At 10:00 with a zero interval and
    // a 14:00 start, the launch is 14:00; with a 13:00 to 15:00 pause it becomes 15:00.
    if (next_launch > _pause_begin && next_launch < _pause_end) next_launch = _pause_end;

    return next_launch;
  }

  public boolean isImmediate()
  {
    // A null schedule or frequency throws here and is reported as false; isOnce and isRepeat do
    // the same.
    try
    {
      return IMMEDIATE.equalsIgnoreCase(_daily_schedule.getRunFrequency());
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public boolean isOnce()
  {
    try
    {
      return ONCE.equalsIgnoreCase(_daily_schedule.getRunFrequency());
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public boolean isRepeat()
  {
    try
    {
      return REPEAT.equalsIgnoreCase(_daily_schedule.getRunFrequency());
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public boolean isRealtime()
  {
    // A zero interval survives only when real-time replication is enabled, because otherwise the
    // constructor and init raise it to one minute.
    return isRepeat() && _interval == 0L;
  }

  public long getInterval()
  {
    return _interval;
  }

  public DailySchedule(JobDailySchedule jobDailySchedule) throws Exception
  {
    this._daily_schedule = jobDailySchedule;
    int[] days = jobDailySchedule.getDayNum();
    String freq = jobDailySchedule.getRunFrequency();
    // Schedules other than REPEAT run on every weekday; the schedule's own day list is used only
    // for REPEAT.
    if (!REPEAT.equalsIgnoreCase(freq))
    {
      days = new int[]
        { 1, 2, 3, 4, 5, 6, 7
      };

    }
    for (int i = 0; i < days.length; i++ )
    {
      // Utils.getCalendarDay converts the day numbers so that they match Calendar.DAY_OF_WEEK,
      // which init uses for the lookup.
      int cal_day = Utils.getCalendarDay(days[i]);
      _schedule_map.put("" + cal_day, jobDailySchedule);
    }

    _job_start_ms = System.currentTimeMillis();
    init();

    // For REPEAT jobs, the full repeat start date and a recomputed interval replace what init set,
    // and getNextExecTime steps from this start.
    if (isRepeat())
    {
      Date startDate = DateFormat.getInstance().parse(jobDailySchedule.getRepStart());
      this._job_start_ms = startDate.getTime();

      DateHolder dateHolderInterval = new DateHolder(jobDailySchedule.getInterval());
      int hour = Integer.parseInt(dateHolderInterval.getHourInDay());
      int min = Integer.parseInt(dateHolderInterval.getMinute());

      // a zero interval is only kept for realtime replication
      if (!FRPRealTimeRuntime.isRealTimeReplEnabled() && hour == 0 && min == 0)
      {
        min = 1;
      }
      // A minute value of 59 with a non-zero hour is taken as a full day, so 1:59 gives 24 hours,
      // or 86,400,000 ms.
      if (hour != 0 && min == 59)
      {
        min = 0;
        hour = 24;
      }

      this._interval = (hour * 60 + min) * 60000;

    }
  }

  public long getNextExecTime() throws ParseException
  {
    return getNextExecTime(System.currentTimeMillis());
  }

  public long getNextExecTime(long currTime) throws ParseException
  {

    long actualInterval = _interval;
    if (isRepeat())
    {
      // With a zero interval, the given time is returned if it is allowed; otherwise the search
      // steps one minute at a time.
      if (_interval == 0) // actualInterval is now in milli-seconds!
      {
        // just check to see if job can run right this very
        // second!!! EXIT if yes!
        if (this.isValid(currTime)) return currTime;

        // OFFSET! so that now Next Exec will be on 1st minute
        actualInterval = 60000;

      }

      long cumul = this._job_start_ms;
      int i = 0;

      // closest Interval increment to current time
      if (cumul < currTime)
      {
        // Jumps to one interval short of the last boundary before the given time. With an 08:00
        // start, a 2 hour interval and 13:30 now, the multiplier 2 drops to 1, so the search
        // starts at 10:00 and returns 14:00 if isValid allows it.
        int closestIntervalMultiplier = (int) ((currTime - cumul) / actualInterval);

        if (closestIntervalMultiplier > 0)
          closestIntervalMultiplier--;
        cumul = this._job_start_ms + (actualInterval * closestIntervalMultiplier);
      }

      // the iteration count is bounded so the search cannot loop forever
      while ((cumul < currTime || !this.isValid(cumul)) && i++ <= 1000000 / 4)
      {
        // The loop stops after 250,001 passes and then returns the last candidate, whether or not
        // it was allowed.
        cumul += actualInterval;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cumul);
      }

      return cumul;
    }

    return getNextCheckTime(currTime);
  }

  private boolean isValid(long nextReplTime)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(nextReplTime);

    // current day of week (Sunday=1, Monday=2, Tuesday=3, Wednesday=4, Thursday=5, Friday=6, Saturday=7)
    int currDay = calendar.get(Calendar.DAY_OF_WEEK);

    int[] days = this._daily_schedule.getDayNum();
    boolean dayFound = false;
    if (days.length > 0)
    {
      for (int i = 0; i < days.length; i++ )
      {
        if (currDay == Utils.getCalendarDay(days[i]))
        {
          dayFound = true;
          break;
        }
      }

      if (!dayFound)
      {
        return false;
      }
    }

    if (this._daily_schedule.getPauseEnabled().equals("Y"))
    {
      DateHolder dateHolderExceptBegin = new DateHolder(this._daily_schedule.getPauseStart());
      DateHolder dateHolderExceptEnd = null;
      // Extract hour and minute of the begin of pause duration
      Calendar calExceptBegin = Calendar.getInstance();
      calExceptBegin.setTimeInMillis(nextReplTime);
      Calendar calExceptEnd = null;
      // The pause start is placed on the candidate's date using the 12-hour HOUR field with AM_PM,
      // and it keeps the candidate's seconds.
      calExceptBegin.set(Calendar.HOUR, Integer.parseInt(dateHolderExceptBegin.getHour()));
      calExceptBegin.set(Calendar.MINUTE, Integer.parseInt(dateHolderExceptBegin.getMinute()));
      calExceptBegin.set(Calendar.AM_PM, (dateHolderExceptBegin.getAMPM().equalsIgnoreCase("AM") ? Calendar.AM : Calendar.PM));

      // Pause given by start and end time
      if (this._daily_schedule.getPauseDuration().equalsIgnoreCase("0"))
      {
        // Extract hour and minute of the end of pause duration

        dateHolderExceptEnd = new DateHolder(this._daily_schedule.getPauseEnd());
        // With a duration of "0", the pause end is an end time on the candidate's date; otherwise
        // the end is the start plus the duration.
        calExceptEnd = Calendar.getInstance();
        calExceptEnd.setTimeInMillis(nextReplTime);

        calExceptEnd.set(Calendar.HOUR, Integer.parseInt(dateHolderExceptEnd.getHour()));
        calExceptEnd.set(Calendar.MINUTE, Integer.parseInt(dateHolderExceptEnd.getMinute()));
        calExceptEnd.set(Calendar.AM_PM, (dateHolderExceptEnd.getAMPM().equalsIgnoreCase("AM") ? Calendar.AM : Calendar.PM));
      }
      // Pause given by start time and duration
      else
      {
        DateHolder dateHolderDuration = new DateHolder(this._daily_schedule.getPauseDuration());

        calExceptEnd = (Calendar) calExceptBegin.clone();
        calExceptEnd.add(Calendar.HOUR, Integer.parseInt(dateHolderDuration.getHourInDay()));
        calExceptEnd.add(Calendar.MINUTE, Integer.parseInt(dateHolderDuration.getMinute()));

        // Special processing for the cases when next repl time crosses the day boundaries.
        if (!(calExceptBegin.get(Calendar.DAY_OF_MONTH) == calExceptEnd.get(Calendar.DAY_OF_MONTH)))
        {
          // When the pause runs past midnight and the candidate falls in the morning, both ends
          // move back a day. A 10:00 PM pause of 4 hours then covers 01:00 AM from the previous
          // evening.
          if (calendar.get(Calendar.AM_PM) == Calendar.AM)
          {
            // Last portion of the pause belongs to the previous day
            calExceptBegin.add(Calendar.DAY_OF_MONTH, -1);
            calExceptEnd.add(Calendar.DAY_OF_MONTH, -1);
          }
        }
      }

      // Both ends are exclusive, so a candidate exactly at the pause start or end is allowed.
      if (calendar.after(calExceptBegin) && calendar.before(calExceptEnd)) return false;
      log.debug("Next time job will run: " + calendar.getTime().toString());
      log.debug("Job pause start: " + calExceptBegin.getTime().toString());
      log.debug("Job pause end: " + calExceptEnd.getTime().toString());
    }
    return true;
  }

}
