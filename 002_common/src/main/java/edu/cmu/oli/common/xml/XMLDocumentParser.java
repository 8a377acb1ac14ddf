/*
 * Wraps one shared JDOM SAXBuilder to read XML files into Documents, with DTD validation chosen on
 * each call. Settings made through the setters stay on the builder and apply to every later
 * parseDocument call. Before each build, parseDocument records the file path in the inner error
 * handler. That handler logs each parser warning or error against the path and rethrows errors, so
 * a bad document ends the build with an exception. Warnings abort the build only when
 * failOnWarning is set.
 */
package edu.cmu.oli.common.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class XMLDocumentParser {

	private final SAXBuilder saxBuilder;
	private final XMLErrorHandler errorHandler;

	/**
	 * The error handler reads this when a warning arrives, so a change takes effect on the next
	 * parse.
	 */
	private boolean failOnWarning = false;

	private final Logger log = Logger.getLogger(XMLDocumentParser.class);

	public XMLDocumentParser() {
		log.trace("XMLDocumentParser(): reuseParser=true, entityResolver=unspecified, failOnWarning=" + failOnWarning //$NON-NLS-1$
				+ ", cacheXMLGrammars=false"); //$NON-NLS-1$

		this.errorHandler = new XMLErrorHandler();

		this.saxBuilder = new SAXBuilder();
		this.saxBuilder.setErrorHandler(this.errorHandler);
		this.saxBuilder.setReuseParser(true);
		// Validation starts on, but parseDocument overwrites it from its own argument on every
		// call.
		this.saxBuilder.setValidation(true);
	}

	public boolean getReuseParser() {
		return this.saxBuilder.getReuseParser();
	}

	public void setReuseParser(final boolean reuseParser) {
		log.trace("setReuseParser(): reuseParser=" + reuseParser); //$NON-NLS-1$

		this.saxBuilder.setReuseParser(reuseParser);
	}

	public void setEntityResolver(final EntityResolver entityResolver) {
		log.trace("setEntityResolver(): entityResolver=" + entityResolver); //$NON-NLS-1$

		this.saxBuilder.setEntityResolver(entityResolver);
	}

	public boolean getFailOnWarning() {
		return this.failOnWarning;
	}

	public void setFailOnWarning(final boolean failOnWarning) {
		log.trace("setFailOnWarning(): failOnWarning=" + failOnWarning); //$NON-NLS-1$

		this.failOnWarning = failOnWarning;
	}

	/**
	 * Creating the pool by class name through reflection lets this code compile without Xerces on
	 * the class path. If that class cannot be created, it returns false and leaves the builder
	 * property as it was. Passing false sets the property to null, which drops any pool set
	 * before.
	 */
	public boolean setCacheXMLGrammars(final boolean cacheXMLGrammars) {
		log.trace("setCacheXMLGrammars(): cacheXMLGrammars=" + cacheXMLGrammars); //$NON-NLS-1$

		Object grammarPool = null;

		if (cacheXMLGrammars) {
			try {
				grammarPool = Class.forName("org.apache.xerces.util.XMLGrammarPoolImpl").newInstance(); //$NON-NLS-1$
			} catch (final Exception exn) {
				log.error("Unable to create Xerces XML grammar pool.", exn); //$NON-NLS-1$
				return false;
			}
		}
		this.saxBuilder.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool); //$NON-NLS-1$
		return true;
	}

	public Document parseDocument(final File input, final boolean validate) throws IOException, JDOMException {
		log.debug("parseDocument(): inputFile=" + input + ", validate=" + validate); //$NON-NLS-1$ //$NON-NLS-2$

		if (input == null) {
			throw new NullPointerException("'inputFile' cannot be null"); //$NON-NLS-1$
		} else if (!input.exists()) {
			log.error("File does not exist: " + input); //$NON-NLS-1$
			throw new FileNotFoundException(input.getName());
		}

		// Set on every call because the builder is shared and keeps the last setting; a reused
		// parser keeps the validation it was made with, so a change of setting drops it.
		if (this.saxBuilder.getValidation() != validate) {
			this.saxBuilder.setValidation(validate);
			this.saxBuilder.setReuseParser(this.saxBuilder.getReuseParser());
		}
		// This must come before build, since the handler's messages name whatever file was set
		// last.
		this.errorHandler.setCurrentFile(input.getPath());
		return this.saxBuilder.build(input);
	}

	private final class XMLErrorHandler implements ErrorHandler {

		/**
		 * Path of the file being parsed; it is null until the first parseDocument call.
		 */
		private String name;

		public XMLErrorHandler() {
			// nothing to do here.
		}

		public void setCurrentFile(final String name) {
			assert name != null;
			this.name = name;
		}

		@Override
		public void warning(final SAXParseException exn) throws SAXException {
			doLog(exn, Level.WARN);
			if (XMLDocumentParser.this.failOnWarning) {
				throw exn;
			}
		}

		@Override
		public void error(final SAXParseException exn) throws SAXException {
			doLog(exn, Level.ERROR);
			// Rethrowing makes build stop with an exception, so even a recoverable validation
			// error fails the whole parse.
			throw exn;
		}

		@Override
		public void fatalError(final SAXParseException exn) throws SAXException {
			doLog(exn, Level.ERROR);
			throw exn;
		}

		/**
		 * Logs two entries at the given level: a header naming the file, then the position and the
		 * parser's message.
		 */
		private void doLog(final SAXParseException exn, final Level level) {
			final StringBuffer message = new StringBuffer();
			message.append("Document is not well-formed or does not validate "); //$NON-NLS-1$
			message.append("against DTD: "); //$NON-NLS-1$
			message.append("file=").append(this.name); //$NON-NLS-1$
			XMLDocumentParser.this.log.log(level, message);

			final StringBuffer position = new StringBuffer();
			final int line = exn.getLineNumber();
			if (line != -1) {
				position.append("Line ").append(line); //$NON-NLS-1$
				final int column = exn.getColumnNumber();
				if (column != -1) {
					position.append(", Column ").append(column); //$NON-NLS-1$
				}
				position.append(": "); //$NON-NLS-1$
			}
			position.append(exn.getMessage());
			XMLDocumentParser.this.log.log(level, position);
		}

	}

}
