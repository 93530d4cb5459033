/*
 * Shows up to six news headlines as inflated grid cells, each with an optional front image, a
 * title and a formatted date, and reports a tapped cell to a listener by its index. setArticles
 * caps the count and rebuilds the cells. onMeasure may lower the count further when the height is
 * bounded, and it rebuilds the cells only if the count changed. The image loader factory must be
 * set before any article with a list image URL is shown, or the rebuild throws.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.DateFormatter;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoader;
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridLayout containing headlines.
 */
public class HeadlinesView extends GridLayout implements View.OnClickListener {

    public static final int MAX_HEADLINES_NUMBER = 6;
    /**
     * Height reserved per headline row; onMeasure divides the available height by its pixel value
     * to find how many rows fit.
     */
    public static final int TOTAL_HEADLINE_HEIGHT_DP = 129;

    public final Context mContext;
    public final DateFormatter mDateFormatter;
    public final LayoutInflater mLayoutInflater;

    public Listener mListener;

    public NewsArticle[] mArticles;
    public NewsFeedFrontImageLoaderFactory mImageLoaderFactory;
    /**
     * Holds the loaders created by the last rebuild; updateSubviews clears it and refills it with
     * one loader per cell that has an image.
     */
    public List<NewsFeedFrontImageLoader> mImageLoaders = new ArrayList<>();
    public int mNumHeadlines = 0;
    public boolean mUseReducedSmallFont = false;

    public interface Listener {
        void onHeadlineClicked(int headlineIndex);
    }

    // Public methods:

    public HeadlinesView(Context context) {
        this(context, null);
    }

    public HeadlinesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mDateFormatter = new DateFormatter(DateFormat.is24HourFormat(context)); // @future: react to 12h <-> 24h change
    }

    public void setArticles(NewsArticle[] articles) {
        mArticles = articles;
        // For example, ten articles give six headlines here, and measuring may reduce that
        // further.
        mNumHeadlines = Math.min(mArticles.length, MAX_HEADLINES_NUMBER);
        updateSubviews();
    }

    public void setImageLoaderFactory(NewsFeedFrontImageLoaderFactory imageLoaderFactory) {
        mImageLoaderFactory = imageLoaderFactory;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setUseReducedSmallFont(boolean useReducedSmallFont) {
        mUseReducedSmallFont = useReducedSmallFont;
        // The font is applied only in updateSubviews, so existing cells keep their old font until
        // articles are set again or the headline count changes during measuring.
        requestLayout();
    }

    // View.OnClickListener implementation:

    public void onClick(View v) {
        // The tag is the Integer cell index stored by updateSubviews.
        int headlineIndex = (int) v.getTag();
        if (mListener != null) {
            mListener.onHeadlineClicked(headlineIndex);
        }
    }

    // View methods:

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int columnCount = getColumnCount();
        if ((MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) || (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)) {
            int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
            float headlineHeight = Helpers.convertDpToPixels(mContext, TOTAL_HEADLINE_HEIGHT_DP);
            // Example: 400 px available with a 129 px headline height (density 1.0) gives
            // floor(400 / 129) = 3 rows.
            int maxRowCount = (int) Math.floor(availableHeight / headlineHeight);
            int oldNumHeadlines = mNumHeadlines;
            if (mArticles != null) {
                // A bounded height limits the count further, to rows times columns, within the
                // MAX_HEADLINES_NUMBER cap.
                mNumHeadlines = Math.min(Math.min(mArticles.length, MAX_HEADLINES_NUMBER), maxRowCount * columnCount);
            } else {
                mNumHeadlines = 0;
            }
            // Rebuilding only on a change keeps repeated measure passes from recreating every cell
            // and restarting its image load.
            if (oldNumHeadlines != mNumHeadlines) {
                updateSubviews();
            }
        }
        else {
            // With an unspecified height every headline gets a slot, so 5 headlines in 2 columns
            // need ceil(5 / 2) = 3 rows.
            setRowCount(calculateRowCount(columnCount));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Private methods:

    private int calculateRowCount(int numColumns) {
        // Rounds up so that a partly filled last row still counts as a row.
        return (int) Math.ceil(mNumHeadlines / (float) numColumns);
    }

    private void updateSubviews() {
        removeAllViews();
        mImageLoaders.clear();

        if (mArticles == null) {
            return;
        }

        int columnCount = getColumnCount();
        // A column count below 1 would give a useless row count, so one column is assumed instead.
        if (columnCount < 1) {
            Log.warn("set the column count before populating the view");
            columnCount = 1;
        }
        setRowCount(calculateRowCount(columnCount));

        for (int index = 0; index < mNumHeadlines; ++index) {
            NewsArticle article = mArticles[index];

            // The cell is inflated against this layout without attaching it, so that it can be
            // added below at its own index.
            View view = mLayoutInflater.inflate(R.layout.m_headline_news, this, false);

            ImageView image = (ImageView) view.findViewById(R.id.m_news_image);
            TextView title = (TextView) view.findViewById(R.id.m_news_title);
            TextView date = (TextView) view.findViewById(R.id.m_news_date);
            if (mUseReducedSmallFont) {
                title.setTextAppearance(this.getContext(), android.R.style.TextAppearance_Medium);
            }

            if (article.getListImageUrl() != null) {
                if (mImageLoaderFactory == null) {
                    throw new IllegalStateException("mImageLoaderFactory is null");
                } else {
                    NewsFeedFrontImageLoader imageLoader = mImageLoaderFactory.loader(image);
                    mImageLoaders.add(imageLoader);
                    imageLoader.loadArticleFrontImage(article);
                }
            } else {
                // Without a list image URL the image is hidden, and no loader is created for that
                // cell.
                image.setVisibility(View.GONE);
            }

            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            title.setText(article.title);
            date.setText(mDateFormatter.getFormattedDate(article.date));

            // onClick reads this index back and passes it to the listener.
            view.setTag(Integer.valueOf(index));
            view.setClickable(true);
            view.setOnClickListener(this);
            addView(view, index);
        }
    }

    public static final int IMAGE_WIDTH_DP = 150;
}
