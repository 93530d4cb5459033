/*
 * Implements CatalogEntry as a plain value object whose data comes either from explicit
 * constructor arguments or from an Android Parcel. Both constructors end by parsing the publish
 * date string into mPublishDate, so only the string travels through the parcel and the Date is
 * rebuilt on each side. writeToParcel and the Parcel constructor must keep the same field order,
 * because Parcel reads are positional. Most getters return stored fields; download date and
 * organization tag are always null, and the on-disk and presentation-ready checks always return
 * false.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class CatalogEntryTestImpl implements Parcelable, CatalogEntry {

    /**
     * Parcelable requires this static creator so the framework can rebuild instances; it delegates
     * to the Parcel constructor.
     */
    public static final Creator<CatalogEntryTestImpl> CREATOR = new Creator<CatalogEntryTestImpl>() {
        @Override
        public CatalogEntryTestImpl createFromParcel(Parcel in) {
            return new CatalogEntryTestImpl(in);
        }

        @Override
        public CatalogEntryTestImpl[] newArray(int size) {
            return new CatalogEntryTestImpl[size];
        }
    };
    public final Uri uri;
    public final String mGuid;
    public final String encryptionIv;
    public final String processState;
    /**
     * Raw publish date as given; it is the source for mPublishDate and the only date form written
     * to a parcel.
     */
    public final String mPublishDateString;
    public final String mProductTag;
    public final String singleProductIdentifier;
    public final String bundleProductIdentifier;
    /**
     * May be null; writeStringArray writes a null array as length -1, and createStringArray reads
     * that back as null. The array is stored by reference, not copied.
     */
    public final String[] subscriptionProductIdentifiers;
    public final String purchasesDescription;
    public final String mProductName;
    public final String mName;
    public final String mDescription;
    public final String mCoverImageUrl;
    public final IntSize mCoverImageSize;
    public final boolean isAvailableFree;
    /**
     * Derived and never parceled; it is recomputed from mPublishDateString in both constructors.
     */
    public final Date mPublishDate;

    /**
     * Stores each argument as given and parses publishDate once at the end; no argument is
     * checked, so nulls are kept as nulls.
     */
    public CatalogEntryTestImpl(
        Uri uri,
        String guid,
        String encryptionIv,
        String processState,
        String publishDate,
        String productTag,
        String singleProductIdentifier,
        String bundleProductIdentifier,
        String[] subscriptionProductIdentifiers,
        String purchasesDescription,
        String productName,
        String name,
        String description,
        String coverImageUrl,
        IntSize coverImageSize,
        boolean isAvailableFree) {

        this.uri = uri;
        this.mGuid = guid;
        this.encryptionIv = encryptionIv;
        this.processState = processState;
        this.mPublishDateString = publishDate;
        this.mProductTag = productTag;
        this.singleProductIdentifier = singleProductIdentifier;
        this.bundleProductIdentifier = bundleProductIdentifier;
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
        this.purchasesDescription = purchasesDescription;
        this.mProductName = productName;
        this.mName = name;
        this.mDescription = description;
        this.mCoverImageUrl = coverImageUrl;
        this.mCoverImageSize = coverImageSize;
        this.isAvailableFree = isAvailableFree;

        this.mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; adding or reordering a field on
     * only one side shifts every later read onto the wrong value.
     */
    public CatalogEntryTestImpl(Parcel in) {
        // readValue pairs with writeValue, which stores a type tag before the value; it is given
        // the Uri class loader to rebuild the object.
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        mGuid = in.readString();
        encryptionIv = in.readString();
        processState = in.readString();
        mPublishDateString = in.readString();
        mProductTag = in.readString();
        singleProductIdentifier = in.readString();
        bundleProductIdentifier = in.readString();
        subscriptionProductIdentifiers = in.createStringArray();
        purchasesDescription = in.readString();
        mProductName = in.readString();
        mName = in.readString();
        mDescription = in.readString();
        mCoverImageUrl = in.readString();
        mCoverImageSize = (IntSize) in.readValue(IntSize.class.getClassLoader());
        // The boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads back
        // as true.
        isAvailableFree = in.readByte() != 0;

        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(uri);
        dest.writeString(mGuid);
        dest.writeString(encryptionIv);
        dest.writeString(processState);
        dest.writeString(mPublishDateString);
        dest.writeString(mProductTag);
        dest.writeString(singleProductIdentifier);
        dest.writeString(bundleProductIdentifier);
        dest.writeStringArray(subscriptionProductIdentifiers);
        dest.writeString(purchasesDescription);
        dest.writeString(mProductName);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mCoverImageUrl);
        dest.writeValue(mCoverImageSize);
        dest.writeByte((byte) (isAvailableFree ? 1 : 0));
    }

    @Override
    public String getBundleProductIdentifier() {
        return bundleProductIdentifier;
    }

    @Override
    public boolean getContainsIapProducts() {
        // True if any of the three product identifier fields is non-null; an empty subscription
        // array still counts, so null single and bundle identifiers with subscriptions {} give
        // true.
        return singleProductIdentifier != null || bundleProductIdentifier != null || subscriptionProductIdentifiers != null;
    }

    @Override
    public IntSize getCoverImageSize() {
        return mCoverImageSize;
    }

    @Override
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public Date getDownloadDate() {
        return null;
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getOrganizationTag() {
        return null;
    }

    @Override
    public String getProductName() {
        return mProductName;
    }

    @Override
    public String getProductTag() {
        return mProductTag;
    }

    @Override
    public Date getPublishDate() {
        return mPublishDate;
    }

    @Override
    public String getPublishDateString() {
        return mPublishDateString;
    }

    @Override
    public String getPurchasesDescription() {
        return purchasesDescription;
    }

    @Override
    public String getSingleProductIdentifier() {
        return singleProductIdentifier;
    }

    @Override
    public String[] getSubscriptionProductIdentifiers() {
        return subscriptionProductIdentifiers;
    }

    @Override
    public UUID getUuid() {
        // Parses mGuid on every call; UUID.fromString throws IllegalArgumentException when the
        // string is not in hyphenated UUID form.
        return UUID.fromString(mGuid);
    }

    @Override
    public boolean isAvailableFree() {
        return isAvailableFree;
    }

    @Override
    public boolean isOnDisk() {
        return false;
    }

    @Override
    public boolean isReadyToBePreparedForPresentation() {
        return false;
    }

    @Override
    public String toString() {
        // Builds a debug description of the stored fields, printing the array through
        // Arrays.toString so its elements appear rather than an identity hash.
        return "CatalogEntryTestImpl{" +
            "uri=" +
            uri +
            ", guid='" +
            mGuid +
            '\'' +
            ", encryptionIv='" +
            encryptionIv +
            '\'' +
            ", processState='" +
            processState +
            '\'' +
            ", publishDate='" +
            mPublishDateString +
            '\'' +
            ", productTag='" +
            mProductTag +
            '\'' +
            ", singleProductIdentifier='" +
            singleProductIdentifier +
            '\'' +
            ", bundleProductIdentifier='" +
            bundleProductIdentifier +
            '\'' +
            ", subscriptionProductIdentifiers=" +
            Arrays.toString(subscriptionProductIdentifiers) +
            ", purchasesDescription='" +
            purchasesDescription +
            '\'' +
            ", productName='" +
            mProductName +
            '\'' +
            ", name='" +
            mName +
            '\'' +
            ", description='" +
            mDescription +
            '\'' +
            ", coverImageUrl='" +
            mCoverImageUrl +
            '\'' +
            ", coverImageSize=" +
            mCoverImageSize +
            '}';
    }
}
