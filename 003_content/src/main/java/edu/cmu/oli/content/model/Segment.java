package edu.cmu.oli.content.model;

import java.io.Serializable;

/**
 *
 * A directed item of presentation within a container.
 *
 * Note: a segment should not have an item page associated with it. It must
 * contain one or more item sub-containers and, in turn, these sub-containers
 * must contain one or more item pages.
 *
 */
public final class Segment extends Item implements Serializable {

  /**
   * Generated serial version id.
   */
  private static final long serialVersionUID = 1l;

  /**
   * The guid uniquely identifying this item.
   */
  private String guid;

  /**
   * The grain size of this segment.
   */
  private final GrainSize grainSize;
  /**
   * Title is required here: the constructor and setTitle both reject null.
   */
  private String title;
  private String description;
  private Metadata metadata;
  private SegmentCategory category;
  private Audience audience;
  /**
   * The item overview to use for this segment.
   */
  private Item overview;

  /**
   * The progress constraint to use for this segment.
   */
  private ProgressConstraint prgrssCnstrnt;

  /**
   * Constructs a segment.
   *
   * @param id The id of this item.
   * @param grainSize The grain size of this segment.
   * @param title The title of this item.
   * @param scoringMode The scoring mode of this item.
   */
  public Segment(final String id, final GrainSize grainSize,
          final String title, final ScoringMode scoringMode) {
    // Passes null as the second argument to Item; the segment keeps its own title, guid and grain
    // size in these fields.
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
   * @return The guid uniquely identifying this segment.
   */
  public String getSegmentGuid() {
    // This guid is separate from the guid held by Item, which getOverviewGuid reads from the
    // overview item.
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

  /**
   * Package-private unlike the public setter, so only this package can read the metadata.
   */
  Metadata getMetadata() {
    return metadata;
  }

  public void setMetadata(Metadata metadata) {
    this.metadata = metadata;
  }

  /**
   * @return {@code true} if this segment has a category, otherwise
   * {@code false}.
   */
  public boolean hasCategory() {
    return (category != null);
  }

  /**
   * @return The category to which this segment belongs. If this segment has no
   * category, {@code null} is returned.
   */
  public SegmentCategory getCategory() {
    return category;
  }

  /**
   * @param category The new category to which this segment belongs.
   */
  public void setCategory(SegmentCategory category) {
    this.category = category;
  }

  /**
   * @return {@code true} if this segment has an audience, otherwise
   * {@code false}.
   */
  public boolean hasAudience() {
    return (audience != null);
  }

  /**
   * @return The audience for this segment. If this segment has no audience,
   * {@code null} is returned.
   */
  public Audience getAudience() {
    return audience;
  }

  /**
   * @param audience The new audience for this segment.
   */
  public void setAudience(Audience audience) {
    this.audience = audience;
  }

  /**
   * Reports whether or not this segment has an item overview page.
   *
   * @return {@code true} if this segment has an overview, otherwise
   * {@code false}.
   */
  public boolean hasOverview() {
    return overview != null;
  }

  /**
   * @return The item page containing an overview of this segment, or
   * {@code null} if this segment does not have an overview.
   */
  public Item getOverview() {
    return overview;
  }

  /**
   * @param itemPage The item page to use by this segment as an overview (may be
   * {@code null}).
   */
  public void setOverview(final Item itemPage) {
    this.overview = itemPage;
  }

  /**
   * Return the guid of the item used as the segment's overview.
   *
   * @return The guid of the item used as the segment's overview, if one exists.
   * Otherwise, {@code null}.
   */
  public String getOverviewGuid() {
    // Null when there is no overview; otherwise the overview item's own guid, not this segment's.
    return (overview == null) ? null : overview.getGuid();
  }

  /**
   * Reports whether or not this segment has a particular progress constraint
   * (that imposed to progress past this segment).
   *
   * @return {@code true} if this segment has a progress constraint, otherwise
   * {@code false}.
   */
  public boolean hasProgressConstraint() {
    return prgrssCnstrnt != null;
  }

  /**
   * @return The progress constraint of this segment, or {@code null} if none
   * is set.
   */
  public ProgressConstraint getProgressConstraint() {
    return prgrssCnstrnt;
  }

  /**
   * @param prgrssCnstrnt The new progress constraint for this item.
   */
  public void setProgressConstraint(final ProgressConstraint prgrssCnstrnt) {
    this.prgrssCnstrnt = prgrssCnstrnt;
  }

  /**
   * Tests whether or not the given object is a {@code Segment} and is equal to
   * this segment as an item.
   *
   * @param obj The object to test.
   * @return {@code true} if the given object is equal to this segment, otherwise
   * {@code false}.
   * @see edu.cmu.oli.content.model.Item#equals(Object)
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (!(obj instanceof Segment)) {
      return false;
    }
    // Segment-only fields such as title, grain size, category and overview play no part in
    // equality.
    return super.equals(obj);
  }

  /**
   * Returns a hash code for this segment, based on the item's hash code.
   *
   * @return A hash code for this segment.
   * @see edu.cmu.oli.content.model.Item#hashCode()
   */
  @Override
  public int hashCode() {
    int result = 17;
    // Derived from Item's hash alone, matching equals, which also defers to Item.
    result = 31 * result + super.hashCode();
    return result;
  }
}
