/*
 * A mutable comment row with an id, a display time, a sortable time and a text, converted to and
 * from an Android Parcel and a versioned JSON object through JsonFields. CREATOR and
 * CACHEABLE_CREATOR go through the package-private constructors into readFromParcel and
 * readFromJson, so each writer and reader pair must keep the same order or the same keys. All four
 * fields take part in equals and hashCode.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a match's comments table.
 */
public class MatchComment
  implements Parcelable, Cacheable {
  private static int VERSION = 1;

  public static final Parcelable.Creator<MatchComment> CREATOR = new Parcelable.Creator<MatchComment>() {
    @Override
    public MatchComment createFromParcel(Parcel source) {
      return new MatchComment(source);
    }

    @Override
    public MatchComment[] newArray(int size) {
      return new MatchComment[size];
    }
  };

  public static final CacheableCreator<MatchComment> CACHEABLE_CREATOR = new CacheableCreator<MatchComment>() {
    @Override
    MatchComment create(JSONObject json) throws JSONException {
      return new MatchComment(json);
    }

    @Override
    MatchComment[] createArray(int size) {
      return new MatchComment[size];
    }
  };

  /**
   * A long, written with writeLong and putLong and read back the same way, so it is never narrowed
   * to an int.
   */
  public long id;
  /**
   * Kept as the text received; sortableTime is a separate int that is written, read and compared
   * on its own.
   */
  public String time;
  public int sortableTime;
  public String description;


  public MatchComment() {
  }


  MatchComment(Parcel source) {
    readFromParcel(source);
  }


  MatchComment(JSONObject json) throws JSONException {
    readFromJson(json);
  }


  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // readFromParcel reads the same types in the same order.
    dest.writeLong(id);
    dest.writeString(time);
    dest.writeInt(sortableTime);
    dest.writeString(description);
  }


  private void readFromParcel(Parcel source) {
    // The read order long, string, int, string mirrors writeToParcel; reading the id as an int
    // would misalign everything after it.
    id = source.readLong();
    time = source.readString();
    sortableTime = source.readInt();
    description = source.readString();
  }


  @Override
  public void writeToJson(JSONObject json) throws JSONException {
    JsonFields.putVersion(json, VERSION);
    JsonFields.putLong(json, "id", id);
    JsonFields.putString(json, "time", time);
    JsonFields.putInt(json, "sortableTime", sortableTime);
    JsonFields.putString(json, "description", description);
  }


  public void readFromJson(JSONObject json) throws JSONException {
    // The version is checked before any of the four fields is set.
    JsonFields.checkVersion(json, VERSION);
    id = JsonFields.getLong(json, "id");
    time = JsonFields.getString(json, "time");
    sortableTime = JsonFields.getInt(json, "sortableTime");
    description = JsonFields.getString(json, "description");
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MatchComment that = (MatchComment) o;

    // The two numbers are compared before the strings, which go through the null-tolerant
    // Objects.equals.
    if (id != that.id) return false;
    if (sortableTime != that.sortableTime) return false;
    if (!Objects.equals(time, that.time)) return false;
    if (!Objects.equals(description, that.description)) return false;
    return true;
  }


  @Override
  public int hashCode() {
    return Objects.hash(id, time, sortableTime, description);
  }
}
