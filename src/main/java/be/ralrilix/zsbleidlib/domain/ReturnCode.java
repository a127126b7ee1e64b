/*
 * Lists the outcomes an operation can report: success, a general failure, and specific reader,
 * Bluetooth, permission, card, read and parse failures.
 */
package be.ralrilix.zsbleidlib.domain;

public enum  ReturnCode {
    OK,
    NOK,
    ReaderNotSupported,
    ManufacturerNameNotSupported,
    ReaderModelNotSupported,
    ReaderNameNotSupported,
    BlueToothNotSupported,
    BlueToothNotEnabled,
    PermissionRequest,
    NoReader,
    NoCard,
    CardError,
    ReadError,
    ParseError;
}
