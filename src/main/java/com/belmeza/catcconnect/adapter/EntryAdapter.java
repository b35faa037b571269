/*
 * Feeds a ListView with a mixed list of section headers and entry rows, using two view types
 * chosen by Item.isSection. getView inflates a new row for each call, binds it through a small
 * holder, and casts the Item to Entry or Section according to that type. Entry rows show different
 * fields for appointments, samples or doses, and other items.
 */
package com.belmeza.catcconnect.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmeza.catcconnect.R;
import com.belmeza.catcconnect.model.Entry;
import com.belmeza.catcconnect.model.Item;
import com.belmeza.catcconnect.model.Section;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EntryAdapter extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SECTION = 1;

	private Activity activity;
	private ArrayList<Item> items;
	private LayoutInflater vi;
	private Context context;
    /**
     * Row icons indexed by Entry.getImage(), so that value must lie between 0 and 3.
     */
    Integer[] image= {
            R.drawable.icon_apoinment,
            R.drawable.icon_sample,
            R.drawable.icon_dose,
            R.drawable.icon_message,

    };
	/**
	 * Static, so every adapter instance shares the inflater set by the most recently constructed
	 * one.
	 */
	private static LayoutInflater inflater=null;

	public EntryAdapter(Activity activity, ArrayList<Item> items)
	{
		this.activity = activity;
		this.items = items;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the Item stored there.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).isSection() ? TYPE_SECTION : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		View v = null;
		int type = getItemViewType(position);
		Item item = items.get(position);

		if (item != null) {
			switch (type) {
				case TYPE_ITEM:
					final ItemViewHolder itemViewHolder;
						itemViewHolder = new ItemViewHolder();
						v = inflater.inflate(R.layout.item_entry, null);
						itemViewHolder.imageView = v.findViewById(R.id.imageView);
						itemViewHolder.textView1 = v.findViewById(R.id.textView1);
						itemViewHolder.textView2 = v.findViewById(R.id.textView2);
						itemViewHolder.textView3 = v.findViewById(R.id.textView3);
						itemViewHolder.textView4  = v.findViewById(R.id.textView4);
						itemViewHolder.textView5 = v.findViewById(R.id.textView5);

						v.setTag(itemViewHolder);
					Entry entry = (Entry) item;
					if (entry.getItem() == "Next Appointment") {
						// The time is parsed from 24-hour text with zone and reformatted to
						// 12-hour with AM/PM, so both the date and time columns come from one
						// string.
						DateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a z");
						DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
						String dt = null;

						try {
							dt = outFormat.format(inputFormat.parse(entry.getDatetime()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// yyyy-MM-dd fills the first ten characters and index 10 is the space, so
						// substring(11) is the time with marker and zone; if parsing failed the
						// raw text is shown and the time column stays empty.
						itemViewHolder.textView2.setText(dt == null ? entry.getDatetime() : dt.substring(0, 10));
						itemViewHolder.textView3.setText(dt == null ? "" : dt.substring(11));


						// Cancelled ("C") and missed ("X") appointments move the provider to the
						// status area and hide the normal provider line.
						if ("C".equals(entry.getStatus()) || "X".equals(entry.getStatus())) {
							itemViewHolder.textView4.setText(entry.getProvider());
							itemViewHolder.textView5.setText(entry.getStatus().equals("X")? "Missed":"Cancelled");
							itemViewHolder.textView1.setVisibility(View.GONE);
						} else {
							itemViewHolder.textView1.setText(entry.getProvider());
							itemViewHolder.textView4.setVisibility(View.GONE);
							itemViewHolder.textView5.setVisibility(View.GONE);
						}
					} else if (entry.getItem() == "Next Sample" || entry.getItem() == "Next Dose") {
						itemViewHolder.textView1.setText(entry.getItem());
						itemViewHolder.textView2.setText(entry.getDatetime());
						itemViewHolder.textView3.setVisibility(View.GONE);
						itemViewHolder.textView4.setVisibility(View.GONE);
						itemViewHolder.textView5.setVisibility(View.GONE);
					} else {

						itemViewHolder.textView1.setText(entry.getItem());
						itemViewHolder.textView2.setVisibility(View.GONE);
						itemViewHolder.textView3.setVisibility(View.GONE);
						itemViewHolder.textView4.setVisibility(View.GONE);
						itemViewHolder.textView5.setVisibility(View.GONE);
					}
					// Every entry row type sets its icon from the same table.
					itemViewHolder.imageView.setImageResource(image[entry.getImage()]);
					break;


				case TYPE_SECTION:

					final SectionViewHolder sectionViewHolder;

						sectionViewHolder = new SectionViewHolder();
						v = inflater.inflate(R.layout.item_section, null);
						// Headers drop click handling and long-press so they act as
						// non-interactive dividers.
						v.setOnClickListener(null);
						v.setOnLongClickListener(null);
						v.setLongClickable(false);

						sectionViewHolder.title = v.findViewById(R.id.title);

						v.setTag(sectionViewHolder);


					Section section = (Section) item;
					sectionViewHolder.title.setText(section.getTitle());

					break;
			}
		}

		return v;
	}

	private static class ItemViewHolder {

		public ImageView imageView;
		public TextView textView1,textView2,textView3,textView4,textView5;

	}

	private static class SectionViewHolder {

		public TextView title;

	}
}
