/*
 * Shows a URL array from the intent as swipeable pages in a ViewPager, each page a WebImageView
 * that fetches its own picture. The anonymous PagerAdapter builds each page when the pager asks
 * for it and removes it when it leaves, so a page that comes back is built and fetched again.
 */
package tv.tok.juventuschina.ui.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import tv.tok.juventuschina.ui.sharedviews.WebImageView;

/**
 * An article's images, one per page, opened at the tapped one (extras "image_urls" and
 * "selected_index").
 */
public class ImageGalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] urls = getIntent().getStringArrayExtra("image_urls");
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A missing "image_urls" extra gives zero pages, so instantiateItem never indexes
                // the null array.
                return urls != null ? urls.length : 0;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                WebImageView image = new WebImageView(ImageGalleryActivity.this);
                image.setImageUrl(urls[position]);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so identity is the
                // whole test.
                return view == object;
            }
        });
        // Set after the adapter so the pager has pages to move to; a missing extra opens the first
        // picture.
        pager.setCurrentItem(getIntent().getIntExtra("selected_index", 0));
        setContentView(pager);
    }
}
