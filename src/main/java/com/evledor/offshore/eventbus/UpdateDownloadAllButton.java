/*
 * Event describing how the Download All button should look: title, icon resource, background
 * colour, enabled and visible flags, plus the DownloadAllButtonState it was built from. The
 * constructor copies these from the state object, and setters let a receiver adjust the title,
 * enabled flag and visibility afterwards. equals and hashCode cover the state, title, icon, colour
 * and both flags, so two updates built from the same state with unchanged fields compare equal;
 * the sender is not part of either.
 */
package com.evledor.offshore.eventbus;

import androidx.annotation.Keep;

import com.evledor.offshore.R;
import com.evledor.offshore.dwnld.DownloadAllButtonState;

import java.util.Arrays;
import java.util.Objects;

/**
 * Updates the state of the 'Download All' button.
 */
@Keep
public class UpdateDownloadAllButton extends GUIUpdate
{
    /**
     * Sentinels for a missing background colour or icon resource.
     */
    public static final int INVALID_COLOUR = -1;

    public static final int NO_ICON = -1;

    private int downloadAllButtonUpdate_bkgrdColour;

    private boolean downloadAllButtonUpdate_enabled;

    private boolean downloadAllButtonUpdate_visible;

    private int downloadAllButtonUpdate_imageResId;

    private String downloadAllButtonUpdate_title;

    // Back pointer to the button state this update was built from.
    private DownloadAllButtonState downloadAllButtonUpdate_btnState;

    /**
     * Requires a non-null btnState, since its getters are called straight away.
     */
    public UpdateDownloadAllButton(String sender, DownloadAllButtonState btnState)
    {
        super(sender);

        // the default colour set by init() is replaced by the state's colour
        init(btnState.getTitle(), btnState.getResId(), btnState.isEnabled());
        downloadAllButtonUpdate_bkgrdColour = btnState.getbackgroundColour();

        // Back pointer to the button state.
        downloadAllButtonUpdate_btnState = btnState;
    }

    /**
     * Fills every field except the state back pointer, which the constructor sets afterwards.
     */
    private void init(String title, int resId, boolean enabled)
    {
        // init and go
        downloadAllButtonUpdate_title = title;
        downloadAllButtonUpdate_imageResId = resId;
        downloadAllButtonUpdate_bkgrdColour = R.color.white;
        downloadAllButtonUpdate_enabled = enabled;
        // A new update always starts visible; only setVisibility can hide it.
        downloadAllButtonUpdate_visible = true;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        UpdateDownloadAllButton other = (UpdateDownloadAllButton) obj;

        // check button state first, then title, etc.
        if (this.downloadAllButtonUpdate_btnState != other.downloadAllButtonUpdate_btnState)
        {
            return false;
        }

        // Objects.equals lets two null titles count as equal.
        if (!Objects.equals(this.downloadAllButtonUpdate_title, other.downloadAllButtonUpdate_title))
        {
            return false;
        }

        if (this.downloadAllButtonUpdate_imageResId != other.downloadAllButtonUpdate_imageResId)
        {
            return false;
        }

        if (this.downloadAllButtonUpdate_bkgrdColour !=
                other.downloadAllButtonUpdate_bkgrdColour)
        {
            return false;
        }

        if (this.downloadAllButtonUpdate_enabled !=
                other.downloadAllButtonUpdate_enabled)
        {
            return false;
        }

        if (this.downloadAllButtonUpdate_visible !=
                other.downloadAllButtonUpdate_visible)
        {
            return false;
        }

        return true;
    }

    public int getBkgrdColour()
    {
        return downloadAllButtonUpdate_bkgrdColour;
    }

    /**
     * Return the button state associated with this update.
     *
     * @return the enum
     */
    public DownloadAllButtonState getButtonState()
    {
        // Returns the same object passed to the constructor, not a copy.
        return downloadAllButtonUpdate_btnState;
    }

    public int getResId()
    {
        return downloadAllButtonUpdate_imageResId;
    }

    public String getTitle()
    {
        return downloadAllButtonUpdate_title;
    }

    @Override
    public int hashCode()
    {
        // Hashes the state's code plus the same five fields equals compares, so equal updates,
        // which must share one state object, produce the same hash.
        return Arrays.hashCode(new Object[]{downloadAllButtonUpdate_btnState.code,
                downloadAllButtonUpdate_title, downloadAllButtonUpdate_imageResId,
                downloadAllButtonUpdate_bkgrdColour, downloadAllButtonUpdate_enabled,
                downloadAllButtonUpdate_visible});
    }

    public boolean isEnabled()
    {
        return downloadAllButtonUpdate_enabled;
    }

    public boolean isVisible()
    {
        return downloadAllButtonUpdate_visible;
    }

    /**
     * These setters change fields that equals and hashCode use, so an update should not be
     * modified while it is held in a hash-based set or map.
     */
    public void setEnabled(boolean enabled)
    {
        this.downloadAllButtonUpdate_enabled = enabled;
    }

    public void setTitle(String title)
    {
        downloadAllButtonUpdate_title = title;
    }

    public void setVisibility(boolean visible)
    {
        downloadAllButtonUpdate_visible = visible;
    }

    @Override
    public String toString()
    {
        StringBuilder sbLog = new StringBuilder("[ ");

        sbLog.append("{title: ");
        String title = downloadAllButtonUpdate_title;
        // A null or empty title prints as -na-; the background colour is not printed at all.
        sbLog.append((title != null) && (title.length() > 0) ? downloadAllButtonUpdate_title : "-na-");
        sbLog.append("} ");

        sbLog.append("{resId: ").append(downloadAllButtonUpdate_imageResId).append("} ");
        sbLog.append("{enabled: ").append(downloadAllButtonUpdate_enabled).append("} ");
        sbLog.append("{visible: ").append(downloadAllButtonUpdate_visible).append("} ");
        sbLog.append(super.toString());

        sbLog.append(" ]");

        return sbLog.toString();
    }
}
