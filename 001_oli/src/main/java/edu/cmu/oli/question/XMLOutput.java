/*
 * Turns assessment state into JDOM documents for page rendering: a preface with options, history
 * and the next step to take, one page of an attempt with its questions, an attempt status summary,
 * or an error document. A single instance holds the display switches, message bundle, override
 * input values, reference timestamp and date formatter, and each public builder reads them. The
 * switches are set through the setters before a document is built. Every builder starts a root
 * element, adds messages, delivery settings and titles, and then calls the private element
 * builders. Those go down from page or attempt to section, question, interaction, part, hint and
 * feedback. assessmentAttemptToDocument also stores its attempt in a field that questionToElement
 * and the preface builder read later.
 */
package edu.cmu.oli.question;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * A utility class for serializing assessment activities, attempts and their questions into JDOM Documents.
 */
public final class XMLOutput {
		
	/**
	 * Used only to record exceptions raised while collecting input_ref elements from a question
	 * body.
	 */
	private static final Logger log = Logger.getLogger(XMLOutput.class);
	
	/**
	 * Written lower-cased as the delivery mode attribute in every document that has a delivery
	 * element.
	 */
	private final ActivityMode activityMode;
	/**
	 * Reference time for deadline checks and time_remaining; the current_date attributes use the
	 * wall clock instead.
	 */
	private final Date timestamp;
	/**
	 * Formats every date attribute in the configured time zone, in month/day/year order with a
	 * 12-hour clock and zone name.
	 */
	private final SimpleDateFormat format;
	/**
	 * Gates every score-related attribute: score_out_of on questions and parts, no_response
	 * elements, and all content of score elements.
	 */
	private boolean highStakes    = false;
	private boolean showHints     = false;
	/**
	 * Controls the assessment-level score element in the preface and page documents only; the
	 * status document and attempt elements add scores regardless.
	 */
	private boolean showScores    = false;
	/**
	 * Controls the score elements attached to submitted questions and scored part attempts.
	 */
	private boolean showQuestionScores = false;
	/**
	 * Controls feedback-only content blocks, user feedback entries and the feedback chosen for
	 * part attempts.
	 */
	private boolean showFeedback  = false;
	private boolean showSolutions = false;
	private boolean showGradingCriteria = false;
	/**
	 * Lets content blocks with instructor-only availability render their bodies.
	 */
	private boolean showInstructorOnly = false;
	/**
	 * When set, its messages are emitted as a messages element; the error document needs it set.
	 */
	private MessageBundle messageBundle;
	
	/**
	 * Input values, keyed by interaction id, that are used in place of the input values
	 * from a question attempt when serializing a question.
	 */
	private Map<Long,String> overrideInputValues;

	
	/**
	 * Set only by assessmentAttemptToDocument and never cleared, so it still refers to the last
	 * rendered attempt when later builders on the same instance read it.
	 */
	private transient AssessmentAttempt attempt;

	/**
	 * The formatter is created per instance so its time zone applies to every date this object
	 * writes.
	 */
	public XMLOutput(ActivityMode activityMode, Date timestamp, TimeZone timeZone) {
		this.activityMode = activityMode;
		this.timestamp = timestamp;
		this.format = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a zz"); 
		this.format.setTimeZone(timeZone);
	}
	
	/**
	 * Depth-first, pre-order collection that includes the starting element itself when its name
	 * matches; matching ignores case, so "INPUT_REF" and "input_ref" are both found. Results are
	 * appended to the caller's list in document order.
	 */
	public static void listChildren(Element current,
			List<Element> lst, String tag) {
		if (current.getName().equalsIgnoreCase(tag)) {
			lst.add(current);
		}

		for (Element child : (List<Element>) current.getChildren()) {
			listChildren(child, lst, tag);
		}
	}
	
	/**
	 * Copies the string and keeps only characters allowed in XML 1.0 content, so stored student
	 * input cannot produce text that JDOM refuses.
	 */
	private static String stripNonValidXMLCharacters(String in)  {
	    StringBuffer out = new StringBuffer(); // Used to hold the output.
	    char current; // Used to reference the current character.
	    
	    // Null and empty input both give an empty string, so callers always get a non-null value
	    // to add as content.
	    if (in == null || ("".equals(in))) 
	    	return ""; // vacancy test.
	    for (int i = 0; i < in.length(); i++) {
	        current = in.charAt(i);
	        if ((current == 0x9) ||
	            (current == 0xA) ||
	            (current == 0xD) ||
	            ((current >= 0x20) && (current <= 0xD7FF)) ||
	            ((current >= 0xE000) && (current <= 0xFFFD)) ||
	            ((current >= 0x10000) && (current <= 0x10FFFF)))
	                out.append(current);
	    }
	    return out.toString();    
	}

	/**
	 * The setters only store flags; they take effect on the next document built, as every builder
	 * reads the fields while it runs.
	 */
	public void setHighStakes(boolean highStakes) {
		this.highStakes = highStakes;
	}

	public void setShowHints(boolean showHints) {
		this.showHints = showHints;
	}

	public void setShowScores(boolean showScores) {
		this.showScores = showScores;
	}

	public void setShowFeedback(boolean showFeedback) {
		this.showFeedback = showFeedback;
	}

	public void setShowQuestionScores(boolean showQuestionScores) {
		this.showQuestionScores = showQuestionScores;
	}
	
	public void setShowSolutions(boolean showSolutions) {
		this.showSolutions = showSolutions;
	}

	public void setShowGradingCriteria(boolean showGradingCriteria) {
		this.showGradingCriteria = showGradingCriteria;
	}

	public void setShowInstructorOnlyMaterials(boolean showInstructorOnly) {
		this.showInstructorOnly = showInstructorOnly;
	}

	public void setMessageBundle(MessageBundle messageBundle) {
		this.messageBundle = messageBundle;
	}
	
	/**
	 * The map is kept by reference, so later changes by the caller show up in later documents.
	 * While it is non-null, the attempt's recorded responses are not written at all.
	 */
	public void setOverrideInputValues(Map<Long, String> overrideInputs) {
		this.overrideInputValues = overrideInputs;
	}
	

