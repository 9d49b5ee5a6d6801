package org.jivesoftware.smackx;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.initializer.SmackInitializer;
import org.jivesoftware.smack.util.FileUtils;

/**
 * Experimental startup classes.
 *
 */
public class ExperimentalStartupClasses implements SmackInitializer {

	/**
	 * The experimental config file (not the extensions' one, which ExtensionsStartupClasses reads) is
	 * read once per initialize() call, from the classpath.
	 */
	private static final String EXTENSIONS_XML = "classpath:org.jivesoftware.smackx/experimental.xml";
	private List<Exception> exceptions = new LinkedList<Exception>();

	public ExperimentalStartupClasses() {
	}

	/**
	 * Failures are collected rather than thrown, so the caller can still start up and inspect
	 * getExceptions() afterwards.
	 */
	@Override
	public List<Exception> initialize() {
		try {
			InputStream is = FileUtils.getStreamForUrl(EXTENSIONS_XML, null);
			// Per-entry failures are appended to the same list by the config processor.
			SmackConfiguration.processConfigFile(is, exceptions);
		} catch (Exception e) {
			exceptions.add(e);
		}
		return getExceptions();
	}

	@Override
	public List<Exception> initialize(ClassLoader classLoader) {
		return initialize();
	}

	public List<Exception> getExceptions() {
		// Read-only view, so later additions made by initialize() are still visible through it.
		return Collections.unmodifiableList(exceptions);
	}

}
