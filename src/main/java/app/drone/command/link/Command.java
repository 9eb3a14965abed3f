package app.drone.command.link;

/**
 * hasSeq is derived from the header alone; requiresAck defaults to true. Headers 0x50, 0x70 and
 * 0x88 therefore carry a sequence number but are sent only once. ACK_LOG and ACK_LOG_CONFIG share
 * a command code and differ only in header.
 */
public enum Command {
    // 0x60 type commands carry no sequence number
    REQ_IFRAME(0x60, 0x25, false),
    SEND_STICK(0x60, 0x50, false),
    // 0x68 and 0x48 type commands are resent up to five times until cancelled
    TAKEOFF(0x68, 0x54), //84
    SET_MAX_ALT(0x68, 0x58),
    SET_LOWBATT(0x68, 0x1055),
    SET_JPG_QUAL(0x68, 0x37), //55
    SET_EV(0x68, 0x34), //52
    SET_BITRATE(0x68, 0x20), //32
    SET_CAM_MODE_VIDEO(0x68, 0x31), //49
    TAKE_PIC(0x68, 0x30), //48
    ACK_FILE_PIECE(0x50, 0x63), //99
    ACK_FILE_SIZE(0x50, 0x62), //98
    ACK_FILE_DONE(0x48, 0x64), //100
    ACK_LOG(0x50, 0x1050), //4176
    QUERY_ATT(0x48, 0x1059), //4185
    QUERY_MAX_ALT(0x48, 0x1056), //4182
    TIMESTAMP(0x50, 0x46), //70
    FLIGHT_PROG(0x68, 0x80), //128
    ACK_FLIGHT_PROG(0x68, 0x81), //129
    QUERY_LOW_BATT(0x48, 0x1057), //4183
    THROW_TAKEOFF(0x48, 0x5d), //93
    SET_ATT(0x68, 0x1058), //4184
    LAND(0x68, 0x55), //85
    QUERY_BITRATE(0x48, 0x28), //40
    FLIP(0x70, 0x5c), //92
    LAND_HAND(0x48, 0x5e), //94
    CALIBRATION(0x68, 0x1054), //4180
    SET_EIS(0x68, 0x24), //36
    SET_REGION(0x68, 0x16), //22
    QUERY_REGION(0x48, 0x15), //21
    QUERY_FIRMWARE(0x48, 0x45), //69
    SET_RECORDING(0x68, 0x32), //50
    RESET(0x68, 0x19), //25
    QUERY_SSID(0x48, 0x11), //17
    SET_SSID(0x68, 0x12), //18
    QUERY_WIFIPWD(0x48, 0x13), //19
    SET_WIFIPWD(0x68, 0x14), //20
    QUERY_ACTIVATION_TS(0x48, 0x47), //71
    QUERY_ACTIVATION_STATE(0x48, 0x4b), //75
    SET_ACTIVATION_TIMESTAMP(0x68, 0x4c), //76
    SET_BITRATE_DYN(0x68, 0x21), //33
    ACK_LOG_CONFIG(0x88, 0x1050); //4176

    // Command code, written after the packet type byte
    public final short commandCode;
    // Packet type byte
    public final byte header;
    // Set for 0x68 and 0x48 type commands, which are resent
    public final boolean hasSeq;
    // Whether a sequence number is written into the packet
    public final boolean requiresAck;

    Command(int header, int commandCode) {
        this(header, commandCode, true);
    }

    /**
     * The header is masked to one byte and the command code is narrowed to a short.
     */
    Command(int header, int commandCode, boolean requiresAck) {
        this.commandCode = (short)commandCode;
        this.header = (byte)(header & 0xff);
        this.hasSeq = (header == 0x68 || header == 0x48);
        this.requiresAck = requiresAck;
    }
}
