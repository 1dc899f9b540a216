/*
 * Holds a competition's code and name as immutable values and moves them through two formats: an
 * Android Parcel, written and read as two strings, and a JSON object built through JsonFields with
 * a VERSION entry. CREATOR and CACHEABLE_CREATOR rebuild instances from each format. equals and
 * hashCode cover both fields and accept nulls.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A competition the data table lists, by code and (localized) name.
 */
public class Competition
  implements Parcelable, Cacheable {
  /**
   * Written into each JSON record by writeToJson and checked when the record is read back.
   */
  private static int VERSION = 1;

  public static final Parcelable.Creator<Competition> CREATOR = new Parcelable.Creator<Competition>() {
    @Override
    public Competition createFromParcel(Parcel source) {
      // Argument order matters: the first string read is the code, because writeToParcel writes
      // the code and then the name.
      return new Competition(source.readString(), source.readString());
    }

    @Override
    public Competition[] newArray(int size) {
      return new Competition[size];
    }
  };

  public static final CacheableCreator<Competition> CACHEABLE_CREATOR = new CacheableCreator<Competition>() {
    @Override
    Competition create(JSONObject json) throws JSONException {
      // The version is checked before either field is read.
      JsonFields.checkVersion(json, VERSION);
      return new Competition(JsonFields.getString(json, "code"), JsonFields.getString(json, "name"));
    }

    @Override
    Competition[] createArray(int size) {
      return new Competition[size];
    }
  };

  public final String code;
  public final String name;


  public Competition(String code, String name) {
    this.code = code;
    this.name = name;
  }


  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(code);
    dest.writeString(name);
  }


  @Override
  public void writeToJson(JSONObject json) throws JSONException {
    JsonFields.putVersion(json, VERSION);
    JsonFields.putString(json, "code", code);
    JsonFields.putString(json, "name", name);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Competition that = (Competition) o;
    return Objects.equals(code, that.code) && Objects.equals(name, that.name);
  }


  @Override
  public int hashCode() {
    return Objects.hash(code, name);
  }
}
