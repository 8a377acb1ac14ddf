package edu.cmu.oli.common.xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A piece of mixed XML content (text and XHTML-like markup) held as the content of a wrapper
 * element, together with the attributes (dir, xml:lang, color) copied from its source element.
 * It is embedded in entities and stored as its XML text, the {@code contentAsXML} property.
 * Equality, hash and string form all follow that text.
 */
@Embeddable
@AccessType("property")
public class Material implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The wrapper's name is the root element of the stored XML text.
	 */
	private static final String WRAPPER = "material";

	private Element element;

	/**
	 * Creates an empty material.
	 */
	public Material() {
		// Every material holds a wrapper element, so element is never null.
		this.element = new Element(WRAPPER);
	}

	/**
	 * Deep copy: the new material shares no node with the source.
	 */
	public static Material from(Material other) {
		if (other == null) {
			throw new NullPointerException("'other' cannot be null");
		}
		Material m = new Material();
		// clone copies the attributes and the whole subtree, so the two materials can change
		// independently.
		m.element = (Element) other.element.clone();
		return m;
	}

	/**
	 * Copies (clones) the content of the element, not the element itself nor its attributes.
	 */
	public static Material fromChildContent(Element e) {
		if (e == null) {
			throw new NullPointerException("'e' cannot be null");
		}
		Material m = new Material();
		for (Object o : e.getContent()) {
			// addXMLContent clones each node, so e keeps its children; e's attributes are not
			// taken, use setAttributeFrom for those.
			m.addXMLContent((Content) o);
		}
		return m;
	}

	/**
	 * A material holding only the given text; null gives an empty material.
	 */
	public static Material withText(String text) {
		Material m = new Material();
		if (text != null) {
			// setText stores a text node, so "<b>" stays text and is escaped when serialized.
			m.element.setText(text);
		}
		return m;
	}

	/**
	 * A material holding a copy of the element itself as its first and only child.
	 */
	public static Material withXML(Element e) {
		if (e == null) {
			throw new NullPointerException("'e' cannot be null");
		}
		Material m = new Material();
		m.addXMLContent(e);
		return m;
	}

	public void setAttributeFrom(Element source, String name) {
		setAttributeFrom(source, name, Namespace.NO_NAMESPACE);
	}

	/**
	 * Copies the named attribute of the source element, if it has one.
	 */
	public void setAttributeFrom(Element source, String name, Namespace ns) {
		if (source == null) {
			throw new NullPointerException("'source' cannot be null");
		}
		Attribute a = source.getAttribute(name, ns);
		if (a != null) {
			// Replaces any attribute of the same name and namespace on the wrapper; an absent
			// source attribute leaves the wrapper unchanged.
			element.setAttribute(name, a.getValue(), ns);
		}
	}

	/**
	 * Appends a copy of the node, which may still belong to another tree.
	 */
	public void addXMLContent(Content c) {
		if (c == null) {
			throw new NullPointerException("'c' cannot be null");
		}
		// A JDOM node may have only one parent; the clone has none, so a node still attached
		// elsewhere can be added.
		element.addContent((Content) c.clone());
	}

	/**
	 * Copies the attributes and appends a copy of the content to the target element.
	 */
	public void mergeIntoElement(Element target) {
		if (target == null) {
			throw new NullPointerException("'target' cannot be null");
		}
		// Attributes are cloned for the same reason, and each replaces a same-named attribute
		// already on the target.
		for (Object o : element.getAttributes()) {
			target.setAttribute((Attribute) ((Attribute) o).clone());
		}
		for (Object o : element.getContent()) {
			target.addContent((Content) ((Content) o).clone());
		}
	}

	/**
	 * The live wrapper element; changes to it change this material.
	 */
	@Transient
	public Element getElement() {
		return element;
	}

	@Transient
	public String getTextNormalize() {
		return element.getTextNormalize();
	}

	@Lob @Type(type = "text")
	@Column(name = "body")
	public String getContentAsXML() {
		// Raw format adds and trims no whitespace, so the text read back builds the same tree; it
		// includes the wrapper and its attributes.
		return new XMLOutputter(Format.getRawFormat()).outputString(element);
	}

	public void setContentAsXML(String xml) {
		if (xml == null) {
			// A null column value gives an empty material, as the no-argument constructor does.
			this.element = new Element(WRAPPER);
			return;
		}
		try {
			// Non-validating parse; the detached root becomes the wrapper whatever its name, and
			// can be used apart from its document.
			this.element = new SAXBuilder(false).build(new StringReader(xml)).detachRootElement();
		} catch (JDOMException e) {
			// Parse failures surface as IllegalArgumentException carrying the offending text.
			throw new IllegalArgumentException("'xml' is not well-formed: " + xml, e);
		} catch (IOException e) {
			throw new IllegalArgumentException("'xml' cannot be read: " + xml, e);
		}
	}

	@Override
	public String toString() {
		return getContentAsXML();
	}

	@Override
	public int hashCode() {
		int hash = 1;
		// Serializes on every call; since equality compares the same text, attribute order and
		// whitespace count.
		hash = hash * 7 + getContentAsXML().hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Material)) {
			return false;
		}
		Material other = (Material) obj;
		return getContentAsXML().equals(other.getContentAsXML());
	}
}
