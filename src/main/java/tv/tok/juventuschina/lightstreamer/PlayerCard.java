/*
 * Holds one squad player's card and converts it between a Parcel, for cross-process delivery, and
 * a versioned JSONObject for the cache. Parcel data flows from writeToParcel through CREATOR and
 * the Parcel constructor into readFromParcel. JSON flows from writeToJson through
 * CACHEABLE_CREATOR and the JSON constructor into readFromJson. All seventeen fields travel both
 * ways, most of them as strings with birthdate as the only Date, and equals and hashCode cover the
 * same seventeen.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the player cards table: a squad player's card.
 */
public class PlayerCard
  implements Parcelable, Cacheable {
  /**
   * Stamped by writeToJson and passed to checkVersion at the start of readFromJson.
   */
  private static int VERSION = 1;

  /**
   * Rebuilds cards from a Parcel through the private readFromParcel.
   */
  public static final Parcelable.Creator<PlayerCard> CREATOR = new Parcelable.Creator<PlayerCard>() {
    @Override
    public PlayerCard createFromParcel(Parcel source) {
      return new PlayerCard(source);
    }

    @Override
    public PlayerCard[] newArray(int size) {
      return new PlayerCard[size];
    }
  };

  /**
   * Rebuilds cards from cached JSON through readFromJson.
   */
  public static final CacheableCreator<PlayerCard> CACHEABLE_CREATOR = new CacheableCreator<PlayerCard>() {
    @Override
    PlayerCard create(JSONObject json) throws JSONException {
      return new PlayerCard(json);
    }

    @Override
    PlayerCard[] createArray(int size) {
      return new PlayerCard[size];
    }
  };

  public int sequence;
  public String jersey;
  public String fullname;
  public String name;
  public String role;
  public String birthplace;
  /**
   * The only Date field; a null birthdate is written to a Parcel as -1.
   */
  public Date birthdate;
  /**
   * Numeric-looking values such as age, height and the goal counts are kept as text and copied
   * without parsing.
   */
  public String age;
  public String height;
  public String weight;
  public String playedInSeason;
  public String goalsScored;
  public String goalsConceded;
  public String thumb;
  public String image;
  public String title;
  public String description;


  /**
   * Leaves sequence 0 and every reference field null.
   */
  public PlayerCard() {
  }


  PlayerCard(Parcel source) {
    readFromParcel(source);
  }


  PlayerCard(JSONObject json) throws JSONException {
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
    dest.writeString(fullname);
    dest.writeString(name);
    dest.writeString(role);
    dest.writeString(birthplace);
    // Written as epoch milliseconds, with -1 standing for a null birthdate.
    dest.writeLong(birthdate != null ? birthdate.getTime() : -1);
    dest.writeString(age);
    dest.writeString(height);
    dest.writeString(weight);
    dest.writeString(playedInSeason);
    dest.writeString(goalsScored);
    dest.writeString(goalsConceded);
    dest.writeString(thumb);
    dest.writeString(image);
    dest.writeString(title);
    dest.writeString(description);
  }


  /**
   * Must read the seventeen values in writeToParcel's order and types: an int, five strings, a
   * long, then ten strings.
   */
  private void readFromParcel(Parcel source) {
    sequence = source.readInt();
    jersey = source.readString();
    fullname = source.readString();
    name = source.readString();
    role = source.readString();
    birthplace = source.readString();
    long birthdateTime = source.readLong();
    // Turns the -1 marker back into null; any other value, such as 0, becomes a Date at that
    // millisecond.
    birthdate = birthdateTime != -1 ? new Date(birthdateTime) : null;
    age = source.readString();
    height = source.readString();
    weight = source.readString();
    playedInSeason = source.readString();
    goalsScored = source.readString();
    goalsConceded = source.readString();
    thumb = source.readString();
    image = source.readString();
    title = source.readString();
    description = source.readString();
  }


  @Override
  public void writeToJson(JSONObject json) throws JSONException {
    // The version goes in first, ahead of the card fields.
    JsonFields.putVersion(json, VERSION);
    JsonFields.putInt(json, "sequence", sequence);
    JsonFields.putString(json, "jersey", jersey);
    JsonFields.putString(json, "fullname", fullname);
    JsonFields.putString(json, "name", name);
    JsonFields.putString(json, "role", role);
    JsonFields.putString(json, "birthplace", birthplace);
    JsonFields.putDate(json, "birthdate", birthdate);
    JsonFields.putString(json, "age", age);
    JsonFields.putString(json, "height", height);
    JsonFields.putString(json, "weight", weight);
    JsonFields.putString(json, "playedInSeason", playedInSeason);
    JsonFields.putString(json, "goalsScored", goalsScored);
    JsonFields.putString(json, "goalsConceded", goalsConceded);
    JsonFields.putString(json, "thumb", thumb);
    JsonFields.putString(json, "image", image);
    JsonFields.putString(json, "title", title);
    JsonFields.putString(json, "description", description);
  }


  /**
   * Overwrites every field of this instance from the keys writeToJson writes, after the version
   * check.
   */
  public void readFromJson(JSONObject json) throws JSONException {
    JsonFields.checkVersion(json, VERSION);
    sequence = JsonFields.getInt(json, "sequence");
    jersey = JsonFields.getString(json, "jersey");
    fullname = JsonFields.getString(json, "fullname");
    name = JsonFields.getString(json, "name");
    role = JsonFields.getString(json, "role");
    birthplace = JsonFields.getString(json, "birthplace");
    // The only field read with getDate, matching putDate in writeToJson.
    birthdate = JsonFields.getDate(json, "birthdate");
    age = JsonFields.getString(json, "age");
    height = JsonFields.getString(json, "height");
    weight = JsonFields.getString(json, "weight");
    playedInSeason = JsonFields.getString(json, "playedInSeason");
    goalsScored = JsonFields.getString(json, "goalsScored");
    goalsConceded = JsonFields.getString(json, "goalsConceded");
    thumb = JsonFields.getString(json, "thumb");
    image = JsonFields.getString(json, "image");
    title = JsonFields.getString(json, "title");
    description = JsonFields.getString(json, "description");
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PlayerCard that = (PlayerCard) o;

    // The int is compared first; the rest use Objects.equals, so two nulls match and a null never
    // matches a value.
    if (sequence != that.sequence) return false;
    if (!Objects.equals(jersey, that.jersey)) return false;
    if (!Objects.equals(fullname, that.fullname)) return false;
    if (!Objects.equals(name, that.name)) return false;
    if (!Objects.equals(role, that.role)) return false;
    if (!Objects.equals(birthplace, that.birthplace)) return false;
    // Date.equals compares milliseconds, so a card read back from a Parcel equals the one written.
    if (!Objects.equals(birthdate, that.birthdate)) return false;
    if (!Objects.equals(age, that.age)) return false;
    if (!Objects.equals(height, that.height)) return false;
    if (!Objects.equals(weight, that.weight)) return false;
    if (!Objects.equals(playedInSeason, that.playedInSeason)) return false;
    if (!Objects.equals(goalsScored, that.goalsScored)) return false;
    if (!Objects.equals(goalsConceded, that.goalsConceded)) return false;
    if (!Objects.equals(thumb, that.thumb)) return false;
    if (!Objects.equals(image, that.image)) return false;
    if (!Objects.equals(title, that.title)) return false;
    if (!Objects.equals(description, that.description)) return false;
    return true;
  }


  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, in the same order, so equal cards hash
    // alike.
    return Objects.hash(sequence, jersey, fullname, name, role, birthplace, birthdate, age, height, weight, playedInSeason, goalsScored, goalsConceded, thumb, image, title, description);
  }
}
