/*
 * Parses assessment, pool and question bank XML into model objects, choosing a version-specific
 * reader from the public identifier in the DOCTYPE. Each kind has three entry points that chain
 * together: the File overload opens a stream and closes it, the InputStream overload builds a
 * validating JDOM document and wraps parse errors, and the Document overload looks the public ID
 * up in that kind's two sets and hands off to OLIAssessmentV2Reader or OLIAssessmentV3Reader. The
 * static sets are filled once when the class loads and are only read afterwards. A public ID found
 * in neither set raises InvalidDocumentException naming that ID.
 */
package edu.cmu.oli.question;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.catalog.CatalogFeatures;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The Assessment Reader allows to instantiate different supported assessment types according to the public id specified within
 * the document type descriptor
 *
 */
public final class OLIAssessmentReader {

	/**
	 * Public IDs of assessment documents, with and without MathML, that go to
	 * OLIAssessmentV2Reader.
	 */
	private static final Set<String> _V2_ASSESSMENT;
	/**
	 * Public IDs of inline assessment documents that go to OLIAssessmentV3Reader; none of them is
	 * also in the V2 set, so the check order in parseAssessment does not change the result.
	 */
	private static final Set<String> _V3_ASSESSMENT;

	/**
	 * Pool public IDs routed to the V2 reader; the V3 set below holds a single inline pool ID.
	 */
	private static final Set<String> _V2_POOL;
	private static final Set<String> _V3_POOL;

	/**
	 * Question bank public IDs for the V2 and V3 readers, used only by
	 * parseQuestionBank(Document).
	 */
	private static final Set<String> _V2_QUESTION_BANK;
	private static final Set<String> _V3_QUESTION_BANK;

