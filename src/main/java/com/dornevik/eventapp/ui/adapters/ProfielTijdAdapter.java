/*
 * Serves a list of maps to an AdapterView; the row count comes from the list size, and both the
 * item and the id equal the position. The constructor keeps an inflater, a layout resource, a
 * details view class, a caption and a click listener for later use.
 */
package com.dornevik.eventapp.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ProfielTijdAdapter extends BaseAdapter {
	View.OnClickListener _onDetailsClickListener;


	/**
	 * The caller's list, kept by reference; its size is the row count.
	 */
	private List<? extends Map<String, ?>> _data;
	private int _resource;


	private LayoutInflater mInflater;

	private Class _detailsViewClass;
	private String _detailsCaption;


	/**
	 * Map keys under which each row's title, caption, url and id are expected.
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "caption";
	public static final String ITEM_URL = "url";	
	public static final String ITEM_ID = "id";



	public ProfielTijdAdapter(Class detailsViewClass, Context context, List<? extends Map<String, ?>> data, int resource, String detailsCaption, View.OnClickListener onDetailsClickListener) {



		this.mInflater = LayoutInflater.from(context);
		this._data = data;
		this._resource = resource;

		_detailsViewClass = detailsViewClass;		
		_detailsCaption = detailsCaption;		
		_onDetailsClickListener = onDetailsClickListener;

	}

	public int getCount() {
		return _data.size();
	}

	/**
	 * Returns the position itself, not the map at that position.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView details;
		Button button;
	}

}
