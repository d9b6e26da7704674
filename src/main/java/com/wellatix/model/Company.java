/*
 * A company record with its address parts and phone number that Android can pass between
 * components as a Parcel; CREATOR and the Parcel constructor rebuild it through readFromParcel.
 */
package com.wellatix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Company implements Parcelable {

	public String CompanyGuid;
	public String CompanyName;
	public String Address;
	public String ZipCode;
	public String City;
	public String Country;
	public String FullAddress;
	public String PhoneNumber;
	public Date ChangedDate;

	public Company() {
	}

	public Company(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public Company createFromParcel(Parcel in) {
			return new Company(in);
		}

		public Company[] newArray(int size) {
			return new Company[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(CompanyGuid);
		dest.writeString(CompanyName);
		dest.writeString(Address);
		dest.writeString(ZipCode);
		dest.writeString(City);
		dest.writeString(Country);
		dest.writeString(FullAddress);
		dest.writeString(PhoneNumber);
	}

	/**
	 * Parcel strings carry no names, so these reads must keep the exact order of the writes in
	 * writeToParcel; a field added to one method needs the same position in the other.
	 */
	public void readFromParcel(Parcel in) {
		CompanyGuid = in.readString();
		CompanyName = in.readString();
		Address = in.readString();
		ZipCode = in.readString();
		City = in.readString();
		Country = in.readString();
		FullAddress = in.readString();
		PhoneNumber = in.readString();
	}
}
