/*
 * Describes one tab's configuration, which Gson fills from JSON through the SerializedName keys,
 * and derives values from those raw fields. Several getters fall back between fields:
 * getProductTags prefers the product_tags array over the single product_tag, getIdentifier falls
 * back to the name, and getSpringboardConfig builds a config from springboard_tabs and caches it
 * in _springboardConfig. equals and hashCode compare arrays by content and cover the same sixteen
 * fields, leaving out the _springboardConfig cache.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class TabConfiguration {
    @SerializedName("organization_tag")
    public String organizationTag;
    /**
     * Holds the raw pinning text; getPinning recognises only "left" and "right", and anything
     * else, including null, means none.
     */
    public String pinning;

    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("analytics_data")
    public String analyticsData;
    @SerializedName("editorial_picks")
    public EditorialPicksConfiguration editorialPicksConfiguration;

    /**
     * These are the int codes that getPinning returns; Pinning is a source-only annotation with no
     * members.
     */
    public static final int PINNING_LEFT = 1;
    public static final int PINNING_NONE = 0;
    public static final int PINNING_RIGHT = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Pinning {}

    /**
     * The comparison is case-sensitive, so "Left" yields PINNING_NONE; the literals 1 and 2 equal
     * PINNING_LEFT and PINNING_RIGHT.
     */
    public int getPinning() {
        if ("left".equals(this.pinning)) {
            return 1;
        }
        return "right".equals(this.pinning) ? 2 : 0;
    }

    /**
     * getSpringboardConfig fills this cache lazily; it is not part of equals, hashCode or
     * toString.
     */
    public SpringboardConfig _springboardConfig;
    @SerializedName("url_content")
    public String contentUrl;
    public String identifier;
    public String name;
    @SerializedName("news_feed_config")
    public NewsFeedClientConfiguration newsFeedConfig;
    @SerializedName("product_tag")
    public String productTag;
    @SerializedName("product_tags")
    public String[] productTags;

    @SerializedName("main_product_tags")
    public String[] mainProductTags;
    @SerializedName("secondary_product_tags")
    public String[] secondaryProductTags;

    @SerializedName("publish_date_additional_secondary_product_tags")
    public String[] publishDateAdditionalSecondaryProductTags;
    @SerializedName("publish_date_timezone")
    public String publishDateTimezone;
    @SerializedName("related_push_topic_id")
    public String relatedPushTopicId;
    @SerializedName("springboard_config")
    public SpringboardConfig springboardConfig;
    @SerializedName("springboard_tabs")
    public String[] springboardTabs;

    /**
     * The classes must match exactly, so a subclass instance never equals a TabConfiguration.
     * Arrays are compared element by element, so two separately built but identical tag arrays
     * match.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            if (TabConfiguration.class == obj.getClass()) {
                TabConfiguration tabConfiguration = (TabConfiguration) obj;
                return Arrays.equals(this.mainProductTags, tabConfiguration.mainProductTags) 
                    && Objects.equals(this.identifier, tabConfiguration.identifier)
                    && Objects.equals(this.name, tabConfiguration.name)
                    && Arrays.equals(this.secondaryProductTags, tabConfiguration.secondaryProductTags)
                    && Objects.equals(this.productTag, tabConfiguration.productTag)
                    && Arrays.equals(this.productTags, tabConfiguration.productTags)
                    && Objects.equals(this.organizationTag, tabConfiguration.organizationTag)
                    && Objects.equals(this.newsFeedConfig, tabConfiguration.newsFeedConfig)
                    && Objects.equals(this.contentUrl, tabConfiguration.contentUrl)
                    && Arrays.equals(this.publishDateAdditionalSecondaryProductTags, tabConfiguration.publishDateAdditionalSecondaryProductTags)
                    && Objects.equals(this.publishDateTimezone, tabConfiguration.publishDateTimezone)
                    && Arrays.equals(this.springboardTabs, tabConfiguration.springboardTabs)
                    && Objects.equals(this.springboardConfig, tabConfiguration.springboardConfig)
                    && Objects.equals(this.pinning, tabConfiguration.pinning)
                    && Objects.equals(this.editorialPicksConfiguration, tabConfiguration.editorialPicksConfiguration)
                    && Objects.equals(this.analyticsData, tabConfiguration.analyticsData);
            }
        }
        return false;
    }

    /**
     * Falls back in order: the explicit identifier, then the name lowercased in Locale.ROOT with
     * spaces removed (so "Top News" gives "topnews" whatever the device locale), then a random
     * UUID. The UUID is not stored, so with both fields null each call returns a different value.
     */
    public String getIdentifier() {
        String identifier = this.identifier;
        if (identifier != null) {
            return identifier;
        }
        if (this.name == null) {
            return UUID.randomUUID().toString();
        }
        Locale locale = Locale.ROOT;
        return this.name.toLowerCase(locale).replace(" ", "");
    }

    /**
     * Returns the field array itself, not a copy. A lone productTag is wrapped in a new
     * one-element array, and null means neither field is set.
     */
    public String[] getProductTags() {
        String[] productTags = this.productTags;
        if (productTags != null) {
            return productTags;
        }
        String productTag = this.productTag;
        if (productTag != null) {
            return new String[]{productTag};
        }
        return null;
    }

    /**
     * The first non-null result is cached, so later changes to springboardConfig or
     * springboardTabs are not seen by this method. For example, springboard_tabs ["a","b"] becomes
     * a config whose first argument is a list backed by that array and whose other five arguments
     * are null.
     */
    public SpringboardConfig getSpringboardConfig() {
        SpringboardConfig cachedConfig = this._springboardConfig;
        if (cachedConfig != null) {
            return cachedConfig;
        }
        SpringboardConfig springboardConfig = this.springboardConfig;
        if (springboardConfig != null) {
            this._springboardConfig = springboardConfig;
            return springboardConfig;
        }
        String[] springboardTabs = this.springboardTabs;
        if (springboardTabs != null) {
            SpringboardConfig tabsConfig = new SpringboardConfig(Arrays.asList(springboardTabs), null, null, null, null, null);
            this._springboardConfig = tabsConfig;
            return tabsConfig;
        }
        // A null result is not cached, so the next call checks both fields again.
        return null;
    }

    /**
     * Combines Objects.hash of the eleven non-array fields with Arrays.hashCode of each of the
     * five tag arrays, multiplying by 31 between steps. It covers exactly the fields equals
     * compares, so equal tabs get equal hashes.
     */
    public int hashCode() {
        return 31
            * (31
            * (31
            * (31
            * (31
            * Objects.hash(this.identifier, this.name, this.productTag, this.organizationTag,
                this.newsFeedConfig, this.contentUrl, this.publishDateTimezone,
                this.springboardConfig, this.pinning, this.editorialPicksConfiguration,
                this.analyticsData) + Arrays.hashCode(this.mainProductTags)) + Arrays.hashCode(this.secondaryProductTags)) + Arrays.hashCode(this.productTags)) + Arrays.hashCode(this.publishDateAdditionalSecondaryProductTags)) + Arrays.hashCode(this.springboardTabs);
    }

    /**
     * A news tab has a news feed config and no product tags of any kind; getProductTags() already
     * accounts for both productTags and productTag.
     */
    public boolean isNewsTab() {
        return this.newsFeedConfig != null && getProductTags() == null && this.productTag == null && this.mainProductTags == null && this.secondaryProductTags == null;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Arrays are printed by content and string fields are quoted; relatedPushTopicId and
     * _springboardConfig are not included.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TabConfiguration{mainProductTags=");
        sb.append(Arrays.toString(this.mainProductTags));
        sb.append(", identifier='");
        sb.append(this.identifier).append('\'').append(", name='");
        sb.append(this.name).append('\'').append(", secondaryProductTags=");
        sb.append(Arrays.toString(this.secondaryProductTags));
        sb.append(", productTag='");
        sb.append(this.productTag).append('\'').append(", productTags=");
        sb.append(Arrays.toString(this.productTags));
        sb.append(", organizationTag='");
        sb.append(this.organizationTag).append('\'').append(", newsFeedConfig=");
        sb.append(this.newsFeedConfig);
        sb.append(", contentUrl='");
        sb.append(this.contentUrl).append('\'').append(", publishDateAdditionalSecondaryProductTags=");
        sb.append(Arrays.toString(this.publishDateAdditionalSecondaryProductTags));
        sb.append(", publishDateTimezone='");
        sb.append(this.publishDateTimezone).append('\'').append(", springboardTabs=");
        sb.append(Arrays.toString(this.springboardTabs));
        sb.append(", springboardConfig=");
        sb.append(this.springboardConfig);
        sb.append(", pinning='");
        sb.append(this.pinning).append('\'').append(", editorialPicksConfiguration=");
        sb.append(this.editorialPicksConfiguration);
        sb.append(", analyticsData='");
        sb.append(this.analyticsData);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
}
