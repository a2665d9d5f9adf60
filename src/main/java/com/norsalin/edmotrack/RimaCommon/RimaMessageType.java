package com.norsalin.edmotrack.RimaCommon;

/**
 * What a start command asks of RimaService; sent as the serializable extra
 * "com.norsalin.edmotrack.ServerMessageType".
 */
public enum RimaMessageType {
    StartService,
    UpdateMode,
    StopService,
    UpdateUserInfo,
    UpdateActivity
}