	static {
		// HashSet lookups are exact string matches, so a DOCTYPE whose public ID differs in case
		// or spacing from every entry is rejected.
		_V2_ASSESSMENT = new HashSet<String>();
		_V2_ASSESSMENT.add("-//Carnegie Mellon University//DTD Assessment 2.0//EN");
		_V2_ASSESSMENT.add("-//Carnegie Mellon University//DTD Assessment MathML 2.0//EN");
		_V2_ASSESSMENT.add("-//Carnegie Mellon University//DTD Assessment 2.1//EN");
		_V2_ASSESSMENT.add("-//Carnegie Mellon University//DTD Assessment MathML 2.1//EN");
		_V2_ASSESSMENT.add("-//Carnegie Mellon University//DTD Assessment 2.2//EN");
		_V2_ASSESSMENT.add("-//Carnegie Mellon University//DTD Assessment MathML 2.2//EN");
		_V2_ASSESSMENT.add("-//Carnegie Mellon University//DTD Assessment 2.3//EN");
		_V2_ASSESSMENT.add("-//Carnegie Mellon University//DTD Assessment MathML 2.3//EN");
		_V2_ASSESSMENT.add("-//Carnegie Mellon University//DTD Assessment 2.4//EN");
		_V2_ASSESSMENT.add("-//Carnegie Mellon University//DTD Assessment MathML 2.4//EN");

		_V3_ASSESSMENT = new HashSet<String>();
		_V3_ASSESSMENT.add("-//Carnegie Mellon University//DTD Inline Assessment 1.0//EN");
		_V3_ASSESSMENT.add("-//Carnegie Mellon University//DTD Inline Assessment 1.1//EN");
		_V3_ASSESSMENT.add("-//Carnegie Mellon University//DTD Inline Assessment 1.2//EN");
		_V3_ASSESSMENT.add("-//Carnegie Mellon University//DTD Inline Assessment 1.3//EN");
		_V3_ASSESSMENT.add("-//Carnegie Mellon University//DTD Inline Assessment 1.4//EN");
		_V3_ASSESSMENT.add("-//Carnegie Mellon University//DTD Inline Assessment MathML 1.4//EN");

		_V2_POOL = new HashSet<String>();
		_V2_POOL.add("-//Carnegie Mellon University//DTD Assessment Pool 2.0//EN");
		_V2_POOL.add("-//Carnegie Mellon University//DTD Assessment Pool MathML 2.0//EN");
		_V2_POOL.add("-//Carnegie Mellon University//DTD Assessment Pool 2.1//EN");
		_V2_POOL.add("-//Carnegie Mellon University//DTD Assessment Pool MathML 2.1//EN");
		_V2_POOL.add("-//Carnegie Mellon University//DTD Assessment Pool 2.2//EN");
		_V2_POOL.add("-//Carnegie Mellon University//DTD Assessment Pool MathML 2.2//EN");
		_V2_POOL.add("-//Carnegie Mellon University//DTD Assessment Pool 2.3//EN");
		_V2_POOL.add("-//Carnegie Mellon University//DTD Assessment Pool MathML 2.3//EN");
		_V2_POOL.add("-//Carnegie Mellon University//DTD Assessment Pool 2.4//EN");
		_V2_POOL.add("-//Carnegie Mellon University//DTD Assessment Pool MathML 2.4//EN");

		_V3_POOL = new HashSet<String>();
		_V3_POOL.add("-//Carnegie Mellon University//DTD Inline Assessment Pool 1.3//EN");

		_V2_QUESTION_BANK = new HashSet<String>();
		_V2_QUESTION_BANK.add("-//Carnegie Mellon University//DTD Question Bank 2.0//EN");
		_V2_QUESTION_BANK.add("-//Carnegie Mellon University//DTD Question Bank MathML 2.0//EN");
		_V2_QUESTION_BANK.add("-//Carnegie Mellon University//DTD Question Bank 2.1//EN");
		_V2_QUESTION_BANK.add("-//Carnegie Mellon University//DTD Question Bank MathML 2.1//EN");
		_V2_QUESTION_BANK.add("-//Carnegie Mellon University//DTD Question Bank 2.2//EN");
		_V2_QUESTION_BANK.add("-//Carnegie Mellon University//DTD Question Bank MathML 2.2//EN");
		_V2_QUESTION_BANK.add("-//Carnegie Mellon University//DTD Question Bank 2.3//EN");
		_V2_QUESTION_BANK.add("-//Carnegie Mellon University//DTD Question Bank MathML 2.3//EN");
		_V2_QUESTION_BANK.add("-//Carnegie Mellon University//DTD Question Bank 2.4//EN");
		_V2_QUESTION_BANK.add("-//Carnegie Mellon University//DTD Question Bank MathML 2.4//EN");

		_V3_QUESTION_BANK = new HashSet<String>();
	}

	/**
	 * Holds only static methods, so no instance is ever created.
	 */
	private OLIAssessmentReader() {
	}

