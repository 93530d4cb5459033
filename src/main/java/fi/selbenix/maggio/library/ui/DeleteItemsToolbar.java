/*
 * Drives a delete-mode toolbar that swaps between an inactive container holding the activate
 * button and an active container holding delete, select-all and done buttons. The constructor
 * looks up the buttons, sets their localized labels and wires click handlers that call back into a
 * Listener. Activating runs update(false), shows the active container and notifies the listener;
 * delete and done both end in close, which restores the inactive container and calls onDone only
 * when leaving active mode. Callers pass selection changes through update to enable deletion and
 * relabel the select button.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.Button;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;

public class DeleteItemsToolbar {

    /**
     * Callbacks the toolbar invokes; viewContainsItems is queried on every update to decide
     * whether the activate button is enabled.
     */
    public interface Listener {

        /**
         * Delete button of the toolbar has been pressed
         */
        void onDeleteButton();

        /**
         * Select all button of the toolbar has been pressed
         */
        void onSelectButton();

        /**
         * Called when the toolbar leaves item deletion mode
         */
        void onDone();

        /**
         * Checks if there are items which can be deleted
         *
         * @return true if there are items to be deleted
         */
        boolean viewContainsItems();

        /**
         * Called after item deletion mode is activated
         */
        void onItemDeletionModeActivated();
    }

    public final View mDeleteItemsToolbar;
    public final View mInactiveContainer;
    public final View mActiveContainer;
    public final Button mActivateDeleteItemsButton;
    public final Button mDeleteButton;
    public final Button mSelectButton;
    public final Listener mListener;
    /**
     * Captured once at construction; the labels set later in update come from this same locale
     * context.
     */
    public final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    public DeleteItemsToolbar(final View deleteItemsToolbar, final View inactiveContainer, final View activeContainer, final String activateButtonText, final Listener listener) {
        mDeleteItemsToolbar = deleteItemsToolbar;
        mInactiveContainer = inactiveContainer;
        mActiveContainer = activeContainer;
        mListener = listener;

        // Each button is looked up inside its own container, so a layout that places it elsewhere
        // fails here with IllegalStateException rather than later with a NullPointerException.
        mActivateDeleteItemsButton = inactiveContainer.findViewById(R.id.m_toolbar_delete_items_button);
        if (mActivateDeleteItemsButton == null) {
            throw new IllegalStateException("deleteItemsButton cannot be null");
        }

        mDeleteButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_delete_button);
        if (mDeleteButton == null) {
            throw new IllegalStateException("mDeleteButton cannot be null");
        }

        mSelectButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_select_all_button);
        if (mSelectButton == null) {
            throw new IllegalStateException("mSelectButton cannot be null");
        }
        final Button doneButton = activeContainer.findViewById(R.id.m_toolbar_delete_items_done_button);
        if (doneButton == null) {
            throw new IllegalStateException("doneButton cannot be null");
        }

        mActivateDeleteItemsButton.setText(activateButtonText);
        mDeleteButton.setText(mLocaleContext.getString(R.string.ui_delete));
        mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        doneButton.setText(mLocaleContext.getString(R.string.ui_done));

        mActivateDeleteItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update(false) runs before the swap so delete starts disabled, the select label
                // reads select all and the activate button's enabled state is refreshed.
                DeleteItemsToolbar.this.update(false);
                mInactiveContainer.setVisibility(View.GONE);
                mActiveContainer.setVisibility(View.VISIBLE);
                mListener.onItemDeletionModeActivated();
            }
        });
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener handles deletion first, while its selection is still intact; close
                // then fires onDone.
                mListener.onDeleteButton();
                DeleteItemsToolbar.this.close();
            }
        });
        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the same callback whatever the label says; update only switches the text
                // between select all and select none.
                mListener.onSelectButton();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteItemsToolbar.this.close();
            }
        });
    }

    public void close() {
        // Read before any visibility change so onDone fires only on a real exit; closing an
        // already inactive toolbar notifies nothing. Any state other than GONE, including
        // INVISIBLE, counts as active.
        final boolean wasActive = (mActiveContainer.getVisibility() != View.GONE);
        mInactiveContainer.setVisibility(View.VISIBLE);
        mActiveContainer.setVisibility(View.GONE);
        if (wasActive) {
            mListener.onDone();
        }
    }

    public int getHeight() {
        // Height of the whole toolbar view; Android reports 0 until the view has been laid out.
        return mDeleteItemsToolbar.getHeight();
    }

    public void setSelectAllEnabled(final boolean enabled) {
        if (enabled) {
            mSelectButton.setVisibility(View.VISIBLE);
        } else {
            mSelectButton.setVisibility(View.GONE);
        }
    }

    public void setVisible(final boolean visible) {
        if (visible) {
            mDeleteItemsToolbar.setVisibility(View.VISIBLE);
        } else {
            mDeleteItemsToolbar.setVisibility(View.GONE);
            // Hiding also leaves delete mode, so the listener gets onDone if the toolbar was
            // active.
            DeleteItemsToolbar.this.close();
        }
    }

    public void update(final boolean hasSelection) {
        // Delete is enabled only while there is a selection; for example, update(true) enables it
        // and relabels the select button to select none.
        mDeleteButton.setEnabled(hasSelection);
        mActivateDeleteItemsButton.setEnabled(mListener.viewContainsItems());

        if (hasSelection) {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_none));
        } else {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        }
    }
}
