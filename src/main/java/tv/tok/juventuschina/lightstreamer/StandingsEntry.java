/*
 * One row of a standings table, moved across Binder as a Parcelable and stored on disk as JSON
 * through Cacheable. CREATOR builds entries from a Parcel. CACHEABLE_CREATOR builds them from JSON
 * and is looked up by name through reflection. The Parcel format depends on writeToParcel and
 * readFromParcel using the same field order. The JSON format carries VERSION, and readFromJson
 * rejects any other version. equals and hashCode cover every field, so two entries are equal only
 * when all their values match.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class StandingsEntry
  implements Parcelable, Cacheable {
  /**
   * Written into every JSON object and checked on read; changing it makes previously cached files
   * fail to load, and LightstreamerCache then deletes them.
   */
  private static int VERSION = 1;

  /**
   * Parcel reads, such as createTypedArray, find this object under the name CREATOR to rebuild
   * entries and allocate arrays.
   */
  public static final Parcelable.Creator<StandingsEntry> CREATOR = new Parcelable.Creator<StandingsEntry>() {
    @Override
    public StandingsEntry createFromParcel(Parcel source) {
      return newEntry(source);
    }

    @Override
    public StandingsEntry[] newArray(int size) {
      return newEntries(size);
    }

    public StandingsEntry newEntry(Parcel source) {
      return new StandingsEntry(source);
    }

    public StandingsEntry[] newEntries(int size) {
      return new StandingsEntry[size];
    }
  };

  /**
   * Must keep this exact name and stay declared in this class, because CacheableCreator.creatorFor
   * looks it up with getDeclaredField.
   */
  public static final CacheableCreator<StandingsEntry> CACHEABLE_CREATOR = new CacheableCreator<StandingsEntry>() {
    @Override
    StandingsEntry create(JSONObject json) throws JSONException {
      return newEntry(json);
    }

    @Override
    StandingsEntry[] createArray(int size) {
      return newEntries(size);
    }

    public StandingsEntry newEntry(JSONObject json) throws JSONException {
      return new StandingsEntry(json);
    }

    public StandingsEntry[] newEntries(int size) {
      return new StandingsEntry[size];
    }
  };

  public int position;
  public String id;
  public String group;
  public String team;
  public String logoURL;
  public int played;
  public int won;
  public int drawn;
  public int lost;
  public int scored;
  public int against;
  public int points;
  String qualify;

  public int qualifyType;


  /**
   * All fields start at zero or null, the same values readFromJson gives for keys that are absent.
   */
  public StandingsEntry() {
    position = 0;
    id = null;
    group = null;
    team = null;
    logoURL = null;
    played = 0;
    won = 0;
    drawn = 0;
    lost = 0;
    scored = 0;
    against = 0;
    points = 0;
    qualify = null;
    qualifyType = 0;
  }


  /**
   * Used only by CREATOR; the parcel must be positioned at data written by writeToParcel.
   */
  StandingsEntry(Parcel source) {
    readFromParcel(source);
  }


  StandingsEntry(JSONObject json) throws JSONException {
    readFromJson(json);
  }


  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here is the wire format: readFromParcel must read the same fields in the
    // same order, so a new field has to be added at the same position in both methods.
    dest.writeInt(position);
    dest.writeString(id);
    dest.writeString(group);
    dest.writeString(team);
    dest.writeString(logoURL);
    dest.writeInt(played);
    dest.writeInt(won);
    dest.writeInt(drawn);
    dest.writeInt(lost);
    dest.writeInt(scored);
    dest.writeInt(against);
    dest.writeInt(points);

    // writeString accepts null, and readString returns it as null, so optional text survives the
    // trip.
    dest.writeString(qualify);

    dest.writeInt(qualifyType);
  }


  private void readFromParcel(Parcel source) {
    position = source.readInt();
    id = source.readString();
    group = source.readString();
    team = source.readString();
    logoURL = source.readString();
    played = source.readInt();
    won = source.readInt();
    drawn = source.readInt();
    lost = source.readInt();
    scored = source.readInt();
    against = source.readInt();
    points = source.readInt();

    qualify = source.readString();

    qualifyType = source.readInt();
  }


  @Override
  public void writeToJson(JSONObject json) throws JSONException {
    // The version is written first so readers can reject incompatible data before reading any
    // field.
    JsonFields.putVersion(json, VERSION);

    JsonFields.putInt(json, "position", position);

    // Null strings are left out of the JSON and come back as null, because JsonFields skips them
    // on write and defaults them on read.
    JsonFields.putString(json, "id", id);

    JsonFields.putString(json, "group", group);

    JsonFields.putString(json, "team", team);

    JsonFields.putString(json, "logoURL", logoURL);

    JsonFields.putInt(json, "played", played);

    JsonFields.putInt(json, "won", won);

    JsonFields.putInt(json, "drawn", drawn);

    JsonFields.putInt(json, "lost", lost);

    JsonFields.putInt(json, "scored", scored);

    JsonFields.putInt(json, "against", against);

    JsonFields.putInt(json, "points", points);

    JsonFields.putString(json, "qualify", qualify);

    // Every field written here has a matching read in readFromJson under the same key.
    JsonFields.putInt(json, "qualifyType", qualifyType);
  }


  /**
   * Throws JSONException when the version is missing or differs; any other missing key falls back
   * to 0 or null, so data without a field still loads.
   */
  public void readFromJson(JSONObject json) throws JSONException {
    JsonFields.checkVersion(json, VERSION);

    position = JsonFields.getInt(json, "position");

    id = JsonFields.getString(json, "id");

    group = JsonFields.getString(json, "group");

    team = JsonFields.getString(json, "team");

    logoURL = JsonFields.getString(json, "logoURL");

    played = JsonFields.getInt(json, "played");

    won = JsonFields.getInt(json, "won");

    drawn = JsonFields.getInt(json, "drawn");

    lost = JsonFields.getInt(json, "lost");

    scored = JsonFields.getInt(json, "scored");

    against = JsonFields.getInt(json, "against");

    points = JsonFields.getInt(json, "points");

    qualify = JsonFields.getString(json, "qualify");

    qualifyType = JsonFields.getInt(json, "qualifyType");
  }


  /**
   * Compares the same fields that are serialized, so an entry equals its own Parcel or JSON round
   * trip.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StandingsEntry that = (StandingsEntry) o;

    if (position != that.position) return false;
    if (played != that.played) return false;
    if (won != that.won) return false;
    if (drawn != that.drawn) return false;
    if (lost != that.lost) return false;
    if (scored != that.scored) return false;
    if (against != that.against) return false;
    if (points != that.points) return false;
    if (qualifyType != that.qualifyType) return false;
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    if (group != null ? !group.equals(that.group) : that.group != null) return false;
    if (team != null ? !team.equals(that.team) : that.team != null) return false;
    if (logoURL != null ? !logoURL.equals(that.logoURL) : that.logoURL != null) return false;

    if (qualify != null ? !qualify.equals(that.qualify) : that.qualify != null) return false;

    return true;
  }


  @Override
  public int hashCode() {
    // Standard 31-based combination over the same fields equals compares; null strings contribute
    // 0, so two equal entries always share a hash.
    int result = position;
    result = 31 * result + (id != null ? id.hashCode() : 0);
    result = 31 * result + (group != null ? group.hashCode() : 0);
    result = 31 * result + (team != null ? team.hashCode() : 0);
    result = 31 * result + (logoURL != null ? logoURL.hashCode() : 0);
    result = 31 * result + played;
    result = 31 * result + won;
    result = 31 * result + drawn;
    result = 31 * result + lost;
    result = 31 * result + scored;
    result = 31 * result + against;
    result = 31 * result + points;
    result = 31 * result + (qualify != null ? qualify.hashCode() : 0);
    result = 31 * result + qualifyType;
    return result;
  }


  @Override
  public String toString() {
    // Null text fields print as the word null inside quotes.
    return "StandingsEntry{" +
           "position=" +
           position +
           ", id='" +
           id +
           '\'' +
           ", group='" +
           group +
           '\'' +
           ", team='" +
           team +
           '\'' +
           ", logoURL='" +
           logoURL +
           '\'' +
           ", played=" +
           played +
           ", won=" +
           won +
           ", drawn=" +
           drawn +
           ", lost=" +
           lost +
           ", scored=" +
           scored +
           ", against=" +
           against +
           ", points=" +
           points +
           ", qualify='" +
           qualify +
           '\'' +
           ", qualifyType=" +
           qualifyType +
           '}';
  }
}
