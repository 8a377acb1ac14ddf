/*
 * Turns JDOM trees of assessment, pool and question bank XML into the question model. The three
 * public entry points check the root element name and hand off to private parsers that walk the
 * tree from the top down: pages, sections and selections, then questions, inputs, parts, responses
 * and outcomes. Within one question the order matters. Inputs (interactions) are built first, then
 * parts, then hints and samples, because the later steps resolve input IDs against the
 * interactions already added to the Question. Questions with a variables block are also kept as a
 * template, which processTemplate can later expand through an expression service, substitute into
 * the XML text and reparse as a check. Problems such as duplicate IDs, bad integers or dangling
 * input references are reported as InvalidDocumentException, while unknown enum attribute values
 * fail through Enum.valueOf.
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
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Holds only static parsing methods plus filters whose name sets are filled only during static
 * initialisation, so no per-call state is shared between parses.
 */
public final class OLIAssessmentV2Reader {

	/**
	 * Used only by processTemplate, to report template evaluation, substitution and reparse
	 * failures.
	 */
	private static final Logger log = Logger.getLogger(OLIAssessmentV2Reader.class);

	/**
	 * The XML namespace, passed to setAttributeFrom so that xml:lang on body, choice, hint,
	 * feedback and similar elements is copied into each Material alongside dir.
	 */
	private static final Namespace XML_NS = Namespace.getNamespace("xml", "http://www.w3.org/XML/1998/namespace");

	/**
	 * Private so the class is never instantiated; every entry point is static.
	 */
	private OLIAssessmentV2Reader()
	{
	}

	//--------------------------------------------------------------------------
	// API
	//--------------------------------------------------------------------------

	public static Assessment parseAssessment(Document doc) throws InvalidDocumentException
	{
		// A null document is reported as NullPointerException, while a root element with the wrong
		// name is reported as InvalidDocumentException.
		if(doc == null)
			throw new NullPointerException("'doc' cannot be null");

		Element assessment = doc.getRootElement();
		if(!"assessment".equals(assessment.getName()))
			throw new InvalidDocumentException("Document is not an assessment, wrong element: " + assessment.getName());
		
		return parseAssessment(assessment);
	}

	public static Pool parsePool(Document doc) throws InvalidDocumentException
	{
		if(doc == null)
			throw new NullPointerException("'doc' cannot be null");

		Element pool = doc.getRootElement();
		// Only a root named pool is accepted here; a pool nested inside a selection goes through
		// the private overload instead.
		if(!"pool".equals(pool.getName()))
			throw new InvalidDocumentException("Document is not an assessment pool, wrong element: " + pool.getName());
		
		return parsePool(pool);
	}

	public static QuestionBank parseQuestionBank(Document doc) throws InvalidDocumentException
	{
		if(doc == null)
			throw new NullPointerException("'doc' cannot be null");

		Element questionBank = doc.getRootElement();
		// The root must be question_bank; bank references inside assessments are kept only as
		// idrefs and are not resolved by this class.
		if(!"question_bank".equals(questionBank.getName()))
			throw new InvalidDocumentException("Document is not a question bank, wrong element: " + questionBank.getName());
		
		return parseQuestionBank(questionBank);
	}

	//--------------------------------------------------------------------------
	// Assessment Parsing
	//--------------------------------------------------------------------------

	private static Pool parsePool(Element poolEl) throws InvalidDocumentException
	{
		// getAttributeValue returns null when id is missing, and that null goes straight to the
		// Pool constructor.
		String poolId = poolEl.getAttributeValue("id");
		Pool pool = new Pool(poolId);

		Element titleEl = poolEl.getChild("title");
		if(titleEl != null)
			pool.setTitle(titleEl.getTextTrim());

		Element shortTitleEl = poolEl.getChild("short_title");
		if(shortTitleEl != null)
			pool.setShortTitle(shortTitleEl.getTextTrim());

		// Only the first content child becomes the pool's content block; the loop below has no
		// branch for content elements.
		Element contentEl = poolEl.getChild("content");
		if(contentEl != null)
			pool.setContent(parseContentBlock(contentEl));

		// Children are handled in document order. Title, short_title, content and any unknown
		// element match neither branch and are skipped.
		for(Object child : poolEl.getChildren())
		{
			Element childEl = (Element)child;
			if("section".equals(childEl.getName()))
				pool.addEntry(parseSection(childEl));
			else if(_QUESTION_FILTER.matches(child))
				pool.addEntry(parseQuestion(childEl));
		}

		return pool;
	}

	private static Assessment parseAssessment(Element assEl) throws InvalidDocumentException
	{
		// The id may be null if the attribute is absent; titles are optional and trimmed.
		String assessmentId = assEl.getAttributeValue("id");
		Assessment ass = new Assessment(assessmentId);

		Element titleEl = assEl.getChild("title");
		if(titleEl != null)
			ass.setTitle(titleEl.getTextTrim());

		Element shortTitleEl = assEl.getChild("short_title");
		if(shortTitleEl != null)
			ass.setShortTitle(shortTitleEl.getTextTrim());

		// recommended_attempts is optional and absent means null. Zero is accepted because only
		// negative values are rejected, and a non-integer value throws.
		Attribute arA = assEl.getAttribute("recommended_attempts");
		if(arA == null)
			ass.setAttemptsRecommended(null);
		else {
			Integer d = null;
			try {
				d = arA.getIntValue();
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("recommended_attempts is not a positive integer", ex);
			}
			if(d < 0)
				throw new InvalidDocumentException("recommended_attempts is not a positive integer");
			ass.setAttemptsRecommended(d);
		}

		// max_attempts defaults to 1 when absent, and unlimited maps to null. For example,
		// max_attempts="unlimited" stores null, while max_attempts="3" stores 3.
		Attribute amA = assEl.getAttribute("max_attempts");
		if(amA == null)
			ass.setAttemptsMaxPossible(1);
		else if("unlimited".equals(amA.getValue()))
			ass.setAttemptsMaxPossible(null);
		else {
			Integer m = null;
			try {
				m = amA.getIntValue();
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("max_attempts is not a positive integer", ex);
			}
			if(m < 0)
				throw new InvalidDocumentException("max_attempts is not a positive integer");
			ass.setAttemptsMaxPossible(m);
		}

		// The cross-check runs only when both limits are numbers. Recommended 4 with max 3 throws,
		// while recommended 4 with unlimited passes because max is null.
		if(ass.getAttemptsMaxPossible() != null
				&& ass.getAttemptsRecommended() != null
				&& ass.getAttemptsRecommended() > ass.getAttemptsMaxPossible())
			throw new InvalidDocumentException("recommended_attempts cannot exceed max_attempts");

		// introduction takes precedence; preface is read only when no introduction child exists.
		Element prefaceEl = assEl.getChild("introduction");
		if(prefaceEl == null)
			prefaceEl = assEl.getChild("preface");
		if(prefaceEl != null)
		{
			Material preface = Material.fromChildContent(prefaceEl);
			preface.setAttributeFrom(prefaceEl, "dir");
			preface.setAttributeFrom(prefaceEl, "lang", OLIAssessmentV2Reader.XML_NS);
			ass.setIntroduction(preface);
		}

		// Only direct page children count; page elements nested deeper are not seen here.
		Collection pageCol = assEl.getChildren("page");
		if(pageCol.isEmpty())
		{
			// the assessment consists of a single page -- so absorb that
			// implict page into the assessment level

			Page page = new Page();
			// The assessment element itself is scanned for page nodes. Its title, short_title,
			// introduction and conclusion children are outside the node filter, so they are not
			// parsed a second time as page content.
			parsePageNodes(assEl, page);
			ass.addPage(page);
			// The number is read from getNumPages() right after addPage, so each page takes the
			// count that includes itself.
			page.setNumber(ass.getNumPages());
		}
		else
		{
			for(Object pageObj : pageCol) {
				Element pageEl = (Element)pageObj;

				Page page = parsePage(pageEl);
				ass.addPage(page);
				page.setNumber(ass.getNumPages());
			}
		}

		// Runs only after every page exists. One visitor instance walks the pages in order, so
		// whatever it counts carries on from one page to the next rather than restarting.
		QuestionNumberVisitor questionNumberer = new QuestionNumberVisitor();
		for(Page page : ass.getPages())
			page.visitNodes(questionNumberer);

		// The conclusion is handled like the introduction: its child content plus dir and xml:lang
		// become one Material.
		Element conclusionEl = assEl.getChild("conclusion");
		if(conclusionEl != null)
		{
			Material conclusion = Material.fromChildContent(conclusionEl);
			conclusion.setAttributeFrom(conclusionEl, "dir");
			conclusion.setAttributeFrom(conclusionEl, "lang", OLIAssessmentV2Reader.XML_NS);
			ass.setConclusion(conclusion);
		}

		return ass;
	}

