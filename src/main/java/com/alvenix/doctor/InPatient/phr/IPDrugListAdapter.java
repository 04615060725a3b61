/*
 * Backs a list of prescribed drugs in which each row shows the drug name, up to three of its
 * schedules, and buttons that remove the row or swap it with a neighbour. The adapter holds the
 * caller's list by reference: setData stores it and getData returns it, so edits made through the
 * row buttons, addData or setDataAt are seen by whoever supplied the list, and the reverse is also
 * true. Every change except setData calls notifyDataSetChanged, which rebinds the rows through
 * getView. One row index can be marked as selected, and that row is drawn with a cyan background.
 */
package com.alvenix.doctor.InPatient.phr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.DrugDetails;
import com.alvenix.doctor.engine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class IPDrugListAdapter extends BaseAdapter {
	private static final String TAG = "PrescEditListAd";
	/**
	 * Per instance, from the adapter's own activity.
	 */
	private LayoutInflater	inflater	= null;

	/**
	 * Null until setData or addData runs; getCount treats null as an empty list.
	 */
	private List<DrugDetails>		mData;
	private View					selectedView;
	/**
	 * -1 means no row is highlighted, since no position ever equals it.
	 */
	private int mSelRow = -1;
	private Activity activity;

	public IPDrugListAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Redraws all rows, so the old highlight is cleared and the new one drawn.
	 */
	public void setSelectedRow(int row) {
		mSelRow = row;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData != null ? mData.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the drug, so callers that want the DrugDetails must go
		// through getData.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled convertView may still carry the text and visibility of another drug. That is
		// why the code below sets every schedule view explicitly in each case.
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_item_presc_edit_ip, parent, false);
		}

		if (this.mData == null) {
			return convertView;
		}


		((TextView) vi.findViewById(R.id.txtDrugName)).setText(this.mData
				.get(position).getName());


		// Schedule slots 0 to 2 are shown, and a fourth or later schedule only reveals the "more"
		// view. For a drug with 2 schedules, slots 0 and 1 are filled and shown, while slot 2 and
		// "more" are hidden.
		if (mData.get(position).getSchedule() != null && mData.get(position).getSchedule().size() >0 ) {

			((TextView) vi.findViewById(R.id.txtDaySchedule0)).setText(mData
					.get(position).getSchedule().get(0).getFrequency());
			((TextView) vi.findViewById(R.id.txtDays0)).setText(mData
					.get(position).getSchedule().get(0).getDuration());

			if (mData.get(position).getSchedule().size() > 1){
				((TextView) vi.findViewById(R.id.txtDaySchedule1)).setText(mData
						.get(position).getSchedule().get(1).getFrequency());
				((TextView) vi.findViewById(R.id.txtDaySchedule1)).setVisibility(View.VISIBLE);
				((TextView) vi.findViewById(R.id.txtDays1)).setText(mData
						.get(position).getSchedule().get(1).getDuration());
				((TextView) vi.findViewById(R.id.txtDays1)).setVisibility(View.VISIBLE);			}

			if (mData.get(position).getSchedule().size() > 2){
				((TextView) vi.findViewById(R.id.txtDaySchedule2)).setText(mData
						.get(position).getSchedule().get(2).getFrequency());
				((TextView) vi.findViewById(R.id.txtDaySchedule2)).setVisibility(View.VISIBLE);
				((TextView) vi.findViewById(R.id.txtDays2)).setText(mData
						.get(position).getSchedule().get(2).getDuration());
				((TextView) vi.findViewById(R.id.txtDays2)).setVisibility(View.VISIBLE);			}

			if (mData.get(position).getSchedule().size() > 3) {
				((TextView) vi.findViewById(R.id.more)).setVisibility(View.VISIBLE);
			}

			LogUtils.d(TAG , "getView - schedule size  " + mData.get(position).getSchedule().size());

			// Hiding the unused slots here undoes visibility left over from a recycled row that
			// showed more schedules.
			if (mData.get(position).getSchedule().size() <=3) {
				((TextView) vi.findViewById(R.id.more)).setVisibility(View.GONE);
				if (mData.get(position).getSchedule().size() == 1) {
					((TextView) vi.findViewById(R.id.txtDaySchedule1)).setVisibility(View.GONE);
					((TextView) vi.findViewById(R.id.txtDays1)).setVisibility(View.GONE);
					((TextView) vi.findViewById(R.id.txtDaySchedule2)).setVisibility(View.GONE);
					((TextView) vi.findViewById(R.id.txtDays2)).setVisibility(View.GONE);

				}
				else if (mData.get(position).getSchedule().size() == 2) {
					((TextView) vi.findViewById(R.id.txtDaySchedule2)).setVisibility(View.GONE);
					((TextView) vi.findViewById(R.id.txtDays2)).setVisibility(View.GONE);
				}
			}
		} else {
			((TextView) vi.findViewById(R.id.txtDaySchedule0)).setText("");
			((TextView) vi.findViewById(R.id.txtDays0)).setText("");
			((TextView) vi.findViewById(R.id.txtDaySchedule1)).setVisibility(View.GONE);
			((TextView) vi.findViewById(R.id.txtDays1)).setVisibility(View.GONE);
			((TextView) vi.findViewById(R.id.txtDaySchedule2)).setVisibility(View.GONE);
			((TextView) vi.findViewById(R.id.txtDays2)).setVisibility(View.GONE);
			((TextView) vi.findViewById(R.id.more)).setVisibility(View.GONE);
		}
		// Each listener captures the position this row was bound at. After any change,
		// notifyDataSetChanged rebinds every row, so the captured positions match the list again.
		ImageView btnCancel = (ImageView)vi.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View button) {
				// Removes by index from the shared list, so the caller's list shrinks too.
				mData.remove(position);
				notifyDataSetChanged();
			}

		});

		final ImageButton btnUp = (ImageButton)vi.findViewById(R.id.btnUp);
		btnUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View button) {
				int totalSize = getCount();
				LogUtils.d(TAG , "Devan: btn up click  " + position + " total size: " + totalSize);
				if (position == 0) {  //already at the top. no need to move up
					LogUtils.d(TAG , "Devan: btn up click. movement not possible ");
					return;
				}
				// Swapping the two entries in place keeps the list size and every other entry
				// unchanged.
				DrugDetails curDrug = mData.get(position);
				DrugDetails prevDrug = mData.get(position -1);
				mData.set(position, prevDrug);
				mData.set(position -1, curDrug);

				notifyDataSetChanged();

			}

		});

		final ImageButton btnDown = (ImageButton)vi.findViewById(R.id.btnDown);
		btnDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View button) {
				int totalSize = getCount();
				LogUtils.d(TAG , "Devan: btn down click  " + position + " total size: " + totalSize);
				// The last valid position is size-1. With 5 rows, position 4 is greater than 3 and
				// stays put, while position 3 swaps with 4.
				if (position > totalSize -2) {  //already at the bottom. no need to move down
					LogUtils.d(TAG , "Devan: btn down click movement not possible ");
					return;
				}
				DrugDetails curDrug = mData.get(position);
				DrugDetails nextDrug = mData.get(position + 1);
				mData.set(position, nextDrug);
				mData.set(position + 1, curDrug);

				notifyDataSetChanged();
			}

		});


		// The background is set both ways because a recycled row may still carry the highlight of
		// another position.
		if (mSelRow == position) {
			vi.setBackgroundColor(Color.CYAN);
		}
		else {
			vi.setBackgroundColor(Color.TRANSPARENT);
		}
		return vi;

	}

	/**
	 * Creates the list on the first add when none was set. Later adds go to the existing list,
	 * which may be the caller's.
	 */
	public void addData(DrugDetails data) {
		if (this.mData == null) {
			this.mData = new ArrayList<DrugDetails>();
			this.mData.add(data);
		} else {
			this.mData.add(data);
		}

		notifyDataSetChanged();
	}

	/**
	 * Does not notify, so the list redraws only after the caller calls notifyDataSetChanged or one
	 * of the methods that change the data.
	 */
	public void setData(List<DrugDetails> data) {
		this.mData = data;
	}

	public List<DrugDetails> getData() {
		return this.mData;
	}

	/**
	 * Needs a list already set and an index within 0 to size-1, as List.set requires.
	 */
	public void setDataAt(DrugDetails data, int index) {
		this.mData.set(index, data);

		notifyDataSetChanged();
	}

}
