package com.tallarix.swingbean;

/**
 * A panel that an application supplies to show the content of a URI while it loads; applications hand one out
 * through a loader panel factory. It declares no members of its own.
 */
public interface ILoaderPanel {
}