	private static Page parsePage(Element pageEl) throws InvalidDocumentException
	{
		Page page = new Page();
		// The page id may be null when the attribute is absent.
		page.setPageId(pageEl.getAttributeValue("id"));

		Element titleEl = pageEl.getChild("title");
		if(titleEl != null) {
			page.setTitle(titleEl.getTextTrim());
		}

		// The title is read before the nodes; the title element itself is outside the node filter
		// and is not treated as content.
		parsePageNodes(pageEl, page);

		return page;
	}

	private static void parsePageNodes(Element pageEl, Page page) throws InvalidDocumentException
	{
		// getContent with the node filter returns only direct child elements whose names are in
		// the filter, in document order. Text and any other names never reach the dispatch below,
		// which keeps the cast on the next line valid.
		for(Object nodeObj : pageEl.getContent(_NODE_FILTER))
		{
			Element nodeEl = (Element)nodeObj;
			String nodeType = nodeEl.getName();

			// Question names are tested first, so the remaining checks only see content, section,
			// selection and question_bank_ref; each becomes one page node.
			if(_QUESTION_FILTER.matches(nodeEl))
				page.addNode(parseQuestion(nodeEl));
			else if(nodeType.equals("content"))
				page.addNode(parseContentBlock(nodeEl));
			else if(nodeType.equals("section"))
				page.addNode(parseSection(nodeEl));
			else if(nodeType.equals("selection"))
				page.addNode(parseSelection(nodeEl));
			else if(nodeType.equals("question_bank_ref"))
				page.addNode(parseQuestionBankRef(nodeEl));
			else
				throw new InvalidDocumentException("Unexpected page content: " + nodeType);
		}
	}

	//--------------------------------------------------------------------------
	// Question Bank Parsing
	//--------------------------------------------------------------------------

	private static QuestionBank parseQuestionBank(Element qBEl) throws InvalidDocumentException
	{
		String questionBankId = qBEl.getAttributeValue("id");
		QuestionBank qB = new QuestionBank(questionBankId);

		Element titleEl = qBEl.getChild("title");
		if(titleEl != null)
			qB.setTitle(titleEl.getTextTrim());

		Element shortTitleEl = qBEl.getChild("short_title");
		if(shortTitleEl != null)
			qB.setShortTitle(shortTitleEl.getTextTrim());

		// Only direct question-type children are collected, in document order. A question_bank_ref
		// inside a bank is not in the question filter and is ignored.
		Collection questionCol = qBEl.getContent(_QUESTION_FILTER);
		List questions = new ArrayList(questionCol.size());
		for(Object questionObj : questionCol) {
			Element questionEl = (Element)questionObj;
			Question q = parseQuestion(questionEl);
			questions.add(q);
		}
		qB.setQuestions(questions);

		return qB;
	}

	public static Question parseQuestion(Element qEl) throws InvalidDocumentException
	{
		// The element name selects the question type in the dispatch below; the id may be null.
		String qType = qEl.getName();
		String qId = qEl.getAttributeValue("id");
		Element bodyEl = qEl.getChild("body");
		Material questionBody = Material.fromChildContent(bodyEl);
		questionBody.setAttributeFrom(bodyEl, "dir");
		questionBody.setAttributeFrom(bodyEl, "lang", OLIAssessmentV2Reader.XML_NS);
		Question question = new Question(qId, questionBody);
		// A variables child marks the question as templated. The whole question element is kept so
		// processTemplate can expand it later, and parseResponse relies on this template being set
		// to tolerate inputs it cannot yet resolve.
		if(qEl.getChild("variables") != null)
		{
			question.setTemplate(Material.withXML(qEl));
		}

		Element titleEl = qEl.getChild("title");
		if(titleEl != null)
			question.setTitle(titleEl.getTextTrim());

		// An explicit grading attribute wins and must name a ScoringMethod constant after trimming
		// and upper-casing, so " instructor " becomes INSTRUCTOR. Otherwise automatic_grading true
		// or false decides, and the question type matters only when both attributes are absent.
		String gradingValue = qEl.getAttributeValue("grading");
		if(gradingValue == null)
		{
			String autoGradingFlag = qEl.getAttributeValue("automatic_grading");
			// Automatic grading is enabled by default, except for essays
			if("true".equals(autoGradingFlag))
				question.setScoringMethod(ScoringMethod.AUTOMATIC);
			else if("false".equals(autoGradingFlag))
				question.setScoringMethod(ScoringMethod.INSTRUCTOR);
			else if("essay".equals(qType))
				question.setScoringMethod(ScoringMethod.INSTRUCTOR);
			else
				question.setScoringMethod(ScoringMethod.AUTOMATIC);
		}
		else
			question.setScoringMethod(ScoringMethod.valueOf(gradingValue.trim().toUpperCase()));

		/*
		 * This method does error checking with input IDs and also admits the
		 * case where the author has omitted part sections for a single-input
		 * multiple-choice question.
		 */
		if("multiple_choice".equals(qType))
			parseMultipleChoiceInteractions(question, qEl, MultipleChoiceInteraction.Style.MULTIPLE_CHOICE);
		else if("fill_in_the_blank".equals(qType))
			parseMultipleChoiceInteractions(question, qEl, MultipleChoiceInteraction.Style.FILL_IN_THE_BLANK);

		/*
		 * These methods do error checking with input IDs and also admit the
		 * case where the author has omitted input_ref elements for a
		 * single-input question.
		 */
		else if("text".equals(qType))
			parseTextInteractions(question, qEl, TextInteraction.Style.TEXT);
		else if("short_answer".equals(qType))
			parseTextInteractions(question, qEl, TextInteraction.Style.SHORT_ANSWER);

		/*
		 * This does error checking with input IDs and also admit the case where
		 * the author has omitted input_ref elements for a single-input question.
		 */
		else if("numeric".equals(qType))
			parseNumericInteractions(question, qEl);

		else if("essay".equals(qType))
			parseEssayQuestion(question, qEl);

		/*
		 * This method does error checking with input IDs and also admits the
		 * case where the author has omitted the input_ref element for the solo
		 * image input.
		 */
		else if("image_hotspot".equals(qType))
			parseImageHotspotInteractions(question, qEl);

		else if("ordering".equals(qType))
			parseOrderingInteractions(question, qEl);

		else
			throw new InvalidDocumentException("Unsupported question type: " + qType);

		/*
		 * Parse the parts last so that forward references to target inputs may
		 * be resolved.
		 */
		if(!"essay".equals(qType))
			parseQuestionParts(question, qEl);
		 

		// Hints and samples are read after interactions and parts exist, because both resolve
		// input IDs against the question; any other child name is skipped here.
		for(Object child : qEl.getChildren())
		{
			Element childEl = (Element)child;
			String childType = childEl.getName();

			if("hint".equals(childType))
				question.addHint(parseHint(childEl, question));
			else if("sample".equals(childType))
				question.addSolution(parseSolution(childEl, question));
		}

		return question;
	}

