package com.evledor.offshore.expnd;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The service that downloads the app's expansion files; PWDownloaderActivity names it to the
 * downloader library's marshallers.
 */
public class PWDownloaderService extends DownloaderService
{
}
