/*
 * Publishes a long list of int constants, each a public static final field read by name elsewhere.
 * Most get their value from an initializer on the declaration line. The rest are blank finals,
 * which the static blocks placed after each group assign exactly once when the class is
 * initialized. Taken in declaration order, with block-assigned fields counted where they are
 * declared, the values rise strictly from 2130968578 to 2130969760, so no two fields share a
 * value.
 */
package app.res;

/**
 * Final and without a declared constructor, so the compiler supplies a public no-argument one; an
 * instance would hold nothing, since every member here is static.
 */
public final class AttrIds {
    /**
     * A literal initializer makes this a constant variable. javac copies 2130968578 into each
     * class that reads it, so a changed value reaches only callers that are recompiled. It may
     * also serve as a switch case label or an annotation element value.
     */
    public static final int actionBarDivider = 2130968578;
    public static final int actionBarItemBackground = 2130968579;
    /**
     * Declared without a value; the block below assigns 2130968580, which falls between
     * actionBarItemBackground (2130968579) and actionBarSize (2130968581). Java requires a blank
     * static final to be assigned exactly once in a static initializer, so dropping that
     * assignment or adding a second one fails to compile.
     */
    public static final int actionBarPopupTheme;
    public static final int actionBarSize;
    public static final int actionBarSplitStyle = 2130968582;
    public static final int actionBarStyle;
    public static final int actionBarTabBarStyle;
    public static final int actionBarTabStyle;
    public static final int actionBarTabTextStyle;
    public static final int actionBarTheme;
    public static final int actionBarWidgetTheme;
    public static final int actionButtonStyle = 2130968589;
    public static final int actionDropDownStyle;
    public static final int actionLayout = 2130968591;
    public static final int actionMenuTextAppearance = 2130968592;

    static {
        actionBarPopupTheme = 2130968580;
        actionBarSize = 2130968581;
        actionBarStyle = 2130968583;
        actionBarTabBarStyle = 2130968584;
        actionBarTabStyle = 2130968585;
        actionBarTabTextStyle = 2130968586;
        actionBarTheme = 2130968587;
        actionBarWidgetTheme = 2130968588;
        actionDropDownStyle = 2130968590;
    }

    public static final int actionMenuTextColor = 2130968593;
    public static final int actionModeBackground = 2130968594;
    public static final int actionModeCloseButtonStyle = 2130968595;
    public static final int actionModeCloseContentDescription = 2130968596;
    public static final int actionModeCloseDrawable = 2130968597;
    public static final int actionModeCopyDrawable = 2130968598;
    public static final int actionModeCutDrawable = 2130968599;
    public static final int actionModeFindDrawable = 2130968600;
    public static final int actionModePasteDrawable = 2130968601;
    public static final int actionModePopupWindowStyle;
    public static final int actionModeSelectAllDrawable = 2130968603;
    public static final int actionModeShareDrawable = 2130968604;
    public static final int actionModeSplitBackground = 2130968605;
    public static final int actionModeStyle;
    public static final int actionModeTheme = 2130968607;
    public static final int actionModeWebSearchDrawable = 2130968608;
    public static final int actionOverflowButtonStyle;
    public static final int actionOverflowMenuStyle;
    public static final int actionProviderClass = 2130968611;

    static {
        actionModePopupWindowStyle = 2130968602;
        actionModeStyle = 2130968606;
        actionOverflowButtonStyle = 2130968609;
        actionOverflowMenuStyle = 2130968610;
    }

    /**
     * The values do not form a dense range. actionProviderClass holds 2130968611 and this field
     * holds 2130968613, and no field here holds 2130968612, so one field's value can't be derived
     * from another by adding an offset.
     */
    public static final int actionViewClass = 2130968613;
    public static final int activityChooserViewStyle = 2130968615;
    public static final int alertDialogButtonGroupStyle = 2130968621;
    public static final int alertDialogCenterButtons;
    public static final int alertDialogStyle;
    public static final int alertDialogTheme;
    public static final int allowStacking = 2130968628;
    public static final int alphabeticModifiers = 2130968630;

    static {
        alertDialogCenterButtons = 2130968622;
        alertDialogStyle = 2130968623;
        alertDialogTheme = 2130968624;
    }

    public static final int arrowHeadLength = 2130968639;
    public static final int arrowShaftLength = 2130968640;
    public static final int autoCompleteTextViewStyle;
    public static final int autoSizeMaxTextSize = 2130968644;
    public static final int autoSizeMinTextSize = 2130968645;

    static {
        // A block with a single assignment gives the same run-time value as an initializer would.
        // Even so, autoCompleteTextViewStyle is not a compile-time constant, so its value is not
        // copied into callers.
        autoCompleteTextViewStyle = 2130968643;
    }

