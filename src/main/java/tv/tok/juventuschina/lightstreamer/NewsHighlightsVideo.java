/*
 * Supplies the highlights-video part of News serialization. After News writes the kind, id and
 * timestamp, writeFields adds the title, picture address and configuration address, and the
 * readers take them back in the same order.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Parcel;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A highlights video in the news: its title, picture and the highlights player's configuration.
 */
public class NewsHighlightsVideo extends News {
  public String title;
  public String imageUrl;
  public String configurationUrl;


  @Override
  int getType() {
    // newNews maps any kind other than TYPE_ARTICLE to this class.
    return TYPE_HIGHLIGHTS_VIDEO;
  }


  @Override
  void writeFields(Parcel dest, int flags) {
    dest.writeString(title);
    dest.writeString(imageUrl);
    dest.writeString(configurationUrl);
  }


  @Override
  void readFromParcel(Parcel source) {
    title = source.readString();
    imageUrl = source.readString();
    configurationUrl = source.readString();
  }


  @Override
  void writeFields(JSONObject json) throws JSONException {
    JsonFields.putString(json, "title", title);
    JsonFields.putString(json, "imageUrl", imageUrl);
    JsonFields.putString(json, "configurationUrl", configurationUrl);
  }


  @Override
  void readFromJson(JSONObject json) throws JSONException {
    title = JsonFields.getString(json, "title");
    imageUrl = JsonFields.getString(json, "imageUrl");
    configurationUrl = JsonFields.getString(json, "configurationUrl");
  }


  @Override
  public boolean equals(Object o) {
    // super.equals guarantees that o has this exact class before the cast.
    if (!super.equals(o)) return false;
    NewsHighlightsVideo that = (NewsHighlightsVideo) o;
    return Objects.equals(title, that.title) && Objects.equals(imageUrl, that.imageUrl)
           && Objects.equals(configurationUrl, that.configurationUrl);
  }


  @Override
  public int hashCode() {
    // Combines the base hash with the three fields that equals adds.
    return 31 * super.hashCode() + Objects.hash(title, imageUrl, configurationUrl);
  }
}
