/*
 * Builds the assessment model from JDOM trees of assessment XML: assessments, pools, question
 * banks, questions, and their inputs, parts, responses and feedback. It also expands templated
 * questions. Each public entry checks the root element name and hands that element to a private
 * recursive-descent parser. Pages and sections feed parseSequenceable, which dispatches to the
 * question, content, section, selection and bank-reference parsers, and each question fans out
 * into per-input and per-part parsers. Inputs are registered on the Question as they are met, so
 * later siblings such as parts, hints and solutions can resolve input ids against them, and body
 * references are checked once the whole question is read. processTemplate evaluates a question's
 * variables through ExpressionEvalUtil, substitutes the results into the serialized XML and
 * re-parses the result as a question to validate it.
 */
package edu.cmu.oli.question;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import edu.cmu.oli.common.xml.Material;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Stateless utility: every method is static and only the logger and the namespace constant are
 * shared, so calls need no setup and no particular order.
 */
public final class OLIAssessmentV3Reader {
	
	private static final Logger log = Logger.getLogger(OLIAssessmentV3Reader.class);
	
	/**
	 * Namespace used to copy xml:lang attributes from source elements onto every Material built in
	 * this class.
	 */
	private static final Namespace XML_NS = Namespace.getNamespace("xml", "http://www.w3.org/XML/1998/namespace");
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private OLIAssessmentV3Reader() {
	}
	
	/**
	 * Entry point for a whole assessment document. A null document raises NullPointerException,
	 * and any root other than assessment raises InvalidDocumentException, before the private
	 * element parser runs.
	 */
	public static Assessment parseAssessment(final Document doc) throws InvalidDocumentException {
		if (doc == null) {
			throw new NullPointerException("'doc' cannot be null");
		}
		final Element assessmentEl = doc.getRootElement();
		if (!"assessment".equals(assessmentEl.getName())) {
			throw new InvalidDocumentException("Document is not an assessment, wrong element: " + assessmentEl.getName());
		}
		return parseAssessment(assessmentEl);
	}
	
	/**
	 * Same guard as parseAssessment, for a document whose root must be pool. Inline pools inside
	 * selections skip this check and go straight to the element overload.
	 */
	public static Pool parsePool(final Document doc) throws InvalidDocumentException {
		if (doc == null) {
			throw new NullPointerException("'doc' cannot be null");
		}
		final Element poolEl = doc.getRootElement();
		if (!"pool".equals(poolEl.getName())) {
			throw new InvalidDocumentException("Document is not an assessment pool, wrong element: " + poolEl.getName());
		}
		return parsePool(poolEl);
	}
	
	/**
	 * Same guard for a question_bank root. The element overload reads only the bank's id, title,
	 * short_title and question children.
	 */
	public static QuestionBank parseQuestionBank(final Document doc) throws InvalidDocumentException {
		if (doc == null) {
			throw new NullPointerException("'doc' cannot be null");
		}
		final Element bankEl = doc.getRootElement();
		if (!"question_bank".equals(bankEl.getName())) {
			throw new InvalidDocumentException("Document is not a question bank, wrong element: " + bankEl.getName());
		}
		return parseQuestionBank(bankEl);
	}
	
	/**
	 * Reads a pool's id and metadata, then walks all children in document order, adding only
	 * section and question elements as entries. Title, short_title and content are consumed as
	 * metadata above and fall through the loop. Used both for standalone pool documents and for
	 * inline pool elements inside selections.
	 */
	@SuppressWarnings("unchecked")
	private static Pool parsePool(final Element el) throws InvalidDocumentException {
		final String id = el.getAttributeValue("id");
		final Pool pool = new Pool(id);
		
		final Element titleEl = el.getChild("title");
		if (titleEl != null) {
			pool.setTitle(titleEl.getTextTrim());
		}
		
		final Element shortTitleEl = el.getChild("short_title");
		if (shortTitleEl != null) {
			pool.setShortTitle(shortTitleEl.getTextTrim());
		}
		
		final Element contentEl = el.getChild("content");
		if (contentEl != null) {
			pool.setContent(parseContentBlock(contentEl));
		}
		
		for (final Element child : (List<Element>) el.getChildren()) {
			final String name = child.getName();
			if ("section".equals(name)) {
				pool.addEntry(parseSection(child));
			} else if ("question".equals(name)) {
				pool.addEntry(parseQuestion(child));
			}
		}
		
		return pool;
	}
	
