/*
 * Generic list adapter that inflates the same layout for every row and hands each row view, with
 * its position, to an OnItemBindListener that fills it. The adapter keeps the caller's list
 * itself, so the row count follows that list and the caller must notify the adapter after changing
 * it.
 */
package com.zenrario.videojoiner.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SimpleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int layoutId;
    private OnItemBindListener listener;
    private ArrayList<?> items;

    public SimpleListAdapter(ArrayList<?> items, int layoutId, OnItemBindListener listener) {
        this.listener = listener;
        this.items = items;
        this.layoutId = layoutId;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // onCreateViewHolder only makes ItemViewHolder, so this check always passes here; with no
        // listener the row stays as inflated.
        if (holder instanceof ItemViewHolder) {
            if (listener != null) {
                // onBindItem runs on every bind and gets this position's row view to fill.
                listener.onBindItem(((ItemViewHolder) holder).itemView, position);
            }
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View view) {
            super(view);
        }
    }


    public interface OnItemBindListener {
        void onBindItem(View view, int position);
    }

}