    public static final int autoSizePresetSizes = 2130968646;
    public static final int autoSizeStepGranularity = 2130968647;
    public static final int autoSizeTextType = 2130968648;
    public static final int background = 2130968650;
    public static final int backgroundSplit = 2130968657;
    public static final int backgroundStacked = 2130968658;
    public static final int backgroundTint = 2130968659;
    public static final int backgroundTintMode = 2130968660;
    public static final int barLength = 2130968667;
    public static final int borderlessButtonStyle = 2130968686;
    public static final int buttonBarButtonStyle = 2130968704;
    public static final int buttonBarNegativeButtonStyle = 2130968705;
    public static final int buttonBarNeutralButtonStyle = 2130968706;
    public static final int buttonBarPositiveButtonStyle = 2130968707;
    public static final int buttonBarStyle = 2130968708;
    public static final int buttonCompat = 2130968709;
    public static final int buttonGravity = 2130968710;
    public static final int buttonIconDimen = 2130968711;
    public static final int buttonPanelSideLayout = 2130968712;
    /**
     * Moving 2130968714 onto this declaration would turn buttonStyle into a constant variable.
     * Classes compiled afterwards would then embed the number instead of reading the field, so a
     * later change would not reach them without recompiling.
     */
    public static final int buttonStyle;

    static {
        buttonStyle = 2130968714;
    }

    public static final int buttonStyleSmall = 2130968715;
    public static final int buttonTint = 2130968716;
    public static final int buttonTintMode = 2130968717;
    public static final int checkMarkCompat = 2130968739;
    public static final int checkMarkTint = 2130968740;
    public static final int checkMarkTintMode = 2130968741;
    public static final int checkboxStyle;
    public static final int checkedTextViewStyle;
    public static final int closeIcon = 2130968788;
    public static final int closeItemLayout = 2130968795;
    public static final int collapseContentDescription = 2130968796;

    static {
        checkboxStyle = 2130968742;
        checkedTextViewStyle = 2130968752;
    }

    public static final int collapseIcon = 2130968797;
    public static final int color = 2130968807;
    public static final int colorAccent;
    public static final int colorBackgroundFloating = 2130968809;
    public static final int colorButtonNormal;
    public static final int colorControlActivated;
    public static final int colorControlHighlight;
    public static final int colorControlNormal;
    public static final int colorError = 2130968815;
    public static final int colorPrimary;
    public static final int colorPrimaryDark = 2130968834;
    public static final int colorSwitchThumbNormal;

    static {
        colorAccent = 2130968808;
        colorButtonNormal = 2130968810;
        colorControlActivated = 2130968812;
        colorControlHighlight = 2130968813;
        colorControlNormal = 2130968814;
        colorPrimary = 2130968832;
        colorSwitchThumbNormal = 2130968845;
    }

    public static final int commitIcon = 2130968848;
    public static final int contentDescription = 2130968857;
    public static final int contentInsetEnd = 2130968858;
    public static final int contentInsetEndWithActions = 2130968859;
    public static final int contentInsetLeft = 2130968860;
    public static final int contentInsetRight = 2130968861;
    public static final int contentInsetStart = 2130968862;
    public static final int contentInsetStartWithNavigation = 2130968863;
    public static final int controlBackground = 2130968873;
    public static final int customNavigationLayout = 2130968901;
    public static final int defaultQueryHint = 2130968910;
    public static final int dialogCornerRadius = 2130968917;
    public static final int dialogPreferredPadding = 2130968922;
    public static final int dialogTheme;

    static {
        // dialogTheme (2130968923) directly follows dialogPreferredPadding (2130968922) in value.
        // A new field placed between them in declaration order could not keep the strictly rising
        // order, since no int lies between the two.
        dialogTheme = 2130968923;
    }

    public static final int displayOptions = 2130968926;
    public static final int divider = 2130968927;
    public static final int dividerHorizontal = 2130968929;
    public static final int dividerPadding = 2130968932;
    public static final int dividerVertical = 2130968934;
    public static final int drawableBottomCompat = 2130968939;
    public static final int drawableEndCompat = 2130968940;
    public static final int drawableLeftCompat = 2130968941;
    public static final int drawableRightCompat = 2130968942;
    public static final int drawableSize = 2130968943;
    public static final int drawableStartCompat = 2130968944;
    public static final int drawableTint = 2130968945;
    public static final int drawableTintMode = 2130968946;
    public static final int drawableTopCompat = 2130968947;
    public static final int drawerArrowStyle;
    public static final int dropDownListViewStyle;

    static {
        drawerArrowStyle = 2130968948;
        dropDownListViewStyle = 2130968951;
    }

