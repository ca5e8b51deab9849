// STAND-IN: a small local replacement for the Ascalon web service, for runs and tests of the
// Audio Sender Daemon (001_audio) on loopback. It is not part of the product.
package com.melnero.stub.ascalon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AscalonStubController {

	/** the name a daemon without its own websocket name reports under */
	public static final String DEFAULT_WS = "__DEFAULT__";

	private final SimpMessagingTemplate template;

	@Value("${ascalon.default-websocket:}")
	private String defaultWebsocket;

	@Value("${ascalon.receiver.host:127.0.0.1}")
	private String receiverHost;

	@Value("${ascalon.receiver.port:5500}")
	private int receiverPort;

	/** last status received, by websocket name */
	private final Map<String, String> lastStatus = new ConcurrentHashMap<>();

	public AscalonStubController(SimpMessagingTemplate template) {
		this.template = template;
	}

	/** a daemon reports its status; the reply names the default websocket */
	@PutMapping(path = "/v1/websocket/{name}/status", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<Map<String, String>> putStatus(@PathVariable String name, @RequestBody(required = false) String status) {
		if (defaultWebsocket.isBlank() && DEFAULT_WS.equals(name)) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", "Websocket not found"));
		}
		lastStatus.put(DEFAULT_WS.equals(name) ? defaultWebsocket : name, status == null ? "" : status);
		return ResponseEntity.ok(Map.of("name", defaultWebsocket));
	}

	/** the last status a daemon reported, for a person to read */
	@GetMapping(path = "/v1/websocket/{name}/status", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<String> getStatus(@PathVariable String name) {
		String status = lastStatus.get(DEFAULT_WS.equals(name) ? defaultWebsocket : name);
		return status == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(status);
	}

	/** a person commands the daemons listening on that websocket, e.g. text/plain body "CMD START" */
	@PostMapping(path = "/v1/websocket/{name}/cmd", consumes = MediaType.TEXT_PLAIN_VALUE)
	public String postCmd(@PathVariable String name, @RequestBody String cmd) {
		String topic = "/topic/" + (DEFAULT_WS.equals(name) ? defaultWebsocket : name).toLowerCase() + ".c";
		template.convertAndSend(topic, cmd.trim());
		return "sent to " + topic + ": " + cmd.trim() + "\n";
	}

	/** where the audio is to be streamed */
	@PostMapping(path = "/v1/asr", produces = MediaType.APPLICATION_JSON_VALUE)
	public Map<String, Object> asr(@RequestBody(required = false) String payload) {
		return Map.of("host", receiverHost, "port", receiverPort);
	}
}
