/*
 * Extends RecyclerView with item click and long-press callbacks and an optional header/footer
 * adapter base. The constructor installs an item touch listener that, for each touch event over a
 * child, records that child, its adapter position and the adapter's item count, then feeds the
 * event to a GestureDetector whose tap and long-press handlers call the registered listeners.
 * setHeaderView and setFooterView store view holders in a HeaderFooterAdapter only when that is
 * already the current adapter, so the adapter must be set first.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {
    
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
    
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    
    /**
     * Reachable by subclasses and through getOnItemTouchListener; calling initTouchListener again
     * adds a second listener and overwrites this field without removing the earlier one.
     */
    protected OnItemTouchListener onItemTouchListener;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    
    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initTouchListener();
    }
    
    public void initTouchListener() {
        onItemTouchListener = new OnItemTouchListener() {
            // One gesture listener per touch listener; its fields are overwritten on every
            // intercepted event over a child, so they describe the latest such event.
            private TapGestureListener listener = new TapGestureListener();
            private GestureDetector gestureDetector = new GestureDetector(getContext(), listener);
            
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                // Runs for every event reaching the list, before children or scrolling see it.
                // Events that land outside any child are not passed to the detector.
                listener.touchedView = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (listener.touchedView != null) {
                    listener.itemCount = recyclerView.getAdapter().getItemCount();
                    // getChildAdapterPosition can return RecyclerView.NO_POSITION for a child
                    // whose adapter position is not known yet; that value reaches the listeners
                    // unchanged.
                    listener.position = recyclerView.getChildAdapterPosition(listener.touchedView);
                    gestureDetector.onTouchEvent(event);
                }
                // Returning false never claims the gesture, so scrolling and child clicks keep
                // working alongside the detector.
                return false;
            }
            
            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                
            }
            
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                
            }
            
            class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
                
                private View touchedView;
                private int itemCount;
                private int position;
                
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    // ignore the tap if the item count has changed since the touch began
                    if (itemCount != getAdapter().getItemCount()) {
                        return false;
                    }
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(touchedView, position);
                        return true;
                    }
                    return false;
                }
                
                @Override
                public void onLongPress(MotionEvent event) {
                    // The detector calls this after its long-press timeout rather than during an
                    // event, so comparing the count stored at the last event with the current one
                    // drops a press whose list changed in between.
                    if (itemCount == getAdapter().getItemCount() && onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(touchedView, position);
                    }
                }
                
            }
            
        };
        
        addOnItemTouchListener(onItemTouchListener);
    }
    
    public OnItemTouchListener getOnItemTouchListener() {
        return onItemTouchListener;
    }
    
    /**
     * ensure that the adapter assigned to the list view is/derives from {@link HeaderFooterAdapter}, otherwise
     * header/footer will be ignored
     */
    public void setFooterView(RecyclerView.ViewHolder footer) {
        // Only the adapter field is set; no notify call is made here.
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter instanceof HeaderFooterAdapter) {
            HeaderFooterAdapter headerFooterAdapter = (HeaderFooterAdapter) adapter;
            headerFooterAdapter.footer = footer;
        }
    }
    
    /**
     * ensure that the adapter assigned to the list view is/derives from {@link HeaderFooterAdapter}, otherwise
     * header/footer will be ignored
     */
    public void setHeaderView(RecyclerView.ViewHolder header) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter instanceof HeaderFooterAdapter) {
            HeaderFooterAdapter headerFooterAdapter = (HeaderFooterAdapter) adapter;
            headerFooterAdapter.header = header;
        }
    }
    
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    
    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }
    
    /* HeaderFooterAdapter is not initially useful, unless you extend it */
    public static abstract class HeaderFooterAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    
        // store reference to shared header / footer instance
        private T header;
        private T footer;
        /**
         * View-type codes returned by getItemViewType and matched in onCreateViewHolder; ordinary
         * items use 0.
         */
        private static final int HEADER = 1, FOOTER = 2;
    
        @Override
        public int getItemCount() {
            // Counts only the header and footer, 0 to 2; subclasses that add rows must keep the
            // header at position 0 and the footer at the last position for getItemViewType to find
            // them.
            int count = 0;
            if (this.header != null) {
                count++;
            }
            if (this.footer != null) {
                count++;
            }
            return count;
        }
    
        /**
         * Example: with only a footer set, getItemCount is 1, position 0 fails the header test and
         * matches getItemCount() - 1, so it returns FOOTER; with both set, position 0 is HEADER
         * and position 1 is FOOTER.
         */
        @Override
        public int getItemViewType(int position) {
            /* overwrite return value appropriately depending on the structure of the underlying content list */
            if (position == 0 && this.header != null) {
                return HEADER;
            } else if (position == getItemCount() - 1 && this.footer != null) {
                return FOOTER;
            }
            return 0;
        }
    
        @Override
        public T onCreateViewHolder(ViewGroup viewGroup, int type) {
            // Returns the stored holder itself instead of inflating a new one, so each request for
            // a header or footer type gets the same instance.
            if (type == HEADER) {
                return this.header;
            } else if (type == FOOTER) {
                return this.footer;
            }
            return null;
        }
    
        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift when items are inserted or removed
            // before a row.
            return position;
        }
    
    }
    
    /**
     * Minimal concrete holder wrapping an already built view, for example to pass to setHeaderView
     * or setFooterView.
     */
    public static class PlainViewHolder extends RecyclerView.ViewHolder {
        
        public PlainViewHolder(View itemView) {
            super(itemView);
        }
        
    }
    
}