	/**
	 * Builds an assessment in a fixed order: metadata and attempt limits, then pages, then
	 * question numbering over all pages, then the conclusion. Attempt attributes are read as
	 * integers; negative values are rejected and zero passes the check.
	 */
	@SuppressWarnings("unchecked")
	private static Assessment parseAssessment(final Element el) throws InvalidDocumentException {
		final String id = el.getAttributeValue("id");
		final Assessment assessment = new Assessment(id);
		
		final Element titleEl = el.getChild("title");
		if (titleEl != null) {
			assessment.setTitle(titleEl.getTextTrim());
		}
		
		final Element shortTitleEl = el.getChild("short_title");
		if (shortTitleEl != null) {
			assessment.setShortTitle(shortTitleEl.getTextTrim());
		}
		
		// parse recommended_attempts
		final Attribute recommendedAttemptsAttr = el.getAttribute("recommended_attempts");
		// An absent recommended_attempts is stored as null, meaning no recommendation is given.
		if (recommendedAttemptsAttr == null) {
			assessment.setAttemptsRecommended(null);
		} else {
			Integer attempts = null;
			try {
				attempts = recommendedAttemptsAttr.getIntValue();
			} catch (final DataConversionException e) {
				throw new InvalidDocumentException("recommended_attempts is not a positive integer", e);
			}
			if (attempts < 0) {
				throw new InvalidDocumentException("recommended_attempts is not a positive integer");
			}
			assessment.setAttemptsRecommended(attempts);
		}
		
		// parse max_attempts
		final Attribute maxAttemptsAttr = el.getAttribute("max_attempts");
		// An absent max_attempts defaults to one attempt. The literal unlimited stores null, which
		// the cross-check below treats as having no ceiling.
		if (maxAttemptsAttr == null) {
			assessment.setAttemptsMaxPossible(1);
		} else if ("unlimited".equals(maxAttemptsAttr.getValue())) {
			assessment.setAttemptsMaxPossible(null);
		} else {
			Integer attempts = null;
			try {
				attempts = maxAttemptsAttr.getIntValue();
			} catch (final DataConversionException e) {
				throw new InvalidDocumentException("max_attempts is not a positive integer", e);
			}
			if (attempts < 0) {
				throw new InvalidDocumentException("max_attempts is not a positive integer");
			}
			assessment.setAttemptsMaxPossible(attempts);
		}
		
		// This check runs only when both limits are non-null. Example: recommended_attempts=3 with
		// no max_attempts gives a max of 1, and since 3 > 1 parsing fails. With
		// max_attempts=unlimited the max is null, so the same document passes.
		if (assessment.getAttemptsMaxPossible() != null
				&& assessment.getAttemptsRecommended() != null
				&& assessment.getAttemptsRecommended() > assessment.getAttemptsMaxPossible()) {
			throw new InvalidDocumentException("recommended_attempts cannot exceed max_attempts");
		}
		
		// The introduction keeps its child content plus its dir and xml:lang attributes; every
		// Material built in this class follows the same pattern.
		final Element introductionEl = el.getChild("introduction");
		if (introductionEl != null) {
			final Material introduction = Material.fromChildContent(introductionEl);
			introduction.setAttributeFrom(introductionEl, "dir");
			introduction.setAttributeFrom(introductionEl, "lang", XML_NS);
			assessment.setIntroduction(introduction);
		}
		
		final Collection<Element> pageElements = el.getChildren("page");
		// With no page elements, every child of the assessment becomes content of a single page.
		// Title, short_title, introduction and conclusion are skipped there as metadata.
		if (pageElements.isEmpty()) {
			// Old format: pages are not explicitly demarcated.
			final Page page = new Page();
			parsePageNodes(el, page);
			assessment.addPage(page);
			// Each page's number is the page count read right after adding that page.
			page.setNumber(assessment.getNumPages());
		} else {
			// Check for presence of new <page> tags
			for (final Element pageEl : pageElements) {
				final Page page = parsePage(pageEl);
				assessment.addPage(page);
				page.setNumber(assessment.getNumPages());
			}
		}
		
		// Fill in question numbers
		final QuestionNumberVisitor questionNumberVisitor = new QuestionNumberVisitor();
		for (final Page page : assessment.getPages()) {
			page.visitNodes(questionNumberVisitor);
		}
		
		final Element conclusionEl = el.getChild("conclusion");
		if (conclusionEl != null) {
			final Material conclusion = Material.fromChildContent(conclusionEl);
			conclusion.setAttributeFrom(conclusionEl, "dir");
			conclusion.setAttributeFrom(conclusionEl, "lang", XML_NS);
			assessment.setConclusion(conclusion);
		}
		
		return assessment;
	}
	
	/**
	 * Reads a new-style page element: its id and title first, then every remaining child as
	 * sequenceable content through parsePageNodes.
	 */
	private static Page parsePage(final Element el) throws InvalidDocumentException {
		final Page page = new Page();
		page.setPageId(el.getAttributeValue("id"));
		
		final Element titleEl = el.getChild("title");
		if (titleEl != null) {
			page.setTitle(titleEl.getTextTrim());
		}
		
		parsePageNodes(el, page);
		return page;
	}
	
	/**
	 * Shared by new-style page elements and by the old format, where the assessment root itself is
	 * passed in as the page container.
	 */
	@SuppressWarnings("unchecked")
	private static void parsePageNodes(final Element el, final Page page) throws InvalidDocumentException {
		final List<Element> pageNodes = el.getChildren();
		for (final Element pageNode : pageNodes) {
			// Title, short_title, introduction, conclusion and skillref are metadata handled
			// elsewhere or not at all; every other child must be a sequenceable node or parsing fails.
			if ("title".equals(pageNode.getName())
					|| "short_title".equals(pageNode.getName())
					|| "introduction".equals(pageNode.getName())
					|| "conclusion".equals(pageNode.getName())
					|| "skillref".equals(pageNode.getName())) {
				continue;
			}
			page.addNode(parseSequenceable(pageNode));
		}
	}
	
	/**
	 * Dispatches one child of a page or section to its parser by exact, case-sensitive element
	 * name. Sections call back into this method, so sections may nest to any depth.
	 */
	private static Sequenceable parseSequenceable(final Element el) throws InvalidDocumentException {
		final String elName = el.getName();
		if (elName.equals("question")) {
			return parseQuestion(el);
		} else if (elName.equals("content")) {
			return parseContentBlock(el);
		} else if (elName.equals("section")) {
			return parseSection(el);
		} else if (elName.equals("selection")) {
			return parseSelection(el);
		} else if (elName.equals("question_bank_ref")) {
			return parseQuestionBankRef(el);
		} else {
			// page can contain question, content, section, selection, question_bank_ref
			throw new InvalidDocumentException("unexpected page content: " + elName);
		}
	}
	
	/**
	 * Builds a question bank from its id, titles and direct question children only. The list is
	 * presized to the question count, and other child elements are ignored.
	 */
	@SuppressWarnings("unchecked")
	private static QuestionBank parseQuestionBank(final Element el) throws InvalidDocumentException {
		final String id = el.getAttributeValue("id");
		final QuestionBank qb = new QuestionBank(id);
		
		final Element titleEl = el.getChild("title");
		if (titleEl != null) {
			qb.setTitle(titleEl.getTextTrim());
		}
		
		final Element shortTitleEl = el.getChild("short_title");
		if (shortTitleEl != null) {
			qb.setShortTitle(shortTitleEl.getTextTrim());
		}
		
		final Collection<Element> questionChildren = el.getChildren("question");
		final List<Question> questions = new ArrayList<Question>(questionChildren.size());
		for (final Element child : questionChildren) {
			questions.add(parseQuestion(child));
		}
		qb.setQuestions(questions);
		
		return qb;
	}
	
