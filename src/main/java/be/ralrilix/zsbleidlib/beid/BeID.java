/*
 * Decodes a card data buffer made of tag, length, value entries into either an Identity or an
 * Address record. parseIdentity and parseAddress each create an empty record and pass it to the
 * shared private parse, with the other record argument null. parse walks the buffer one entry at a
 * time and stores each value, decoded as text or hex, in the record field chosen by its tag. If a
 * charset is unsupported, the public methods return null instead of a partly filled record.
 */
package be.ralrilix.zsbleidlib.beid;

import be.ralrilix.zsbleidlib.domain.Util;

import java.io.UnsupportedEncodingException;

public class BeID {

    /**
     * Exactly one of identity and address is expected to be non-null; passing both null makes the
     * first entry with a non-zero tag fail on the null address.
     */
    private static void parse(byte[] data, Identity identity, Address address) throws UnsupportedEncodingException {
		int offset = 0;
		// The loop needs at least a tag byte and a length byte left, so a buffer of 0 or 1 bytes
		// yields a record whose fields are all null.
		while(offset<(data.length-1)) {
			byte tag = data[offset++];
			byte lengthField = data[offset];
			// The low seven bits hold the length; a set high bit means another length byte
			// follows.
			int length = lengthField & 0x7F;
			while ((lengthField & 0x80) == 0x80 && offset + 1 < data.length) {
				lengthField = data[++offset];
				// Example: length bytes 81 05 give 1, then (1 << 7) + 5 = 133; the offset + 1
				// guard stops the loop from reading past the buffer.
				length = (length << 7) + (lengthField & 0x7F);
			}
			// Steps past the last length byte so offset points at the first value byte.
			offset++;
			// A value running past the buffer, or a length gone negative from shifting in many
			// continuation bytes, ends parsing; fields already assigned stay in the record.
			if (length < 0 || length > data.length - offset) {
				break;
			}
			// Entries with tag 0 are skipped without copying their value.
			if (tag == 0) {
				offset += length;
				continue;
			}
			byte[] value = new byte[length];
			System.arraycopy(data, offset, value, 0, length);
			offset += length;

			// The same tag numbers mean different fields in the two records, so the non-null
			// argument picks the table; a repeated tag overwrites the earlier value and unknown
			// tags are dropped.
			if (identity != null) {
				switch (tag) {
					case 0x01: // 1
                                    // Number-like fields are decoded as ASCII, while names and
                                    // places use UTF-8 so accented text survives.
                                    identity.cardNumber = new String(value,"ASCII");
						break;
					case 0x02: // 2
                                    // Binary fields such as the chip number are turned into a hex
                                    // string by Util instead of being decoded as text.
                                    identity.chipNumber = Util.byteArrayToHexString(value);
						break;
					case 0x03: // 3
                                    identity.cardValidityDateBegin = new String(value,"ASCII");
						break;
					case 0x04: // 4
                                    identity.cardValidityDateEnd = new String(value,"ASCII");
						break;
					case 0x05: // 5
                                    identity.cardDeliveryMunicipality = new String(value,"UTF-8");
						break;
					case 0x06: // 6
                                    identity.nationalNumber = new String(value,"ASCII");
						break;
					case 0x07: // 7
                                    identity.name = new String(value,"UTF-8");
						break;
					case 0x08: // 8
                                    identity.firstName = new String(value,"UTF-8");
						break;
					case 0x09: // 9
                                    identity.otherName = new String(value,"UTF-8");
						break;
					case 0x0A: // 10
                                    identity.nationality = new String(value,"UTF-8");
						break;
					case 0x0B: // 11
                                    identity.birthLocation = new String(value,"UTF-8");
						break;
					case 0x0C: // 12
                                    identity.birthDate = new String(value,"UTF-8");
						break;
					case 0x0D: // 13
                                    identity.sex = new String(value,"ASCII");
						break;
					case 0x0E: // 14
                                    identity.nobleCondition = new String(value,"UTF-8");
						break;
					case 0x0F: // 15
                                    identity.documentType = new String(value,"ASCII");
						break;
					case 0x10: // 16
                                    identity.specialStatus = new String(value,"ASCII");
						break;
					case 0x11: // 17
                                    identity.hashPhoto = Util.byteArrayToHexString(value);
						break;
					case 0x12: // 18
                                    identity.duplicata = new String(value,"UTF-8");
						break;
					case 0x13: // 19
                                    identity.specialOrganisation = new String(value,"UTF-8");
						break;
					case 0x14: // 20
                                    identity.memberOfFamily = new String(value,"UTF-8");
						break;
					default:
						break;
				}
			} else {
				// Address entries reuse tags 1 to 3 for street and number, zip and municipality.
				switch (tag) {
					case 0x01: // 1
						address.streetAndNumber = new String(value,"UTF-8");
						break;
					case 0x02: // 2
						address.zip = new String(value,"UTF-8");
						break;
					case 0x03: // 3
						address.municipality = new String(value,"UTF-8");
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Fields whose tag is absent from the data remain null in the returned record.
	 */
	public static Identity parseIdentity(byte[] data) {
		Identity result = new Identity();
		try {
			parse(data, result, null);
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset discards the partly filled record so callers can test for
			// null.
			result = null;
		}
		return result;
	}

	/**
	 * Same flow as parseIdentity, with the address table selected by passing a null identity.
	 */
	public static Address parseAddress(byte[] data) {
		Address result = new Address();
		try {
			parse(data, null, result);
		} catch (UnsupportedEncodingException e) {
			result = null;
		}
		return result;
	}

}
