/*
 * Binds each doctor's Token to a row of the remote list: name, specialty, and a block with one
 * line per token number, optionally followed by the patient name. setData keeps the caller's list
 * reference and does not notify; the caller calls notifyDataSetChanged. The name switch is read
 * once at construction, while the text size is read again for every row.
 */
package com.alvenix.doctor.token;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class RemoteTokenListAdapter extends BaseAdapter {

	private Context mcontext;
	private LayoutInflater inflater;
	private List<Token> mToken;
    /**
     * Names are shown only when this is 1; it is fixed for the life of the adapter.
     */
    private int patNameFlag;
	public RemoteTokenListAdapter(Context context) {
		super();
		mcontext = context;
		inflater = (LayoutInflater) mcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        patNameFlag=LocalStorage.getInstance().getTokenDisplayPatName();
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mToken != null)
			count = mToken.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the Token.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(List<Token> list) {
		mToken = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			// Inflated only when there is no recycled view to reuse.
			view = inflater.inflate(R.layout.list_row_token_remote, null);
		}
		TextView tv_dr_name = (TextView) view.findViewById(R.id.remdoctor);
		TextView tv_dr_details = (TextView) view.findViewById(R.id.remdrDetails);

		TextView tv_token_num = (TextView) view.findViewById(R.id.remtoken1);

		int text_size=LocalStorage.getInstance().getTokenDisplayTextSize();

		tv_dr_name.setText(mToken.get(position).getDrName());
        tv_dr_details.setText(mToken.get(position).getDr_details());
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the stored size is in raw pixels.
		tv_dr_name.setTextSize(0,text_size);
		tv_dr_details.setTextSize(0,text_size);

		tv_token_num.setText(displayString(mToken.get(position).getTokenNum(),
				mToken.get(position).getTokenName()));
		// The token block is drawn 5 px larger than the doctor lines.
		int token_text_size=text_size+5;
		tv_token_num.setTextSize(0,token_text_size);



		return view;
	}

	/**
	 * Example with the flag at 1, numbers ["N007","B012"] and names ["RAM",""]: the result is
	 * "Token\nN007\t\tRAM\nB012\t\t". indexOf finds the first equal entry, so when two numbers are
	 * equal both lines show the name paired with the first.
	 */
	String displayString(ArrayList<String> num, ArrayList<String> name) {
		String str_num = "Token";
		String str_name = "";

		for (String num_val : num) {
			int index = num.indexOf(num_val);
            LogUtils.d("Fatal", "Num " + num_val);
			// Assumes the name list is at least as long as the number list, which Token's paired
			// appends provide.
			str_name = name.get(index);
			if (str_name != null && !str_name.isEmpty() && patNameFlag==1 ) {
                LogUtils.d("Fatal", "name " + str_name);
            }
            else
                str_name="";
			str_num = str_num + "\n" + num_val + "\t\t" + str_name;

		}
		return str_num;
	}
}
