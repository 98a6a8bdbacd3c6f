/*
 * Generic list adapter built on the view-holder pattern: getView asks the subclass for a new
 * holder only when no recycled row is offered, keeps that holder in the row's tag, and on reuse
 * reads it back. Either way bindViewHolder then fills the row for the position.
 */
package com.velvara.bluetoothunlock.Base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class HolderAdapter<E, V extends BaseViewHolder> extends BaseAdapter {

    protected Context context;
    protected ArrayList<E> items;

    public HolderAdapter(Context context, ArrayList<E> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public abstract V createViewHolder(ViewGroup parent);

    public abstract void bindViewHolder(V holder, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder;
        if (convertView == null) {
            holder = createViewHolder(parent);
            convertView = holder.getView();
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }
        // The cast is unchecked; it holds as long as every recycled row was made by this adapter's
        // createViewHolder.
        bindViewHolder((V) holder, position);
        return convertView;
    }
}
