var exec = require('cordova/exec');

/**
 * Reads the eID card in the first Bluetooth LE reader found: success gets the card's fields as a
 * JSON string, error gets a message.
 */
exports.readEIdInfo = function (success, error) {
    exec(success, error, 'BtIdReader', 'readEIdInfo', []);
};
