package be.ralrilix.zsbleidlib.reader;

/**
 * Whether a card sits in the reader, as ZsBleIdLib.getCardStatus reports it.
 */
public enum CardStatus {
    CardPresent,
    CardUnknown,
    CardAbsent;
}
