package org.talend.transform.io;

/**
 * Stand-in for the host's interface of a representation's settings; the host hands one to each
 * writer.
 */
public interface RepConfiguration {
}
