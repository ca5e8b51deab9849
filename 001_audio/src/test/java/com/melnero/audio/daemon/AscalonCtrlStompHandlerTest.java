package com.melnero.audio.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.audio.stream.send.AudioSenderEvent;
import com.melnero.event.EventBus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.DeploymentException;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;

class AscalonCtrlStompHandlerTest {

	@Test
	void d5_lostConnectionOrOldKeepaliveAsksForWebsocketRestart() throws Exception {
		AtomicInteger restarts = new AtomicInteger();
		Application app = new Application() {
			@Override
			public void requestWebsocketRestart() {
				restarts.incrementAndGet();
			}
		};
		EventBus.unregister(app, AudioSenderEvent.class, Object.class);
		AtomicInteger disconnects = new AtomicInteger();
		StompSession session = (StompSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { StompSession.class },
				(proxy, method, args) -> {
					if ("disconnect".equals(method.getName())) {
						disconnects.incrementAndGet();
					}
					return null;
				});
		AscalonCtrlStompHandler handler = new AscalonCtrlStompHandler(app, "audio1");
		handler.afterConnected(session, new StompHeaders());

		handler.handleTransportError(session, new ConnectionLostException("Connection closed"));
		assertEquals(1, restarts.get());
		// the service is not back yet: asked again
		handler.handleTransportError(session, new DeploymentException("The HTTP request to initiate the WebSocket connection to [ws://127.0.0.1:9/ws] failed"));
		assertEquals(2, restarts.get());

		handler.handleFrame(new StompHeaders(), "CMD KEEPALIVE");
		assertTrue(handler.checkIfKeepaliveOk());
		assertEquals(2, restarts.get());

		// the last keepalive 151 s ago
		Field last = AscalonCtrlStompHandler.class.getDeclaredField("timeLastKeepaliveReceived");
		last.setAccessible(true);
		last.set(handler, System.currentTimeMillis() - 151000L);
		assertFalse(handler.checkIfKeepaliveOk());
		assertEquals(1, disconnects.get());
		assertEquals(3, restarts.get());
	}

	@Test
	void d5_statusAndKeepaliveRoundsGoOnAfterOneFails() throws Exception {
		AtomicInteger rounds = new AtomicInteger();
		Application app = new Application() {
			@Override
			public boolean sendStatus() {
				rounds.incrementAndGet();
				throw new IllegalStateException("Connection closed");
			}
		};
		EventBus.unregister(app, AudioSenderEvent.class, Object.class);
		Constructor<?> watchman = Class.forName(Application.class.getName() + "$Watchman").getDeclaredConstructor(Application.class, Application.class);
		watchman.setAccessible(true);
		Timer timer = new Timer(true);
		timer.scheduleAtFixedRate((TimerTask) watchman.newInstance(app, app), 0, 20);
		Thread.sleep(500);
		timer.cancel();
		assertTrue(rounds.get() > 1, "rounds " + rounds.get());
	}
}