	/**
	 * Generates a preface document for an assessment.  This document is intended to communicate the
	 * options, introductory text and progress for this assessment to the page.
	 * @param activity
	 * @param assessment
	 * @return
	 */
	public Document assessmentActivityToPrefaceDocument(AssessmentActivity activity, Assessment assessment) {
		
		// The preface describes the activity as a whole, so it reads options from the activity
		// rather than from any attempt.
		AssessmentOptions options = activity.getOptions();
		
		Element root = new Element("assessment");
		root.setAttribute("id", assessment.getAssessmentId());
		
		if (messageBundle != null)
			root.addContent(messageToElement(messageBundle));
		
		Document doc = new Document(root);

		// Add <delivery> 
		Element delivery = new Element("delivery");
		// Enum names are lower-cased to form attribute values, for example a mode named REVIEW
		// becomes "review".
		delivery.setAttribute("mode", activityMode.toString().toLowerCase());
		if (options.hasPassword()) {
			delivery.setAttribute("has_password", "true");
		} else {
			delivery.setAttribute("has_password", "false");
		}
		// This reads the stored attempt field, which is non-null only if
		// assessmentAttemptToDocument ran earlier on this instance; otherwise no attempt attribute
		// is written.
		if(attempt != null) {
			delivery.setAttribute("attempt", new Integer(attempt.getAttemptNumber()).toString());
		}
		
		Integer maxAttempts = options.getMaxAttempts();
		if(maxAttempts != null) {
			delivery.setAttribute("max_attempts", maxAttempts.toString());
		}
		delivery.setAttribute("user_guid", activity.getUserGuid());
		delivery.setAttribute("preface", "true");
		// The duration attribute is omitted entirely for untimed assessments rather than written
		// as empty.
		if (options.hasTimeLimit()) 
			delivery.setAttribute("duration", options.getTimeLimit().toString());
		delivery.setAttribute("navigation", options.getNavigation().toString().toLowerCase());
		delivery.setAttribute("feedback_mode", options.getFeedbackMode().toString().toLowerCase());
		delivery.setAttribute("late_mode", options.getLateMode().toString().toLowerCase());
		
		// overall_score appears only once the activity has one, independent of showScores.
		if (activity.getOverallScore() != null)
			delivery.setAttribute("overall_score", activity.getOverallScore().toString());

		root.addContent(delivery);

		// Add <options>
		root.addContent(optionsToElement(options));
		
		// Add the <title> and <short_title> elements
		Element title = new Element("title");
		title.addContent(assessment.getTitle());
		root.addContent(title);
		
		Element shortTitle = new Element("short_title");
		// The short title element is built every time but only attached when the short title is
		// non-empty.
		if (assessment.getShortTitle() != null && !("".equals(assessment.getShortTitle()))) {
			shortTitle.addContent(assessment.getShortTitle());
			root.addContent(shortTitle);
		}
		
		// Add the <score> only if the attempt has been scored
		if (showScores && attempt != null && attempt.isScored()) 
			root.addContent(scoreToElement(attempt.getScore()));
		
		// Add <next> to indicate what's next
		Element next = new Element("next");
		AssessmentAttempt current = activity.getCurrentAttempt();
		// A new or review step is chosen only when there is no current attempt or it is already
		// submitted; an unsubmitted current attempt always leads to resume.
		if (current == null || current.isSubmitted()) {
			
			// The scan stops at the first unstarted attempt, so attemptsStarted counts only the
			// started attempts that come before it in list order.
			int attemptsStarted = 0;
			int startable = 0;
			for (AssessmentAttempt attempt : activity.getAttempts()) {
				if (!attempt.isStarted()) { 
					// Choose the first attempt that is not started
					startable = attempt.getAttemptNumber();
					break;
				} else {
					// Otherwise, keep track of how many attempts we have seen so far
					attemptsStarted++;
				}
			}
			
			// Reached when every listed attempt has been started.
			if (startable == 0) {
				// If we have reached the end of the current attempts and we have not chosen a start-able attempt, then either..
				Integer maxAttempts2 = options.getMaxAttempts();
					
				// With two started attempts and max_attempts 2 the limit is reached; a submitted
				// current attempt sends the user to review it, and with no current attempt the
				// step is completed.
				if (maxAttempts2 != null && attemptsStarted >= maxAttempts2) {
						
					// (A) We have exhausted all of the attempts so send the student to the review screen...
					if (current != null) {
						next.setAttribute("step", "review");
						next.setAttribute("attempt", String.valueOf(current.getAttemptNumber()));
					} else {
						next.setAttribute("step", "completed");
					}
				} else {
					
					// (B) We have not exhausted all of the attempts, but we still cannot find a start-able
					// attempt, so this means we have to create a new attempt
					int attemptNumber = attemptsStarted + 1;
					
					// Password-protected assessments must be unlocked before the new attempt can
					// start.
					if (options.hasPassword()) {
						next.setAttribute("step", "unlock");
					} else {
						next.setAttribute("step", "new");
					}

					next.setAttribute("attempt", String.valueOf(attemptNumber));
				
				}
			} else {
				
				next.setAttribute("step", "new");
				next.setAttribute("attempt", String.valueOf(startable));
			}

		} else {
			
			next.setAttribute("step", "resume");
			next.setAttribute("attempt", String.valueOf(current.getAttemptNumber()));	
			
		}
		root.addContent(next);

		// Add <attempts> to show history
		Element attempts = new Element("attempts");
		// Every attempt in the activity's history is written, in iterator order, including
		// unstarted ones.
		Iterator it = activity.attempts();
		while (it.hasNext()) {
			attempts.addContent(attemptToElement((AssessmentAttempt)it.next()));
		}
		root.addContent(attempts);

		// Add <preface>
		Element preface = new Element("preface");
		// The preface element is added only when the assessment has an introduction to merge into
		// it.
		if (assessment.getIntroduction() != null) {
			assessment.getIntroduction().mergeIntoElement(preface);
			root.addContent(preface);
		}
		
		return doc;
	}