	/**
	 * Builds a question in three stages. First come the body, the template and the attributes.
	 * Next, the children are read in document order, and each input is registered on the question
	 * when it is met. Last, the body references are checked. A part, hint or solution that names
	 * an input by id must therefore come after that input in the document, while body references
	 * may name any input. processTemplate also calls this method to validate expanded markup.
	 */
	@SuppressWarnings("unchecked")
	public static
	Question parseQuestion(final Element el) throws InvalidDocumentException {
		final String id = el.getAttributeValue("id");
		final Element bodyEl = el.getChild("body");
		final Material body = Material.fromChildContent(bodyEl);
		body.setAttributeFrom(bodyEl, "dir");
		body.setAttributeFrom(bodyEl, "lang", XML_NS);
		final Question question = new Question(id, body);
		
		// A variables child marks the question as templated. The whole question element, not only
		// the variables block, is kept as the template.
		if (el.getChild("variables")!=null){
			question.setTemplate(Material.withXML(el));
		}

		final Element titleEl = el.getChild("title");
		if (titleEl != null) {
			question.setTitle(titleEl.getTextTrim());
		}
		
		final String gradingAttr = el.getAttributeValue("grading");
		if (gradingAttr != null) {
			// Attribute values map to enum constants by trimming and upper-casing them. A value
			// with no matching constant makes Enum.valueOf throw IllegalArgumentException rather
			// than InvalidDocumentException. Every enum attribute in this class is mapped the same
			// way.
			question.setScoringMethod(ScoringMethod.valueOf(gradingAttr.trim().toUpperCase()));
		}
		
		final String orderedAttr = el.getAttributeValue("ordered");
		if (orderedAttr != null) {
			// Only the exact lower-case string true enables ordering; True or yes yields false,
			// and an absent attribute leaves the Question's own default.
			question.setOrdered("true".equals(orderedAttr));
		}
		
		final List<Element> children = el.getChildren();
		for (final Element child : children) {
			final String name = child.getName();
			if ("multiple_choice".equals(name)) {
				parseMultipleChoice(child,
						question,
						MultipleChoiceInteraction.Style.MULTIPLE_CHOICE);
			} else if ("fill_in_the_blank".equals(name)) {
				parseMultipleChoice(child,
						question,
						MultipleChoiceInteraction.Style.FILL_IN_THE_BLANK);
			} else if ("numeric".equals(name)) {
				parseNumeric(child, question);
			} else if ("text".equals(name)) {
				parseText(child,
						question,
						TextInteraction.Style.TEXT);
			} else if ("short_answer".equals(name)) {
				parseText(child,
						question,
						TextInteraction.Style.SHORT_ANSWER);
			} else if ("essay".equals(name)) {
				parseText(child,
						question,
						TextInteraction.Style.ESSAY);
			} else if ("image_hotspot".equals(name)) {
				parseImageHotspot(child, question);
			} else if ("ordering".equals(name)) {
				parseOrdering(child, question);
			} else if ("part".equals(name)) {
				parsePart(child, question);
			} else if ("hint".equals(name)) {
				question.addHint(parseHint(child, question));
			} else if ("explanation".equals(name)) {
				final Material explanation = Material.fromChildContent(child);
				explanation.setAttributeFrom(child, "dir");
				explanation.setAttributeFrom(child, "lang", XML_NS);
				question.setExplanation(explanation);
			} else if ("solution".equals(name)) {
				question.addSolution(parseSolution(child, question));
			}
		}
		
		// These checks run after every input is registered, so body references do not depend on
		// where the inputs appear among the question's children.
		validateInputRefs(question, el);
		validateChoiceRefs(question, el);
		
		return question;
	}
	
	/**
	 * Requires each input_ref in the body to name a registered input, and no input to be
	 * referenced twice there. It then rejects any input_ref found anywhere else in the question,
	 * for example inside a part's feedback.
	 */
	@SuppressWarnings("unchecked")
	private static void validateInputRefs(final Question question, final Element el) throws InvalidDocumentException {
		final Element bodyEl = el.getChild("body");
		Collection<Element> refs;
		try {
			refs = XPath.selectNodes(bodyEl, "descendant::input_ref");
		} catch (final JDOMException e) {
			/*
			 * JDOMException results from an invalid XPath expression. If the XPath
			 * expression is accepted by SelectNodes then it could only be
			 * 'InvalidXPathException' or 'XPathMethodNotSupportedException', both
			 * extensions of JDOMException. Since then JDOMException indicates a
			 * programming error, we just throw it as a runtime exception
			 */
			throw new RuntimeException(e);
		}
		
		// Tracks the input ids already seen in the body; for example, two input_ref elements both
		// naming i1 fail on the second one.
		final Set<String> visitedInputRefs = new HashSet<String>();
		for (final Element ref : refs) {
			final String inputRef = ref.getAttributeValue("input");
			final Interaction interaction = question.findInteractionByLocalId(inputRef);
			if (interaction == null) {
				throw new InvalidDocumentException("referenced input does not exist: " +
						"question=" + question + ", " +
						"input_ref=" + inputRef);
			}
			if (visitedInputRefs.contains(inputRef)) {
				throw new InvalidDocumentException("input referenced more than once: " +
						"question=" + question + ", " +
						"input_ref=" + inputRef);
			}
			visitedInputRefs.add(inputRef);
		}
		
		try {
			// Selects input_ref elements that have no body ancestor, that is, every one outside
			// the question body.
			refs = XPath.selectNodes(el, "descendant::input_ref[not(ancestor::body)]");
		} catch (final JDOMException e) {
			/*
			 * JDOMException results from an invalid XPath expression. If the XPath
			 * expression is accepted by SelectNodes then it could only be
			 * 'InvalidXPathException' or 'XPathMethodNotSupportedException', both
			 * extensions of JDOMException. Since then JDOMException indicates a
			 * programming error, we just throw it as a runtime exception
			 */
			throw new RuntimeException(e);
		}
		if (!refs.isEmpty()) {
			throw new InvalidDocumentException("input_ref only valid within question body: " +
					"question=" + question);
		}
	}
	
	/**
	 * For each choice_ref in the body, the checks run in this order: the input exists, it is a
	 * multiple_choice or fill_in_the_blank input, labels are enabled on it, and it has a choice
	 * with the referenced value. Unlike input_ref, the same choice may be referenced more than
	 * once.
	 */
	@SuppressWarnings("unchecked")
	private static void validateChoiceRefs(final Question question, final Element el) throws InvalidDocumentException {
		final Element bodyEl = el.getChild("body");
		Collection<Element> refs;
		try {
			refs = XPath.selectNodes(bodyEl, "descendant::choice_ref");
		} catch (final JDOMException e) {
			/*
			 * JDOMException results from an invalid XPath expression. If the XPath
			 * expression is accepted by SelectNodes then it could only be
			 * 'InvalidXPathException' or 'XPathMethodNotSupportedException', both
			 * extensions of JDOMException. Since then JDOMException indicates a
			 * programming error, we just throw it as a runtime exception
			 */
			throw new RuntimeException(e);
		}
		
		for (final Element ref : refs) {
			final String inputRef = ref.getAttributeValue("input");
			final String choiceRef = ref.getAttributeValue("choice");
			final Interaction interaction = question.findInteractionByLocalId(inputRef);
			if (interaction == null) {
				throw new InvalidDocumentException("referenced input does not exist: " +
						"question=" + question + ", " +
						"input=" + inputRef + ", " +
						"choice=" + choiceRef);
			}
			if (!(interaction instanceof MultipleChoiceInteraction)) {
				throw new InvalidDocumentException("choice_ref only valid for multiple choice inputs: " +
						"question=" + question + ", " +
						"input=" + inputRef + ", " +
						"choice=" + choiceRef);
			}
			final MultipleChoiceInteraction mcInteraction = (MultipleChoiceInteraction) interaction;
			if (!mcInteraction.getLabelChoices()) {
				throw new InvalidDocumentException("choice_ref only valid if labels are enabled: " +
						"question=" + question + ", " +
						"input=" + inputRef + ", " +
						"choice=" + choiceRef);
			}
			if (mcInteraction.getChoice(choiceRef) == null) {
				throw new InvalidDocumentException("referenced choice does not exist: " +
						"question=" + question + ", " +
						"input=" + inputRef + ", " +
						"choice=" + choiceRef);
			}
		}
	}
	