	/**
	 * Returns the expanded question XML, or null when the template has no variables block or when
	 * evaluation, substitution or reparsing fails. The AssessmentException is dropped here; each
	 * failure path inside processTemplate logs before throwing.
	 */
	public static String tryCreateFromTemplate(Material template, String qType)
	{
		try {
			return processTemplate(template, qType);
		} catch (AssessmentException e) {
		}
		return null;

	}

	private static String processTemplate(Material template, String qType)
			throws AssessmentException
	{
		Element templateEl = (Element)template.getElement().getChildren().get(0);
		Element varsEl = templateEl.getChild("variables");
		if(varsEl != null)
		{
			// Detaching removes variables from the question element. The text serialised below
			// therefore has no variables child, and the reparsed question is not treated as a
			// template again.
			varsEl.detach();
			JsonObject payload = new JsonObject();
			JsonArray vars = new JsonArray();
			payload.add("vars", vars);
			// Each variable becomes a {variable, expression} object in the vars array. Only the
			// first CDATA section of a variable is used, and a variable with no CDATA child is
			// left out of the payload.
			for(Object o : varsEl.getChildren())
			{
				Element varEl = (Element)o;
				JsonObject var = new JsonObject();
				var.addProperty("variable", varEl.getAttributeValue("name"));
				CDATA varCdata = null;
				for(Object js : varEl.getContent())
				{
					if(js instanceof CDATA)
					{
						varCdata = (CDATA)js;
						break;
					}
				}
				if(varCdata != null)
				{
					var.addProperty("expression", varCdata.getText());
					vars.add(var);
				}
			}

			// The response is read as one object per variable, carrying variable, errored and
			// result fields.
			JsonArray results = ExpressionEvalUtil.templateService(payload);
			// Raw format keeps the element's whitespace as written. The text is split into lines
			// so the substitution below runs line by line.
			Format format = Format.getRawFormat();
			XMLOutputter xmlOutputter = new XMLOutputter(format);
			String[] stringTemplate = xmlOutputter.outputString(templateEl).split("\n");
			boolean errored = false;
			StringBuilder errorBuilder = new StringBuilder();
			for(JsonElement e : results)
			{
				JsonObject r = e.getAsJsonObject();
				String var = r.get("variable").getAsString();
				String result = null;
				// A result is used only when errored is false and result is present and non-null.
				// Arrays and objects are written back as JSON text and scalars as their trimmed
				// string; </br> and <br/> in the result become newlines.
				if(!r.get("errored").getAsBoolean()
						&& r.get("result") != null
						&& !r.get("result").isJsonNull())
				{
					JsonElement ele = r.get("result");
					if(ele.isJsonArray() || ele.isJsonObject())
					{
						result = new Gson().toJson(ele);
					}
					else
					{
						result = r.get("result").getAsString().trim();
					}
					result = result.replace("</br>", "\n")
								.replace("<br/>", "\n");

				}
				else
				{
					// Errors are collected for every failing variable rather than stopping at the
					// first, so the single exception thrown after the loop lists them all.
					errorBuilder.append(" question=" + qType + " " + var + " variable=errored\n");
					errored = true;
					if(r.get("result") == null || r.get("result").isJsonNull())
						errorBuilder.append("result missing\n");
				}
				if(result != null)
				{
					for(int i = 0; i < stringTemplate.length; i++)
					{
						try {
							// quoteReplacement makes $ and backslash in the result literal. For
							// example, variable x with result 2.5 turns every @@x@@ on each line
							// into 2.5; a variable with a null result leaves its markers
							// untouched.
							stringTemplate[i] = stringTemplate[i].replaceAll("@@" + var + "@@", Matcher.quoteReplacement(result));
						} catch(Exception e1) {
							log.error("variable=@@" + var + "@@ result="+result );
							throw new AssessmentException(e1);
						}
					}
				}
			}
			if(errored)
			{
				// The payload and response are logged only on failure, and the exception carries
				// the combined per-variable messages.
				log.info("Payload to expression eval server "+new Gson().toJson(payload)+"\n");
				log.info("Response from expression eval server "+ new Gson().toJson(results));
				log.error(errorBuilder.toString());
				throw new AssessmentException(errorBuilder.toString());
			}
			StringBuilder qSB = new StringBuilder();
			// Lines are rejoined with newlines, so the string gains one trailing newline compared
			// with the serialised element.
			for(String l : stringTemplate)
			{
				qSB.append(l).append("\n");
			}
			String questionXML = qSB.toString();
			// Non-validating builder; entities declared inside the document are still expanded.
			SAXBuilder builder = new SAXBuilder(false);
			builder.setExpandEntities(true);
			// Never resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document d = null;
			try {
				d = builder.build(new StringReader(questionXML));
			} catch (JDOMException e) {
				String msg = "Error parsing question template\n"+questionXML;
				log.error(msg, e);
				throw new AssessmentException(msg, e);
			} catch (IOException e) {
				String msg = "Error parsing question template\n"+questionXML;
				log.error(msg, e);
				throw new AssessmentException(msg, e);
			}

			try {
				// parseQuestion here only validates: its result is discarded, and an
				// InvalidDocumentException becomes an AssessmentException, which
				// tryCreateFromTemplate turns into null.
				parseQuestion(d.getRootElement());
			} catch (InvalidDocumentException e) {
				log.error(e.getLocalizedMessage(),e);
				throw new AssessmentException(e.getLocalizedMessage(), e);
			}
			return questionXML;
		}
		// With no variables block there is nothing to expand, so the expression service is never
		// called.
		return null;
	}

