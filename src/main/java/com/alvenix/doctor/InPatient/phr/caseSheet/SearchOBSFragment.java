/*
 * Provides a searchable list of saved case-sheet templates, filtered by a chosen category and by
 * the text in the query box. Every refresh goes through the adapter's setData, which reloads
 * mCSRef from IPPatientDb using mCategoryType and the current query. Typing, picking a category,
 * and finishing an add or delete all trigger that reload. Tapping a row or adding new text hands
 * the chosen text and mModuleName to the host activity, which onAttach requires to implement
 * OnOBSSearchedListener. Adds and deletes go through IPPhrTemplateManager asynchronously, with a
 * progress dialog shown until the response or error arrives.
 */
package com.alvenix.doctor.InPatient.phr.caseSheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenix.doctor.InPatient.engine.db.IPPatientDb;
import com.alvenix.doctor.InPatient.engine.phr.CSRef;
import com.alvenix.doctor.InPatient.engine.phr.DrugRef;
import com.alvenix.doctor.InPatient.engine.phr.IPPhrTemplateManager;
import com.alvenix.doctor.R;
import com.alvenix.doctor.alert.AlertSimpleDialog;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.util.SearchDialog;
import com.alvenix.doctor.engine.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchOBSFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_QUERY = "QUERY";
    private static final String ARG_MODULE_NAME = "MODULE_NAME";
    private static final String ARG_DEFAULT_CATEGORY_NAME = "ARG_DEFAULT_CATEGORY_NAME";
    private List<DrugRef> mDrugRefList;
    /**
     * Rows currently shown, replaced wholesale by setData; the list's row positions index straight
     * into it, so it must not change between drawing a row and handling its tap.
     */
    private List<CSRef> mCSRef;
    private String mQuery;
    private String mModuleName;
    private Button mCategoryBtn;
    /**
     * Default category, kept only when the fragment has no arguments; onCreate otherwise
     * overwrites it with the stored value, even a null one.
     */
    private String mCategoryType = "GENERAL";
    private ListView mListViewOBS;
    private EditText mSearchQuery;
    /**
     * Set in onAttach from the host activity; both the add button and row taps report through it.
     */
    private OnOBSSearchedListener mCallback;
    private SearchOBSListAdapter mOBSAdapter;
    public SearchOBSFragment() {
        // Required empty public constructor
    }

    // Container Activity must implement this interface
    public interface OnOBSSearchedListener {
        void onOBSSearchResult(String csText, String module);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails at once
            // with a ClassCastException naming that activity.
            mCallback = (OnOBSSearchedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnOBSSearchedListener");
        }
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param query Parameter 1.
     * @param moduleName Parameter 2 - module which will use this fragment
     * @return A new instance of fragment SearchOBSFragment.
     */
    public static SearchOBSFragment newInstance(String query, String moduleName, String categoryName) {
        // The three values travel in the arguments bundle, so onCreate can read them back when the
        // fragment is recreated.
        SearchOBSFragment fragment = new SearchOBSFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        args.putString(ARG_MODULE_NAME, moduleName);
        args.putString(ARG_DEFAULT_CATEGORY_NAME, categoryName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mQuery = getArguments().getString(ARG_QUERY);
            mModuleName = getArguments().getString(ARG_MODULE_NAME);
            mCategoryType = getArguments().getString(ARG_DEFAULT_CATEGORY_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout rootview = (RelativeLayout) inflater.inflate(R.layout.fragment_search_ip, container, false);
        mListViewOBS = (ListView) rootview.findViewById(R.id.list);
        mSearchQuery = (EditText) rootview.findViewById(R.id.query);
        final ImageButton addBtn = (ImageButton) rootview.findViewById(R.id.add);
        mCategoryBtn = (Button) rootview.findViewById(R.id.category);
        mCategoryBtn.setVisibility(View.VISIBLE);
        rootview.findViewById(R.id.categoryTv).setVisibility(View.VISIBLE);
        // The button caption mirrors the active filter; every path that changes mCategoryType also
        // resets this text.
        mCategoryBtn.setText(mCategoryType);
        mCategoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory(getActivity());
            }
        });
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cs = mSearchQuery.getText().toString();
                // Whitespace-only input such as three spaces is rejected with an alert, and
                // nothing is saved or reported.
                if (cs.trim().isEmpty()) {
                    AlertSimpleDialog.show(getActivity(), "Empty String", "Enter the template to save");
                    return;
                }
                // The save starts in the background, and the callback fires right away with the
                // typed text, so the host receives it whether or not the save later succeeds.
                addIPCS(cs);
                mCallback.onOBSSearchResult(cs, mModuleName);

            }
        });
        mListViewOBS.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is used directly as an index into mCSRef, which setData keeps in step
                // with getCount.
                mCallback.onOBSSearchResult(mCSRef.get(position).getCs(), mModuleName);
            }
        });
        mOBSAdapter = new SearchOBSListAdapter(getActivity());
        mListViewOBS.setAdapter(mOBSAdapter);
        // Loads the first list using the starting category and the (usually empty) query box.
        mOBSAdapter.setData();
        mSearchQuery.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke triggers a full reload from the database with the new query text;
                // there is no debounce.
                mOBSAdapter.setData();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Prompts for a free-text category. Only the OK button changes the filter; Cancel leaves the
     * current category and list untouched.
     */
    void getCustomData() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        final EditText myEditText = new EditText(getActivity());
        myEditText.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        alertDialog.setView(myEditText);
        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Any text is accepted as the category, including an empty string, and the
                        // list is reloaded under it.
                        mCategoryType = myEditText.getText().toString();
                        mCategoryBtn.setText(mCategoryType);
                        mOBSAdapter.setData();
                        dialog.dismiss();
                    }
                });
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        alertDialog.setTitle("NEW CATEGORY");
        alertDialog.show();
    }

    public void selectCategory(Activity activity) {
        SearchDialog.show(activity, "Choose category", 0, new SearchDialog.OnSearchListener() {
            @Override
            public void OnItemSelected(SearchDialog.SpinnerData item) {
                // The "{ADD NEW}" entry is matched by its name, so a stored category with exactly
                // that name would also open the input dialog instead of filtering.
                if (item.getName().equals("{ADD NEW}")) {
                    // The dialog's OK sets the new category; until then the button text and list
                    // below keep the old value.
                    getCustomData();
                }else
                    mCategoryType = item.getName();
                mCategoryBtn.setText(mCategoryType);
                mOBSAdapter.setData();
            }

            @Override
            public List<SearchDialog.SpinnerData> getData(String selector, int spinnertype) {
                // The selector and spinner type are ignored; the list is always the sentinel entry
                // followed by every category from IPPatientDb, in database order.
                List<String> categorylist = IPPatientDb.getInstance().getCategoryList();
                List<SearchDialog.SpinnerData> data = new ArrayList<>();
                SearchDialog.SpinnerData spinnerData = new SearchDialog.SpinnerData();
                spinnerData.setName("{ADD NEW}");
                data.add(spinnerData);
                for (String c: categorylist){
                    spinnerData = new SearchDialog.SpinnerData();
                    spinnerData.setName(c);
                    data.add(spinnerData);
                }
                return data;
            }

            @Override
            public void onSearchRefresh(IAsyncResponse delegate) {

            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Rows are drawn from the fragment's mCSRef rather than from its own copy, so the adapter and
     * the item-click handler always see the same list.
     */
    class SearchOBSListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final Activity activity;

        SearchOBSListAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        void setData() {
            // Queries with the current category and query text, then notifies the ListView so it
            // asks getCount and getView again.
            mCSRef = IPPatientDb.getInstance().getCSList(mCategoryType, mSearchQuery.getText().toString());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null result from the database shows as an empty list instead of failing.
            return mCSRef != null ? mCSRef.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled row views are reused; only a missing one is inflated.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_item_search_cs, null);
            }
            TextView textViewCS = (TextView) view.findViewById(R.id.csName);
            textViewCS.setText(mCSRef.get(position).getCs());
            ImageView imgDelete = (ImageView) view.findViewById(R.id.imgDelete);
            // The delete listener is set again on every bind, so a recycled view deletes the
            // record for its current position rather than a stale one.
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View v) {
                    deleteIPCS(mCSRef.get(position).get_id());

                }
            });
            return view;
        }
    }
    void addIPCS(String cs) {
        // Only the category and text are filled in; the template manager is left to assign an id.
        CSRef csRef = new CSRef();
        csRef.setCategory(mCategoryType);
        csRef.setCs(cs);
        Utils.showProgressDialog(getActivity(), "Syncing", "pl wait..");
        IPPhrTemplateManager.getInstance().addCS(csRef, new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                Utils.dismissProgressDialog();
                // A successful save reloads the list, so the new template appears if it matches
                // the current query.
                mOBSAdapter.setData();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Utils.dismissProgressDialog();
                // The reply can arrive after the fragment has left its activity; the alert is
                // skipped then, but the progress dialog is still dismissed.
                if (getActivity() != null) {
                    AlertSimpleDialog.show(getActivity(), "Template not saved",
                            errorMsg != null ? errorMsg : "The template could not be saved");
                }
            }
        });

    }
    /**
     * Deletion needs only the record id, taken from the tapped row's entry in mCSRef.
     */
    void deleteIPCS(String id) {
        CSRef csRef = new CSRef();
        csRef.set_id(id);
        Utils.showProgressDialog(getActivity(), "Syncing", "pl wait..");
        IPPhrTemplateManager.getInstance().deleteCS(csRef, new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                Utils.dismissProgressDialog();
                mOBSAdapter.setData();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Utils.dismissProgressDialog();
                if (getActivity() != null) {
                    AlertSimpleDialog.show(getActivity(), "Template not deleted",
                            errorMsg != null ? errorMsg : "The template could not be deleted");
                }
            }
        });

    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
