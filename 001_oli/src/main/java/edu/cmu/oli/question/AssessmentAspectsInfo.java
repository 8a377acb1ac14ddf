package edu.cmu.oli.question;

import edu.cmu.oli.content.model.ResourceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Container for the aspects found in a given assessment, where the aspects of an assessment
 * are embedded pools and question banks.
 */
@XmlRootElement(name="assessmentAspects")
@XmlAccessorType(XmlAccessType.FIELD)
public class AssessmentAspectsInfo implements Serializable {

    /** Explicit serial version UID used for serialization */
    private static final long serialVersionUID = 1L;
    
    /**
     * Not annotated with XmlElement, but field access still maps it under its field name. It is
     * the only field used by equals and hashCode.
     */
    private String activityGuid;
    
    /** List of embedded pools */
    @XmlElement(name="pools")
    private List<ResourceInfo> pools;
    
    /** List of embedded question banks */
    @XmlElement(name="questionBanks")
    private List<ResourceInfo> questionBanks;
    
    /**
     * Constructs an AssessmentAspectsInfo object.
     */
    public AssessmentAspectsInfo() {

    }

    /**
     * Returns the assessment identifier.
     * 
     * @return assessment identifier
     */
    public String getActivityGuid() {
        return activityGuid;
    }

    /**
     * Assigns the assessment identifier.
     * 
     * @param activityGuid assessment identifier
     */
    public void setActivityGuid(String activityGuid) {
        this.activityGuid = activityGuid;
    }

    /**
     * Returns the list of embedded pools.
     * 
     * @return list of ResourceInfo objects for embedded pools
     */
    public List<ResourceInfo> getPools() {
        return pools;
    }

    /**
     * Assigns the list of embedded pools.
     * 
     * @param pools list of ResourceInfo objects for embedded pools
     */
    public void setPools(List<ResourceInfo> pools) {
        this.pools = pools;
    }
    
    /**
     * Adds a pool info object to the assessment aspects pool list.
     * 
     * @param poolInfo pool information object
     */
    public void addPoolInfo(ResourceInfo poolInfo) {
        // The list stays null until the first add. Getters can therefore return null when nothing
        // was ever added.
        if (pools == null)
            pools = new ArrayList<ResourceInfo>();
        
        // Null entries and duplicates are accepted as they are.
        this.pools.add(poolInfo);
    }

    /**
     * Returns the list of embedded question banks.
     * 
     * @return list of ResourceInfo objects for embedded question banks
     */
    public List<ResourceInfo> getQuestionBanks() {
        return questionBanks;
    }

    /**
     * Assigns the list of embedded question banks.
     * 
     * @param questionBanks list of ResourceInfo objects for embedded question banks
     */
    public void setQuestionBanks(List<ResourceInfo> questionBanks) {
        this.questionBanks = questionBanks;
    }
    
    /**
     * Adds a question bank info object to the assessment aspects question bank list.
     * 
     * @param questionBankInfo question bank information object
     */
    public void addQuestionBankInfo(ResourceInfo questionBankInfo) {
        // Created lazily, like pools, so getQuestionBanks may return null.
        if (questionBanks == null)
            questionBanks = new ArrayList<ResourceInfo>();
        
        this.questionBanks.add(questionBankInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "AssessmentAspectsInfo{" + "activityGuid=" + activityGuid + ", pools=" + pools + ", questionBanks=" + questionBanks + '}';
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // Only activityGuid is hashed, to match equals. A null guid contributes 0, so the hash is
        // 7 * 47 = 329.
        hash = 47 * hash + (this.activityGuid != null ? this.activityGuid.hashCode() : 0);
        return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so subclasses never equal this type. Two instances with null guids
        // are equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AssessmentAspectsInfo other = (AssessmentAspectsInfo) obj;
        if ((this.activityGuid == null) ? (other.activityGuid != null) : !this.activityGuid.equals(other.activityGuid)) {
            return false;
        }
        return true;
    }
}