	/**
	 * Checks every input_ref in the body against the interactions already built: each must name an
	 * existing input and appear at most once. The multiple-choice, essay, image-hotspot and
	 * ordering parsers call it last. The text and numeric parsers run their own scan instead,
	 * because there an input_ref may create an input.
	 */
	private static void validateInputRefs(final Question question, final Element qEl) throws InvalidDocumentException
	{
		Element bodyEl = qEl.getChild("body");

		Collection refCol;
		try {
			refCol = XPath.selectNodes(bodyEl, "descendant::input_ref");
		} catch (JDOMException ex) {
			throw new RuntimeException(ex);
		}

		// TODO: This algorithm only checks that each referenced input exists
		// and has not been referenced previously in the body. If all the inputs
		// exist and have been referenced once and only once, then there is no
		// problem with the input_ref to input mappings, because pigeonhole
		// principle forces this conclusion.

		Set<String> refs = new HashSet<>();
		for(Object o : refCol)
		{
			Element e = (Element)o;
			String ref = e.getAttributeValue("input");

			// For example, a body with input_ref input="i2" twice, where i2 exists, passes the
			// first check and then fails the second check on the repeat.
			if(question.findInteractionByLocalId(ref) == null)
				throw new InvalidDocumentException("referenced input does not exist: question=" + question + ", input_ref=" + ref);

			if(refs.contains(ref))
				throw new InvalidDocumentException("input referenced more than once: question=" + question + ", input_ref=" + ref);

			refs.add(ref);
		}
	}

	private static void parseQuestionParts(final Question question, final Element qEl) throws InvalidDocumentException
	{
		// Question-level correct and score_out_of act as defaults for parts that leave them out,
		// and a part with its own value keeps it. With correct="1" on the question, a part with
		// correct="2" keeps 2, while a part without correct gets 1.
		Integer correctDefaultExplicit = null;

		Attribute correctA = qEl.getAttribute("correct");
		if(correctA != null)
		{
			try {
				correctDefaultExplicit = correctA.getIntValue();
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("correct is not an integer", ex);
			}
		}

		Integer scoreOutOfDefaultExplicit = null;
		Attribute scoreOutOfA = qEl.getAttribute("score_out_of");
		if(scoreOutOfA != null)
		{
			try {
				scoreOutOfDefaultExplicit = scoreOutOfA.getIntValue();
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("score_out_of is not an integer", ex);
			}
		}

		// Both part and responses elements are parsed as parts, in document order. parsePart needs
		// every interaction to exist, which parseQuestion ensures by calling this after the
		// interaction parsers.
		for(Object o : qEl.getContent(_PART_FILTER))
		{
			Element partEl = (Element)o;
			Part part = parsePart(partEl, question);

			if(part.getCorrectThresholdExplicit() == null)
				part.setCorrectThresholdExplicit(correctDefaultExplicit);

			if(part.getScoreOutOfExplicit() == null)
				part.setScoreOutOfExplicit(scoreOutOfDefaultExplicit);

			question.addPart(part);
		}

		/*
		 * Create a default part if none existed. This case covers authors
		 * omitting the part elements entirely in cases where multiple choice
		 * and text entry questions have only a single input.
		 */
		if(!question.hasParts())
		{
			// The fallback id is numbered from the current part count plus one, the same scheme
			// parsePart uses for parts without an id.
			String partId = "p" + (question.getNumParts() + 1);
			Part part = new Part(question, partId);

			part.setCorrectThresholdExplicit(correctDefaultExplicit);

			part.setScoreOutOfExplicit(scoreOutOfDefaultExplicit);

			question.addPart(part);
		}
	}

	private static void parseMultipleChoiceInteractions(Question question, Element qEl, MultipleChoiceInteraction.Style style) throws InvalidDocumentException
	{
		// select="multiple" gives true and any other value gives false; with no attribute, each
		// input keeps its own default.
		Boolean multipleSelect = null;
		String selectValue = qEl.getAttributeValue("select");
		if(selectValue != null)
			multipleSelect = "multiple".equals(selectValue);

		for(Object inputO : qEl.getChildren("input"))
		{
			Element inputEl = (Element)inputO;
			String inputId = inputEl.getAttributeValue("id");

			// Auto-increment the input ID if it is missing
			if(inputId == null) {
				// Numbered from the interactions added so far, so a third input without an id
				// after two others becomes i3. If an explicit id i3 already exists,
				// addInteractionToQuestion rejects the generated one as a duplicate.
				inputId = "i" + (question.getNumInteractions() + 1);
			}

			MultipleChoiceInteraction in = new MultipleChoiceInteraction(question, inputId);
			in.setStyle(style);
			// Added before its choices are read, so a duplicate input id fails before any choice
			// is parsed.
			addInteractionToQuestion(in, question);

			if(multipleSelect != null)
				in.setMultipleSelect(multipleSelect);

			in.setDisplayName(inputEl.getAttributeValue("name"));

			// Only true or yes enable labels; any other present value disables them, and a missing
			// attribute keeps the default.
			Attribute labelsA = inputEl.getAttribute("labels");
			if(labelsA != null)
			{
				String yesno = labelsA.getValue();
				if("true".equals(yesno) || "yes".equals(yesno))
					in.setLabelChoices(true);
				else
					in.setLabelChoices(false);
			}

			// Same true/yes rule as labels.
			Attribute shuffleA = inputEl.getAttribute("shuffle");
			if(shuffleA != null)
			{
				String yesno = shuffleA.getValue();
				if("true".equals(yesno) || "yes".equals(yesno))
					in.setShuffleChoices(true);
				else
					in.setShuffleChoices(false);
			}

			for(Object choice : inputEl.getChildren("choice"))
			{
				Element choiceEl = (Element)choice;
				Choice c = parseChoice(choiceEl);

				// Choice values must be unique within one input. Two choices with value A in the
				// same input throw, while the same value in different inputs is allowed.
				if(in.getChoice(c.getValue()) != null)
					throw new InvalidDocumentException("duplicate choice identifier: question=" + question + ", choice=" + c.getValue());

				in.addChoice(c);
			}
		}

		// Validation runs after all inputs exist, so an input_ref may point at any input
		// regardless of document order.
		validateInputRefs(question, qEl);
	}

