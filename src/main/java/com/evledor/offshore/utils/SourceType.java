package com.evledor.offshore.utils;

/**
 * IridiumExecHelper acts only on SETTING; DATA and UNKNOWN updates are ignored.
 */
public enum SourceType {
    UNKNOWN,

    // SourceType.SETTING represents a settings update
    SETTING,

    DATA;


}
