// STAND-IN: a small local replacement for the Ascalon web service, for runs and tests of the
// Audio Sender Daemon (001_audio) on loopback. It is not part of the product.
package com.melnero.stub.ascalon;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * Stand-in Ascalon web service: status reports, the command websocket (STOMP over plain
 * WebSocket, simple broker for /topic) and the audio receiver lookup.
 */
@SpringBootApplication
public class AscalonStubApplication {

	public static void main(String[] args) {
		SpringApplication.run(AscalonStubApplication.class, args);
	}

	@Configuration
	@EnableWebSocketMessageBroker
	public static class StompConfig implements WebSocketMessageBrokerConfigurer {

		@Value("${ascalon.ws-path:/ws}")
		private String wsPath;

		@Override
		public void registerStompEndpoints(StompEndpointRegistry registry) {
			registry.addEndpoint(wsPath);
		}

		@Override
		public void configureMessageBroker(MessageBrokerRegistry registry) {
			registry.enableSimpleBroker("/topic");
		}
	}
}
