/*
 * Shows a match bar for the current match above a list of news items, fed by three streaming
 * clients. A DataClient reports which match is current, and each time that id changes DataListener
 * drops the old MatchClient and opens a new one. That client's MatchListener pushes match updates
 * into the bar. A NewsClient feeds NewsListListener, which replaces the news array only when its
 * contents differ and then refreshes NewsAdapter. Clients are created in onCreateView, connected
 * in onStart and disconnected in onStop, so the view must exist before the fragment starts; taps
 * go to the HomeListener or open the highlights player.
 */
package tv.tok.juventuschina.ui.fragments.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.tok.Analytics;
import tv.tok.juventuschina.AppLog;
import tv.tok.juventuschina.R;
import tv.tok.juventuschina.lightstreamer.Data;
import tv.tok.juventuschina.lightstreamer.DataClient;
import tv.tok.juventuschina.lightstreamer.DataListener.DataListenerStub;
import tv.tok.juventuschina.lightstreamer.MatchListener.MatchListenerStub;
import tv.tok.juventuschina.lightstreamer.NewsListener.NewsListenerStub;
import tv.tok.juventuschina.lightstreamer.Match;
import tv.tok.juventuschina.lightstreamer.MatchClient;
import tv.tok.juventuschina.lightstreamer.MatchComment;
import tv.tok.juventuschina.lightstreamer.MatchEvent;
import tv.tok.juventuschina.lightstreamer.MatchPlayer;
import tv.tok.juventuschina.lightstreamer.News;
import tv.tok.juventuschina.lightstreamer.NewsArticle;
import tv.tok.juventuschina.lightstreamer.NewsClient;
import tv.tok.juventuschina.lightstreamer.NewsHighlightsVideo;
import tv.tok.juventuschina.ui.activities.DebugActivity;
import tv.tok.juventuschina.ui.activities.actions.ActionCallback;
import tv.tok.juventuschina.ui.activities.actions.ActionItem;
import tv.tok.juventuschina.ui.fragments.BaseFragment;
import tv.tok.juventuschina.ui.sharedviews.MatchBar;
import tv.tok.juventuschina.ui.sharedviews.WebImageView;
import tv.tok.videoplatform.highlights.HighlightsPlayerActivity;

/**
 * The fields for match, news and match id survive view recreation, so a rebuilt view can show the
 * last known state at once.
 */
public class HomeFragment extends BaseFragment {
    private Context context;
    private MatchBar matchBar;
    private View loadingView;
    private RecyclerView recyclerView;

    /**
     * Current match id as last reported by the data client; null while no match is current.
     */
    private String dataId;
    /**
     * Last match received, reused in onCreateView to fill a newly inflated bar.
     */
    private Match match;
    /**
     * Stays null until the first news update, which is how a list not yet loaded is told apart
     * from an empty one.
     */
    private News[] news;
    private DataClient client;
    /**
     * Null until a current-match id arrives; it is replaced each time that id changes.
     */
    private MatchClient matchSubscription;
    private NewsClient newsSubscription;

    private SimpleDateFormat dateFormat;

    private NewsAdapter adapter;
    /**
     * True while the loader is shown; the first news update that counts as a change clears it.
     */
    private boolean loading;

    private HomeListener listener;

    @Nullable
    @Override
    public String getTitle(Context context) {
        return null;
    }

