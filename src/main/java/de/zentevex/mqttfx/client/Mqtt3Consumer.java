/*
 * Receives MQTT 3 publishes, counts them and copies each one into the lists of every subscribed
 * topic whose filter matches it. registerFlow drops any earlier stream subscription, runs init,
 * then subscribes to the client's publishes for its subscriptions through applyBackpressure on
 * computation(). Each publish is counted, its payload size is recorded, and it is passed to
 * processMessage. That method is synchronized and runs off the UI thread: it records the topic
 * name, picks the matching topics, builds one Message per topic, and leaves all list updates to
 * the JavaFX thread. All shared state lives in the client model reached through MqttConsumer.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.util.TopicsScanner;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@Singleton
public class Mqtt3Consumer extends MqttConsumer implements Consumer<Mqtt3Publish> {
	private static final Logger LOGGER = LogManager.getLogger(Mqtt3Consumer.class);


	private Disposable inboundSub;

	public Mqtt3Consumer() {
		
	}

	/**
	 * The inherited initialized flag makes this idempotent, so registering the flow again does not
	 * start a second message rate logger.
	 */
	public void init() {
		if (isInitilized()) {
			return;
		}

		startMessageRateLogger();
		setInitilized(true);
	}

	@Override
	public void accept(final @NotNull Mqtt3Publish p) {
		// Publishes that arrive while an unsubscribe is in progress are dropped before they are
		// counted.
		if (isUnsubscribing()) {
			return;
		}

		messagesIncomingCount.incrementAndGet();
		// The size is the remaining byte count of the payload buffer, or 0 when the publish has no
		// payload.
		markIncoming(p.getPayload().map(bb -> bb.remaining()).orElse(0));
		processMessage(p);
	}

	@Override
	public void registerFlow(final @NotNull Mqtt3Client client) {		
		// Disposing first keeps a single inbound subscription feeding processMessage; registering
		// again without it would deliver each publish twice.
		dispose();
		init();

		Flowable<Mqtt3Publish> stream = client.toRx().publishes(MqttGlobalPublishFilter.SUBSCRIBED);

		// subscribing starts the Flowable so messages are delivered
		inboundSub = applyBackpressure(stream, computation())
			.subscribe(
				pub -> {
					if (isUnsubscribing()) {
						return;
					}
					messagesIncomingCount.incrementAndGet();
					markIncoming(pub.getPayload().map(bb -> bb.remaining()).orElse(0));
					processMessage(pub);
				},
				err -> LOGGER.error("MQTT3 inbound stream error", err));
	}
	
	/**
	 * Can be called repeatedly or before any registration, and it always leaves inboundSub null.
	 */
	public void dispose() {
		if (inboundSub != null && !inboundSub.isDisposed()) {
			inboundSub.dispose();
		}
		inboundSub = null;
	}

	/**
	 * Dispatches a received publish to every subscribed topic it matches.
	 * 
	 * @param p the received publish
	 */
	private synchronized void processMessage(@NotNull Mqtt3Publish p) {
		// Publishes still queued after the broker disconnects are dropped here.
		if (getClientModel().isBrokerDisconnected()) {
			return;
		}
		
		
		final var topicName = p.getTopic().toString();
		
		/* collected topic names */
		if (!getClientModel().getCollectedTopics().contains(topicName)) {
			// Each concrete topic name is recorded once, even when no subscription matches it.
			getClientModel().getCollectedTopics().add(topicName);

		}
					

		
		Set<String> subscribed = getClientModel().getSubscribedTopicsMap().keySet();

		// Keys of the subscribed-topics map that match this concrete name, so one publish can
		// reach several topic lists.
		List<String> affected = TopicsScanner.findMatchingTopics(subscribed, topicName);

		// When neither an exact subscription nor any filter matches, the name is added as a new
		// subscribed topic with the next colour and matching is run again, so the message still
		// gets a target list.
		if (!getClientModel().isTopicSubscribed(topicName) && affected.isEmpty()) {
			Topic topic = Topic.from(topicName, getClientModel().getNextColor());
			getClientModel().addSubscribedTopic(topic);
			subscribed = getClientModel().getSubscribedTopicsMap().keySet();
			affected = TopicsScanner.findMatchingTopics(subscribed, topicName);
		}

		for (final String t : affected) {

			Topic topicFromMap = getClientModel().getSubscribedTopicsMap().get(t);
			// Disabled topics are skipped before the counter rises, so they use no sequence
			// number.
			if ((topicFromMap != null && !topicFromMap.isEnabled())) {
				continue;
			}
			
			getClientModel().addReceivedMessagesCount();
		
			// Read after the increment, so the first delivered copy gets sequence 1 and each
			// matching topic gets its own number.
			final int seq = getClientModel().getReceivedMessagesCount();
			final Message msg = Message.of(
					seq,
					Topic.from(topicName),
					p.getPayloadAsBytes(),
					p.getQos().getCode(),
					p.isRetain(),
					false // isRead
			);

			Topic topic = getClientModel().getSubscribedTopicsMap().get(t);
			if (topic == null) {
				continue;
			}

			// memorize if the message was assignet as wildcard topic or specific topic
			if (topic.isWildcardTopic()) {
				msg.setWildcardTopic(topic);
			} else {
				msg.setTopic(topic);
			}

			// The model's message lists are observable and UI-bound, so they are only changed on
			// the JavaFX thread; msg itself is fully built on this worker thread first.
			Runnable task = () -> {
				try {
					getClientModel().setLastReceivedMessage(msg);

					getClientModel().getReceivedMessages().add(msg);
					
					ObservableList<Message> list = topicFromMap != null ? topicFromMap.getMessages() :null;
					
					if (list != null) {
						list.add(msg);
						messagesProcessingCount.incrementAndGet();
						// When showing only the latest message is on, the displayed list is
						// rebuilt after each addition.
						if (getClientModel().isFilterShowLastestMessage()) {
							getClientModel().rebuildMessagesList();
						}
					}

				} catch (Exception e) {
					// The exception is caught inside the task, so one failed list update is logged
					// and does not propagate on the JavaFX thread.
					LOGGER.error("UI update failed", e);
				}
			};
			Platform.runLater(task); 
		}// next topic

	}

}