	/**
	 * Handles both multiple_choice and fill_in_the_blank, which share one interaction type and
	 * differ only in style. An input without an id gets i followed by the current input count plus
	 * one: the first unnamed input is i1, and an unnamed third input is i3. If the first input was
	 * explicitly named i2, an unnamed second input also derives i2 and is rejected as a duplicate.
	 */
	@SuppressWarnings("unchecked")
	private static void parseMultipleChoice(final Element el,
			final Question question,
			final MultipleChoiceInteraction.Style style) throws InvalidDocumentException {
		String id = el.getAttributeValue("id");
		if (id == null) {
			id = "i" + (question.getNumInteractions() + 1);
		}
		
		final MultipleChoiceInteraction mcInteraction = new MultipleChoiceInteraction(question, id);
		mcInteraction.setStyle(style);
		// The interaction is registered before its attributes and choices are read, so the
		// duplicate-id check happens first.
		addInteractionToQuestion(mcInteraction, question);
		
		mcInteraction.setDisplayName(el.getAttributeValue("name"));
		
		final String selectAttr = el.getAttributeValue("select");
		if (selectAttr != null) {
			// Only select=multiple turns on multiple selection; any other value that is present
			// sets single selection.
			mcInteraction.setMultipleSelect("multiple".equals(selectAttr));
		}
		
		final String labelsAttr = el.getAttributeValue("labels");
		if (labelsAttr != null) {
			mcInteraction.setLabelChoices("true".equals(labelsAttr));
		}
		
		final String shuffleAttr = el.getAttributeValue("shuffle");
		if (shuffleAttr != null) {
			mcInteraction.setShuffleChoices("true".equals(shuffleAttr));
		}
		
		// Choices are added in document order, and a repeated value attribute fails the whole
		// document.
		final List<Element> choiceEls = (List<Element>) el.getChildren("choice");
		for (final Element choiceEl : choiceEls) {
			final Choice choice = parseChoice(choiceEl);
			if (mcInteraction.getChoice(choice.getValue()) != null) {
				throw new InvalidDocumentException("duplicate choice identifier: " +
						"question=" + question + ", " +
						"choice=" + choice.getValue());
			}
			mcInteraction.addChoice(choice);
		}
	}
	
	/**
	 * Numeric input: it uses the same id defaulting and registration as the other inputs, plus
	 * optional notation and size enums.
	 */
	private static void parseNumeric(final Element el, final Question question) throws InvalidDocumentException {
		String id = el.getAttributeValue("id");
		if (id == null) {
			id = "i" + (question.getNumInteractions() + 1);
		}
		
		final NumericInteraction numInteraction = new NumericInteraction(question, id);
		addInteractionToQuestion(numInteraction, question);
		
		numInteraction.setDisplayName(el.getAttributeValue("name"));
		
		final String notationAttr = el.getAttributeValue("notation");
		if (notationAttr != null) {
			numInteraction.setNotation(NumericNotation.valueOf(notationAttr.trim().toUpperCase()));
		}
		
		final String sizeAttr = el.getAttributeValue("size");
		if (sizeAttr != null) {
			numInteraction.setSize(InputSize.valueOf(sizeAttr.trim().toUpperCase()));
		}
	}
	
	/**
	 * Shared by text, short_answer and essay, which differ only in style. case_sensitive follows
	 * the exact-true rule, and the other attributes map to enums.
	 */
	private static void parseText(final Element el,
			final Question question,
			final TextInteraction.Style style) throws InvalidDocumentException {
		String id = el.getAttributeValue("id");
		if (id == null) {
			id = "i" + (question.getNumInteractions() + 1);
		}
		
		final TextInteraction textInteraction = new TextInteraction(question, id);
		textInteraction.setStyle(style);
		addInteractionToQuestion(textInteraction, question);
		
		textInteraction.setDisplayName(el.getAttributeValue("name"));
		
		final String caseSensitiveAttr = el.getAttributeValue("case_sensitive");
		if (caseSensitiveAttr != null) {
			textInteraction.setCaseSensitive("true".equals(caseSensitiveAttr));
		}
		
		final String whitespaceAttr = el.getAttributeValue("whitespace");
		if (whitespaceAttr != null) {
			textInteraction.setWhitespaceStrategy(WhitespaceStrategy.valueOf(whitespaceAttr.trim().toUpperCase()));
		}
		
		final String sizeAttr = el.getAttributeValue("size");
		if (sizeAttr != null) {
			textInteraction.setSize(InputSize.valueOf(sizeAttr.trim().toUpperCase()));
		}
		
		final String evalAttr = el.getAttributeValue("evaluation");
		if (evalAttr != null) {
			textInteraction.setEvaluation(TextInteraction.Evaluation.valueOf(evalAttr.trim().toUpperCase()));
		}
		
		final String keyboardAttr = el.getAttributeValue("keyboard");
		if (keyboardAttr != null) {
			textInteraction.setKeyboard(TextInteraction.Keyboard.valueOf(keyboardAttr.trim().toUpperCase()));
		}
	}
	
