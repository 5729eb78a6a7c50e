/*
 * Builds a windowless MicroEmulator once per JVM so MIDP classes work inside JUnit. start installs
 * a context whose display, input, device display and font manager are J2SE implementations,
 * creates a resizable device with a 240x320 display rectangle, and registers an emulator that
 * keeps record stores in memory. recordStores doubles as the started flag and is assigned last, so
 * start runs again if an earlier setup threw. clearRecordStores calls start itself, so a test may
 * call it first.
 */
package com.obvilio;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator 2.0.4 set up in the test's own process, without a window: a resizable 240x320 device,
 * so that Image, Font, Graphics, Canvas and RecordStore (kept in memory) work in unit tests.
 * Resources (/res/...) come from the test classpath.
 */
public final class MidpHost {

	private static MemoryRecordStoreManager recordStores;

	private MidpHost() {
	}

	/** Sets the emulator up once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (recordStores != null) {
			return;
		}
		// Set before any emulator class is created, so AWT does not try to open a display.
		System.setProperty("java.awt.headless", "true");
		final EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(final String name) {
				// Class.getResourceAsStream treats a name without a leading slash as relative to
				// the package, so "/" is added to look it up from the classpath root.
				return MidpHost.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
			}

			public boolean platformRequest(final String url) {
				return false;
			}
		};
		try {
			final DeviceImpl device = DeviceImpl.create(context, MidpHost.class.getClassLoader(),
					DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
			DeviceFactory.setDevice(device);
			((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
		} catch (final java.io.IOException e) {
			throw new IllegalStateException("MicroEmulator device: " + e);
		}
		final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		final MicroEmulator emulator = new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() {
				return stores;
			}

			public Launcher getLauncher() {
				return null;
			}

			public String getAppProperty(final String key) {
				return null;
			}

			public InputStream getResourceAsStream(final String name) {
				return context.getResourceAsStream(name);
			}

			public void notifyDestroyed(final MIDletContext midletContext) {
			}

			public void destroyMIDletContext(final MIDletContext midletContext) {
			}

			public int checkPermission(final String permission) {
				return 1;
			}

			public boolean platformRequest(final String url) {
				return false;
			}
		};
		// The manager is bound to the emulator before the emulator is registered with
		// MIDletBridge.
		stores.init(emulator);
		MIDletBridge.setMicroEmulator(emulator);
		// Assigned only after every step above succeeded.
		recordStores = stores;
	}

	/** Forgets every record store (a fresh phone). */
	public static synchronized void clearRecordStores() {
		start();
		recordStores.deleteStores();
	}
}
