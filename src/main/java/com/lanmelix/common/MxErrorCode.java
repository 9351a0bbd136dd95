/*
 * Catalogue of MxError constants, each pairing a negative code with an English message, plus three
 * raw int codes and one message string. Codes in the -522xxx range concern the serial link, and
 * those in the -524xxx range cover SDK state, device connection, data transfer, algorithms,
 * cryptography and parameters. Each constant is one shared instance, so a reason attached with
 * bindReason remains on it for every later user.
 */
package com.lanmelix.common;

public class MxErrorCode {

    /**
     * Equals the code of MxError.Success; as a plain int it can be compared with the raw codes
     * returned by FingerApi methods such as create and openDevice.
     */
    public static final int SUCCESS_CODE = 0;

    /**
     * Only a message text, not an MxError, so it carries no code.
     */
    public static final String ALG_ERROR_VALUE = "Algorithm error, please find the algorithm error table";

    /**
     * -522001 and -522002 are the only serial-link codes: unsupported baud rate and failure to
     * open the port.
     */
    public static final MxError UNSUPPORTED_BAUD_RATE = new MxError(-522001, "Unsupported baud rate");

    public static final MxError COM_PATH_ERROR = new MxError(-522002, "Failed to open serial port");

    /**
     * The -524xxx codes start here with SDK initialization, device connection and timeout
     * failures.
     */
    public static final MxError SDK_NOT_INITIALIZED = new MxError(-524001, "SDK NOT INITIALIZED");

    public static final MxError DEVICE_NOT_CONNECTED = new MxError(-524002, "DEVICE NOT CONNECTED");

    public static final MxError READ_OR_WRITE_TIMEOUT = new MxError(-524003, "READ OR WRITE TIMEOUT");

    public static final MxError ACQUISITION_TIMEOUT = new MxError(-524004, "ACQUISITION TIMEOUT");

    public static final MxError NO_DEVICE = new MxError(-524005, "NO DEVICE");
    /**
     * These int copies are compile-time constants, so unlike a getCode() result they can be used
     * as switch case labels.
     */
    public static final int NO_DEVICE_CODE = -524005;
    public static final MxError NO_PERMISSION = new MxError(-524006, "NO PERMISSION");
    public static final int NO_PERMISSION_CODE = -524006;

    /**
     * Data transfer failures: combined, write-only and read-only errors, then CSW and SCSI command
     * status errors.
     */
    public static final MxError FAILED_TO_WRITE_OR_READ_DATA = new MxError(-524007, "FAILED TO WRITE OR READ DATA");

    public static final MxError FAILED_TO_WRITE_DATA = new MxError(-524008, "FAILED TO WRITE DATA");

    public static final MxError FAILED_TO_READ_DATA = new MxError(-524009, "FAILED TO READ DATA");

    public static final MxError CSW_FORMAT_ERROR = new MxError(-524010, "CSW FORMAT ERROR");

    public static final MxError SCSI_COMMAND_EXECUTION_FAILED = new MxError(-524011, "SCSI COMMAND EXECUTION FAILED");

    public static final MxError SCSI_ERROR_NEED_RE = new MxError(-524012, "SCSI ERROR OCCURS AND NEEDS TO BE RESET");

    public static final MxError INSTRUCTION_EXECUTION_EXCEPTION = new MxError(-524013, "INSTRUCTION EXECUTION EXCEPTION");

    /**
     * Algorithm failures follow: template format, then initialization and runtime errors for
     * latent, NFIQ and LFD processing, then area.
     */
    public static final MxError MOD_TEMPLATE_FORMAT_ERROR = new MxError(-524014, "MOD TEMPLATE FORMAT ERROR");

    public static final MxError LATENT_INITIALIZATION_EXCEPTION = new MxError(-524015, "LATENT INITIALIZATION EXCEPTION");

    public static final MxError LATENT_EXCEPTION = new MxError(-524016, "LATENT EXCEPTION");

    public static final MxError NFIQ_EXCEPTION = new MxError(-524017, "NFIQ EXCEPTION");

    public static final MxError LFD_INITIALIZATION_EXCEPTION = new MxError(-524018, "LFD INITIALIZATION EXCEPTION");

    public static final MxError LFD_EXCEPTION = new MxError(-524019, "LFD EXCEPTION");

    public static final MxError AREA_EXCEPTION = new MxError(-524020, "AREA EXCEPTION");

    /**
     * Certificate and cryptography failures for X509, RSA, Base64, DES and AES operations.
     */
    public static final MxError X509_EXCEPTION = new MxError(-524021, "X509 EXCEPTION");

    public static final MxError RSA_PUBLIC_KEY_ENCRYPTION_FAILED = new MxError(-524022, "RSA PUBLIC KEY ENCRYPTION FAILED");

    public static final MxError BASE64_DECODE_FAILED = new MxError(-524023, "BASE64 DECODE FAILED");

    public static final MxError RSA_ENCRYPT_FAILED = new MxError(-524024, "RSA ENCRYPT FAILED");

    public static final MxError DES_ENCRYPT_FAILED = new MxError(-524025, "DES ENCRYPT FAILED");

    public static final MxError DES_DECRYPT_FAILED = new MxError(-524026, "DES DECRYPT FAILED");

    public static final MxError AES_INIT_FAILED = new MxError(-524027, "AES INIT FAILED");

    public static final MxError AES_ENCRYPT_FAILED = new MxError(-524028, "AES ENCRYPT FAILED");

    public static final MxError AES_DECRYPT_FAILED = new MxError(-524029, "AES DECRYPT FAILED");

    /**
     * Request validation failures for bad parameters and lengths above a maximum, then mode and
     * capture cancellation errors.
     */
    public static final MxError PARAMETER_ERROR = new MxError(-524030, "PARAMETER ERROR");

    public static final MxError MAXIMUM_LENGTH_ERROR = new MxError(-524031, "MAXIMUM LENGTH ERROR");

    public static final MxError L1_MODE_ERROR = new MxError(-524032, "L1 MODE ERROR");

    public static final MxError CANCEL_CAPTURE_ERROR = new MxError(-524033, "CANCEL CAPTURE ERROR");

    public static final MxError IMAGE_CHECK_ERROR = new MxError(-524034, "IMAGE CHECK ERROR");
    /**
     * 采图区域拒绝
     */
    public static final MxError AREA_REJECTION = new MxError(-524034, "area rejection, Please don't lift your finger quickly");

    /**
     * Integrity, device-compatibility and first-communication failures, then SHA256, X509 encoding
     * and unsupported-function codes close the range at -524040.
     */
    public static final MxError CRC_CHECK_ERROR = new MxError(-524035, "CRC check exception");

    public static final MxError COMPATIBILITY_ERROR = new MxError(-524036, "Not compatible with this device model");

    public static final MxError FIRST_COMMUNICATION_ERROR = new MxError(-524037, "First communication exception");

    public static final MxError SHA256_ENCRYPT_FAILED = new MxError(-524038, "SHA256 ENCRYPT FAILED");

    public static final MxError X509_ENCODE_FAILED = new MxError(-524039, "get X509 encode failed");

    public static final MxError NOT_SUPPORTED_THIS_FUNCTION = new MxError(-524040, "This function is not supported");
}
