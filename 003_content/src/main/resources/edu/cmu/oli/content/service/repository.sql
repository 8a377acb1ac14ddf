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