	private static void parseTextInteractions(Question question, Element qEl, TextInteraction.Style style) throws InvalidDocumentException
	{
		// Question-level matching options are parsed once and copied onto every text interaction:
		// declared ones, ones created from an input_ref, and the fallback. Null means the
		// attribute was absent, and the interaction keeps its own default.
		final Boolean caseSensitive;
		final Attribute cAtr = qEl.getAttribute("case_sensitive");
		if(cAtr == null)
			caseSensitive = null;
		else
			caseSensitive = "true".equals(cAtr.getValue());

		final WhitespaceStrategy whitespaceStrategy;
		final String wsVal = qEl.getAttributeValue("whitespace");
		if(wsVal == null)
			whitespaceStrategy = null;
		else
			whitespaceStrategy = WhitespaceStrategy.valueOf(wsVal.trim().toUpperCase());

		TextInteraction.Evaluation evaluation = null;
		final String eval = qEl.getAttributeValue("evaluation");
		if(eval != null)
			evaluation = TextInteraction.Evaluation.valueOf(eval.trim().toUpperCase());

		TextInteraction.Keyboard keyboard = null;
		final String kb = qEl.getAttributeValue("keyboard");
		if(kb != null)
			keyboard = TextInteraction.Keyboard.valueOf(kb.trim().toUpperCase());

		for(Object inputO : qEl.getChildren("input"))
		{
			Element inputEl = (Element)inputO;
			String inputId = inputEl.getAttributeValue("id");

			// Auto-increment the input ID if it is missing
			if(inputId == null) {
				inputId = "i" + (question.getNumInteractions() + 1);
			}

			// Declared inputs get size and display name; interactions created later from
			// input_refs or the fallback do not.
			TextInteraction in = new TextInteraction(question, inputId);
			in.setStyle(style);

			in.setDisplayName(inputEl.getAttributeValue("name"));

			final String inSize = inputEl.getAttributeValue("size");
			if(inSize != null)
				in.setSize(InputSize.valueOf(inSize.trim().toUpperCase()));

			if(caseSensitive != null)
				in.setCaseSensitive(caseSensitive);

			if(whitespaceStrategy != null)
				in.setWhitespaceStrategy(whitespaceStrategy);

			if(evaluation != null)
				in.setEvaluation(evaluation);

			if(keyboard != null)
				in.setKeyboard(keyboard);

			// Added last, after all options are set; a duplicate id throws here.
			addInteractionToQuestion(in, question);
		}

		Element bodyEl = qEl.getChild("body");

		Collection refCol;
		try {
			refCol = XPath.selectNodes(bodyEl, "descendant::input_ref");
		} catch (JDOMException ex) {
			throw new RuntimeException(ex);
		}

		/*
		 * "Auto-create" any single input question elements that are
		 * missing. This case of authors omitting these input elements
		 * for questions with a single input is explicitly supported by
		 * the schema.
		 */
		Set<String> refs = new HashSet<String>();
		// Unlike validateInputRefs, an input_ref naming an unknown input creates a TextInteraction
		// with that id instead of failing. A body with input_ref input="a" and no input elements
		// yields one interaction a. Repeated refs still throw.
		for(Object o : refCol)
		{
			Element e = (Element)o;
			String ref = e.getAttributeValue("input");

			if(refs.contains(ref))
				throw new InvalidDocumentException("input referenced more than once: question=" + question + ", input_ref=" + ref);

			refs.add(ref);

			if(question.findInteractionByLocalId(ref) != null)
				continue;

			TextInteraction in;
			in = new TextInteraction(question, ref);
			in.setStyle(style);

			if(caseSensitive != null)
				in.setCaseSensitive(caseSensitive);

			if(whitespaceStrategy != null)
				in.setWhitespaceStrategy(whitespaceStrategy);

			if(evaluation != null)
				in.setEvaluation(evaluation);

			if(keyboard != null)
				in.setKeyboard(keyboard);

			question.addInteraction(in);
		}

		// With neither inputs nor input_refs, one interaction is created, named from the current
		// count plus one, so the question is never left without an input.
		if(!question.hasInteractions())
		{
			String inputId = "i" + (question.getNumInteractions() + 1);
			TextInteraction in;
			in = new TextInteraction(question, inputId);
			in.setStyle(style);

			if(caseSensitive != null)
				in.setCaseSensitive(caseSensitive);

			if(whitespaceStrategy != null)
				in.setWhitespaceStrategy(whitespaceStrategy);

			if(evaluation != null)
				in.setEvaluation(evaluation);

			if(keyboard != null)
				in.setKeyboard(keyboard);

			question.addInteraction(in);
		}
	}

	private static void parseNumericInteractions(Question question, Element qEl) throws InvalidDocumentException
	{
		NumericNotation nt = null;
		Attribute ntA = qEl.getAttribute("notation");
		if(ntA != null)
		{
			String val = ntA.getValue();
			// notation is upper-cased but, unlike the other enum attributes in this class, not
			// trimmed before valueOf.
			nt = NumericNotation.valueOf(val.toUpperCase());
		}

		// Declared inputs get id, display name, size and notation, and go through the duplicate-id
		// check.
		for(Object inputO : qEl.getChildren("input"))
		{
			Element inputEl = (Element)inputO;
			String inputId = inputEl.getAttributeValue("id");

			// Auto-increment the input ID if it is missing
			if(inputId == null) {
				inputId = "i" + (question.getNumInteractions() + 1);
			}

			NumericInteraction in = new NumericInteraction(question, inputId);

			in.setDisplayName(inputEl.getAttributeValue("name"));

			final String inSize = inputEl.getAttributeValue("size");
			if(inSize != null)
				in.setSize(InputSize.valueOf(inSize.trim().toUpperCase()));

			if(nt != null)
				in.setNotation(nt);

			addInteractionToQuestion(in, question);
		}

		Element bodyEl = qEl.getChild("body");

		Collection refCol;
		try {
			refCol = XPath.selectNodes(bodyEl, "descendant::input_ref");
		} catch (JDOMException ex) {
			throw new RuntimeException(ex);
		}

		/*
		 * "Auto-create" any single input question elements that are
		 * missing. This case of authors omitting these input elements
		 * for questions with a single input is explicitly supported by
		 * the schema.
		 */
		Set<String> refs = new HashSet<String>();
		// Same input_ref rule as for text questions: an unknown id creates a NumericInteraction
		// carrying only the notation, and repeats throw.
		for(Object o : refCol)
		{
			Element e = (Element)o;
			String ref = e.getAttributeValue("input");

			if(refs.contains(ref))
				throw new InvalidDocumentException("input referenced more than once: question=" + question + ", input_ref=" + ref);

			refs.add(ref);

			if(question.findInteractionByLocalId(ref) != null)
				continue;

			NumericInteraction in = new NumericInteraction(question, ref);

			if(nt != null)
				in.setNotation(nt);

			question.addInteraction(in);
		}

		// The fallback input for a numeric question with no declared or referenced inputs gets
		// only the notation.
		if(!question.hasInteractions())
		{
			String inputId = "i" + (question.getNumInteractions() + 1);

			NumericInteraction in = new NumericInteraction(question, inputId);

			if(nt != null)
				in.setNotation(nt);

			question.addInteraction(in);
		}
	}

	private static void parseEssayQuestion(Question question, Element qEl) throws InvalidDocumentException
	{
		/*
		 * Stock an essay question with a single essay text entry field.
		 */
		TextInteraction in = new TextInteraction(question, "i1");
		// The essay input is always i1, and any input elements in the XML are not read.
		in.setStyle(TextInteraction.Style.ESSAY);
		question.addInteraction(in);

		// parseQuestion skips parseQuestionParts for essays, so this is the only part parsing for
		// them; the defaults work the same way as there.
		Integer correctDefaultExplicit = null;

		Attribute correctA = qEl.getAttribute("correct");
		if(correctA != null)
		{
			try {
				correctDefaultExplicit = correctA.getIntValue();
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("correct is not an integer", ex);
			}
		}

		Integer scoreOutOfDefaultExplicit = null;
		Attribute scoreOutOfA = qEl.getAttribute("score_out_of");
		if(scoreOutOfA != null)
		{
			try {
				scoreOutOfDefaultExplicit = scoreOutOfA.getIntValue();
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("score_out_of is not an integer", ex);
			}
		}

		for(Object o : qEl.getContent(_PART_FILTER))
		{
			Element partEl = (Element)o;
			Part part = parsePart(partEl, question);

			if(part.getCorrectThresholdExplicit() == null)
				part.setCorrectThresholdExplicit(correctDefaultExplicit);

			if(part.getScoreOutOfExplicit() == null)
				part.setScoreOutOfExplicit(scoreOutOfDefaultExplicit);

			question.addPart(part);
		}

		/*
		 * Create a default part if none existed. This essay question style does
		 * not yet support multiple essay inputs, and so this case means the
		 * outcome processing instructions were simply omitted.
		 */
		if(!question.hasParts())
		{
			Part part = new Part(question, "p1");

			part.setCorrectThresholdExplicit(correctDefaultExplicit);

			part.setScoreOutOfExplicit(scoreOutOfDefaultExplicit);

			question.addPart(part);

			// Question-level no_response and grading_criteria are read only for the default part;
			// when part elements exist, these must sit inside the parts.
			Element noRespEl = qEl.getChild("no_response");
			if(noRespEl != null)
				part.setNoResponseOutcome(parseOutcome(noRespEl));

			for(Object o : qEl.getChildren("grading_criteria")) {
				Element critEl = (Element)o;
				part.addGradingCriteria(parseGradingCriteria(critEl));
			}
		}

		// Body input_refs are checked against the single i1, so a ref naming any other id throws.
		validateInputRefs(question, qEl);
	}

