/*
 * Box that lets the user step through an array of highlights with a seek bar, showing the chosen
 * highlight's name and reporting the choice when OK is tapped. setupContent() builds the views
 * once, picks a starting highlight and links seek bar progress to selectHighlight(), which keeps
 * the chosen index that the OK handler reads.
 */
package tv.tok.videoplatform.highlights.boxes;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.tok.videoplatform.highlights.R2;
import tv.tok.videoplatform.highlights.data.VideoInfo;
import tv.tok.videoplatform.highlights.view.Button;

public abstract class HighlightsBox extends BoxOverlay {
  private TextView minutesText;
  private VideoInfo.Highlight[] highlights;

  /**
   * Stays -1 until selectHighlight() first runs, which setupContent() does whenever there is at
   * least one highlight.
   */
  private int selectedIndex = -1;

  protected HighlightsBox(FrameLayout container, VideoInfo.Highlight[] highlights) {
    super(container);
    this.highlights = highlights;
  }

  @Override
  protected void setupContent(FrameLayout container) {
    // Inflate the content of the box.
    LayoutInflater.from(context).inflate(R2.layout
      .toktv_vp_highlightsplayer_box_highlights, container, true);

    // Find all views.
    minutesText = container.findViewById(R2.id.minutes);
    SeekBar seekBar = container.findViewById(R2.id.seekbar);
    Button okButton = container.findViewById(R2.id.button);

    // Handle the case with no content.
    if (highlights.length <= 0) {
      minutesText.setVisibility(View.INVISIBLE);
      seekBar.setVisibility(View.INVISIBLE);
      okButton.setVisibility(View.INVISIBLE);
      return;
    }

    // Figure out the default index (the first one from index 1 with default=true, else 0).
    int defaultIndex = 0;
    // The scan starts at 1, so a default flag on index 0 is not checked: with flags [true, false,
    // true] the result is 2, not 0.
    for (int i = 1; i < highlights.length; i++) {
      if (highlights[i].isDefault) {
        defaultIndex = i;
        break;
      }
    }

    // Configure the seek bar.
    seekBar.setMax(highlights.length - 1);
    seekBar.setProgress(defaultIndex);
    // The seek bar listener is attached only after setProgress(), so this direct call is what sets
    // the first index and name text.
    selectHighlight(defaultIndex);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        selectHighlight(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing.
      }
    });

    // Configure the OK button.
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The box starts hiding before the subclass callback runs.
        hide();
        if (selectedIndex >= 0) {
          onHighlightSelected(highlights[selectedIndex]);
        }
      }
    });
  }

  private void selectHighlight(int index) {
    // A repeated progress value for the same index skips the text update.
    if (selectedIndex == index) {
      return;
    }

    selectedIndex = index;
    // A null name shows as empty text.
    minutesText.setText(highlights[selectedIndex].name == null ? "" : highlights[selectedIndex].name);
  }

  @Override
  public void refreshContent() {
    // Do nothing.
  }

  @Override
  public void resetContent() {
    // Do nothing.
  }

  protected abstract void onHighlightSelected(VideoInfo.Highlight highlight);
}
