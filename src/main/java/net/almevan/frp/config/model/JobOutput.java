/*
 * Turns a job's daily schedule into readable summary text. The constructor caches the job's daily
 * schedule, so the job must be non-null. The getters then read its string fields through
 * DateHolder. getStatusString picks a sentence by run frequency; for repeating runs it joins the
 * start date, days, start time, interval and pause text. toTwoCharacterTime zero-pads the numeric
 * parts.
 */
package net.almevan.frp.config.model;

import net.almevan.util.DateHolder;

public class JobOutput {

	private Job job = null;

	private JobDailySchedule dailySchedule = null;

	/**
	 * Index i holds the label for day number i + 1, so day numbers 1 to 7 map to M through Su.
	 */
	private static String[] dayMappings = { "M", "Tu", "W", "Th", "F", "Sa", "Su" };

	public JobOutput(final Job job) {
		this.job = job;
		dailySchedule = job.getJobDailySchedule();
	}

	public String getExcept() {

		String relation = "";
		String exceptString = "";
		// Only "N", in any case, turns the pause text off; any other value builds it.
		if (dailySchedule.getPauseEnabled().equalsIgnoreCase("N")) {
			return "";
		}
		final DateHolder dateHolderExceptStart = new DateHolder(dailySchedule.getPauseStart());

		exceptString = " Except " + toTwoCharacterTime(dateHolderExceptStart.getHour()) + ":"
		    + toTwoCharacterTime(dateHolderExceptStart.getMinute()) + " " + dateHolderExceptStart.getAMPM();

		DateHolder dateHolderExceptEnd = null;
		// A duration of "0" means the pause ends at a clock time, shown with "to"; otherwise the
		// duration is shown as hours and minutes with "for".
		if (dailySchedule.getPauseDuration().equals("0")) {
			dateHolderExceptEnd = new DateHolder(dailySchedule.getPauseEnd());

			exceptString += " to " + toTwoCharacterTime(dateHolderExceptEnd.getHour()) + ":"
			    + toTwoCharacterTime(dateHolderExceptEnd.getMinute()) + " " + dateHolderExceptEnd.getAMPM();
		} else {
			dateHolderExceptEnd = new DateHolder(dailySchedule.getPauseDuration());

			exceptString += " for " + toTwoCharacterTime(dateHolderExceptEnd.getHourInDay()) + "h:"
			    + toTwoCharacterTime(dateHolderExceptEnd.getMinute()) + "m";
		}

		// A start and end on the same hour, minute and AM/PM make an empty window, so no pause
		// text is shown.
		if (dailySchedule.getPauseDuration().equals("0")
		    && dateHolderExceptStart.getHour().equalsIgnoreCase(dateHolderExceptEnd.getHour())
		    && dateHolderExceptStart.getMinute().equalsIgnoreCase(dateHolderExceptEnd.getMinute())
		    && dateHolderExceptStart.getAMPM().equalsIgnoreCase(dateHolderExceptEnd.getAMPM())) {
			return "";
		}

		return exceptString;
	}

	/**
	 * Values below 10 get a leading zero, so "5" becomes "05". Null and non-numeric text such as
	 * "PM" come back unchanged.
	 */
	private String toTwoCharacterTime(final String time) {
		if (time == null) {
			return time;
		}

		try {
			final int value = Integer.parseInt(time);

			if (value >= 10) {
				return time;
			} else {
				return "0" + time;
			}
		} catch (final Exception ex) {
			return time;
		}
	}

	public String getInterval() {

		final DateHolder dateHolderInterval = new DateHolder(dailySchedule.getInterval());
		String interval = dateHolderInterval.getHourInDay();
		String unit = " HR";
		// Zero hours switches the unit to minutes, so a 30-minute interval reads "30 MIN" and a
		// 2-hour one reads "2 HR".
		if (interval.equalsIgnoreCase("0")) {
			unit = " MIN";
			interval = dateHolderInterval.getMinute();
		} else {
			// a minute value of 59 is shown as a 24 hour interval
			final String min_t = dateHolderInterval.getMinute();
			if ("59".equals(min_t)) {
				interval = "24";
			}
		}

		interval += unit;
		return interval;

	}

	private boolean hasDay(final int da[], final int entry) {
		for (int index = 0; index < da.length; index++) {
			if (da[index] == entry) {
				return true;
			}
		}
		return false;
	}

	public String getDays() {
		// Collect the names of the scheduled days
		try {
			String daysStr = "Every ";
			final int days[] = dailySchedule.getDayNum();
			// A list of seven entries goes straight to "Every DAY" without checking which days are
			// in it.
			if (days.length == 7) {
				return "Every DAY";
			}

			// Days 1 to 5 present, with 6 and 7 absent, read as weekdays.
			if (hasDay(days, 1) && hasDay(days, 2) && hasDay(days, 3) && hasDay(days, 4) && hasDay(days, 5) && !hasDay(days, 6)
			    && !hasDay(days, 7)) {
				return "Every WEEKDAY";
			}

			boolean moreThanOne = false;

			// Day numbers are tested 1 to 7 in order, so the output is in week order whatever the
			// list order is; {5, 1} gives "Every M, F".
			for (int i = 0; i < 7; i++) {
				if (hasDay(days, i + 1)) {
					if (moreThanOne) {
						daysStr += ", ";
					}
					moreThanOne = true;
					daysStr += dayMappings[i];
				}
			}

			return daysStr;
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		return "";
	}

	public String getStartTime() {
		String time = "";
		String hour = "";
		// Get the start time from our Dateholder object
		final DateHolder dateHolderRepStart = new DateHolder(dailySchedule.getRepStart());
		hour = dateHolderRepStart.getHour();
		// Hour "0" is shown as "12" on the 12-hour clock.
		if (hour.equals("0")) {
			hour = "12";
		} else {
			hour = dateHolderRepStart.getHour();
		}
		time = hour + ":" + toTwoCharacterTime(dateHolderRepStart.getMinute()) + " "
		    + toTwoCharacterTime(dateHolderRepStart.getAMPM());
		return (time);
	}

	public String getStartDate() {
		String date = "";
		// Create a date holder object to get the date parts from the start date
		final DateHolder dateHolderRepStart = new DateHolder(dailySchedule.getRepStart());
		// Add the month (always need to increment before display as it starts with 0 for
		// January)

		date = String.valueOf(Integer.parseInt(dateHolderRepStart.getMonth()) + 1);
		// Add the day
		date += "/" + dateHolderRepStart.getDay();
		// Add the year
		date += "/" + dateHolderRepStart.getYear();
		return (date);
	}

	public String getStatusString() {
		String statusString = "";
		String freq = "";

		// Construct the status string depending on the run frequency

		freq = dailySchedule.getRunFrequency();
		// A frequency matching none of these three values leaves the status as an empty string.
		if (freq.equals("REPEAT")) {
			statusString = "Runs on " + getStartDate() + " " + getDays() + " at " + getStartTime() + " repeating every "
			    + getInterval() + " " + getExcept();
		} else if (freq.equals("IMMED")) {
			statusString = "Once on now";
		} else if (freq.equals("ONCE")) {
			statusString = " Runs on " + getStartDate() + " at " + getStartTime();
		}
		return statusString;
	}
}
