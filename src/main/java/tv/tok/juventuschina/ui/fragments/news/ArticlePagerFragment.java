/*
 * Shows news articles in a swipeable pager, one page per article, starting at a chosen index.
 * setArticles stores the articles and index under a lock and refreshes the pager if its view
 * already exists. When the view is built later, onCreateView applies the stored index instead.
 * ArticlePagerAdapter builds each page from a layout holding a picture, title, image and video
 * thumbnail galleries, a subtitle and an HTML body in a WebView. Tapping thumbnails or a
 * single-video picture starts the image gallery or video activity, and every page selection is
 * reported to Analytics with the article id.
 */
package tv.tok.juventuschina.ui.fragments.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import tv.tok.Analytics;
import tv.tok.juventuschina.AppLog;
import tv.tok.juventuschina.R;
import tv.tok.juventuschina.lightstreamer.NewsArticle;
import tv.tok.juventuschina.ui.activities.ImageGalleryActivity;
import tv.tok.juventuschina.ui.activities.VideoActivity;
import tv.tok.juventuschina.ui.activities.actions.ActionItem;
import tv.tok.juventuschina.ui.fragments.BaseFragment;
import tv.tok.juventuschina.ui.sharedviews.WebImageView;
import tv.tok.juventuschina.utils.DrawableUtils;

/**
 * The articles can arrive before or after the view exists. Both orders are handled, by setArticles
 * and by onCreateView.
 */
public class ArticlePagerFragment extends BaseFragment {
    /**
     * Null until setArticles is called; the adapter then reports zero pages.
     */
    private NewsArticle[] articles;
    /**
     * -1 means no page has been chosen yet, so onCreateView leaves the pager at its default page.
     */
    private int selectedIndex = -1;
    /**
     * Guards articles and selectedIndex, which setArticles writes and the adapter reads.
     */
    private final Object lock = new Object();

    private Context context;
    private ViewPager pager;
    private ArticlePagerAdapter pagerAdapter;
    /**
     * Kept from onCreateView because pages are inflated later, when the pager asks for them.
     */
    private LayoutInflater inflater;

    private SimpleDateFormat dateFormat;

