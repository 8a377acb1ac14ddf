package edu.cmu.oli.content.interfaces;

import edu.cmu.oli.content.model.Organization;
import edu.cmu.oli.content.model.manifest.OrganizationManifest;

import java.util.List;

import javax.ejb.EJBLocalObject;

/**
 * The local session interface that synchronizes organizations.
 */
public interface _SyncOrganizationLocal extends EJBLocalObject {

    /**
     * Stores the organization of a manifest, with its items, in place of the stored organization
     * of the same id and version, if any.
     */
    Organization syncOrganization(OrganizationManifest orgManifest);

    /**
     * Removes the items with the specified guids from their stored organizations.
     */
    void removeItems(List<String> itemGuids);

}
