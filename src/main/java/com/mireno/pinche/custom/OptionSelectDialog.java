/*
 * Shows a list of option strings in a dialog and reports the tapped row's index to a
 * caller-supplied listener. The constructor keeps the array, and onCreate inflates the layout and
 * attaches the inner adapter, which reads the same array for count, items and row text. A tap
 * dismisses the dialog before calling back with the position, so the listener must be set before
 * the user can tap.
 */
package com.mireno.pinche.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mireno.pinche.R;

public class OptionSelectDialog extends Dialog{
	private ListView optionListView;
	private OnOptionItemClickListener onOptionItemClickListener;
	private Context context;
	/**
	 * Backs every adapter method, and its order sets the positions passed to the listener: with
	 * {"A","B"}, a tap on "B" reports 1.
	 */
	private final String[] optionArr;
	private int selectedPoss = 0;

	
	public OptionSelectDialog(Context context, int theme,String[] optionArr) {
		super(context, theme);
		this.context = context;
		this.optionArr = optionArr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_option_list);
		optionListView = (ListView) findViewById(R.id.listview);
		optionListView.setAdapter(new OptionAdapter());
		optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				onOptionItemClickListener.onOptionItemClick(position);
			}
		});
	}
	
	public void setOnOptionItemClickListener(OnOptionItemClickListener onOptionItemClickListener) {
		this.onOptionItemClickListener = onOptionItemClickListener;
	}
	
	public interface OnOptionItemClickListener {
		public void onOptionItemClick(int position);
	}
	
	class OptionAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return optionArr.length;
		}

		@Override
		public Object getItem(int position) {
			return optionArr[position];
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the index, matching the position reported on click.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a row is inflated and its views cached in a holder tag only when
			// none is passed in; otherwise the cached holder is reused, so only the text needs
			// rebinding.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_option, null);
				holder.txtOption = (TextView) convertView.findViewById(R.id.txtOption);
				holder.imgOption = (ImageView) convertView.findViewById(R.id.imgOption);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.txtOption.setText(optionArr[position]);
			return convertView;
		}
		
		public class ViewHolder{
			public TextView txtOption;
			public ImageView imgOption;
		}
		
	}
}