	private static void parseImageHotspotInteractions(Question question, Element qEl) throws InvalidDocumentException
	{
		// Same select rule as multiple choice: only multiple gives true.
		Boolean multipleSelect = null;
		String selectValue = qEl.getAttributeValue("select");
		if(selectValue != null)
			multipleSelect = "multiple".equals(selectValue);

		for(Object imgInputO : qEl.getChildren("image_input"))
		{
			Element imgInputEl = (Element)imgInputO;

			String inputId = imgInputEl.getAttributeValue("id");
			// Auto-increment the input ID if it is missing
			if(inputId == null) {
				inputId = "i" + (question.getNumInteractions() + 1);
			}

			String url = imgInputEl.getAttributeValue("src");

			int height;
			try {
				// height and width are read as integers, and a non-integer value throws
				// InvalidDocumentException.
				height = imgInputEl.getAttribute("height").getIntValue();
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("height is not an integer", ex);
			}

			int width;
			try {
				width = imgInputEl.getAttribute("width").getIntValue();
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("width is not an integer", ex);
			}

			Image img = new Image(url, height, width);

			ImageHotspotInteraction in = new ImageHotspotInteraction(question, inputId, img);
			addInteractionToQuestion(in, question);

			in.setDisplayName(imgInputEl.getAttributeValue("name"));

			if(multipleSelect != null)
				in.setMultipleSelect(multipleSelect);

			for(Object hotspotO : imgInputEl.getChildren("hotspot"))
			{
				Element hotspotEl = (Element)hotspotO;

				Hotspot h = parseHotspot(hotspotEl);

				// Hotspot values must be unique within one image input.
				if(in.getHotspot(h.getValue()) != null)
					throw new InvalidDocumentException("duplicate hotspot identifier: " + "question=" + question + ", hotspot=" + h.getValue());

				in.addHotspot(h);
			}
		}

		validateInputRefs(question, qEl);
	}

	private static void parseOrderingInteractions(Question question, Element qEl) throws InvalidDocumentException
	{
		// Ordering questions have no question-level options; each input holds the choices to be
		// put in order.
		for(Object inputO : qEl.getChildren("input")) {
			Element inputEl = (Element)inputO;

			String inputId = inputEl.getAttributeValue("id");
			// Auto-increment the input ID if it is missing
			if(inputId == null) {
				inputId = "i" + (question.getNumInteractions() + 1);
			}

			OrderingInteraction in = new OrderingInteraction(question, inputId);

			addInteractionToQuestion(in, question);

			in.setDisplayName(inputEl.getAttributeValue("name"));

			// Shuffle the choice order?
			String shuffleVal = inputEl.getAttributeValue("shuffle");
			// Only the exact value true enables shuffle here, unlike multiple choice, where yes
			// also counts.
			if(shuffleVal != null) {
				in.setShuffleChoices("true".equals(shuffleVal));
			}

			for(Object choice : inputEl.getChildren("choice")) {
				Element choiceEl = (Element)choice;

				Choice c = parseChoice(choiceEl);

				if(in.getChoice(c.getValue()) != null)
					throw new InvalidDocumentException("duplicate choice identifier: question=" + question + ", choice=" + c.getValue());

				in.addChoice(c);
			}
		}
		validateInputRefs(question, qEl);
	}

	//--------------------------------------------------------------------------
	// Question Parsing Helpers
	//--------------------------------------------------------------------------

	private static void addInteractionToQuestion(Interaction interaction, Question question) throws InvalidDocumentException
	{
		// The only check before adding is the local id. Declared inputs come through here, while
		// the input_ref and fallback paths in text and numeric parsing call addInteraction
		// directly after their own lookup.
		String inputId = interaction.getInteractionId();

		if(question.findInteractionByLocalId(inputId) != null)
			throw new InvalidDocumentException("duplicate input ID: " + inputId);

		question.addInteraction(interaction);
	}

	private static Choice parseChoice(Element choiceEl)
	{
		// The value may be null when absent; color is copied along with dir and xml:lang.
		String choiceVal = choiceEl.getAttributeValue("value");
		Material text = Material.fromChildContent(choiceEl);
		text.setAttributeFrom(choiceEl, "dir");
		text.setAttributeFrom(choiceEl, "lang", OLIAssessmentV2Reader.XML_NS);
		text.setAttributeFrom(choiceEl, "color");
		Choice c = new Choice(choiceVal, text);
		return c;
	}

	private static Hotspot parseHotspot(Element hotspotEl)
	{
		String hotspotVal = hotspotEl.getAttributeValue("value");

		// shape is upper-cased into a HotspotShape constant, coords are trimmed, and the label is
		// the element's trimmed text.
		HotspotShape shape = HotspotShape.valueOf(hotspotEl.getAttributeValue("shape").toUpperCase());

		String coords = hotspotEl.getAttributeValue("coords");

		Hotspot h = new Hotspot(hotspotVal, shape, coords.trim());
		h.setLabel(hotspotEl.getTextTrim());
		return h;
	}

	private static Hint parseHint(Element hintEl, Question question) throws InvalidDocumentException
	{
		Material text = Material.fromChildContent(hintEl);
		text.setAttributeFrom(hintEl, "dir");
		text.setAttributeFrom(hintEl, "lang", OLIAssessmentV2Reader.XML_NS);
		Hint hint = new Hint(text);

		// targets is a comma list of input ids, and an empty or blank value means no explicit
		// targets. Pieces are not trimmed, and each must resolve to an existing interaction or the
		// hint is rejected.
		String tStr = hintEl.getAttributeValue("targets");
		if(tStr != null && !"".equals(tStr.trim()))
		{
			String[] explicitTargets = tStr.split(",");
			for(String target : explicitTargets)
			{
				Interaction e = question.findInteractionByLocalId(target);
				if(e == null)
					throw new InvalidDocumentException("referenced input does not exist: question=" + question.getQuestionId() + ", input=" + target);

				hint.getExplicitTargets().add(e);
			}
		}

		return hint;
	}

