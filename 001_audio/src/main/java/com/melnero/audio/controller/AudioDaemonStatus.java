package com.melnero.audio.controller;

public class AudioDaemonStatus {

	private boolean running;

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