	/**
	 * Image hotspot input: height and width are required integers of at least 1. Both are
	 * validated before the interaction is created, so a bad size leaves no interaction registered.
	 * Hotspot values must be unique within the input.
	 */
	@SuppressWarnings("unchecked")
	private static void parseImageHotspot(final Element el, final Question question) throws InvalidDocumentException {
		String id = el.getAttributeValue("id");
		if (id == null) {
			id = "i" + (question.getNumInteractions() + 1);
		}
		
		final String src = el.getAttributeValue("src");
		
		int height, width;
		try {
			// getIntValue rejects non-numeric text with DataConversionException, which is
			// rewrapped here. A value of 0 passes conversion and is caught by the range check
			// below.
			height = el.getAttribute("height").getIntValue();
		} catch (final DataConversionException e) {
			throw new InvalidDocumentException("height is not a positive integer", e);
		}
		if (height < 1) {
			throw new InvalidDocumentException("height is not a positive integer");
		}
		try {
			width = el.getAttribute("width").getIntValue();
		} catch (final DataConversionException e) {
			throw new InvalidDocumentException("width is not a positive integer", e);
		}
		if (width < 1) {
			throw new InvalidDocumentException("width is not a positive integer");
		}
		
		final Image image = new Image(src, height, width);
		
		final ImageHotspotInteraction hotspotInteraction = new ImageHotspotInteraction(question, id, image);
		addInteractionToQuestion(hotspotInteraction, question);
		
		hotspotInteraction.setDisplayName(el.getAttributeValue("name"));
		
		final String selectAttr = el.getAttributeValue("select");
		if (selectAttr != null) {
			hotspotInteraction.setMultipleSelect("multiple".equals(selectAttr));
		}
		
		final List<Element> hotspotEls = el.getChildren("hotspot");
		for (final Element hotspotEl : hotspotEls) {
			final Hotspot hotspot = parseHotspot(hotspotEl);
			if (hotspotInteraction.getHotspot(hotspot.getValue()) != null) {
				throw new InvalidDocumentException("duplicate hotspot identifier: " +
						"question=" + question + ", " +
						"hotspot=" + hotspot.getValue());
			}
			hotspotInteraction.addHotspot(hotspot);
		}
	}
	
	/**
	 * Ordering input: like multiple choice, but with only the shuffle attribute and choices, and
	 * the same duplicate-value rule.
	 */
	@SuppressWarnings("unchecked")
	private static void parseOrdering(final Element el, final Question question) throws InvalidDocumentException {
		String id = el.getAttributeValue("id");
		if (id == null) {
			id = "i" + (question.getNumInteractions() + 1);
		}
		
		final OrderingInteraction ordInteraction = new OrderingInteraction(question, id);
		addInteractionToQuestion(ordInteraction, question);
		
		ordInteraction.setDisplayName(el.getAttributeValue("name"));
		
		final String shuffleAttr = el.getAttributeValue("shuffle");
		if (shuffleAttr != null) {
			ordInteraction.setShuffleChoices("true".equals(shuffleAttr));
		}
		
		final List<Element> choiceEls = el.getChildren("choice");
		for (final Element choiceEl : choiceEls) {
			final Choice choice = parseChoice(choiceEl);
			if (ordInteraction.getChoice(choice.getValue()) != null) {
				throw new InvalidDocumentException("duplicate choice identifier: " +
						"question=" + question + ", " +
						"choice=" + choice.getValue());
			}
			ordInteraction.addChoice(choice);
		}
	}
	
	/**
	 * The single registration point for every input type. It rejects an id already present on the
	 * question, whether that id was written explicitly or derived.
	 */
	private static void addInteractionToQuestion(final Interaction interaction,
			final Question question) throws InvalidDocumentException {
		final String interactionId = interaction.getInteractionId();
		if (question.findInteractionByLocalId(interactionId) != null) {
			throw new InvalidDocumentException("duplicate input identifier: " + interactionId);
		}
		question.addInteraction(interaction);
	}
	
	/**
	 * A choice's value attribute becomes its identifier, and its content keeps the dir, xml:lang
	 * and color attributes.
	 */
	private static Choice parseChoice(final Element el) {
		final String value = el.getAttributeValue("value");
		final Material material = Material.fromChildContent(el);
		material.setAttributeFrom(el, "dir");
		material.setAttributeFrom(el, "lang", XML_NS);
		material.setAttributeFrom(el, "color");
		return new Choice(value, material);
	}
	
	/**
	 * The shape is mapped to an enum by upper-casing only, with no trimming. The coords are
	 * trimmed, and the element's trimmed text becomes the label.
	 */
	private static Hotspot parseHotspot(final Element el) {
		final String value = el.getAttributeValue("value");
		final HotspotShape shape = HotspotShape.valueOf(el.getAttributeValue("shape").toUpperCase());
		final String coords = el.getAttributeValue("coords");
		final Hotspot hotspot = new Hotspot(value, shape, coords.trim());
		hotspot.setLabel(el.getTextTrim());
		return hotspot;
	}
	
	/**
	 * An unnamed part gets p followed by the part count plus one, mirroring input ids, and the
	 * duplicate check runs on that computed id before addPart. correct and score_out_of are stored
	 * as explicit integers with no range check, and targets must name inputs that are already
	 * registered.
	 */
	@SuppressWarnings("unchecked")
	private static Part parsePart(final Element el, final Question question) throws InvalidDocumentException {
		String id = el.getAttributeValue("id");
		if (id == null) {
			id = "p" + (question.getNumParts() + 1);
		}
		
		final Part part = new Part(question, id);
		if (question.findPartByLocalId(id) != null) {
			throw new InvalidDocumentException("duplicate part identifier: " + id);
		}
		question.addPart(part);
		
		final Element titleEl = el.getChild("title");
		if (titleEl != null) {
			part.setTitle(titleEl.getTextTrim());
		}
		
		final Attribute correctAttr = el.getAttribute("correct");
		if (correctAttr != null) {
			try {
				part.setCorrectThresholdExplicit(correctAttr.getIntValue());
			} catch (final DataConversionException e) {
				throw new InvalidDocumentException("correct is not an integer", e);
			}
		}
		
		final Attribute scoreOutOfAttr = el.getAttribute("score_out_of");
		if (scoreOutOfAttr != null) {
			try {
				part.setScoreOutOfExplicit(scoreOutOfAttr.getIntValue());
			} catch (final DataConversionException e) {
				throw new InvalidDocumentException("score_out_of is not an integer", e);
			}
		}
		
		final String targetsAttr = el.getAttributeValue("targets");
		// targets is split on commas with no trimming of each entry, so ids must be written as
		// i1,i2. A blank or absent attribute adds no targets.
		if (targetsAttr != null && !"".equals(targetsAttr.trim())) {
			final String[] targetRefs = targetsAttr.split(",");
			for (final String ref : targetRefs) {
				final Interaction interaction = question.findInteractionByLocalId(ref);
				if (interaction == null) {
					throw new InvalidDocumentException("referenced input does not exist: " +
							"question=" + question.getQuestionId() + ", " +
							"input=" + ref);
				}
				part.getExplicitTargets().add(interaction);
			}
		}
		
		final List<Element> children = el.getChildren();
		for (final Element child : children) {
			final String name = child.getName();
			// Responses are added in document order, so their relative order is kept on the part.
			if ("response".equals(name)) {
				part.addResponseCondition(parseResponse(child, question));
			} else if ("response_mult".equals(name)) {
				part.addResponseCondition(parseResponseMult(child, question));
			} else if ("no_response".equals(name)) {
				// no_response is read as a plain outcome (score, name and feedback) with no match
				// criteria.
				part.setNoResponseOutcome(parseOutcome(child, question));
			} else if ("grading_criteria".equals(name)) {
				part.addGradingCriteria(parseGradingCriteria(child, question));
			} else if ("hint".equals(name)) {
				part.addHint(parseHint(child, question));
			} else if ("explanation".equals(name)) {
				final Material explanation = Material.fromChildContent(child);
				explanation.setAttributeFrom(child, "dir");
				explanation.setAttributeFrom(child, "lang", XML_NS);
				part.setExplanation(explanation);
			}
		}
		
		return part;
	}
	
