/*
 * Gives the MQTT 3 and MQTT 5 consumers their shared parts: field-injected singleton models,
 * atomic counters of incoming messages, processed messages and incoming bytes, two volatile flags,
 * a once-a-second rate logger and an unbounded-buffer helper that moves a stream onto a scheduler.
 * Both registerFlow overloads throw by default, so each subclass overrides only the one for its
 * protocol version.
 */
package de.zentevex.mqttfx.client;

import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;

import de.zentevex.mqttfx.model.AppModel;
import de.zentevex.mqttfx.model.ClientModel;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base of both consumers: the injected models, the counters and the Rx plumbing.
 */
public abstract class MqttConsumer {
	private static final Logger LOGGER = LogManager.getLogger(MqttConsumer.class);

	protected final AtomicLong messagesIncomingCount = new AtomicLong();
	protected final AtomicLong messagesProcessingCount = new AtomicLong();
	private final AtomicLong bytesIncomingCount = new AtomicLong();

	@Inject
	private ClientModel clientModel;
	@Inject
	private AppModel appModel;

	private volatile boolean initilized;
	private volatile boolean unsubscribing;

	public ClientModel getClientModel() {
		return clientModel;
	}

	public AppModel getAppModel() {
		return appModel;
	}

	protected void markIncoming(final int bytes) {
		bytesIncomingCount.addAndGet(bytes);
	}

	public boolean isInitilized() {
		return initilized;
	}

	public void setInitilized(final boolean initilized) {
		this.initilized = initilized;
	}

	public boolean isUnsubscribing() {
		return unsubscribing;
	}

	public void setUnsubscribing(final boolean unsubscribing) {
		this.unsubscribing = unsubscribing;
	}

	// logs each second with incoming messages the messages and bytes of that second
	protected void startMessageRateLogger() {
		Flowable.interval(1, TimeUnit.SECONDS).subscribe(tick -> {
			// getAndSet takes the second's count and zeroes it in one step, so a message arriving
			// meanwhile lands in the next second. Bytes are zeroed only on a logged second, so
			// bytes counted with no message carry over. One publish of three bytes logs
			// "Mqtt3Consumer: 1 msg/s, 3 bytes/s, 0 processed".
			final long messages = messagesIncomingCount.getAndSet(0);
			if (messages > 0) {
				LOGGER.info("{}: {} msg/s, {} bytes/s, {} processed", getClass().getSimpleName(), messages,
						bytesIncomingCount.getAndSet(0), messagesProcessingCount.get());
			}
		});
	}

	// buffers without bound, so no publish is lost
	protected <T> Flowable<T> applyBackpressure(final @NotNull Flowable<T> stream, final @NotNull Scheduler scheduler) {
		// The buffer sits before observeOn, so a fast producer fills memory instead of failing
		// with a backpressure error.
		return stream.onBackpressureBuffer().observeOn(scheduler);
	}

	protected Scheduler computation() {
		return Schedulers.computation();
	}

	public void registerFlow(final @NotNull Mqtt3Client client) {
		throw new IllegalArgumentException("not an MQTT 3 consumer");
	}

	public void registerFlow(final @NotNull Mqtt5Client client) {
		throw new IllegalArgumentException("not an MQTT 5 consumer");
	}
}
