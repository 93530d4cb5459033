/*
 * Lays out a list of catalog issues as a grid of inflated cover-and-title views, one per non-null
 * entry, sized so the covers of each row span the row width. setIssues builds the child views and
 * refills the UUID holder map. onMeasure then picks column and row counts from the layout priority
 * and the screen size, and computes cover sizes for the current and the other orientation.
 * onLayout places the children from those stored sizes and starts cover loading. The static sizing
 * methods take everything they need as arguments, so column counts, cover sizes and total height
 * can be computed without an instance.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Custom view meant to display several issues in a grid.
 * The cover sizes are scaled so that the covers of each row fill the available width.
 */
public class LatestIssuesView extends ViewGroup implements View.OnClickListener, IssueViewHolderProvider {
    /**
     * Height reserved below each cover for its title, in dp; every use multiplies it by display
     * density, so at density 2 each row gains 46 px.
     */
    public static final int SPACE_FOR_TITLE_DP = 23;

    /**
     * Layout priority values; each selects its own column-count function in
     * calculateNumColumnsForEffectiveWidth, and any other int makes that method throw.
     */
    public static final int FILL_WIDTH = 0;
    public static final int REDUCED_HEIGHT = 1;
    public static final int FILL_WIDTH_EXTRA_HEIGHT = 2;

    public static final int LESS_REDUCED_HEIGHT = 3;

    /**
     * Marker annotation kept only in source, placed on the ints that are meant to hold one of the
     * priority constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LayoutPriority {}

    /**
     * Width bands in dp for choosing a column count: below 450, below 800, below 1100, and
     * anything wider.
     */
    public static final int WIDTH_DP_LOW = 450;
    public static final int WIDTH_DP_MEDIUM = 800;
    public static final int WIDTH_DP_HIGH = 1100;
    /**
     * Height-to-width ratio above which a portrait-shaped size counts as narrow in the
     * less-reduced-height mode.
     */
    public static final float NARROW_ASPECT_RATIO_LIMIT = 1.4f;

    /**
     * Indices into this list serve as child tags and as positions in both cover size lists.
     */
    public List<CatalogEntry> mIssues;
    /**
     * Inflated issue layouts in creation order; null issues get no view. Stays null until
     * setIssues is given a non-empty list.
     */
    public List<View> mIssueViews;
    /**
     * One holder per issue UUID, cleared on each setIssues; a repeated UUID keeps the holder of
     * its last view.
     */
    public final Map<UUID, IssueViewHolder> mIssueViewHolders = new HashMap<>();
    public LayoutInflater mInflater;

    public int mGravity = Gravity.CENTER_HORIZONTAL;

    /**
     * Set by onMeasure and read by onLayout, which does nothing while either is zero.
     */
    public int mColumnCount;
    public int mRowCount;

    /**
     * One size per issue in row-major order for the current orientation; onLayout sizes and places
     * the children from it.
     */
    public List<IntSize> mCoverSizes;
    /**
     * The same grid computed for the other orientation's width and passed to cover loading; in the
     * single-row case it is the same list as mCoverSizes.
     */
    public List<IntSize> mAlternateCoverSizes;

    /**
     * Screen sizes from the display resolution, used as the approximate issue size when choosing
     * columns for each orientation.
     */
    public final IntSize mPortraitSize;
    public final IntSize mLandscapeSize;

    @LayoutPriority
    public int mLayoutPriority = FILL_WIDTH;

    public Listener mListener;

    public int mIssuesTitleColor;

    public LatestIssuesView(Context context) {
        this(context, null);
    }

