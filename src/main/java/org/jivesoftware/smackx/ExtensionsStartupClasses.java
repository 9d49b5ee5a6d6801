/*
 * Startup hook that loads extensions.xml from the classpath and hands it to SmackConfiguration,
 * returning a read-only view of the errors collected.
 */
package org.jivesoftware.smackx;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.initializer.SmackInitializer;
import org.jivesoftware.smack.util.FileUtils;

public class ExtensionsStartupClasses implements SmackInitializer {

	private static final String EXTENSIONS_XML = "classpath:org.jivesoftware.smackx/extensions.xml";
	/**
	 * Errors from every initialize() call accumulate here and are never cleared; a stream or
	 * config failure is added rather than thrown.
	 */
	private List<Exception> exceptions = new LinkedList<Exception>();

	public ExtensionsStartupClasses() {
	}

	@Override
	public List<Exception> initialize() {
		try {
			InputStream is = FileUtils.getStreamForUrl(EXTENSIONS_XML, null);
			SmackConfiguration.processConfigFile(is, exceptions);
		} catch (Exception e) {
			exceptions.add(e);
		}
		return getExceptions();
	}

	@Override
	public List<Exception> initialize(ClassLoader classLoader) {
		// The class loader is ignored.
		return initialize();
	}

	public List<Exception> getExceptions() {
		return Collections.unmodifiableList(exceptions);
	}

}
