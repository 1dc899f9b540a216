/*
 * Holds one match event row and converts it both ways between an Android Parcel, for passing
 * across processes, and a JSONObject, for the cache. The Parcel path runs writeToParcel, then on
 * the other side CREATOR, the Parcel constructor and readFromParcel. The JSON path runs
 * writeToJson, then CACHEABLE_CREATOR, the JSON constructor and readFromJson. Both paths write and
 * read the same nine fields, and equals and hashCode cover all of them, so a decoded copy equals
 * its source.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a match's events table (goals, cards, substitutions).
 */
public class MatchEvent
  implements Parcelable, Cacheable {
  /**
   * Written into each JSON object by writeToJson and passed to checkVersion before any field is
   * read back.
   */
  private static int VERSION = 1;

  /**
   * Used by Parcel readers such as MatchListener's onTransact to rebuild single events and typed
   * arrays of them.
   */
  public static final Parcelable.Creator<MatchEvent> CREATOR = new Parcelable.Creator<MatchEvent>() {
    @Override
    public MatchEvent createFromParcel(Parcel source) {
      return new MatchEvent(source);
    }

    @Override
    public MatchEvent[] newArray(int size) {
      return new MatchEvent[size];
    }
  };

  /**
   * JSON counterpart of CREATOR; it hands each object to the JSON constructor.
   */
  public static final CacheableCreator<MatchEvent> CACHEABLE_CREATOR = new CacheableCreator<MatchEvent>() {
    @Override
    MatchEvent create(JSONObject json) throws JSONException {
      return new MatchEvent(json);
    }

    @Override
    MatchEvent[] createArray(int size) {
      return new MatchEvent[size];
    }
  };

  public long id;
  public String time;
  public int sortableTime;
  public String type;
  public String player1;
  public String player1Id;
  public String player2;
  public String player2Id;
  public String side;


  /**
   * Leaves every field at its default: id and sortableTime 0, and all strings null.
   */
  public MatchEvent() {
  }


  MatchEvent(Parcel source) {
    readFromParcel(source);
  }


  MatchEvent(JSONObject json) throws JSONException {
    readFromJson(json);
  }


  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are set.
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // readFromParcel reads the same types in the same order.
    dest.writeLong(id);
    dest.writeString(time);
    dest.writeInt(sortableTime);
    dest.writeString(type);
    dest.writeString(player1);
    dest.writeString(player1Id);
    dest.writeString(player2);
    dest.writeString(player2Id);
    dest.writeString(side);
  }


  /**
   * Must mirror writeToParcel exactly, because a Parcel carries no field names: a swapped or
   * missing read shifts every following value into the wrong field.
   */
  private void readFromParcel(Parcel source) {
    id = source.readLong();
    time = source.readString();
    sortableTime = source.readInt();
    type = source.readString();
    player1 = source.readString();
    player1Id = source.readString();
    player2 = source.readString();
    player2Id = source.readString();
    side = source.readString();
  }


  @Override
  public void writeToJson(JSONObject json) throws JSONException {
    JsonFields.putVersion(json, VERSION);
    JsonFields.putLong(json, "id", id);
    JsonFields.putString(json, "time", time);
    JsonFields.putInt(json, "sortableTime", sortableTime);
    JsonFields.putString(json, "type", type);
    JsonFields.putString(json, "player1", player1);
    JsonFields.putString(json, "player1Id", player1Id);
    JsonFields.putString(json, "player2", player2);
    JsonFields.putString(json, "player2Id", player2Id);
    JsonFields.putString(json, "side", side);
  }


  /**
   * Overwrites every field of this instance from the keys writeToJson writes, with the version
   * check running first.
   */
  public void readFromJson(JSONObject json) throws JSONException {
    JsonFields.checkVersion(json, VERSION);
    id = JsonFields.getLong(json, "id");
    time = JsonFields.getString(json, "time");
    sortableTime = JsonFields.getInt(json, "sortableTime");
    type = JsonFields.getString(json, "type");
    player1 = JsonFields.getString(json, "player1");
    player1Id = JsonFields.getString(json, "player1Id");
    player2 = JsonFields.getString(json, "player2");
    player2Id = JsonFields.getString(json, "player2Id");
    side = JsonFields.getString(json, "side");
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MatchEvent that = (MatchEvent) o;

    // Primitive fields are compared first, and Objects.equals lets two null strings count as
    // equal.
    if (id != that.id) return false;
    if (sortableTime != that.sortableTime) return false;
    if (!Objects.equals(time, that.time)) return false;
    if (!Objects.equals(type, that.type)) return false;
    if (!Objects.equals(player1, that.player1)) return false;
    if (!Objects.equals(player1Id, that.player1Id)) return false;
    if (!Objects.equals(player2, that.player2)) return false;
    if (!Objects.equals(player2Id, that.player2Id)) return false;
    if (!Objects.equals(side, that.side)) return false;
    return true;
  }


  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares, so equal events hash alike.
    return Objects.hash(id, time, sortableTime, type, player1, player1Id, player2, player2Id, side);
  }
}
