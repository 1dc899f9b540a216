/*
 * A mutable fixtures row whose public fields callers set directly or fill through readFromJson. It
 * crosses two boundaries: writeToParcel and readFromParcel for Android Parcels, and writeToJson
 * and readFromJson for versioned JSON through JsonFields. CREATOR and CACHEABLE_CREATOR route to
 * the package-private constructors, which call the readers. Each writer and its reader must keep
 * the same order in the parcel and the same keys in JSON. equals and hashCode use every field.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the fixtures table: a match with its kick-off, teams, score and status.
 */
public class FixturesEntry
  implements Parcelable, Cacheable {
  /**
   * Stored by writeToJson and checked first by readFromJson.
   */
  private static int VERSION = 1;

  public static final Parcelable.Creator<FixturesEntry> CREATOR = new Parcelable.Creator<FixturesEntry>() {
    @Override
    public FixturesEntry createFromParcel(Parcel source) {
      return new FixturesEntry(source);
    }

    @Override
    public FixturesEntry[] newArray(int size) {
      return new FixturesEntry[size];
    }
  };

  public static final CacheableCreator<FixturesEntry> CACHEABLE_CREATOR = new CacheableCreator<FixturesEntry>() {
    @Override
    FixturesEntry create(JSONObject json) throws JSONException {
      return new FixturesEntry(json);
    }

    @Override
    FixturesEntry[] createArray(int size) {
      return new FixturesEntry[size];
    }
  };

  /**
   * The match id as it arrives, and the first value in every parcel.
   */
  public String optaMatch;
  public String matchday;
  public String location;
  public String competition;
  /**
   * May be null; both formats carry the null case.
   */
  public Date kickOff;
  public String homeName;
  public String awayName;
  public String homeLogoUrl;
  public String awayLogoUrl;
  public String homeTeamId;
  public String awayTeamId;
  /**
   * Plain ints, so a row that was never given a score holds 0.
   */
  public int homeScore;
  public int awayScore;
  public String status;
  /**
   * Stored beside status; the two travel, compare and hash separately.
   */
  public String localizedStatus;


  /**
   * Leaves every reference field null and both scores 0 until the caller sets them.
   */
  public FixturesEntry() {
  }


  FixturesEntry(Parcel source) {
    readFromParcel(source);
  }


  /**
   * A JSONException from readFromJson passes to the caller, so a bad record yields no instance.
   */
  FixturesEntry(JSONObject json) throws JSONException {
    readFromJson(json);
  }


  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // readFromParcel reads the same types in the same order.
    dest.writeString(optaMatch);
    dest.writeString(matchday);
    dest.writeString(location);
    dest.writeString(competition);
    // A null kick-off is written as -1, which readFromParcel turns back into null; otherwise the
    // value is milliseconds since the epoch, for example 1000 for one second after it.
    dest.writeLong(kickOff != null ? kickOff.getTime() : -1);
    dest.writeString(homeName);
    dest.writeString(awayName);
    dest.writeString(homeLogoUrl);
    dest.writeString(awayLogoUrl);
    dest.writeString(homeTeamId);
    dest.writeString(awayTeamId);
    dest.writeInt(homeScore);
    dest.writeInt(awayScore);
    dest.writeString(status);
    dest.writeString(localizedStatus);
  }


  private void readFromParcel(Parcel source) {
    optaMatch = source.readString();
    matchday = source.readString();
    location = source.readString();
    competition = source.readString();
    // This long must be read exactly here, after competition and before homeName, or every later
    // field shifts.
    long kickOffTime = source.readLong();
    kickOff = kickOffTime != -1 ? new Date(kickOffTime) : null;
    homeName = source.readString();
    awayName = source.readString();
    homeLogoUrl = source.readString();
    awayLogoUrl = source.readString();
    homeTeamId = source.readString();
    awayTeamId = source.readString();
    homeScore = source.readInt();
    awayScore = source.readInt();
    status = source.readString();
    localizedStatus = source.readString();
  }


  @Override
  public void writeToJson(JSONObject json) throws JSONException {
    JsonFields.putVersion(json, VERSION);
    JsonFields.putString(json, "optaMatch", optaMatch);
    JsonFields.putString(json, "matchday", matchday);
    JsonFields.putString(json, "location", location);
    JsonFields.putString(json, "competition", competition);
    // Paired with getDate in readFromJson, which reads the same key.
    JsonFields.putDate(json, "kickOff", kickOff);
    JsonFields.putString(json, "homeName", homeName);
    JsonFields.putString(json, "awayName", awayName);
    JsonFields.putString(json, "homeLogoUrl", homeLogoUrl);
    JsonFields.putString(json, "awayLogoUrl", awayLogoUrl);
    JsonFields.putString(json, "homeTeamId", homeTeamId);
    JsonFields.putString(json, "awayTeamId", awayTeamId);
    JsonFields.putInt(json, "homeScore", homeScore);
    JsonFields.putInt(json, "awayScore", awayScore);
    JsonFields.putString(json, "status", status);
    JsonFields.putString(json, "localizedStatus", localizedStatus);
  }


  /**
   * Public so an existing row can be refilled in place. If a getter throws partway, the fields
   * before it already hold new values and the later ones keep their old values.
   */
  public void readFromJson(JSONObject json) throws JSONException {
    // The version is checked before any field is assigned, so a failure here leaves the row
    // untouched.
    JsonFields.checkVersion(json, VERSION);
    optaMatch = JsonFields.getString(json, "optaMatch");
    matchday = JsonFields.getString(json, "matchday");
    location = JsonFields.getString(json, "location");
    competition = JsonFields.getString(json, "competition");
    kickOff = JsonFields.getDate(json, "kickOff");
    homeName = JsonFields.getString(json, "homeName");
    awayName = JsonFields.getString(json, "awayName");
    homeLogoUrl = JsonFields.getString(json, "homeLogoUrl");
    awayLogoUrl = JsonFields.getString(json, "awayLogoUrl");
    homeTeamId = JsonFields.getString(json, "homeTeamId");
    awayTeamId = JsonFields.getString(json, "awayTeamId");
    homeScore = JsonFields.getInt(json, "homeScore");
    awayScore = JsonFields.getInt(json, "awayScore");
    status = JsonFields.getString(json, "status");
    localizedStatus = JsonFields.getString(json, "localizedStatus");
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FixturesEntry that = (FixturesEntry) o;

    // The two int scores are compared first, as the cheapest checks, before the null-tolerant
    // Objects.equals calls.
    if (homeScore != that.homeScore) return false;
    if (awayScore != that.awayScore) return false;
    if (!Objects.equals(optaMatch, that.optaMatch)) return false;
    if (!Objects.equals(matchday, that.matchday)) return false;
    if (!Objects.equals(location, that.location)) return false;
    if (!Objects.equals(competition, that.competition)) return false;
    if (!Objects.equals(kickOff, that.kickOff)) return false;
    if (!Objects.equals(homeName, that.homeName)) return false;
    if (!Objects.equals(awayName, that.awayName)) return false;
    if (!Objects.equals(homeLogoUrl, that.homeLogoUrl)) return false;
    if (!Objects.equals(awayLogoUrl, that.awayLogoUrl)) return false;
    if (!Objects.equals(homeTeamId, that.homeTeamId)) return false;
    if (!Objects.equals(awayTeamId, that.awayTeamId)) return false;
    if (!Objects.equals(status, that.status)) return false;
    if (!Objects.equals(localizedStatus, that.localizedStatus)) return false;
    return true;
  }


  @Override
  public int hashCode() {
    // Objects.hash boxes the scores and lists the same fifteen fields as equals, so equal rows
    // hash alike.
    return Objects.hash(optaMatch, matchday, location, competition, kickOff, homeName, awayName, homeLogoUrl, awayLogoUrl, homeTeamId, awayTeamId, homeScore, awayScore, status, localizedStatus);
  }
}
