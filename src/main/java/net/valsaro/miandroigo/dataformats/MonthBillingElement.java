/*
 * A parcelable record of one billing month, keyed by year and month, that also carries an active
 * flag, an amount and an optional Uri. Equality, hashing and ordering look only at year and month,
 * so two elements for the same month match whatever their amount or uri. writeToParcel and the
 * private Parcel constructor must read and write the fields in the same order: active, year,
 * month, amount, then the uri string.
 */
package net.valsaro.miandroigo.dataformats;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MonthBillingElement implements Parcelable, Comparable {

	/**
	 * Rebuilds elements through the private Parcel constructor, so it depends on the field order
	 * written by writeToParcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public MonthBillingElement createFromParcel(Parcel in) {
			return new MonthBillingElement(in);
		}

		public MonthBillingElement[] newArray(int size) {
			return new MonthBillingElement[size];
		}

	};

	@Override
	public int compareTo(Object another) {
		// An argument that is not a MonthBillingElement fails the cast with ClassCastException.
		return compareDate((MonthBillingElement) another);
	}


	private Uri uri;
	private int year;
	private int month;
	private boolean active = false;
	private float amount = -1.0F;

	public MonthBillingElement() {
	}

	@SuppressWarnings("unchecked")
	private MonthBillingElement(Parcel in) {
		// Any positive int reads back as true; writeToParcel only writes 1 or 0.
		active = in.readInt() > 0 ? true : false;
		year = in.readInt();
		month = in.readInt();
		amount = in.readFloat();
		String uriString = in.readString();
		// A null string slot becomes a null uri again.
		uri = uriString != null ? Uri.parse(uriString) : null;
	}

	public boolean getActive() {
		return active;
	}

	public int getMonth() {
		return month;
	}

	public Uri getUri() {
		return uri;
	}

	public int getYear() {
		return year;
	}

	public void setActive(boolean Active) {
		active = Active;
	}

	public void setMonth(int Month) {
		month = Month;
	}

	public void setUri(Uri Uri) {
		uri = Uri;
	}

	public void setYear(int Year) {
		year = Year;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}


	public boolean equals(Object obj) {
		if (obj instanceof MonthBillingElement) {
			MonthBillingElement e = (MonthBillingElement) obj;
			if (e.month == month && e.year == year) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Uses only the fields that equals compares, so equal elements hash alike; for example
		// year 10, month 3 gives (10 + 553) * 79 + 3 = 44480.
		return (year + 553) * 79 + month;
	}


	/**
	 * Returns 1 when the other element is later, 0 for the same month and -1 when it is earlier.
	 * This is the reverse of natural order, so sorting a list ascending puts the newest month
	 * first. For example, this = year 5 month 3 and other = year 5 month 7 gives 1.
	 */
	public int compareDate(MonthBillingElement otherElement) {
		int result = -1;
		if (otherElement.year >= year) {
			if (otherElement.year > year) {
				result = 1;
			} else {
				if (otherElement.month >= month) {
					if (otherElement.month > month) {
						result = 1;
					} else {
						result = 0;
					}
				}
			}
		}

		return result;
	}


	public int describeContents() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.active ? 1 : 0);
		dest.writeInt(year);
		dest.writeInt(month);
		dest.writeFloat(amount);

		// Always write the slot so the reader stays aligned when there is no uri
		dest.writeString(uri != null ? uri.toString() : null);
	}

}
