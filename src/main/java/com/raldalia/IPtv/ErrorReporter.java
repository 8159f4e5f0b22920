/*
 * An Activity with no layout that takes the ApplicationErrorReport from the intent's
 * EXTRA_BUG_REPORT and dumps it as text under a header line. It writes that text to
 * IPtvErrorReport.txt in a folder under external storage.
 */
package com.raldalia.IPtv;

import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.StringBuilderPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class ErrorReporter extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("IPtv", "Error caught!!!" );
		Intent inte = getIntent();
		ApplicationErrorReport aer = inte.getParcelableExtra(Intent.EXTRA_BUG_REPORT);
		StringBuilder errorrep = new StringBuilder("Error Report conducted by IPtv\n\n");
		// The intent must carry the report. dump appends its fields to the builder with an empty
		// line prefix.
		aer.dump( new StringBuilderPrinter(errorrep), "");
         try{
               String baseDir  = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/com.raldalia.IPtv";
               File localpath = new File(baseDir);
               // mkdirs also creates any missing parent folders.
               if (!localpath.exists()) localpath.mkdirs();
              String path = baseDir+"/IPtvErrorReport.txt";
              File localfile = new File(path);
              if(!localfile.exists()) localfile.createNewFile();
              
          	// Opening the stream without append truncates the file, so each report replaces the
          	// previous one, and any I/O failure is only printed.
          	FileOutputStream outputStream = new FileOutputStream(path);
        	OutputStreamWriter outWriter = new OutputStreamWriter( outputStream );
        	outWriter.write(errorrep.toString());
        	outWriter.close();
         } catch (Exception e) { e.printStackTrace(); }
        
	}

}