	/**
	 * A single response element supplies both its one match criterion and its outcome, each read
	 * from the same element.
	 */
	private static ResponseCondition parseResponse(final Element el, final Question question)
			throws InvalidDocumentException {
		final ResponseCondition responseCond = new ResponseCondition();
		responseCond.addCriteria(parseResponseCriteria(el, question));
		responseCond.setOutcome(parseOutcome(el, question));
		return responseCond;
	}
	
	/**
	 * response_mult collects one criterion per match child, and match_style, when present, sets
	 * how those criteria combine. With no match children the condition has no criteria.
	 */
	@SuppressWarnings("unchecked")
	private static ResponseCondition parseResponseMult(final Element el, final Question question)
			throws InvalidDocumentException {
		final ResponseCondition responseCond = new ResponseCondition();
		
		final String matchStyleAttr = el.getAttributeValue("match_style");
		if (matchStyleAttr != null) {
			responseCond.setMatchingStrategy(MatchingStrategy.valueOf(matchStyleAttr.trim().toUpperCase()));
		}
		
		final List<Element> matchEls = el.getChildren("match");
		for (final Element matchEl : matchEls) {
			responseCond.addCriteria(parseResponseCriteria(matchEl, question));
		}
		
		responseCond.setOutcome(parseOutcome(el, question));
		
		return responseCond;
	}
	
	/**
	 * Resolves the target input, then builds the criterion from the match attribute. A pattern
	 * error becomes InvalidDocumentException with the original as its cause.
	 */
	private static ResponseCriteria parseResponseCriteria(final Element el, final Question question)
			throws InvalidDocumentException {
		final Interaction interaction = resolveInputReference(el, question);
		final String pattern = el.getAttributeValue("match");
		try {
			return new ResponseCriteria(interaction, pattern);
		} catch (final PatternFormatException e) {
			throw new InvalidDocumentException(e);
		}
	}
	
	/**
	 * Finds the input that a response or solution value applies to. With an input attribute the id
	 * is looked up. Without one, the question must have at most one input, and the input at index
	 * 0 is used. Example: a question with two inputs and a response lacking the input attribute
	 * fails with the more-than-one message.
	 */
	private static Interaction resolveInputReference(final Element el, final Question question)
			throws InvalidDocumentException {
		Interaction interaction = null;
		final String inputRef = el.getAttributeValue("input");
		if (inputRef == null) {
			if (question.getNumInteractions() > 1) {
				throw new InvalidDocumentException("input IDs must be specified if question contains " +
						"more than one input: " +
						question.getQuestionId());
			}
			interaction = question.getInteraction(0);
		} else {
			interaction = question.findInteractionByLocalId(inputRef);
		}
		if (interaction == null) {
			throw new InvalidDocumentException("referenced input does not exist: " +
					"question=" + question.getQuestionId() + ", " +
					"input=" + inputRef);
		}
		return interaction;
	}
	
	/**
	 * The score is optional but must be an integer when present. Feedback children are added in
	 * document order, each with its own targets resolved against the question.
	 */
	private static Outcome parseOutcome(final Element el, final Question question)
			throws InvalidDocumentException {
		final Outcome outcome = new Outcome();
		
		final Attribute scoreAttr = el.getAttribute("score");
		if (scoreAttr != null) {
			try {
				outcome.setScore(scoreAttr.getIntValue());
			} catch (final DataConversionException e) {
				throw new InvalidDocumentException("score is not an integer", e);
			}
		}
		
		outcome.setDisplayName(el.getAttributeValue("name"));
		
		@SuppressWarnings("unchecked")
		final List<Element> feedbackEls = el.getChildren("feedback");
		for (final Element feedbackEl : feedbackEls) {
			outcome.addFeedback(parseFeedback(feedbackEl, question));
		}
		
		return outcome;
	}
	
	/**
	 * Builds feedback content plus optional explicit targets; the targets follow the same
	 * comma-splitting rule as parts and hints.
	 */
	private static
	Feedback parseFeedback(final Element el, final Question question) throws InvalidDocumentException {
		final Material content = Material.fromChildContent(el);
		content.setAttributeFrom(el, "dir");
		content.setAttributeFrom(el, "lang", XML_NS);
		
		final Feedback feedback = new Feedback(content);
		
		final String targetsAttr = el.getAttributeValue("targets");
		if (targetsAttr != null && !"".equals(targetsAttr.trim())) {
			final String[] targetRefs = targetsAttr.split(",");
			for (final String ref : targetRefs) {
				final Interaction interaction = question.findInteractionByLocalId(ref);
				if (interaction == null) {
					throw new InvalidDocumentException("referenced input does not exist: " +
							"question=" + question.getQuestionId() + ", " +
							"input=" + ref);
				}
				feedback.getExplicitTargets().add(interaction);
			}
		}
		
		return feedback;
	}
	
	/**
	 * Copies every content node except feedback elements into the criteria material, including
	 * text and whitespace. The feedback elements are then read by parseOutcome as the outcome's
	 * feedback.
	 */
	private static GradingCriteria parseGradingCriteria(final Element el, final Question question)
			throws InvalidDocumentException {
		final Material content = new Material();
		for (final Object child : el.getContent()) {
			if (child instanceof Element && "feedback".equals(((Element) child).getName())) {
				continue;
			}
			content.addXMLContent((Content) child);
		}
		
		final Outcome outcome = parseOutcome(el, question);
		return new GradingCriteria(content, outcome);
	}
	
	/**
	 * Hints attach to the question or to a part, depending on the caller. Their targets are
	 * resolved only against the inputs registered so far.
	 */
	private static Hint parseHint(final Element el, final Question question) throws InvalidDocumentException {
		final Material content = Material.fromChildContent(el);
		content.setAttributeFrom(el, "dir");
		content.setAttributeFrom(el, "lang", XML_NS);
		
		final Hint hint = new Hint(content);
		
		final String targetsAttr = el.getAttributeValue("targets");
		if (targetsAttr != null && !"".equals(targetsAttr.trim())) {
			final String[] targetRefs = targetsAttr.split(",");
			for (final String ref : targetRefs) {
				final Interaction interaction = question.findInteractionByLocalId(ref);
				if (interaction == null) {
					throw new InvalidDocumentException("referenced input does not exist: " +
							"question=" + question.getQuestionId() + ", " +
							"input=" + ref);
				}
				hint.getExplicitTargets().add(interaction);
			}
		}
		
		return hint;
	}
	
