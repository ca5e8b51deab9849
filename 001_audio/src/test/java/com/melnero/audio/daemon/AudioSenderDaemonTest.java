package com.melnero.audio.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnero.audio.stream.receive.AudioDataReceiver;
import com.melnero.stub.ascalon.AscalonStubApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The daemon as it runs: reporting to the (stand-in) Ascalon web service, commanded through it,
 * streaming the stand-in audio source to a receiver on loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AudioSenderDaemonTest {

	private static final long WAIT = 40000;
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@TempDir
	static Path tmp;

	private static File recvDir;
	private static AudioDataReceiver receiver;
	private static ConfigurableApplicationContext ascalon;
	private static ConfigurableApplicationContext daemon;
	private static String ascalonUrl;
	private static String daemonUrl;

	@BeforeAll
	static void startAll() throws Exception {
		// 60 s of a 440 Hz tone as the stand-in audio source
		byte[] pcm = new byte[16000 * 2 * 60];
		ByteBuffer bb = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < pcm.length / 2; i++) {
			bb.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
		}
		AudioFormat fmt = new AudioFormat(16000, 16, 1, true, false);
		File wav = tmp.resolve("tone.wav").toFile();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length / 2), AudioFileFormat.Type.WAVE, wav);
		System.setProperty("audiodevice.capture.file", wav.getAbsolutePath());

		recvDir = Files.createDirectory(tmp.resolve("recv")).toFile();
		int receiverPort = freePort();
		receiver = new AudioDataReceiver(new InetSocketAddress("127.0.0.1", receiverPort));
		receiver.setDirectory(recvDir);
		receiver.startListen();

		ascalon = SpringApplication.run(AscalonStubApplication.class, "--server.address=127.0.0.1", "--server.port=0",
				"--ascalon.default-websocket=audio1", "--ascalon.receiver.port=" + receiverPort,
				"--spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration");
		String ascalonHost = "127.0.0.1:" + ascalon.getEnvironment().getProperty("local.server.port");
		ascalonUrl = "http://" + ascalonHost;

		File json = tmp.resolve("ascalon.json").toFile();
		Files.writeString(json.toPath(), "{\"host\": \"" + ascalonUrl + "\", \"jwt\": \"Bearer t\", \"ws\": \"ws://" + ascalonHost + "/ws\","
				+ " \"payloadWS\": {}, \"payloadASR\": {\"sessions\": [{\"websocket\": {\"name\": \"\"}}], \"audio\": {\"rate\": 16000}}}");
		File settings = tmp.resolve("daemon.properties").toFile();
		Files.writeString(settings.toPath(), "server.address=127.0.0.1\nserver.port=0\n");
		System.setProperty("spring.config.location", "file:" + settings.getAbsolutePath());

		daemon = SpringApplication.run(Application.class, "-j", json.getAbsolutePath(), "-s", "stub-capture");
		daemonUrl = "http://127.0.0.1:" + daemon.getEnvironment().getProperty("local.server.port");
	}

	@AfterAll
	static void stopAll() {
		if (daemon != null) {
			daemon.getBean(Application.class).stopSender();
			daemon.getBean(Application.class).stopWSReceiver();
			daemon.close();
		}
		if (ascalon != null) {
			ascalon.close();
		}
		System.clearProperty("spring.config.location");
	}

	@Test
	@Order(1)
	void d1_reportsStatusAndLearnsDefaultWebsocketName() throws Exception {
		// reported as __DEFAULT__, then told to use "audio1": the next report names it
		waitFor("status naming the default websocket", () -> get(ascalonUrl + "/v1/websocket/audio1/status").contains("\"audio1\""));
		JsonNode status = MAPPER.readTree(get(ascalonUrl + "/v1/websocket/audio1/status")).get("status");
		assertTrue(status.toString().contains("Audio Sender Daemon"));
		assertTrue(status.toString().contains("stub-capture"));
	}

	@Test
	@Order(2)
	void d2_startStreamsTheSourceToTheReceiverAndStopEndsIt() throws Exception {
		Set<String> before = files();
		command("CMD START");
		waitFor("a new audio file of over 1 s", () -> newFile(before) != null && newFile(before).length() > 32000);
		waitFor("running", () -> running());
		command("CMD STOP");
		waitFor("stopped", () -> !running());

		// raw 16-bit mono 16 kHz samples of the tone
		byte[] got = Files.readAllBytes(newFile(before).toPath());
		ByteBuffer bb = ByteBuffer.wrap(got).order(ByteOrder.LITTLE_ENDIAN);
		int max = 0;
		for (int i = 0; i < got.length / 2; i++) {
			max = Math.max(max, bb.getShort());
		}
		assertTrue(max > 7000 && max <= 8000, "peak " + max);
	}

	@Test
	@Order(3)
	void d3_muteAndUnmuteReachTheReceiverSession() throws Exception {
		Set<String> before = files();
		command("CMD START");
		waitFor("a new audio file", () -> newFile(before) != null && newFile(before).length() > 0);
		int sid = Integer.parseInt(newFile(before).getName().split("-")[1]);
		command("CMD MUTE");
		waitFor("muted", () -> receiver.getSessionReceiver(sid).getCurrentMuteDuration() != null);
		command("CMD UNMUTE");
		waitFor("unmuted", () -> receiver.getSessionReceiver(sid).getCurrentMuteDuration() == null);
		command("CMD STOP");
		waitFor("stopped", () -> !running());
	}

	@Test
	@Order(4)
	void d4_optsMergesANewOption() throws Exception {
		command("CMD OPTS -L 20");
		waitFor("reported silence 20", () -> get(ascalonUrl + "/v1/websocket/audio1/status").replaceAll("\\s", "")
				.contains("{\"label\":\"silence\",\"value\":\"20\"}"));
		assertTrue(get(ascalonUrl + "/v1/websocket/audio1/status").contains("stub-capture"));
	}

	@Test
	@Order(6)
	void d6_httpEndpoints() throws Exception {
		assertEquals("Hello, Ann!", MAPPER.readTree(get(daemonUrl + "/greeting?name=Ann")).get("content").asText());
		assertEquals("false", MAPPER.readTree(get(daemonUrl + "/status")).get("running").asText());
		get(daemonUrl + "/start");
		waitFor("running", () -> running());
		get(daemonUrl + "/stop");
		waitFor("stopped", () -> !running());
	}

	private static boolean running() {
		return get(daemonUrl + "/status").contains("\"running\":true");
	}

	private static void command(String cmd) throws Exception {
		HttpRequest req = HttpRequest.newBuilder(URI.create(ascalonUrl + "/v1/websocket/audio1/cmd"))
				.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(cmd)).build();
		assertEquals(200, HTTP.send(req, HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	private static String get(String url) {
		try {
			return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			return "";
		}
	}

	private static Set<String> files() {
		return Arrays.stream(recvDir.list()).collect(Collectors.toSet());
	}

	private static File newFile(Set<String> before) {
		return Arrays.stream(recvDir.listFiles()).filter(f -> !before.contains(f.getName())).findFirst().orElse(null);
	}

	private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		while (!cond.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(200);
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
