/*
 * Supplies RecyclerView rows for a list of strings, inflating the folder item layout with a title,
 * a delete icon and a share icon. Binding is left empty here; subclasses fill each row and attach
 * its click actions.
 */
package com.calderel.securedvault.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderel.securedvault.R;

import java.util.List;

public class BaseAdapter extends RecyclerView.Adapter<BaseAdapter.ViewHolder> {

  /**
   * Kept as the caller's list, so the caller and subclasses share the same backing data.
   */
  private List<String> values;

  public class ViewHolder extends RecyclerView.ViewHolder {

    public View layout;
    public TextView txtTitle;
    public ImageView imageDelete;
    public ImageView imageShare;

    public ViewHolder(View v) {
      super(v);
      this.layout = v;
      txtTitle = v.findViewById(R.id.textView1);
      imageDelete = v.findViewById(R.id.imageDelete);
      imageShare = v.findViewById(R.id.imageShare);
    }
  }

  public String getValue(int position) {
    return values.get(position);
  }

  /**
   * Removes the first entry equal to name and does not notify the RecyclerView; callers must call
   * notifyDataSetChanged themselves.
   */
  public void removeValue(String name) {
    this.values.remove(name);
  }

  public BaseAdapter(List<String> values) {
    this.values = values;
  }

  @Override
  public BaseAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewIndex) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_item_browser, parent, false);
    return new ViewHolder(v);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, final int position) {
    // empty body
  }

  @Override
  public int getItemCount() {
    return values.size();
  }
}
