/*
 * Streams an issues JSON document through Gson's JsonReader and builds one RemoteIssue per array
 * element, without building a tree of the whole file. parse hands the reader to parseRemoteIssues,
 * which finds the issues array. parseIssues resets per-issue state and calls parseIssue for each
 * element, which fills the issue through the cover, IAP and version-state helpers. Issues with a
 * usable cover go to the subclass's onRemoteIssue and are counted as parsed; the rest are counted
 * as failed and logged.
 */
package fi.selbenix.editions.internal.io;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.model.IapProducts;
import fi.selbenix.editions.internal.model.RemoteIssue;
import fi.selbenix.editions.internal.util.ParseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Abstract class for parsing Issues JSON. It provides convenience methods for parsing remote
 * Issues, including IAP purchase options.
 */
public abstract class IssuesJsonStreamParser {

    /**
     * Fallback passed to ParseUtils.optString for published_at; it is the Unix epoch written as an
     * ISO 8601 timestamp.
     */
    public static final String NO_PUBLISHED_AT = "1970-01-01T00:00:00+00:00";

    /**
     * Callback supplied by the subclass; parseIssues calls reset before each issue so per-issue
     * selection state starts fresh.
     */
    public interface VariantSelector {
        public boolean shouldParseVariant(String variantName);

        public void onVariant(RemoteIssue issue, RemoteIssue.Variant variant);

        public void reset();
    }

    /**
     * Running totals of accepted and rejected issues; nothing here resets them, so they accumulate
     * over repeated parse calls on one instance.
     */
    public int mNumIssuesParsed;
    public int mNumIssuesFailed;
    public VariantSelector mVariantSelector;
    /**
     * Set to true before each issue; parseIssue accepts an issue only while it is still true and a
     * cover was parsed.
     */
    public boolean mIssueParseOK;

    public IssuesJsonStreamParser(VariantSelector variantHandler) {
        if (variantHandler == null) {
            throw new IllegalArgumentException("variantHandler cannot be null");
        }
        mVariantSelector = variantHandler;
    }

    /**
     * Reads a master_cover object and stores its URL and size on the issue. Unknown keys are
     * skipped and an absent width or height stays 0, so {"url":"u","width":300} gives a size of
     * 300x0. Returns false, leaving the issue untouched, when url is absent or empty.
     */
    private boolean parseCover(JsonReader reader, RemoteIssue remoteIssue) throws IOException {
        String url = null;
        int width = 0;
        int height = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("url".equals(name)) {
                url = reader.nextString();
            } else if ("width".equals(name)) {
                width = reader.nextInt();
            } else if ("height".equals(name)) {
                height = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (url == null || url.isEmpty()) {
            Log.error("URL is missing. issue: " + remoteIssue);
            return false;
        }

        remoteIssue.coverImageUrl = url;
        remoteIssue.coverImageSize = new IntSize(width, height);

        return true;
    }

    /**
     * Builds a fresh IapProducts from the iap_products object and replaces the issue's previous
     * value even when the object is empty.
     */
    private void parseIapProducts(JsonReader reader, RemoteIssue remoteIssue) throws IOException {
        IapProducts iapProducts = new IapProducts();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("single_product_id".equals(name)) {
                // Product identifiers are lowercased with Locale.US so the result does not depend
                // on the device locale; descriptions keep their case.
                iapProducts.singleProductIdentifier = reader.nextString().toLowerCase(Locale.US);
            } else if ("bundle_product".equals(name)) {
                iapProducts.bundleProduct = reader.nextString().toLowerCase(Locale.US);
            } else if ("play_purchases_description".equals(name)) {
                // Assigned unconditionally, so a play_ value wins over the generic
                // purchases_description whichever comes first in the object; the generic branches
                // below only fill gaps.
                iapProducts.purchasesDescription = reader.nextString();
            } else if ("play_subscription_products".equals(name)) {
                iapProducts.subscriptionProducts = parseIapSubscriptionProducts(reader);
            } else if ("purchases_description".equals(name)) {
                if (iapProducts.purchasesDescription == null) {  // Don't override play_ version.
                    iapProducts.purchasesDescription = reader.nextString();
                } else {
                    reader.skipValue();
                }
            } else if ("subscription_products".equals(name)) {
                if (iapProducts.subscriptionProducts == null) { // Don't override play_ version.
                    iapProducts.subscriptionProducts = parseIapSubscriptionProducts(reader);
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        remoteIssue.iapProducts = iapProducts;
    }

    /**
     * Reads an array of subscription objects, lowercasing identifiers and collecting product_tags
     * into a String array, then returns them sorted by months. An empty JSON array gives an empty
     * array, not null, and keys absent from an object leave its fields null, false or 0.
     */
    public static IapProducts.SubscriptionProduct[] parseIapSubscriptionProducts(JsonReader reader) throws IOException {
        List<IapProducts.SubscriptionProduct> subscriptionProducts = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            IapProducts.SubscriptionProduct subscriptionProduct = new IapProducts.SubscriptionProduct();

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if ("kind".equals(name)) {
                    subscriptionProduct.kind = reader.nextString();
                } else if ("identifier".equals(name)) {
                    subscriptionProduct.identifier = reader.nextString().toLowerCase(Locale.US);
                } else if ("autorenewing".equals(name)) {
                    subscriptionProduct.autorenewing = reader.nextBoolean();
                } else if ("months".equals(name)) {
                    subscriptionProduct.months = reader.nextInt();
                } else if ("product_tags".equals(name)) {
                    reader.beginArray();
                    List<String> productTags = new ArrayList<>();
                    while (reader.hasNext()) {
                        productTags.add(reader.nextString());
                    }
                    reader.endArray();
                    subscriptionProduct.productTags = productTags.toArray(new String[productTags.size()]);
                } else {
                    reader.skipValue();
                }
            }
            subscriptionProducts.add(subscriptionProduct);
            reader.endObject();
        }
        reader.endArray();

        sortSubscriptionProducts(subscriptionProducts);

        return subscriptionProducts.toArray(new IapProducts.SubscriptionProduct[subscriptionProducts.size()]);
    }

    /**
     * Reads one issue object field by field into a new RemoteIssue; unknown keys are skipped so
     * extra fields are ignored.
     */
    private void parseIssue(JsonReader reader) throws IOException {
        RemoteIssue remoteIssue = new RemoteIssue();
        boolean hasCover = false;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("guid".equals(name)) {
                remoteIssue.guid = reader.nextString();
            } else if ("name".equals(name)) {
                remoteIssue.name = reader.nextString();
            } else if ("product_name".equals(name)) {
                remoteIssue.productName = reader.nextString();
            } else if ("product_tag".equals(name)) {
                remoteIssue.productTag = reader.nextString();
            } else if ("organization_tag".equals(name)) {
                remoteIssue.organizationTag = reader.nextString();
            } else if ("published_at".equals(name)) {
                remoteIssue.publishedAt = ParseUtils.optString(reader, NO_PUBLISHED_AT);
            } else if ("iap_products".equals(name)) {
                parseIapProducts(reader, remoteIssue);
            } else if ("master_cover".equals(name)) {
                // Only the last master_cover decides hasCover; an issue with no master_cover key
                // keeps it false and is rejected below.
                hasCover = parseCover(reader, remoteIssue);
            } else if ("version_state".equals(name)) {
                parseVersionState(reader, remoteIssue);
            } else if ("description".equals(name)) {
                // Only a string value is stored; null or any other token is skipped, leaving
                // description null.
                if (reader.peek() == JsonToken.STRING) {
                    remoteIssue.description = reader.nextString();
                } else {
                    reader.skipValue();
                }
            } else if ("is_available_free".equals(name)) {
                remoteIssue.isAvailableFree = reader.nextBoolean();
            } else {
                reader.skipValue();
            }
        }

        // onRemoteIssue runs before endObject, while the reader still sits inside this issue
        // object; a subclass that consumed the closing token from the reader would make the
        // endObject below fail.
        if (mIssueParseOK && hasCover) {
            mNumIssuesParsed++;
            onRemoteIssue(reader, remoteIssue);
        } else {
            mNumIssuesFailed++;
            Log.warn("issue is missing required data and is skipped, issue: " + remoteIssue +
                ", parsed: " + mNumIssuesParsed + ", failed: " + mNumIssuesFailed);
        }

        reader.endObject();
    }

