/*
 * Read access to headers: the available names and a value looked up by name.
 */
package com.evledor.offshore.ported;

public interface HeaderProvider {
    public String[] getHeaderNames();

    public String getHeader(String name);
}
