package com.solvora.util;

import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records mic audio as AMR-NB in 3GP, capped at 30 seconds. One instance records once: stop
 * releases the recorder, and the field is final.
 */
public class AudioRecorder {
	final MediaRecorder recorder = new MediaRecorder();
	public final String path;
	public boolean isRecording = false;
	
	public interface RecorderStatusListener{
		
		void onDurationReached();
	}
	
	RecorderStatusListener durationListener = null; 

	/**
	 * Creates a new audio recording at the given path (relative to root of SD
	 * card).
	 */
	public AudioRecorder(String path, RecorderStatusListener durationListener) {
		this.path = sanitizePath(path);
		this.durationListener = durationListener; 
	}

	/**
	 * Adds a leading slash, and adds ".3gp" only if no dot appears anywhere. For example,
	 * "voice/msg" becomes "<storage root>/voice/msg.3gp", while "a.b/msg" gets no extension.
	 */
	private String sanitizePath(String path) {

		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.contains(".")) {
			path += ".3gp";
		}

		return Environment.getExternalStorageDirectory().getAbsolutePath()  + path;
	}

	/** Starts a new recording. */
	public synchronized void start() throws IOException {
		String state = android.os.Environment.getExternalStorageState();
		if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			throw new IOException(
					"SD Card is not mounted.  It is " + state + ".");
		}

		// make sure the directory we plan to store the recording in exists
		Log.d("AudioRecoder", path);
		File directory = new File(path).getParentFile();
		Log.d("AudioRecoder", directory.getAbsolutePath());
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}

		// MediaRecorder needs the source, then the format, then the encoder and output file, all
		// before prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		// 30000 ms. Reaching it triggers MAX_DURATION_REACHED in the info callback below.
		recorder.setMaxDuration(30000);
		
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			
			@Override
			public void onInfo(MediaRecorder rec, int what, int extra) {
				Log.i("AudioRecorder", "Recorder State::" + what);
				
				if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
					
					if(durationListener!=null){
						durationListener.onDurationReached();
					}
					
				}
				
			}
		});
		recorder.prepare();
		recorder.start();
		isRecording = true;
	}

	/**
	 * Stops a recording that has been previously started and releases the recorder. When the stop
	 * fails (no valid audio yet) the unusable file is deleted.
	 */
	public void stop(){
		try{
			if(isRecording){
				recorder.stop();
			}
			
		}catch(Exception e){
			Log.e("MainActivity", "Failed to stop recorder!!!");
			new File(path).delete();
		}finally{
			isRecording = false;
			recorder.release();
		}
		
	}
}
