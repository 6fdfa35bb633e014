/*
 * Builds one row per entry of the filters_list string array, showing the section name, a "Select
 * ..." prompt and a tag for each value FiltersManager holds for that section. The row position is
 * used directly as the FiltersManager section key through the FiltersActivity constants, so the
 * array order must match them. Tags are rebuilt on every getView because a recycled row may still
 * carry another section's tags.
 */
package com.torbebex.buildings.activity.filters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbebex.buildings.R;
import com.torbebex.buildings.manager.FiltersManager;

import java.util.ArrayList;

/**
 * Filters adapter for rendering filters list values and filters tags inside.
 */
public class FiltersAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	/**
	 * Read once at construction; its length sets the row count and its entries the labels.
	 */
	private String sections[];
	private Activity mContext;

	public FiltersAdapter(Activity context) {

		mContext = context;
		layoutInflater = context.getLayoutInflater();
		// getting array from filters list.xml
		sections = context.getResources().getStringArray(R.array.filters_list);
	}

	@Override
	public int getCount() {
		return sections.length;
	}

	@Override
	public Object getItem(int pos) {
		return sections[pos];
	}

	@Override
	public long getItemId(int position) {
		// The position serves as ID; rows have no other key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated only when there is no row to recycle; a reused row keeps its old text until
			// set below.
			convertView = layoutInflater.inflate(mContext.getResources().getLayout(R.layout.filters_item), null);
		}

		// set section label
		TextView sectionLabel = (TextView) convertView.findViewById(R.id.filter_section_label);
		// For position 1 the section label is sections[1] and the prompt reads "Select " plus that
		// same text.
		sectionLabel.setText(sections[position]);

		// show general label
		TextView label = (TextView) convertView.findViewById(R.id.filter_name_label);
		label.setText("Select " + sections[position]);

		
		// layout holding the tags of applied filters
		LinearLayout filtersLayout = (LinearLayout) convertView.findViewById(R.id.filter_tags_layout);
		
		// remove existing items from layout
		filtersLayout.removeAllViews();

		ArrayList<String> filters = null;
		// switch on current section and assign values 
		switch (position) {
		// Each case passes its own constant, which equals the position it matches.
		case FiltersActivity.REQUEST_CODE_DISTANCE:
			filters = FiltersManager.getInstance().getFilters(FiltersActivity.REQUEST_CODE_DISTANCE);
			break;
		case FiltersActivity.REQUEST_CODE_ARCHITECTS:
			filters = FiltersManager.getInstance().getFilters(FiltersActivity.REQUEST_CODE_ARCHITECTS);
			break;
		case FiltersActivity.REQUEST_CODE_PROGRAMMES:
			filters = FiltersManager.getInstance().getFilters(FiltersActivity.REQUEST_CODE_PROGRAMMES);
			break;
		case FiltersActivity.REQUEST_CODE_STATUSES:
			filters = FiltersManager.getInstance().getFilters(FiltersActivity.REQUEST_CODE_STATUSES);
			break;
		case FiltersActivity.REQUEST_CODE_MATERIALS:
			filters = FiltersManager.getInstance().getFilters(FiltersActivity.REQUEST_CODE_MATERIALS);
			break;
		default:
			break;
		}
		
		// create tag views from filters list
		// One tag per stored value, in list order.
		for (String filter : filters) {
			// Each tag is a new view, so a section with three stored values gets three tags after
			// removeAllViews.
			addTagView(filtersLayout, filter);
		}
		return convertView;
	}

	// custom view style set for applied filters tags
	private void addTagView(LinearLayout layout, String value) {
		TextView tv = new TextView(mContext);
		tv.setText(value);
		tv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.img_filters_tag_back));

		LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, while setTextSize(14) is in scaled pixels.
		tagParams.leftMargin = 15;
		tagParams.bottomMargin = 5;
		tv.setTextSize(14);
		tv.setTextColor(Color.WHITE);
		layout.addView(tv, tagParams);
	}
}
