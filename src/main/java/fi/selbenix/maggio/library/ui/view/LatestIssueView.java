/*
 * Displays one catalog entry as a cover image, a title, a description, an optional no-access label
 * and a stack of action buttons, and places every child by hand in one of two arrangements.
 * onMeasure picks WIDE or PORTRAIT_COMPACT from the width it is given, computes the cover sizes
 * and the total height, and onLayout then positions the children from those sizes and starts cover
 * loading. The interactor pushes button view models back through onViewModelUpdate, which rebuilds
 * the buttons and requests a new layout. Until setIssue supplies an entry, onMeasure just takes
 * the parent's sizes and no cover is loaded.
 */
package fi.selbenix.maggio.library.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.UIUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class LatestIssueView extends FrameLayout implements LatestIssueViewInteractor.LatestIssueViewInteractorViewModelListener {
    /**
     * Dp values are converted to pixels with Helpers.convertDpToPixels at each use, and SP values
     * go to setTextSize as COMPLEX_UNIT_SP.
     */
    public final int BUTTONS_VERTICAL_SPACING_DP = 8;
    public final int BUTTON_HEIGHT_DP = 48;
    public final int MAX_BUTTON_WIDTH_DP = 320;
    public final int BUTTON_PADDING_DP = 21;
    public final int BUTTON_MARGIN_DP = 14;

    /**
     * Used only by the PORTRAIT_COMPACT measure and layout paths.
     */
    public final int PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP = 8;
    public final int PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP = 46;
    public final int PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP = 19;
    public final int PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP = 15;
    public final int PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP = 115;
    public final int PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP = 17;

    /**
     * Used only by the WIDE layout path.
     */
    public final int WIDE_TITLE_TEXT_SIZE_SP = 24;
    public final int WIDE_DESCRIPTION_TEXT_SIZE_SP = 18;
    public final int WIDE_DESCRIPTION_VERTICAL_PADDING_DP = 8;
    public final int WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP = 17;

    /**
     * The constructor registers this view as the interactor's listener, so button and label
     * changes arrive through onViewModelUpdate.
     */
    public final LatestIssueViewInteractor mInteractor;

    @NonNull public final ColorConfiguration mColorConfiguration;

    public Context mContext;
    public UserProfile mUserProfile;
    /**
     * Children created by createButtons; list order is the top-to-bottom order in both layouts.
     */
    public List<Button> mButtons;

    public TextView mTitle;
    public TextView mIssueDescription;
    public TextView mNoIssueAccessLabel;
    public View mIssueView;

    /**
     * mPortraitCoverSize and mLandscapeCoverSize are filled by onMeasure, and mCoverSize and
     * mMaxCoverSize may then be pointed at those same objects, so they are shared references
     * rather than copies.
     */
    public IntSize mPortraitCoverSize;
    public IntSize mLandscapeCoverSize;
    public IntSize mCoverSize;
    public IntSize mMaxCoverSize;
    /**
     * True subtracts the margin on both sides of the compact content width; false subtracts it
     * once.
     */
    public boolean mUseInternalPaddingInPortraitMode = true;

    public CatalogEntry mIssue;
    /**
     * Compared by identity with mIssue in onLayout so the cover is reloaded only when bounds
     * change or a different entry object is set.
     */
    public CatalogEntry mLastLayoutIssue;

    public static final int WIDE = 0;
    public static final int PORTRAIT_COMPACT = 1;

    @IntDef({WIDE, PORTRAIT_COMPACT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface LayoutType {}

    /**
     * Set by onMeasure only while an issue is present; before that it keeps 0, which is WIDE.
     */
    @LayoutType
    public int mLayoutType;

    public LatestIssueView(final Context context, final LatestIssueViewInteractor interactor) {
        this(context, interactor, null);
    }

    public LatestIssueView(final Context context, final LatestIssueViewInteractor interactor, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInteractor = interactor;
        mInteractor.setViewModelListener(this);

        mUserProfile = UserProfile.newInstance(context);
        mColorConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();

        // Inflated without attaching so that setupSubviews adds it in a fixed child order.
        mIssueView = LayoutInflater.from(mContext).inflate(R.layout.m_issue_view, this, false);
        mTitle = new TextView(mContext);
        mIssueDescription = new TextView(mContext);


        mNoIssueAccessLabel = new TextView(mContext);
        // Text comes from onViewModelUpdate; while it is empty both layouts skip the label and
        // onMeasure reserves no height for it.
        mNoIssueAccessLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mNoIssueAccessLabel.setLayoutParams(layoutParams);

        mButtons = new ArrayList<>();

        setBackgroundColor(mColorConfiguration.getLatestIssueBackground());
        // Runs last because it adds the children created above and wires the cover click.
        setupSubviews();
    }

    /**
     * After the first global layout, divides the view's height by its line height to cap visible
     * lines, e.g. 115 px over 23 px lines gives 5; the integer division drops a partial line so
     * the END ellipsis lands on the last full line. The listener removes itself, so later size
     * changes do not update maxLines, and a height of 0 at that moment gives 0 lines.
     */
    private void addObserverForSettingMaxLines(final TextView textView) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int lines = textView.getHeight() / textView.getLineHeight();
                        textView.setMaxLines(lines);
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Reads mIssue directly, so it needs a non-null entry; setIssue calls it right after storing
     * one.
     */
    private void setIssueData() {
        mTitle.setText(mIssue.getName());
        mIssueDescription.setText(mIssue.getDescription());
    }

    private void setupSubviews() {
        // A tap anywhere on the cover view runs the interactor's default action.
        mIssueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInteractor.defaultActionClick();
            }
        });

        mTitle.setGravity(Gravity.CENTER);

        mIssueDescription.setEllipsize(TextUtils.TruncateAt.END);
        addObserverForSettingMaxLines(mIssueDescription);

        addView(mIssueView);
        addView(mTitle);
        addView(mIssueDescription);
        addView(mNoIssueAccessLabel);

        // Zero sizes let onLayout run before onMeasure has an issue to size the cover from.
        mPortraitCoverSize = new IntSize(0, 0);
        mLandscapeCoverSize = new IntSize(0, 0);
        mMaxCoverSize = new IntSize(0, 0);
        mCoverSize = new IntSize(0, 0);
    }

    //region content view container layout

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        IntSize displaySize = ImageLoading.displaySize(getContext());
        boolean displayIsPortrait = displaySize.width < displaySize.height;

        // Uses the layout type chosen in the most recent onMeasure.
        if (mLayoutType == PORTRAIT_COMPACT) {
            onLayoutPortraitCompact(changed, l, t, r, b);
        } else {
            onLayoutWide(changed, l, t, r, b, displayIsPortrait);
        }

        // mLastLayoutIssue is updated only after a load starts, so an entry missing its cover size
        // or URL logs the warning again on every later layout pass.
        if (mIssue != null && (changed || mLastLayoutIssue != mIssue)) {
            // Cover loading waits until setIssue has provided an issue.
            IntSize imageSize = mIssue.getCoverImageSize();
            String imageUrl = mIssue.getCoverImageUrl();
            if (imageSize != null && imageUrl != null) {
                ImageView imageView = (ImageView)mIssueView.findViewById(R.id.m_image);
                // mMaxCoverSize is whichever candidate onMeasure found wider, and it is handed to
                // loadCoverImages alongside the size currently shown.
                IntSize maxSize = ImageLoading.maximumSizeForCoverThumbnail(getContext(), imageSize);
                ImageLoading.loadCoverImages(mCoverSize, mMaxCoverSize, maxSize, imageUrl, imageView);

                mLastLayoutIssue = mIssue;
            } else {
                Log.warn("Required cover image properties missing.");
            }
        }
    }

    /**
     * Stacks cover, title, description, label and buttons top to bottom, each centred or inset
     * horizontally; the description height comes from the measure pass in onMeasure.
     */
    private void onLayoutPortraitCompact(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int margin = (int)getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
        int verticalOffset = margin;
        int issueStartX;
        int contentViewWidth;

        if (mUseInternalPaddingInPortraitMode) {
            contentViewWidth = w - margin * 2;
        } else {
            contentViewWidth = w - margin;
        }

        // With w 1080, margin 48 and internal padding, the content width is 984; a 600 px cover is
        // centred at (1080 - 600) / 2 = 240, while a cover as wide as the content or wider starts
        // at the margin.
        if (mCoverSize.width < contentViewWidth) {
            issueStartX = (int) ((w - mCoverSize.width) / 2.0f);
        } else {
            issueStartX = margin;
        }
        mIssueView.layout(issueStartX, margin, issueStartX + mCoverSize.width, margin + mCoverSize.height);
        verticalOffset += mCoverSize.height;

        // The title gets a fixed 46dp band across the full width and is centred in it by the
        // gravity set in setupSubviews.
        int titleHeight = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP);
        mTitle.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
        mTitle.layout(0, verticalOffset, w, verticalOffset + titleHeight);
        verticalOffset += titleHeight;

        // The description was measured in onMeasure only when text was present; a height of 0
        // skips both it and its bottom spacing.
        if (mIssueDescription.getMeasuredHeight() > 0) {
            mIssueDescription.layout(margin, verticalOffset, margin + contentViewWidth, verticalOffset + mIssueDescription.getMeasuredHeight());
            verticalOffset += mIssueDescription.getMeasuredHeight() + (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
        }

        // Extra gap above the label and buttons; onMeasure reserves the same 8dp as
        // buttonsTopMargin.
        verticalOffset += (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);
        int buttonWidth = getButtonWidth(w);
        int buttonInnerMargin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);
        // Buttons and the label are centred in the full view width, matching the button width
        // onMeasure used.
        int buttonX = Math.round((w - buttonWidth) / 2.0f);

        if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
            int labelHeight = getNoAccessToIssueHeight(buttonWidth, buttonInnerMargin);
            layoutNoIssueAccessLabel(buttonWidth, labelHeight, buttonX, verticalOffset);
            verticalOffset += labelHeight;
        }

        int verticalSpacing = (int)Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
        for (Button button: mButtons) {
            // Height is the button text wrapped to the button width plus inner margins, the same
            // value onMeasure added up.
            int buttonHeight = getButtonHeight(buttonWidth, buttonInnerMargin, button);

            button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            button.layout(buttonX, verticalOffset, buttonX + buttonWidth, verticalOffset + button.getMeasuredHeight());

            verticalOffset += button.getHeight() + verticalSpacing;
        }
    }

    /**
     * Puts the cover at the top-left margin and a content column to its right: title at the top,
     * buttons anchored to the bottom edge, the label above them and the description filling the
     * space between.
     */
    private void onLayoutWide(boolean changed, int l, int t, int r, int b, boolean displayIsPortrait) {
        int w = r - l;
        int h = b - t;
        int horizontalOffset;
        int verticalOffset;

        int margin = (int)getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
        horizontalOffset = margin;
        verticalOffset = margin;

        mIssueView.layout(horizontalOffset, verticalOffset, horizontalOffset + mCoverSize.width, verticalOffset + mCoverSize.height);
        horizontalOffset += mCoverSize.width;
        int buttonsHeight = 0;

        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_TITLE_TEXT_SIZE_SP);
        int contentMargin;
        int contentViewWidth;

        contentMargin = horizontalOffset;
        // The column spans everything right of the cover with no right margin, e.g. w 2000, margin
        // 48 and cover 700 give contentMargin 748 and width 1252.
        contentViewWidth = w - contentMargin;
        mTitle.measure(MeasureSpec.makeMeasureSpec(contentViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mTitle.layout(contentMargin, verticalOffset, contentMargin + contentViewWidth, verticalOffset + mTitle.getMeasuredHeight());
        int buttonWidth = getButtonWidth(contentViewWidth);
        int buttonInnerMargin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);
        // Buttons and label are centred within the content column rather than the whole view.
        int buttonX = contentMargin + Math.round((contentViewWidth - buttonWidth) / 2.0f);

        // Buttons are stacked at the bottom; the label sits directly above them
        int buttonsTop = h;
        // Without buttons buttonsTop stays at h, so a label is placed flush with the bottom edge
        // without the margin.
        if (!mButtons.isEmpty()) {
            int verticalSpacing = (int)Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
            List<Integer> buttonHeights = new ArrayList<>();

            for (Button button: mButtons) {
                int buttonHeight = getButtonHeight(buttonWidth, buttonInnerMargin, button);
                buttonHeights.add(buttonHeight);
                buttonsHeight += buttonHeight + verticalSpacing;
            }
            // Drops the trailing spacing, e.g. two 150 px buttons with 21 px spacing give 321 px;
            // with h 900 and margin 48 the stack starts at 900 - 48 - 321 = 531.
            buttonsHeight -= verticalSpacing;
            buttonsTop = h - margin - buttonsHeight;
            verticalOffset = buttonsTop;

            for (Button button: mButtons) {
                // Looks up the height computed in the first loop by position, relying on each
                // button being a distinct object in the list.
                int buttonHeight = buttonHeights.get(mButtons.indexOf(button));
                button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
                button.layout(buttonX, verticalOffset, buttonX + buttonWidth, verticalOffset + button.getMeasuredHeight());

                verticalOffset += buttonHeight + verticalSpacing;
            }
        }

        if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
            int labelHeight = getNoAccessToIssueHeight(buttonWidth, buttonInnerMargin);

            // Counting the label in buttonsHeight keeps the description clear of it as well as of
            // the buttons.
            buttonsHeight += labelHeight;
            int labelTop = buttonsTop - labelHeight;
            layoutNoIssueAccessLabel(buttonWidth, labelHeight, buttonX, labelTop);
        }

        // Read from the entry rather than the TextView; with no entry or empty text the
        // description is not measured or placed here.
        String description = mIssue != null ? mIssue.getDescription() : null;

        if (!TextUtils.isEmpty(description)) {
            int verticalPadding = (int)Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_VERTICAL_PADDING_DP);
            int horizontalPadding = (int)Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP);
            // Height left between the title and the bottom block, e.g. h 900, margin 48, padding
            // 21, title 64 and buttonsHeight 321 give 900 - 96 - 21 - 64 - 321 = 398 px; AT_MOST
            // lets shorter text take less.
            int descriptionMaxHeight = h - margin * 2 - verticalPadding - mTitle.getMeasuredHeight() - buttonsHeight;
            int descriptionViewWidth = contentViewWidth - horizontalPadding * 2;

            int descriptionX = contentMargin + horizontalPadding;
            int descriptionY = margin + mTitle.getMeasuredHeight() + verticalPadding;

            mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_DESCRIPTION_TEXT_SIZE_SP);
            mIssueDescription.measure(MeasureSpec.makeMeasureSpec(descriptionViewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(descriptionMaxHeight, MeasureSpec.AT_MOST));
            mIssueDescription.layout(descriptionX, descriptionY, descriptionX + descriptionViewWidth, descriptionY + mIssueDescription.getMeasuredHeight());
        }
    }

    /**
     * Wraps the button text to maxWidth minus the inner margin on each side and adds the margin
     * above and below, e.g. maxWidth 840 and innerMargin 40 wrap at 760 px, and two lines
     * totalling 100 px give 180.
     */
    public static int getButtonHeight(final int maxWidth, final int innerMargin, final Button button) {
        int result;
        String text = button.getText().toString();
        result = UIUtils.getTextHeight(text, maxWidth - innerMargin * 2, button.getTextSize(),
                button.getTypeface()) + innerMargin * 2;
        return result;
    }

    /**
     * The dp margin in pixels plus the button stroke width, e.g. 14dp at density 3 gives 42 px
     * plus the stroke dimension.
     */
    public static int buttonInnerMargin(final Context context, int defaultMargin) {
        return (int)Helpers.convertDpToPixels(context, defaultMargin) + (int)context.getResources().getDimension(R.dimen.m_button_stroke_width);
    }

    /**
     * Smaller of the view width less 21dp per side and 320dp, truncated to int, e.g. at density 3
     * a 1080 px view gives min(954, 960) = 954.
     */
    private int getButtonWidth(final int viewWidth) {
        int maxWidth = (int)Helpers.convertDpToPixels(mContext, MAX_BUTTON_WIDTH_DP);
        return (int)Math.min(viewWidth - 2 * Helpers.convertDpToPixels(mContext, BUTTON_PADDING_DP), maxWidth);
    }

    /**
     * Measures exactly to the given box before laying out, so the label's measured height equals
     * labelHeight.
     */
    private void layoutNoIssueAccessLabel(final int labelWidth, final int labelHeight, final int labelX, final int labelY) {
        mNoIssueAccessLabel.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));
        mNoIssueAccessLabel.layout(labelX, labelY, labelX + labelWidth, labelY + mNoIssueAccessLabel.getMeasuredHeight());
    }

    /**
     * Same wrap-and-pad formula as getButtonHeight, using the button inner margin so the label
     * matches the button column.
     */
    private int getNoAccessToIssueHeight(final int labelWidth, final int labelInnerMargin) {
        String text = mNoIssueAccessLabel.getText().toString();
        return UIUtils.getTextHeight(text, labelWidth - labelInnerMargin * 2, mNoIssueAccessLabel.getTextSize(), mNoIssueAccessLabel.getTypeface()) + labelInnerMargin * 2;
    }

    //endregion

    //region content view container measure

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is always taken from the spec as given; only the height is computed, and only
        // while an issue is set.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredWidth = width;
        int measuredHeight = height;

        if (mIssue != null) {
            IntSize displaySize = ImageLoading.displaySize(getContext());
            int landscapeWidth = Math.min(displaySize.width, displaySize.height);
            int landscapeHeight = Math.max(displaySize.width, displaySize.height);
            int margin = (int) getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
            IntSize imageSize = mIssue.getCoverImageSize();

            // Two candidate bounds from the display's short and long sides, e.g. 1080x2160 with
            // margin 48 give 888x1776 and 1968x600.
            int maxCoverWidth = landscapeWidth - margin * 4;
            int maxCoverHeight = landscapeHeight - margin * 8;

            int maxBoxWidth = landscapeHeight - margin * 4;
            int maxBoxHeight = landscapeWidth - margin * 10;

            // Decided from the width this view is offered, not from the display size.
            mLayoutType = calculateLayoutType(width, height);
            if (mLayoutType == WIDE) {
                // The int compound assignment truncates, e.g. 888 * 0.6 = 532.8 becomes 532.
                maxCoverWidth *= 0.6;
            }

            // A copy is used as scratch for the bound so mMaxCoverSize is not overwritten before
            // it is reassigned below.
            IntSize maxCoverSize = mMaxCoverSize.copy();
            maxCoverSize.setSize(maxCoverWidth, maxCoverHeight);
            IntSize.scaleSizeToMaxSize(imageSize, maxCoverSize, mPortraitCoverSize);


            maxCoverSize = mMaxCoverSize.copy();
            maxCoverSize.setSize(maxBoxWidth, maxBoxHeight);

            IntSize.scaleSizeToMaxSize(imageSize, maxCoverSize, mLandscapeCoverSize);

            // The wider candidate becomes the maximum size passed to cover loading in onLayout.
            if (mPortraitCoverSize.width > mLandscapeCoverSize.width) {
                mMaxCoverSize = mPortraitCoverSize;
            } else {
                mMaxCoverSize = mLandscapeCoverSize;
            }

            // In WIDE the height is just the cover plus top and bottom margins, so title,
            // description and buttons have to fit beside the cover.
            switch (mLayoutType) {
                case WIDE: {
                    boolean displayIsPortrait = displaySize.width < displaySize.height;
                    if (displayIsPortrait) {
                        mCoverSize = mPortraitCoverSize;
                    } else {
                        mCoverSize = mLandscapeCoverSize;
                    }

                    measuredHeight = margin * 2 + mCoverSize.height;
                    break;
                }
                case PORTRAIT_COMPACT: {
                    IntSize maxCompactCoverSize = mMaxCoverSize.copy();


                    int contentViewWidth;
                    if (mUseInternalPaddingInPortraitMode) {
                        contentViewWidth = width - margin * 2;
                    } else {
                        contentViewWidth = width - margin;
                    }

                    // With unspecified height the bound is the image's aspect height at the
                    // content width, e.g. a 1000x1400 image at width 984 gives 1377; otherwise the
                    // offered height caps it.
                    if (heightMode == MeasureSpec.UNSPECIFIED && imageSize != null) {
                        maxCompactCoverSize.setSize(contentViewWidth, imageSize.height * contentViewWidth / imageSize.width);
                    } else {
                        maxCompactCoverSize.setSize(contentViewWidth, height);
                    }

                    IntSize.scaleSizeToMaxSize(imageSize, maxCompactCoverSize, mCoverSize);

                    int titleHeight = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);
                    int descriptionHeight = 0;

                    // onLayoutPortraitCompact reuses this measured height, so the description is
                    // measured only here in compact mode, capped at 115dp.
                    if (!TextUtils.isEmpty(mIssue.getDescription())) {
                        int maxDescHeight = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP);
                        mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP);
                        mIssueDescription.measure(MeasureSpec.makeMeasureSpec(contentViewWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(maxDescHeight, MeasureSpec.AT_MOST));
                        descriptionHeight = mIssueDescription.getMeasuredHeight() + (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
                    }

                    int buttonsHeight = 0;
                    int w = width;
                    // Full width here matches getButtonWidth(w) in onLayoutPortraitCompact,
                    // keeping measured and laid-out button heights equal.
                    int buttonWidth = getButtonWidth(w);
                    int buttonInnerMargin = buttonInnerMargin(mContext, BUTTON_MARGIN_DP);

                    int labelHeight = 0;
                    if (!TextUtils.isEmpty(mNoIssueAccessLabel.getText())) {
                        labelHeight = getNoAccessToIssueHeight(buttonWidth, buttonInnerMargin);
                    }

                    // Equal in value to PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP, the gap
                    // onLayoutPortraitCompact adds above the label.
                    int buttonsTopMargin = (int)Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
                    buttonsHeight += buttonsTopMargin;
                    int buttonSpacing = (int) Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);

                    // Each button adds its spacing, so the last one leaves a gap below the stack.
                    for (Button button : mButtons) {
                        int buttonHeight = getButtonHeight(buttonWidth, buttonInnerMargin, button);
                        buttonsHeight += buttonHeight + buttonSpacing;
                    }
                    measuredHeight = margin * 2 + mCoverSize.height + titleHeight + descriptionHeight + labelHeight + buttonsHeight;
                    break;
                }
                default:
                    throw new IllegalStateException("unknown layout type: " + mLayoutType);
            }
        } else {
            setMeasuredDimension(measuredWidth, measuredHeight);
            return;
        }

        // Sizing the inflated image view's params and measuring the cover view exactly to
        // mCoverSize makes it match the box onLayout gives it.
        ImageView imageView = (ImageView)mIssueView.findViewById(R.id.m_image);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

        layoutParams.width = mCoverSize.width;
        layoutParams.height = mCoverSize.height;
        imageView.setLayoutParams(layoutParams);

        mIssueView.measure(MeasureSpec.makeMeasureSpec(mCoverSize.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mCoverSize.height, MeasureSpec.EXACTLY));

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Converts the width to dp and uses 600dp as the threshold, e.g. 1080 px at density 2.625 is
     * 411dp and compact, while 1920 px at density 2 is 960dp and WIDE.
     */
    private int calculateLayoutType(int width, int height) {
        Resources r = getContext().getResources();
        int widthDp = (int)(width / r.getDisplayMetrics().density);

        int result;
        if (widthDp <= 600) {
            result = PORTRAIT_COMPACT;
        } else {
            result = WIDE;
        }
        return result;
    }

    //endregion

    //region LatestIssueViewInteractorViewModelListener

    @Override
    public void onViewModelUpdate(final LatestIssueButtonsViewModel viewModel) {
        // Heights of both label and buttons feed into measuring, so requestLayout is needed to
        // re-run onMeasure and onLayout.
        mNoIssueAccessLabel.setText(viewModel.noAccessToIssueString);
        createButtons(viewModel.buttons);
        requestLayout();
    }

    //endregion

    private void createButtons(final List<LatestIssueButtonViewModel> buttons) {
        // Old buttons are removed first so repeated updates replace the stack instead of adding to
        // it.
        for (Button button: mButtons) {
            removeView(button);
        }
        mButtons.clear();

        UiConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
        for (LatestIssueButtonViewModel buttonViewModel: buttons) {
            // Wrapping the context applies the Maggio_Button style to each new button before the
            // colour configuration restyles it.
            Button button = new Button(new ContextThemeWrapper(mContext, R.style.Maggio_Button));
            // Button type 1 gets the special button style
            if (buttonViewModel.buttonType != 1) {
                mColorConfiguration.setButtonStyleNormal(button, uiConfiguration.getButtonStyle(false));
            } else {
                mColorConfiguration.setButtonSpecialStyle(button, uiConfiguration.getButtonStyle( true));
            }

            button.setText(buttonViewModel.title);
            button.setOnClickListener(buttonViewModel.action);
            addView(button);
            mButtons.add(button);
        }
    }

    //region Public api

    public void setIssue(final CatalogEntry issue) {
        // The order matters: store the entry, fill the title and description (needs a non-null
        // entry), hand it to the interactor, which may answer through onViewModelUpdate, then
        // relayout.
        mIssue = issue;
        setIssueData();
        mInteractor.setIssue(issue);
        requestLayout();
    }

    /**
     * Only stored; it takes effect on the next measure and layout, which this method does not
     * request.
     */
    public void setUseInternalPaddingInPortraitMode(boolean enabled) {
        mUseInternalPaddingInPortraitMode = enabled;
    }

    //endregion
}
