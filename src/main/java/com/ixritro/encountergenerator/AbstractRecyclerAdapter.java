package com.ixritro.encountergenerator;

import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Adapter abstraction for RecyclerView
 * This abstraction adds:
 *  - methods for showing empty item on the list
 *  - ViewHolder objects for accessing UI components
 */
public abstract class AbstractRecyclerAdapter
        extends RecyclerView.Adapter<AbstractRecyclerAdapter.ViewHolder> {
    protected static final int CONTENT_VIEW = 1;
    protected static final int EMPTY_VIEW = 2;

    public AbstractRecyclerAdapter() {
        // Nothing to do
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // lets the root's layout params be resolved.
        View view =
                LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(viewType), parent, false);
        return new ViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        // Any type other than the two constants binds nothing, so the holder keeps whatever it
        // showed before.
        switch (getItemViewType(position)) {
            case CONTENT_VIEW:
                onBindContentView(holder, position);
                break;
            case EMPTY_VIEW:
                // If the view type is EMPTY
                onBindEmptyView(holder, position);
        }
    }

    /**
     * Notify the adapter that the data changed
     */
    public final void notifyAllItemsChanged() {
        // This rebinds only the positions that exist now. Insertions and removals are not
        // announced by it.
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on the total count, not on the position, so every row of a non-empty
        // list is CONTENT_VIEW.
        if (getItemCount() > 0) {
            return CONTENT_VIEW;
        }
        return EMPTY_VIEW;
    }

    /*
     * Get the layout that match the type
     */
    private int getLayoutRes(int viewType) {
        switch (viewType) {
            case CONTENT_VIEW:
                return getContentView();
            case EMPTY_VIEW:
                return getEmptyView();
            default:
                // -1 is not a layout id, so an unknown view type makes inflation fail in
                // onCreateViewHolder.
                return -1;
        }
    }

    protected abstract int getContentView();

    protected abstract int getEmptyView();

    protected void onBindEmptyView(ViewHolder holder, int position) {
        // Do nothing
    }

    protected abstract void onBindContentView(ViewHolder holder, int position);

    protected void onItemClick(ViewHolder holder, View view, int position) {

    }

    public class GenericViewHolder<T extends View> extends RecyclerView.ViewHolder  implements View.OnClickListener{

        /**
         * Per-holder lookup cache keyed by view id. Recycled holders reuse the same views across
         * binds instead of searching the tree again.
         */
        private final SparseArray<T> cache = new SparseArray<T>();

        public GenericViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target, and every tap on it is routed to onClick.
            itemView.setOnClickListener(this);
        }

        /**
         * Get a view based on its id. The view it searched from the cache or from the itemView root.
         * @param id UI component view id
         * @return UI component
         */
        @SuppressWarnings("unchecked")
        public final T get(int id) {
            T result = cache.get(id);
            // Only successful lookups are cached. An id missing from the row is searched again on
            // every call and returns null.
            if (result == null) {
                T view =
                        (T) itemView.findViewById(id);
                if (view != null) {
                    cache.put(id, view);
                    result = view;
                }

            }
            return result;
        }

        public final TextInputLayout getTextInputLayout(int id) {
            // The typed getters cast the looked-up view. A view of a different class under that id
            // throws ClassCastException here.
            return (TextInputLayout) get(id);
        }

        public final TextInputEditText getTextInputEditText(int id) {
            return (TextInputEditText) get(id);
        }

        public final RecyclerView getRecyclerView(int id) {
            return (RecyclerView) get(id);
        }

        public final TextView getTextView(int id) {
            return (TextView) get(id);
        }

        public final AppCompatTextView getAppCompatTextView(int id) {
            return (AppCompatTextView) get(id);
        }

        public final ImageView getImageView(int id) {
            return (ImageView) get(id);
        }

        public final AppCompatImageView getAppCompatImageView(int id) {
            return (AppCompatImageView) get(id);
        }

        public final LinearLayout getLinearLayout(int id) {
            return (LinearLayout) get(id);
        }

        public final ProgressBar getProgressBar(int id) {
            return (ProgressBar) get(id);
        }
        public final CheckBox getCheckBox(int id) {
            return (CheckBox) get(id);
        }
        public final Button getButton(int id) {
            return (Button) get(id);
        }

        /**
         * Add a UI component to the cache
         * @param id UI component id
         * @param value UI component object
         */
        public final void setValue(int id, T value) {
            // This overwrites any cached entry. Later get calls return this value without
            // searching itemView.
            cache.put(id, value);
        }

        /**
         * Get a view from the cache
         * @param id UI component id
         * @return UI component object
         */
        public final T getValue(int id) {
            return cache.get(id);
        }

        /**
         * Get root view of that ViewHolder
         * @return view
         */
        public final View getRoot() {
            return this.itemView;
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Raw supertype, so T is View and get returns plain views for the typed getters to cast.
     */
    public final class ViewHolder extends GenericViewHolder {
        private AbstractRecyclerAdapter adapter;

        public ViewHolder(View itemView) {
            super(itemView);
            // Inner class, so each holder is tied to the adapter that created it.
            this.adapter = AbstractRecyclerAdapter.this;
        }

        public AbstractRecyclerAdapter getAdapter() {
            return adapter;
        }

        @Override
        public final void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout update is
            // pending. onItemClick receives it unchanged.
            this.adapter.onItemClick(this, view, getAdapterPosition());
        }
    }
}
