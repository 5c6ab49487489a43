/*
 * Holds, as a shared singleton, whether $SYS subscriptions are enabled; the value is a nullable
 * Boolean and stays null until set.
 */
package de.zentevex.mqttfx.model;

import jakarta.inject.Singleton;

/**
 * Application settings.
 */
@Singleton
public class AppModel {
	private volatile Boolean sysTopicsSubscritionsEnabled;

	public Boolean isSysTopicsSubscritionsEnabled() {
		return sysTopicsSubscritionsEnabled;
	}

	public void setSysTopicsSubscritionsEnabled(final Boolean enabled) {
		this.sysTopicsSubscritionsEnabled = enabled;
	}
}
