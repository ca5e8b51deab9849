package com.melnero.audio.stream.send;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnero.audio.stream.receive.AudioDataReceiver;
import com.melnero.audio.stream.receive.AudioSessionReceiver;
import com.melnero.audio.stream.tcp.AudioControl;
import com.melnero.audio.stream.tcp.AudioControlEnd;
import com.melnero.audio.stream.tcp.AudioControlFactory;
import com.melnero.audio.stream.tcp.AudioControlNew;
import com.melnero.audio.stream.tcp.AudioControlPing;
import com.melnero.audio.stream.tcp.AudioControlPong;
import com.melnero.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioSenderAppTest {

  private static final int RATE = 16000;

  @TempDir
  Path tmp;

  /**
   * The programs' messages are discarded. Only exit codes and produced files are checked.
   */
  private final PrintWriter out = new PrintWriter(new StringWriter());
  private AudioDataReceiver receiver;
  private Process receiverProcess;
  private int port;
  private File dir;

  /**
   * Frees the port after each test. The receiver process runs until it is killed, hence
   * destroyForcibly.
   */
  @AfterEach
  void stopReceiver() {
    if (receiver != null) {
      receiver.dispose();
    }
    if (receiverProcess != null) {
      receiverProcess.destroyForcibly();
    }
  }

  // 16-bit mono PCM of a 440 Hz tone
  private static byte[] tone(double seconds) {
    // Two bytes per sample: tone(1) is 32000 bytes, and tone(2.16) is 34560 samples, or 69120
    // bytes.
    ByteBuffer bb = ByteBuffer.allocate((int) (RATE * seconds) * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; bb.hasRemaining(); i++) {
      // An amplitude of 8000 stays far inside the short range, so no sample wraps.
      bb.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
    }
    return bb.array();
  }

  private File wav(byte[] pcm) throws Exception {
    File f = tmp.resolve("tone.wav").toFile();
    AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
    // The frame length is in frames, and each mono 16-bit frame is 2 bytes.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
        AudioFileFormat.Type.WAVE, f);
    return f;
  }

  // a port free for TCP and UDP, inside the receiver's range (1000,30000)
  private static int freePort() {
    while (true) {
      // Gives 20000..29998, inside the receiver's range. Both TCP and UDP are tried because the
      // receiver binds both on the one port.
      int candidate = 20000 + (int) (Math.random() * 9999);
      try (ServerSocket tcp = new ServerSocket(candidate); DatagramSocket udp = new DatagramSocket(candidate)) {
        return candidate;
      } catch (Exception e) {
        // taken, try another
      }
    }
  }

  private void startReceiver() throws Exception {
    dir = Files.createDirectory(tmp.resolve("received")).toFile();
    port = freePort();
    receiver = new AudioDataReceiver(new InetSocketAddress("127.0.0.1", port));
    receiver.setDirectory(dir);
    receiver.startListen();
  }

  private AudioSenderCmdOpts opts(String... args) {
    AudioSenderCmdOpts opts = new AudioSenderCmdOpts("AudioSenderApp", "test", "", false);
    assertEquals(0, opts.parse(args, out, out));
    return opts;
  }

  private AudioSenderApp runToEnd(AudioSenderCmdOpts opts) throws Exception {
    AudioSenderApp app = new AudioSenderApp(opts);
    assertEquals(0, app.run(out, out));
    awaitEnd(app);
    return app;
  }

  private static void awaitEnd(AudioSenderApp app) throws Exception {
    long deadline = System.currentTimeMillis() + 90000;
    while (app.isSenderRunning() && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    assertFalse(app.isSenderRunning(), "sender still running");
  }

  private byte[] received() throws Exception {
    // Exactly one file is expected, so each test must stream a single session.
    File[] files = dir.listFiles((d, name) -> name.matches("audio-\\d+-\\d+\\.wav"));
    assertEquals(1, files.length);
    return Files.readAllBytes(files[0].toPath());
  }

  @Test
  void fileStreamedToTheReceiverProgramArrivesWithTheSameSamples() throws Exception {
    // silence (sent as silence packets) in the middle and at the end
    byte[] pcm = tone(2.16);
    Arrays.fill(pcm, 30720, 46080, (byte) 0);
    Arrays.fill(pcm, 61440, pcm.length, (byte) 0);
    File wav = wav(pcm);
    dir = Files.createDirectory(tmp.resolve("received")).toFile();
    port = freePort();
    String java = System.getProperty("java.home") + "/bin/java";
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    receiverProcess = new ProcessBuilder(java, "-cp", cp, "com.melnero.audio.stream.receive.AudioReceiverApp",
        "-d", dir.getPath(), "-p", "" + port, "-l", "127.0.0.1").redirectErrorStream(true)
        .redirectOutput(tmp.resolve("receiver.log").toFile()).start();
    // Polls for up to 30 s until the child accepts TCP connections.
    long deadline = System.currentTimeMillis() + 30000;
    while (true) {
      try (Socket probe = new Socket("127.0.0.1", port)) {
        break;
      } catch (Exception e) {
        assertTrue(System.currentTimeMillis() < deadline, "receiver does not listen");
        Thread.sleep(200);
      }
    }
    Thread.sleep(500); // the UDP side binds after the TCP side

    File copy = tmp.resolve("copy.raw").toFile();
    runToEnd(opts("-f", wav.getPath(), "-d", "127.0.0.1", "-p", "" + port, "-o", copy.getPath()));

    // The received file is compared byte for byte with the raw samples, with no header allowed
    // for.
    assertArrayEquals(pcm, received());
    // the copy keeps the payloads of the audio packets sent
    byte[] audio = new byte[30720 + 15360];
    System.arraycopy(pcm, 0, audio, 0, 30720);
    System.arraycopy(pcm, 46080, audio, 30720, 15360);
    assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
  }

  @Test
  void sourceIsStreamedAndPlayedOnTheSpyOutput() throws Exception {
    byte[] pcm = tone(1);
    File spy = tmp.resolve("spy.raw").toFile();
    // These properties make the stub devices read and write files. They must be set before the
    // sender opens its devices.
    System.setProperty("audiodevice.capture.file", wav(pcm).getPath());
    System.setProperty("audiodevice.playback.file", spy.getPath());
    startReceiver();

    runToEnd(opts("-d", "127.0.0.1", "-p", "" + port, "-s", "stub-capture", "-Y", "stub-playback"));

    assertArrayEquals(pcm, received());
    assertArrayEquals(pcm, Files.readAllBytes(spy.toPath()));
  }

  @Test
  void testModeWritesTheFileToOut() throws Exception {
    byte[] pcm = tone(1);
    File outFile = tmp.resolve("out.raw").toFile();

    runToEnd(opts("-t", "-f", wav(pcm).getPath(), "-o", outFile.getPath()));

    assertArrayEquals(pcm, Files.readAllBytes(outFile.toPath()));
  }

  @Test
  void everythingQueuedReachesASlowOutput() throws Exception {
    byte[] pcm = tone(1);
    // Every write sleeps 20 ms. Every queued byte must still arrive, in order.
    ByteArrayOutputStream slow = new ByteArrayOutputStream() {
      @Override
      public synchronized void write(byte[] b, int off, int len) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
        super.write(b, off, len);
      }
    };
    AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
    // No session or address is given, since only writeAudioStream is used and nothing goes over
    // the network.
    new AudioDataSender(null, null, out, null, 10)
        .writeAudioStream(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), slow);
    assertArrayEquals(pcm, slow.toByteArray());
  }

  @Test
  void infoListsTheInputsAndOutputs() {
    StringWriter sw = new StringWriter();
    AudioSenderApp.printAvailableAudioSources(new PrintWriter(sw));
    AudioSenderApp.printAvailableAudioOutputs(new PrintWriter(sw));
    String listed = sw.toString();
    // Sources must be listed before the "Audio outputs" heading, and outputs after it.
    assertTrue(listed.indexOf("stub-capture") < listed.indexOf("Audio outputs"), listed);
    assertTrue(listed.indexOf("stub-playback") > listed.indexOf("Audio outputs"), listed);

    ObjectNode json = AudioSenderApp.getAudioSourcesInJson();
    assertEquals("stub-capture", json.get("rows").get(0).get("label").asText());
  }

  @Test
  void badInputGivesItsExitCode() throws Exception {
    AudioSenderCmdOpts opts = new AudioSenderCmdOpts("AudioSenderApp", "test", "", false);
    assertEquals(2, opts.parse(new String[0], out, out));
    assertEquals(1, opts.parse(new String[] { "-x" }, out, out));
    assertEquals(3, opts.parse(new String[] { "-h" }, out, out));
    assertEquals(4, opts.parse(new String[] { "-l", "loud" }, out, out));
    assertEquals(201, opts.parse(new String[] { "-j", tmp.resolve("none.json").toString() }, out, out));

    assertEquals(10, new AudioSenderApp(opts("-f", wav(tone(0.1)).getPath())).run(out, out));
    assertEquals(20, new AudioSenderApp(opts("-f", tmp.resolve("none.wav").toString(), "-d", "127.0.0.1")).run(out, out));
    // 99999 is above the highest port, 65535. A host under .invalid never resolves. Both are
    // refused with 40.
    assertEquals(40, new AudioSenderApp(opts("-f", wav(tone(0.1)).getPath(), "-d", "127.0.0.1", "-p", "99999")).run(out, out));
    assertEquals(40, new AudioSenderApp(opts("-f", wav(tone(0.1)).getPath(), "-d", "nosuch.invalid")).run(out, out));
  }

  @Test
  void sessionWhoseSenderDropsWithoutEndIsLetGo() throws Exception {
    startReceiver();
    int sid = receiver.reserveAvailableSid();
    try (SocketChannel tcp = SocketChannel.open(new InetSocketAddress("127.0.0.1", port))) {
      // Joins a reserved session and then closes the connection without sending END. The receiver
      // must drop the session within 5 s (100 × 50 ms).
      tcp.write(new AudioControlNew("" + sid).getBuff());
      // The answer is read before closing, so the drop happens after the join and not before it.
      tcp.read(ByteBuffer.allocate(128)); // the receiver's answer: the session is joined
    }

    for (int i = 0; i < 100 && receiver.getSessionReceiver(sid) != null; i++) {
      Thread.sleep(50);
    }
    assertNull(receiver.getSessionReceiver(sid));
  }

  @Test
  void senderStopsWhenTheReceiverEndsTheSession() throws Exception {
    startReceiver();
    int sid = receiver.reserveAvailableSid();
    AudioDataSender sender = new AudioDataSender(sid, new InetSocketAddress("127.0.0.1", port), out, null, 10);
    sender.connect();

    // The session is ended from the receiver's side. The sender must notice and stop within 5 s.
    receiver.removeSessionReceiver(sid);

    for (int i = 0; i < 100 && sender.isRunnning(); i++) {
      Thread.sleep(50);
    }
    assertFalse(sender.isRunnning());
  }

  @Test
  void receiverAnswersAfterAMessageItCannotHandle() throws Exception {
    startReceiver();
    // A second connection shows the receiver still serves others after a message it could not
    // handle on the first.
    try (Socket first = new Socket("127.0.0.1", port); Socket next = new Socket("127.0.0.1", port)) {
      // an END without a session id
      first.getOutputStream().write(bytes(new AudioControlEnd("closed")));
      // Gives the receiver time to process the bad message before the ping.
      Thread.sleep(300);
      next.getOutputStream().write(bytes(new AudioControlPing()));
      next.setSoTimeout(5000);
      byte[] answer = new byte[128];
      int n = next.getInputStream().read(answer);
      assertEquals(new AudioControlPong(), AudioControlFactory.fromBuffer(ByteBuffer.wrap(answer, 0, n)));
    }
  }

  private static byte[] bytes(AudioControl ac) {
    ByteBuffer bb = ac.getBuff();
    byte[] b = new byte[bb.remaining()];
    bb.get(b);
    return b;
  }

  @Test
  void sessionIdTheReceiverDoesNotExpectIsRefused() throws Exception {
    startReceiver();
    int sid = receiver.reserveAvailableSid();
    // Always in 1..65535 and never equal to sid: 5 gives 6, and 65535 gives 1.
    int other = sid % 65535 + 1;

    AudioSenderApp app = new AudioSenderApp(opts("-f", wav(tone(0.5)).getPath(), "-d", "127.0.0.1", "-p", "" + port,
        "-S", "" + other));

    assertEquals(40, app.run(out, out));
    assertFalse(app.isSenderRunning());
    // A refused session must leave no file behind.
    assertEquals(0, dir.list().length);
  }

  @Test
  void muteReachesTheReceiversSession() throws Exception {
    byte[] pcm = tone(3);
    startReceiver();
    int sid = receiver.reserveAvailableSid();
    AudioSessionReceiver session = receiver.getSessionReceiver(sid);
    AudioSenderApp app = new AudioSenderApp(opts("-f", wav(pcm).getPath(), "-R", "-d", "127.0.0.1", "-p", "" + port,
        "-S", "" + sid));
    assertEquals(0, app.run(out, out));
    // Waits until audio has reached the file, so the mute hits a session already streaming.
    while (dir.list().length == 0 || received().length == 0) {
      Thread.sleep(50);
    }

    assertTrue(app.muteCtrl(true));

    List<Long> muted = new ArrayList<>();
    for (int i = 0; i < 100 && muted.isEmpty(); i++) {
      Thread.sleep(50);
      if (session.getCurrentMuteDuration() != null) {
        muted.add(session.getCurrentMuteDuration());
      }
    }
    assertFalse(muted.isEmpty(), "session not muted");
    awaitEnd(app);
    // The muted stretch is not written, so the file stays below tone(3)'s 96000 bytes.
    assertTrue(received().length < pcm.length);
  }

  @Test
  void shutdownRequestStopsTheSender() throws Exception {
    byte[] pcm = tone(10);
    startReceiver();
    AudioSenderApp app = new AudioSenderApp(opts("-f", wav(pcm).getPath(), "-R", "-d", "127.0.0.1", "-p", "" + port));
    assertEquals(0, app.run(out, out));
    Thread.sleep(1000);

    // Fired through the shared bus with the test as the producer, after about a second of a
    // 320000-byte tone.
    EventBus.fireAsync(this, AudioDataSender.AudioSenderEvent.SHUTDOWN_REQUEST);

    awaitEnd(app);
    assertTrue(received().length < pcm.length / 2);
  }
}
