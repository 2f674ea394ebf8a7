/*
 * Records microphone audio to AMR files in a fixed SD card folder, holding at most one active
 * recorder in a static field. startRecording stops any previous recorder before starting a new one
 * and returns the file path; stopRecording ends and releases it.
 */
package game;

import android.media.MediaRecorder;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import tools.DLog;

public class RecordUtils {
	
	
	private static Recording record = null;
	
	
	/**
	 * The file name is "YY" followed by the local time as yyyyMMdd_HHmmss, so two calls within the
	 * same second get the same name. The path is returned even when the recorder failed to
	 * prepare.
	 */
	public static String startRecording(){
		
		String prefix = "YY";
		
		File filepath = new File("/sdcard/Legend/Recording/");
		
		if(!filepath.exists()){
			
			filepath.mkdirs();
		}
		
		Calendar calend = Calendar.getInstance(Locale.CHINA);
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        String startime = DateFormat.format("yyyyMMdd_HHmmss",calend).toString();
        sb.append(startime);

        File file = new File("/sdcard/Legend/Recording/"+sb.toString()+".amr");
        
        // Stopping first releases the previous MediaRecorder before a new one takes the
        // microphone.
        stopRecording();
        record = new Recording(file);
        
        record.startRecording();
		
		return file.getAbsolutePath();
	}
	
	public static void stopRecording(){
		if(record != null){
			record.stopRecording();
			record = null;  
		}
	}
	
	

	public static class Recording {
	    private File mFile;
	    private MediaRecorder mRecorder;

	    public Recording(File file) {
	    	mFile = file;
		}
	    
	    public void startRecording() {
	        mRecorder = new MediaRecorder();
	        // MediaRecorder requires the source before the format, and the format before the file
	        // and encoder, all before prepare.
	        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
	        mRecorder.setOutputFile(mFile.getAbsolutePath());
	        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

	        try {
	        	if(!mFile.exists())
	        	{
	        		mFile.createNewFile();
	        	}
	        	mRecorder.prepare();
	            
	        } catch (IOException e) {
	        	DLog.e("RecordUtils", "prepare() failed");
	        	// Leaving mRecorder null makes a later stopRecording do nothing.
	        	mRecorder.release();
	        	mRecorder = null;
	        	return;
	        }

	        mRecorder.start();
	    }

	    public void stopRecording() {
	    	if(mRecorder != null)
	    	{
	    		try {
	    			mRecorder.stop();
	    		} catch (RuntimeException e) {
	    			// stop() throws when nothing was recorded yet; the recorder is released all the same.
	    			DLog.e("RecordUtils", "stop() failed");
	    		}
	        	mRecorder.release();
	        	mRecorder = null;
	    	}	        
	    }
	}

}
