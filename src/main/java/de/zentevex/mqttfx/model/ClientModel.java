/*
 * Shared singleton state for the client: the topic names seen, the subscribed topics keyed by
 * name, the FX-observable list of received messages, counters, a colour rotation, and connection
 * and filter flags. Delivery threads use the concurrent collections and atomics, while
 * rebuildMessagesList refills the observable list from each topic's own messages.
 */
package de.zentevex.mqttfx.model;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import org.jetbrains.annotations.NotNull;

/**
 * Subscribed topics and received messages. The observable lists belong to the FX thread.
 */
@Singleton
public class ClientModel {
	private static final Color[] COLORS = { Color.STEELBLUE, Color.DARKORANGE, Color.SEAGREEN, Color.CRIMSON };

	private final List<String> collectedTopics = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by exact name. Adding a topic whose name is already present replaces the earlier one
	 * and its messages, and iteration order is unspecified.
	 */
	private final Map<String, Topic> subscribedTopicsMap = new ConcurrentHashMap<>();
	private final ObservableList<Message> receivedMessages = FXCollections.observableArrayList();
	private final AtomicInteger receivedMessagesCount = new AtomicInteger();
	private final AtomicInteger nextColor = new AtomicInteger();
	/**
	 * Starts true, so nothing counts as connected until the client's connected listener runs.
	 */
	private volatile boolean brokerDisconnected = true;
	private volatile boolean filterShowLastestMessage;
	private Message lastReceivedMessage;

	// set by the MQTT client's connected and disconnected listeners
	public void setBrokerDisconnected(final boolean brokerDisconnected) {
		this.brokerDisconnected = brokerDisconnected;
	}

	public boolean isBrokerDisconnected() {
		return brokerDisconnected;
	}

	public List<String> getCollectedTopics() {
		return collectedTopics;
	}

	public Map<String, Topic> getSubscribedTopicsMap() {
		return subscribedTopicsMap;
	}

	public boolean isTopicSubscribed(final @NotNull String topicName) {
		return subscribedTopicsMap.containsKey(topicName);
	}

	public void addSubscribedTopic(final @NotNull Topic topic) {
		subscribedTopicsMap.put(topic.getName(), topic);
	}

	public Color getNextColor() {
		// floorMod keeps the index between 0 and 3 even once the counter wraps negative. Calls go
		// STEELBLUE, DARKORANGE, SEAGREEN, CRIMSON, then STEELBLUE again on the fifth.
		return COLORS[Math.floorMod(nextColor.getAndIncrement(), COLORS.length)];
	}

	public void addReceivedMessagesCount() {
		receivedMessagesCount.incrementAndGet();
	}

	public int getReceivedMessagesCount() {
		return receivedMessagesCount.get();
	}

	public void setLastReceivedMessage(final Message message) {
		this.lastReceivedMessage = message;
	}

	public ObservableList<Message> getReceivedMessages() {
		return receivedMessages;
	}

	public boolean isFilterShowLastestMessage() {
		return filterShowLastestMessage;
	}

	public void setFilterShowLastestMessage(final boolean filterShowLastestMessage) {
		this.filterShowLastestMessage = filterShowLastestMessage;
	}

	// refills the received messages from the topics; with the filter on, the last of each
	public void rebuildMessagesList() {
		final List<Message> messages = new ArrayList<>();
		for (final Topic topic : subscribedTopicsMap.values()) {
			final List<Message> list = topic.getMessages();
			// With the filter on, a topic holding m1 and m2 adds only m2. The emptiness check
			// avoids calling subList(-1, 0) on a topic with no messages.
			messages.addAll(filterShowLastestMessage && !list.isEmpty() ? list.subList(list.size() - 1, list.size()) : list);
		}
		receivedMessages.setAll(messages);
	}
}