	private static Solution parseSolution(Element solutionEl, Question question) throws InvalidDocumentException
	{
		Solution solution = new Solution();

		for(Object inputValO : solutionEl.getChildren("input_value")) {
			Element hotspotEl = (Element)inputValO;

			// Each input_value names its input, or relies on the single-input rule in
			// resolveInputReference.
			Interaction in = resolveInputReference(hotspotEl, question);

			// The raw text, not trimmed, is the sample value; a value the interaction cannot
			// accept is reported as InvalidDocumentException.
			String value = hotspotEl.getText();
			try {
				solution.setInputValue(in, value);
			} catch(InputFormatException ex) {
				throw new InvalidDocumentException("invalid input for solution: " + value, ex);
			}
		}

		return solution;
	}

	private static Part parsePart(Element partEl, Question question) throws InvalidDocumentException
	{
		// The id is taken from id, then part_id, then p plus one more than the current part count.
		// For example, a part with neither attribute becomes p2 when the question already holds
		// one part.
		String partId = partEl.getAttributeValue("id");

		if(partId == null) {
			partId = partEl.getAttributeValue("part_id");
			if(partId == null)
				partId = "p" + (question.getNumParts() + 1);
		}

		Part part = new Part(question, partId);

		// Checked against parts already added to the question; the new part itself is added by the
		// caller, not here.
		if(question.findPartByLocalId(partId) != null)
			throw new InvalidDocumentException("duplicate part identifier: " + partId);

		Element titleEl = partEl.getChild("title");
		if(titleEl != null)
			part.setTitle(titleEl.getTextTrim());

		// Part-level correct and score_out_of stay null when absent, so the caller can apply the
		// question-level defaults.
		Attribute corA = partEl.getAttribute("correct");
		if(corA != null)
		{
			int cor;
			try {
				cor = corA.getIntValue();
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("correct is not an integer", ex);
			}
			part.setCorrectThresholdExplicit(cor);
		}

		Attribute outOfA = partEl.getAttribute("score_out_of");
		if(outOfA != null)
		{
			int outOf;
			try {
				outOf = outOfA.getIntValue();
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("score_out_of is not an integer", ex);
			}
			part.setScoreOutOfExplicit(outOf);
		}

		/*
		 * Parse the explicit input targets for this part. Note that all
		 * question elements must be parsed before this method is called.
		 */
		String tStr = partEl.getAttributeValue("targets");

		// Fall back to the alternate "target_inputs" attribute name
		if(tStr == null)
			tStr = partEl.getAttributeValue("target_inputs");

		// The comma list is split without trimming, and each piece is looked up among the
		// question's interactions and added to the part's explicit targets.
		if(tStr != null && !"".equals(tStr.trim()))
		{
			String[] explicitTargets = tStr.split(",");
			for(String target : explicitTargets)
			{
				Interaction e = question.findInteractionByLocalId(target);
				part.getExplicitTargets().add(e);
			}
		}

		// Children are handled in document order, so response conditions keep the order they are
		// written in; title and unknown children are skipped.
		for(Object child : partEl.getChildren())
		{
			Element childEl = (Element)child;
			String childType = childEl.getName();

			if("response".equals(childType)) {
				part.addResponseCondition(parseResponse(childEl, question));
			} else if("response_mult".equals(childType)) {
				part.addResponseCondition(parseResponseMult(childEl, question));
			} else if("no_response".equals(childType)) {
				part.setNoResponseOutcome(parseOutcome(childEl));
			} else if("grading_criteria".equals(childType)) {
				part.addGradingCriteria(parseGradingCriteria(childEl));
			} else if("hint".equals(childType)) {
				part.addHint(parseHint(childEl, question));
			}
		}

		return part;
	}

	private static ResponseCondition parseResponse(Element responseEl, Question question) throws InvalidDocumentException
	{
		// A single response holds one criterion, built from its own input and match attributes,
		// plus the outcome from its score, name and feedback.
		ResponseCondition rspCond = new ResponseCondition();

		// For a non-templated question, any failure here, including InvalidDocumentException,
		// escapes as RuntimeException. For a templated one, the condition keeps no criteria but
		// still gets its outcome.
		try {
			rspCond.addCriteria(parseResponseCriteria(responseEl, question));
		} catch(Exception ex) {
			// templated questions may reference inputs that only exist
			// once the template has been processed
			if(question.getTemplate() == null) {
				throw new RuntimeException(ex);
			}
		}

		rspCond.setOutcome(parseOutcome(responseEl));

		return rspCond;
	}

	private static ResponseCondition parseResponseMult(Element responseMultEl, Question question) throws InvalidDocumentException
	{
		ResponseCondition rspCond = new ResponseCondition();

		// match_style is optional and upper-cased into MatchingStrategy. Each match child adds one
		// criterion, and unlike a single response, failures here propagate even for templated
		// questions.
		String rMatchStyle = responseMultEl.getAttributeValue("match_style");
		if(rMatchStyle != null)
			rspCond.setMatchingStrategy(MatchingStrategy.valueOf(rMatchStyle.trim().toUpperCase()));

		for(Object matchO : responseMultEl.getChildren("match"))
		{
			Element matchEl = (Element)matchO;

			ResponseCriteria cr = parseResponseCriteria(matchEl, question);
			rspCond.addCriteria(cr);
		}

		rspCond.setOutcome(parseOutcome(responseMultEl));

		return rspCond;
	}

	private static ResponseCriteria parseResponseCriteria(Element matchEl, Question question) throws InvalidDocumentException
	{
		Interaction in = resolveInputReference(matchEl, question);

		// The match attribute is the pattern; PatternFormatException is rewrapped so a bad pattern
		// is reported as a document error.
		String pattern = matchEl.getAttributeValue("match");

		try {
			return new ResponseCriteria(in, pattern);
		} catch(PatternFormatException ex) {
			throw new InvalidDocumentException(ex);
		}
	}

	private static Interaction resolveInputReference(Element e, Question question) throws InvalidDocumentException
	{
		String inputId = e.getAttributeValue("input");

		Interaction in;
		// Without an input attribute, the reference falls back to the first interaction, which is
		// allowed only for questions with at most one; two inputs and no input attribute throws.
		if(inputId == null)
		{
			if(question.getNumInteractions() > 1)
				throw new InvalidDocumentException("input IDs must be specified if question contains more than one input: " + question.getQuestionId());
			in = question.getInteraction(0);
		}
		else
		{
			in = question.findInteractionByLocalId(inputId);
		}

		// A named input that does not exist ends here with InvalidDocumentException.
		if(in == null)
			throw new InvalidDocumentException("referenced input does not exist: question=" + question.getQuestionId() + ", input=" + inputId);

		return in;
	}

	private static Outcome parseOutcome(Element parentEl) throws InvalidDocumentException
	{
		Outcome outcome = new Outcome();

		// score is an optional integer and the name may be null; feedback children are added in
		// document order.
		Attribute sAttr = parentEl.getAttribute("score");
		if(sAttr != null)
		{
			try {
				outcome.setScore(sAttr.getIntValue());
			} catch(DataConversionException ex) {
				throw new InvalidDocumentException("score is not an integer", ex);
			}
		}

		String nStr = parentEl.getAttributeValue("name");
		outcome.setDisplayName(nStr);

		for(Object o : parentEl.getChildren("feedback"))
		{
			Element feedbackEl = (Element)o;
			outcome.addFeedback(parseFeedback(feedbackEl));
		}

		return outcome;
	}

