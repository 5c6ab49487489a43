/*
 * Holds one received message for display: its sequence number, topic, the optional wildcard filter
 * it was filed under, raw payload, QoS and retain flag. It renders all of these as one text line.
 */
package de.zentevex.mqttfx.entities;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * A received message, with the wildcard filter that it was filed under, if any.
 */
public class Message {
	private final int seq;
	private Topic topic;
	private Topic wildcardTopic;
	private final byte[] payload;
	private final int qos;
	private final boolean retained;

	protected Message(final int seq, final @NotNull Topic topic, final byte[] payload, final int qos,
			final boolean retained) {
		this.seq = seq;
		this.topic = topic;
		this.payload = payload;
		this.qos = qos;
		this.retained = retained;
	}

	public static Message of(final int seq, final @NotNull Topic topic, final byte[] payload, final int qos,
			final boolean retained, final boolean read) {
		return new Message(seq, topic, payload, qos, retained);
	}

	public void setTopic(final @NotNull Topic topic) {
		this.topic = topic;
	}

	public void setWildcardTopic(final Topic wildcardTopic) {
		this.wildcardTopic = wildcardTopic;
	}

	@Override
	public String toString() {
		// For example "#1 sensors/a [sensors/#] qos=0 retained=false: 1". The bracket appears only
		// when a wildcard filter is set, and the payload array, kept as given, is decoded as UTF-8
		// on each call.
		return "#" + seq + " " + topic + (wildcardTopic == null ? "" : " [" + wildcardTopic + "]") + " qos=" + qos
				+ " retained=" + retained + ": " + new String(payload, StandardCharsets.UTF_8);
	}
}
