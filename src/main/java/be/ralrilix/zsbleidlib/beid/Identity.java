/*
 * Carries the decoded identity fields as public strings and lets Android move them between
 * components through a Parcel. writeToParcel and CREATOR.createFromParcel walk the fields in the
 * same fixed order, and a parcel stores no field names, so a field added, removed or moved in one
 * list must change in the other too. Fields never set by BeID.parse stay null and pass through the
 * parcel as null.
 */
package be.ralrilix.zsbleidlib.beid;

import android.os.Parcel;
import android.os.Parcelable;

public class Identity implements Parcelable {
    /**
     * All values are kept as strings; the dates are the raw card text, and chipNumber and
     * hashPhoto are hex strings.
     */
    public String cardNumber;
    public String chipNumber;
    public String cardValidityDateBegin;
    public String cardValidityDateEnd;
    public String cardDeliveryMunicipality;
    public String nationalNumber;
    public String name;
    public String firstName;
    public String otherName;
    public String nationality;
    public String birthLocation;
    public String birthDate;
    public String sex;
    public String nobleCondition;
    public String documentType;
    public String specialStatus;
    public String hashPhoto;
    public String duplicata;
    public String specialOrganisation;
    public String memberOfFamily;

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order in createFromParcel; a mismatch silently shifts every
        // value after it into the wrong field.
        dest.writeString(cardNumber);
        dest.writeString(chipNumber);
        dest.writeString(cardValidityDateBegin);
        dest.writeString(cardValidityDateEnd);
        dest.writeString(cardDeliveryMunicipality);
        dest.writeString(nationalNumber);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeString(otherName);
        dest.writeString(nationality);
        dest.writeString(birthLocation);
        dest.writeString(birthDate);
        dest.writeString(sex);
        dest.writeString(nobleCondition);
        dest.writeString(documentType);
        dest.writeString(specialStatus);
        dest.writeString(hashPhoto);
        dest.writeString(duplicata);
        dest.writeString(specialOrganisation);
        dest.writeString(memberOfFamily);
    }

    /**
     * Android looks up a static field with this exact name to rebuild Identity objects from a
     * parcel.
     */
    public static final Creator<Identity> CREATOR = new Creator<Identity>() {

        @Override
        public Identity[] newArray(int size) {
            return new Identity[size];
        }

        @Override
        public Identity createFromParcel(Parcel source) {
            // Starts from an empty record, then reads one string per field in write order.
            Identity result = new Identity();

            result.cardNumber = source.readString();
            result.chipNumber = source.readString();
            result.cardValidityDateBegin = source.readString();
            result.cardValidityDateEnd = source.readString();
            result.cardDeliveryMunicipality = source.readString();
            result.nationalNumber = source.readString();
            result.name = source.readString();
            result.firstName = source.readString();
            result.otherName = source.readString();
            result.nationality = source.readString();
            result.birthLocation = source.readString();
            result.birthDate = source.readString();
            result.sex = source.readString();
            result.nobleCondition = source.readString();
            result.documentType = source.readString();
            result.specialStatus = source.readString();
            result.hashPhoto = source.readString();
            result.duplicata = source.readString();
            result.specialOrganisation = source.readString();
            result.memberOfFamily = source.readString();

            return result;
        }
    };
}
