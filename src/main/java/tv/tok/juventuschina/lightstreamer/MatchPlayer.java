/*
 * Holds one row of a match's players table and converts it between a Parcel, for cross-process
 * delivery such as MatchListener's onHomePlayers and onAwayPlayers, and a versioned JSONObject for
 * the cache. Each direction is a matched pair of writer and reader over the same three fields, and
 * equals and hashCode use those fields too.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a match's home or away players table.
 */
public class MatchPlayer
  implements Parcelable, Cacheable {
  /**
   * Stamped into the JSON by writeToJson and handed to checkVersion before the fields are read.
   */
  private static int VERSION = 1;

  public static final Parcelable.Creator<MatchPlayer> CREATOR = new Parcelable.Creator<MatchPlayer>() {
    @Override
    public MatchPlayer createFromParcel(Parcel source) {
      return new MatchPlayer(source);
    }

    @Override
    public MatchPlayer[] newArray(int size) {
      return new MatchPlayer[size];
    }
  };

  public static final CacheableCreator<MatchPlayer> CACHEABLE_CREATOR = new CacheableCreator<MatchPlayer>() {
    @Override
    MatchPlayer create(JSONObject json) throws JSONException {
      return new MatchPlayer(json);
    }

    @Override
    MatchPlayer[] createArray(int size) {
      return new MatchPlayer[size];
    }
  };

  public int sequence;
  public String jersey;
  public String lastName;


  /**
   * Leaves sequence 0 and both strings null.
   */
  public MatchPlayer() {
  }


  MatchPlayer(Parcel source) {
    readFromParcel(source);
  }


  MatchPlayer(JSONObject json) throws JSONException {
    readFromJson(json);
  }


  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // readFromParcel reads the same types in the same order.
    dest.writeInt(sequence);
    dest.writeString(jersey);
    dest.writeString(lastName);
  }


  /**
   * Reads an int, a string and a string in the order writeToParcel writes them, so any change to
   * one method must be made to the other.
   */
  private void readFromParcel(Parcel source) {
    sequence = source.readInt();
    jersey = source.readString();
    lastName = source.readString();
  }


  @Override
  public void writeToJson(JSONObject json) throws JSONException {
    JsonFields.putVersion(json, VERSION);
    JsonFields.putInt(json, "sequence", sequence);
    JsonFields.putString(json, "jersey", jersey);
    JsonFields.putString(json, "lastName", lastName);
  }


  /**
   * Overwrites this instance's fields from the keys writeToJson uses.
   */
  public void readFromJson(JSONObject json) throws JSONException {
    JsonFields.checkVersion(json, VERSION);
    sequence = JsonFields.getInt(json, "sequence");
    jersey = JsonFields.getString(json, "jersey");
    lastName = JsonFields.getString(json, "lastName");
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MatchPlayer that = (MatchPlayer) o;

    if (sequence != that.sequence) return false;
    if (!Objects.equals(jersey, that.jersey)) return false;
    if (!Objects.equals(lastName, that.lastName)) return false;
    return true;
  }


  @Override
  public int hashCode() {
    // Covers exactly the fields that equals compares.
    return Objects.hash(sequence, jersey, lastName);
  }
}
