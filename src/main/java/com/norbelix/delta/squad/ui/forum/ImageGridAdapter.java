/*
 * Binds a list of image paths to center-cropped cells in a grid, where each item's root view is
 * cast to ImageView and holds the image. Paths starting with "http" load as they are, and all
 * others go through Api.media. The bound position is stored as a view tag under R.id.tvTitle, so
 * the one shared click listener can tell which image was tapped.
 */
package com.norbelix.delta.squad.ui.forum;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norbelix.delta.squad.R;
import com.norbelix.delta.squad.net.Api;

import java.util.List;

/** 图片九宫格 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.H> {

    private final List<String> urls;
    private final View.OnClickListener click;

    public ImageGridAdapter(List<String> urls, View.OnClickListener click) {
        this.urls = urls;
        this.click = click;
    }

    @NonNull
    @Override
    public H onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        return new H(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull H h, int pos) {
        String url = urls.get(pos);
        Glide.with(h.itemView).load(Uri.parse(url.startsWith("http") ? url : Api.media(url))).centerCrop().into((ImageView) h.itemView);
        h.itemView.setTag(R.id.tvTitle, pos);
        if (click != null) h.itemView.setOnClickListener(click);
    }

    @Override
    public int getItemCount() { return urls.size(); }

    static class H extends RecyclerView.ViewHolder {
        /**
         * Each cell fills its column width with a 4 dp margin on every side; at density 2.0 that
         * is 8 px.
         */
        H(View v) {
            super(v);
            // 让 GridLayoutManager 自动撑满，给一点间距
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            float density = v.getResources().getDisplayMetrics().density;
            int pad = (int) (4 * density);
            lp.setMargins(pad, pad, pad, pad);
            v.setLayoutParams(lp);
        }
    }
}