	/**
	 * Given an attempt that has been started and the number of a page in that attempt's assessment,
	 * creates a JDOM document to represent that page and its questions for the given attempt state.
	 * @param attempt the attempt being rendered
	 * @param page the page number of the assessment to render
	 * @return a JDOM document suitable for XSLT
	 */
	public Document assessmentAttemptToDocument(AssessmentAttempt attempt, int page) {
		
		// Stored first so questionToElement, which reads current question attempts from this
		// field, sees the attempt being rendered.
		this.attempt = attempt;
		
		Assessment assessment = attempt.getAssessment();
		AssessmentOptions options = attempt.getActivity().getOptions();
		// The chunking method decides which nodes make up the requested page; the chunk also
		// supplies the page count and its own number for the delivery attributes.
		AssessmentChunk chunk = options.getChunkingMethod().getChunkifier(assessment).getChunk(page);
		
		Element root = new Element("assessment");
		root.setAttribute("id", assessment.getAssessmentId());
		Document doc = new Document(root);

		if (messageBundle != null)
			root.addContent(messageToElement(messageBundle));
		
		// Add the <attempt>
		root.addContent(attemptToElement(attempt));

		// Add <delivery> information
		Element delivery = new Element("delivery");
		delivery.setAttribute("mode", activityMode.toString().toLowerCase());
		// Unlike the preface, this attempt number comes from the parameter and is always present.
		delivery.setAttribute("attempt", new Integer(attempt.getAttemptNumber()).toString());
		
		Integer maxAttempts = options.getMaxAttempts();
		if(maxAttempts != null) {
			delivery.setAttribute("max_attempts", maxAttempts.toString());
		}
		delivery.setAttribute("preface", "false");
		delivery.setAttribute("page_count", new Integer(chunk.getTotalChunks()).toString());
		delivery.setAttribute("current_page", new Integer(chunk.getNumber()).toString());
		delivery.setAttribute("user_guid", attempt.getUserGuid());
		if(options.hasTimeLimit()) {
			delivery.setAttribute("duration", options.getTimeLimit().toString());
		}
		delivery.setAttribute("navigation", options.getNavigation().toString().toLowerCase());
		// Written explicitly as "true" or "false" so the stylesheet never has to handle a missing
		// attribute.
		if(options.getSubmitOnSave()) {
			delivery.setAttribute("submit_on_save", "true");
		} else {
			delivery.setAttribute("submit_on_save", "false");
		}
		delivery.setAttribute("feedback_mode", options.getFeedbackMode().toString().toLowerCase());
		delivery.setAttribute("late_mode", options.getLateMode().toString().toLowerCase());
		// forward_progress comes from the attempt's navigation state.
		delivery.setAttribute("forward_progress", new Integer(attempt.getNavigationState().getForwardProgress()).toString());
		
		Date deadline = attempt.getDeadline();
		// current_date uses the clock at build time, while time_remaining below is measured from
		// the constructor's timestamp.
		delivery.setAttribute("current_date", format.format(new Date()));
		delivery.setAttribute("grace_period", String.valueOf(options.getGracePeriod()));
		
		// Deadline data is written only for unsubmitted attempts that have a deadline.
		if (!attempt.isSubmitted() && deadline != null) {
			// Once the deadline has passed and the late mode does not permit late work, both
			// deadline and time_remaining are left out.
			if (timestamp.after(deadline) && !options.getLateMode().getPermitLateWork()) {
				// Skip adding the deadline and time_remaining, since we will reject
				// all submissions anyway
			} else {
				// Otherwise, include the deadline and time remaining
				delivery.setAttribute("deadline", format.format(deadline));
				GregorianCalendar todayDate = new GregorianCalendar();
				GregorianCalendar dueDate = new GregorianCalendar();
				dueDate.setTime(deadline);
				todayDate.setTime(timestamp);
				// For a deadline 90,500 ms after the timestamp this gives 90,500, and the next
				// line truncates it to 1 minute.
				long milliSecondsLeft = dueDate.getTime().getTime() - todayDate.getTime().getTime();
				// Integer division truncates toward zero, so when late work is allowed after the
				// deadline the value turns negative, for example -90,000 ms gives -1.
				int minutesLeft = Long.valueOf(milliSecondsLeft / (60*1000)).intValue();
				delivery.setAttribute("time_remaining", new Integer(minutesLeft).toString());
			}
		}

		root.addContent(delivery);

		// Add the <title> and <short_title> elements
		Element title = new Element("title");
		title.addContent(assessment.getTitle());
		root.addContent(title);
		
		Element shortTitle = new Element("short_title");
		if (assessment.getShortTitle() != null && !("".equals(assessment.getShortTitle()))) {
			shortTitle.addContent(assessment.getShortTitle());
			root.addContent(shortTitle);
		}
		
		// Add the <score> only if the attempt has been scored
		if (showScores && attempt.isScored()) 
			root.addContent(scoreToElement(attempt.getScore()));
		
		// Each feedback entry on the attempt becomes a user_feedback element at the root.
		if (showFeedback) {
			for(UserFeedback userFeedback : attempt.getUserFeedback())
				root.addContent(userFeedbackToElement(userFeedback));
		}

		// Add the requested page
		root.addContent(pageToElement(chunk.getPage(), attempt));

		return doc;
	}

	/**
	 * Creates a snapshot of an attempt's score, feedback and other metadata. 
	 */
	public Document attemptStatusToDocument(AssessmentAttempt attempt, boolean permitReview) {
		
		// The status document summarises the attempt and can be built without calling
		// assessmentAttemptToDocument first.
		AssessmentOptions options = attempt.getActivity().getOptions();
		Assessment assessment = attempt.getAssessment();
		Element root = new Element("attempt_status");
		root.setAttribute("id", assessment.getAssessmentId());
		Document doc = new Document(root);
		
		if (messageBundle != null)
			root.addContent(messageToElement(messageBundle));
		
		Element delivery = new Element("delivery");
		delivery.setAttribute("mode", activityMode.toString().toLowerCase());
		delivery.setAttribute("attempt", new Integer(attempt.getAttemptNumber()).toString());
		
		Integer maxAttempts = options.getMaxAttempts();
		if(maxAttempts != null) {
			delivery.setAttribute("max_attempts", maxAttempts.toString());
		}
		
		// The page count is taken straight from the chunkifier, since no particular page is being
		// rendered.
		delivery.setAttribute("page_count", new Integer(options.getChunkingMethod().getChunkifier(assessment).getTotalChunks()).toString());
		delivery.setAttribute("user_guid", attempt.getUserGuid());
		if(options.hasTimeLimit()) {
			delivery.setAttribute("duration", options.getTimeLimit().toString());
		}
		delivery.setAttribute("feedback_mode", options.getFeedbackMode().toString().toLowerCase());
		delivery.setAttribute("late_mode", options.getLateMode().toString().toLowerCase());
		delivery.setAttribute("enable_review", String.valueOf(options.getEnableReview()));
		// The display switches are written out so the stylesheet can decide what to reveal on the
		// status page.
		delivery.setAttribute("show_scores", String.valueOf(showScores));
		delivery.setAttribute("show_feedback", String.valueOf(showFeedback));
		delivery.setAttribute("permit_review", String.valueOf(permitReview));
		root.addContent(delivery);
		
		// Add <options>
		root.addContent(optionsToElement(options));

		// Add the <title> and <short_title> elements
		Element title = new Element("title");
		title.addContent(assessment.getTitle());
		root.addContent(title);
		
		Element shortTitle = new Element("short_title");
		if (assessment.getShortTitle() != null && !("".equals(assessment.getShortTitle()))) {
			shortTitle.addContent(assessment.getShortTitle());
			root.addContent(shortTitle);
		}
		
		// Add the attempt details
		if (attempt.isScored())
			root.addContent(scoreToElement(attempt.getScore()));
		root.addContent(attemptToElement(attempt));
		
		// The conclusion element is attached only when the assessment has a conclusion.
		Element conclusion = new Element("conclusion");
		if (assessment.getConclusion() != null) {
			assessment.getConclusion().mergeIntoElement(conclusion);
			root.addContent(conclusion);
		}
		
		return doc;
		
	}
	
