package com.evbetix.yinyangapp.structure;

import android.util.Log;

import com.evbetix.yinyangapp.utils.PointPolar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the tall structures CSV on a Timer thread, as CitiesCache reads the cities. Columns:
 * name, height m, height ft, year built, category, city, country, latitude, longitude, remarks.
 */
public class StructureCache {

	static final String LOG_STR = "StructureCache";

	private Object sync = new Object();
	private Timer timer = new Timer();
	private ArrayList<Structure> structureList = new ArrayList<Structure>();

	public StructureCache(final InputStream is) {

		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				// The only task, so the timer's thread ends after it
				timer.cancel();
				ArrayList<Structure> newlist = new ArrayList<Structure>();

				try (is) {

					BufferedReader in = new BufferedReader(new InputStreamReader(is));

					// Column headers
					in.readLine();

					String x = in.readLine();
					while (x != null) {

						try {
							// -1 keeps empty trailing fields, such as a missing remark.
							String[] fields = x.split(",", -1);
							PointPolar location = new PointPolar(Double.parseDouble(fields[8]), Double.parseDouble(fields[7]));
							newlist.add(new Structure(fields[0], fields[1], fields[2], fields[3], fields[4],
									fields[5], fields[6], location, fields[9]));
						} catch (Exception ex) {
							Log.d(LOG_STR, "Parse error: " + x + ": " + ex.getMessage());
						}

						x = in.readLine();
					}

					in.close();
					is.close();

					synchronized (sync) {
						structureList = newlist;
					}

					Log.d(LOG_STR, "Loaded " + newlist.size() + " structures");

				} catch (Exception ex) {

					Log.d(LOG_STR, "Failed to load structures: " + ex.getMessage());
				}
			}

		}, 10);
	}

	/**
	 * Empty until the file has been read.
	 */
	public ArrayList<Structure> getStructureList() {

		synchronized (sync) {
			return structureList;
		}
	}
}
