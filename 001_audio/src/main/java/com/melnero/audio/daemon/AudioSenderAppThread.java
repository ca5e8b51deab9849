/*
 * Runs an AudioSenderApp on a daemon thread and waits there until the sender reports it has
 * stopped, while other threads ask it to stop or mute. run() hands the writers to the app's run();
 * only a return code of 0 leads to polling isSenderRunning() every 100 ms. The isRunning flag is
 * true only while run() executes, and pleaseStop() forwards to the app only when it is set.
 */
package com.melnero.audio.daemon;

import com.melnero.audio.stream.send.AudioSenderApp;
import com.melnero.audio.stream.send.AudioSenderCmdOpts;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class AudioSenderAppThread extends Thread {
	private static Logger Log = Logger.getLogger(AudioSenderAppThread.class);
	private AudioSenderCmdOpts cmdOpts;
	private AudioSenderApp senderApp;
	private AtomicBoolean isRunning;

	private PrintWriter out;
	private PrintWriter err;

	public AudioSenderAppThread(AudioSenderCmdOpts cmdOpts, PrintWriter out, PrintWriter err) {
		super();
		setDaemon(true);
		setName("AudioSender-"+super.getName());
		this.cmdOpts = cmdOpts;
		this.out=out;
		this.err=err;
		this.senderApp = new AudioSenderApp(this.cmdOpts);
		this.isRunning=new AtomicBoolean(false);
	}

	@Override
	public void run() {
	    Log.info("start run()");
	    isRunning.set(true);
	    try{
	        // A nonzero return code skips the polling loop, so the thread logs the code and ends
	        // at once.
	        int ret = this.senderApp.run(out, err);
	        if(ret==0){
	            Log.info("still running: "+ senderApp.isSenderRunning());
	            while (this.senderApp.isSenderRunning()) {
	                try {
	                    Thread.sleep(100);
	                } catch (InterruptedException e) {
	                    Log.warn("sleep interrupted in AudioSenderAppThread#run()");
	                    // An interrupt ends the wait without stopping the sender; the finally
	                    // block still clears isRunning.
	                    break;
	                }
	            } 
	            Log.info("run stopped: "+ !senderApp.isSenderRunning());
	        }else{
	            Log.warn("received erro code from run: "+ret);
	        }
	    } finally {
	        isRunning.set(false);
	    }
		
		Log.info("exited run()");
	}
	
	public boolean isRunning() {
        // False before start() has reached run() and after run() has returned, even though
        // senderApp exists from construction.
        return senderApp!=null && isRunning.get();
    }
	
	/** 
	 * gracefully terminates the sender  
	 */
	public void pleaseStop() {
        Log.info("please stop");
        // A stop request made before run() starts or after it returns is dropped, not passed to
        // the app.
        if(isRunning()) {
            Log.info("STOPping sender app");
            senderApp.pleaseStop();
        }
    }

	public boolean muteCtrl(boolean on) {
		if(senderApp==null) {
            Log.info("sender app is null");
			return false;
		}
		// Unlike pleaseStop, this forwards whether or not the thread is running.
		return senderApp.muteCtrl(on);
	}
	

    @Override
	public String toString() {
		return "AudioSenderAppThread [cmdOpts=" + cmdOpts + ", senderApp=" + senderApp + ", isRunning=" + isRunning
				+ "]";
	}

}