	/**
	 * Generates a document that communicates an error with an assessment activity.
	 * @param activity
	 * @param assessment
	 * @return
	 */
	public Document assessmentActivityToErrorDocument(AssessmentActivity activity, Assessment assessment) {
				
		Element root = new Element("assessment_error");
		root.setAttribute("id", assessment.getAssessmentId());
		
		Document doc = new Document(root);

		if (messageBundle != null)
			root.addContent(messageToElement(messageBundle));

		// Add the <title> and <short_title> elements
		Element title = new Element("title");
		title.addContent(assessment.getTitle());
		root.addContent(title);
		
		Element shortTitle = new Element("short_title");
		if (assessment.getShortTitle() != null && !("".equals(assessment.getShortTitle()))) {
			shortTitle.addContent(assessment.getShortTitle());
			root.addContent(shortTitle);
		}

		// Every message under every property is scanned, and one match with the in-progress key is
		// enough to include the current attempt.
		boolean includeAttemptInEntry = false;
		// The bundle is read here without a null check, so a message bundle has to be set before
		// this builder is called.
		Iterator it = messageBundle.properties();
		while(it.hasNext()) {
			String property = (String)it.next();
			Iterator it2 = messageBundle.messages(property);
			while(it2.hasNext()) {
				String message = (String)it2.next();
				
				if(message.equals("oli.assessment2.attempt.in-progress"))
					includeAttemptInEntry = true;
			}
		}
		
		if(includeAttemptInEntry)
			root.addContent(attemptToElement(activity.getCurrentAttempt()));
		
		return doc;
	}

	/**
	 * Each message becomes its own message element, in bundle order; a null property gives a
	 * message with no target attribute.
	 */
	private Element messageToElement(MessageBundle bundle) {
		Element messages = new Element("messages");		
		Iterator it = bundle.properties();
		while(it.hasNext()) {
			String property = (String)it.next();
			
			Iterator it2 = bundle.messages(property);
			while(it2.hasNext()) {
				String message = (String)it2.next();
				Element e = new Element("message");
				if(property != null)
					e.setAttribute("target", property);
				e.addContent(message);
				messages.addContent(e);
			}
		}
				
		return messages;
	}

	
	/**
	 * Options are copied into attributes, lower-casing enum values; time_limit is present only
	 * when a limit exists.
	 */
	private Element optionsToElement(AssessmentOptions options) {
		Element e = new Element("options");
		e.setAttribute("scoring_model", options.getScoringModel().toString().toLowerCase());
		e.setAttribute("has_password", String.valueOf(options.hasPassword()));
		e.setAttribute("late_start", String.valueOf(options.getLateStart()));
		if (options.hasTimeLimit()) 
			e.setAttribute("time_limit", options.getTimeLimit().toString());
		e.setAttribute("grace_period", String.valueOf(options.getGracePeriod()));
		e.setAttribute("late_mode", options.getLateMode().toString().toLowerCase());
		e.setAttribute("navigation", options.getNavigation().toString().toLowerCase());
		e.setAttribute("enable_review", String.valueOf(options.getEnableReview()));
		e.setAttribute("feedback_mode", options.getFeedbackMode().toString().toLowerCase());
		e.setAttribute("late_mode", options.getLateMode().toString().toLowerCase());
		return e;
	}
	
	/**
	 * Nodes are appended in the order the page's visitor delivers them, so the output keeps the
	 * authored order of content, sections and questions.
	 */
	private Element pageToElement(final Page page, final AssessmentAttempt attemptCtx) {
		final Element pageElem = new Element("page");
		if (page.getPageId() != null)
			pageElem.setAttribute("id", page.getPageId());
		
		Element title = new Element("title");
		if (page.getTitle() != null && !("".equals(page.getTitle()))) {
			title.addContent(page.getTitle());
			pageElem.addContent(title);
		}
			
		// A page without nodes still produces a page element, holding only its id and title when
		// they are present.
		if (page.hasNodes()) {
			page.visitNodes(new AssessmentNodeVisitorAdapter() {
				@Override
				public void visit(ContentBlockNode node) {
					pageElem.addContent(contentToElement(node.getContentBlock()));
				}
				@Override
				public void visit(SectionNode node) {
					pageElem.addContent(sectionToElement(node.getSection(), attemptCtx));
				}
				@Override
				public void visit(QuestionNode node) {
					Element elem = questionToElement(node.getQuestion(), attemptCtx);
					// Questions without an assigned number get no number attribute.
					if (node.getQuestionNumber() != null)
						elem.setAttribute("number", node.getQuestionNumber().toString());
					pageElem.addContent(elem);
				}
			});
		}
		
		return pageElem;
	}
		
	/**
	 * A content element is always returned; when availability hides the block it is empty rather
	 * than absent, so the document structure stays the same.
	 */
	private Element contentToElement(ContentBlock contentBlock) {
		
		boolean show = false;
		
		switch (contentBlock.getAvailability()) {
		case ALWAYS:
			show = true;
			break;
		case INSTRUCTOR_ONLY:
			show = showInstructorOnly;
			break;
		case FEEDBACK_ONLY:
			show = showFeedback;
			break;
		case NEVER:
		// NEVER and any availability value not listed above both hide the block.
		default:
			show = false;
			break;
		}
		
		Element e = new Element("content");
		if (show)
			contentBlock.getBody().mergeIntoElement(e);
	
		return e;
	}
	
	/**
	 * Without highStakes this returns an empty score element, so callers can add it without
	 * checking the flag themselves.
	 */
	private Element scoreToElement(Score score) {
		Element e = new Element("score");
		if (highStakes) {
			e.setAttribute("score_out_of", score.getScoreOutOf().toString());
			// percent is written only alongside a non-null score, and each later pair of
			// attributes is likewise added only when its base value exists.
			if(score.getScore() != null) {
				e.addContent(score.getScore().toString());
				e.setAttribute("percent", score.getPercentScore().toString());
			}
			
			if(score.getAggregateScore() != null) {
				e.setAttribute("aggregate_score", score.getAggregateScore().toString());
				e.setAttribute("percent_aggregate", score.getPercentScoreAggregate().toString());
			}
			
			if(score.getOverrideScore() != null) {
				e.setAttribute("override_score", score.getOverrideScore().toString());
				e.setAttribute("percent_override", score.getPercentScoreOverride().toString());				
			}
			
			if(score.getPointsEvaluated() != null) {
				e.setAttribute("points_evaluated", score.getPointsEvaluated().toString());
				e.setAttribute("percent_evaluated", score.getPercentEvaluated().toString());
			}

			if(score.getScoreAssignedBy() != null) {
				e.setAttribute("assigned_by", score.getScoreAssignedBy());
			}

			if(score.getScoreExplanation() != null) {
				e.setAttribute("explanation", score.getScoreExplanation());
			}

			if(score.getDateScored() != null) {
				e.setAttribute("date_scored", format.format(score.getDateScored()));
			}
			
		}
		return e;
	}

