/*
 * Shows the purchase options screen for one issue: its cover, title, descriptions, a sign-in card
 * and purchase or restore buttons. onCreate reads product ids, texts and cover data from the
 * launching intent, builds a StringProvider and a ViewModel that uses this activity as its event
 * sink, and gives them to a PurchaseManager. The ViewModel then calls back through
 * ViewModel.Events. onInitialLayout builds the cards and buttons, onBusy swaps the content for a
 * touch-blocking overlay, and failures show an alert or toast and log an analytics event. A
 * completed purchase or restore closes the activity with RESULT_OK, the details and the purchase
 * type.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.ui.ScaledImageUrlProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.ui.ActivityHelpers;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.UiStringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ProductDetailActivity extends OrientationControlActivity implements ViewModel.Events {
    /**
     * Read from the launching intent and passed to the ViewModel as its display-login flag.
     */
    public static final String KEY_DISPLAY_LOGIN = "display_login";
    /**
     * The next two keys are extras written into the result intent by finish(String, int).
     */
    public static final String KEY_PURCHASE_DETAILS = "purchase_details";
    public static final String KEY_PURCHASE_TYPE = "purchase_type";
    /**
     * The two values stored under KEY_PURCHASE_TYPE: onPurchase sends 0 and onRestore sends 1.
     */
    public static final int PURCHASE_TYPE_PURCHASE = 0;
    public static final int PURCHASE_TYPE_RESTORE = 1;
    public static final int REQUEST_INAPP_BILLING_PURCHASE = 4328;
    /**
     * Matches the 18 sp set on the title in onInitialLayout.
     */
    public static final int TITLE_TEXT_SIZE_SP = 18;
    public FrameLayout mBusyView;
    public View mContainerView;
    public IntSize mCoverSize;
    public String mCoverURL;
    public TextView mDescriptionTextView;
    public View mIssueView;
    /**
     * Resolved once, when the activity object is constructed.
     */
    public final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    public PurchaseManager mPurchaseManager;
    public LinearLayout mPurchasesButtonsContainer;
    public View mPurchasesCardView;
    public TextView mPurchasesDescriptionTextView;
    public View mSignInCardView;
    public UserProfile mUserProfile;

    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseType {
    }

    /**
     * Clicking a button whose view model has no product does nothing. Otherwise the click starts
     * the purchase and logs the start event.
     */
    private void addPurchaseButton(final ButtonViewModel buttonViewModel) {
        Button addPurchasesButton = addPurchasesButton();
        addPurchasesButton.setText(buttonViewModel.getTitle());
        addPurchasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonViewModel.getProduct() != null) {
                    ProductDetailActivity.this.mPurchaseManager.purchase(buttonViewModel.getProduct());
                    LibraryAnalytics.INSTANCE.write(Event.create("IAP Purchase Began"));
                }
            }
        });
    }

    /**
     * Shared builder for purchase and restore buttons: full width (-1 is MATCH_PARENT),
     * wrap-content height (-2), centered (gravity 17). The margins use the same dimensions as the
     * title in onInitialLayout. Inserting at childCount - 1 keeps the container's last child at
     * the end, and buttons appear in the order they were added. With an empty container the index
     * is -1, which ViewGroup treats as appending.
     */
    private Button addPurchasesButton() {
        Button button = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        int dimension = (int) getResources().getDimension(R.dimen.m_button_horizontal_margin);
        int dimension2 = (int) getResources().getDimension(R.dimen.m_button_vertical_spacing);
        layoutParams.setMargins(dimension, dimension2, (int) getResources().getDimension(R.dimen.m_button_horizontal_margin), 0);
        layoutParams.gravity = 17;
        button.setLayoutParams(layoutParams);
        this.mUserProfile.getUIConfiguration().getColorsConfiguration().setButtonStyleNormal(button, this.mUserProfile.getUIConfiguration().getButtonStyle(false));
        // Buttons go before the last child of the container
        this.mPurchasesButtonsContainer.addView(button, this.mPurchasesButtonsContainer.getChildCount() - 1);
        return button;
    }

    private void addRestoreButton(final ButtonViewModel buttonViewModel) {
        Button addPurchasesButton = addPurchasesButton();
        addPurchasesButton.setText(buttonViewModel.getTitle());
        addPurchasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductDetailActivity.this.mPurchaseManager.restoreForDist();
                LibraryAnalytics.INSTANCE.write(Event.create("Restore Began"));
            }
        });
    }

    private void configurePurchasesView() {
        // 0 is View.VISIBLE. This runs once per purchase or restore button, and repeating it has
        // no further effect.
        this.mPurchasesCardView.setVisibility(0);
        ((TextView) this.mPurchasesCardView.findViewById(R.id.purchases_title)).setText(this.mLocaleContext.getString(R.string.ui_purchases_card_title));
    }

    private void configureSignInView(final ButtonViewModel buttonViewModel) {
        // Shows the sign-in card. Its title comes from the profile, and its button uses the same
        // normal button style as the purchase buttons.
        this.mSignInCardView.setVisibility(0);
        ((TextView) this.mSignInCardView.findViewById(R.id.sign_in_title)).setText(UiStringHelper.getSignInTitle(this.mLocaleContext, this.mUserProfile));
        Button button = (Button) this.mSignInCardView.findViewById(R.id.sign_in_button);
        button.setText(buttonViewModel.getTitle());
        this.mUserProfile.getUIConfiguration().getColorsConfiguration().setButtonStyleNormal(button, this.mUserProfile.getUIConfiguration().getButtonStyle(false));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductDetailActivity.this.startSignIn();
            }
        });
    }

    /**
     * Intent extras that are missing arrive here as null and are passed on unchanged. The product
     * type comes from mUserProfile, so mUserProfile must be set first.
     */
    private StringProvider createStringProvider() {
        String stringExtra = getIntent().getStringExtra("description");
        String stringExtra2 = getIntent().getStringExtra("purchases_description");
        String stringExtra3 = getIntent().getStringExtra("product_name");
        String stringExtra4 = getIntent().getStringExtra("name");
        LocaleContext localeContext = this.mLocaleContext;
        return new StringProvider(localeContext, stringExtra, stringExtra2, stringExtra3, stringExtra4, this.mUserProfile.getProductsType());
    }

    /**
     * Consumes every touch so that taps on the busy overlay do not reach the views underneath.
     */
    public static void disableTouchesInView(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Reuses the launching intent as the result intent, so its original extras go back with the
     * purchase details. -1 is RESULT_OK.
     */
    private void finish(String purchaseDetails, int purchaseType) {
        Log.debug(purchaseDetails);
        Intent intent = getIntent();
        intent.putExtra(KEY_PURCHASE_DETAILS, purchaseDetails);
        intent.putExtra(KEY_PURCHASE_TYPE, purchaseType);
        setResult(-1, intent);
        finish();
    }

    /**
     * Only the PURCHASE and RESTORE reasons write an event. Other reasons log nothing.
     */
    public static void logErrorEvent(ViewModel.FailureReason failureReason) {
        if (failureReason == ViewModel.FailureReason.PURCHASE) {
            LibraryAnalytics.INSTANCE.write(Event.create("Purchase Failed"));
        } else if (failureReason == ViewModel.FailureReason.RESTORE) {
            LibraryAnalytics.INSTANCE.write(Event.create("Restore Failed"));
        }
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(this.mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        builder.create().show();
    }

    private void showToast(String message) {
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this, message, 1).show();
    }

    /**
     * Passes the launching intent's data Uri and the keep_current_page flag to the sign-in flow.
     */
    private void startSignIn() {
        Uri data = getIntent().getData();
        Bundle bundle = new Bundle();
        bundle.putBoolean("keep_current_page", true);
        ActivityHelpers.startSignInForResult(this, data, bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With request code 1, RESULT_OK forwards that result and closes this screen, and any
        // other result leaves it open. Request code 5124 (the same value as
        // BillingServiceConnector.REQUEST_INAPP_BILLING_PURCHASE): RESULT_CANCELED (0) only logs a
        // cancellation, a non-null intent is handed to the PurchaseManager, and a null intent with
        // any other result code is ignored. All other codes go to the superclass.
        if (requestCode != 1) {
            if (requestCode != 5124) {
                super.onActivityResult(requestCode, resultCode, intent);
            } else if (resultCode == 0) {
                LibraryAnalytics.INSTANCE.write(Event.create("Purchase Cancelled"));
            } else if (intent != null) {
                this.mPurchaseManager.processPurchaseForDist(resultCode, intent);
            }
        } else if (resultCode == -1) {
            setResult(-1, intent);
            finish();
        }
    }

    @Override
    public void onAlert(ViewModel.FailureReason failureReason, String message) {
        showAlert(message);
        logErrorEvent(failureReason);
    }

    @Override
    public void onBusy(boolean busy) {
        // 8 is GONE and 0 is VISIBLE, so exactly one of the content and the busy overlay is shown.
        this.mContainerView.setVisibility(busy ? 8 : 0);
        this.mBusyView.setVisibility(busy ? 0 : 8);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // If the activity is already finishing after these two calls, setup stops before any view,
        // profile or PurchaseManager is created.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, bundle);
        super.onCreate(bundle);
        if (isFinishing()) {
            return;
        }
        setTitle(this.mLocaleContext.getString(R.string.ui_title_activity_store));
        setContentView(R.layout.m_activity_details);
        // Must come before createStringProvider and the button styling, since both read
        // mUserProfile.
        this.mUserProfile = UserProfile.newInstance(this);
        this.mContainerView = findViewById(R.id.container_view);
        this.mDescriptionTextView = (TextView) findViewById(R.id.m_view_detail_description_text);
        this.mPurchasesDescriptionTextView = (TextView) findViewById(R.id.m_view_detail_purchases_description_text);
        this.mBusyView = (FrameLayout) findViewById(R.id.m_view_detail_busy_view);
        disableTouchesInView(this.mBusyView);
        this.mSignInCardView = findViewById(R.id.sign_in_card_view);
        this.mPurchasesCardView = findViewById(R.id.purchases_card_view);
        this.mPurchasesButtonsContainer = (LinearLayout) findViewById(R.id.purchases_layout);
        this.mIssueView = findViewById(R.id.m_issue_view);
        boolean booleanExtra = getIntent().getBooleanExtra(KEY_DISPLAY_LOGIN, false);
        String stringExtra = getIntent().getStringExtra("single_product_id");
        String stringExtra2 = getIntent().getStringExtra("bundle_product");
        String[] stringArrayExtra = getIntent().getStringArrayExtra("subscription_product_ids");
        // The cover URL and size are kept for onInitialLayout, which scales the cover from them.
        this.mCoverURL = getIntent().getStringExtra("cover_image_url");
        this.mCoverSize = (IntSize) getIntent().getParcelableExtra("cover_image_size");
        StringProvider createStringProvider = createStringProvider();
        // The StringProvider has to exist before the ViewModel, and the ViewModel before the
        // PurchaseManager that drives it.
        ViewModel viewModel = new ViewModel(createStringProvider, booleanExtra, this);
        this.mPurchaseManager = new PurchaseManager(this, stringExtra, stringExtra2, stringArrayExtra, viewModel);
        ActionBar supportActionBar = getSupportActionBar();
        // The theme must supply an action bar. Without one the screen fails here instead of
        // styling nothing.
        if (supportActionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        }
        ColorConfiguration colorsConfiguration = this.mUserProfile.getUIConfiguration().getColorsConfiguration();
        colorsConfiguration.setActionBarStyle(supportActionBar);
        getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Options View Displayed"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the PurchaseManager release what it holds for this activity after the superclass
        // teardown.
        this.mPurchaseManager.dispose(this);
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Options View Dismissed"));
    }

    @Override
    public void onFatalError(ViewModel.FailureReason failureReason, String message) {
        showToast(message);
        logErrorEvent(failureReason);
        finish();
    }

    @Override
    public void onInitialLayout(String title, String description, String purchasesDescription, List<ButtonViewModel> buttonViewModels) {
        IntSize intSize;
        ImageView imageView = (ImageView) this.mIssueView.findViewById(R.id.m_image);
        // Scale the cover down to the issue view width, never up
        float scale = (float) this.mIssueView.getWidth() / this.mCoverSize.width;
        if (scale >= 1.0f) {
            intSize = this.mCoverSize;
        } else {
            intSize = new IntSize((int) (this.mCoverSize.width * scale), (int) (this.mCoverSize.height * scale));
        }
        ImageLoading.loadImageWithPlaceholders(ScaledImageUrlProvider.INSTANCE.scaledImageUrl(this.mCoverURL, intSize, 1, ScaledImageUrlProvider.ScaledImageMode.FIT, null, null), imageView);
        TextView textView = (TextView) this.mIssueView.findViewById(R.id.m_name);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP.
        textView.setTextSize(2, 18.0f);
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin), (int) getResources().getDimension(R.dimen.m_button_vertical_spacing), (int) getResources().getDimension(R.dimen.m_button_horizontal_margin), 0);
        // A null title, description or purchases description hides its view (8 is GONE) instead of
        // showing empty text.
        if (title != null) {
            textView.setVisibility(0);
            textView.setText(title);
        } else {
            textView.setVisibility(8);
        }
        if (description != null) {
            this.mDescriptionTextView.setVisibility(0);
            this.mDescriptionTextView.setText(description);
        } else {
            this.mDescriptionTextView.setVisibility(8);
        }
        if (purchasesDescription != null) {
            this.mPurchasesDescriptionTextView.setVisibility(0);
            this.mPurchasesDescriptionTextView.setText(purchasesDescription);
        } else {
            this.mPurchasesDescriptionTextView.setVisibility(8);
        }
        // Type 0 fills the sign-in card, 1 adds a restore button, and 2 and 3 both add purchase
        // buttons. Each of types 1 to 3 also shows the purchases card. Any other type is ignored.
        for (ButtonViewModel buttonViewModel : buttonViewModels) {
            int type = buttonViewModel.getType();
            if (type == 0) {
                configureSignInView(buttonViewModel);
            } else if (type == 1) {
                configurePurchasesView();
                addRestoreButton(buttonViewModel);
            } else if (type == 2) {
                configurePurchasesView();
                addPurchaseButton(buttonViewModel);
            } else if (type == 3) {
                configurePurchasesView();
                addPurchaseButton(buttonViewModel);
            }
        }
    }

    @Override
    public void onNonFatalError(ViewModel.FailureReason failureReason, String message) {
        showToast(message);
        logErrorEvent(failureReason);
    }

    @Override
    public void onPurchase(String purchaseDetails) {
        // finish() only schedules the activity to close, so the success event below is still
        // written.
        finish(purchaseDetails, 0);
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Successful"));
    }

    @Override
    public void onRestore(String purchaseDetails) {
        finish(purchaseDetails, 1);
        LibraryAnalytics.INSTANCE.write(Event.create("Restore Completed"));
    }
}
