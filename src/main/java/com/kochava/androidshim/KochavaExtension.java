/*
 * Native extension entry point for the Adobe AIR runtime that returns a new
 * KochavaExtensionContext from each createContext call.
 */
package com.kochava.androidshim;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class KochavaExtension implements FREExtension {

    @Override
    public final void initialize() {

    }

    @Override
    public final FREContext createContext(String extensionId) {

        // The extensionId argument is not used.
        return new KochavaExtensionContext();
    }

    @Override
    public final void dispose() {

    }

}