	private Element feedbackToElement(Feedback feedback) {
		Element e = new Element("feedback");
		e.setAttribute("id", feedback.getId().toString());
		feedback.getBody().mergeIntoElement(e);
		return e;
	}

	/**
	 * Created and modified dates go through the shared formatter, and the feedback text becomes
	 * the element's content.
	 */
	private Element userFeedbackToElement(UserFeedback userFeedback) {
		Element e = new Element("user_feedback");
		e.setAttribute("id", userFeedback.getId().toString());
		e.setAttribute("user_guid", userFeedback.getUserGuid());
		e.setAttribute("created", format.format(userFeedback.getDateCreated()));
		if(userFeedback.getLastModified() != null) {
			e.setAttribute("modified", format.format(userFeedback.getLastModified()));
		}
		e.addContent(userFeedback.getFeedback());
		return e;
	}

	
	/**
	 * Only content-block and question nodes are handled inside sections; unlike the page builder
	 * there is no handler for section nodes.
	 */
	private Element sectionToElement(final Section section, final AssessmentAttempt attemptCtx) {
		final Element sectionElem = new Element("section");
		
		Element title = new Element("title");
		if (section.getTitle() != null && !("".equals(section.getTitle()))) {
			title.addContent(section.getTitle());
			sectionElem.addContent(title);
		}
		
		if (section.hasNodes()) {
			section.visitNodes(new AssessmentNodeVisitorAdapter() {
				@Override
				public void visit(ContentBlockNode node) {
					sectionElem.addContent(contentToElement(node.getContentBlock()));				
				}
				@Override
				public void visit(QuestionNode node) {
					Element elem = questionToElement(node.getQuestion(), attemptCtx);
					if (node.getQuestionNumber() != null)
						elem.setAttribute("number", node.getQuestionNumber().toString());
					sectionElem.addContent(elem);
				}
			});
		}

		return sectionElem;
	}
	
	/**
	 * Builds the question with its interactions, input values, hints, ordered parts, solutions and
	 * score, using the random seed of the current question attempt.
	 */
	private Element questionToElement(Question question, AssessmentAttempt attempt) {
		
		Element e = new Element("question");
		e.setAttribute("id", question.getId().toString());
		if (highStakes)
			e.setAttribute("score_out_of", new Integer(question.getScoreOutOf()).toString());
		
		// The question attempt comes from the attempt field, not from the parameter, so
		// assessmentAttemptToDocument must have stored the attempt before this runs.
		QuestionAttempt current = this.attempt.getCurrentQuestionAttempt(question);
		
		// The same seed is passed to every interaction of this question, so choice order stays
		// stable each time this question attempt is rendered.
		int randomSeed = current.getRandomSeed();
		
		e.setAttribute("attempt_id", current.getId().toString());
		
		if (current.isSubmitted()) {
			e.setAttribute("submitted", "true");
		}
		
		e.setAttribute("user_scoring_required", String.valueOf(current.isUserScoringRequired()));
		
		// Add an element for when there is no response, if we are configured for high stakes,
		// and if a no response score has been defined
		if (highStakes) {
			// A no_response element is added only for a non-zero no-response score.
			int score = question.getNoResponseScore();
			if (score != 0) {
				Element noResponse = new Element("no_response");
				noResponse.setAttribute("score", new Integer(score).toString());
				e.addContent(noResponse);
			}
		}
		
		if (question.getTitle() != null && !("".equals(question.getTitle()))) {
			Element title = new Element("title");
			title.addContent(question.getTitle());
			e.addContent(title);
		}
		
		Element body  = new Element("body");
		question.getBody().mergeIntoElement(body);
		e.addContent(body);

		// Position of each input reference in the body, keyed by the referenced input
		Map<String,Integer> positions = new HashMap<String, Integer>();
		
		List<Element> inputrefs = new ArrayList<Element>();

		try {
			// A failure while walking the body is logged and leaves the positions map partly or
			// fully empty, so parts then fall back to interaction positions.
			XMLOutput.listChildren(body, inputrefs, "input_ref");
		} catch (Exception err) {
			log.error(err.getMessage(), err);
		}
		
		for (int i = 0; i < inputrefs.size(); i++) {
			positions.put(inputrefs.get(i).getAttributeValue("input"), i);
			
		}
		
		if (question.hasInteractions()) {
			Iterator it = question.interactions();
			while (it.hasNext()) {
				Interaction interaction = (Interaction)it.next();				
				e.addContent(interactionToElement(interaction, randomSeed));
				
				// Override values are matched by the interaction's numeric id and written with the
				// same "i" prefix that the input elements use.
				if(overrideInputValues != null && overrideInputValues.containsKey(interaction.getId())) {
					Element inputValue = new Element("input_value");
					inputValue.setAttribute("input", "i" + interaction.getId());
					inputValue.addContent(overrideInputValues.get(interaction.getId()));
					e.addContent(inputValue);
				}
				
			}
		}
		
		// Recorded responses are written only when no override map is set; their text is first
		// reduced to valid XML characters.
		if(overrideInputValues == null) {
			for(Response response : current.getCurrentResponses().values()) {
				Element inputValue = new Element("input_value");
				inputValue.setAttribute("input", "i" + response.getInteraction().getId());
				inputValue.addContent(stripNonValidXMLCharacters(response.getInputValue()));
				e.addContent(inputValue);
			}
		}
		
		if (showHints && question.hasHints()) {
			for (Hint hint : question.getHints())
				e.addContent(hintToElement(hint, question));
		}

		// Parts are placed in a sorted map keyed by display position, so they are emitted in the
		// order their inputs appear in the body.
		if (question.hasParts()) {
			Iterator it = question.parts();
			SortedMap<Integer,Part> sorted = new TreeMap<Integer,Part>();
			int index = 0;
			while (it.hasNext()) {
				final Part part = (Part)it.next();
				try {
					// Only the first criterion of the first response condition is used to find the
					// part's interaction; any exception, such as a missing condition, a different
					// criterion type or a null interaction, lands in the catch below.
					ResponseCriteria rc = (ResponseCriteria)part.getResponseCondition(0).getCriteria().get(0);
					Interaction interaction = rc.getInteraction();
					// The first part starts from its interaction's own position; later parts fall
					// back to the slot just after the highest key placed so far.
					if(sorted.isEmpty())
						index = interaction.getPosition().intValue(); 
					else
						index = sorted.lastKey() + 1;
					
					// A position found in the body overrides both fallbacks, so two parts whose
					// interactions share an input_ref share one key and the later part replaces
					// the earlier in the map.
					if(positions.containsKey(interaction.getInteractionId()))
						index = positions.get(interaction.getInteractionId());
					
				}  catch (Exception err) {
					// A part without a response interaction keeps the running index
				}
				// With body positions {a:0, b:1}, a part on b is put at 1 and a following part on
				// a at 0, so the part on a is emitted first.
				sorted.put(index, part);
				// This increment only matters for a following part whose lookup fails, which then
				// takes the slot after this one.
				index++;
			}

			// Iteration follows ascending key order from the sorted map.
			for (Map.Entry<Integer,Part> entry : sorted.entrySet()) {
				
				Part part = entry.getValue();
					
				PartAttempt pa = current.getCurrentPartAttempt(part);
				// Part attempts are shown, with feedback and scores, only after the question is
				// submitted; otherwise the bare part definition is written.
				if (pa != null && current.isSubmitted()) 
					e.addContent(partAttemptToElement(pa, attempt));
				else 
					e.addContent(partToElement(part));
			}

		}

		// Each solution becomes a sample element holding the solution's input values.
		if (showSolutions && question.hasSolutions()) {
			Iterator it = question.solutions();
			while (it.hasNext()) 
				e.addContent(solutionToElement((Solution)it.next()));
		}
		
		// If the question has been submitted, then add the score
		if (current.isSubmitted() && showQuestionScores && current.isScored()) {
			Element score = scoreToElement(current.getScore());
			
			if(current.isCorrect() != null) {
				if(current.isCorrect()) {
					score.setAttribute("correct", "true");
				} else {
					score.setAttribute("correct", "false");
				}
			}

			if(current.isNoResponse() != null) {
				if(current.isNoResponse()) {
					score.setAttribute("no_response", "true");
				} else {
					score.setAttribute("no_response", "false");
				}
			}
			 
			e.addContent(score);
		}

		return e;
	}
	

