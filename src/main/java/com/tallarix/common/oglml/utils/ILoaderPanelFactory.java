package com.tallarix.common.oglml.utils;

import com.tallarix.swingbean.ILoaderPanel;

/**
 * Interface used to create Loader panels for an application.
 */
public interface ILoaderPanelFactory {
    /**
     * Creates a ILoaderPanel used to show uri
     * @return an ILoaderPanel. May return null if one is unavailable
     */
    public ILoaderPanel createLoaderPanel();
}
