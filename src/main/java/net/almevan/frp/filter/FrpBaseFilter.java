/*
 * Abstract FileFilter base that holds settings shared by subclasses: an optional log, the root
 * folder that paths are made relative to, and whether comparisons respect case.
 */
package net.almevan.frp.filter;

import java.io.FileFilter;

import net.almevan.log.Log;

/**
 * Holds base properties for all file filter implementations.
 *
 */
public abstract class FrpBaseFilter implements FileFilter {

    protected Log log = null;
    /**
     * Subclasses cut this path's length plus one separator off each path, so filtered paths must
     * lie below this folder.
     */
    protected String rootFoler;
    protected boolean caseSensitive;

    public void setLog(Log log) {
        this.log = log;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public String getRootFoler() {
        return rootFoler;
    }

    public void setRootFoler(String rootFoler) {
        this.rootFoler = rootFoler;
    }

}
