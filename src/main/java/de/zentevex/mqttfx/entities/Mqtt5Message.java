/*
 * Adds the MQTT 5 properties of a message as one preformatted suffix that toString appends to the
 * base line.
 */
package de.zentevex.mqttfx.entities;

import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperties;

import org.jetbrains.annotations.NotNull;

/**
 * A received MQTT 5 message with its properties; an absent property is "-".
 */
public class Mqtt5Message extends Message {
	private final String properties;

	private Mqtt5Message(final int seq, final @NotNull Topic topic, final byte[] payload, final int qos,
			final boolean retained, final @NotNull String properties) {
		super(seq, topic, payload, qos, retained);
		this.properties = properties;
	}

	public static Mqtt5Message of(final int seq, final @NotNull Topic topic, final byte[] payload, final int qos,
			final boolean retained, final boolean read, final @NotNull Mqtt5UserProperties userProperties,
			final String contentType, final String responseTopic, final String messageExpiryInterval,
			final String correlationData, final String payloadFormatIndicator) {
		// The suffix is built once here from the values as passed, so the caller must supply "-"
		// for absent ones, since a null would print "null". With content type text/plain,
		// correlation data c and one user property, it reads " | contentType=text/plain
		// responseTopic=- ... userProperties=[(k, v)]".
		return new Mqtt5Message(seq, topic, payload, qos, retained, " | contentType=" + contentType
				+ " responseTopic=" + responseTopic + " messageExpiry=" + messageExpiryInterval + " correlationData="
				+ correlationData + " payloadFormat=" + payloadFormatIndicator + " userProperties=" + userProperties);
	}

	@Override
	public String toString() {
		return super.toString() + properties;
	}
}
