/*
 * Command line program that parses options, checks the output directory and port, then starts an
 * AudioDataReceiver on the chosen address and keeps the main thread asleep until it is
 * interrupted. main builds the app, calls run, flushes both writers and exits the JVM with run's
 * return code, so each failure path shows up as its own exit code. Options must be parsed and
 * checked before the receiver is created, because its address and directory come from them.
 */
package com.melnero.audio.stream.receive;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A small command line application to receive audio streams sent as UDP 
 * packets.
 */
public class AudioReceiverApp {
	private Options cliOpts;
	private HelpFormatter formatter;
	
	private int listenPort;
	
	private InetSocketAddress listenAddress;
	
	private AudioDataReceiver audioDataReceiver;

	private File directory;
	
	/**
	 * Registers the four options and sets the default port; run sets the port again anyway when -p
	 * is absent.
	 */
	private AudioReceiverApp() {
		cliOpts = new Options();
		cliOpts.addOption("d", "dir", true, "directory to store received audio data files (must exist)");
		cliOpts.addOption("l", "listen", true, "IP to listen on (default is 0.0.0.0)");
		cliOpts.addOption("p", "port", true, "receiver port (default is 5500");
		cliOpts.addOption("h", "help", false, "show available options");
		
		formatter = new HelpFormatter();
		
		listenPort = 5500;
	}
	
	private int run(String arg[], PrintWriter out, PrintWriter err) {
		CommandLineParser parser = new DefaultParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(cliOpts, arg);
		} catch (ParseException e1) {
			err.println("Problem parsing command line arguments: " + e1.getMessage());
			printUsage(err);
			return 1;
		}
		
		if (cmd.hasOption('h')) {
			formatter.printHelp( "AudioSenderApp", cliOpts );
			return 0;
		}
		
		// Each failed check clears directory and returns its own code: 21 when missing, 22 when
		// not a directory, 23 when not writable. Without -d, directory stays null and is passed on
		// as it is.
		if (cmd.hasOption('d')) {
			String dirName = cmd.getOptionValue("dir");
			directory = new File(dirName);
			if (!directory.exists()) {
				err.println("Directrory does not exist: " + directory.getAbsolutePath());
				directory = null;
				return 21;
			}
			if (!directory.isDirectory()) {
				err.println("Is not a directory: " + directory.getAbsolutePath());
				directory = null;
				return 22;
			}
			if (!directory.canWrite()) {
				err.println("Cannot write to: " + directory.getAbsolutePath());
				directory = null;
				return 23;
			}
		}
		
		if (cmd.hasOption("port")) {
			try {
				listenPort = Integer.parseInt(cmd.getOptionValue('p'));
			} catch (NumberFormatException e) {
				err.println("Bad port: " + cmd.getOptionValue('p'));
				return 102;
			}
			// Both bounds are exclusive, so only 1001 to 29999 pass; for example, -p 1000 or -p
			// 30000 returns 103.
			if (listenPort <=1000 || listenPort >= 30000) {
				err.println("port outside valid range (1000,30000): " + listenPort);
				return 103;
			}
		} else {
			listenPort = 5500;
		}
		
		// With -l the given host is used with the port; without it the socket address is the
		// wildcard address.
		listenAddress = cmd.hasOption('l') ? new InetSocketAddress(cmd.getOptionValue('l'), listenPort) : new InetSocketAddress(listenPort);
		out.println("Listening on: " + listenAddress);
		
		audioDataReceiver = new AudioDataReceiver(listenAddress);
		audioDataReceiver.setDirectory(directory);
		try {
			audioDataReceiver.startListen();
		} catch (IOException e) {
			err.println("Listener error: " + e.getMessage());
			return 50;
		}
		
		// After startListen returns, this thread only idles; an interrupt is the one way out of
		// the loop, and it stops the listener before returning 0.
		try {
			while (true) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			err.println("interrupted - exiting: " + e.getMessage());
			audioDataReceiver.stopListen();
			return 0;
		}				
	}
	
	protected void printUsage(PrintWriter pw) {
		formatter.printUsage(pw, 80, "AudioSenderApp", cliOpts);
		pw.println("\ttry --help for details of available options");
	}
	
	
	public static void main(String args[]) {
		System.out.println("Ascalon Audio Receiver ver. 0.1");
		
		PrintWriter outWriter = new PrintWriter(System.out, true);
		PrintWriter errWriter = new PrintWriter(System.err);
		
		AudioReceiverApp app = new AudioReceiverApp();
		int ret = app.run(args, outWriter, errWriter);
		outWriter.flush();
		errWriter.flush();
		System.out.println("Exit: " + ret);
		
		System.exit(ret);
	}
}
