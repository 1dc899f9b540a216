/*
 * Box listing players in a RecyclerView, each row showing a circle-cropped picture loaded with
 * Glide, the name and the duration in parentheses, and reporting the tapped player after hiding
 * the box. setupContent() inflates the list layout into the content area and keeps that area so
 * populateRecycler() can find the list and attach a fresh adapter. resetContent() and
 * refreshContent() both clear the list and repeat that step.
 */
package tv.tok.videoplatform.highlights.boxes;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import tv.tok.videoplatform.highlights.R2;
import tv.tok.videoplatform.highlights.data.VideoInfo;

public abstract class PlayersBox extends BoxOverlay {
  private VideoInfo.Player[] players;

  /**
   * Holds the inner content area given to setupContent(), a different object from the container
   * passed to the constructor.
   */
  private FrameLayout container;
  private LayoutInflater inflater;

  private RecyclerView recycler;

  protected PlayersBox(FrameLayout container, VideoInfo.Player[] players) {
    super(container);
    this.players = players;
  }

  @Override
  protected void setupContent(FrameLayout container) {
    this.container = container;
    inflater = LayoutInflater.from(context);

    inflater.inflate(R2.layout
      .toktv_vp_highlightsplayer_box_players, container, true);

    populateRecycler();
  }

  /**
   * The adapter reads the players array captured at construction, so a new adapter shows the same
   * players again.
   */
  private void populateRecycler() {
    recycler = container.findViewById(R2.id.recycler);
    recycler.setAdapter(new PlayersAdapter());
  }

  /**
   * Works only after setupContent() has run, since recycler is null until the first show().
   */
  @Override public void resetContent() {
    recycler.removeAllViews();
    recycler.setAdapter(null);
    populateRecycler();
  }

  @Override public void refreshContent() {
    recycler.removeAllViews();
    recycler.setAdapter(null);
    populateRecycler();
  }

  protected abstract void onPlayerSelected(VideoInfo.Player player);

  private class PlayersAdapter extends RecyclerView.Adapter<PlayerViewHolder> {
    @Override public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new PlayerViewHolder(LayoutInflater.from(context)
        .inflate(R2.layout.toktv_vp_highlightsplayer_box_players_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PlayerViewHolder holder, int position) {
      // The position indexes straight into players, matching the count from getItemCount().
      final VideoInfo.Player player = players[position];
      Glide.with(context)
        .load(player.picture)
        .apply(RequestOptions.circleCropTransform())
        .into(holder.picture);
      holder.name.setText(player.name);
      // With duration "3:20" the row reads "(3:20)".
      holder.duration.setText("(" + player.duration + ")");
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The box starts hiding before the subclass callback runs.
          hide();
          onPlayerSelected(player);
        }
      });
    }

    @Override public int getItemCount() {
      return players.length;
    }
  }

  private class PlayerViewHolder extends RecyclerView.ViewHolder {
    private ImageView picture;
    private TextView name;
    private TextView duration;

    private PlayerViewHolder(View itemView) {
      super(itemView);

      picture = itemView.findViewById(R2.id.picture);
      name = itemView.findViewById(R2.id.name);
      duration = itemView.findViewById(R2.id.duration);
    }
  }
}