	/**
	 * Each input_value sets the solution value for its input. The raw text is used untrimmed, and
	 * a value the input rejects surfaces as InvalidDocumentException.
	 */
	@SuppressWarnings("unchecked")
	private static Solution parseSolution(final Element el, final Question question) throws InvalidDocumentException {
		final Solution solution = new Solution();
		
		final Element titleEl = el.getChild("title");
		if (titleEl != null) {
			solution.setTitle(titleEl.getTextTrim());
		}
		
		final List<Element> inputValueEls = el.getChildren("input_value");
		for (final Element inputValueEl : inputValueEls) {
			final Interaction interaction = resolveInputReference(inputValueEl, question);
			final String value = inputValueEl.getText();
			try {
				solution.setInputValue(interaction, value);
			} catch (final InputFormatException e) {
				throw new InvalidDocumentException("invalid input for solution: " +
						"quesiton=" + question.getQuestionId() + ", " +
						"value=" + value, e);
			}
		}
		
		return solution;
	}
	
	/**
	 * Builds a content block; available, when present, maps to Availability by trimming and
	 * upper-casing.
	 */
	private static ContentBlock parseContentBlock(final Element el) {
		final Material content = Material.fromChildContent(el);
		content.setAttributeFrom(el, "dir");
		content.setAttributeFrom(el, "lang", XML_NS);
		final ContentBlock content_block = new ContentBlock(content);
		
		final String availAttr = el.getAttributeValue("available");
		if (availAttr != null) {
			content_block.setAvailability(ContentBlock.Availability.valueOf(availAttr.trim().toUpperCase()));
		}
		
		return content_block;
	}
	
	/**
	 * Skips the title and skillref children and parses every other child as sequenceable content.
	 * A section can therefore hold questions, content, selections, bank references and nested
	 * sections.
	 */
	@SuppressWarnings("unchecked")
	private static Section parseSection(final Element el) throws InvalidDocumentException {
		final Section section = new Section();
		section.setSectionId(el.getAttributeValue("id"));
		
		final Element titleEl = el.getChild("title");
		if (titleEl != null) {
			section.setTitle(titleEl.getTextTrim());
		}
		
		for (final Element sectionNode : (List<Element>) el.getChildren()) {
			if ("title".equals(sectionNode.getName())
					|| "skillref".equals(sectionNode.getName())) {
				continue;
			}
			section.addNode(parseSequenceable(sectionNode));
		}
		
		return section;
	}
	
	/**
	 * Builds the selection spec, then returns either a Selection that refers to a pool by idref or
	 * an InlinePool wrapping a pool parsed in place; pool_ref is used if both are present. count=*
	 * stores null, an integer count must be non-negative, and an absent count leaves the spec's
	 * default.
	 */
	private static Sequenceable parseSelection(final Element el) throws InvalidDocumentException {
		SelectionSpec spec = new SelectionSpec();
		
		final Attribute countAttr = el.getAttribute("count");
		if (countAttr != null) {
			if ("*".equals(countAttr.getValue())) {
				spec.setNumber(null);
			} else {
				Integer count = null;
				try {
					count = countAttr.getIntValue();
				} catch (final DataConversionException e) {
					throw new InvalidDocumentException("count attribute is not a positive integer", e);
				}
				if (count < 0) {
					throw new InvalidDocumentException("count attribute is not a positive integer");
				}
				spec.setNumber(count);
			}
		}
		
		final String strategyAttr = el.getAttributeValue("strategy");
		if (strategyAttr != null) {
			spec.setSelectionStrategy(SelectionStrategy.valueOf(strategyAttr.trim().toUpperCase()));
		}
		
		final String exhaustionAttr = el.getAttributeValue("exhaustion");
		if (exhaustionAttr != null) {
			spec.setExhaustionPolicy(ExhaustionPolicy.valueOf(exhaustionAttr.trim().toUpperCase()));
		}
		
		final String scopeAttr = el.getAttributeValue("scope");
		if (scopeAttr != null) {
			spec.setSelectionScope(SelectionScope.valueOf(scopeAttr.trim().toUpperCase()));
		}
		
		final Element poolRefEl = el.getChild("pool_ref");
		if (poolRefEl != null) {
			final String idref = poolRefEl.getAttributeValue("idref");
			return new Selection(idref, spec);
		} else {
			final Pool pool = parsePool(el.getChild("pool"));
			return new InlinePool(pool, spec);
		}
	}
	
	/**
	 * Holds only the idref; the referenced bank is not loaded here.
	 */
	private static QuestionBankRef parseQuestionBankRef(final Element el) {
		final String idref = el.getAttributeValue("idref");
		return new QuestionBankRef(idref);
	}
	
	/**
	 * <p>Processes question material that may or may not uses the question template
	 * syntax. If the material uses the question template syntax, it will process
	 * the template and return the processed XML markup of the question. Otherwise, it
	 * returns null. If a fatal error occurs during processing the template, it
	 * returns null.</p>
	 * 
	 * <p>This method does the following:</p>
	 * 
	 * <ol>
	 *   <li>Check to see if template is used in the question.</li>
	 *   <li>Gather the expressions.</li>
	 *   <li>Call Template Eval Service to get the values for variables.</li>
	 *   <li>If the Template Eval Service does not return any error, commit the changes to the XML, otherwise
	 *       ignore the changes and return null.</li>
	 * </ol>
	 * 
	 * @param questionMaterial the question's XML material
	 * @param questionId the OLI ID of the question being processed; used for logging
	 * @return the processed XML markup of the question or null
	 */
	public static
	String tryCreateFromTemplate(final Material questionMaterial,
			final String questionId) {
		// Every AssessmentException from processTemplate becomes a null return, so null covers
		// both a question without variables and a failed expansion.
		try {
			return processTemplate(questionMaterial, questionId);
		} catch (final AssessmentException e) {
			/*
			 * We log the error when the exception is thrown. Thus, just
			 * return null to notify the exception.
			 */
			return null;
		}
	}
	
