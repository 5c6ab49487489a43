package de.zentevex.mqttfx.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Matches topic names against subscription filters by the MQTT rules.
 */
public final class TopicsScanner {
	public static List<String> findMatchingTopics(final @NotNull Set<String> filters, final @NotNull String topic) {
		return filters.stream().filter(filter -> matches(filter, topic)).collect(Collectors.toList());
	}

	private static boolean matches(final String filter, final String topic) {
		// a filter that starts with a wildcard matches no $ topic
		if (topic.startsWith("$") && (filter.startsWith("+") || filter.startsWith("#"))) {
			return false;
		}
		final String[] filterLevels = filter.split("/", -1);
		final String[] topicLevels = topic.split("/", -1);
		for (int i = 0; i < filterLevels.length; i++) {
			// # matches all that follows, the parent level itself included
			if (filterLevels[i].equals("#")) {
				return true;
			}
			if (i >= topicLevels.length || !(filterLevels[i].equals("+") || filterLevels[i].equals(topicLevels[i]))) {
				return false;
			}
		}
		return filterLevels.length == topicLevels.length;
	}
}
