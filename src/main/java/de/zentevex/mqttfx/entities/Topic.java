/*
 * Describes a subscribed topic name or filter with an optional display colour, its own observable
 * list of messages and a volatile enabled flag, which starts true.
 */
package de.zentevex.mqttfx.entities;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import org.jetbrains.annotations.NotNull;

/**
 * A topic name or filter, with its colour and its messages.
 */
public class Topic {
	private final String name;
	private final Color color;
	/**
	 * Each topic keeps its own list, and ClientModel.rebuildMessagesList reads these lists to
	 * refill the shared received list.
	 */
	private final ObservableList<Message> messages = FXCollections.observableArrayList();
	private volatile boolean enabled = true;

	private Topic(final @NotNull String name, final Color color) {
		this.name = name;
		this.color = color;
	}

	public static Topic from(final @NotNull String name) {
		return new Topic(name, null);
	}

	public static Topic from(final @NotNull String name, final Color color) {
		return new Topic(name, color);
	}

	public String getName() {
		return name;
	}

	public Color getColor() {
		return color;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public ObservableList<Message> getMessages() {
		return messages;
	}

	public boolean isWildcardTopic() {
		// Any + or # anywhere in the name counts, so "sensors/#" is a wildcard and "home/temp" is
		// not.
		return name.contains("+") || name.contains("#");
	}

	@Override
	public String toString() {
		return name;
	}
}
