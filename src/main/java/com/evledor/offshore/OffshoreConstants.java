/*
 * Declares shared string constants, one group prefixed DOWNLOADER_ and one of upper-case codes
 * such as GFS and ECMWF, plus two int limits for retries and pending downloads.
 */
package com.evledor.offshore;

public class OffshoreConstants
{
    public static final String DOWNLOADER_EMAIL = "email";
    public static final String DOWNLOADER_TAB = "tab";
    public static final String DOWNLOADER_IRIDIUMEXEC = "iridiumexec";
    public static final String DOWNLOADER_IRIDIUMGO = "iridium";
    public static final String DOWNLOADER_SATELLITE = "satellite";
    public static final String DOWNLOADER_SATFI = "satfi";
    public static final String DOWNLOADER_WEB = "web";
    public static final String DOWNLOADER_OPTIMIZER = "optimizer";
    public static final String DOWNLOADER_NONE = "none";

    /**
     * Unlike the string constants, these two are neither final nor compile-time constants, so any
     * code can reassign them at run time and every reader sees the current value rather than an
     * inlined copy.
     */
    public static int maxRetries = 6;
    public static int maxPendingDownloads = 11;

    public static final String GFS = "GFS";
    public static final String ECMWF = "ECMWF";
    public static final String UKMO = "UKMO";
    public static final String ECMWF9 = "ECMWF9";
    public static final String PWC = "PWC";
    public static final String PWE = "PWE";
    public static final String PWG = "PWG";
    public static final String GFS_SPECIAL = "GFS.SPECIAL";
    public static final String ECMWF_SPECIAL = "ECMWF.SPECIAL";
    public static final String SPIRE = "SPIRE";
    public static final String SST = "SST";
    public static final String CMC = "CMC";
}