	/**
	 * Opens the file and delegates to the stream overload, which in turn delegates to the Document
	 * overload.
	 */
	public static Assessment parseAssessment(final File file) throws IOException, InvalidDocumentException {
		if (file == null) {
			throw new NullPointerException("'file' cannot be null");
		}
		// Stays null if FileInputStream throws, for example FileNotFoundException on a missing
		// file, so the finally block has nothing to close; otherwise the stream is closed whether
		// parsing returns or throws.
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return parseAssessment(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Unlike the File overload, this one does not close the stream, so the caller keeps ownership
	 * of it.
	 */
	public static Assessment parseAssessment(final InputStream is) throws IOException, InvalidDocumentException {
		if (is == null) {
			throw new NullPointerException("'is' cannot be null");
		}
		// Passing true makes the parser validate against the declared DTD, so a document that
		// breaks its DTD fails in build as a JDOMException.
		SAXBuilder builder = new SAXBuilder(true);
		// With external general entities turned off, references in the body to outside entities
		// are not expanded into the document.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Loads only the DTDs and modules that the XML catalog maps, even where the JVM lets others through.
		builder.setProperty(CatalogFeatures.Feature.RESOLVE.getPropertyName(), "strict");
		Document document = null;
		try {
			// Any JDOMException, whether a syntax or a validation error, is rethrown as
			// InvalidDocumentException with the original as its cause; IOException passes through
			// unchanged.
			document = builder.build(is);
		} catch (JDOMException e) {
			throw new InvalidDocumentException("Error while parsing assessment XML.", e);
		}
		return parseAssessment(document);
	}

	/**
	 * Routes purely on the public ID; the root element and content are left for the chosen version
	 * reader to check.
	 */
	public static Assessment parseAssessment(Document document) throws InvalidDocumentException {
		String pubId = document.getDocType().getPublicID();

		if(_V2_ASSESSMENT.contains(pubId))
			return OLIAssessmentV2Reader.parseAssessment(document);
		else if(_V3_ASSESSMENT.contains(pubId))
			return OLIAssessmentV3Reader.parseAssessment(document);
		else
			throw new InvalidDocumentException("Document is not an assessment, wrong public ID: " + pubId);
	}

	/**
	 * Same path as parseAssessment(File): open, delegate, always close.
	 */
	public static Pool parsePool(File file) throws IOException, InvalidDocumentException {
		if (file == null) {
			throw new NullPointerException("'file' cannot be null");
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return parsePool(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Same parser settings as the assessment path, so pools are validated and resolved just as
	 * strictly; only the error message differs.
	 */
	public static Pool parsePool(InputStream is) throws IOException, InvalidDocumentException {
		if (is == null) {
			throw new NullPointerException("'is' cannot be null");
		}
		SAXBuilder builder = new SAXBuilder(true);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setProperty(CatalogFeatures.Feature.RESOLVE.getPropertyName(), "strict");
		Document document = null;
		try {
			document = builder.build(is);
		} catch (JDOMException e) {
			throw new InvalidDocumentException("Error while parsing assessment pool XML.", e);
		}
		return parsePool(document);
	}

	/**
	 * Pool dispatch, parallel to parseAssessment(Document) but using the pool ID sets.
	 */
	public static Pool parsePool(Document document) throws InvalidDocumentException {
		String pubId = document.getDocType().getPublicID();

		if(_V2_POOL.contains(pubId))
			return OLIAssessmentV2Reader.parsePool(document);
		else if(_V3_POOL.contains(pubId))
			return OLIAssessmentV3Reader.parsePool(document);
		else
			throw new InvalidDocumentException("Document is not an assessment pool, wrong public ID: " + pubId);
	}

	/**
	 * Same open, delegate and close path as the other File overloads.
	 */
	public static QuestionBank parseQuestionBank(File file) throws IOException, InvalidDocumentException {
		if (file == null) {
			throw new NullPointerException("'file' cannot be null");
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return parseQuestionBank(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Builds the document with the same validating, strict-catalog settings; the caller still owns
	 * and must close the stream.
	 */
	public static QuestionBank parseQuestionBank(InputStream is) throws IOException, InvalidDocumentException {
		if (is == null) {
			throw new NullPointerException("'is' cannot be null");
		}
		SAXBuilder builder = new SAXBuilder(true);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setProperty(CatalogFeatures.Feature.RESOLVE.getPropertyName(), "strict");
		Document document = null;
		try {
			document = builder.build(is);
		} catch (JDOMException e) {
			throw new InvalidDocumentException("Error while parsing question bank XML.", e);
		}
		return parseQuestionBank(document);
	}

	/**
	 * Question bank dispatch over the two question bank sets; an ID in neither ends in
	 * InvalidDocumentException.
	 */
	public static QuestionBank parseQuestionBank(Document document) throws InvalidDocumentException {
		String pubId = document.getDocType().getPublicID();

		if(_V2_QUESTION_BANK.contains(pubId))
			return OLIAssessmentV2Reader.parseQuestionBank(document);
		else if(_V3_QUESTION_BANK.contains(pubId))
			return OLIAssessmentV3Reader.parseQuestionBank(document);
		else
			throw new InvalidDocumentException("Document is not a question bank, wrong public ID: " + pubId);
	}
}
