/*
 * Holds command codes as string constants, one per operation, grouped by area under the section
 * comments; the class has no behavior of its own. Checked across the whole class, no two constants
 * share a value, so each code picks out exactly one constant, and a new constant needs a code not
 * already used here. The codes are short and mostly letters, so the constant names, not the
 * values, are what callers should read.
 */
package Communication;

public final class Commands
{
        // General
    public static final String INITIALIZE_DRIVES_CONFIGURATION = "IDC";
    /**
     * Password change and the abort pair are distinct codes, so cancelling an abort is its own
     * command and not a variant of the abort code.
     */
    public static final String CHANGE_ROOT_PASSWORD = "CRP";
    public static final String ABORT_OPERATION = "AO";
    public static final String CANCEL_ABORT_OPERATION = "CAO";

    /**
     * Status and identify queries sit in the general section beside the setup and abort codes.
     */
    public static final String GET_STATUS_FOR_MONITOR = "GSFM";
    public static final String IDENTIFY_DEVICE = "ID";

    /**
     * Target file operations; the exFAT free-space and format commands have codes of their own,
     * apart from the generic file ones.
     */
    public static final String OPEN_EXISTING_FILE_ON_TARGET = "OEFOT";
    public static final String CREATE_OR_PREALLOCATE_FILE_ON_TARGET = "COPFOT";
    public static final String CHECK_FILE_ON_TARGET_CHANGED = "CFOTC";
    public static final String GET_FREE_SPACE_EXFAT = "GFSE";
    public static final String FORMAT_DRIVE_EX_FAT = "FDEF";

    public static final String LIST_FILES_ON_TARGET = "LFOT";

    public static final String SET_CHANNEL_MODE = "SCM";

    /**
     * The plain, 48 and unknown-transfer-size variants each have a separate code, so the variant
     * is carried by the code itself.
     */
    public static final String PROCESS_ATA_COMMAND = "PAC";
    public static final String PROCESS_ATA_COMMAND_48 = "PAC48";
    public static final String PROCESS_ATA_COMMAND_WITH_UNKNOWN_TRANSFER_SIZE = "PACWUTS";

    /**
     * Byte, word, status and sector access plus resets; RESET's code is a single letter and still
     * differs from every longer code that starts with the same letter.
     */
    public static final String READ_BYTE = "RB";
    public static final String READ_SECTOR_DIRECT = "RSD";
    public static final String READ_STATUS = "RS";
    public static final String READ_STATUS_IMMEDIATE = "RSI";
    public static final String READ_WORD = "RW";
    public static final String RESET = "R";
    public static final String HARD_RESET = "HR";
    public static final String WRITE_BYTE = "WB";
    public static final String WRITE_SECTOR_DIRECT = "WSD";
    public static final String WRITE_WORD = "WW";
    /**
     * VERIFY_SECTORS keeps its code as written here even though it sits among the direct-access
     * commands.
     */
    public static final String VERIFY_SECTORS = "SVC";
    public static final String IS_DEVICE_ATTACHED = "IDA";

    // imaging
    public static final String WRITE_SECTORS = "9";
    /**
     * These imaging codes are digit strings; they are still String values and compare as text, not
     * as numbers.
     */
    public static final String READ_SECTORS_TIMEOUT = "2";
    public static final String READ_SECTORS_IGNORING_DISK_MODE = "3";

    /**
     * Cache planning and pattern erase, followed by the setup and hash-set codes for imaging.
     */
    public static final String PLAN_READING_IN_CACHE = "SPRIC";
    public static final String ERASE_WITH_PATTERN = "SEWP";

    public static final String INITIALIZE_IMAGING_PARAMETERS = "SIDTD";
    public static final String GET_HASH_SET_STANDARD_MODE = "SSDTD";

    /**
     * Checksum state has separate update and get codes, plus one code for checksumming after the
     * next read.
     */
    public static final String UPDATE_CHECKSUM_CALCULATION_STATE = "SUCCS";
    public static final String GET_CHECKSUM_CALCULATION_STATE = "SGCCS";

    public static final String CALCULATE_CHECKSUM_AFTER_NEXT_READ = "CCANR";

    public static final String CHANGE_DISK_TO_DISK_COPY_MODE = "CDTDCM";
    public static final String CHANGE_DISK_TO_DISK_COPY_UNREADABLE_PATTERN = "CDTDCUP";
    public static final String CHANGE_IMAGING_TARGET_MASK = "CITM";
    public static final String GET_LAST_SECTOR_FOR_HEX_VIEWER = "GLSFHV";
    /**
     * This code is the constant's full name, unlike most short codes in this section.
     */
    public static final String SWITCH_COMPRESSION = "SWITCH_COMPRESSION";

    public static final String FLUSH_DISK_TO_DISK_COPY_MODE_STATE = "SFDTD";

    // GPIO
    public static final String GPIO_BULK_WRITE = "GW";
    /**
     * Bulk read and write, and a begin and end pair of codes around GPIO operations.
     */
    public static final String GPIO_BULK_READ = "GR";

    public static final String GPIO_BEGIN_OPERATION = "GBO";
    public static final String GPIO_END_OPERATION = "GEO";

    /**
     * Serial port commands under the GPIO heading; threshold, baud rate and port name each have a
     * get and a set code.
     */
    public static final String COM_IS_OPEN = "CIO";

