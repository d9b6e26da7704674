/*
 * Summary row for one person in a list, which can be passed as a Parcelable and acts as a list
 * item that is never a section header. The seven string fields are written and read in the same
 * order. getFirstNameOrInitials builds the given-name part of the display name, with the infix
 * appended after it.
 */
package com.wellatix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.wellatix.interfaces.IListViewItem;

public class ListPerson implements Parcelable, IListViewItem {

    public String ListPersonGuid;
    public String LastName;
    public String Infix;
    public String FirstName;
    public String Initials;
    public String FullName;
    public String CompanyName;

    public ListPerson() {
    }

    public ListPerson(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public String toString() {
        return "ListPerson [ListPersonGuid=" + ListPersonGuid + ", LastName="
                + LastName + ", Infix=" + Infix + ", FirstName=" + FirstName
                + ", Initials=" + Initials + ", FullName=" + FullName + "]";
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public ListPerson createFromParcel(Parcel in) {
            return new ListPerson(in);
        }

        public ListPerson[] newArray(int size) {
            return new ListPerson[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * CompanyName is part of the parcel even though toString leaves it out. Its position here must
     * match readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ListPersonGuid);
        dest.writeString(LastName);
        dest.writeString(Infix);
        dest.writeString(FirstName);
        dest.writeString(Initials);
        dest.writeString(FullName);
        dest.writeString(CompanyName);

    }

    public void readFromParcel(Parcel in) {
        ListPersonGuid = in.readString();
        LastName = in.readString();
        Infix = in.readString();
        FirstName = in.readString();
        Initials = in.readString();
        FullName = in.readString();
        CompanyName = in.readString();
    }

    /**
     * Example: an empty FirstName, Initials "A.B." and Infix "de" give "A.B. de". With an empty
     * Infix, only the trimmed name is returned. All three fields must be non-null.
     */
    public String getFirstNameOrInitials() {
        String returnString = "";
        if (!FirstName.isEmpty()) {
            returnString = FirstName.trim();
        } else if (!Initials.isEmpty()) {
            returnString = Initials.trim();
        }
        if (!Infix.isEmpty()) {
            returnString = returnString + " " + Infix;

        }
        return returnString;
    }

    /**
     * Always false, so a list that mixes these with ListSectionHeader can tell person rows from
     * header rows.
     */
    public boolean isSectionHeader() {
        return false;
    }
}
