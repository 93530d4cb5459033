package fi.selbenix.editions.internal.catalog;

import fi.selbenix.common.IntSize;

import java.util.Date;
import java.util.UUID;

/**
 * Read-only view of one edition in the catalog, covering metadata, purchase identifiers and local
 * download state.
 */
public interface CatalogEntry {

    String getGuid();

    UUID getUuid();

    String getName();

    String getDescription();

    String getProductName();

    String getProductTag();

    String getOrganizationTag();

    String getBundleProductIdentifier();

    String getSingleProductIdentifier();

    String getPublishDateString();

    Date getPublishDate();

    Date getDownloadDate();

    String getCoverImageUrl();

    IntSize getCoverImageSize();

    String getPurchasesDescription();

    String[] getSubscriptionProductIdentifiers();

    boolean getContainsIapProducts();

    boolean isAvailableFree();

    boolean isOnDisk();

    boolean isReadyToBePreparedForPresentation();

}