    public LatestIssuesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Title color applied as createViews inflates each title.
        mIssuesTitleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title);
        mInflater = LayoutInflater.from(getContext());

        DisplayResolution res = ImageLoading.displayResolution(context);
        mPortraitSize = new IntSize(res.portraitScreenWidth, res.portraitScreenHeight);
        mLandscapeSize = new IntSize(res.landscapeScreenWidth, res.landscapeScreenHeight);
    }

    /**
     * Fill-width mode gives 2 to 5 columns across the width bands; for example, 600 dp gives 3.
     */
    public static int calculateNumColumnsForFillWidthMode(int effectiveWidthDp) {
        if (effectiveWidthDp < WIDTH_DP_LOW) {
            return 2;
        } else if (effectiveWidthDp < WIDTH_DP_MEDIUM) {
            return 3;
        } else if (effectiveWidthDp < WIDTH_DP_HIGH) {
            return 4;
        } else {
            return 5;
        }
    }

    /**
     * At 600 dp, a 1080x1920 size is portrait-shaped and gets 2 columns, while a 1920x1080 size
     * gets the fill-width count of 3.
     */
    public static int calculateNumColumnsForFillWidthModeExtraHeight(int effectiveWidthDp, @Nullable IntSize size) {
        // On wide enough screens portrait sizes use two columns, landscape sizes the fill width layout.
        if (size == null || effectiveWidthDp < WIDTH_DP_LOW) {
            return calculateNumColumnsForFillWidthMode(effectiveWidthDp);
        } else if (size.width > size.height) {
            // Landscape sizes
            return calculateNumColumnsForFillWidthMode(effectiveWidthDp);
        } else {
            // Portrait sizes
            return 2;
        }
    }

    /**
     * Reduced-height mode uses more, smaller covers: 3, 5, 6 or 7 columns across the same bands.
     */
    public static int calculateNumColumnsForReducedHeightMode(int effectiveWidthDp) {
        if (effectiveWidthDp < WIDTH_DP_LOW) {
            return 3;
        } else if (effectiveWidthDp < WIDTH_DP_MEDIUM) {
            return 5;
        } else if (effectiveWidthDp < WIDTH_DP_HIGH) {
            return 6;
        } else {
            return 7;
        }
    }

    /**
     * Below 450 dp, or with no size or a landscape-shaped size, this matches reduced-height mode.
     * Otherwise a size such as 1080x2400 (ratio 2.22) gets 3 columns and 1200x1600 (ratio 1.33)
     * gets 5.
     */
    public static int calculateNumColumnsForLessReducedHeightMode(int effectiveWidthDp, @Nullable IntSize size) {
        if (size == null || effectiveWidthDp < WIDTH_DP_LOW) {
            return calculateNumColumnsForReducedHeightMode(effectiveWidthDp);
        } else if (size.width > size.height) {
            // Landscape sizes
           return calculateNumColumnsForReducedHeightMode(effectiveWidthDp);
        } else if (((float)size.height / size.width) > NARROW_ASPECT_RATIO_LIMIT) {
            // Narrow portrait sizes
            return 3;
        } else {
            return 5;
        }
    }

    /**
     * Only the two size-aware modes read approxIssueSize, which may be null.
     */
    public static int calculateNumColumnsForEffectiveWidth(int effectiveWidthDp, @LayoutPriority int layoutPriority, @Nullable IntSize approxIssueSize) {
        switch (layoutPriority) {
            case FILL_WIDTH:
                return calculateNumColumnsForFillWidthMode(effectiveWidthDp);
            case REDUCED_HEIGHT:
                return calculateNumColumnsForReducedHeightMode(effectiveWidthDp);
            case FILL_WIDTH_EXTRA_HEIGHT:
                return calculateNumColumnsForFillWidthModeExtraHeight(effectiveWidthDp, approxIssueSize);
            case LESS_REDUCED_HEIGHT:
                return calculateNumColumnsForLessReducedHeightMode(effectiveWidthDp, approxIssueSize);
            default:
                throw new IllegalStateException("Unsuported LayoutPriority");
        }
    }

    /**
     * Returns one size per issue, row by row, or an empty list for null issues. It expects every
     * issue to have a cover size with positive width and height, and rowCount times columnCount to
     * reach all issues.
     */
    @NonNull
    public static List<IntSize> calculateCoverSizes(
            int width,
            int columnCount,
            int rowCount,
            List<CatalogEntry> issues,
            Context context) {
        if (issues == null) {
            return new ArrayList<>();
        }

        List<IntSize> coverSizes = new ArrayList<>(issues.size());
        int horizontalSpacing = (int)context.getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        int totalHorizontalSpacing = (columnCount - 1) * horizontalSpacing;
        int widthRemaining = width - totalHorizontalSpacing;
        // Width per column after removing the gaps; 1000 px, 2 columns and 10 px spacing leave 990
        // px, or 495 px per column.
        int columnWidth = (int)((float)widthRemaining / columnCount);

        // Scale all covers according the widest cover when using full column width
        int wantedCoverHeight = 0;
        for (CatalogEntry issue : issues) {
            IntSize coverSize = issue.getCoverImageSize();
            int wantedWidth = coverSize.height * columnWidth;
            int wantedHeight = (int)Math.floor(((float)wantedWidth) / coverSize.width);
            // With 495 px columns, a 100x150 cover reaches 742 px and a 100x200 cover reaches 990
            // px, so 990 px becomes the shared height for every row.
            wantedCoverHeight = Math.max(wantedCoverHeight, wantedHeight);
        }

        // Now that we know the final height for the all covers in a row,
        // try to evenly divide the width of row.
        // Exact evenness isn't always possible, so all of the sizes are rounded up with ceil.
        for (int y = 0; y < rowCount; y++) {
            int sizesTotal = 0;
            int colsInRow = 0;

            for (int x = 0; x < columnCount; x++) {
                int ind = y * columnCount + x;
                if (ind >= issues.size()) {
                    break;
                }

                CatalogEntry issue = issues.get(ind);
                IntSize coverSize = issue.getCoverImageSize();
                // Width this cover would have at the shared height; in the example 660 and 495,
                // summing to 1155.
                int coverWidth = (int)((float)(coverSize.width * wantedCoverHeight) / coverSize.height);
                sizesTotal += coverWidth;
                colsInRow++;
            }

            // If we end up to a situation where there are less issues than what we would have desired
            // for exact layout, assume that the remaining slots are empty,
            // and assign them width of one column
            int widthRemainingRow = widthRemaining - (columnCount - colsInRow) * columnWidth;

            for (int x = 0; x < columnCount; x++) {
                int ind = y * columnCount + x;
                if (ind >= issues.size()) {
                    break;
                }

                CatalogEntry issue = issues.get(ind);
                IntSize coverSize = issue.getCoverImageSize();
                int coverWidth = (int)((float)(coverSize.width * wantedCoverHeight) / coverSize.height);

                float widthPortion = ((float)coverWidth) / sizesTotal;
                // Each cover takes its proportional share of the row: 660/1155 of 990 rounds up to
                // 566 and 495/1155 rounds up to 425, so rounding can overshoot the row by a pixel
                // or so.
                int coverFinalWidth = (int)Math.ceil(widthPortion * widthRemainingRow);
                // Height follows the cover's own aspect ratio, giving 849 and 850 in the example,
                // so covers in one row can differ slightly in height.
                int scaledY = (int)Math.ceil((((float)coverFinalWidth) * coverSize.height) / coverSize.width);

                coverSizes.add(new IntSize(coverFinalWidth, scaledY));
            }
        }

        return coverSizes;
    }

    /**
     * Total height of the view as a sum of all cover rows, title Views and row spaces
     */
    public static int calculateTotalHeight(int rowCount, int columnCount, List<IntSize> coverSizes, Context context) {
        int heightSum = 0;
        int verticalSpacing = (int)context.getResources().getDimension(R.dimen.m_latest_issues_views_spacing) * 2;
        int titleViewHeight = (int)(SPACE_FOR_TITLE_DP * context.getResources().getDisplayMetrics().density);

        for (int y = 0; y < rowCount; y++) {
            IntSize size = coverSizes.get(y * columnCount);
            heightSum += size.height + titleViewHeight;
        }

        heightSum += (rowCount - 1) * verticalSpacing;

        // No padding at the top or bottom of the layout

        return heightSum;
    }

    public void setLayoutPriority(@LayoutPriority int layoutPriority) {
        mLayoutPriority = layoutPriority;
        // Column counts and positions are only computed during measure and layout, so the change
        // needs a new pass.
        requestLayout();
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    /**
     * Discards all children and holders and inflates new ones; the cover sizes follow on the next
     * measure.
     */
    public void setIssues(List<CatalogEntry> issues) {
        mIssues = issues;
        mIssueViewHolders.clear();

        removeAllViews();
        createViews();
        requestLayout();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private void createViews() {
        if (mIssues == null || mIssues.size() == 0) {
            return;
        }

        int count = mIssues.size();
        mIssueViews = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CatalogEntry issue = mIssues.get(i);
            if (issue == null) {
                continue;
            }

            View singleIssueLayout = mInflater.inflate(R.layout.m_issue_view, this, false);
            TextView textView = singleIssueLayout.findViewById(R.id.m_name);
            textView.setText(issue.getName());
            textView.setTextColor(mIssuesTitleColor);

            mIssueViews.add(singleIssueLayout);
            addView(singleIssueLayout);
            mIssueViewHolders.put(issue.getUuid(), new IssueViewHolder(singleIssueLayout));
            // The tag is the index in mIssues, which onClick uses to find the clicked entry.
            singleIssueLayout.setTag(i);
            singleIssueLayout.setClickable(true);
            singleIssueLayout.setOnClickListener(this);
        }
    }
    /**
     * A drawable counts as loaded unless it is a BitmapDrawable without a bitmap; onLayout uses
     * this to avoid reloading covers on every layout pass.
     */
    private boolean coverIsLoaded(ImageView image) {
        boolean present = false;
        Drawable drawable = image.getDrawable();
        if (drawable != null) {
            present = true;
            if (drawable instanceof BitmapDrawable) {
                present = ((BitmapDrawable)drawable).getBitmap() != null;
            }
        }
        return present;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // With nothing to show, the view takes the offered width and zero height.
        if (mIssues == null || mIssueViews == null || mIssueViews.size() == 0) {
            setMeasuredDimension(width, 0);
            return;
        }

        // Under an exact or at-most height, every issue goes in one row and the given height is
        // used; cover sizes already calculated are kept.
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            // Put all issues in a single row
            mColumnCount = mIssues.size();
            mRowCount = 1;
            if (mCoverSizes == null || mAlternateCoverSizes == null) {
                mCoverSizes = calculateCoverSizes(width, mColumnCount, mRowCount, mIssues, getContext());
                mAlternateCoverSizes = mCoverSizes;
            }
            setMeasuredDimension(width, height);
            return;
        }

        IntSize screenDip = ImageLoading.displaySize(getContext());
        int edgePadding = (int)(getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin));

        // Both orientation widths are reduced by four times the horizontal margin.
        int largerEffectiveWidth = Math.max(screenDip.width, screenDip.height) - (2 * edgePadding) * 2;
        int smallerEffectiveWidth = Math.min(screenDip.width, screenDip.height) - (2 * edgePadding) * 2;

        // Below, the "portrait" variables hold the current orientation's width and screen size and
        // the "landscape" ones hold the other orientation, whichever way the device is held.
        boolean portrait = screenDip.width < screenDip.height;
        int portraitWidth = portrait ? smallerEffectiveWidth : largerEffectiveWidth;
        int landscapeWidth = portrait ? largerEffectiveWidth : smallerEffectiveWidth;

        // Dividing by density turns the pixel width into dp for comparison with the width bands.
        int densityPortraitWidth = (int)(portraitWidth / getContext().getResources().getDisplayMetrics().density);
        IntSize portraitSize = portrait ? mPortraitSize : mLandscapeSize;
        mColumnCount = calculateNumColumnsForEffectiveWidth(densityPortraitWidth, mLayoutPriority, portraitSize);
        // Rows round up, so 7 issues in 3 columns need 3 rows.
        mRowCount = (int) Math.ceil((float)mIssues.size() / mColumnCount);
        mCoverSizes = calculateCoverSizes(portraitWidth, mColumnCount, mRowCount, mIssues, getContext());

        int densityLandscapeWidth = (int)(landscapeWidth / getContext().getResources().getDisplayMetrics().density);
        IntSize landscapeSize = portrait ? mLandscapeSize : mPortraitSize;
        int landscapeColumnCount = calculateNumColumnsForEffectiveWidth(densityLandscapeWidth, mLayoutPriority, landscapeSize);
        int landscapeRowCount = (int) Math.ceil((float)mIssues.size() / landscapeColumnCount);
        mAlternateCoverSizes = calculateCoverSizes(landscapeWidth, landscapeColumnCount, landscapeRowCount, mIssues, getContext());

        // Height comes from the current-orientation grid; width is whatever the parent offered.
        setMeasuredDimension(width, calculateTotalHeight(mRowCount, mColumnCount, mCoverSizes, getContext()));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Until onMeasure has set a grid, there is nothing to place.
        if (mIssueViews == null || mIssueViews.size() == 0 || mColumnCount == 0 || mRowCount == 0) {
            return;
        }

        int viewWidth = r - l;
        int verticalSpacing = (int)getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing) * 2;
        int horizontalSpacing = (int)(getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing));
        int titleViewHeight = (int)(SPACE_FOR_TITLE_DP * getContext().getResources().getDisplayMetrics().density);

        int currentHeight = 0;

        for (int y = 0; y < mRowCount; y++) {
            int currentWidth = 0;

            int itemsInRow = Math.min(mIssueViews.size() - (y * mColumnCount), mColumnCount);
            // Rows are filled in order, so only the last row can be partly filled.
            boolean gravityAdjust = mGravity == Gravity.CENTER_HORIZONTAL && itemsInRow < mColumnCount;
            if (gravityAdjust) {
                int firstInRow = y * mColumnCount;
                int lastInRow = firstInRow + itemsInRow;
                // Center a partially filled row and adjust the spacing between its covers
                int coverWidthInRow = 0;
                for (int i = firstInRow; i < lastInRow; i++) {
                    IntSize size = mCoverSizes.get(i);
                    coverWidthInRow += size.width;
                }

                int widthRemaining = viewWidth - (coverWidthInRow + horizontalSpacing * (itemsInRow - 1));
                if (itemsInRow > 1) {
                    int avgCoverWidth = coverWidthInRow / itemsInRow;
                    int divisor = itemsInRow + 1;
                    int maxAvailableSpacing = widthRemaining / divisor;

                    // In a 1000 px view with 10 px spacing and two 300 px covers, 390 px remain
                    // and the cap is 390/3 = 130, so the spacing becomes 130 and the row starts at
                    // (390 - 130)/2 = 130.
                    horizontalSpacing = (int)Math.min(avgCoverWidth, maxAvailableSpacing);
                } else {
                    // A lone cover gets no gap; the offset below centres it.
                    horizontalSpacing = 0;
                }
                currentWidth += (widthRemaining - horizontalSpacing) / 2;
            }

            for (int x = 0; x < mColumnCount; x++) {
                int ind = y * mColumnCount + x;
                if (ind >= mIssueViews.size()) {
                    break;
                }

                IntSize coverSize = mCoverSizes.get(ind);
                IntSize alternateCoverSize = mAlternateCoverSizes.get(ind);

                View singleIssueLayout = mIssueViews.get(ind);
                ImageView image = singleIssueLayout.findViewById(R.id.m_image);
                ViewGroup.LayoutParams currentParams = image.getLayoutParams();
                currentParams.width = coverSize.width;
                currentParams.height = coverSize.height;
                // The image view is resized to the cover size before the child is measured, so the
                // layout fits the computed cover.
                image.setLayoutParams(currentParams);

                // The child spans the cover width, and the cover height plus title space, at the
                // running x and y position.
                singleIssueLayout.measure(coverSize.width, coverSize.height + titleViewHeight);
                int left = currentWidth;
                int top = currentHeight;
                int right = left + coverSize.width;
                int bottom = top + coverSize.height + titleViewHeight;

                singleIssueLayout.layout(left, top, right, bottom);

                currentWidth += coverSize.width + horizontalSpacing;

                // Load the cover only if it isn't loaded yet
                CatalogEntry issue = mIssues.get(ind);
                if (!coverIsLoaded(image)) {
                    IntSize maximumSize = ImageLoading.maximumSizeForCoverThumbnail(getContext(), issue.getCoverImageSize());
                    // Cover loading gets both orientation sizes, a thumbnail size limit, the image
                    // URL and the target image view.
                    ImageLoading.loadCoverImages(coverSize, alternateCoverSize, maximumSize, issue.getCoverImageUrl(), image);
                }
            }

            int rowIndex = y * mColumnCount;
            // Each row advances by its first cover's height plus title space and vertical spacing,
            // the same sum calculateTotalHeight uses.
            currentHeight += mCoverSizes.get(rowIndex).height + titleViewHeight + verticalSpacing;
        }
    }

    @Override
    public IssueViewHolder getIssueViewHolder(UUID uuid) {
        // Null until issues are set; after that, also null for a UUID with no view.
        if (mIssues == null) {
            return null;
        }

        return mIssueViewHolders.get(uuid);
    }

    @Override
    public void onClick(View v) {
        int index = (Integer)v.getTag();
        if (mListener == null || mIssues == null) {
            return;
        }
        View imageView = v.findViewById(R.id.m_image);
        // The listener gets the entry and its cover image view.
        mListener.onIssueClicked(mIssues.get(index), imageView);
    }

    public interface Listener {
        void onIssueClicked(CatalogEntry issue, View coverImageView);
    }

    public void setIssuesTitleColor(@ColorInt int color) {
        // Only titles inflated later get this color; titles that already exist keep the one set in
        // createViews.
        mIssuesTitleColor = color;
        invalidate();
    }
}
