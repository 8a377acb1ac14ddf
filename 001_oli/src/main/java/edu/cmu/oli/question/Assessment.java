/*
 * JPA entity for an assessment: a string id, titles, attempt limits, introduction and conclusion
 * material, and an ordered list of pages. Pages are persisted through the assessment_pages join
 * table with their list position stored, so they load back in the order they were added.
 * visitPages walks every page in that order and hands the visitor to each page's nodes, and
 * AllAtOnceChunkifier merges the same pages into one chunk. Equality, hash code and string form
 * use only assessmentId, never the generated database id.
 */
package edu.cmu.oli.question;

import edu.cmu.oli.common.xml.Material;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.IndexColumn;

/**
 * Domain Object for Question Assessment Elements
 *
 *
 */
@Entity
@Table(name="assessment")
public class Assessment
    implements Serializable
{
    /**
     * Surrogate key assigned on persist, so it is null on objects that have not been saved yet;
     * equals does not use it.
     */
    @Id
    @GeneratedValue
    private Long id;

    @Column(name="assessment_id", nullable=false)
    private String assessmentId;

    @Column(name="title")
    private String title;

    @Column(name="short_title",length=30)
    private String shortTitle;

    @Column(name="recommended_attempts")
    private Integer attemptsRecommended;

    /**
     * A new assessment allows one attempt unless set otherwise, and the boxed type lets the column
     * also hold null.
     */
    @Column(name="max_attempts")
    private Integer attemptsMaxPossible = 1;

    /**
     * Material is embedded twice, so each copy's contentAsXML is remapped to its own column:
     * introduction here and conclusion below.
     */
    @Embedded
    @AttributeOverride(name="contentAsXML", column=@Column(name="introduction"))
    private Material introduction;

    @OneToMany(cascade=CascadeType.ALL)
    @JoinTable(name="assessment_pages",
               joinColumns=@JoinColumn(name="assessment_id"),
               inverseJoinColumns=@JoinColumn(name="page_id"))
    @IndexColumn(name="position")
    private List<Page> pages = new ArrayList<Page>();

    @Embedded
    @AttributeOverride(name="contentAsXML", column=@Column(name="conclusion"))
    private Material conclusion;

    /**
     * For JPA only; application code should use the constructor that sets assessmentId.
     */
    protected Assessment() {}

    public Assessment(String assessmentId) {
        this.setAssessmentId(assessmentId);
    }

    public Long getId() {
        return this.id;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    private void setAssessmentId(String assessmentId) {
        if (assessmentId == null) {
            throw new NullPointerException("'assessmentId' cannot be null");
        }
        this.assessmentId = assessmentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String t) {
        this.title = t;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public Integer getAttemptsRecommended() {
        return attemptsRecommended;
    }

    public void setAttemptsRecommended(Integer attemptsRecommended) {
        this.attemptsRecommended = attemptsRecommended;
    }

    public Integer getAttemptsMaxPossible() {
        return attemptsMaxPossible;
    }

    public void setAttemptsMaxPossible(Integer attemptsMaxPossible) {
        this.attemptsMaxPossible = attemptsMaxPossible;
    }

    public Material getIntroduction() {
        return this.introduction;
    }

    public void setIntroduction(Material introduction) {
        this.introduction = introduction;
    }

    public void setIntroductionToText(String text) {
        this.introduction = Material.withText(text);
    }

    public boolean hasPages() {
        return pages.isEmpty() == false;
    }

    public int getNumPages() {
        return pages.size();
    }

    /**
     * The index is zero-based into the page list, unlike the page number 1 that
     * AllAtOnceChunkifier assigns; an out-of-range index throws IndexOutOfBoundsException.
     */
    public Page getPage(int idx) {
        return pages.get(idx);
    }

    public void addPage(Page p) {
        if (p == null) {
            throw new NullPointerException("'p' cannot be null");
        }
        pages.add(p);
    }

    /**
     * Returns the live backing list, which AllAtOnceChunkifier reads; changes made through it
     * alter the persisted page order.
     */
    public List<Page> getPages() {
        return pages;
    }

    public void visitPages(AssessmentNodeVisitor visitor) {
        for (Page p : pages) {
            p.visitNodes(visitor);
        }
    }

    public Iterator<Page> pages() {
        return this.getPages().iterator();
    }

    public Material getConclusion() {
        return this.conclusion;
    }

    public void setConclusion(Material conclusion) {
        this.conclusion = conclusion;
    }

    public void setConclusionToText(String text) {
        this.conclusion = Material.withText(text);
    }

    public String toString() {
        return this.assessmentId;
    }

    /**
     * Starts at 1 and multiplies by 7 before adding the id's hash, so an assessmentId hashing to 5
     * gives 12; this agrees with equals, which compares only assessmentId.
     */
    public int hashCode() {
        int h = 1;
        h = h * 7 + this.assessmentId.hashCode();
        return h;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if ((o instanceof Assessment) == false) return false;
        Assessment a = (Assessment) o;
        if (this.assessmentId.equals(a.assessmentId) == false) return false;
        return true;
    }
}
