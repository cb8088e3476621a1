package com.evledor.offshore.dwnld;

/**
 * The interface for listening to {@link DownloadListActivity}
 * changes from the outside.
 */
public interface DownloadListListener {
    /**
     * isVisible is the visibility the activity is changing to.
     */
    public void notifyVisibilityChanging(final boolean isVisible);

    public void setEventBusUsable(final boolean state);

    public void rebuildAdapter(String by, DownloadListActivity activity);
}
