package com.lanvidor.radarlite;

import android.content.Context;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One Bluetooth device as the scans see it, and the settings store: the option bits, the type
 * filter and the paired device, kept in the private file rL.
 */
final class DEV {
	/** An address whose bits above typeShift differ from typeValue is not a device's. */
	static final int typeShift = 48;
	static final long typeValue = 0L;
	/**
	 * [1] option bits, [2] 1 when a paired device follows: address, idPart1..3, kind, reference
	 * rssi (the constructor's order), name length and up to 33 name chars; [72] the type filter,
	 * -1 for every kind.
	 */
	static final byte[] settings = new byte[73];
	static DEV selected;
	static Context owner, context;

	long address, idPart1, idPart2;
	int idPart3, lastSeen;
	byte kind, rssi, battery;
	char[] name, url;
	short temperature, humidity;
	boolean encrypted;

	static {
		settings[72] = -1;
	}

	DEV(long address, long idPart1, long idPart2, int idPart3, byte kind, byte rssi, char[] url, short temperature, short humidity, byte battery, boolean encrypted) {
		this.address = address;
		this.idPart1 = idPart1;
		this.idPart2 = idPart2;
		this.idPart3 = idPart3;
		this.kind = kind;
		this.rssi = rssi;
		this.url = url;
		this.temperature = temperature;
		this.humidity = humidity;
		this.battery = battery;
		this.encrypted = encrypted;
	}

	/** A blank scan result for the MAC text "AA:BB:CC:DD:EE:FF"; other text gives address -1. */
	static DEV create(String mac, byte rssi) {
		long address = mac != null && mac.length() == 17 ? 0L : -1L;
		for (int i = 0; address >= 0 && i < 17; i++) {
			final int digit = Character.digit(mac.charAt(i), 16);
			if (i % 3 == 2 ? mac.charAt(i) != ':' : digit < 0)
				address = -1L;
			else if (i % 3 != 2)
				address = address << 4 | digit;
		}
		return new DEV(address, 0L, 0L, 0, (byte) -1, rssi, null, Short.MIN_VALUE, Short.MIN_VALUE, (byte) 0, false);
	}

	/** Writes the MAC as 17 chars, upper-case hex pairs split by colons, at offset. */
	final char[] toChars(char[] buffer, int offset) {
		for (int shift = 40; shift >= 0; shift -= 8) {
			buffer[offset++] = Character.toUpperCase(Character.forDigit((int) (address >>> shift + 4) & 15, 16));
			buffer[offset++] = Character.toUpperCase(Character.forDigit((int) (address >>> shift) & 15, 16));
			if (shift != 0)
				buffer[offset++] = ':';
		}
		return buffer;
	}

	/** The same device: the same address and kinds that share a bit. */
	@Override
	public final boolean equals(Object o) {
		return o instanceof DEV && ((DEV) o).address == address && (((DEV) o).kind & kind) != 0;
	}

	/** Keeps txPower, the signal expected at one metre, as the reference; 0 takes the received rssi. */
	final void setTxPower(int rssi, int txPower) {
		this.rssi = (byte) (txPower != 0 ? txPower : rssi);
	}

	/** The battery voltage as a percentage: 2000 mV is 0, 3000 mV is 100. */
	final void setBatteryVoltage(int millivolts) {
		battery = (byte) Math.max(0, Math.min(100, (millivolts - 2000) / 10));
	}

	/** Big-endian tenths of a degree and of a percent as 8.8 fixed point; humidity 0,0 is none. */
	final void setReadings(byte tempHigh, byte tempLow, byte humHigh, byte humLow) {
		temperature = (short) Math.round((short) (tempHigh << 8 | tempLow & 0xff) * 25.6f);
		if ((humHigh | humLow) != 0)
			humidity = (short) Math.round((short) (humHigh << 8 | humLow & 0xff) * 25.6f);
	}

	/** Reads rL into settings (defaults without it) and rebuilds the paired device from it. */
	static void init(Context c) {
		owner = context = c;
		Arrays.fill(settings, (byte) 0);
		settings[72] = -1;
		try (FileInputStream in = c.openFileInput("rL")) {
			in.read(settings, 0, 73);
		} catch (Exception e) {}
		selected = null;
		final ByteBuffer b = ByteBuffer.wrap(settings, 2, 70);
		if (b.get() == 1) {
			selected = new DEV(b.getLong(), b.getLong(), b.getLong(), b.getInt(), b.get(), b.get(), null, Short.MIN_VALUE, Short.MIN_VALUE, (byte) 0, false);
			final int length = b.get();
			if (length > 0) {
				selected.name = new char[length];
				for (int i = 0; i < length; i++)
					selected.name[i] = (char) b.get();
			}
		}
	}

	/** Writes the paired device into settings and the settings into rL. */
	static void save() {
		final DEV d = selected;
		final ByteBuffer b = ByteBuffer.wrap(settings, 2, 70);
		if (d != null) {
			b.put((byte) 1).putLong(d.address).putLong(d.idPart1).putLong(d.idPart2).putInt(d.idPart3).put(d.kind).put(d.rssi);
			final int length = d.name == null ? 0 : Math.min(33, d.name.length);
			b.put((byte) length);
			for (int i = 0; i < length; i++)
				b.put((byte) d.name[i]);
		} else
			b.put((byte) 0);
		new Saver().start();
	}
}
