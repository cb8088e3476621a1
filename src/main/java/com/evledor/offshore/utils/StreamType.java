package com.evledor.offshore.utils;

import androidx.annotation.Keep;

@Keep
public enum StreamType {
    INVALID,

    BZIP,    //PW object has been bzipped
    GZIP,    //PW object has been gzipped
    HTML,    //buffer is HTML
    OTHER
}
