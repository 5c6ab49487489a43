package de.zentevex.mqttfx.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public final class PayloadConverterUtil {
	// the buffer's remaining bytes as UTF-8; its position stays where it was
	public static String byteBufferToString(final @NotNull ByteBuffer buffer) {
		return StandardCharsets.UTF_8.decode(buffer.duplicate()).toString();
	}
}