    /**
     * Java names are case-sensitive, so dropDownListViewStyle and dropdownListPreferredItemHeight
     * are distinct fields with distinct values, 2130968951 and 2130968952. A lookup by name that
     * ignores case would match both.
     */
    public static final int dropdownListPreferredItemHeight = 2130968952;
    public static final int editTextBackground = 2130968956;
    public static final int editTextColor = 2130968957;
    public static final int editTextStyle;
    public static final int elevation = 2130968960;
    public static final int emojiCompatEnabled = 2130968964;
    public static final int expandActivityOverflowButtonDrawable = 2130968986;
    public static final int firstBaselineToTopHeight = 2130969018;
    public static final int fontFamily = 2130969049;
    public static final int fontVariationSettings = 2130969058;
    public static final int gapBetweenBars = 2130969064;
    public static final int goIcon = 2130969066;
    public static final int height = 2130969071;
    public static final int hideOnContentScroll = 2130969078;
    public static final int homeAsUpIndicator;
    public static final int homeLayout = 2130969085;

    static {
        editTextStyle = 2130968959;
        homeAsUpIndicator = 2130969084;
    }

    public static final int icon = 2130969089;
    public static final int iconTint = 2130969096;
    public static final int iconTintMode = 2130969097;
    public static final int iconifiedByDefault = 2130969098;
    public static final int imageButtonStyle;
    public static final int indeterminateProgressStyle = 2130969109;

    static {
        imageButtonStyle = 2130969103;
    }

    public static final int initialActivityCount = 2130969115;
    public static final int isLightTheme = 2130969118;
    public static final int itemPadding = 2130969132;
    public static final  int lastBaselineToBottomHeight = 2130969159;
    public static final int layout = 2130969161;
    public static final int lineHeight = 2130969237;
    public static final int listChoiceBackgroundIndicator = 2130969240;
    public static final int listChoiceIndicatorMultipleAnimated = 2130969241;
    public static final int listChoiceIndicatorSingleAnimated = 2130969242;
    public static final int listDividerAlertDialog = 2130969243;
    public static final int listItemLayout = 2130969244;
    public static final int listLayout = 2130969245;
    public static final int listMenuViewStyle;
    public static final int listPopupWindowStyle;

    static {
        listMenuViewStyle = 2130969246;
        listPopupWindowStyle = 2130969247;
    }

    public static final int listPreferredItemHeight = 2130969248;
    public static final int listPreferredItemHeightLarge = 2130969249;
    public static final int listPreferredItemHeightSmall = 2130969250;
    public static final int listPreferredItemPaddingEnd = 2130969251;
    public static final int listPreferredItemPaddingLeft = 2130969252;
    public static final int listPreferredItemPaddingRight = 2130969253;
    public static final int listPreferredItemPaddingStart = 2130969254;
    public static final int logo = 2130969255;
    public static final int logoDescription = 2130969257;
    public static final int maxButtonHeight = 2130969302;
    public static final int measureWithLargestChild = 2130969310;
    public static final int menu = 2130969311;
    public static final int multiChoiceItemLayout = 2130969356;
    public static final int navigationContentDescription = 2130969357;
    public static final int navigationIcon = 2130969358;
    public static final int navigationMode = 2130969360;
    public static final int numericModifiers = 2130969368;
    public static final int overlapAnchor = 2130969378;
    public static final int paddingBottomNoButtons = 2130969380;
    public static final int paddingEnd = 2130969382;
    public static final int paddingStart = 2130969385;
    public static final int paddingTopNoTitle = 2130969386;
    public static final int panelBackground = 2130969388;
    public static final int panelMenuListTheme;

    static {
        // The block gives panelMenuListTheme 2130969389, one above panelBackground and one below
        // panelMenuListWidth, so the three panel fields hold consecutive values.
        panelMenuListTheme = 2130969389;
    }

    public static final int panelMenuListWidth = 2130969390;
    public static final int popupMenuStyle = 2130969412;
    public static final int popupTheme = 2130969413;
    public static final int popupWindowStyle = 2130969414;
    public static final int preserveIconSpacing = 2130969429;
    public static final int progressBarPadding = 2130969432;
    public static final int progressBarStyle = 2130969433;
    public static final int queryBackground = 2130969437;
    public static final int queryHint = 2130969438;
    public static final int radioButtonStyle;
    public static final int ratingBarStyle;

    static {
        radioButtonStyle = 2130969440;
        ratingBarStyle = 2130969442;
    }

    public static final int ratingBarStyleIndicator = 2130969443;
    public static final int ratingBarStyleSmall = 2130969444;
    public static final int searchHintIcon = 2130969465;
    public static final int searchIcon = 2130969466;
    public static final int searchViewStyle;
    public static final int seekBarStyle;

    static {
        searchViewStyle = 2130969467;
        seekBarStyle = 2130969472;
    }

