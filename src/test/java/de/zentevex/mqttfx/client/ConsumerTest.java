/*
 * Tests the consumers end to end against a mosquitto broker started on a free port, and also by
 * feeding publishes straight to accept. It then checks the ClientModel's collected topics,
 * counters and rendered message lines. Each test instance builds its own injector, so the
 * singleton models and consumers start fresh per test. It also checks TopicsScanner's matching
 * rules and the rate logger's output.
 */
package de.zentevex.mqttfx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientBuilder;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.AppModel;
import de.zentevex.mqttfx.model.ClientModel;
import de.zentevex.mqttfx.util.TopicsScanner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConsumerTest {
	private static Process broker;
	private static int port;

	private final Injector injector = Guice.createInjector();
	private final ClientModel model = injector.getInstance(ClientModel.class);

	@BeforeAll
	static void start() throws Exception {
		Platform.startup(() -> {
		});
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Needs mosquitto on the path. The free port found above is handed to it, and the
		// half-second sleep gives it time to listen.
		broker = new ProcessBuilder("mosquitto", "-p", "" + port).start();
		Thread.sleep(500);
	}

	@AfterAll
	static void stop() {
		broker.destroy();
	}

	private MqttClientBuilder client() {
		// Registers one wildcard topic and one exact topic, so a publish on sensors/a files under
		// sensors/# and one on home/temp files under its own name.
		model.addSubscribedTopic(Topic.from("sensors/#"));
		model.addSubscribedTopic(Topic.from("home/temp"));
		return MqttClient.builder().serverPort(port).addConnectedListener(context -> model.setBrokerDisconnected(false))
				.addDisconnectedListener(context -> model.setBrokerDisconnected(true));
	}

	// waits for the count, for a double delivery, then for the FX thread
	private List<String> received(final int count) throws Exception {
		// Polls up to 100 times at 50 ms, five seconds in all, for the count. The extra 200 ms
		// lets a duplicate delivery arrive, and the runLater latch passes only after earlier FX
		// updates to the list have run.
		for (int i = 0; i < 100 && model.getReceivedMessagesCount() < count; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		final CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(latch::countDown);
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		return model.getReceivedMessages().stream().map(Object::toString).toList();
	}

	private void send(final int version, final String topic) {
		if (version == 3) {
			// Calls accept directly with a three-byte zero payload, skipping the broker.
			injector.getInstance(Mqtt3Consumer.class).accept(Mqtt3Publish.builder().topic(topic).payload(new byte[3]).build());
		} else {
			injector.getInstance(Mqtt5Consumer.class).accept(Mqtt5Publish.builder().topic(topic).payload(new byte[3]).build());
		}
	}

	/**
	 * Registering the flow twice and subscribing to # must still file each publish once, numbered
	 * in arrival order.
	 */
	@Test
	void mqtt3FilesPublishesOnceWhenRegisteredTwice() throws Exception {
		final var client = client().useMqttVersion3().buildBlocking();
		client.connect();
		injector.getInstance(Mqtt3Consumer.class).registerFlow(client);
		injector.getInstance(Mqtt3Consumer.class).registerFlow(client);
		client.subscribeWith().topicFilter("#").send();
		client.publishWith().topic("sensors/a").payload("1".getBytes()).send();
		client.publishWith().topic("home/temp").payload("2".getBytes()).send();
		assertEquals(List.of("#1 sensors/a [sensors/#] qos=0 retained=false: 1", "#2 home/temp qos=0 retained=false: 2"),
				received(2));
		assertEquals(List.of("sensors/a", "home/temp"), model.getCollectedTopics());
	}

	/**
	 * Absent properties print as "-", and correlation data prints as its text, here c.
	 */
	@Test
	void mqtt5CopiesProperties() throws Exception {
		final var client = client().useMqttVersion5().buildBlocking();
		client.connect();
		injector.getInstance(Mqtt5Consumer.class).registerFlow(client);
		client.subscribeWith().topicFilter("#").send();
		client.publishWith().topic("sensors/a").payload("1".getBytes()).contentType("text/plain")
				.correlationData("c".getBytes()).userProperties().add("k", "v").applyUserProperties().send();
		client.publishWith().topic("home/temp").payload("2".getBytes()).send();
		final List<String> received = received(2);
		assertEquals("#1 sensors/a [sensors/#] qos=0 retained=false: 1 | contentType=text/plain responseTopic=- "
				+ "messageExpiry=- correlationData=c payloadFormat=- userProperties=[(k, v)]", received.get(0));
		assertTrue(received.get(1).startsWith("#2 home/temp qos=0 retained=false: 2 | contentType=-"));
	}

	@Test
	void topicsMatchByMqttRules() {
		// a/b matches a/#, a/+ and #. a matches a/# as its parent level, and also #. $SYS/x
		// matches only $SYS/#, since # as the first level skips $ topics.
		final Set<String> filters = Set.of("a/#", "a/+", "#", "+/x", "$SYS/#");
		assertEquals(Set.of("a/#", "a/+", "#"), Set.copyOf(TopicsScanner.findMatchingTopics(filters, "a/b")));
		assertEquals(Set.of("a/#", "#"), Set.copyOf(TopicsScanner.findMatchingTopics(filters, "a")));
		assertEquals(List.of("$SYS/#"), TopicsScanner.findMatchingTopics(filters, "$SYS/x"));
	}

	/**
	 * The model starts disconnected, so the first send files nothing. The second is dropped
	 * because both consumers are unsubscribing.
	 */
	@ParameterizedTest
	@ValueSource(ints = { 3, 5 })
	void filesNothingWhileDisconnectedOrUnsubscribing(final int version) {
		send(version, "a");
		model.setBrokerDisconnected(false);
		injector.getInstance(Mqtt3Consumer.class).setUnsubscribing(true);
		injector.getInstance(Mqtt5Consumer.class).setUnsubscribing(true);
		send(version, "a");
		assertEquals(List.of(), model.getCollectedTopics());
	}

	/**
	 * Traced: off is disabled and skipped, new is filed as #1 and #2, and b as #3, so received(3)
	 * waits for three. With show-latest on, only #2 new and #3 b remain, and new takes DARKORANGE
	 * because off used STEELBLUE.
	 */
	@ParameterizedTest
	@ValueSource(ints = { 3, 5 })
	void skipsDisabledAddsUnmatchedWithNextColorAndKeepsLatest(final int version) throws Exception {
		model.setBrokerDisconnected(false);
		model.setFilterShowLastestMessage(true);
		final Topic disabled = Topic.from("off", model.getNextColor());
		disabled.setEnabled(false);
		model.addSubscribedTopic(disabled);
		send(version, "off");
		send(version, "new");
		send(version, "new");
		send(version, "b");
		assertEquals(Set.of("#2 new", "#3 b"), Set.copyOf(received(3).stream().map(m -> m.split(" qos")[0]).toList()));
		assertEquals(Color.DARKORANGE, model.getSubscribedTopicsMap().get("new").getColor());
	}

	/**
	 * Two threads send 3000 publishes each at the same time, and all 6000 must be filed.
	 */
	@ParameterizedTest
	@ValueSource(ints = { 3, 5 })
	void filesEachPublishWhenBothPathsDeliverAtOnce(final int version) throws Exception {
		model.setBrokerDisconnected(false);
		final Runnable sends = () -> IntStream.range(0, 3000).forEach(i -> send(version, "t" + i));
		new Thread(sends).start();
		sends.run();
		assertEquals(6000, received(6000).size());
	}

	/**
	 * The setting starts null, so $SYS/a is kept. Only after it is set to false is $SYS/b dropped.
	 */
	@Test
	void dropsSysTopicsOnlyWhenSettingIsFalse() {
		model.setBrokerDisconnected(false);
		send(5, "$SYS/a");
		injector.getInstance(AppModel.class).setSysTopicsSubscritionsEnabled(false);
		send(5, "$SYS/b");
		assertEquals(List.of("$SYS/a"), model.getCollectedTopics());
	}

	@Test
	void rateLoggerLogsIncomingMessagesAndBytes() throws Exception {
		// The log line is expected on standard output, so it is captured here and restored before
		// asserting. The 1.5 s wait covers at least one one-second tick, and the 3 bytes come from
		// the zero payload.
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		injector.getInstance(Mqtt3Consumer.class).init();
		send(3, "a");
		Thread.sleep(1500);
		System.setOut(stdout);
		assertTrue(out.toString().contains("Mqtt3Consumer: 1 msg/s, 3 bytes/s, 0 processed"));
	}
}
