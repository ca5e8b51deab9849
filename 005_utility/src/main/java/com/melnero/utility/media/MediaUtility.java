/*
 * Loads, converts, plays, saves, merges and scans sampled audio through javax.sound. ClipPlayer
 * opens a Clip in its constructor from one of four sources, after passing it through
 * convertStream. Calling start() then plays the clip on the player's own thread, and the player
 * reports the outcome to an UpdateHandler. The static helpers convert streams, write WAVE files,
 * join files with generated silence, stream a URL straight to a SourceDataLine, and count byte
 * patterns. The frame-by-frame pattern counter also splits the audio at each match into separate
 * call files.
 */
package com.melnero.utility.media;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.ProgressMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MediaUtility {
	static final Log log = LogFactory.getLog(MediaUtility.class);

	public final static int BUFFER_SIZE = 2048;
	public final static int MAX_CLIP_SIZE = 1024;
	/**
	 * 8000 Hz, 16-bit, mono, signed little-endian PCM, so one frame is 2 bytes and one second is
	 * 16000 bytes.
	 */
	public final static AudioFormat SUPPORTED_FORMAT = new AudioFormat(8000, 16, 1, true, false);

	/**
	 * Construct it, optionally call setToken and setGain, then call start(); the constructor has
	 * already opened the clip, so any setup failure is reported before the thread runs.
	 */
	public static class ClipPlayer extends Thread implements LineListener {
		public final static String TOKEN = "audio";
		private String url = null;
		private File file = null;
		private byte[] data = null;
		private AudioInputStream stream = null;
		private UpdateHandler handler = null;
		/**
		 * Set by the line listener on STOP or CLOSE and reset at the start of run, so it is what
		 * ends the polling loop.
		 */
		private boolean isStopped = false;
		private ProgressMonitor monitor = null;
		/**
		 * Frame count of the opened clip, used both as the loop bound and as the progress
		 * denominator.
		 */
		private int frameLength = 0;
		private Clip clip = null;
		private AudioInputStream ais = null;
		/**
		 * Sent with success and runtime-failure callbacks; the unsupported-format and
		 * unopened-clip callbacks send TOKEN instead.
		 */
		private String token = TOKEN;
		/**
		 * Linear factor turned into decibels in run; values outside the MASTER_GAIN range make
		 * setValue throw, which run reports as a playback error.
		 */
		private double gain = .5;
		private Component parent = null;

		/**
		 * Each constructor sets exactly one source, and getStream checks them in the order url,
		 * file, data, stream.
		 */
		public ClipPlayer(String url, UpdateHandler handler, Component parent) {
			this.url = url;
			this.handler = handler;
			this.parent = parent;
			initClip();
		}

		public ClipPlayer(File file, UpdateHandler handler, Component parent) {
			this.file = file;
			this.handler = handler;
			this.parent = parent;
			initClip();
		}

		public ClipPlayer(byte[] data, UpdateHandler handler, Component parent) {
			this.data = data;
			this.handler = handler;
			this.parent = parent;
			initClip();
		}

		public ClipPlayer(AudioInputStream stream, UpdateHandler handler, Component parent) {
			this.handler = handler;
			this.stream = stream;
			this.parent = parent;
			initClip();
		}

		public void setToken(String token) {
			this.token = token;
		}

		public void setGain(double gain) {
			this.gain = gain;
		}

		public void update(LineEvent event) {
			if (event.getType().equals(LineEvent.Type.STOP)) {
				isStopped = true;
			} else if (event.getType().equals(LineEvent.Type.CLOSE)) {
				isStopped = true;
			}
		}

		/**
		 * On any failure the handler gets the error list and clip stays null or unopened, which
		 * run later reports as a playback error.
		 */
		private void initClip() {
			setToken(TOKEN);
			List<Object> errors = new ArrayList<Object>();
			try {
				AudioInputStream stream = getStream();
				ais = convertStream(stream);
				if (ais == null) {
					if (handler != null) {
						errors.add("Audio format (" + stream.getFormat() + ") not supported.");
						handler.update(TOKEN, null, errors);
					}
					return;
				}

				AudioFormat format = ais.getFormat();
				DataLine.Info info = new DataLine.Info(Clip.class, format);
				clip = (Clip) AudioSystem.getLine(info);
				clip.addLineListener(this);
				clip.open(ais);
				frameLength = clip.getFrameLength();
				if (parent != null) {
					// The progress range is 0 to 100, and the zero popup delays make the dialog
					// appear at once.
					monitor = new ProgressMonitor(parent, "Playing audio", "0%", 0, 100);
					monitor.setMillisToDecideToPopup(0);
					monitor.setMillisToPopup(0);
				}
			} catch (Exception e) {
				errors.add(e.getMessage());
				if (handler != null) {
					handler.update(token, null, errors);
				}
			}
		}

		private AudioInputStream getStream() throws Exception {
			if (url != null)
				return AudioSystem.getAudioInputStream(new URL(url));
			if (file != null)
				return AudioSystem.getAudioInputStream(file);
			if (data != null)
				return AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
			if (stream != null)
				return stream;
			return null;
		}

		/**
		 * Polls every 50 ms until a STOP or CLOSE event, a position past frameLength, or
		 * cancellation. It then restores the original gain, closes the clip and stream, and
		 * signals success with null errors.
		 */
		public void run() {
			isStopped = false;
			try {
				if (clip != null && clip.isOpen()) {
					FloatControl volumeControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
					float origVolume = volumeControl.getValue();
					// 20·log10(gain): 0.5 gives about -6.02 dB and 0.1 gives -20 dB.
					float dB = (float) (Math.log(gain) / Math.log(10.0) * 20.0);
					volumeControl.setValue(dB);

					clip.start();
					int pos = 0;
					while (!isStopped && pos <= frameLength) {
						Thread.sleep(50);
						pos = clip.getFramePosition();
						if (monitor != null) {
							if (monitor.isCanceled()) {
								break;
							} else {
								// The float division avoids integer truncation: 4000 of 16000
								// frames gives 25.
								int pct = (int) (((float) pos / frameLength) * 100.0f);
								monitor.setProgress(pct);
								monitor.setNote(pct + "%");
							}
						}
					}
					if (monitor != null) {
						monitor.close();
					}
					clip.stop();
					// The original gain is restored before closing, while the control is still
					// usable.
					volumeControl.setValue(origVolume);
					clip.close();
					ais.close();
					if (handler != null) {
						handler.update(token, null, null);
					}
				} else {
					// Reached when initClip could not open a clip.
					if (handler != null) {
						List<Object> errors = new ArrayList<Object>();
						errors.add("Error while playing audio.");
						handler.update(TOKEN, null, errors);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (handler != null) {
					List<Object> errors = new ArrayList<Object>();
					errors.add("Error while playing audio.");
					handler.update(token, null, errors);
				}
			}
		}
	};

	/**
	 * Only the encoding is compared, so any signed PCM stream comes back unchanged whatever its
	 * rate, size or channels. Other encodings are converted to SUPPORTED_FORMAT when possible, and
	 * otherwise the method returns null.
	 */
	private static AudioInputStream convertStream(AudioInputStream stream) throws IOException {
		AudioFormat format = stream.getFormat();
		if (format.getEncoding().equals(SUPPORTED_FORMAT.getEncoding())) {
			return stream;
		} else if (AudioSystem.isConversionSupported(SUPPORTED_FORMAT, format)) {
			return AudioSystem.getAudioInputStream(SUPPORTED_FORMAT, stream);
		}
		return null;
	}

	/**
	 * Unlike the private overload, this requires a full AudioFormat match. When no conversion
	 * exists it returns null and logs the encodings the source can convert to.
	 */
	public static AudioInputStream convertStream(AudioFormat target, AudioInputStream stream) throws IOException {
		AudioFormat format = stream.getFormat();
		if (format.matches(target)) {
			return stream;
		} else if (AudioSystem.isConversionSupported(target, format)) {
			return AudioSystem.getAudioInputStream(target, stream);
		}
		log.warn("unsuported conversion from: " + format + " to " + target + " [listing supported target encodings below]");

		AudioFormat.Encoding encodings[] = AudioSystem.getTargetEncodings(format);
		for (AudioFormat.Encoding e : encodings) {
			log.warn("\tsupported target: " + e);
		}
		return null;
	}

	public static void saveAudioFromUrl(String url, File file) throws Exception {
		AudioInputStream stream = AudioSystem.getAudioInputStream(new URL(url));
		saveStream(stream, file);
	}

	public static void saveAudioFromFile(File audio, File file) throws Exception {
		AudioInputStream stream = AudioSystem.getAudioInputStream(audio);
		saveStream(stream, file);
	}

	/**
	 * Writes as WAVE whatever convertStream returns.
	 */
	private static void saveStream(AudioInputStream stream, File file) throws Exception {
		AudioInputStream converted = convertStream(stream);
		AudioSystem.write(converted, AudioFileFormat.Type.WAVE, file);
	}

	/**
	 * numBytes = frameSize × frameRate × seconds: 750 ms gives 2 × 8000 × 0.75 = 12000 bytes, or
	 * 6000 frames. The int cast truncates partial bytes.
	 */
	public static AudioInputStream generateSilence(long milli) {
		// zero-filled signed PCM samples are silence
		int numBytes = (int) ((SUPPORTED_FORMAT.getFrameSize() * SUPPORTED_FORMAT.getFrameRate()) * (milli / 1000.0f));
		byte[] bytes = new byte[numBytes];
		return new AudioInputStream(new ByteArrayInputStream(bytes), SUPPORTED_FORMAT, numBytes / SUPPORTED_FORMAT.getFrameSize());
	}

	/**
	 * Silence goes only between files, never before the first one. The files themselves are not
	 * converted here, and they are combined under SUPPORTED_FORMAT.
	 */
	public static AudioInputStream mergeFiles(List<File> files, long milliInBetween) throws Exception {
		List<AudioInputStream> streams = new ArrayList<AudioInputStream>();
		for (File file : files) {
			AudioInputStream stream = AudioSystem.getAudioInputStream(file);
			if (milliInBetween > 0 && !streams.isEmpty()) {
				streams.add(generateSilence(milliInBetween));
			}
			streams.add(stream);
		}
		return new CombinedAudioInputStream(SUPPORTED_FORMAT, streams);
	}

	/**
	 * Blocks the caller until playback drains. It plays in the stream's own format with no
	 * conversion.
	 */
	public static void playAudio(String url, double gain) throws Exception {
		AudioInputStream stream = AudioSystem.getAudioInputStream(new URL(url));
		AudioFormat format = stream.getFormat();

		SourceDataLine line = null;
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		line = (SourceDataLine) AudioSystem.getLine(info);
		line.open(format);
		line.start();

		FloatControl volumeControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
		float dB = (float) (Math.log(gain) / Math.log(10.0) * 20.0);
		volumeControl.setValue(dB);

		int read = 0;
		byte[] data = new byte[BUFFER_SIZE];

		while (read != -1) {
			read = stream.read(data, 0, data.length);
			// Only bytes actually read are written; the -1 at end of stream exits the loop.
			if (read >= 0) {
				line.write(data, 0, read);
			}
		}
		// drain lets the buffered audio finish before stop and close cut it off.
		line.drain();
		line.stop();
		line.close();
		stream.close();
	}

	/**
	 * Counts matches of pattern in the raw bytes. Matches that follow each other directly count
	 * once, because stillMatching only clears on a byte that neither starts nor continues a match.
	 * For example, pattern ABC in ABCABCxABC counts 2.
	 */
	public static int patternCount(final File file, byte pattern[]) throws Exception {
		FileInputStream fis = null;

		int nextByte = 0;
		boolean inMatch = false;
		boolean stillMatching = false;
		int i = 0;
		int count = 0;

		// Opened before the try so the finally can close it. A read IOException is printed and the
		// partial count is returned.
		fis = new FileInputStream(file);
		// A null pattern is treated as a single zero byte.
		if (pattern == null) {
			pattern = new byte[1];
		}
		try {
			while ((nextByte = fis.read()) >= 0) {
				if (!inMatch && pattern[0] == (byte) nextByte) {
					i++;
					inMatch = true;
				} else if (inMatch) {
					// Completes the match once i reaches the last index. For a one-byte pattern, i
					// equals length on the following byte, so that byte is consumed by the
					// completion.
					if (i >= pattern.length - 1 && (i == pattern.length || pattern[i] == (byte) nextByte)) {
						if (!stillMatching) {
							count++;
							stillMatching = true;
							System.out.println("found call " + count);
						}
						i = 0;
						inMatch = false;
					} else {
						if (pattern[i++] != (byte) nextByte) {
							if (stillMatching) {
								stillMatching = false;
							}
							i = 0;
							inMatch = false;
						}
					}
				} else {
					stillMatching = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		System.out.println("count = " + count);
		return count;
	}

	/**
	 * Matches whole frames of the audio against the pattern's frames. From the first match on,
	 * every frame is collected. Each later match writes the collected bytes as
	 * nameBase-call_(count-1).wav, and end of stream writes the rest as -call_count.wav. With no
	 * match, an empty -call_0.wav is still written.
	 */
	public static int patternCountAudio(final File file, byte pattern[]) throws Exception {
		byte[] nextBytes;

		AudioInputStream audioStream = AudioSystem.getAudioInputStream(file);
		int frameSize = audioStream.getFormat().getFrameSize();
		float rate = audioStream.getFormat().getFrameRate();
		System.out.println("Frame rate = " + rate);
		// The pattern length must be a positive multiple of frameSize; see breakPattern.
		byte patternFrames[][] = breakPattern(pattern, frameSize);

		int i = 0;
		boolean inMatch = false;
		boolean stillMatching = false;
		int count = 0;
		int total = 0;
		int totalBytes = 0;
		List<Byte> currentCall = new ArrayList<Byte>();
		String dir = file.getParent();
		// The file name needs a dot; otherwise substring throws before scanning starts.
		String nameBase = file.getName().substring(0, file.getName().lastIndexOf('.'));
		try {
			while (true) {
				// A fresh array per frame, because its bytes are later copied into currentCall.
				nextBytes = new byte[frameSize];
				if (audioStream.read(nextBytes) <= 0)
					break;
				totalBytes += nextBytes.length;
				total++;
				if (!inMatch && matchesBytes(patternFrames[0], nextBytes)) {
					i++;
					inMatch = true;
				} else if (inMatch) {
					// i is incremented after indexing, so the match completes when i passes the
					// last frame index.
					if (matchesBytes(patternFrames[i++], nextBytes)) {
						if (i > patternFrames.length - 1) {
							if (!stillMatching) {
								count++;
								stillMatching = true;
								// total counts frames, so 24000 frames at 8000 frames/s gives 3.0
								// s, shown as "0m 3s".
								System.out.println("found call " + count + " at " + total / rate + " seconds : " + getTimeLabel((int) (total / rate * 1000.0f)));
								if (count > 1) {
									// new call
									createAudioFile(dir, nameBase + "-call_" + (count - 1), audioStream.getFormat(), currentCall, frameSize);
									currentCall = new ArrayList<Byte>();
								}
							}
							i = 0;
							inMatch = false;
						}
					} else {
						if (stillMatching) {
							stillMatching = false;
						}
						i = 0;
						inMatch = false;
					}
				} else {
					stillMatching = false;
				}
				if (count > 0) {
					for (byte b : nextBytes) {
						currentCall.add(Byte.valueOf(b));
					}
				}
			}
			createAudioFile(dir, nameBase + "-call_" + count, audioStream.getFormat(), currentCall, frameSize);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * The frame count is bytes / frameSize, and the file is written as name.wav in dir.
	 */
	private static void createAudioFile(String dir, String name, AudioFormat format, List<Byte> bytes, int frameSize) throws IOException, UnsupportedAudioFileException {
		int frameLength = bytes.size() / frameSize;
		System.out.println("frame length = " + frameLength);
		byte[] data = new byte[bytes.size()];
		int i = 0;
		for (Byte b : bytes) {
			data[i++] = b.byteValue();
		}
		File f = new File(dir + File.separator + name + ".wav");
		AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(data), format, frameLength);
		AudioSystem.write(ais, AudioFileFormat.Type.WAVE, f);
		ais.close();
		System.out.println("Created audio file " + f.getAbsolutePath());
	}

	/**
	 * For example, 3725000 ms gives 3725 s, which is 62 minutes and 5 seconds, shown as "1h 2m
	 * 5s".
	 */
	private static String getTimeLabel(int milliseconds) {
		int seconds = milliseconds / 1000;
		int minutes = seconds / 60;
		seconds = seconds % 60;
		if (minutes < 60) {
			return minutes + "m " + seconds + "s";
		}
		int hours = minutes / 60;
		if (hours < 24) {
			minutes = minutes % 60;
			return hours + "h " + minutes + "m " + seconds + "s";
		}
		int days = hours / 24;
		hours = hours % 24;
		return days + "d " + hours + "h " + minutes + "m " + seconds + "s";
	}

	/**
	 * Arrays of different lengths never match.
	 */
	private static boolean matchesBytes(byte[] pattern, byte[] data) {
		if (pattern.length == data.length) {
			for (int i = 0; i < pattern.length; i++) {
				if (pattern[i] != data[i]) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Splits the pattern into rows of frameSize bytes; for example, 6 bytes with frameSize 2 gives
	 * 3 rows. A length that is not a multiple of frameSize overruns the last row.
	 */
	private static byte[][] breakPattern(byte[] pattern, int frameSize) {
		byte[][] newPattern = new byte[pattern.length / frameSize][frameSize];
		int j = -1;
		for (int i = 0; i < pattern.length; i++) {
			if (i % frameSize == 0) {
				j++;
			}
			newPattern[j][i % frameSize] = pattern[i];
		}
		return newPattern;
	}

	/**
	 * Merges a fixed list of eight WAVE files with 750 ms of silence between them and writes the
	 * result as WAVE.
	 */
	public static void main(String[] args) throws Exception {
		List<File> files = new ArrayList<File>();
		files.add(new File("C:\\work\\iterations\\demo\\demo1.1a_tts.wav"));
		files.add(new File("C:\\work\\iterations\\demo\\demo1.2a_tts.wav"));
		files.add(new File("C:\\work\\iterations\\demo\\yes_jj.wav"));
		files.add(new File("C:\\work\\iterations\\demo\\demo1.3_tts.wav"));
		files.add(new File("C:\\work\\iterations\\demo\\connection_slow_jj.wav"));
		files.add(new File("C:\\work\\iterations\\demo\\demo1.4_tts.wav"));
		files.add(new File("C:\\work\\iterations\\demo\\yes2_jj.wav"));
		files.add(new File("C:\\work\\iterations\\demo\\demo1.5a_tts.wav"));
		AudioInputStream ais = MediaUtility.mergeFiles(files, 750);
		File f = new File("c:\\work\\iterations\\demo\\auto_merge.wav");
		AudioSystem.write(ais, AudioFileFormat.Type.WAVE, f);
		ais.close();
	}

	/**
	 * Hands the path to the Windows command interpreter, which opens it with the associated
	 * program; it returns without waiting for the process.
	 */
	public static void PlayAudioByShell(File aFile) throws Exception {
		Runtime.getRuntime().exec(new String[] { "cmd", "/C", aFile.getAbsolutePath() });
	}
}
