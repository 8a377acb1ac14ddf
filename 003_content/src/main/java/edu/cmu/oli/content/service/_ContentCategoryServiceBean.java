/*
 * Builds a ContentStore, which looks up the repository database when the bean is constructed, and
 * inserts one content_category row per create call, logging each insert. Errors from the insert
 * surface as the EJBException that the store's update method throws.
 */
package edu.cmu.oli.content.service;

import edu.cmu.oli.content.model.ContentCategory;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The session bean of the content-category service (see {@code _ContentCategoryService}): stores
 * content categories in the repository database, one row each.
 */
public class _ContentCategoryServiceBean {

    private static final Logger log = Logger.getLogger(_ContentCategoryServiceBean.class);

    private final ContentStore store = new ContentStore();

    public ContentCategory create(String orgTitle, String orgDescription, String orgRootId, String orgVersionId, int ordinal, String orgGuid, String title, Date lastModified) {
        // Values are bound in the order of the column list, with ordinal bound as an int.
        // lastModified must not be null, because its getTime result becomes the SQL timestamp.
        store.update("INSERT INTO content_category (title, ordinal, org_title, org_description, org_root_id,"
                + " org_version_id, org_guid, last_modified) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", title, ordinal,
                orgTitle, orgDescription, orgRootId, orgVersionId, orgGuid, new Timestamp(lastModified.getTime()));
        log.info("Created content category: title=" + title + ", organization=" + orgGuid);
        return new ContentCategory();
    }
}
