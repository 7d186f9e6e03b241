// Stand-in for the Adobe AIR runtime's com.adobe.fre.FREObject: an ActionScript value (a String,
// an Integer or a Boolean here). Reading it as another type throws, as AIR's type mismatch does.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    /**
     * AIR's getters declare FRETypeMismatchException and others, but these throw only an unchecked
     * ClassCastException.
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
}
