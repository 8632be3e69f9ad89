/*
 * A simulated clock that keeps time as degrees, at 360 degrees per day counted from a fixed start
 * date in the Asia/Bangkok zone. A Timer runs TickTask repeatedly; each run advances or rewinds
 * the degrees while ticking is on, then notifies the Observable's observers. setDate and setTime
 * turn calendar values into degrees, and getDate turns degrees back into a Date. Observers are
 * called on whichever thread makes the change, which includes the Timer thread during ticks.
 */
package com.evbetix.yinyangapp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class Clock extends Observable
{
	static Logger logger = Logger.getLogger(Clock.class.getName());

	public static final double SOLAR_NOON_CORRECTION_DEGREES = 165.8;
	Timer timer;
	private TimeZone tzclock = TimeZone.getTimeZone("Asia/Bangkok");
	double degrees = 0;
	/**
	 * Read each time a task is scheduled, so a new value from setRate applies from the next tick.
	 */
	int INTERVAL_MS = 10;
	long start = System.currentTimeMillis();
	boolean ticking = false;
	private Date startDate;

	boolean forwards = true;

	private DateFormat df = DateFormat.getDateTimeInstance();

	public boolean isTicking() {
		return ticking;
	}

	public boolean isForwards() {
		return forwards;
	}

	public void setForwards(boolean forwards) {
		this.forwards = forwards;
	}

	public void setTicking(boolean ticking) {
		this.ticking = ticking;
	}
	public class TickTask extends TimerTask
	{
		@Override
		public void run() {
			tick();
			// Each run schedules a fresh one-shot task instead of a fixed-rate repeat, so the
			// interval is counted from the end of each tick.
			timer.schedule(new TickTask(), INTERVAL_MS);
		}
	}

	public synchronized void tick() 
	{
		if (ticking)
		{
			// At 0.05 degrees every 10 ms the clock moves about 5 degrees a second, so a
			// 360-degree day passes in about 72 seconds.
			degrees += (forwards? 1.0: -1.0) * 0.05;

			this.setChanged();
			this.notifyObservers();
		}
	}

	public Clock()
	{
		try {
			SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sdf.setTimeZone(tzclock);
			startDate = sdf.parse("2015-12-20 00:00");
		} catch (ParseException e) {
			logger.warning(e.getMessage());
		}

		timer = new Timer();
		timer.schedule(new TickTask(), INTERVAL_MS);
	}
	public void setRate(int rate)
	{
		INTERVAL_MS = rate;
	}

	/**
	 * Adds the correction to the raw degrees; getDate subtracts it again, so date conversion works
	 * on the raw value.
	 */
	public double getDegrees()
	{
		return degrees + SOLAR_NOON_CORRECTION_DEGREES;
	}
	public synchronized void setDegrees(double degrees) {
		this.degrees = degrees;
	}
	public void setDate(int year, int month, int day) {

		Calendar cal = Calendar.getInstance();
		// Starting from epoch zero clears seconds and milliseconds; MONTH is zero-based, so 0
		// means January. The fields are set in the default time zone.
		cal.setTime(new Date(0));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		Date d = cal.getTime();

		long diffms = d.getTime() - startDate.getTime(); 

		double msperday = 86400000.0; // ms
		// For example, a date two days after startDate gives 720 degrees, the start of that day.
		double degree = 360.0 * diffms / msperday;
		setDegrees(degree);

		setChanged();
		notifyObservers();
	}

	public void setTime(int hourslocal, int minslocal) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			// Parsed in the default time zone on the clock's current local day, then formatted in
			// tzclock, which converts the local time into the clock's zone.
			Date date = sdf.parse(new SimpleDateFormat("yyyy-MM-dd ").format(getDate()) + hourslocal + ":" + minslocal);
			SimpleDateFormat sdfhours = new SimpleDateFormat("HH");
			SimpleDateFormat sdfmins = new SimpleDateFormat("mm");
			sdfhours.setTimeZone(tzclock);
			sdfmins.setTimeZone(tzclock);

			int hours = Integer.parseInt(sdfhours.format(date));
			int mins = Integer.parseInt(sdfmins.format(date));

			// Takes the whole-day count in tzclock at that local time. The local day comes from the
			// current degrees, so the date must be set before the time.
			long diffms = date.getTime() - startDate.getTime(); 

			int msperday = 86400000;

			// Each whole day gives 360 degrees, each hour 15 and each minute 0.25; for example
			// 6:30 on the start day gives 90 + 7.5 = 97.5.
			double d = 360 * (int)Math.floor((double)diffms/(double)msperday) + (hours * 360/24) + (mins/4.0);
			setDegrees(d);

			setChanged();
			notifyObservers();

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public Date getDate() {
		long start = startDate.getTime();

		// Removes the correction, then 240 seconds per degree: raw 360 gives start plus 86400
		// seconds.
		double numseconds = (this.getDegrees() - SOLAR_NOON_CORRECTION_DEGREES) * 24*60*60/360;

		long now = (long)Math.floor(start + numseconds*1000.0);

		return new Date(now);
	}

	public void setDate(Date date) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Observers are notified twice, first with the time at midnight of the day and then with
		// the full time.
		setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

	}


}