	/**
	 * Hints with explicit targets keep them; other question hints target every interaction of the
	 * question.
	 */
	private Element hintToElement(Hint hint, Question question) {
		Collection<Interaction> targets = hint.getExplicitTargets();
		if (targets == null)
			targets = question.getInteractions();
		return hintToElement(hint, targets);
	}

	/**
	 * For part hints the fallback targets are the part's own target interactions rather than all
	 * of the question's.
	 */
	private Element hintToElement(Hint hint, Part part) {
		@SuppressWarnings("unchecked")
		Set<Interaction> targets = hint.getExplicitTargets();
		if (targets == null)
			targets = part.getTargetInteractions();
		return hintToElement(hint, targets);		
	}
	
	/**
	 * Targets become a comma-separated list of interaction ids, for example "a,b"; an empty
	 * collection leaves target_inputs off.
	 */
	private Element hintToElement(Hint hint, Collection<Interaction> targets) {
		Element e = new Element("hint");
		e.setAttribute("id", hint.getId().toString());
		hint.getBody().mergeIntoElement(e);
		
		if (!targets.isEmpty()) {			
			// Create a comma-separated list from the set of real target input Id's...
			StringBuilder builder = new StringBuilder();		
			// The flag starts false, so the first id gets no leading comma and each later id is
			// preceded by one.
			boolean first = false;
			for (Interaction interaction : targets) {
				if (first)
					builder.append(",");
				else
					first = true;
				builder.append(interaction.getInteractionId());
			}
	
			// ...and specify that list as the targets for this hint
			if (!targets.isEmpty()) 
				e.setAttribute("target_inputs", builder.toString());
		}
		
		return e;
	}
	
	/**
	 * Used for parts that have not been attempted or whose question is unsubmitted, and as the
	 * base element that partAttemptToElement extends.
	 */
	private Element partToElement(Part part) {
		Element e = new Element("part");
		e.setAttribute("id", part.getId().toString());
		if (highStakes)
			e.setAttribute("score_out_of", new Integer(part.getScoreOutOf()).toString());
		
		if (part.getTitle() != null) {
			Element title = new Element("title");
			title.setText(part.getTitle());
			e.addContent(title);
		}

		// Add an element for when there is no response, if we are configured for high stakes,
		// and if a no response score has been defined
		if (highStakes) {
			int score = part.getNoResponseScore();
			if (score != 0) {
				Element noResponse = new Element("no_response");
				noResponse.setAttribute("score", new Integer(score).toString());
				e.addContent(noResponse);
			}
		}

		// Figure out the correct threshold - if one is explicitly defined.  We are NOT
		// going to return the inferred threshold
		Integer correct = part.getCorrectThresholdExplicit();
		if (correct != null)
			e.setAttribute("correct", correct.toString());
		
		// Figure out the targets
		final Collection<Interaction> targets = part.getTargetInteractions();

		if (!targets.isEmpty()) {			
			// Create a comma-separated list from the set of real target input Id's...
			StringBuilder builder = new StringBuilder();		
			boolean first = false;
			for (Interaction interaction : targets) {
				if (first)
					builder.append(",");
				else
					first = true;
				builder.append(interaction.getInteractionId());
			}
	
			// ...and specify that list as the targets for this part
			if (!targets.isEmpty()) 
				e.setAttribute("target_inputs", builder.toString());
		}
		
		// Grading criteria are written only when the flag is set, each with its outcome's
		// feedback.
		if (showGradingCriteria && part.hasGradingCriteria()) {
			Iterator it = part.gradingCriteria();
			while (it.hasNext()) {
				GradingCriteria gc = (GradingCriteria)it.next();
				e.addContent(gradingCriteriaToElement(gc));
			}
		}
		
		if (showHints && part.hasHints()) {
			for (Hint hint : part.getHints())
				e.addContent(hintToElement(hint, part));
		}

		return e;
	}
	
