/*
 * Runs a console MQTT client. It checks the arguments, starts the JavaFX toolkit, takes the
 * singleton models from a Guice injector, files each filter as a coloured subscribed topic and
 * prints every message added to the received list. It then connects a blocking MQTT 3 or 5 client
 * whose listeners keep the model's connection flag current, registers the matching consumer,
 * subscribes each filter and parks the main thread for good.
 */
package de.zentevex.mqttfx;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientBuilder;

import de.zentevex.mqttfx.client.Mqtt3Consumer;
import de.zentevex.mqttfx.client.Mqtt5Consumer;
import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.model.AppModel;
import de.zentevex.mqttfx.model.ClientModel;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;

/**
 * Console start: connects to a broker, subscribes the filters and prints each message filed.
 */
public final class Main {
	public static void main(final String[] args) throws InterruptedException {
		final List<String> params = new ArrayList<>(List.of(args));
		// Removing the flag wherever it stands keeps it out of the positional arguments, so "h
		// 1883 5 a/# --no-sys-topics" leaves four params and passes the check below.
		final boolean noSysTopics = params.remove("--no-sys-topics");
		if (params.size() < 4 || !List.of("3", "5").contains(params.get(2))) {
			System.err.println("usage: Main HOST PORT VERSION(3|5) FILTER... [--no-sys-topics]");
			System.exit(2);
		}
		// The toolkit must run before any model list is touched, since those lists are handled on
		// the FX thread.
		Platform.startup(() -> {
		});
		final Injector injector = Guice.createInjector();
		final ClientModel clientModel = injector.getInstance(ClientModel.class);
		if (noSysTopics) {
			injector.getInstance(AppModel.class).setSysTopicsSubscritionsEnabled(false);
		}
		final List<String> filters = params.subList(3, params.size());
		filters.forEach(filter -> clientModel.addSubscribedTopic(Topic.from(filter, clientModel.getNextColor())));
		clientModel.getReceivedMessages().addListener((ListChangeListener<Message>) change -> {
			while (change.next()) {
				change.getAddedSubList().forEach(System.out::println);
			}
		});
		final MqttClientBuilder builder = MqttClient.builder().serverHost(params.get(0))
				.serverPort(Integer.parseInt(params.get(1)))
				.addConnectedListener(context -> clientModel.setBrokerDisconnected(false))
				.addDisconnectedListener(context -> clientModel.setBrokerDisconnected(true));
		if (params.get(2).equals("3")) {
			final var client = builder.useMqttVersion3().buildBlocking();
			client.connect();
			injector.getInstance(Mqtt3Consumer.class).registerFlow(client);
			filters.forEach(filter -> client.subscribeWith().topicFilter(filter).send());
		} else {
			final var client = builder.useMqttVersion5().buildBlocking();
			client.connect();
			injector.getInstance(Mqtt5Consumer.class).registerFlow(client);
			filters.forEach(filter -> client.subscribeWith().topicFilter(filter).send());
		}
		// Joining its own thread never returns, which keeps the process alive while the client
		// delivers.
		Thread.currentThread().join();
	}
}
