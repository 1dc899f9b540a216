/*
 * A mutable record of one match whose public fields are set directly or filled by readFromJson. It
 * travels as an Android Parcel and as versioned JSON through JsonFields. CREATOR and
 * CACHEABLE_CREATOR call the package-private constructors, which delegate to readFromParcel and
 * readFromJson. Each writer and its reader must agree: the parcel by field order and type, the
 * JSON by key. Booleans travel as ints in the parcel, and the timestamp as a long with -1 for
 * null. equals and hashCode cover all twenty-one fields.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The match table's one row: teams, score, status and what the match screen shows.
 */
public class Match
  implements Parcelable, Cacheable {
  /**
   * Written by writeToJson and checked by readFromJson before any field is set.
   */
  private static int VERSION = 1;

  public static final Parcelable.Creator<Match> CREATOR = new Parcelable.Creator<Match>() {
    @Override
    public Match createFromParcel(Parcel source) {
      // Reads through readFromParcel, so the parcel must have been written by writeToParcel.
      return new Match(source);
    }

    @Override
    public Match[] newArray(int size) {
      return new Match[size];
    }
  };

  public static final CacheableCreator<Match> CACHEABLE_CREATOR = new CacheableCreator<Match>() {
    @Override
    Match create(JSONObject json) throws JSONException {
      // A JSONException from readFromJson reaches the caller, and no instance is returned.
      return new Match(json);
    }

    @Override
    Match[] createArray(int size) {
      return new Match[size];
    }
  };

  public String optaMatch;
  /**
   * Together with showStats, false on a fresh instance.
   */
  public boolean live;
  public String status;
  public String localizedStatus;
  public boolean showStats;
  public String competition;
  public String matchday;
  public String stadium;
  /**
   * Null when unknown; the parcel carries null as -1 and maps it back.
   */
  public Date timestamp;
  public String homeName;
  /**
   * Separate from the light logo URLs below; each of the four travels, compares and hashes on its
   * own.
   */
  public String homeLogoURL;
  public String awayName;
  public String awayLogoURL;
  public String homeLightLogoURL;
  public String awayLightLogoURL;
  /**
   * Ints that start at 0 on a fresh instance.
   */
  public int homeScore;
  public int awayScore;
  public String homeManagerLastName;
  public String awayManagerLastName;
  /**
   * Each side's scorers are held as one string, kept as received.
   */
  public String homeScorers;
  public String awayScorers;


  /**
   * Every field starts at its Java default: null, false or 0.
   */
  public Match() {
  }


  Match(Parcel source) {
    readFromParcel(source);
  }


  Match(JSONObject json) throws JSONException {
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
    // true is written as 1 and false as 0; readFromParcel treats any non-zero int as true.
    dest.writeInt(live ? 1 : 0);
    dest.writeString(status);
    dest.writeString(localizedStatus);
    dest.writeInt(showStats ? 1 : 0);
    dest.writeString(competition);
    dest.writeString(matchday);
    dest.writeString(stadium);
    // A timestamp 1500 ms after the epoch is written as 1500; null is written as -1.
    dest.writeLong(timestamp != null ? timestamp.getTime() : -1);
    dest.writeString(homeName);
    dest.writeString(homeLogoURL);
    dest.writeString(awayName);
    dest.writeString(awayLogoURL);
    dest.writeString(homeLightLogoURL);
    dest.writeString(awayLightLogoURL);
    dest.writeInt(homeScore);
    dest.writeInt(awayScore);
    dest.writeString(homeManagerLastName);
    dest.writeString(awayManagerLastName);
    dest.writeString(homeScorers);
    dest.writeString(awayScorers);
  }


  private void readFromParcel(Parcel source) {
    optaMatch = source.readString();
    // Must come after optaMatch and before status, matching writeToParcel; an extra or missing
    // read shifts every later field.
    live = source.readInt() != 0;
    status = source.readString();
    localizedStatus = source.readString();
    showStats = source.readInt() != 0;
    competition = source.readString();
    matchday = source.readString();
    stadium = source.readString();
    long timestampTime = source.readLong();
    // -1 is the null marker written by writeToParcel.
    timestamp = timestampTime != -1 ? new Date(timestampTime) : null;
    homeName = source.readString();
    homeLogoURL = source.readString();
    awayName = source.readString();
    awayLogoURL = source.readString();
    homeLightLogoURL = source.readString();
    awayLightLogoURL = source.readString();
    // Both scores are read as ints between the light logos and the manager names, exactly where
    // writeToParcel put them.
    homeScore = source.readInt();
    awayScore = source.readInt();
    homeManagerLastName = source.readString();
    awayManagerLastName = source.readString();
    homeScorers = source.readString();
    awayScorers = source.readString();
  }


  @Override
  public void writeToJson(JSONObject json) throws JSONException {
    // The version goes in first, and each key equals its field name, for example homeLogoURL under
    // "homeLogoURL".
    JsonFields.putVersion(json, VERSION);
    JsonFields.putString(json, "optaMatch", optaMatch);
    JsonFields.putBoolean(json, "live", live);
    JsonFields.putString(json, "status", status);
    JsonFields.putString(json, "localizedStatus", localizedStatus);
    JsonFields.putBoolean(json, "showStats", showStats);
    JsonFields.putString(json, "competition", competition);
    JsonFields.putString(json, "matchday", matchday);
    JsonFields.putString(json, "stadium", stadium);
    // Paired with getDate in readFromJson under the same key.
    JsonFields.putDate(json, "timestamp", timestamp);
    JsonFields.putString(json, "homeName", homeName);
    JsonFields.putString(json, "homeLogoURL", homeLogoURL);
    JsonFields.putString(json, "awayName", awayName);
    JsonFields.putString(json, "awayLogoURL", awayLogoURL);
    JsonFields.putString(json, "homeLightLogoURL", homeLightLogoURL);
    JsonFields.putString(json, "awayLightLogoURL", awayLightLogoURL);
    JsonFields.putInt(json, "homeScore", homeScore);
    JsonFields.putInt(json, "awayScore", awayScore);
    JsonFields.putString(json, "homeManagerLastName", homeManagerLastName);
    JsonFields.putString(json, "awayManagerLastName", awayManagerLastName);
    JsonFields.putString(json, "homeScorers", homeScorers);
    JsonFields.putString(json, "awayScorers", awayScorers);
  }


  /**
   * Public so a Match already held can be refreshed in place. If a getter throws partway, earlier
   * fields already hold new values and later ones keep their old values.
   */
  public void readFromJson(JSONObject json) throws JSONException {
    JsonFields.checkVersion(json, VERSION);
    optaMatch = JsonFields.getString(json, "optaMatch");
    live = JsonFields.getBoolean(json, "live");
    status = JsonFields.getString(json, "status");
    localizedStatus = JsonFields.getString(json, "localizedStatus");
    showStats = JsonFields.getBoolean(json, "showStats");
    competition = JsonFields.getString(json, "competition");
    matchday = JsonFields.getString(json, "matchday");
    stadium = JsonFields.getString(json, "stadium");
    timestamp = JsonFields.getDate(json, "timestamp");
    homeName = JsonFields.getString(json, "homeName");
    homeLogoURL = JsonFields.getString(json, "homeLogoURL");
    awayName = JsonFields.getString(json, "awayName");
    awayLogoURL = JsonFields.getString(json, "awayLogoURL");
    homeLightLogoURL = JsonFields.getString(json, "homeLightLogoURL");
    awayLightLogoURL = JsonFields.getString(json, "awayLightLogoURL");
    homeScore = JsonFields.getInt(json, "homeScore");
    awayScore = JsonFields.getInt(json, "awayScore");
    homeManagerLastName = JsonFields.getString(json, "homeManagerLastName");
    awayManagerLastName = JsonFields.getString(json, "awayManagerLastName");
    homeScorers = JsonFields.getString(json, "homeScorers");
    awayScorers = JsonFields.getString(json, "awayScorers");
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Match that = (Match) o;

    // Booleans and ints are compared first; then the strings and the date go through
    // Objects.equals, which treats two nulls as equal.
    if (live != that.live) return false;
    if (showStats != that.showStats) return false;
    if (homeScore != that.homeScore) return false;
    if (awayScore != that.awayScore) return false;
    if (!Objects.equals(optaMatch, that.optaMatch)) return false;
    if (!Objects.equals(status, that.status)) return false;
    if (!Objects.equals(localizedStatus, that.localizedStatus)) return false;
    if (!Objects.equals(competition, that.competition)) return false;
    if (!Objects.equals(matchday, that.matchday)) return false;
    if (!Objects.equals(stadium, that.stadium)) return false;
    if (!Objects.equals(timestamp, that.timestamp)) return false;
    if (!Objects.equals(homeName, that.homeName)) return false;
    if (!Objects.equals(homeLogoURL, that.homeLogoURL)) return false;
    if (!Objects.equals(awayName, that.awayName)) return false;
    if (!Objects.equals(awayLogoURL, that.awayLogoURL)) return false;
    if (!Objects.equals(homeLightLogoURL, that.homeLightLogoURL)) return false;
    if (!Objects.equals(awayLightLogoURL, that.awayLightLogoURL)) return false;
    if (!Objects.equals(homeManagerLastName, that.homeManagerLastName)) return false;
    if (!Objects.equals(awayManagerLastName, that.awayManagerLastName)) return false;
    if (!Objects.equals(homeScorers, that.homeScorers)) return false;
    if (!Objects.equals(awayScorers, that.awayScorers)) return false;
    return true;
  }


  @Override
  public int hashCode() {
    // Objects.hash boxes the booleans and ints and lists the same fields as equals, so equal
    // matches hash alike.
    return Objects.hash(optaMatch, live, status, localizedStatus, showStats, competition, matchday, stadium, timestamp, homeName, homeLogoURL, awayName, awayLogoURL, homeLightLogoURL, awayLightLogoURL, homeScore, awayScore, homeManagerLastName, awayManagerLastName, homeScorers, awayScorers);
  }
}