	/**
	 * Picks one feedback entry from an outcome by attempt number and returns null for an empty
	 * list. With three entries and no limit, attempt 1 gets the first, attempt 2 the second, and
	 * attempt 3 or later the second as well (total - 1). When a maximum is set and reached, for
	 * example attempt 3 of 3, the last entry is chosen; a single entry is always returned.
	 */
	private static Feedback chooseFeedback(List<Feedback> feedback, int currentAttempt, Integer maxAttempts) {

		Feedback picked = null;
		
		int total = feedback.size();
		if (total > 0) {
 
			int select = 1;
			if (total > 1) {
				
				// If there is more than one feedback then determine which to send back
				
				if (maxAttempts != null && currentAttempt >= maxAttempts) {
					
					// If the assessment has a max attempts, and the currentAttempt reaches that
					// attempt count, then send back the last feedback
					select = total;
					
				} else {
					
					if (currentAttempt < total) {
						// If the currentAttempt is still lower than the total number of
						// feedback elements, then send back one feedback select for each
						// successive attempt
						select = currentAttempt;
					} else {
						// Otherwise, send back the second to last feedback
						select = total - 1;
					}
					
				}
			}
			
			// Otherwise, we will default to picking only the first feedback
			picked = feedback.get(select - 1);
		}
		return picked;	
	}
	
	/**
	 * Extends the part element with the part attempt id, the chosen feedback and the score.
	 */
	private Element partAttemptToElement(PartAttempt attempt, AssessmentAttempt assessmentAttempt) {
		Element e = partToElement(attempt.getPart());
		e.setAttribute("attempt_id", attempt.getId().toString());
		
		// Feedback selection uses the assessment attempt number and the activity's max attempts,
		// so later attempts can get different feedback for the same outcome.
		if (showFeedback && attempt.hasOutcome()) {
			Feedback selected = chooseFeedback(
				attempt.getOutcome().getFeedback(), 
				assessmentAttempt.getAttemptNumber(), 
				assessmentAttempt.getActivity().getOptions().getMaxAttempts());
			
			if (selected != null)
				e.addContent(feedbackToElement(selected));
		} 

		// Like question scores, correct and no_response are written only when the part attempt
		// reports a non-null value.
		if (showQuestionScores && attempt.isScored()) {
			Element score = scoreToElement(attempt.getScore());
			
			if(attempt.isCorrect() != null) {
				if(attempt.isCorrect()) {
					score.setAttribute("correct", "true");
				} else {
					score.setAttribute("correct", "false");
				}
			}

			if(attempt.isNoResponse() != null) {
				if(attempt.isNoResponse()) {
					score.setAttribute("no_response", "true");
				} else {
					score.setAttribute("no_response", "false");
				}
			}
			 
			e.addContent(score);
		
		}

		return e;
	}
	
	/**
	 * The element holds the criterion id, its score, its outcome id, the criterion body and every
	 * feedback entry of that outcome.
	 */
	private Element gradingCriteriaToElement(GradingCriteria gradingCriteria) {
		Element e = new Element("grading_criteria");
		
		e.setAttribute("id", new Long(gradingCriteria.getId()).toString());
		e.setAttribute("score", gradingCriteria.getScore().toString());
		e.setAttribute("outcome_id", gradingCriteria.getOutcome().getId().toString());
		
		gradingCriteria.getBody().mergeIntoElement(e);
		e.setAttribute("score", gradingCriteria.getScore().toString());
		
		if (gradingCriteria.getOutcome().hasFeedback()) {
			Iterator it = gradingCriteria.getOutcome().feedback();
			while (it.hasNext()) {
				Feedback feedback = (Feedback)it.next();
				e.addContent(feedbackToElement(feedback));
			}
		}
		return e;
	}
	
	/**
	 * Produces a sample element whose input_value children use the same "i"-prefixed ids as the
	 * inputs.
	 */
	private Element solutionToElement(Solution solution) {
		Element e = new Element("sample");
		@SuppressWarnings("unchecked")
		Iterator<Map.Entry<Interaction,String>> it = solution.inputValues();
		while (it.hasNext()) {
			Map.Entry<Interaction,String> entry = it.next();
			Element inputValue = new Element("input_value");
			inputValue.setAttribute("input", "i" + entry.getKey().getId());
			inputValue.addContent(entry.getValue());
			e.addContent(inputValue);
		}
		return e;
	}
	
	/**
	 * Dispatches on the concrete interaction type; a type not listed here yields null.
	 */
	private Element interactionToElement(Interaction interaction, int randomSeed) {
		if (interaction instanceof MultipleChoiceInteraction) 
			return mcqToElement((MultipleChoiceInteraction)interaction, randomSeed);
		if (interaction instanceof TextInteraction) 
			return textToElement((TextInteraction)interaction);
		if (interaction instanceof NumericInteraction) 
			return numericToElement((NumericInteraction)interaction);
		if (interaction instanceof OrderingInteraction) 
			return orderingToElement((OrderingInteraction)interaction, randomSeed);
		if (interaction instanceof ImageHotspotInteraction) 
			return imageHotspotToElement((ImageHotspotInteraction)interaction);
		return null;
	
	}
	
	/**
	 * Multiple-choice and fill-in-the-blank interactions share this element; a style that is
	 * neither gets no type attribute.
	 */
	private Element mcqToElement(MultipleChoiceInteraction interaction, int randomSeed) {
		Element e = new Element("input");
		e.setAttribute("interaction_id", interaction.getInteractionId());
		e.setAttribute("id", "i" + interaction.getId().toString());
		
		if (interaction.getStyle() == MultipleChoiceInteraction.Style.MULTIPLE_CHOICE)
			e.setAttribute("type", "multiple_choice");
		
		if (interaction.getStyle() == MultipleChoiceInteraction.Style.FILL_IN_THE_BLANK)
			e.setAttribute("type", "fill_in_the_blank");

		if (interaction.getMultipleSelect()) {
			e.setAttribute("select", "multiple");
		} else {
			e.setAttribute("select", "single");
		}
		
		// labels records whether choices are shown with labels.
		e.setAttribute("labels", String.valueOf(interaction.getLabelChoices()));
		
		if (interaction.hasChoices()) {
			// Choices come back in an order derived from the question attempt's random seed.
			Iterator it = interaction.choicesForDisplay(randomSeed);
			while (it.hasNext()) 
				e.addContent(choiceToElement((Choice)it.next()));
		}
		
		return e;
	}
	
	/**
	 * The style, size, evaluation and keyboard enum values are written lower-cased, and case
	 * sensitivity is written as true or false.
	 */
	private Element textToElement(TextInteraction interaction) {
		Element e = new Element("input");
		e.setAttribute("interaction_id", interaction.getInteractionId());
		e.setAttribute("id", "i" + interaction.getId().toString());
		e.setAttribute("type", interaction.getStyle().toString().toLowerCase());
		e.setAttribute("size", interaction.getSize().toString().toLowerCase());
		e.setAttribute("evaluation", interaction.getEvaluation().toString().toLowerCase());
		e.setAttribute("keyboard", interaction.getKeyboard().toString().toLowerCase());
		if (interaction.isCaseSensitive()) {
			e.setAttribute("case_sensitive", "true");
		} else {
			e.setAttribute("case_sensitive", "false");
		}
		return e;
	}

