/*
 * Holds the fields common to every news item and drives the serialization of its two kinds. The
 * base writes a kind tag, the id and the timestamp, then calls the subclass's writeFields. On
 * reading, a CREATOR takes the tag, builds the subclass through newNews, fills the common fields
 * and calls the subclass reader for the rest. Writers and readers must therefore agree on this
 * order in both the Parcel and the JSON form.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the news table: an article or a highlights video. The CREATORs read the kind written
 * first and rebuild that subclass.
 */
public abstract class News
  implements Parcelable, Cacheable {
  private static int VERSION = 1;
  static final int TYPE_ARTICLE = 1;
  static final int TYPE_HIGHLIGHTS_VIDEO = 2;

  public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
    @Override
    public News createFromParcel(Parcel source) {
      // The kind int is read first because it selects which subclass reads the remaining fields.
      News news = newNews(source.readInt());
      news.id = source.readString();
      long timestamp = source.readLong();
      // -1 is the marker writeToParcel uses for a null timestamp.
      news.timestamp = timestamp != -1 ? new Date(timestamp) : null;
      news.readFromParcel(source);
      return news;
    }

    @Override
    public News[] newArray(int size) {
      return new News[size];
    }
  };

  public static final CacheableCreator<News> CACHEABLE_CREATOR = new CacheableCreator<News>() {
    @Override
    News create(JSONObject json) throws JSONException {
      JsonFields.checkVersion(json, VERSION);
      News news = newNews(JsonFields.getInt(json, "type"));
      news.id = JsonFields.getString(json, "id");
      news.timestamp = JsonFields.getDate(json, "timestamp");
      news.readFromJson(json);
      return news;
    }

    @Override
    News[] createArray(int size) {
      return new News[size];
    }
  };

  public String id;
  public Date timestamp;


  private static News newNews(int type) {
    // Only TYPE_ARTICLE gives an article; every other value, including TYPE_HIGHLIGHTS_VIDEO,
    // gives a highlights video.
    return type == TYPE_ARTICLE ? new NewsArticle() : new NewsHighlightsVideo();
  }


  abstract int getType();

  abstract void writeFields(Parcel dest, int flags);

  abstract void readFromParcel(Parcel source);

  abstract void writeFields(JSONObject json) throws JSONException;

  abstract void readFromJson(JSONObject json) throws JSONException;


  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(getType());
    dest.writeString(id);
    // Dates go as epoch milliseconds, with -1 standing for null.
    dest.writeLong(timestamp != null ? timestamp.getTime() : -1);
    writeFields(dest, flags);
  }


  @Override
  public void writeToJson(JSONObject json) throws JSONException {
    JsonFields.putVersion(json, VERSION);
    JsonFields.putInt(json, "type", getType());
    JsonFields.putString(json, "id", id);
    JsonFields.putDate(json, "timestamp", timestamp);
    writeFields(json);
  }


  /**
   * Compares the kind, id and timestamp; subclasses add their own fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    News that = (News) o;
    return Objects.equals(id, that.id) && Objects.equals(timestamp, that.timestamp);
  }


  @Override
  public int hashCode() {
    // getType is included even though equals compares classes; equal objects share a class and
    // therefore a type, so the hash stays consistent.
    return Objects.hash(getType(), id, timestamp);
  }
}
