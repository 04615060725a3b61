/*
 * Shows a searchable pick list in an AlertDialog, with rows supplied by an OnSearchListener. show
 * fills the list with getData("", type) and queries again on every edit of the search box. The
 * SEARCH button queries again only after the listener's onSearchRefresh callback answers with
 * onResponse. Tapping a row passes that row's item to OnItemSelected and cancels the dialog, while
 * Cancel calls onCancelled. The adapter, the button and the row list are static fields that point
 * to the dialog shown last, so refreshList and showwithRefresh act on that dialog.
 */
package com.alvenix.doctor.engine.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.data.IAsyncResponse;

import java.util.List;

public class SearchDialog {

    /**
     * getData receives the current search text and the SearchType given to show, and its list
     * replaces the rows shown. onSearchRefresh must call onResponse on the callback it receives
     * before the list is queried again.
     */
    public interface OnSearchListener {
        List<SpinnerData> getData(String name, int SearchType);
        void OnItemSelected(SpinnerData item);
        void onCancelled();
        void onSearchRefresh(IAsyncResponse cb);
    }

    /**
     * Replaced by every call to show. refreshList redraws through it, so it reaches only the
     * latest dialog, and before any show it is null.
     */
    private static SpinnerAdapater mSearchListAdapter;
    private static Button btnRefresh;
    /**
     * Written only by SpinnerAdapater.setData. Both row drawing and the row-click lookup read this
     * list, so a tapped position always indexes the rows currently displayed.
     */
    private static List<SpinnerData> mData;

    /**
     * Counts the rows the listener returns for an empty search, so a listener that returns three
     * items gives 3. No dialog needs to be open.
     */
    public static int datasize(int SearchType, OnSearchListener listener) {
        return listener.getData("", SearchType).size();

    }

    public static void refreshList() {
        mSearchListAdapter.notifyDataSetChanged();
    }

    public static void show(final Activity activity, String title, final int SearchType, final OnSearchListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_search, null);
        builder.setView(view);

        final EditText searchitem = (EditText) view.findViewById(R.id.searchitem);
        final ListView view1 = (ListView) view.findViewById(R.id.searchlst);
        // The assignment inside setAdapter stores the new adapter in the static field, so later
        // setData calls reach this dialog's list.
        view1.setAdapter(mSearchListAdapter = new SpinnerAdapater(activity));

        // The layout button with id selectAllBtn is relabelled SEARCH here. showwithRefresh makes
        // it visible after show returns.
        btnRefresh = (Button)view.findViewById(R.id.selectAllBtn);
        btnRefresh.setText("SEARCH");

        final List<SpinnerData> data = listener.getData("",SearchType);
        mSearchListAdapter.setData(data);


        // The Cancel button closes the dialog first and then tells the listener, so onCancelled
        // runs after the dialog is gone.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                listener.onCancelled();
            }
        });
        builder.setTitle(title);


        // AlertDialog creates its buttons only when the dialog is shown, so the buttons are
        // recoloured after show(). BUTTON2 is the negative (Cancel) button, which turns red.
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON2)
                .setTextColor(Color.RED);
        dialog.getButton(DialogInterface.BUTTON1)
                .setTextColor(Color.BLUE);

        // The list is queried again with the box's current text only on a successful refresh.
        // onError leaves the rows unchanged.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d("namaz","showwithRefresh");
                listener.onSearchRefresh(new IAsyncResponse() {
                    @Override
                    public void onResponse(Object response) {
                        final List<SpinnerData> data = listener.getData(searchitem.getText().toString(),SearchType);
                        mSearchListAdapter.setData(data);
                    }

                    @Override
                    public void onError(int errCode, String msg) {

                    }
                });

            }
        });

        // position indexes mData directly. Because the adapter draws from the same list, the
        // selected item matches the tapped row.
        view1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                listener.OnItemSelected(mData.get(position));
                dialog.cancel();
            }
        });

        // Each change re-queries with the field's whole text. Typing "ab" queries "a" and then
        // "ab", and each result replaces the list.
        searchitem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String searchVal = searchitem.getText().toString();
                final List<SpinnerData> data = listener.getData(searchVal,SearchType);
                mSearchListAdapter.setData(data);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * This works because show assigns btnRefresh synchronously before it returns, so the button
     * made visible belongs to the dialog just opened.
     */
    public static void showwithRefresh(final Activity activity, String title, final int SearchType, final OnSearchListener listener) {
        show(activity, title, SearchType, listener);
        btnRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * An id and a name. Only the name is drawn in the list, and the whole object goes back through
     * OnItemSelected.
     */
    public static class SpinnerData {
        String id;
        String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Keeps no list of its own. Its count and its rows come from the static mData, which setData
     * replaces.
     */
    static class SpinnerAdapater extends BaseAdapter {
        Activity activity;

        SpinnerAdapater(Activity activity) {
            this.activity = activity;
        }

        /**
         * A null list is allowed and gives zero rows through getCount.
         */
        void setData(final List<SpinnerData> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // A recycled view can be cast to TextView because getView creates only TextViews.
            if (convertView == null)
                textView = new TextView(activity);
            else
                textView = (TextView)convertView;

            textView.setText(mData.get(position).getName());
            textView.setTextSize(15);
            // Adds 20 pixels of padding above and below each row, and none at the sides.
            textView.setPadding(0, 20, 0, 20);
            textView.setTextColor(Color.BLACK);

            return (textView);
        }

    }


}