	/**
	 * The notation supplies the validation pattern and the error message shown when the input does
	 * not match it.
	 */
	private Element numericToElement(NumericInteraction interaction) {
		Element e = new Element("input");
		e.setAttribute("interaction_id", interaction.getInteractionId());
		e.setAttribute("id", "i" + interaction.getId().toString());
		e.setAttribute("size", interaction.getSize().toString().toLowerCase());
		e.setAttribute("notation", interaction.getNotation().toString().toLowerCase());
		e.setAttribute("type", "numeric");

		NumericNotation notation = interaction.getNotation();

		Element validation = new Element("validation");
		validation.setAttribute("regex", notation.getPattern());
		validation.setText(notation.getErrorMessage());
		
		e.addContent(validation);
		
		return e;
	}
	
	/**
	 * Ordering choices are emitted in seed-derived order; unlike multiple choice, no check for an
	 * empty choice set is made here.
	 */
	private Element orderingToElement(OrderingInteraction interaction, int randomSeed) {
		Element e = new Element("input");
		e.setAttribute("interaction_id", interaction.getInteractionId());
		e.setAttribute("id", "i" + interaction.getId().toString());
		e.setAttribute("type", "ordering");
		Iterator it = interaction.choicesForDisplay(randomSeed);
		while (it.hasNext()) 
			e.addContent(choiceToElement((Choice)it.next()));
		return e;
	}
	
	/**
	 * Adds the image with its path and size, then one hotspot element for each defined hotspot.
	 */
	private Element imageHotspotToElement(ImageHotspotInteraction interaction) {
		Element e = new Element("input");
		e.setAttribute("interaction_id", interaction.getInteractionId());
		e.setAttribute("id", "i" + interaction.getId().toString());
		e.setAttribute("type", "image_hotspot");
		if (interaction.getMultipleSelect()) {
			e.setAttribute("select", "multiple");
		} else {
			e.setAttribute("select", "single");
		}
	
		Element image = new Element("image");
		image.setAttribute("src", interaction.getImagePath());
		image.setAttribute("height", new Integer(interaction.getImageHeight()).toString());
		image.setAttribute("width", new Integer(interaction.getImageWidth()).toString());
		e.addContent(image);
		
		if (interaction.hasHotspots()) {
			Iterator it = interaction.hotspots();
			while (it.hasNext()) {
				e.addContent(hotspotToElement((Hotspot)it.next()));
			}
		}

		return e;
	}
	
	/**
	 * The choice value becomes an attribute, and the choice body is merged in as the element's
	 * content.
	 */
	private Element choiceToElement(Choice choice) {
		Element e = new Element("choice");
		e.setAttribute("value", choice.getValue());
		choice.getBody().mergeIntoElement(e);
		return e;
	}

	/**
	 * The shape is lower-cased, coords are copied as given, and the label becomes the text
	 * content.
	 */
	private Element hotspotToElement(Hotspot hotspot) {
		Element e = new Element("hotspot");
		e.setAttribute("value", hotspot.getValue());
		e.setAttribute("shape", hotspot.getShape().toString().toLowerCase());
		e.setAttribute("coords", hotspot.getCoords());
		e.addContent(hotspot.getLabel());
		return e;
	}
	
	/**
	 * Summarises one attempt: its number, the dates and flags that apply to its current state,
	 * score, user feedback and deadline information.
	 */
	private Element attemptToElement(AssessmentAttempt attempt) {
		Element e = new Element("attempt");
		e.setAttribute("number", String.valueOf(attempt.getAttemptNumber()));
				
		// Each date attribute appears only when the attempt has reached that stage, so an
		// unstarted attempt has no dates.
		if (attempt.isStarted()) {
			e.setAttribute("date_started", format.format(attempt.getDateStarted()));
		}
		
		if (attempt.isSubmitted()) {
			e.setAttribute("date_submitted", format.format(attempt.getDateSubmitted()));
			e.setAttribute("submitted_late", String.valueOf(attempt.isLateSubmission()));
		}
		
		// accepted and date_processed are written only for processed attempts; processed_by
		// appears only when it is set.
		if(attempt.isProcessed()) {
			if(attempt.isAccepted()) {
				e.setAttribute("accepted", "true");
			} else {
				e.setAttribute("accepted", "false");
			}
			
			e.setAttribute("date_processed", format.format(attempt.getDateProcessed()));

			if(attempt.getProcessedBy() != null) {
				e.setAttribute("processed_by_user_guid", String.valueOf(attempt.getProcessedBy()));
			}
			
		}
		
		// Not gated by showScores; the score content still depends on highStakes.
		if (attempt.isScored()) { 
			e.addContent(scoreToElement(attempt.getScore()));
		}

		e.setAttribute("user_scoring_required", String.valueOf(attempt.isUserScoringRequired()));
		
		// User feedback here depends only on showFeedback, so a page document with that flag set
		// lists it twice, once at the root and once inside the attempt.
		if (showFeedback) {
			for(UserFeedback userFeedback : attempt.getUserFeedback())
				e.addContent(userFeedbackToElement(userFeedback));
		}

		Date deadline = attempt.getDeadline();
		e.setAttribute("current_date", format.format(new Date()));

		AssessmentOptions options = attempt.getActivity().getOptions();
		e.setAttribute("grace_period", String.valueOf(options.getGracePeriod()));
				
		// Same deadline rule as the page builder: left out after the deadline when late work is
		// refused, otherwise given with minutes remaining from the timestamp.
		if (!attempt.isSubmitted() && deadline != null) {
			if (timestamp.after(deadline) && !options.getLateMode().getPermitLateWork()) {
				// Skip adding the deadline and time_remaining, since we will reject
				// all submissions anyway
			} else {				
				// Otherwise, include the deadline and time remaining
				e.setAttribute("deadline", format.format(deadline));
				GregorianCalendar dueDate = new GregorianCalendar();
				GregorianCalendar todayDate = new GregorianCalendar();
				dueDate.setTime(deadline);
				todayDate.setTime(timestamp);
				long milliSecondsLeft = dueDate.getTime().getTime() - todayDate.getTime().getTime();
				int minutesLeft = Long.valueOf(milliSecondsLeft / (60*1000)).intValue();
				e.setAttribute("time_remaining", new Integer(minutesLeft).toString());
			}
		}
				
		return e;
	}

}
