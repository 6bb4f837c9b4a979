package com.solvora.util;

import com.solvora.SolvoraApplication;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines, each with its time, to <filesDir>/logs/solvora.log. Called from every thread;
 * never throws, and does nothing before the application context is set.
 */
public class FileLogger {

	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static synchronized void write(String line, boolean append) {
		if (SolvoraApplication.context == null)
			return;
		try {
			File dir = new File(SolvoraApplication.context.getFilesDir(), "logs");
			dir.mkdirs();
			FileWriter writer = new FileWriter(new File(dir, "solvora.log"), append);
			try {
				writer.write(TIME_FORMAT.format(new Date()) + " " + line + "\n");
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			// Logging must never break the caller.
		}
	}
}
