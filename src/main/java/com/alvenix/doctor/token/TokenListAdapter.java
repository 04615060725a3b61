/*
 * Binds a list of Token objects to rows of list_row_token, showing each doctor's name, details and
 * first token number. setData swaps in a new list, and getView then reads rows from it by
 * position.
 */
package com.alvenix.doctor.token;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvenix.doctor.R;

import java.util.List;

public class TokenListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Each adapter holds its own inflater.
     */
    private LayoutInflater inflater;

    private List<Token> mToken;

    public TokenListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        // A null list counts as empty, so no rows are requested before setData is called.
        return (mToken!=null)?mToken.size():0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the given list itself rather than a copy; notifyDataSetChanged makes the list view
     * query getCount and getView again.
     */
    public void setData(List<Token> tok) {
        mToken = tok;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is, and only a missing row is inflated.
        if (vi == null)
            vi = inflater.inflate(R.layout.list_row_token, null);
        TextView dr = (TextView) vi.findViewById(R.id.doctor); // title
        TextView dr_details = (TextView) vi.findViewById(R.id.drDetails); // dr details
        TextView tokennum = (TextView) vi.findViewById(R.id.token1); // Token number

        dr.setText(mToken.get(position).getDrName());
        dr_details.setText(mToken.get(position).getDr_details());
        // Shows only the first entry of the token number list, with a leading space, so each token
        // needs at least one entry.
        tokennum.setText(" "+mToken.get(position).getTokenNum().get(0));
        return vi;

    }


}
