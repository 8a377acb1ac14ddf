/*
 * Maps a question bank to its table, with a generated database key but identified in equals and
 * hashCode only by the required questionBankId. Two banks with the same id are therefore equal
 * even if their titles or questions differ. The questions sit in a join table and keep their list
 * order. The protected constructor is for JPA; other code builds a bank from its id, then sets the
 * title, short title and questions.
 */
package edu.cmu.oli.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.IndexColumn;

/**
 * A named, ordered collection of questions that assessments refer to through
 * {@link QuestionBankRef}s.
 */
@Entity
@Table(name="question_bank")
public class QuestionBank implements Serializable {

  /**
   * This key stays apart from questionBankId, so a bank's equality and hash do not change when the
   * key is assigned on save.
   */
  @Id
  @GeneratedValue
  private Long id;

  @Column(name="question_bank_id", nullable=false)
  private String questionBankId;

  @Column(name="title")
  private String title;

  /**
   * The column holds at most 30 characters, and setShortTitle stores its argument as given.
   */
  @Column(name="short_title", length=30)
  private String shortTitle;

  // Questions keep their order through the position column.
  @OneToMany(cascade=CascadeType.ALL)
  @JoinTable(name="question_bank_question",
      joinColumns=@JoinColumn(name="question_bank_id"),
      inverseJoinColumns=@JoinColumn(name="question_id"))
  @IndexColumn(name="position")
  private List<Question> questions = new ArrayList<Question>();

  protected QuestionBank() {
  }

  public QuestionBank(String questionBankId) {
    if (questionBankId == null) {
      throw new NullPointerException("'questionBankId' cannot be null");
    }
    this.questionBankId = questionBankId;
  }

  public String getQuestionBankId() {
    return this.questionBankId;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setShortTitle(String title) {
    this.shortTitle = title;
  }

  /**
   * The given list replaces the current one as the same object, so later changes to it reach the
   * bank. Null is rejected.
   */
  public void setQuestions(List<Question> questions) {
    if (questions == null) {
      throw new NullPointerException("'questions' cannot be null");
    }
    this.questions = questions;
  }

  @Override
  public String toString() {
    return this.questionBankId;
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 7 * result + this.questionBankId.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null) return false;
    if (!(o instanceof QuestionBank)) return false;

    QuestionBank bank = (QuestionBank) o;

    if (!this.questionBankId.equals(bank.getQuestionBankId())) return false;

    return true;
  }
}
