/*
 * Holds a news article's texts, body and nested galleries, and supplies the article-specific part
 * of News serialization. News writes the kind, id and timestamp and then calls writeFields here,
 * and reading reverses this through readFromParcel or readFromJson. The nested Image and Video
 * classes each carry a thumbnail and a target address. They are written as typed arrays in a
 * Parcel and as entry lists in JSON, through their own CREATOR and CACHEABLE_CREATOR. Equality
 * extends News's check with the article fields and an element-by-element comparison of both
 * arrays.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news article: texts, its picture, an HTML body and strips of images and videos.
 */
public class NewsArticle extends News {
  public String title;
  public String subtitle;
  public String url;
  public String imageUrl;
  public String body;
  /**
   * May be null; writeTypedArray and createTypedArray carry a null array through a Parcel as null.
   */
  public Image[] images;
  public Video[] videos;


  @Override
  int getType() {
    return TYPE_ARTICLE;
  }


  @Override
  void writeFields(Parcel dest, int flags) {
    // Runs after News has written the kind, id and timestamp, so these values follow them in the
    // Parcel.
    dest.writeString(title);
    dest.writeString(subtitle);
    dest.writeString(url);
    dest.writeString(imageUrl);
    dest.writeString(body);
    // Each element goes through Image.writeToParcel with the caller's flags.
    dest.writeTypedArray(images, flags);
    dest.writeTypedArray(videos, flags);
  }


  @Override
  void readFromParcel(Parcel source) {
    title = source.readString();
    subtitle = source.readString();
    url = source.readString();
    imageUrl = source.readString();
    body = source.readString();
    // Uses Image.CREATOR, which reads the thumbnail and then the address, as Image.writeToParcel
    // wrote them.
    images = source.createTypedArray(Image.CREATOR);
    videos = source.createTypedArray(Video.CREATOR);
  }


  /**
   * Adds the article keys to the object that writeToJson has already versioned and filled with the
   * type, id and timestamp.
   */
  @Override
  void writeFields(JSONObject json) throws JSONException {
    JsonFields.putString(json, "title", title);
    JsonFields.putString(json, "subtitle", subtitle);
    JsonFields.putString(json, "url", url);
    JsonFields.putString(json, "imageUrl", imageUrl);
    JsonFields.putString(json, "body", body);
    JsonFields.putEntries(json, "images", images);
    JsonFields.putEntries(json, "videos", videos);
  }


  @Override
  void readFromJson(JSONObject json) throws JSONException {
    title = JsonFields.getString(json, "title");
    subtitle = JsonFields.getString(json, "subtitle");
    url = JsonFields.getString(json, "url");
    imageUrl = JsonFields.getString(json, "imageUrl");
    body = JsonFields.getString(json, "body");
    images = JsonFields.getEntries(json, "images", Image.class);
    videos = JsonFields.getEntries(json, "videos", Video.class);
  }


  @Override
  public boolean equals(Object o) {
    // super.equals has already checked that o is a non-null object of this exact class, so the
    // cast cannot fail.
    if (!super.equals(o)) return false;
    NewsArticle that = (NewsArticle) o;
    // Arrays.equals compares element by element using Image.equals and Video.equals, and treats
    // two null arrays as equal.
    return Objects.equals(title, that.title) && Objects.equals(subtitle, that.subtitle)
           && Objects.equals(url, that.url) && Objects.equals(imageUrl, that.imageUrl)
           && Objects.equals(body, that.body) && Arrays.equals(images, that.images)
           && Arrays.equals(videos, that.videos);
  }


  @Override
  public int hashCode() {
    // Folds the base hash, the string fields and both arrays together with factor 31;
    // Arrays.hashCode uses the element hashes, which matches Arrays.equals.
    int result = 31 * super.hashCode() + Objects.hash(title, subtitle, url, imageUrl, body);
    result = 31 * result + Arrays.hashCode(images);
    return 31 * result + Arrays.hashCode(videos);
  }


  /**
   * A gallery image: its thumbnail and the full-size picture.
   */
  public static class Image
    implements Parcelable, Cacheable {
    /**
     * Versions each image's own JSON object separately from the article's VERSION; create checks
     * it before reading.
     */
    private static int VERSION = 1;

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
      @Override
      public Image createFromParcel(Parcel source) {
        // Reads the thumbnail and then the address, the order in which writeToParcel writes them.
        Image image = new Image();
        image.thumbnailUrl = source.readString();
        image.url = source.readString();
        return image;
      }

      @Override
      public Image[] newArray(int size) {
        return new Image[size];
      }
    };

    public static final CacheableCreator<Image> CACHEABLE_CREATOR = new CacheableCreator<Image>() {
      @Override
      Image create(JSONObject json) throws JSONException {
        JsonFields.checkVersion(json, VERSION);
        Image image = new Image();
        image.thumbnailUrl = JsonFields.getString(json, "thumbnailUrl");
        image.url = JsonFields.getString(json, "url");
        return image;
      }

      @Override
      Image[] createArray(int size) {
        return new Image[size];
      }
    };

    public String thumbnailUrl;
    public String url;

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(thumbnailUrl);
      dest.writeString(url);
    }

    @Override
    public void writeToJson(JSONObject json) throws JSONException {
      JsonFields.putVersion(json, VERSION);
      JsonFields.putString(json, "thumbnailUrl", thumbnailUrl);
      JsonFields.putString(json, "url", url);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Image that = (Image) o;
      return Objects.equals(thumbnailUrl, that.thumbnailUrl) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
      // Hashes the two fields that equals compares, so Arrays.hashCode over images agrees with
      // Arrays.equals.
      return Objects.hash(thumbnailUrl, url);
    }
  }


  /**
   * A video of the article: its thumbnail and the video's address.
   */
  public static class Video
    implements Parcelable, Cacheable {
    /**
     * Video mirrors Image field for field, with its own version and creators; keeping them as
     * separate types means each array is rebuilt with the right class.
     */
    private static int VERSION = 1;

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
      @Override
      public Video createFromParcel(Parcel source) {
        Video video = new Video();
        video.thumbnailUrl = source.readString();
        video.url = source.readString();
        return video;
      }

      @Override
      public Video[] newArray(int size) {
        return new Video[size];
      }
    };

    public static final CacheableCreator<Video> CACHEABLE_CREATOR = new CacheableCreator<Video>() {
      @Override
      Video create(JSONObject json) throws JSONException {
        JsonFields.checkVersion(json, VERSION);
        Video video = new Video();
        video.thumbnailUrl = JsonFields.getString(json, "thumbnailUrl");
        video.url = JsonFields.getString(json, "url");
        return video;
      }

      @Override
      Video[] createArray(int size) {
        return new Video[size];
      }
    };

    public String thumbnailUrl;
    public String url;

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(thumbnailUrl);
      dest.writeString(url);
    }

    @Override
    public void writeToJson(JSONObject json) throws JSONException {
      JsonFields.putVersion(json, VERSION);
      JsonFields.putString(json, "thumbnailUrl", thumbnailUrl);
      JsonFields.putString(json, "url", url);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Video that = (Video) o;
      return Objects.equals(thumbnailUrl, that.thumbnailUrl) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
      return Objects.hash(thumbnailUrl, url);
    }
  }
}