    /**
     * Offers one debug action that opens DebugActivity, and only when debug features are enabled;
     * otherwise there are no actions.
     */
    @Nullable
    @Override
    public ActionItem[] getActions(Context context) {
        if(AppLog.Features.isDebugEnabled()) {
            return new ActionItem[] {
                    new ActionItem(R.drawable.ic_debug_white_36dp, R.string.debug, true, new ActionCallback() {
                        @Override
                        public void onAction() {
                            startActivity(new Intent(HomeFragment.this.context, DebugActivity.class));
                        }
                    })
            };
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        dateFormat = new SimpleDateFormat(context.getString(R.string.news_date_time_format), new Locale(AppLog.locale));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Adapter and clients are built anew with each view, so they exist before onStart connects
        // them.
        adapter = new NewsAdapter();
        client = new DataClient(context, new DataListener());
        newsSubscription = new NewsClient(context, new NewsListListener());
        ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.fragment_home, container, false);
        matchBar = (MatchBar)vg.findViewById(R.id.matchbar);
        loadingView = vg.findViewById(R.id.news_loader);
        recyclerView = (RecyclerView)vg.findViewById(R.id.news_recycler);
        recyclerView.setAdapter(adapter);
        // A tap on the bar opens the match only when an id is known and the match is live; for a
        // match that is not live the tap does nothing.
        matchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dataId != null && match != null && match.live) {
                    listener.onMatchSelected(dataId);
                }
            }
        });
        // Restores a match received during an earlier view's lifetime.
        if(match != null) {
            matchBar.setMatch(match);
        }
        // With news already loaded, even an empty list, the loader is skipped. Otherwise loading
        // stays true until the first news update swaps the loader for the list.
        if(news != null) {
            loading = false;
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            loading = true;
        }
        Analytics.trackScreen(context, "Home");
        return vg;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The match client exists only once a current-match id has arrived, so on a first start
        // there is nothing to connect.
        if(matchSubscription != null)
            matchSubscription.connect();
        client.connect();
        newsSubscription.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        client.disconnect();
        if(matchSubscription != null) {
            matchSubscription.disconnect();
        }
        newsSubscription.disconnect();
    }

    public void setListener(HomeListener listener) {
        this.listener = listener;
    }

    /**
     * Reacts only when the current-match id changes. TextUtils.equals treats two nulls as equal,
     * so repeated empty data does nothing. Example: id "A" then "B" disconnects A's client, stores
     * "B" and connects a new client for B. Id "A" then null disconnects A and opens nothing.
     */
    private class DataListener extends DataListenerStub {
        @Override
        public void onData(Data data) throws RemoteException {
            String id = data != null ? data.getCurrentMatch() : null;
            String currentId = dataId;
            if(!TextUtils.equals(currentId, id)) {
                if(currentId != null) {
                    if(matchSubscription != null) {
                        matchSubscription.disconnect();
                        matchSubscription = null;
                    }
                }
                dataId = id;
                if(id != null) {
                    matchSubscription = new MatchClient(context, id, new MatchListener());
                    // The new client connects right away because this data arrives while the
                    // fragment is started, between onStart and onStop.
                    matchSubscription.connect();
                }
            }
        }
    }

    /**
     * Only match updates are used here; the comment, event and player callbacks do nothing.
     */
    private class MatchListener extends MatchListenerStub {
        @Override
        public void onComments(MatchComment[] comments) throws RemoteException {

        }

        @Override
        public void onEvents(MatchEvent[] events) throws RemoteException {

        }

        @Override
        public void onMatch(Match match) throws RemoteException {
            Match currentMatch = HomeFragment.this.match;
            // Skips the bar redraw when the new match equals the one held. A changed match is also
            // stored in AppLog.match.
            if(currentMatch == null || !currentMatch.equals(match)) {
                HomeFragment.this.match = match;
                matchBar.setMatch(match);
                AppLog.match = match;
            }
        }

        @Override
        public void onHomePlayers(MatchPlayer[] players) throws RemoteException {

        }

        @Override
        public void onAwayPlayers(MatchPlayer[] players) throws RemoteException {

        }
    }

    /**
     * The list counts as changed when no news was held yet, when the length differs, or when any
     * item at the same index is not equal. Example: three held items and three equal new ones
     * cause no refresh, while a fourth item triggers one.
     */
    private class NewsListListener extends NewsListenerStub {
        @Override
        public void onNewsUpdate(News[] data) throws RemoteException {
            News[] currentNews = HomeFragment.this.news;
            boolean changed = true;
            if(currentNews != null && data.length == currentNews.length) {
                changed = false;
                for(int i=0,c=currentNews.length;i<c;i++) {
                    News newsItem = currentNews[i];
                    News otherNewsItem = data[i];
                    if(!newsItem.equals(otherNewsItem)) {
                        changed = true;
                        break;
                    }
                }
            }
            if(changed) {
                HomeFragment.this.news = data;
                // The adapter reads the fragment's news array directly, so it has to be notified
                // after the array is replaced.
                adapter.notifyDataSetChanged();
                // The loader is swapped for the list only once, on the first changed update.
                if(loading) {
                    loading = false;
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Has one row layout for every item. Rows are bound from the fragment's current news array by
     * position.
     */
    private class NewsAdapter extends RecyclerView.Adapter {
        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createArticleHolder(parent, viewType);
        }
        
        public NewsViewHolder createArticleHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(context).inflate(R.layout.fragment_home_newslist_item_article, parent, false);
            return new NewsViewHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindArticle((NewsViewHolder)holder, position);
        }

        /**
         * Articles and highlight videos bind the same way. An empty image URL or title hides that
         * view, and a present one shows it again, because recycled holders may still carry the
         * previous row's visibility.
         */
        public void bindArticle(NewsViewHolder holder, int position) {
            final News item = news[position];
            if(item instanceof NewsArticle) {
                NewsArticle article = (NewsArticle)item;
                if(TextUtils.isEmpty(article.imageUrl)) {
                    holder.picture.setVisibility(View.GONE);
                } else {
                    holder.picture.setVisibility(View.VISIBLE);
                    holder.picture.setImageUrl(article.imageUrl);
                }
                if(TextUtils.isEmpty(article.title)) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(article.title);
                }
            } else if(item instanceof NewsHighlightsVideo) {
                NewsHighlightsVideo video = (NewsHighlightsVideo)item;
                if(TextUtils.isEmpty(video.imageUrl)) {
                    holder.picture.setVisibility(View.GONE);
                } else {
                    holder.picture.setVisibility(View.VISIBLE);
                    holder.picture.setImageUrl(video.imageUrl);
                }
                if(TextUtils.isEmpty(video.title)) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setVisibility(View.VISIBLE);
                    holder.title.setText(video.title);
                }
            }
            // The item is captured at bind time, so a tap opens that object even if the array has
            // been replaced since.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNews(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero rows until the first news update arrives.
            return news == null ? 0 : news.length;
        }
    }

    private class NewsViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private WebImageView picture;
        private TextView title;

        private NewsViewHolder(View root) {
            super(root);
            this.root = root;
            picture = (WebImageView)root.findViewById(R.id.picture);
            title = (TextView)root.findViewById(R.id.title);
        }
    }

    /**
     * For an article, builds a list of only the article items in list order and finds the tapped
     * one by identity. Example: news [A1, V1, A2] and a tap on A2 gives list [A1, A2] and index 1.
     * If the tapped object is no longer in the current array, the index stays -1 and nothing
     * opens. A highlight video with a non-empty configuration URL starts HighlightsPlayerActivity
     * with that URL.
     */
    private void openNews(News news) {
        if(news instanceof NewsArticle) {
            List<NewsArticle> list = new ArrayList<>();
            int index = -1;
            for(News item : HomeFragment.this.news) {
                if(item instanceof NewsArticle) {
                    if(item == news) {
                        index = list.size();
                    }
                    list.add((NewsArticle)item);
                }
            }
            if(index != -1 && listener != null) {
                listener.onArticlesSelected(list.toArray(new NewsArticle[list.size()]), index);
            }
        } else if(news instanceof NewsHighlightsVideo) {
            String url = ((NewsHighlightsVideo)news).configurationUrl;
            if(!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(getActivity(), HighlightsPlayerActivity.class);
                intent.putExtra("configurationUrl", url);
                startActivity(intent);
            }
        }
    }

    /**
     * Callbacks to the host: a live match tapped in the bar, or an article tapped in the list
     * together with the full article list to page through.
     */
    public interface HomeListener {
        void onMatchSelected(String dataId);
        void onArticlesSelected(NewsArticle[] articles, int selectedIndex);
    }
}
