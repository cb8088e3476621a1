/*
 * Binds one menu row view to a MenuRow and styles it as a heading, a version line, a
 * forecast-update line or a normal row. bind() stores the row and picks the form from
 * isHeaderOnly() and the menu id. Each show method then looks up the label, badge and icon views
 * lazily, refreshes the badge, and sets text, colours, gravity and listeners. The wrapper is also
 * the click and touch listener for those views: a touch that ends while the view lacks focus
 * becomes performClick, and a click on a row with a URL posts activity.onMenuSelected to the
 * view's queue. Sizes and colours are read from resources once, in the constructor, and reused by
 * every later bind.
 */
package com.evledor.mobile.android.menu;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.R;
import com.evledor.offshore.menu.MenuActivity;
import com.evledor.util.ViewHelper;

/**
 * Holds the views of one row layout with cached dimensions and colours; the view fields start null
 * and are filled by the first lookup in getLabelView, getBadgeView or getIconView.
 */
class MenuRowWrapper implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "PWMenuRowWrapper";
    private static final boolean USE_TRANSLATION = false;

    View rowView;
    ImageView icon = null;
    TextView label = null;
    TextView badge = null;
    /**
     * Row from the last bind call; while it is null, getText returns null and onClick ignores
     * clicks.
     */
    private MenuRow item = null;
    private MenuActivity activity;

    private int rowHeight;
    private int normalRowHeight;
    private int textSize;
    private int headerTextSize;    
    private int rowPadding;
    private int headerPadding;
    private int headerHeight;
    private int iconWidth;
    private int iconHeight;
    private int position;
    private boolean isSelected;
    private Context context;
    private int normalBackgroundColor;
    private int headingBackgroundColor;
    private int whiteColor;
    private int versionBackgroundColor;

    MenuRowWrapper(View tView, MenuActivity tActivity) {

        rowView = tView;
        activity = tActivity;

        Resources r = activity.getResources();

        // --- cache metrics
        rowHeight       = r.getDimensionPixelSize(R.dimen.m_lr_row_height);
        // normalRowHeight starts equal to rowHeight and is the spacer height that showRow applies.
        normalRowHeight = rowHeight;
        // getDimension returns float pixels and the cast truncates them, e.g. 15.7 px becomes 15.
        textSize        = (int)r.getDimension(R.dimen.m_lr_text_size);
        headerTextSize  = (int)r.getDimension(R.dimen.m_lr_header_text_size);
        rowPadding      = r.getDimensionPixelSize(R.dimen.m_lr_row_padding);
        headerPadding   = r.getDimensionPixelSize(R.dimen.m_lr_header_padding);
        headerHeight    = r.getDimensionPixelSize(R.dimen.m_lr_header_height);
        iconWidth       = textSize;
        // Icons are as wide as the text size and twice as tall, e.g. 16 px text gives a 16 x 32
        // icon area.
        iconHeight      = (int)(iconWidth * 2F);

        // --- cache drawing attributes
        context = rowView.getContext();
        // Colours are resolved once here so that each bind only applies cached ints.
        normalBackgroundColor  = ViewHelper.getColor(context,R.color.mm_rowbkgrd_normal);
        headingBackgroundColor = ViewHelper.getColor(context,R.color.mm_rowbkgrd_heading);
        whiteColor             = ViewHelper.getColor(context,R.color.white);
        versionBackgroundColor = ViewHelper.getColor(context, R.color.mm_rowbkgrd_version);
    }

    //region @@ private methods

    private int     getBadgeCount() {

        // Without a badge view the count is 0, and updateBadge then has nothing to change.
        if (getBadgeView()==null)
            return 0;
        // Otherwise the count is item.getPosition(); a value of 0 makes updateBadge hide the
        // badge.
        return item.getPosition();

    } // getBadgeCount

    private String  getHeadingText() {

        return getText(true,false);

    } // getHeadingText

    private String  getRowText() {

        return getText(false,false);

    } // getRowText

    /**
     * Returns the bound item's header or label. With transContent set, a non-system item that has
     * a menu key is looked up as a string resource by that key, and the raw text is kept whenever
     * any step yields null. Both callers pass false, so only the raw text comes back.
     */
    private String  getText(boolean hdr, boolean transContent) {

        if (item==null)
            return null;
        String  text = hdr ? item.getHeader() : item.getLabel();

        if (!transContent)
            return text;

        // --- ...else has transContent flag raised
        //     if item is system item, bypass automatic translation, return text
        if (item.isSystemItem())
            return text;

        String  menuKey = item.getMenuKey();
        if (menuKey==null)
            return text;

        String  itemText = StringUtils.getStringResourceByName(menuKey,activity);
        if (itemText==null)
            return text;
        return itemText;

    } // getText

    private TextView getLabelView() {

        // The first call finds and caches the view, and later binds reuse it.
        if (label==null)
            label = (TextView)rowView.findViewById(R.id.mr_label);
        return label;

    } // getLabelView

    private void    hideIcon() {

        ImageView iconView = getIconView();
        if (iconView==null)
            return;

        iconView.setVisibility(View.GONE);

    } // hideIcon

    /**
     * Shows the raw label centred in the forecast-update style; it needs a bound item, because
     * item.getLabel() runs before any null check.
     */
    private void    showForecastUpdate() {

        String      text = item.getLabel();
        TextView    tv   = getLabelView();
        if (tv==null) {
            CLogger.warn(TAG,"setAsForecastUpdate -- Textview is null!");
            return;
        }

        updateBadge();
        tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tv.setText(text);
        ViewHelper.setTextAppearance(tv, R.style.ForecastUpdateTextAppearance);

        // --- make ForecastUpdate line unclickable
        tv.setOnClickListener(this);
        // setOnClickListener marks the view clickable, so setClickable(false) must follow it to
        // leave the line unclickable.
        tv.setClickable(false);

        // A positive header height sets the row height through the 1 px wide spacer image; with
        // zero or less the icon is only hidden.
        if (headerHeight>0)
            showSpacer(headerHeight);
        else
            hideIcon();

    } // showForecastUpdate

    // top-level header: hides the icon and uses the heading background color
    private void    showHeading() {

        String      text = getHeadingText();
        TextView    tv   = getLabelView();
        if (tv==null) {
            CLogger.warn(TAG,"setAsHeading -- TextView is null!");
            return;
        }

        updateBadge();
        if (text==null || text.length()==0)
            text = "";

        // The parent layout gets the same colour so that no other colour shows around the label.
        setHeadingColors(tv, headingBackgroundColor);

        tv.setGravity(Gravity.LEFT);
        tv.setText(text);
        ViewHelper.setTextAppearance(tv,R.style.PWListHeadingTextAppearance);

        // Keeps long headings to one line, and the cleared listener makes headings inert.
        tv.setSingleLine(true);
        tv.setOnClickListener(null);
        hideIcon();

    } // showHeading

    private void    showRow() {

        String  text       = getRowText();
        String  link       = item.getUrl();
        boolean isDimmed   = item.isDimmed();

        TextView    tv = getLabelView();
        if (tv==null) {
            CLogger.warn(TAG,"setAsRow -- TextView is null!");
            return;
        }

        updateBadge();
        // Strips one trailing '#' for display, e.g. 'Tides#' shows as 'Tides'.
        if (text!=null && text.endsWith("#"))
            text = text.substring(0,text.length()-1);

        // Clears any background left on a reused row view by an earlier bind.
        rowView.setBackground(null);

        // The icon is hidden here; bind calls showIcon afterwards, and that shows it again when
        // the item has a prefix.
        hideIcon();

        if ( text!=null )
            tv.setText(text);
        else
            tv.setText("");

        Context   c = tv.getContext();
        // Size, gravity and colour are set after the style so that they override it.
        ViewHelper.setTextAppearance(tv, R.style.PWListDefaultTextAppearance);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv.setGravity(Gravity.LEFT);

        Resources   res   = activity.getResources();

            // Dimmed items get grey text and the others black.
            int     color = isDimmed ? ViewHelper.getColor(c,R.color.pw_menu_grey) : ViewHelper.getColor(c,R.color.pw_menu_black);
            tv.setTextColor(color);
            tv.setPadding(rowPadding, 0, 0, 0);
            tv.setSingleLine(true);

        int   color2 = normalBackgroundColor;
        tv.setBackgroundColor(color2);
        ((LinearLayout)tv.getParent()).setBackgroundColor(color2);

        // Only rows with a URL get this wrapper as click listener, and onClick checks hasUrl
        // again.
        if (link != null && link.length() > 0) {
            tv.setOnClickListener(this);
        } else {
            tv.setOnClickListener(null);
        }

        // The spacer sets the row height; showIcon may then replace it with the real icon and that
        // icon's layout params.
        showSpacer(normalRowHeight);

    } // showRow

    // shows a transparent spacer image of the given height in the icon view
    private void    showSpacer(int height) {

        ImageView   iconView = getIconView();
        if (iconView==null)
            return;

        String      icon     = "trans_1x80";
        Context     ctext    = iconView.getContext();
        int         imageId  = AppUtils.getDrawableResId(ctext, icon);
        try {
            // getDrawableResId signals an unknown name with Integer.MIN_VALUE, which is logged
            // instead of passed to setImageResource.
            if (Integer.MIN_VALUE!=imageId)
                iconView.setImageResource(imageId);
            else
                CLogger.infoWithTag(TAG,"spacerIcon -- imageId was invalid");
        }
        catch (Exception xcp) {
            CLogger.logAtPriorityWithThrowable(TAG,Log.ERROR,"spacerIcon -- problem: ",xcp);
        }

        try {
            // A 1 px wide image of the given height holds the row at that height, e.g. height 48
            // gives a 1 x 48 view.
            iconView.setLayoutParams(new LinearLayout.LayoutParams(1, height));
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iconView.setPadding(0,0,0,0);
            iconView.setVisibility(View.VISIBLE);
            iconView.setAlpha(1F);
          }
        catch (Exception xcp) {
            CLogger.logAtPriorityWithThrowable(TAG,Log.ERROR,"spacerIcon -- problem: ", xcp);
        }

    } // showSpacer

    private void    showVersion() {

        String      text = getRowText();
        TextView    tv = getLabelView();

        if (tv==null) {
            CLogger.warn(TAG,"setAsVersion -- TextView is null!");
            return;
        }

        updateBadge();
        if (text==null || text.length()==0)
            text = "";

        // Prefixes 'v' only to non-empty text, e.g. '3.2' becomes 'v3.2', while empty text stays
        // empty.
        if (!TextUtils.isEmpty(text))
            text = "v"+text;

        tv.setBackgroundColor(versionBackgroundColor);
        ((LinearLayout)tv.getParent()).setBackgroundColor(versionBackgroundColor);

        tv.setGravity(Gravity.RIGHT);
        tv.setText(text);
        ViewHelper.setTextAppearance(tv,R.style.VersionTextAppearance);

        // This listener is what performClick from onTouch reaches.
        tv.setOnClickListener(this);

        // clicks are performed from onTouch() on action up
        tv.setOnTouchListener(this);
        // Comes after setOnClickListener, which had made the view clickable, so normal click
        // handling stays off.
        tv.setClickable(false);

        if (headerHeight>0)
            showSpacer(headerHeight);
        else
            hideIcon();

    } // showVersion

    private void    setHeadingColors(TextView tv, int color) {

        ((LinearLayout)tv.getParent()).setBackgroundColor(color);
        tv.setBackgroundColor(color);

    } // setHeadingColors

    /**
     * Does nothing when the item has no prefix, so the spacer set by showRow stays.
     */
    private void    showIcon() {

        String  iconUri = item.getPrefix();
        boolean isDimmed = item.isDimmed();
        if (iconUri==null || iconUri.length()==0)
            return;

        ImageView iconView = getIconView();
        if (iconView==null)
            return;

        Context   ctext  = iconView.getContext();
        int       imageId = AppUtils.getDrawableResId(ctext, iconUri);

        if (Integer.MIN_VALUE!=imageId)
            iconView.setImageResource(imageId);
        else
            CLogger.infoWithTag(TAG,"setIcon -- imageId was invalid");

        // Explicit icon-sized params replace the 1 px spacer params set by showSpacer.
        iconView.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, iconHeight));
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setVisibility(View.VISIBLE);
        // Dimmed items draw the icon at 40 percent opacity.
        iconView.setAlpha(isDimmed ? .4F : 1F);
        // Listeners are cleared first so that a reused view keeps none from an earlier bind when
        // the new row has no URL.
        iconView.setOnClickListener(null);
        iconView.setOnTouchListener(null);

        String  link = item.getUrl();
        if (link!=null && link.length()>0) {
            iconView.setOnClickListener(this);
            iconView.setOnTouchListener(this);
        }

    } // showIcon

    // shows the badge count, or hides the badge when the count is zero
    private void    updateBadge() {

        int   count = getBadgeCount();
        // getBadgeCount has already run the lookup, so a null badge here means the layout has no
        // badge view.
        if (badge!=null) {
            if (count==0) {
                badge.setVisibility(View.GONE);
            }
            else {
                badge.setText(String.valueOf(count));
                badge.setVisibility(View.VISIBLE);
            }
        }
    } // updateBadge

    //endregion

    //region @@ protected methods

    TextView getBadgeView() {
        if (badge==null)
            badge = (TextView)rowView.findViewById(R.id.mr_badge);
        return badge;
    }

    ImageView getIconView() {

        if (icon==null)
            icon = (ImageView)rowView.findViewById(R.id.mr_icon);
        return icon;

    } // getIconView

    //endregion

    //region @@ method overrides

    @Override
    public void onClick(View view) {

        // Clicks before any bind, or on rows without a URL, are ignored.
        if (item==null || !item.hasUrl())
            return;

        // A zero-delay post runs onMenuSelected on a later pass of the view's message queue, after
        // the current dispatch returns; exceptions from it are logged, not rethrown.
        view.postDelayed(new Runnable() {

            private static final String RUN_TAG = "loadIt";

            @Override
            public void run() {
                try {
                    activity.onMenuSelected(item);
                } catch(Exception err) {
                    CLogger.errorWithThrowable(RUN_TAG,"problem in loadIt",err);
                }
            } // run
        },0);

    } // onClick

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // --- accessibility: custom view should invoke performClick method
        //     if the custom view has no focus
        if (event.getAction()==MotionEvent.ACTION_UP && !view.hasFocus()) {
            // Returning true consumes the up event, so the view's own click handling does not fire
            // as well; other actions, or a focused view, fall through to the default handling.
            view.performClick();
            return true;
        }

        return false;

    } // onTouch

    //endregion

    //region @@ methods

    // sets the current menu row definition and decides
    // which display form to use; a normal row is used when nothing else matches
    void    bind(MenuRow row, int position, boolean isSelected) {

        // --- decorate view for the current row
        item = row;
        this.position = position;
        this.isSelected = isSelected;

        String      menuId = row.getMenuId();
        // Checks run in order, so header-only takes precedence over the Version and FcastUpdate
        // ids.
        if ( row.isHeaderOnly() ) {
            showHeading();
            showHeading();
        }
        else if ("Version".equals(menuId)) {
            showVersion();
        }
        else if ("FcastUpdate".equals(menuId)) {
            showForecastUpdate();
        }
        else {
            // showRow hides the icon and sets the spacer, so showIcon must run after it to show
            // the icon again.
            showRow();
            showIcon();
        }

    } // bind

    //endregion

} // class MenuRowWrapper
