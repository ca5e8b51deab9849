package com.melnero.audio.stream.send;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnero.audio.stream.tcp.AudioControlMute;
import com.melnero.event.EventBus;
import com.melnero.event.EventConsumer;
import com.melnero.utility.http.HttpUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.apache.log4j.Logger;

/**
 * Streams an audio file or an audio source to an audio receiver
 * (command line, and the sender of the Audio Sender Daemon).
 */
public class AudioSenderApp {

	private static Logger Log = Logger.getLogger(AudioSenderApp.class);

	public static final String VERSION = "0.7.0";
	public static final String BUILD = "1.0.0";
	public static final String VER_BLD = "ver. " + VERSION + " (build " + BUILD + ")";

	public static final int DEFAULT_PORT = 5500;
	public static final int DEFAULT_RATE = 16000;

	private final AudioSenderCmdOpts cmdOpts;

	private final AtomicBoolean senderRunning = new AtomicBoolean(false);
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);

	private volatile AudioDataSender sender;
	private volatile TargetDataLine dataLine;
	private SourceDataLine spyLine;
	private AudioInputStream audioStream;
	private FileOutputStream outStream;

	// where the audio goes
	private String destHost;
	private int destPort;
	private Integer sid;

	public AudioSenderApp(AudioSenderCmdOpts cmdOpts) {
		this.cmdOpts = cmdOpts;
		EventBus.register(this, AudioDataSender.AudioSenderEvent.class, Object.class);
	}

	@EventConsumer
	public void handleEvent(AudioDataSender.AudioSenderEvent event) {
		Log.info("handleEvent(" + event + ")");
		if (AudioDataSender.AudioSenderEvent.SHUTDOWN_REQUEST.equals(event) && isSenderRunning()) {
			pleaseStop();
		}
	}

	/**
	 * Opens the input, connects to the receiver and starts sending in the background.
	 *
	 * @return - 0    started (sending while isSenderRunning())
	 *         - 10   no destination host
	 *         - 11   bad number in an option
	 *         - 20   cannot read the audio file
	 *         - 30   audio source or output not available
	 *         - 35   no or bad output file
	 *         - 40   cannot connect to the receiver, or session refused
	 */
	public int run(PrintWriter out, PrintWriter err) {
		final boolean test = cmdOpts.hasOption(AudioSenderCmdOpts.OPT_TEST);
		final boolean realTime = cmdOpts.hasOption(AudioSenderCmdOpts.OPT_REAL);
		final boolean adaptiveVolume = "on".equalsIgnoreCase(cmdOpts.getOptionValue(AudioSenderCmdOpts.OPT_AVC));
		int silence = AudioSenderCmdOpts.DEFAULT_SILENCE_AMPLITUDE_THRESHOLD;
		int rate = DEFAULT_RATE;
		try {
			if (cmdOpts.hasOption(AudioSenderCmdOpts.OPT_SILENCE)) {
				silence = Integer.parseInt(cmdOpts.getOptionValue(AudioSenderCmdOpts.OPT_SILENCE).trim());
			}
			if (cmdOpts.hasOption(AudioSenderCmdOpts.OPT_RATE)) {
				rate = Integer.parseInt(cmdOpts.getOptionValue(AudioSenderCmdOpts.OPT_RATE).trim());
			} else if (cmdOpts.getDesiredAudioRate() > 0) {
				rate = cmdOpts.getDesiredAudioRate();
			}
		} catch (NumberFormatException e) {
			err.println("Bad number: " + e.getMessage());
			return 11;
		}

		if (!test) {
			int ret = findReceiver(out, err);
			if (ret != 0) {
				return ret;
			}
		}

		int ret = openInput(rate, out, err);
		if (ret != 0) {
			return ret;
		}

		if (cmdOpts.hasOption(AudioSenderCmdOpts.OPT_OUT)) {
			try {
				outStream = new FileOutputStream(cmdOpts.getOptionValue(AudioSenderCmdOpts.OPT_OUT));
			} catch (IOException e) {
				err.println("Cannot write output file: " + e.getMessage());
				closeAll();
				return 35;
			}
		} else if (test) {
			err.println("Test mode needs an output file (-" + AudioSenderCmdOpts.OPT_OUT + ")");
			closeAll();
			return 35;
		}

		if (test) {
			sender = new AudioDataSender(null, null, out, null, silence);
		} else {
			String dest = destHost + ":" + destPort;
			try {
				out.println("Sending to: " + dest + (sid == null ? "" : " session " + sid));
				sender = new AudioDataSender(sid, new InetSocketAddress(destHost, destPort), out, outStream, silence);
				sender.connect();
			} catch (IOException | InterruptedException | IllegalArgumentException e) {
				err.println("Cannot connect to receiver " + dest + ": " + e);
				Log.error("Cannot connect to receiver " + dest, e);
				if (sender != null) {
					sender.disconnect(false);
				}
				closeAll();
				return 40;
			}
		}
		out.flush();

		senderRunning.set(true);
		Thread t = new Thread(() -> stream(test, realTime, adaptiveVolume, out, err), "AudioSenderApp-stream");
		t.setDaemon(true);
		t.start();
		return 0;
	}

	// destination host, port and session id
	private int findReceiver(PrintWriter out, PrintWriter err) {
		if (!cmdOpts.hasOption(AudioSenderCmdOpts.OPT_DEST) && cmdOpts.getWebserviceHost() != null) {
			return askReceiver(out, err);
		}
		if (!cmdOpts.hasOption(AudioSenderCmdOpts.OPT_DEST)) {
			err.println("No destination host (-" + AudioSenderCmdOpts.OPT_DEST + ")");
			return 10;
		}
		destHost = cmdOpts.getOptionValue(AudioSenderCmdOpts.OPT_DEST);
		destPort = DEFAULT_PORT;
		try {
			if (cmdOpts.hasOption(AudioSenderCmdOpts.OPT_PORT)) {
				destPort = Integer.parseInt(cmdOpts.getOptionValue(AudioSenderCmdOpts.OPT_PORT).trim());
			}
			if (cmdOpts.hasOption(AudioSenderCmdOpts.OPT_SID)) {
				sid = Integer.parseInt(cmdOpts.getOptionValue(AudioSenderCmdOpts.OPT_SID).trim());
			}
		} catch (NumberFormatException e) {
			err.println("Bad number: " + e.getMessage());
			return 11;
		}
		return 0;
	}

	// daemon mode: the web service names the receiver in its reply to the ASR payload
	private int askReceiver(PrintWriter out, PrintWriter err) {
		String url = cmdOpts.getWebserviceHost() + "/v1/asr";
		Map<String, String> headerMap = new HashMap<>();
		headerMap.put("Accept", "application/json");
		headerMap.put("Authorization", cmdOpts.getWebserviceAuth());
		try {
			Map<String, Object> response = HttpUtility.rest_submit2(url, cmdOpts.getPayloadASR(), "application/json", "POST", 10000, null, headerMap);
			Log.info("response: " + response);
			JsonNode reply = new ObjectMapper().readTree((String) response.get("body"));
			destHost = reply.get("host").asText();
			destPort = reply.path("port").asInt(DEFAULT_PORT);
			if (reply.hasNonNull("sid")) {
				sid = reply.get("sid").asInt();
			}
		} catch (Exception e) {
			err.println("No audio receiver from " + url + ": " + e);
			Log.error("No audio receiver from " + url, e);
			return 10;
		}
		return 0;
	}

	// the audio file, or the capture line of the audio source (plus the spy output)
	private int openInput(int rate, PrintWriter out, PrintWriter err) {
		if (cmdOpts.hasOption(AudioSenderCmdOpts.OPT_FILE)) {
			File file = new File(cmdOpts.getOptionValue(AudioSenderCmdOpts.OPT_FILE));
			final AudioInputStream fileStream;
			try {
				fileStream = AudioSystem.getAudioInputStream(file);
			} catch (Exception e) {
				err.println("Cannot read audio file " + file.getAbsolutePath() + ": " + e.getMessage());
				return 20;
			}
			out.println("Audio file: " + file.getAbsolutePath() + " " + fileStream.getFormat());
			// the file ends early when asked to stop
			audioStream = new AudioInputStream(new FilterInputStream(fileStream) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return stopRequested.get() ? -1 : super.read(b, off, len);
				}
			}, fileStream.getFormat(), fileStream.getFrameLength());
			return 0;
		}

		AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
		try {
			String source = cmdOpts.getOptionValue(AudioSenderCmdOpts.OPT_SOURCE);
			TargetDataLine line = source == null ? AudioSystem.getTargetDataLine(format)
					: AudioSystem.getTargetDataLine(format, findMixer(source, TargetDataLine.class));
			line.open(format);
			dataLine = line;
			out.println("Audio source: " + (source == null ? "default" : source) + " " + format);
			String spy = cmdOpts.getOptionValue(AudioSenderCmdOpts.OPT_SPY);
			if (spy != null) {
				spyLine = AudioSystem.getSourceDataLine(format, findMixer(spy, SourceDataLine.class));
				spyLine.open(format);
				spyLine.start();
				out.println("Audio output (spy): " + spy);
				line = spyOn(line, spyLine);
			}
			dataLine = line;
		} catch (Exception e) {
			err.println("Audio source or output not available: " + e.getMessage());
			Log.error("Audio source or output not available", e);
			closeAll();
			return 30;
		}
		return 0;
	}

	// a capture line that also plays what is read on the spy line
	private static TargetDataLine spyOn(TargetDataLine line, SourceDataLine spy) {
		return (TargetDataLine) Proxy.newProxyInstance(AudioSenderApp.class.getClassLoader(),
				new Class<?>[] { TargetDataLine.class }, (proxy, method, args) -> {
					Object ret;
					try {
						ret = method.invoke(line, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					if ("read".equals(method.getName()) && (Integer) ret > 0) {
						spy.write((byte[]) args[0], (Integer) args[1], (Integer) ret);
					}
					return ret;
				});
	}

	private void stream(boolean test, boolean realTime, boolean adaptiveVolume, PrintWriter out, PrintWriter err) {
		try {
			if (dataLine != null) {
				dataLine.start();
			}
			if (stopRequested.get()) {
				Log.info("stopped before sending");
			} else if (test && audioStream != null) {
				sender.writeAudioStream(audioStream, outStream);
			} else if (test) {
				sender.writeAudioStream(dataLine, outStream);
			} else if (audioStream != null) {
				sender.sendAudioStream(audioStream, realTime, out, adaptiveVolume);
			} else {
				sender.sendAudioStream(dataLine, adaptiveVolume);
			}
		} catch (Exception e) {
			err.println("Problem sending audio: " + e);
			Log.error("Problem sending audio", e);
		} finally {
			if (!test) {
				sender.disconnect(false);
			}
			closeAll();
			out.flush();
			err.flush();
			senderRunning.set(false);
		}
	}

	private void closeAll() {
		if (dataLine != null) {
			dataLine.close();
		}
		if (spyLine != null) {
			spyLine.drain();
			spyLine.close();
		}
		try {
			if (audioStream != null) {
				audioStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		} catch (IOException e) {
			Log.warn("problem closing streams", e);
		}
	}

	public boolean isSenderRunning() {
		return senderRunning.get();
	}

	/**
	 * Ends the stream: the receiver is told and the sender disconnects.
	 */
	public void pleaseStop() {
		Log.info("pleaseStop");
		stopRequested.set(true);
		TargetDataLine line = dataLine;
		if (line != null) {
			line.stop();
		}
	}

	/**
	 * Asks the receiver to mute (on) or unmute this session.
	 *
	 * @return true when sent
	 */
	public boolean muteCtrl(boolean on) {
		AudioDataSender s = sender;
		if (s == null || s.getSid() == null) {
			Log.info("no session to mute");
			return false;
		}
		try {
			return s.writeAudioControlToTcp(new AudioControlMute(s.getSid(), on));
		} catch (IOException e) {
			Log.error("Problem sending mute " + on, e);
			return false;
		}
	}

	private static List<Mixer.Info> getMixers(Class<?> lineClass) {
		List<Mixer.Info> list = new ArrayList<>();
		for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
			if (AudioSystem.getMixer(mi).isLineSupported(new Line.Info(lineClass))) {
				list.add(mi);
			}
		}
		return list;
	}

	private static Mixer.Info findMixer(String name, Class<?> lineClass) {
		for (Mixer.Info mi : getMixers(lineClass)) {
			if (mi.getName().equals(name)) {
				return mi;
			}
		}
		throw new IllegalArgumentException("no such audio device: " + name);
	}

	private static void printMixers(PrintWriter pw, String heading, Class<?> lineClass) {
		pw.println(heading + ":");
		for (Mixer.Info mi : getMixers(lineClass)) {
			pw.println("  " + mi.getName() + "  (" + mi.getDescription() + ")");
		}
		pw.flush();
	}

	public static void printAvailableAudioSources(PrintWriter pw) {
		printMixers(pw, "Audio inputs", TargetDataLine.class);
	}

	public static void printAvailableAudioOutputs(PrintWriter pw) {
		printMixers(pw, "Audio outputs", SourceDataLine.class);
	}

	public static ObjectNode getAudioSourcesInJson() {
		ObjectNode root = JsonNodeFactory.instance.objectNode();
		root.put("heading", "Audio Sources");
		ArrayNode rows = root.putArray("rows");
		for (Mixer.Info mi : getMixers(TargetDataLine.class)) {
			rows.add(JsonNodeFactory.instance.objectNode().put("label", mi.getName()).put("value", mi.getDescription()));
		}
		return root;
	}

	public static void main(String args[]) {
		String banner = "Ascalon Audio Sender " + VER_BLD;
		System.out.println(banner);

		PrintWriter outWriter = new PrintWriter(System.out);
		PrintWriter errWriter = new PrintWriter(System.err);

		AudioSenderCmdOpts cmdOpts = new AudioSenderCmdOpts("AudioSenderApp", banner,
				"AudioSenderApp -f audio.wav -d 127.0.0.1 -p 5500 -R", false);
		int ret = cmdOpts.parse(args, outWriter, errWriter);
		if (ret == 0 && cmdOpts.hasOption(AudioSenderCmdOpts.OPT_INFO)) {
			printAvailableAudioSources(outWriter);
			outWriter.println();
			printAvailableAudioOutputs(outWriter);
		} else if (ret == 0) {
			AudioSenderApp app = new AudioSenderApp(cmdOpts);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				if (app.isSenderRunning()) {
					app.pleaseStop();
					while (app.isSenderRunning()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			}));
			ret = app.run(outWriter, errWriter);
			while (app.isSenderRunning()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					app.pleaseStop();
				}
			}
		}
		outWriter.flush();
		errWriter.flush();
		System.out.println("Exit: " + ret);

		System.exit(ret);
	}
}
