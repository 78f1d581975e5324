package com.gallerex.touch.Technical;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Row taps for a RecyclerView. Every attached row gets a click listener; a second tap on the same
 * row within the double-tap timeout is reported as a double click instead of two single clicks,
 * so a single click is reported only once that timeout has passed.
 */
public class ItemClickSupport {

    private static final Map<RecyclerView, ItemClickSupport> supports = new WeakHashMap<>();

    private final RecyclerView recyclerView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long doubleTapTimeout;
    private OnItemClickListener onItemClickListener;
    private Runnable pendingClick;
    private int pendingPosition = RecyclerView.NO_POSITION;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = recyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) return;

            if (pendingClick != null && pendingPosition == position) {
                handler.removeCallbacks(pendingClick);
                pendingClick = null;
                pendingPosition = RecyclerView.NO_POSITION;
                if (onItemClickListener != null)
                    onItemClickListener.onItemDoubleClicked(recyclerView, position, v);
                return;
            }

            // A tap on another row first delivers the single click still waiting.
            if (pendingClick != null) {
                handler.removeCallbacks(pendingClick);
                pendingClick.run();
            }

            pendingPosition = position;
            pendingClick = new Runnable() {
                @Override
                public void run() {
                    pendingClick = null;
                    pendingPosition = RecyclerView.NO_POSITION;
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClicked(recyclerView, position, v);
                }
            };
            handler.postDelayed(pendingClick, doubleTapTimeout);
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            view.setOnClickListener(onClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Returns the support already attached to this RecyclerView, or attaches a new one.
     */
    public static ItemClickSupport addTo(Context context, RecyclerView view) {
        ItemClickSupport support = supports.get(view);
        if (support == null) {
            support = new ItemClickSupport(view);
            supports.put(view, support);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);

        void onItemDoubleClicked(RecyclerView recyclerView, int position, View v);
    }
}
