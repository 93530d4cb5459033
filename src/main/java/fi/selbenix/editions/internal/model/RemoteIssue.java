/*
 * Plain data holder for one issue from the issues JSON, filled either by Gson through the
 * SerializedName keys or field by field by IssuesJsonStreamParser. The nested Variant carries the
 * download details of one source variant, and getUuid turns the guid string into a UUID.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.IntSize;

import java.util.UUID;

/**
 * Publication issue details as described in Issues.json.
 */
public class RemoteIssue {

    /**
     * Variant that contains the details needed to select the proper source material
     * for the Issue instance to be created.
     */
    public static class Variant {
        /**
         * Sizes are declared as long, so values above 2^31-1 bytes fit.
         */
        public String name;
        /** Bytes. */
        public long archiveSize;
        public String archiveUrl;
        public String iv;
        public String key;
        public String sourceIv;
        public long metadataSize;
        public String metadataUrl;
        public String sourceHash;
        /** Bytes. */
        public long sourceSize;

        /**
         * Copies every field; all are strings or longs, so the copy shares no mutable state with
         * another. A null argument throws NullPointerException.
         */
        public Variant(Variant another) {
            this.name = another.name;
            this.archiveSize = another.archiveSize;
            this.archiveUrl = another.archiveUrl;
            this.iv = another.iv;
            this.key = another.key;
            this.sourceIv = another.sourceIv;
            this.metadataSize = another.metadataSize;
            this.metadataUrl = another.metadataUrl;
            this.sourceHash = another.sourceHash;
            this.sourceSize = another.sourceSize;
        }

        /**
         * Needed because declaring the copy constructor removes Java's implicit no-argument
         * constructor; fields start as null and 0.
         */
        public Variant() {
        }

        @Override
        public String toString() {
            return "Variant{" +
                    "name='" + name + '\'' +
                    ", archiveSize=" + archiveSize +
                    ", archiveUrl='" + archiveUrl + '\'' +
                    ", iv='" + iv + '\'' +
                    ", key='" + key + '\'' +
                    ", sourceIv='" + sourceIv + '\'' +
                    ", metadataSize=" + metadataSize +
                    ", metadataUrl='" + metadataUrl + '\'' +
                    ", sourceHash='" + sourceHash + '\'' +
                    ", sourceSize=" + sourceSize +
                    '}';
        }
    }

    /**
     * IssuesJsonStreamParser never sets id, createdAt, updatedAt, isPublished or variant, so
     * issues it builds leave them at null, false or 0.
     */
    public int id;
    public String guid;
    public String name;
    @SerializedName("created_at")
    public String createdAt;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("product_name")
    public String productName;
    @SerializedName("product_tag")
    public String productTag;
    @SerializedName("organization_tag")
    public String organizationTag;
    @SerializedName("published")
    public boolean isPublished;
    @SerializedName("published_at")
    public String publishedAt;
    @SerializedName("iap_products")
    public IapProducts iapProducts;
    @SerializedName("description")
    public String description;
    /**
     * Not annotated: the stream parser fills these two from the master_cover object, and any issue
     * it accepts has a non-empty URL.
     */
    public String coverImageUrl;
    public IntSize coverImageSize;
    public Variant variant;
    /**
     * Read from the version_state object, and 0 when absent.
     */
    public int metadataVersion;
    public int packageVersion;
    @SerializedName("is_available_free")
    public boolean isAvailableFree;

    /**
     * Throws NullPointerException for a null guid and IllegalArgumentException when guid is not in
     * UUID form.
     */
    public UUID getUuid() {
        return UUID.fromString(guid);
    }

    /**
     * Leaves out organizationTag and isAvailableFree; the parser logs this text when it rejects an
     * issue.
     */
    @Override
    public String toString() {
        return "RemoteIssue{" +
                "id=" + id +
                ", guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", productName='" + productName + '\'' +
                ", productTag='" + productTag + '\'' +
                ", isPublished=" + isPublished +
                ", publishedAt='" + publishedAt + '\'' +
                ", iapProducts=" + iapProducts +
                ", description='" + description + '\'' +
                ", coverImageUrl='" + coverImageUrl + '\'' +
                ", coverImageSize='" + coverImageSize + '\'' +
                ", variant=" + variant +
                ", metadataVersion=" + metadataVersion +
                ", packageVersion=" + packageVersion +
                '}';
    }
}
