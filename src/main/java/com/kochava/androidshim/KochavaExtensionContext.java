/*
 * Meets FREContext's contract with an empty function map and an empty dispose, so the runtime
 * finds no functions to call through it.
 */
package com.kochava.androidshim;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The context KochavaExtension creates on every call. No function is named for it, so its map is
 * empty, and it holds nothing to dispose.
 */
public class KochavaExtensionContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        return new HashMap<String, FREFunction>();
    }

    @Override
    public void dispose() {

    }
}
