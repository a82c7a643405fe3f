package harness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: starts one MIDlet of the packaged suite (system property suite.jar) in MicroEmulator
 * without a window, through the emulator's own MIDlet class loader, as the phone runs it; one per JVM.
 * Game classes live in that class loader, so tests reach them by name and reflection.
 */
public final class Phone {
	private final ClassLoader loader;

	private Phone(ClassLoader loader) {
		this.loader = loader;
	}

	/** Starts the MIDlet class on a resizable device of width x height; options go to the emulator first. */
	public static Phone start(String midlet, int width, int height, String... options) throws Exception {
		String jar = System.getProperty("suite.jar", "target/rally.jar");
		String[] args = new String[options.length + 6];
		System.arraycopy(options, 0, args, 0, options.length);
		String[] rest = {"--resizableDevice", "" + width, "" + height, "--appclasspath", jar, midlet};
		System.arraycopy(rest, 0, args, options.length, rest.length);
		Headless.main(args);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		if (m == null || !m.getClass().getName().equals(midlet)) {
			throw new IllegalStateException("MIDlet " + midlet + " did not start");
		}
		return new Phone(m.getClass().getClassLoader());
	}

	/** A class of the suite, as the phone loaded it. */
	public Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName(name, true, loader);
	}

	/** The current Displayable. */
	public Object current() {
		return display().getCurrent();
	}

	/** A field's value; target is an object, a Class or a class name (static field). */
	public Object get(Object target, String field) throws Exception {
		return field(target, field).get(target instanceof Class || target instanceof String ? null : target);
	}

	/** A numeric (or char) field as an int. */
	public int num(Object target, String field) throws Exception {
		Object v = get(target, field);
		return v instanceof Character ? ((Character) v).charValue() : ((Number) v).intValue();
	}

	/** Sets a field, converting numbers to the field's type. */
	public void set(Object target, String field, Object value) throws Exception {
		Field f = field(target, field);
		Class<?> t = f.getType();
		if (value instanceof Number) {
			Number n = (Number) value;
			if (t == byte.class) value = n.byteValue();
			else if (t == short.class) value = n.shortValue();
			else if (t == int.class) value = n.intValue();
			else if (t == long.class) value = n.longValue();
		}
		f.set(target instanceof Class || target instanceof String ? null : target, value);
	}

	/**
	 * Calls a method by name and argument count, numbers converted to its parameter types. It goes
	 * through a method handle: Method.invoke, once called often, makes accessor classes that the
	 * emulator's class loader cannot link.
	 */
	public Object call(Object target, String method, Object... args) throws Exception {
		Class<?> c = owner(target);
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					Class<?>[] p = m.getParameterTypes();
					Object[] a = args.clone();
					for (int i = 0; i < a.length; i++) {
						if (a[i] instanceof Number) {
							Number n = (Number) a[i];
							if (p[i] == byte.class) a[i] = n.byteValue();
							else if (p[i] == short.class) a[i] = n.shortValue();
							else if (p[i] == int.class) a[i] = n.intValue();
							else if (p[i] == long.class) a[i] = n.longValue();
						}
					}
					MethodHandle h = MethodHandles.privateLookupIn(k, MethodHandles.lookup()).unreflect(m);
					if (!Modifier.isStatic(m.getModifiers())) h = h.bindTo(target);
					try {
						return h.invokeWithArguments(a);
					} catch (Exception | Error e) {
						throw e;
					} catch (Throwable e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + method);
	}

	/** An element of an array field as an int (booleans as 0 or 1). */
	public int arr(Object target, String field, int i) throws Exception {
		Object a = get(target, field);
		return a instanceof boolean[] ? (((boolean[]) a)[i] ? 1 : 0) : Array.getInt(a, i);
	}

	/** Sets an element of an array field, converting the int to the element type. */
	public void setArr(Object target, String field, int i, int v) throws Exception {
		Object a = get(target, field);
		if (a instanceof boolean[]) ((boolean[]) a)[i] = v != 0;
		else if (a instanceof byte[]) ((byte[]) a)[i] = (byte) v;
		else if (a instanceof short[]) ((short[]) a)[i] = (short) v;
		else ((int[]) a)[i] = v;
	}

	/** The ints stored in a record of the phone's record store. */
	public static int[] ints(String store, int record) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(record);
		rs.closeRecordStore();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int[] v = new int[data.length / 4];
		for (int i = 0; i < v.length; i++) v[i] = in.readInt();
		return v;
	}

	/** Presses and releases a key, as the keypad does, then lets the game see it. */
	public void press(int keyCode) throws InterruptedException {
		hold(keyCode);
		Thread.sleep(150);
		release(keyCode);
		Thread.sleep(150);
	}

	/** Pauses and resumes the MIDlet, as the phone does when another program takes the screen. */
	public void pauseAndResume() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
	}

	public void hold(int keyCode) {
		display().keyPressed(keyCode);
	}

	/** Lets a key go; a key that quit the game leaves no MIDlet, and so no display, to tell. */
	public void release(int keyCode) {
		if (MIDletBridge.getMIDletAccess() != null && display() != null) display().keyReleased(keyCode);
	}

	/** Waits up to millis for the condition; fails the test with what it waited for. */
	public void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until an int field reaches a value. */
	public void waitFor(Object target, String field, int value, long millis) throws Exception {
		waitUntil(field + " == " + value, millis, () -> num(target, field) == value);
	}

	/** A copy of what the phone's screen shows now (the emulator makes the screen at its first paint). */
	public BufferedImage screen() throws Exception {
		waitUntil("the first paint", 5000, () -> DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage() != null);
		J2SEMutableImage image = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
		BufferedImage shown = (BufferedImage) image.getImage();
		BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(shown, 0, 0, null);
		return copy;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private Class<?> owner(Object target) throws ClassNotFoundException {
		if (target instanceof Class) return (Class<?>) target;
		if (target instanceof String) return type((String) target);
		return target.getClass();
	}

	private Field field(Object target, String name) throws Exception {
		for (Class<?> k = owner(target); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