	private static Feedback parseFeedback(Element feedbackEl) throws InvalidDocumentException
	{
		Material feedback = Material.fromChildContent(feedbackEl);
		feedback.setAttributeFrom(feedbackEl, "dir");
		feedback.setAttributeFrom(feedbackEl, "lang", OLIAssessmentV2Reader.XML_NS);
		return new Feedback(feedback);
	}

	private static GradingCriteria parseGradingCriteria(Element critEl) throws InvalidDocumentException
	{
		Material content = new Material();

		// All content except feedback elements, text included, becomes the criteria text; feedback
		// is read separately by parseOutcome along with score and name.
		for(Object c : critEl.getContent())
		{
			if((c instanceof Element) && "feedback".equals(((Element)c).getName()))
				continue;

			content.addXMLContent((Content)c);
		}

		Outcome outcome = parseOutcome(critEl);

		return new GradingCriteria(content, outcome);
	}

	//--------------------------------------------------------------------------
	// Pool Parsing Helpers
	//--------------------------------------------------------------------------

	private static ContentBlock parseContentBlock(Element contentEl)
	{
		Material content = Material.fromChildContent(contentEl);
		content.setAttributeFrom(contentEl, "dir");
		content.setAttributeFrom(contentEl, "lang", OLIAssessmentV2Reader.XML_NS);
		ContentBlock cb = new ContentBlock(content);

		String avStr = contentEl.getAttributeValue("available");
		// available must name an Availability constant after trimming and upper-casing; when
		// absent, the block keeps its default.
		if(avStr != null)
			cb.setAvailability(ContentBlock.Availability.valueOf(avStr.trim().toUpperCase()));

		return cb;
	}

	private static Section parseSection(Element sectionEl) throws InvalidDocumentException
	{
		Section section = new Section();
		// The section id and title are optional.
		section.setSectionId(sectionEl.getAttributeValue("id"));

		Element titleEl = sectionEl.getChild("title");
		if(titleEl != null)
			section.setTitle(titleEl.getTextTrim());

		// Unlike page nodes, sections accept only content, questions and question_bank_ref;
		// selection or nested section children are skipped without error.
		for(Object child : sectionEl.getChildren())
		{
			Element childEl = (Element)child;
			String childType = childEl.getName();

			if("content".equals(childType))
				section.addContentBlock(parseContentBlock(childEl));
			else if(_QUESTION_FILTER.matches(child))
				section.addQuestion(parseQuestion(childEl));
			else if("question_bank_ref".equals(childType))
				section.addQuestionBankRef(parseQuestionBankRef(childEl));
		}

		return section;
	}

	private static QuestionBankRef parseQuestionBankRef(Element refEl)
	{
		// Only the idref is kept; the referenced bank is not loaded here.
		String id = refEl.getAttributeValue("idref");
		return new QuestionBankRef(id);
	}

	private static Sequenceable parseSelection(Element selectionEl) throws InvalidDocumentException
	{
		SelectionSpec spec = new SelectionSpec();

		// count is optional. * stores null, an integer of zero or more stores that number
		// (count="3" gives 3), a negative or non-integer value throws, and absence leaves the spec
		// default.
		Attribute countA = selectionEl.getAttribute("count");
		if(countA != null) {
			if("*".equals(countA.getValue())) {
				spec.setNumber(null);
			} else {
				int number;
				try {
					number = countA.getIntValue();
				} catch(DataConversionException ex) {
					throw new InvalidDocumentException("count attribute is not a positive integer", ex);
				}

				if(number < 0)
					throw new InvalidDocumentException("count attribute is not a positive integer");

				spec.setNumber(number);
			}
		}

		// strategy, exhaustion and scope are each optional and are trimmed and upper-cased into
		// their enum constants.
		final String strategy = selectionEl.getAttributeValue("strategy");
		if(strategy != null)
			spec.setSelectionStrategy(SelectionStrategy.valueOf(strategy.trim().toUpperCase()));

		final String exhaustion = selectionEl.getAttributeValue("exhaustion");
		if(exhaustion != null)
			spec.setExhaustionPolicy(ExhaustionPolicy.valueOf(exhaustion.trim().toUpperCase()));

		final String scope = selectionEl.getAttributeValue("scope");
		if(scope != null)
			spec.setSelectionScope(SelectionScope.valueOf(scope.trim().toUpperCase()));

		// A pool_ref wins when present and yields a Selection by id; otherwise the pool child is
		// parsed inline with parsePool and wrapped with the same spec.
		Element poolRefEl = selectionEl.getChild("pool_ref");
		if(poolRefEl != null)
		{
			String idref = poolRefEl.getAttributeValue("idref");
			return new Selection(idref, spec);
		}
		else
		{
			Pool pool = parsePool(selectionEl.getChild("pool"));
			return new InlinePool(pool, spec);
		}
	}

	//--------------------------------------------------------------------------
	// Statics
	//--------------------------------------------------------------------------

	private static class ElementNameFilter implements Filter {

		/**
		 * Names are matched exactly against each element's local name.
		 */
		private final Set<String> names;

		public ElementNameFilter() {
			this.names = new HashSet<String>();
		}

		/**
		 * Copy constructor: the new filter gets its own set, so names added to the copy do not
		 * leak back into the source filter.
		 */
		public ElementNameFilter(ElementNameFilter elName) {
			this.names = new HashSet<String>();
			this.names.addAll(elName.names);
		}

		/**
		 * Returns this so the static filters below can be built as one chained expression.
		 */
		public ElementNameFilter acceptElementName(String name) {
			this.names.add(name);
			return this;
		}

		/**
		 * Non-elements such as text, comments or null never match, so getContent with a filter
		 * returns only elements and the (Element) casts after it hold.
		 */
		public boolean matches(Object obj) {
			if(obj == null)
				return false;
			if(!(obj instanceof Element))
				return false;
			return names.contains(((Element)obj).getName());
		}
	}

	//  Filters are stateless and thus reentrant

	private static final ElementNameFilter _QUESTION_FILTER = 
			new ElementNameFilter()
			.acceptElementName("multiple_choice")
			.acceptElementName("text")
			.acceptElementName("fill_in_the_blank")
			.acceptElementName("numeric")
			.acceptElementName("essay")
			.acceptElementName("short_answer")
			.acceptElementName("image_hotspot")
			.acceptElementName("ordering")
			.acceptElementName("matrix");

	/**
	 * Static fields initialise in declaration order, so the question filter is fully built before
	 * this copy is taken; this filter adds bank references and serves only as the base of the node
	 * filter.
	 */
	private static final ElementNameFilter _ITEM_FILTER =
			new ElementNameFilter(_QUESTION_FILTER)
			.acceptElementName("question_bank_ref");

	/**
	 * Every name a page can hold. matrix is among the question names, so it reaches parseQuestion,
	 * which has no branch for it and throws its unsupported-type exception.
	 */
	private static final ElementNameFilter _NODE_FILTER = 
			new ElementNameFilter(_ITEM_FILTER)
			.acceptElementName("content")
			.acceptElementName("selection")
			.acceptElementName("section");

	/**
	 * Both names produce parts; parseQuestionParts and parseEssayQuestion use this filter to find
	 * them among a question's direct children.
	 */
	private static final ElementNameFilter _PART_FILTER = 
			new ElementNameFilter()
			.acceptElementName("responses")
			.acceptElementName("part");

}