    public static final String COM_GET_RECEIVED_BYTES_THRESHOLD = "CGRBT";
    public static final String COM_SET_RECEIVED_BYTES_THRESHOLD = "CSRBT";
    public static final String COM_GET_BAUD_RATE = "CGBR";
    public static final String COM_SET_BAUD_RATE = "CSBR";

    public static final String COM_GET_PORT_NAME = "CGPN";
    public static final String COM_SET_PORT_NAME = "CSPN";

    /**
     * Open, close, read and write, with separate codes for the byte-array read and write.
     */
    public static final String COM_OPEN = "CO";
    public static final String COM_CLOSE = "CC";
    public static final String COM_READ = "CR";
    public static final String COM_WRITE = "CW";

    public static final String COM_READ_BYTES = "CRB";
    public static final String COM_WRITE_BYTES = "CWB";

    public static final String COM_DATA_RECEIVED = "CDR";

    /**
     * Reads the latest log records.
     */
    public static final String LOG_GET_LAST_RECORDS = "LGLR";

    // media scan
    public static final String MEDIA_SCAN_START = "MS_START";
    /**
     * Start, end and flush codes form the media scan set, a pattern repeated below for comparing,
     * hash calculation, file processing and fill erasing.
     */
    public static final String MEDIA_SCAN_END = "MS_END";
    public static final String MEDIA_SCAN_FLUSH_RESULTS = "MS_FR";

    public static final String COMPARE_BLOCK_OF_SECTORS = "CBOS";

    public static final String START_COMPARING = "START_COMP";
    public static final String STOP_COMPARING = "STOP_COMP";
    public static final String FLUSH_COMPARING_RESULTS = "F_COMP_R";

    public static final String START_CALCULATE_HASH = "START_CALC_HASH";
    public static final String STOP_CALCULATE_HASH = "STOP_CALC_HASH";
    public static final String FLUSH_CALCULATE_HASH_RESULTS = "F_CALC_HASH_RES";
    public static final String GET_CALCULATE_HASH_CHECKSUM = "GET_CALC_HASH_CHECKSUM";

    public static final String START_FILE_PROCESS = "START_FILE_PROCESS";
    public static final String STOP_FILE_PROCESS = "STOP_FILE_PROCESS";
    public static final String FLUSH_FILE_PROCESS = "F_FILE_PROCESS";
    /**
     * File processing also has codes for sending file ranges and for pausing, beyond start, stop
     * and flush.
     */
    public static final String SEND_FILE_RANGES_FILE_PROCESS = "SEND_FILE_RANGES_FILE_PROCESS";
    public static final String PAUSE_FILE_PROCESS = "PAUSE_FILE_PROCESS";

    public static final String START_WRITE_WORKER = "START_WW";
    /**
     * The write worker has start, queue, flush and stop codes.
     */
    public static final String PUT_BLOCK_IN_WRITING_QUEUE = "PBIWQ";
    public static final String FLUSH_WRITING_RESULTS = "FLUSH_WW_RES";
    public static final String STOP_WRITE_WORKER = "STOP_WW";

    public static final String RUN_SH_COMMANDS = "RSC";

    public static final String COMPARE_BLOCK_WITH_PATTERN = "CBWP";

    public static final String START_FILL_ERASER = "START_FE";
    public static final String STOP_FILL_ERASER = "STOP_FE";
    public static final String FLUSH_FILL_ERASER_RESULTS = "F_FE_R";

    /**
     * Server information, socket reset and large-data transfer codes.
     */
    public static final String GET_SERVER_INFORMATION = "GSI";

    public static final String RESET_SERVER_SOCKETS = "RSS";

    public static final String SEND_LARGE_DATA = "SLD";

    /**
     * Signature finder enable, disable and flush codes, followed by the fill-erase buffer clear.
     */
    public static final String ENABLE_SIGNATURE_FINDER = "E_SF";
    public static final String DISABLE_SIGNATURE_FINDER = "D_SF";
    public static final String FLUSH_SIGNATURE_FINDER_RESULTS = "F_SF_R";

    public static final String CLEAR_FILL_ERASE_BUFFER = "C_FE_B";

    public static final String JUST_SEND_BYTES = "JSB";

    public static final String FREE_ALL_COPY_BUFFERS = "FACB";

    /**
     * Drive-level commands for native max address, SMART data and status, and marking bad sectors.
     */
    public static final String READ_NATIVE_MAX_ADDRESS = "RNMA";
    public static final String READ_SMART = "RSMART";
    public static final String SMART_STATUS = "SSTATUS";
    public static final String MAKE_BAD = "MB";

    /**
     * Several codes here are whole words rather than abbreviations; they stay distinct from the
     * short codes.
     */
    public static final String TRIM = "TRIM";
    public static final String SET_MAX_ADDRESS = "SMA";
    public static final String READ_VERIFY = "RVERIFY";
    public static final String WAIT_READY = "WAITRDY";
    public static final String USB_STOP_UNIT = "USBSU";

    /**
     * Port interrupt switching and an all-ports attach check.
     */
    public static final String SWITCH_PORT_INTERRUPTS = "SPI";
    public static final String CHECK_DEVICE_ATTACHED_FOR_ALL = "CDAFA";

    /**
     * Buffer display command, the last code in the set.
     */
    public static final String SHOW_BUFFERS = "SB";
}
