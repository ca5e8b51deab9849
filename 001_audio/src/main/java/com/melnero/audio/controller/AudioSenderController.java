package com.melnero.audio.controller;

import com.melnero.audio.daemon.Application;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AudioSenderController {
	
	private static Logger Log = Logger.getLogger(AudioSenderController.class);

	@Autowired
	private ApplicationContext appContext;
	
	
	private static final String template = "Hello, %s!";
    private final AtomicLong counter = new AtomicLong();

    @RequestMapping("/greeting")
    public Greeting greeting(@RequestParam(value="name", defaultValue="World") String name) {
        return new Greeting(counter.incrementAndGet(),	String.format(template, name));
    }
    
    @RequestMapping("/exit")
    public Greeting exit() {
    	Application app = appContext.getBean(Application.class);
    	Log.info("app: " + app);
    	app.stopWSReceiver();
    	System.exit(SpringApplication.exit(appContext, new ExitCodeGenerator() {
			
			@Override
			public int getExitCode() {
				return 0;
			}
		}));    	
    	
		return new Greeting(0, String.format("exit"));
    }    
    
    @RequestMapping("/status")
    public AudioDaemonStatus status() {
    	Application app = appContext.getBean(Application.class);
    	Log.info("app: " + app);
    	AudioDaemonStatus status = new AudioDaemonStatus();
    	status.setRunning(app.isSenderRunning());
    	return status;
    }    
    
    @RequestMapping("/start")
    public AudioDaemonStatus start() {
    	Application app = appContext.getBean(Application.class);
    	Log.info("app: " + app);    	
    	app.startSender();
    	AudioDaemonStatus status = new AudioDaemonStatus();
    	status.setRunning(app.isSenderRunning());
    	return status;
    }    
 
    @RequestMapping("/stop")
    public AudioDaemonStatus stop() {
    	Application app = appContext.getBean(Application.class);
    	Log.info("app: " + app);
    	app.stopSender();
    	AudioDaemonStatus status = new AudioDaemonStatus();
    	status.setRunning(app.isSenderRunning());
    	return status;
    }    
}
