/*
 * Holds all details of one person together with a Company, and can be passed between Android
 * components as a Parcelable. writeToParcel and readFromParcel handle the ten string fields in the
 * same fixed order. Company is not part of the parcel, so a copy made through CREATOR has a null
 * Company. Two helpers build display parts of the name.
 */
package com.wellatix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailPerson implements Parcelable {

    public String PersonGuid;
    public String LastName;
    public String Infix;
    public String FirstName;
    public String Initials;
    public String FullName;
    public String Function;
    public String PhoneNumber;
    public String MobilePhoneNumber;
    public String Email;
    public Company Company;

    public DetailPerson() {
    }

    public DetailPerson(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The raw Creator rebuilds instances by running readFromParcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public DetailPerson createFromParcel(Parcel in) {
            return new DetailPerson(in);
        }

        public DetailPerson[] newArray(int size) {
            return new DetailPerson[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The write order must match readFromParcel field for field, because a parcel has no names and
     * values are read back by position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(PersonGuid);
        dest.writeString(LastName);
        dest.writeString(Infix);
        dest.writeString(FirstName);
        dest.writeString(Initials);
        dest.writeString(FullName);
        dest.writeString(Function);
        dest.writeString(PhoneNumber);
        dest.writeString(MobilePhoneNumber);
        dest.writeString(Email);

    }

    public void readFromParcel(Parcel in) {
        PersonGuid = in.readString();
        LastName = in.readString();
        Infix = in.readString();
        FirstName = in.readString();
        Initials = in.readString();
        FullName = in.readString();
        Function = in.readString();
        PhoneNumber = in.readString();
        MobilePhoneNumber = in.readString();
        Email = in.readString();
    }

    @Override
    public String toString() {
        return "DetailPerson [PersonGuid=" + PersonGuid + ", LastName="
                + LastName + ", Infix=" + Infix + ", FirstName=" + FirstName
                + ", Initials=" + Initials + ", FullName=" + FullName
                + ", Company=" + Company + ", Function=" + Function
                + ", PhoneNumber=" + PhoneNumber + ", MobilePhoneNumber="
                + MobilePhoneNumber + ", Email=" + Email + "]";
    }

    /**
     * Returns the trimmed FirstName if it is non-empty, otherwise the trimmed Initials, otherwise
     * an empty string. Both fields must be non-null. Example: an empty FirstName with Initials "
     * A.B. " gives "A.B.".
     */
    public String getFirstNameOrInitials() {
        String returnString = "";
        if (!FirstName.isEmpty()) {
            returnString = FirstName.trim();
        } else if (!Initials.isEmpty()) {
            returnString = Initials.trim();
        }
        return returnString;
    }

    /**
     * Puts the infix before the last name without trimming either one. Example: Infix "van" and
     * LastName "Berg" give "van Berg". Infix must be non-null.
     */
    public String getLastName() {
        String returnString;
        if (!Infix.isEmpty()) {
            returnString = Infix + " " + LastName;
        } else {
            returnString = LastName;
        }

        return returnString;
    }


}
