package com.evledor.offshore.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.menu.DownloadMethod;
import app.menu.DownloadMethodAdapter;

import com.evledor.mobile.android.menu.ContractMenuFragment;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.offshore.utils.IridiumExecHelper;

import java.util.ArrayList;

/**
 * Implements a fragment that handles the selection of the download method to use.
 */
public class DownloadMethodFragment extends ContractMenuFragment<DownloadMethodFragment.DownloadMethodListener>
        implements View.OnClickListener {
    //+ DEFINITIONS
    interface DownloadMethodListener {
        /** Called when a Download Method item is selected. */
        void onDownloaderSelected(DownloadMethod selDownloader);
        void onClick(View v);
    }
    //- DEFINITIONS

    //+ CONSTANTS
    private static final String TAG = DownloadMethodFragment.class.getSimpleName();
    private static final String STATE_CHECKED = "com.evledor.mobile.android.menu.STATE_CHECKED";
    //- CONSTANTS

    //+ DATA MEMBERS
    private DownloadMethodAdapter adapter = null;
    private ArrayList<DownloadMethod> items = null;
    private ListView listView = null;
    //- DATA MEMBERS

    /**
     * Constructs the list of offshore download methods to be used by the (contained) list view.
     */
    private ArrayList<DownloadMethod> buildItems () {
        ArrayList<DownloadMethod> list = items;

        if (list != null)
            list.clear(); // empty list
        else
            list = items = new ArrayList<DownloadMethod>(); // new list

        list.add (new DownloadMethod("web", R.string.dwnld_list_web__label));
        list.add (new DownloadMethod("iridium", R.string.dwnld_list_iridiumgo__label));

        if (IridiumExecHelper.isSupported()) {
            list.add(new DownloadMethod("iridiumexec", R.string.dwnld_list_iridiumexec__label));
        }

        list.add (new DownloadMethod("optimizer", R.string.dwnld_list_optimizer__label));
        list.add (new DownloadMethod("satfi", R.string.dwnld_list_satfi__label));
        list.add (new DownloadMethod("satellite", R.string.dwnld_list_satellite__label));
        list.add (new DownloadMethod("email", R.string.dwnld_list_email__label));

        return list;
    }

    private void refreshList () {
        int checked = (listView != null) ? listView.getCheckedItemPosition() : ListView.INVALID_POSITION;
        setupAdapter ();
        if (checked != ListView.INVALID_POSITION && listView != null) {
            listView.setItemChecked(checked, true);
            adapter.setSelectedIndex(checked);
        }
        adapter.notifyDataSetChanged();
    }

    /** Builds the list of download methods and attaches a new adapter for it
     * to the list view.
     */
    private void setupAdapter() {
        boolean complete = false;

        try {
            DownloadMethodActivity activity = (DownloadMethodActivity) getActivity();

            if (activity != null) {
                ArrayList<DownloadMethod> items = buildItems();

                adapter = new DownloadMethodAdapter(activity, items);

                // now that we have the list of download methods, populate the screen
                if (listView != null) {
                    listView.setAdapter(adapter);
                    listView.setDividerHeight(1);
                    listView.setScrollbarFadingEnabled(false);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                    complete = true;
                }
            }

        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "setupAdapter -- problem setting up adapter!", e);
        } finally {
            if (!complete) {
                CLogger.warn(TAG, "setupAdapter -- failed to setup adapter!");
            }

        }
    }

    @Override
    public void finishFragment () {

        DownloadMethodListener contract = getContract();

        // clear the selection
        if (contract != null)
            contract.onDownloaderSelected(null);

        super.finishFragment ();
    }

    @Override
    public int getMenuResId() {
        return -1;
    }

    @Override
    public void onClick (View v) {
        DownloadMethodListener contract = getContract();
        contract.onClick(v);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_downloadmethod, container, false);

        if (fragView == null) {
            CLogger.warn(TAG, "Failed to inflate the menu fragment! Exiting...");
            return null;
        }

        // Get handles to objects
        listView = (ListView) fragView.findViewById(android.R.id.list);

        return fragView;
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id) {
        DownloadMethod selMenu = null;

        // if list has been invalidated, report that nothing was selected
        if (l == null) {
            DownloadMethodListener contract = getContract();
            contract.onDownloaderSelected(null);
            return;
        }

        // look up the item at the clicked position
        if (items != null)
            selMenu = items.get(position);

        if (selMenu == null) {
            adapter.setSelectedIndex (-1);
            return;
        } else {
            adapter.setSelectedIndex(position);
            adapter.notifyDataSetChanged();
        }

        // notify the contract (i.e. containing activity) that a listener selection has been made
        DownloadMethodListener contract = getContract();
        contract.onDownloaderSelected(selMenu);
    }

    @Override
    public void onResume () {
        super.onResume();

        refreshList(); // handle configuration changes & other
    }

    @Override
    public void onSaveInstanceState (Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ListView lv = getListView();
        bundle.putInt(STATE_CHECKED, lv.getCheckedItemPosition());
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();

        if (savedInstanceState != null) {
            // retrieve checked position, if any
            int checked = savedInstanceState.getInt(STATE_CHECKED, -1);

            if (checked > -1)
                getListView().setItemChecked(checked, true);
        }
    }
}
