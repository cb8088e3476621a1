package com.evledor.offshore.utils;

import android.support.annotation.Keep;

@Keep
public enum StreamType {
    INVALID,

    BZIP,    //PW object has been bzipped
    GZIP,    //PW object has been gzipped
    HTML,    //buffer is HTML
    OTHER
}
