/*
 * Box showing each play as a button in a GridLayout, labeled with the name in bold followed by the
 * duration in parentheses, and reporting the tapped play after hiding the box. resetContent() and
 * refreshContent() rebuild the buttons with one or two grid columns.
 */
package tv.tok.videoplatform.highlights.boxes;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import tv.tok.videoplatform.highlights.R2;
import tv.tok.videoplatform.highlights.data.VideoInfo;
import tv.tok.videoplatform.highlights.view.Button;

public abstract class PlaysBox extends BoxOverlay {
  private VideoInfo.Play[] plays;

  /**
   * Set in setupContent(), so resetContent() and refreshContent() work only after the first
   * show().
   */
  private GridLayout grid;
  private LayoutInflater inflater;

  protected PlaysBox(FrameLayout container, VideoInfo.Play[] plays) {
    super(container);
    this.plays = plays;
  }

  @Override
  protected void setupContent(FrameLayout container) {
    inflater = LayoutInflater.from(context);

    inflater.inflate(R2.layout
      .toktv_vp_highlightsplayer_box_plays, container, true);

    grid = container.findViewById(R2.id.grid);

    populateGrid();
  }

  @Override public void resetContent() {
    grid.removeAllViews();
    grid.setColumnCount(1);
    populateGrid();
  }

  @Override public void refreshContent() {
    grid.removeAllViews();
    grid.setColumnCount(2);
    populateGrid();
  }

  protected abstract void onPlaySelected(VideoInfo.Play play);

  private void populateGrid() {
    for (final VideoInfo.Play play : plays) {
      // Inflated against the grid only for its layout parameters, then added explicitly at the end
      // of the loop.
      View view = inflater.inflate(R2.layout.toktv_vp_highlightsplayer_box_plays_item, grid, false);
      Button yellowButton
          = view.findViewById(R2.id.button);
      Spannable name = new SpannableString(play.name + " (" + play.duration + ")");
      // Bold covers only the name: for name "Goal" and duration "0:45" the text is "Goal (0:45)"
      // and the span runs from 0 to 4, exclusive, covering just "Goal".
      name.setSpan(new StyleSpan(Typeface.BOLD), 0, play.name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      yellowButton.setText(name);
      yellowButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          hide();
          onPlaySelected(play);
        }
      });
      grid.addView(view);
    }
  }
}
