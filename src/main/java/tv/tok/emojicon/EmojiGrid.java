/*
 * Shows every entry of Emojicon.ALL as a centered text cell in an eight-column grid and passes a
 * tapped cell's emoji to the listener given at construction. The adapter and the click handler
 * index the same array, so a cell's position always names the emoji it shows.
 */
package tv.tok.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import tv.tok.emojicon.emoji.Emojicon;

/**
 * The emoji to pick from, in a grid; a tap tells the listener.
 */
public class EmojiGrid extends GridView {

    public interface EmojiClickListener {
        void onEmojiClick(Emojicon emojicon);
    }

    public EmojiGrid(Context context, final EmojiClickListener listener) {
        super(context);
        setNumColumns(8);
        // Resource id 0 is never inflated, because getView builds or reuses a TextView itself.
        setAdapter(new ArrayAdapter<Emojicon>(context, 0, Emojicon.ALL) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A reused cell gets its gravity, size and text set again, so nothing from its
                // previous position stays.
                TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                view.setGravity(Gravity.CENTER);
                view.setTextSize(24);
                view.setText(getItem(position).getEmoji());
                return view;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a null listener, taps do nothing.
                if (listener != null) {
                    listener.onEmojiClick(Emojicon.ALL[position]);
                }
            }
        });
    }
}