	/**
	 * <p>Processes question material that uses the question template syntax.</p>
	 * 
	 * <p>This method does the following:</p>
	 * 
	 * <ol>
	 *   <li>Gather the expressions.</li>
	 *   <li>Call Template Eval Service to get the values for variables.</li>
	 *   <li>If the Template Eval Service does not return any error, commit the changes to the XML, otherwise
	 *       ignore the changes and throw an AssessmentException.</li>
	 *   <li>Parse the resulting XML as a question to validate it.</li>
	 * </ol>
	 * 
	 * @param questionMaterial the question's XML material
	 * @param questionId the OLI ID of the question being processed; used for logging
	 * @return the processed XML markup of the question, or null if no template variables are present
	 * @throws AssessmentException if the template cannot be processed
	 */
	@SuppressWarnings("unchecked")
	private static String processTemplate(final Material questionMaterial, final String questionId)
			throws AssessmentException {
		// Precondition: the material's element has at least one child element, and the first one
		// is taken as the question. If that element has no variables child, it is not a template
		// and null is returned.
		final Element template = (Element) questionMaterial.getElement().getChildren().get(0);
		Element variablesEl;
		
		if ((variablesEl = template.getChild("variables")) != null) {
			// Detaching removes the variables block from the template, so it is absent from the
			// serialized markup below. This also changes the caller's material tree.
			variablesEl.detach();
			
			// First, gather the expressions and variables
			
			final JsonObject jsonReq = new JsonObject();
			// The request has the shape {vars:[{variable, expression}, ...]}, with one entry per
			// variable that has a CDATA expression.
			final JsonArray vars = new JsonArray();
			jsonReq.add("vars", vars);
			
			final List<Element> variableList = (List<Element>) variablesEl.getChildren();
			for (final Element variableEl : variableList) {
				final JsonObject item = new JsonObject();
				item.addProperty("variable", variableEl.getAttributeValue("name"));
				
				CDATA expressionNode = null;
				for (final Object variableContent : variableEl.getContent()) {
					if (variableContent instanceof CDATA) {
						expressionNode = (CDATA) variableContent;
						break;
					}
				}
				
				// A variable with no CDATA child is not sent to the service.
				if (expressionNode != null) {
					item.addProperty("expression", expressionNode.getText());
					vars.add(item);
				}
			}
			
			// Then evaluate the expressions through the expression eval service
			
			final JsonArray jsonResp = ExpressionEvalUtil.templateService(jsonReq);
			
			// Finally, commit the changes after verifying them
			
			String[] materialLines;
			String strMaterial;
			
			// The raw format serializes the template without reformatting, and the text is then
			// split into lines for placeholder replacement.
			final Format format = Format.getRawFormat();
			final XMLOutputter myOutputter = new XMLOutputter(format);
			strMaterial = myOutputter.outputString(template);
			materialLines = strMaterial.split("\n");
			
			String result;
			String variable;
			JsonObject jsonItem;
			JsonElement jsonElem;
			boolean isError = false;
			final StringBuilder errorMessage = new StringBuilder();
			boolean errored;
			
			// Every response item is processed before any error is raised, so the final message
			// lists all failed variables, not just the first.
			for (final JsonElement aJsonResp : jsonResp) {
				jsonElem = aJsonResp;
				
				jsonItem = jsonElem.getAsJsonObject();
				variable = jsonItem.get("variable").getAsString();
				
				errored = jsonItem.get("errored").getAsBoolean();
				result = null;
				// A usable result needs errored=false and a non-null result. Arrays and objects
				// are inserted as their JSON text, and primitives as trimmed strings; both </br>
				// and <br/> become newlines. Example: a result of [1,2] replaces @@v@@ with [1,2],
				// and a result of " 5 " replaces it with 5.
				if (!errored && jsonItem.get("result") != null && !jsonItem.get("result").isJsonNull()) {
					String strResult;
					jsonElem = jsonItem.get("result");
					if (jsonElem.isJsonArray() || jsonElem.isJsonObject()) {
						strResult = new Gson().toJson(jsonElem);
					} else {
						strResult = jsonItem.get("result").getAsString();
						strResult = strResult.trim();
					}
					strResult = strResult.replace("</br>", "\n");
					strResult = strResult.replace("<br/>", "\n");
					result = strResult;
				} else {
					errorMessage.append(" question=" + questionId + " " + variable + " variable=" + "errored" + "\n");
					if (jsonItem.get("result") == null || jsonItem.get("result").isJsonNull()) {
						errorMessage.append("result missing" + '\n');
					}
					isError = true;
				}
				
				if (result != null) {
					// Placeholders are matched within single lines of the serialized markup, and
					// every occurrence on a line is replaced.
					for (int i = 0; i < materialLines.length; i++) {
						materialLines[i] = materialLines[i].replace("@@" + variable + "@@", result);
					}
				}
			}
			
			// On any error, the request and response are logged before the exception is thrown,
			// and no substituted markup is returned.
			if (isError) {
				log.info("Payload to expression eval server " + new Gson().toJson(jsonReq) + "\n");
				log.info("Response from expression eval server " + new Gson().toJson(jsonResp));
				log.error(errorMessage.toString());
				throw new AssessmentException(errorMessage.toString());
			}
			
			// apply changes to material's XML
			final StringBuilder modifiedMaterial = new StringBuilder();
			// The lines are rejoined with a newline after each one, so the result ends in a
			// newline.
			for (final String materialLine : materialLines) modifiedMaterial.append(materialLine).append("\n");
			
			final String xmlMaterial = modifiedMaterial.toString();
			
			/*
			 * Having gathered the template and variables, processed the
			 * expressions, and patched the template with the processed
			 * expressions, we must now parse the resulting XML as a
			 * question to make sure that the question represented
			 * by the template is a valid one.
			 */
			
			final SAXBuilder builder = new SAXBuilder(false);
			builder.setExpandEntities(true);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = null;
			try {
				doc = builder.build(new StringReader(xmlMaterial));
			} catch (final JDOMException e) {
				final String message = "Error parsing question template" + '\n' + xmlMaterial;
				log.error(message, e);
				throw new AssessmentException(message, e);
			} catch (final IOException e) {
				final String message = "Error parsing question template" + '\n' + xmlMaterial;
				log.error(message, e);
				throw new AssessmentException(message, e);
			}
			
			try {
				// The parsed question is discarded; this call only confirms that the expanded
				// markup forms a valid question, and a failure becomes AssessmentException.
				parseQuestion(doc.getRootElement());
			} catch (final InvalidDocumentException e) {
				log.error(e.getLocalizedMessage(), e);
				throw new AssessmentException(e.getLocalizedMessage(), e);
			}
			
			// Returns the substituted markup string, not the parsed question.
			return xmlMaterial;
		}
		
		return null;
	}

}
