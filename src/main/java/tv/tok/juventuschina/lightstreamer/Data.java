/*
 * Holds the current match id, the languages offered and the competitions, and converts them to and
 * from a Parcel and a versioned JSON object. Competitions travel as nested Competition records,
 * through its CREATOR in the parcel and its JSON form through JsonFields. equals compares the
 * arrays element by element, so two instances built separately from the same values are equal.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data table: the current match's id, the languages the feed offers and its competitions.
 */
public class Data
  implements Parcelable, Cacheable {
  private static int VERSION = 1;

  public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {
    @Override
    public Data createFromParcel(Parcel source) {
      // Reads a string, a string array and then a typed Competition array, the order writeToParcel
      // uses; swapping any two would misread every later value.
      return new Data(source.readString(), source.createStringArray(), source.createTypedArray(Competition.CREATOR));
    }

    @Override
    public Data[] newArray(int size) {
      return new Data[size];
    }
  };

  public static final CacheableCreator<Data> CACHEABLE_CREATOR = new CacheableCreator<Data>() {
    @Override
    Data create(JSONObject json) throws JSONException {
      JsonFields.checkVersion(json, VERSION);
      // Competition.class sets the element type of the competitions entries.
      return new Data(JsonFields.getString(json, "currentMatch"), JsonFields.getStrings(json, "languages"),
                      JsonFields.getEntries(json, "competitions", Competition.class));
    }

    @Override
    Data[] createArray(int size) {
      return new Data[size];
    }
  };

  private final String currentMatch;
  private final String[] languages;
  private final Competition[] competitions;


  public Data(String currentMatch, String[] languages, Competition[] competitions) {
    this.currentMatch = currentMatch;
    // The arrays are stored as given, not copied, so later changes by the caller show up here.
    this.languages = languages;
    this.competitions = competitions;
  }


  public String getCurrentMatch() {
    return currentMatch;
  }


  public String[] getLanguages() {
    // Returns the stored array itself, not a copy.
    return languages;
  }


  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(currentMatch);
    dest.writeStringArray(languages);
    dest.writeTypedArray(competitions, flags);
  }


  @Override
  public void writeToJson(JSONObject json) throws JSONException {
    JsonFields.putVersion(json, VERSION);
    JsonFields.putString(json, "currentMatch", currentMatch);
    JsonFields.putStrings(json, "languages", languages);
    JsonFields.putEntries(json, "competitions", competitions);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Data that = (Data) o;
    return Objects.equals(currentMatch, that.currentMatch) && Arrays.equals(languages, that.languages)
           && Arrays.equals(competitions, that.competitions);
  }


  @Override
  public int hashCode() {
    // A null id adds 0. Arrays.hashCode matches Arrays.equals, so equal instances hash alike. For
    // example, a null id with two empty arrays gives 31*0+1 = 1, then 31*1+1 = 32.
    int result = currentMatch != null ? currentMatch.hashCode() : 0;
    result = 31 * result + Arrays.hashCode(languages);
    result = 31 * result + Arrays.hashCode(competitions);
    return result;
  }
}
