/*
 * Read-only contract for content metadata: identifiers, version, title, description, creation and
 * expiration dates.
 */
package edu.cmu.oli.content.model;

import java.util.Date;

public interface ContentInfo {

    String getGuid();

    String getId();

    String getVersion();

    String getTitle();

    String getDescription();

    Date getDateCreated();

    Date getExpiration();

}
