/*
 * Turns millisecond values into clock text and converts between positions and whole-number
 * percentages.
 */
package com.talvoria.pop_service;

public class TimeFormatter {
	public String formatDuration(long duration) {

		String time = "";
		// For example, 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, so the text is
		// "1:2:05". Minutes are not zero-padded, and the hour part appears only when it is
		// nonzero.
		int hourInt = (int) (duration / 3600000);
		int minInt = (int) (duration % 3600000) / 60000;
		int secInt = (int) (duration % 60000) / 1000;

		if (hourInt > 0) {
			time += hourInt + ":";
		}

		time += minInt + ":";
		time += secInt < 10 ? "0" + secInt : secInt + "";

		return time;
	}

	public int percentOf(long progress, long total) {
		Double percent = 0.0;
		// Both values are cut to whole seconds first: 45,500 of 120,000 gives 45/120*100 = 37.5,
		// returned as 37.
		int p = (int) (progress / 1000);
		int t = (int) (total / 1000);
		percent = Double.valueOf(p) / Double.valueOf(t) * 100;
		return percent.intValue();
	}

	public int scaleValue(int progress, int total) {
		// Works the other way from percentOf: 50 of 125,400 ms gives 0.5 * 125 = 62.5, cut to 62,
		// so 62000 is returned.
		double val = (double) progress / 100;
		// whole seconds only
		double p = total / 1000;
		return (int) (val * p) * 1000;
	}
}
