// Stand-in for the Adobe AIR runtime's com.adobe.fre.FREExtension (the runtime is the host
// program and its jar works only inside AIR): the members that this project's extensions implement.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