    @Nullable
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.news);
    }

    @Nullable
    @Override
    public ActionItem[] getActions(Context context) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        dateFormat = new SimpleDateFormat(context.getString(R.string.news_date_time_format), new Locale(AppLog.locale));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        pagerAdapter = new ArticlePagerAdapter();
        View view = inflater.inflate(R.layout.fragment_newsarticle, container, false);
        pager = (ViewPager)view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Covers the case where setArticles ran before the view existed.
        if(selectedIndex != -1)
            pager.setCurrentItem(selectedIndex);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedIndex = position;
                // Reports the id of the article now on screen. For example, swiping to page 2
                // sends articles[2].id.
                Analytics.trackEvent(context, "App", "News", articles[selectedIndex].id);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return view;
    }

    /**
     * Example: three articles with index 1 store both values. If the view exists, the pages are
     * rebuilt and the pager jumps to the second page. Without a view, only the values are stored.
     */
    public void setArticles(NewsArticle[] articles, int selectedIndex) {
        synchronized(lock) {
            this.articles = articles;
            this.selectedIndex = selectedIndex;
            if (pagerAdapter != null) {
                if (pager != null) {
                    // Notifying first lets the pager learn the new page count before it moves to
                    // the index.
                    pagerAdapter.notifyDataSetChanged();
                    pager.setCurrentItem(this.selectedIndex);
                }
            }
        }
    }

    private class ArticlePagerAdapter extends PagerAdapter {
        /**
         * Page views by position. isViewFromObject and destroyItem find pages through this map.
         */
        private SparseArray<View> views;

        private ArticlePagerAdapter() {
            views = new SparseArray<>();
        }

        @Override
        public int getCount() {
            synchronized(lock) {
                return articles != null ? articles.length : 0;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            NewsArticle article;
            synchronized(lock) {
                // Only the array read is locked; building the page works on the fetched article.
                article = articles[position];
            }

            // inflate with a root attaches the layout to that frame and returns the frame, so view
            // is the FrameLayout holding the page.
            FrameLayout frame = new FrameLayout(context);
            View view = inflater.inflate(R.layout.fragment_newsarticle_page, frame);
            WebImageView picture = (WebImageView)view.findViewById(R.id.picture);
            View play = view.findViewById(R.id.play);
            TextView title = (TextView)view.findViewById(R.id.title);
            RecyclerView imageGallery = (RecyclerView)view.findViewById(R.id.image_gallery);
            RecyclerView videoGallery = (RecyclerView)view.findViewById(R.id.video_gallery);
            TextView subtitle = (TextView)view.findViewById(R.id.subtitle);
            WebView web = (WebView)view.findViewById(R.id.text);

            if(TextUtils.isEmpty(article.imageUrl)) {
                picture.setVisibility(View.GONE);
            } else {
                picture.setImageUrl(article.imageUrl);
            }

            if(article.title != null) {
                title.setText(article.title);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }

            if(article.images != null && article.images.length > 0) {
                // A divider drawable separates the horizontal thumbnails.
                DividerItemDecoration divider = new DividerItemDecoration(videoGallery.getContext(), DividerItemDecoration.HORIZONTAL);
                divider.setDrawable(DrawableUtils.getDrawable(getContext(), R.drawable.fragment_newsarticle_page_gallery_divider));
                imageGallery.addItemDecoration(divider);
                imageGallery.setAdapter(new ImageAdapter(article.images));
                imageGallery.setVisibility(View.VISIBLE);
            } else {
                imageGallery.setVisibility(View.GONE);
            }

            if(article.videos != null && article.videos.length > 0) {
                // Exactly one video puts a play overlay on the picture, and tapping the picture
                // opens it. Two or more show a thumbnail gallery instead, and the picture is not
                // clickable. Example: one video shows the play icon; three videos show three
                // thumbnails.
                if(article.videos.length == 1) {
                    final NewsArticle.Video video = article.videos[0];
                    play.setVisibility(View.VISIBLE);
                    videoGallery.setVisibility(View.GONE);
                    picture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArticlePagerFragment.this.openVideo(video);
                        }
                    });
                } else {
                    picture.setOnClickListener(null);
                    play.setVisibility(View.GONE);
                    DividerItemDecoration divider = new DividerItemDecoration(videoGallery.getContext(), DividerItemDecoration.HORIZONTAL);
                    divider.setDrawable(DrawableUtils.getDrawable(getContext(), R.drawable.fragment_newsarticle_page_gallery_divider));
                    videoGallery.addItemDecoration(divider);
                    videoGallery.setAdapter(new VideoAdapter(article.videos));
                    videoGallery.setVisibility(View.VISIBLE);
                }
            } else {
                play.setVisibility(View.GONE);
                videoGallery.setVisibility(View.GONE);
            }

            if(article.subtitle != null) {
                subtitle.setText(article.subtitle);
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            if(article.body != null) {
                // The body is inserted into an HTML shell that loads the bundled font from assets
                // and keeps page and body transparent with no margin. The assets base URL lets the
                // page load the font, and the body goes in as it is, with no URL encoding.
                web.loadDataWithBaseURL("file:///android_asset/",
                        "<html>\n" +
                        "<head>\n" +
                        "<style type=\"text/css\">\n" +
                        "@font-face {\n" +
                        "    font-family: MyFont;\n" +
                        "    src: url(\"file:///android_asset/fonts/regular.ttf\")\n" +
                        "}\n" +
                        "html {\n" +
                            "    background-color: transparent;\n" +
                            "    padding: 0;\n" +
                            "    margin: 0;\n" +
                        "}\n" +
                        "body {\n" +
                            "    background-color: transparent;\n" +
                            "    font-family: MyFont;\n" +
                            "    font-size: medium;\n" +
                            "    padding: 0;\n" +
                            "    margin: 0;\n" +
                        "}\n" +
                        "</style>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        article.body +
                        "</body>\n" +
                        "</html>", "text/html", "utf-8", null);
                // The transparent background lets the page background show through the body text.
                // The hardware layer is set on the WebView itself.
                web.setBackgroundColor(Color.TRANSPARENT);
                web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                web.setVisibility(View.VISIBLE);
            } else {
                web.setVisibility(View.GONE);
            }

            // Any view still held for this position is removed first, so the container and the map
            // hold one view per position.
            View oldView = views.get(position);
            if(oldView != null)
                container.removeView(oldView);
            views.put(position, view);
            container.addView(view);
            // pages are keyed by their position
            return Integer.valueOf(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Looks the page up by position and ignores the key object; nothing happens if no view
            // is stored there.
            View view = views.get(position);
            if(view != null) {
                views.remove(position);
                container.removeView(view);
            }
        }

        @Override
        public int getItemPosition(Object key) {
            // Pages are rebuilt on notifyDataSetChanged, since setArticles may bring other articles.
            return POSITION_NONE;
        }

        /**
         * The key is the Integer position returned by instantiateItem. A view matches when it is
         * the one stored for that position.
         */
        @Override
        public boolean isViewFromObject(View view, Object key) {
            return views.get((Integer)key) == view;
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private WebImageView thumbnail;

        private ImageViewHolder(View root) {
            super(root);
            this.root = root;
            thumbnail = (WebImageView)root.findViewById(R.id.thumbnail);
        }
    }

    /**
     * One thumbnail per image. A tap opens the full gallery at that image.
     */
    private class ImageAdapter extends RecyclerView.Adapter {
        private NewsArticle.Image[] images;

        private ImageAdapter(NewsArticle.Image[] images) {
            this.images = images;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createImageHolder(parent, viewType);
        }

        public ImageViewHolder createImageHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_newsarticle_page_image_item, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            bindImage((ImageViewHolder)holder, position);
        }

        public void bindImage(ImageViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // An empty thumbnail URL is passed as null, so the recycled view is not left with the
            // previous row's URL.
            if(TextUtils.isEmpty(images[position].thumbnailUrl)) {
                holder.thumbnail.setImageUrl(null);
            } else {
                holder.thumbnail.setImageUrl(images[position].thumbnailUrl);
            }
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is the one at bind time, captured in the listener.
                    ArticlePagerFragment.this.openImageGallery(images, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return images != null ? images.length : 0;
        }
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private WebImageView thumbnail;

        private VideoViewHolder(View root) {
            super(root);
            this.root = root;
            thumbnail = (WebImageView)root.findViewById(R.id.thumbnail);
        }
    }

    /**
     * One thumbnail per video. A tap plays that video.
     */
    private class VideoAdapter extends RecyclerView.Adapter {
        private NewsArticle.Video[] videos;

        private VideoAdapter(NewsArticle.Video[] videos) {
            this.videos = videos;
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createVideoHolder(parent, viewType);
        }

        public VideoViewHolder createVideoHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_newsarticle_page_video_item, parent, false);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindVideo((VideoViewHolder)holder, position);
        }

        public void bindVideo(VideoViewHolder holder, int position) {
            // The video is captured at bind time, so the listener opens the item this row was
            // bound to.
            final NewsArticle.Video video = videos[position];
            if(TextUtils.isEmpty(videos[position].thumbnailUrl)) {
                holder.thumbnail.setImageUrl(null);
            } else {
                holder.thumbnail.setImageUrl(videos[position].thumbnailUrl);
            }
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArticlePagerFragment.this.openVideo(video);
                }
            });
        }

        @Override
        public int getItemCount() {
            return videos != null ? videos.length : 0;
        }
    }

    /**
     * Passes only the video URL to VideoActivity under the "video_url" extra.
     */
    private void openVideo(NewsArticle.Video video) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("video_url", video.url);
        startActivity(intent);
    }

    /**
     * Builds the full-size URL array in the same order as the images, so the index of the tapped
     * thumbnail still points at that image. Example: tapping the third thumbnail passes index 2.
     */
    private void openImageGallery(NewsArticle.Image[] images, int selectedIndex) {
        String[] urls = new String[images.length];
        for(int i=0;i<images.length;i++) {
            urls[i] = images[i].url;
        }
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("selected_index", selectedIndex);
        startActivity(intent);
    }
}
