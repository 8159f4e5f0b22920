/*
 * Runs shell command lines in the background and reports the outcome to a CmdEvents listener on
 * the UI thread. The caller sets the commands, mode, verbosity and result flag before executing
 * the task. Mode 1 runs each line in its own superuser process through suCmdStr, whose output is
 * drained by StreamGobbler threads. Any other mode sends all lines to one sh process through
 * ExecuteProcess, whose output is drained by StreamLogger threads. doInBackground writes the
 * shared fields success and cmdresult, and onPostExecute reads them, because the String result is
 * always null.
 */
package com.raldalia.IPtv;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class cmdRunner extends AsyncTask<String, String,String>  {
	/**
	 * Program that suCmdStr launches for each line; only the private setSu changes it.
	 */
	private String superUser = "su";
	private String[] cmdLines;
	private boolean success = false;
	/**
	 * When above 0, the full command and every output line are logged; otherwise only a generic
	 * "running command" message is logged.
	 */
	private int verbosity = 0; 
	/**
	 * When true, suCmdStr collects the standard output of the su process into cmdresult.
	 */
	private boolean demandresult = false;
	/**
	 * 1 selects one su process per line; any other value selects a single sh process for all
	 * lines.
	 */
	private int cmdmode = 1;
	/**
	 * Written only by suCmdStr, so in mode 1 it holds the output of the last line run, and in sh
	 * mode it stays null.
	 */
	private String cmdresult;
	

	/**
	 * Reads its stream until end of stream, so the thread ends only after the process closes that
	 * pipe.
	 */
	class StreamGobbler extends Thread{
	    InputStream is;
	    String type;
	    int verb = 0;
	    StringBuffer echo = null;
	    
		StreamGobbler(InputStream is,String type,int v) {
	        this.is=is;
	        this.type=type;
	        this.verb = v;
	    }
		public void setoutput(StringBuffer b) {
			this.echo = b;
		}
	    public void run() {
	        try {
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            String line = null;
	            while ( (line = br.readLine()) != null)
	            {
	                if (verb > 0 ) Log.i("IPtv",type + " > " + line);
	                // Lines are appended without their line breaks, so output "a\nb" is collected
	                // as "ab".
	                if (echo != null) echo.append(line);
	            }
	        } catch (IOException ioe) {
	            ioe.printStackTrace();  
	        }
	    }
	}

	/**
	 * Unlike StreamGobbler, stops when terminate() is called rather than at end of stream; reading
	 * only when ready() keeps the loop from blocking, so it can see the flag change.
	 */
	class StreamLogger extends Thread{
		/**
		 * Volatile so that the write made by terminate() on another thread is seen by the polling
		 * loop.
		 */
		private volatile boolean running = true;
	    int verb = 0;
	    StringBuffer echo = null;
	    InputStream is;
	    String type;
	    
		StreamLogger(InputStream is,String type,int v) {
	        this.is=is;
	        this.type=type;
	        this.verb = v;
	    }
		public void terminate() {
			running = false;
		}
	    public void run() {
	        try {
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            // poll the stream until terminate() is called
	            while (running) {
	            	if (br.ready()) {
	            		String line = br.readLine();
	            		if (line != null) {
	            			if (verb > 0 ) Log.i("IPtv",type + " > " + line);
	            			if (echo != null) echo.append(line);
	            		}
	            	}
	            }
	        } catch (IOException ioe) {
	            ioe.printStackTrace();  
	        }
	    }
	}
	
	 
	public void demandResult(boolean demand) {
		demandresult = demand;
	}
	public void setVerbosity(int level) {
		verbosity = level;
	}
	public void setCmdmode(int mode) {
		cmdmode = mode;
	}
	public void setCommands(String[] lines) {
		cmdLines = lines;
	}
	private void setSu(String su) {
		this.superUser = su;
	}

	
	/**
	 * Returns true only when the su process exits with 0; any exception is printed and leaves the
	 * result false.
	 */
	private boolean suCmdStr(String cmd) {
		boolean r = false;
		if (verbosity > 0 ) Log.i("IPtv","trying command : "+cmd);
	        	else Log.i("IPtv","running command ... ");
			
			try {
				// Passing env replaces the whole environment of the child, so PATH limits where
				// the su shell looks for commands.
				String[] env = {"PATH=/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin", 
						"ANDROID_ROOT=/system", 
						"ANDROID_DATA=/data"};
				File wd = new File(Environment.getExternalStorageDirectory().getPath());
				Process p = Runtime.getRuntime().exec(superUser, env, wd);
				DataOutputStream os = new DataOutputStream(p.getOutputStream());
				os.writeBytes(cmd + "\n");
				// The trailing exit makes the shell end after the one command, so waitFor can
				// return.
				os.writeBytes("exit\n");
				os.flush();

				//Play an error gobbler
	            StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(),
	                    "ERROR",this.verbosity);
	  
	            // Play an output gobbler
	            StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(),
	                    "OUTPUT",this.verbosity);
				// echo stays null unless a result is demanded, and then the output gobbler only
				// logs.
				StringBuffer echo = null;
				
				if (this.demandresult) {
					echo = new StringBuffer();
					outputGobbler.setoutput(echo);
				}
				
	            // Both readers start before waitFor so the pipes are drained while the process
	            // runs; a full pipe could otherwise stall the child.
	            errorGobbler.start();
	            outputGobbler.start();
				// waitFor returns when the process exits; join waits until its output is read.
				int exit = p.waitFor();
				outputGobbler.join();
				errorGobbler.join();
				p.destroy(); // closes its pipes
				// Exit status 0 maps to true, and any other status, such as 1 from a failing
				// command, maps to false.
				if (exit == 0) r = true; else r = false;
				
	            // Reset before every run so that a run without a demanded result yields "" rather
	            // than earlier output.
	            cmdresult = "";
				// The reader thread has finished here, so the output is complete.
				if (outputGobbler.getState()==Thread.State.TERMINATED) {
					Log.i("IPtv","gobler state = TERMINATED");
					if (this.demandresult  && (echo != null)) {
						cmdresult = echo.toString(); 
					} 
				} else {
					Log.d("IPtv","gobler state = " + outputGobbler.getState());
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	       return r;
	}


	 /**
     * Launch a process
     * @param commands lines fed to sh
     * @return exit code
     */
    private int ExecuteProcess(String[] commands) {
        // Null or empty input returns 0 without starting a shell; after that the result starts at
        // -1 and stays at -1 if the shell cannot start or the wait is interrupted.
        int code = 0;
        if (commands == null || commands.length == 0) {
            // nothing to do
            return code;
        }
        code = -1;

        try {
        	ProcessBuilder pb = new ProcessBuilder();
        	pb.command("sh");
        	pb.directory(new File(Environment.getExternalStorageDirectory().getPath()));
        	// Merging stderr into stdout means all output reaches outLogger with prefix "O", and
        	// the error stream yields nothing.
        	pb.redirectErrorStream(true);
        	Process process = pb.start();

            // set up the loggers
        	StreamLogger errLogger = new StreamLogger(process.getErrorStream(), "E", verbosity);
            StreamLogger outLogger = new StreamLogger(process.getInputStream(), "O", verbosity);

            try {
                DataOutputStream os = new DataOutputStream(process.getOutputStream());
                outLogger.start();
                errLogger.start();

                for (int i = 0; i < commands.length; i++) {
                    // Null entries are skipped, and each line ends with a newline so sh runs the
                    // lines in order.
                    if (commands[i] != null) {
                        Log.i("IPtv",">" + commands[i]);
                        os.writeBytes(commands[i] + "\n");
                    }
                }
                os.writeBytes("exit\n");
                os.flush();
            } finally {
                // Runs even if writing failed, and stops both loggers only after the shell exits.
                // With a bare exit, the code is the status of the last command, so lines "false"
                // then "true" give 0.
                code = process.waitFor();
                errLogger.terminate();
                outLogger.terminate();
                if (code != 0) {
                    Log.e("IPtv","code:" + code);
                }
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return code;
    }
	@Override
	protected String doInBackground(String... params) {
		// Preset to true, so mode 1 with an empty array reports success.
		success = true;
		// Mode 1 runs each line in its own su process and stops at the first failure; any other
		// mode feeds all lines to one sh and succeeds when it exits with 0.
		if (this.cmdmode ==1 ) {
			for(int i = 0;i < cmdLines.length;i++) {
				if (!suCmdStr(cmdLines[i])) {
					success = false;
					Log.e("IPtv","cmd fail at line " + i);
					// Lines after the failing one are not run.
					return null;
				}	
			}
			return null;
		}

		// Both -1 and a nonzero exit status count as failure; an empty array returns 0 and so
		// counts as success.
		success = ExecuteProcess(cmdLines) == 0;

		return null;
	}
	
	  public interface CmdEvents {
	        void onCommandSuccess(String res);
	        void onCommandFail(String res);
	    }
	  
	  /**
	   * Public listener; when it is null, the outcome is only logged.
	   */
	  public CmdEvents events;
	  
	/**
	 * Runs on the UI thread after doInBackground and reports through the fields, ignoring the null
	 * result.
	 */
	@Override
	protected void onPostExecute(String result) {
		Log.i("IPtv","Exec end.");
		if (this.events != null) {
			if (this.success) {
				events.onCommandSuccess(this.cmdresult);
			} else {
				events.onCommandFail(this.cmdresult);
			}
			
		}
	}
	

}