    public static final int selectableItemBackground = 2130969474;
    public static final int selectableItemBackgroundBorderless = 2130969475;
    public static final int showAsAction = 2130969487;
    public static final int showDividers = 2130969489;
    public static final int showText = 2130969493;
    public static final int showTitle = 2130969494;
    public static final int singleChoiceItemLayout = 2130969498;
    public static final int spinBars = 2130969508;
    public static final int spinnerDropDownItemStyle = 2130969509;
    public static final int spinnerStyle;

    static {
        // spinnerStyle takes 2130969510, one above spinnerDropDownItemStyle (2130969509), which is
        // declared just before it.
        spinnerStyle = 2130969510;
    }

    public static final int splitTrack = 2130969515;
    public static final int srcCompat = 2130969521;
    public static final int state_above_anchor = 2130969529;
    public static final int subMenuArrow = 2130969540;
    public static final int submitBackground = 2130969545;
    public static final int subtitle = 2130969546;
    public static final int subtitleTextAppearance = 2130969548;
    public static final int subtitleTextColor = 2130969549;
    public static final int subtitleTextStyle = 2130969550;
    public static final int suggestionRowLayout = 2130969554;
    public static final int switchMinWidth = 2130969558;
    public static final int switchPadding = 2130969559;
    public static final int switchStyle;

    static {
        switchStyle = 2130969562;
    }

    public static final int switchTextAppearance = 2130969563;
    public static final int textAllCaps = 2130969598;
    public static final int textAppearanceLargePopupMenu = 2130969621;
    public static final int textAppearanceListItem = 2130969623;
    public static final int textAppearanceListItemSecondary = 2130969624;
    public static final int textAppearanceListItemSmall = 2130969625;
    public static final int textAppearancePopupMenuHeader = 2130969627;
    public static final int textAppearanceSearchResultSubtitle = 2130969628;
    public static final int textAppearanceSearchResultTitle = 2130969629;
    public static final int textAppearanceSmallPopupMenu = 2130969630;
    public static final int textColorAlertDialogListItem = 2130969641;
    public static final int textColorSearchUrl;

    static {
        // textColorSearchUrl (2130969642) directly follows textColorAlertDialogListItem
        // (2130969641); the inline textLocale then jumps to 2130969653.
        textColorSearchUrl = 2130969642;
    }

    public static final int textLocale = 2130969653;
    public static final int theme = 2130969663;
    public static final int thickness = 2130969665;
    public static final int thumbTextPadding = 2130969671;
    public static final int thumbTint = 2130969672;
    public static final int thumbTintMode = 2130969673;
    public static final int tickMark = 2130969677;
    public static final int tickMarkTint = 2130969678;
    public static final int tickMarkTintMode = 2130969679;
    public static final int tint = 2130969681;
    public static final int tintMode = 2130969682;
    public static final int title = 2130969683;
    public static final int titleMargin = 2130969687;
    public static final int titleMarginBottom = 2130969688;
    public static final int titleMarginEnd = 2130969689;
    public static final int titleMarginStart = 2130969690;
    public static final int titleMarginTop = 2130969691;
    public static final int titleMargins = 2130969692;
    public static final int titleTextAppearance = 2130969694;
    public static final int titleTextColor = 2130969695;
    public static final int titleTextStyle = 2130969696;
    public static final int toolbarNavigationButtonStyle;
    public static final int toolbarStyle;

    static {
        toolbarNavigationButtonStyle = 2130969698;
        toolbarStyle = 2130969699;
    }

    public static final int tooltipForegroundColor = 2130969701;
    public static final int tooltipFrameBackground = 2130969702;
    public static final int tooltipText = 2130969704;
    public static final int track = 2130969709;
    public static final int trackTint = 2130969716;
    public static final int trackTintMode = 2130969717;
    public static final int viewInflaterClass = 2130969736;
    public static final int voiceIcon = 2130969742;
    /**
     * windowActionBar through windowNoTitle take the consecutive values 2130969751 to 2130969760:
     * ten fields with no gap, all set inline.
     */
    public static final int windowActionBar = 2130969751;
    public static final int windowActionBarOverlay = 2130969752;
    public static final int windowActionModeOverlay = 2130969753;
    public static final int windowFixedHeightMajor = 2130969754;
    public static final int windowFixedHeightMinor = 2130969755;
    public static final int windowFixedWidthMajor = 2130969756;
    public static final int windowFixedWidthMinor = 2130969757;
    public static final int windowMinWidthMajor = 2130969758;
    public static final int windowMinWidthMinor = 2130969759;
    /**
     * windowNoTitle holds the largest value, 2130969760, which is still below Integer.MAX_VALUE
     * (2147483647), so every field is a positive int.
     */
    public static final int windowNoTitle = 2130969760;
}