    /**
     * Each array element is one issue; the per-issue flag and the selector are reset first so
     * nothing from the previous issue carries over.
     */
    private void parseIssues(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            mIssueParseOK = true;
            mVariantSelector.reset();
            parseIssue(reader);
        }
        reader.endArray();
    }

    /**
     * Accepts two root shapes: an object whose issues key holds the array, or the bare array
     * itself. In the object form other keys are skipped and a missing issues key yields no
     * callbacks at all; any other root token throws JsonSyntaxException.
     */
    private void parseRemoteIssues(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();

        if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("issues".equals(name)) {
                    parseIssues(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } else if (token == JsonToken.BEGIN_ARRAY) {
            parseIssues(reader);
        } else {
            throw new JsonSyntaxException("expected begin object or begin array but was: " + token);
        }
    }

    /**
     * Reads metadata_version and package_version as ints; a missing key leaves the field at 0.
     */
    private void parseVersionState(JsonReader reader, RemoteIssue remoteIssue) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("metadata_version".equals(name)) {
                remoteIssue.metadataVersion = reader.nextInt();
            } else if ("package_version".equals(name)) {
                remoteIssue.packageVersion = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Sorts in place by months ascending; Collections.sort is stable, so months 12, 1, 12, 6
     * become 1, 6, 12, 12 with the two 12s kept in their original order.
     */
    public static void sortSubscriptionProducts(List<IapProducts.SubscriptionProduct> subscriptionProducts) {
        Collections.sort(subscriptionProducts, (first, second) -> {
            return Integer.compare(first.months, second.months);
        });
    }

    /**
     * Parses Issues data from the provided reader.
     * @param reader Reader where to read from
     * @throws IOException If reading or parsing fails
     */
    public void parse(Reader reader) throws IOException {
        // The JsonReader is not closed here, so closing the underlying reader stays with the
        // caller.
        parseRemoteIssues(new JsonReader(reader));
    }

    /**
     * InputStreamReader without a charset decodes with the platform default charset.
     */
    public void parse(InputStream inputStream) throws IOException {
        parse(new InputStreamReader(inputStream));
    }

    /**
     * This abstract method is called for each successfully parsed {@link RemoteIssue}.
     * @param reader {@link JsonReader} instance
     * @param remoteIssue {@link RemoteIssue} instance
     */
    public abstract void onRemoteIssue(JsonReader reader, RemoteIssue remoteIssue);
}
