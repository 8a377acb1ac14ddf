package edu.cmu.oli.content.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 *
 * A directed item of presentation within a container.
 *
 * Note: a segment should not have an item page associated with it. It must
 * contain one or more item sub-containers and, in turn, these sub-containers
 * must contain one or more item pages.
 *
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
public class SegmentInfo extends ItemInfo implements Serializable {

  /**
   * Generated serial version id.
   */
  private static final long serialVersionUID = 4l;

  /**
   * The guid uniquely identifying this item.
   */
  @XmlElement(name = "guid")
  private String guid;

  /**
   * The grain size of this segment.
   */
  @XmlElement(name = "grainSize")
  private GrainSize grainSize;

  /**
   * The title of this segment.
   */
  @XmlElement(name = "title")
  private String title;

  /**
   * Description is written to XML, while category and audience are marked transient and are left
   * out of the XML form.
   */
  @XmlElement()
  private String description;

  @XmlTransient
  private SegmentCategory category;
  
  @XmlTransient
  private Audience audience;
  /**
   * Constructs a segment.
   *
   * @param id The id of this item.
   * @param grainSize The grain size of this segment.
   * @param title The title of this item.
   * @param scoringMode The scoring mode of this item.
   */
  public SegmentInfo(final String id, final GrainSize grainSize,
          final String title, final ScoringMode scoringMode) {
    // Passes null as the second argument to ItemInfo, matching Segment.
    super(id, null, scoringMode);

    if (grainSize == null) {
      throw new NullPointerException("'grainSize' cannot be null");
    }

    if (title == null) {
      throw new NullPointerException("'title' cannot be null");
    }

    this.grainSize = grainSize;
    this.title = title;
  }

  /**
   * Create a segment info object from a segment.
   *
   * @param segment {@code Segment} object.
   */
  public SegmentInfo(final Segment segment) {

    // Overview, progress constraint and metadata of the segment are not copied into this info.
    super(segment);
    // A null segment is passed on to the ItemInfo constructor before this line dereferences it.
    this.guid = segment.getSegmentGuid();
    this.grainSize = segment.getGrainSize();
    this.title = segment.getTitle();
    this.description = segment.getDescription();
    this.category = segment.getCategory();
    this.audience = segment.getAudience();
  }

  /**
   * Copy constructor.
   *
   * @param segmentInfo The segment info object to copy.
   */
  public SegmentInfo(final SegmentInfo segmentInfo) {
    super(segmentInfo);

    // Category and audience are shared with the source object.
    this.guid = segmentInfo.getSegmentGuid();
    this.grainSize = segmentInfo.getGrainSize();
    this.title = segmentInfo.getTitle();
    this.description = segmentInfo.getDescription();
    this.category = segmentInfo.getCategory();
    this.audience = segmentInfo.getAudience();
  }

  /**
   * @return The guid uniquely identifying this segment.
   */
  public String getSegmentGuid() {
    return guid;
  }

  /**
   * @param guid The new guid uniquely identifying this segment.
   */
  public void setSegmentGuid(final String guid) {
    this.guid = guid;
  }

  /**
   * @return The grain size of this segment.
   */
  @Override
  public GrainSize getGrainSize() {
    return grainSize;
  }

  /**
   * @return The title of this segment.
   */
  @Override
  public String getTitle() {
    return title;
  }

  /**
   * @param title The new title for this segment.
   */
  public void setTitle(final String title) {
    if (title == null) {
      throw new NullPointerException("'title' cannot be null");
    }
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public SegmentCategory getCategory() {
    return category;
  }

  public void setCategory(SegmentCategory category) {
    this.category = category;
  }

  public Audience getAudience() {
    return audience;
  }

  public void setAudience(Audience audience) {
    this.audience = audience;
  }

  /**
   * Tests whether or not the given object is a {@code SegmentInfo} and is equal
   * to this segment as an item.
   *
   * @param obj The object to test.
   * @return {@code true} if the given object is equal to this segment, otherwise
   * {@code false}.
   * @see edu.cmu.oli.content.model.ItemInfo#equals(Object)
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (!(obj instanceof SegmentInfo)) {
      return false;
    }
    // Segment fields such as title, grain size and description do not affect equality;
    // ItemInfo.equals decides it.
    return super.equals(obj);
  }

  /**
   * Returns a hash code for this segment, based on the item's hash code.
   *
   * @return A hash code for this segment.
   * @see edu.cmu.oli.content.model.ItemInfo#hashCode()
   */
  @Override
  public int hashCode() {
    int result = 17;
    // Derived from ItemInfo's hash alone, matching equals.
    result = 31 * result + super.hashCode();
    return result;
  }
}
