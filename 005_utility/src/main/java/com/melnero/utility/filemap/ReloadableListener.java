/*
 * Daemon thread that polls a file's modification time every sleepSeconds and asks the target to
 * reload whenever it differs from the time last recorded. Because it is a daemon, it does not keep
 * the JVM alive.
 */
package com.melnero.utility.filemap;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReloadableListener extends Thread{
	protected static final Log log = LogFactory.getLog(ReloadableListener.class);
	
	private final ReloadableFile target;
	private final File srcFile;
	/**
	 * Moved forward only after a successful reload, so a failed reload is retried on every poll
	 * until one works.
	 */
	private long lastModified;
	private int sleepSeconds=60;
	
	public ReloadableListener(ReloadableFile aReloadable){
		this.target=aReloadable;
		this.srcFile=aReloadable.getFile();
		this.lastModified=srcFile.lastModified();
		this.setDaemon(true);
	}
	
	/**
	 * Read on each loop pass, so a new value takes effect at the next sleep.
	 */
	public void setSleepSeconds(int aSleepSeconds){
		sleepSeconds=aSleepSeconds;
	}
	
	public void run(){
		log.debug("ReloadableListener run()");
		try{
			while(true){
				long mod=srcFile.lastModified();
				// A deleted file reports 0 here, which differs from the recorded time. The exists
				// check below then logs it and waits instead of reloading.
				if(mod!=lastModified){
					if(srcFile.exists() && srcFile.canRead()){
						if(target.reload()){
							lastModified=srcFile.lastModified();
						}
					}else{
						log.info("src file changed but is not yet readable: "+srcFile.getAbsolutePath());
					}
				}
				sleep(sleepSeconds*1000);
			}
		}catch(InterruptedException ex){
			// Restores the interrupt flag and ends the thread; this loop has no other way to stop.
			Thread.currentThread().interrupt();
			log.warn("ReloadableListener interrupted",ex);
		}
	}

}
