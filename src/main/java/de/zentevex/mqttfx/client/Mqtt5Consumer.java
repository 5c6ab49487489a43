/*
 * Receives MQTT 5 publishes and copies each one into the lists of every subscribed topic whose
 * filter matches it, carrying the MQTT 5 message properties along. registerFlow drops any earlier
 * stream subscription, runs init, and subscribes to the client's publishes for its subscriptions
 * through applyBackpressure on computation(). Each publish is counted, its payload size is
 * recorded, and it is passed to the synchronized processMessage. That method filters $SYS topics,
 * records the topic name, and builds one Mqtt5Message per enabled matching topic. The observable
 * list updates are posted to the JavaFX thread, and all shared state lives in the client model and
 * app model reached through MqttConsumer.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Mqtt5Message;
import de.zentevex.mqttfx.entities.Topic;
import de.zentevex.mqttfx.util.PayloadConverterUtil;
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
public class Mqtt5Consumer extends MqttConsumer implements Consumer<Mqtt5Publish> {
	private static final Logger LOGGER = LogManager.getLogger(Mqtt5Consumer.class);
	
	private Disposable inboundSub;

	public Mqtt5Consumer() {
		
	}

	/**
	 * The inherited initialized flag means repeated registrations start the message rate logger
	 * only once.
	 */
	public void init() {
		if (isInitilized()) {
			return;
		}

		startMessageRateLogger();
		setInitilized(true);
		
	}

	@Override
	public void accept(final @NotNull Mqtt5Publish p) {
		// Publishes that arrive during an unsubscribe are dropped uncounted.
		if (isUnsubscribing()) {
			return;
		}
		
		messagesIncomingCount.incrementAndGet();
		// The size is the payload buffer's remaining byte count, or 0 when the publish has no
		// payload.
		markIncoming(p.getPayload().map(bb -> bb.remaining()).orElse(0));
		processMessage(p);
	}
	
	@Override
	public void registerFlow(final @NotNull Mqtt5Client client) {
		// Disposing before resubscribing keeps a single stream delivering into processMessage.
		dispose();
		init();
		
		Flowable<Mqtt5Publish> stream = client.toRx().publishes(MqttGlobalPublishFilter.SUBSCRIBED);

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
				err -> LOGGER.error("MQTT5 inbound stream error", err));		
	}
	
	/**
	 * Can be called repeatedly or before any registration, and it always ends with inboundSub
	 * null.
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
	private synchronized void processMessage(@NotNull Mqtt5Publish p) {
		// Publishes still queued after the broker disconnects are discarded.
		if (getClientModel().isBrokerDisconnected()) {
			return;
		}

		final var topicName = p.getTopic().toString();
		
		// Broker $SYS topics are dropped only when the app setting is exactly FALSE; TRUE or a
		// null setting lets them through.
		if (topicName.startsWith("$SYS")) {
			if (Boolean.FALSE.equals(getAppModel().isSysTopicsSubscritionsEnabled())) {
				return;
			}
		}

		/* collected topic names */
		if (!getClientModel().getCollectedTopics().contains(topicName)) {
			// Each concrete topic name is recorded once, even when no subscription matches.
			getClientModel().getCollectedTopics().add(topicName);
		}

	

		Set<String> subscribed = getClientModel().getSubscribedTopicsMap().keySet();

		// Keys of the subscribed-topics map whose filters match this concrete name, so one publish
		// can reach several topic lists.
		List<String> affected = TopicsScanner.findMatchingTopics(subscribed, topicName);

		// With no exact or filter match, the name becomes a new subscribed topic with the next
		// colour and matching is rerun, so the publish still has a target.
		if (!getClientModel().isTopicSubscribed(topicName) && affected.isEmpty()) {
			Topic topic = Topic.from(topicName, getClientModel().getNextColor());
			getClientModel().addSubscribedTopic(topic);
			subscribed = getClientModel().getSubscribedTopicsMap().keySet();
			affected = TopicsScanner.findMatchingTopics(subscribed, topicName);
		}

		for (final String t : affected) {

			Topic topicFromMap = getClientModel().getSubscribedTopicsMap().get(t);
			// Disabled topics are skipped before counting, so they take no sequence number.
			if ((topicFromMap != null && !topicFromMap.isEnabled())) {
				continue;
			}

			getClientModel().addReceivedMessagesCount();
			
			// Read after the increment, so each matching topic gets its own sequence number.
			int seq = getClientModel().getReceivedMessagesCount();

			/**
			 * MQTT 5 properties
			 */
			String contentType = p.getContentType().map(Object::toString).orElse("-");
			String responseTopic = p.getResponseTopic().map(Object::toString).orElse("-");
			// Each absent optional property becomes "-"; the expiry interval is an OptionalLong
			// and is turned into decimal text.
			String meiStr = p.getMessageExpiryInterval().isPresent()
					? String.valueOf(p.getMessageExpiryInterval().getAsLong())
					: "-";
			// Correlation data is binary and is turned into text by PayloadConverterUtil.
			String correlationData = p.getCorrelationData().isPresent()
					? PayloadConverterUtil.byteBufferToString(p.getCorrelationData().get())
					: "-";
			String pfi = p.getPayloadFormatIndicator().map(Object::toString).orElse("-");

			// Stored as a Message so it can go into the same lists, with the user properties and
			// the property strings attached.
			final Message msg = Mqtt5Message.of(
					seq, 
					Topic.from(topicName),
					p.getPayloadAsBytes(), 
					p.getQos().getCode(), 
					p.isRetain(), 
					false, // isRead
					p.getUserProperties(), 
					contentType, 
					responseTopic, 
					meiStr, 
					correlationData, 
					pfi);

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


			// All observable list changes happen in this task on the JavaFX thread; msg is fully
			// built beforehand.
			Runnable task = () -> {				
				try {
					getClientModel().setLastReceivedMessage(msg);
					getClientModel().getReceivedMessages().add(msg);
					
					ObservableList<Message> list = topicFromMap != null ? topicFromMap.getMessages() :null;
					
					if (list != null) {
						list.add(msg);
						messagesProcessingCount.incrementAndGet();
						
						
						// With only the latest message shown, the displayed list is rebuilt after
						// each addition.
						if (getClientModel().isFilterShowLastestMessage()) {
							getClientModel().rebuildMessagesList();
						}
					}

				} catch (Exception e) {
					// Catching inside the task logs a failed update and keeps it from propagating
					// on the JavaFX thread.
					LOGGER.error("UI update failed", e);
				}
			};
			Platform.runLater(task); 
		}// next topic
	}

}
