// Stand-in for the AIR runtime's Java API (the host that loads the extension); not the runtime itself.
package com.adobe.fre;

/**
 * An ActionScript value. Reading it as another type throws, as the runtime's type mismatch does.
 */
public class FREObject {

	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) {
		return new FREObject(value);
	}

	/**
	 * A read of the wrong type throws ClassCastException here, whereas the runtime throws
	 * FRETypeMismatchException.
	 */
	public String getAsString() {
		return (String) value;
	}

	public int getAsInt() {
		return (Integer) value;
	}

	public boolean getAsBool() {
		return (Boolean) value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
