-- The content repository (run on every connection). Packages and organizations are stored
-- whole, serialized, beside the columns they are looked up by; the expiration column, not the
-- stored object, holds their expiration date.
CREATE TABLE IF NOT EXISTS content_package (
    guid VARCHAR(32) PRIMARY KEY,
    id VARCHAR(255) NOT NULL,
    version VARCHAR(64) NOT NULL,
    date_created TIMESTAMP NOT NULL,
    expiration TIMESTAMP,
    data BLOB NOT NULL,
    UNIQUE (id, version)
);

CREATE TABLE IF NOT EXISTS content_resource (
    guid VARCHAR(32) PRIMARY KEY,
    id VARCHAR(255) NOT NULL,
    package_guid VARCHAR(32) NOT NULL REFERENCES content_package (guid) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS content_organization (
    guid VARCHAR(32) PRIMARY KEY,
    id VARCHAR(255) NOT NULL,
    version VARCHAR(64) NOT NULL,
    date_created TIMESTAMP NOT NULL,
    expiration TIMESTAMP,
    data BLOB NOT NULL,
    UNIQUE (id, version)
);

-- The packages an organization's items take their resources from.
CREATE TABLE IF NOT EXISTS organization_package (
    organization_guid VARCHAR(32) NOT NULL REFERENCES content_organization (guid) ON DELETE CASCADE,
    package_guid VARCHAR(32) NOT NULL REFERENCES content_package (guid),
    PRIMARY KEY (organization_guid, package_guid)
);

-- The items of the stored organizations, whose nodes are stored with the organization, by guid.
CREATE TABLE IF NOT EXISTS content_item (
    guid VARCHAR(32) PRIMARY KEY,
    organization_guid VARCHAR(32) NOT NULL REFERENCES content_organization (guid) ON DELETE CASCADE,
    resource_guid VARCHAR(32)
);

-- The resources outside any package, stored whole, serialized; their files are kept in the folder,
-- named by the resource guid, of the web-content folder.
CREATE TABLE IF NOT EXISTS content_standalone_resource (
    guid VARCHAR(32) PRIMARY KEY,
    id VARCHAR(255) NOT NULL UNIQUE,
    data BLOB NOT NULL
);

-- The content categories, each with the organization it is made for (all organization columns
-- may be null).
CREATE TABLE IF NOT EXISTS content_category (
    id IDENTITY PRIMARY KEY,
    title VARCHAR(255) NOT NULL,
    ordinal INT NOT NULL,
    org_title VARCHAR(255),
    org_description VARCHAR(4000),
    org_root_id VARCHAR(255),
    org_version_id VARCHAR(64),
    org_guid VARCHAR(32),
    last_modified TIMESTAMP NOT NULL
);
