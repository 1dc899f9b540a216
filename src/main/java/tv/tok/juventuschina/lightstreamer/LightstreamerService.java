package tv.tok.juventuschina.lightstreamer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.lightstreamer.ls_client.ConnectionInfo;
import com.lightstreamer.ls_client.ConnectionListener;
import com.lightstreamer.ls_client.ExtendedTableInfo;
import com.lightstreamer.ls_client.HandyTableListener;
import com.lightstreamer.ls_client.LSClient;
import com.lightstreamer.ls_client.PushConnException;
import com.lightstreamer.ls_client.PushServerException;
import com.lightstreamer.ls_client.SubscribedTableKey;
import com.lightstreamer.ls_client.UpdateInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.juventuschina.AppLog;
import tv.tok.juventuschina.R;

public class LightstreamerService extends Service {
	private Binder		binder;

	// the "out" listeners
	private List<DataListener>			dataListeners;
	private List<NewsListener>			newsListeners;
	private List<FixturesListener>		fixturesListeners;
	private List<PlayerCardsListener>	playerCardsListeners;
	// handler to post runnables to UI thread for "out" listeners
	private Handler						mainHandler;

	// the state
	private final Object	lock = new Object();
	private LSClient		client;
	private boolean			active; // indicate whether some listeners are active, i.e. we're subscribed to the various tables
	private boolean			connected; // indicate whether we're connected to the lightstreamer server
	private Thread			connectThread; // thread aimed at connecting/reconnecting to the streamer
	private Thread			idleThread; // thread to not stop immediately after last listener removed, but wait a bit
	private DataHandler			dataTableListener; // receives data table events
	private NewsHandler			newsTableListener; // receives news table events
	private FixturesHandler		fixturesTableListener; // receives fixtures table events
	private PlayerCardsHandler	playerCardsTableListener; // receives player cards table events

	/**
	 * Null until cached or live data offers a language. It is set only while null, so it never
	 * changes for the life of the service instance.
	 */
	private String		language;

	private Map<String, MatchState>		matches; // maps optaMatch ID to match related subscriptions (also persisted to cache)
	private Map<String, StandingsState>	standings; // maps competition code to standings related subscriptions (also persisted to cache)

	// persisted on disk when updated, to cache previous values
	private Data			data; // data table cache
	private News []			news; // news table cache
	private FixturesEntry []	fixtures; // fixtures table cache
	private PlayerCard []		playerCards; // player cards table cache
	private SubscribedTableKey	fixturesSubscription;
	private SubscribedTableKey	playerCardsSubscription;


	/** @see android.app.Service#onCreate() */
	@Override
	public void onCreate() {
		super.onCreate();
		
		AppLog.log("JC.LSService", "service created");
		
		// Pruning runs before the loads below, so entries it removes are not read back.
		LightstreamerCache.pruneOldEntries(this);
		
		// load persisted cache
		data = LightstreamerCache.loadEntry(this, "data", Data.class);
		news = LightstreamerCache.loadEntries(this, "news", News.class);
		fixtures = LightstreamerCache.loadEntries(this, "fixtures", FixturesEntry.class);
		playerCards = LightstreamerCache.loadEntries(this, "playerCards", PlayerCard.class);
		
		active = false;
		connected = false;
		client = null;
		dataListeners = new ArrayList<DataListener>();
		newsListeners = new ArrayList<NewsListener>();
		fixturesListeners = new ArrayList<FixturesListener>();
		playerCardsListeners = new ArrayList<PlayerCardsListener>();
		matches = new HashMap<String, LightstreamerService.MatchState>();
		standings = new HashMap<String, LightstreamerService.StandingsState>();
		// onCreate runs on the main thread, so this Handler posts to the main looper; listener
		// callbacks run there.
		mainHandler = new Handler();

		binder = new LightstreamerServiceBinder.LightstreamerServiceBinderStub() {
			@Override
			public void addDataListener(final DataListener listener) throws RemoteException {
				// Cached data goes to the listener before it joins the list, so it sees the cached
				// value first. Later updates arrive through mainHandler.
				synchronized (lock) {
					// if we have previous data published, pass them along to listener
					if (data != null)
						listener.onData(data);
					dataListeners.add(listener);
					onListenerAdded();
				}
			}

			@Override
			public void removeDataListener(final DataListener listener) throws RemoteException {
				synchronized (lock) {
					dataListeners.remove(listener);
					onListenerRemoved();
				}
			}

			@Override
			public void addNewsListener(final NewsListener listener) throws RemoteException {
				synchronized (lock) {
					// if we have previous data published, pass them along to listener
					if (news != null)
						listener.onNewsUpdate(news);
					newsListeners.add(listener);
					onListenerAdded();
				}
			}

			@Override
			public void removeNewsListener(final NewsListener listener) throws RemoteException {
				synchronized (lock) {
					newsListeners.remove(listener);
					onListenerRemoved();
				}
			}

			@Override
			public void addFixturesListener(final FixturesListener listener) throws RemoteException {
				synchronized (lock) {
					// if we have previous data published, pass them along to listener
					if (fixtures != null)
						listener.onFixtures(fixtures);
					fixturesListeners.add(listener);
					// the fixtures table is only subscribed once a fixtures listener is present
					if (connected && fixturesSubscription == null && language != null) {
						// The subscribe runs on its own thread and re-checks under the lock. By
						// then the session may have stopped (client null), or another path may
						// have subscribed already.
						new Thread(new Runnable() {
							@Override
							public void run() {
								synchronized (lock) {
									if (client != null && fixturesSubscription == null && language != null)
										subscribeFixtures(language);
								}
							}
						}).start();
					}
					onListenerAdded();
				}
			}

			@Override
			public void removeFixturesListener(final FixturesListener listener) throws RemoteException {
				synchronized (lock) {
					fixturesListeners.remove(listener);
					onListenerRemoved();
				}
			}

			@Override
			public void addMatchListener(final String matchId, final MatchListener listener) throws RemoteException {
				// Null or empty IDs are ignored and leave the listener count untouched.
				if (matchId == null || matchId.length() == 0)
					return;
				synchronized (lock) {
					if (matches.containsKey(matchId)) {
						// publish cached data if any
						MatchState state = matches.get(matchId);
						if (state.match != null)
							listener.onMatch(state.match);
						if (state.homePlayers != null)
							listener.onHomePlayers(state.homePlayers);
						if (state.awayPlayers != null)
							listener.onAwayPlayers(state.awayPlayers);
						if (state.comments != null)
							listener.onComments(state.comments);
						if (state.events != null)
							listener.onEvents(state.events);
						state.listeners.add(listener);
					} else {
						final MatchState state = new MatchState();
						state.matchId = matchId;
						// Build the handlers before loading the cache below. The MatchHandler
						// constructor sets state.match to null, so loading first would lose the
						// cached match.
						state.matchHandler = new MatchHandler(state);
						state.homePlayersHandler = new HomePlayersHandler(state);
						state.awayPlayersHandler = new AwayPlayersHandler(state);
						state.commentsHandler = new MatchCommentsHandler(state);
						state.eventsHandler = new MatchEventsHandler(state);

						// These cache keys ("match-", "matchHomePlayers-", "matchAwayPlayers-",
						// "matchComments-", "matchEvents-" plus the ID) must match the keys the
						// handlers save under.
						state.match = LightstreamerCache.loadEntry(LightstreamerService.this, "match-" + matchId, Match.class);
						state.homePlayers = LightstreamerCache.loadEntries(LightstreamerService.this, "matchHomePlayers-" + matchId, MatchPlayer.class);
						state.awayPlayers = LightstreamerCache.loadEntries(LightstreamerService.this, "matchAwayPlayers-" + matchId, MatchPlayer.class);
						state.comments = LightstreamerCache.loadEntries(LightstreamerService.this, "matchComments-" + matchId, MatchComment.class);
						state.events = LightstreamerCache.loadEntries(LightstreamerService.this, "matchEvents-" + matchId, MatchEvent.class);
						state.subscribed = false;
						
						// publish cached data if any
						if (state.match != null)
							listener.onMatch(state.match);
						if (state.homePlayers != null)
							listener.onHomePlayers(state.homePlayers);
						if (state.awayPlayers != null)
							listener.onAwayPlayers(state.awayPlayers);
						if (state.comments != null)
							listener.onComments(state.comments);
						if (state.events != null)
							listener.onEvents(state.events);

						state.listeners.add(listener);
						matches.put(matchId, state);
						// If not connected or no language is known yet, the state waits in matches
						// and subscribeForLanguage subscribes it later.
						if (connected && language != null) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									synchronized (lock) {
										if (client != null && !state.subscribed && language != null)
											subscribeMatch(matchId, language, state);
									}
								}
							}).start();
						}
					}
					onListenerAdded();
				}
			}

			@Override
			public void removeMatchListener(final String matchId, final MatchListener listener) throws RemoteException {
				if (matchId == null || matchId.length() == 0)
					return;
				synchronized (lock) {
					final MatchState state = matches.get(matchId);
					// onListenerRemoved is reached only for a listener that was actually
					// registered, so an unknown listener does not start an idle countdown.
					if (state != null && state.listeners.remove(listener)) {
						// if no more listeners and it isn't the current match, drop the state and unsubscribe
						if (state.listeners.size() == 0 && (data == null || !matchId.equals(data.getCurrentMatch()))) {
							matches.remove(matchId);
							
							if (connected && state.subscribed) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										synchronized (lock) {
											if (client == null || !state.subscribed)
												return;
											unsubscribeMatch(state);
											unsubscribeHomePlayers(state);
											unsubscribeAwayPlayers(state);
											unsubscribeMatchComments(state);
											unsubscribeMatchEvents(state);
										}
									}
								}).start();
							}
						}
						onListenerRemoved();
					}
				}
			}

			@Override
			public void addStandingsListener(final String competitionId, final StandingsListener listener) throws RemoteException {
				if (competitionId == null || competitionId.length() == 0)
					return;
				synchronized (lock) {
					if (standings.containsKey(competitionId)) {
						StandingsState state = standings.get(competitionId);
						// push any cached data
						if (state.entries != null)
							listener.onStandingsUpdate(state.entries);
						state.listeners.add(listener);
					} else {
						final StandingsState state = new StandingsState();
						state.handler = new StandingsHandler(state);
						state.competitionId = competitionId;

						state.entries = LightstreamerCache.loadEntries(LightstreamerService.this, "standings-" + competitionId, StandingsEntry.class);
						state.subscribed = false;
						
						// push any cached data
						if (state.entries != null)
							listener.onStandingsUpdate(state.entries);
						
						state.listeners.add(listener);
						standings.put(competitionId, state);
						if (connected && language != null) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									synchronized (lock) {
										if (client != null && !state.subscribed && language != null)
											subscribeStandings(competitionId, language, state);
									}
								}
							}).start();
						}
					}
					onListenerAdded();
				}
			}

			@Override
			public void removeStandingsListener(final String competitionId, final StandingsListener listener) throws RemoteException {
				if (competitionId == null || competitionId.length() == 0)
					return;
				synchronized (lock) {
					StandingsState state = standings.get(competitionId);
					// The standings state stays in the map after its last listener leaves; only
					// the listener is detached.
					if (state != null && state.listeners.remove(listener)) {
						onListenerRemoved();
					}
				}
			}

			@Override
			public void addPlayerCardsListener(final PlayerCardsListener listener) throws RemoteException {
				synchronized (lock) {
					// if we have previous cards, pass them along
					if (playerCards != null)
						listener.onPlayerCardsUpdate(playerCards);
					playerCardsListeners.add(listener);
					// the cards table is only subscribed once a cards listener is present
					if (connected && playerCardsSubscription == null && language != null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								synchronized (lock) {
									if (client != null && playerCardsSubscription == null && language != null)
										subscribePlayerCards(language);
								}
							}
						}).start();
					}
					onListenerAdded();
				}
			}

			@Override
			public void removePlayerCardsListener(final PlayerCardsListener listener) throws RemoteException {
				synchronized (lock) {
					playerCardsListeners.remove(listener);
					onListenerRemoved();
				}
			}

			private void onListenerAdded() {
				// A count of 1 right after an add means it went from 0 to 1, so only that first
				// new listener cancels the pending idle shutdown.
				if (listenerCount() == 1 && idleThread != null) {
					idleThread.interrupt();
					idleThread = null;
				}
				// Starts the session on the first listener ever, and again after the idle thread
				// has stopped it.
				if (!active)
					startSession();
			}

			private void onListenerRemoved() {
				// A countdown already pending stays the only one, so the next added listener can
				// cancel it.
				if (listenerCount() == 0 && idleThread == null) {
					// wait a while before closing the session and stopping the service,
					// a newly added listener interrupts this wait
					idleThread = new Thread(new Runnable() {
						@Override
						public void run() {
							synchronized (lock) {
								try {
									// lock.wait releases the monitor during the 60 s pause, so
									// binder calls can still add listeners. An interrupt from
									// onListenerAdded ends this thread without stopping anything.
									lock.wait(60000);
								} catch (InterruptedException e) {
									return; // fail silently
								}
								// After the wait the session is closed if still active, and the
								// service stops itself either way. The interrupt is the only thing
								// that cancels this shutdown.
								if (active)
									stopSession();
								stopSelf();
							}
						}
					});
					idleThread.start();
				}
			}

			// Sums every listener list, including the per-match and per-standings ones. Every
			// caller holds lock.
			private int listenerCount() {
				int n = 0;
				n += dataListeners.size();
				n += newsListeners.size();
				n += fixturesListeners.size();
				n += playerCardsListeners.size();
				for (MatchState state : matches.values())
					n += state.listeners.size();
				for (StandingsState state : standings.values())
					n += state.listeners.size();
				return n;
			}
		};
	}

	/** @see android.app.Service#onDestroy() */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		AppLog.log("JC.LSService", "service destroyed");
	}

	/** @see android.app.Service#onBind(android.content.Intent) */
	@Override
	public IBinder onBind(Intent intent) {
		AppLog.log("JC.LSService", "service binded");
		
		return binder;
	}

	/** @see android.app.Service#onStartCommand(android.content.Intent, int, int) */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.log("JC.LSService", "service started");
		
		// don't let the OS recreate this service if killed
		return START_NOT_STICKY;
	}


	/**
	 * Fresh handlers start each session with empty maps and snapshotPending true, so the first
	 * snapshot after connecting is collected whole before anything is published.
	 */
	private void startSession() {
		synchronized (lock) {
			newsTableListener = new NewsHandler();
			dataTableListener = new DataHandler();
			fixturesTableListener = new FixturesHandler();
			playerCardsTableListener = new PlayerCardsHandler();
			active = true;
			
			// if we have existing data, apply them now
			if (data != null)
				applyData(data);
			
			connect();
		}
	}

	private void stopSession() {
		synchronized (lock) {
			connected = false;
			// active is cleared before the connection is closed, so onClose, which reconnects only
			// while active, does not start a new connect loop. Table handlers also drop updates
			// once active is false.
			active = false;
			if (connectThread != null) {
				// The interrupt ends the connect thread's 10 s sleep, and that thread then
				// returns.
				connectThread.interrupt();
				connectThread = null;
			}
			if (client != null) {
				client.closeConnection();
				client = null;
			}
			dataTableListener = null;
			newsTableListener = null;
			fixturesTableListener = null;
			// Match and standings states go with their listener lists, so a new session starts
			// with empty maps.
			matches.clear();
			standings.clear();
		}
	}

	private void connect() {
		// Each call starts a new thread and overwrites connectThread. The connection is opened
		// outside the lock, with a retry every 10 s until it succeeds or the session stops.
		connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// open connection, retry every 10s if an error occurs
				while (true) {
					ConnectionInfo ci = new ConnectionInfo();
					ci.pushServerUrl = AppLog.Features.getPushServerUrl();
					ci.adapter = AppLog.Features.getAdapter();
					LSClient opened = new LSClient();
					try {
						client = opened;
						opened.openConnection(ci, new ConnectionEventHandler());
					} catch (Exception e) {
						Log.w("JC.LSService", "unable to open light streamer connection", e);
						// A failed open resets client to null, so subscription threads, which
						// check client != null, do nothing until an attempt succeeds.
						client = null;
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e1) {
							return;
						}
						// If the session was stopped during the sleep, the loop ends instead of
						// retrying.
						if (!active)
							break;
						continue;
					}
					// connection opened, now set ourself up
					synchronized (lock) {
						// The session may have stopped while the connection was opening.
						if (!active) {
							opened.closeConnection();
							client = null;
							break;
						}
						// connected = true, allows further subscription based on UI actions
						connected = true;
						// The data table goes first; its updates pick the language. With no
						// language yet, subscribeForLanguage does nothing, and applyData
						// subscribes the language tables once one is chosen.
						subscribeData();
						subscribeForLanguage();
					}
					break;
				}
				// Cleared both after a successful connect and when the loop gives up.
				connectThread = null;
			}
		});
		connectThread.start();
	}

	// when the language becomes known, issue subscriptions for language dependent tables
	private void subscribeForLanguage() {
		// Without a language no table is subscribed here. News is always subscribed; player cards
		// and fixtures only when a listener of that kind exists.
		if (language != null) {
			subscribeNews(language);
			// Picks up matches added before connecting, since the add path subscribes only when
			// already connected.
			for (MatchState state : matches.values()) {
				if (!state.subscribed)
					subscribeMatch(state.matchId, language, state);
			}
			// likewise for standings added before connecting
			for (StandingsState state : standings.values()) {
				if (!state.subscribed)
					subscribeStandings(state.competitionId, language, state);
			}
			if (playerCardsListeners.size() > 0)
				subscribePlayerCards(language);
			if (fixturesListeners.size() > 0)
				subscribeFixtures(language);
		}
	}

	private void subscribeData() {
		try {
			String[] items = { getString(R.string.lightstreamer_table_data) };
			String[] fields = { "key", "command", "currentOptaMatch", "languages", "competitions" };
			// The last argument requests a snapshot, so current values arrive right after
			// subscribing.
			ExtendedTableInfo ti = new ExtendedTableInfo(items, "MERGE", fields, true);
			client.subscribeTable(ti, dataTableListener, true);
		} catch (Exception e) {
			Log.e("JC.LSService", "unable to subscribe data table", e);
		}
	}

	private void subscribeNews(String language) {
		try {
			String[] items = { getString(R.string.lightstreamer_table_news, language) };
			String[] fields = { "key", "command", "id", "type", "timestampUTC", "data" };
			// COMMAND mode tables carry "key" and "command"; the handlers use these to add, update
			// or delete rows by key.
			ExtendedTableInfo ti = new ExtendedTableInfo(items, "COMMAND", fields, true);
			client.subscribeTable(ti, newsTableListener, true);
		} catch (Exception e) {
			Log.e("JC.LSService", "unable to subscribe news table", e);
		}
	}

	private void subscribeFixtures(String language) {
		try {
			String[] items = { getString(R.string.lightstreamer_table_fixtures, language) };
			String[] fields = { "key", "command", "optaMatch", "groupID", "matchday", "location", "competition", "kickOffTimeUTC", "homeName", "homeTeamId", "awayName", "awayTeamId",
					"homeScore", "awayScore", "status", "localizedStatus", "homeLogoURL", "awayLogoURL", "awayLightLogoURL", "homeLightLogoURL" };
			ExtendedTableInfo ti = new ExtendedTableInfo(items, "COMMAND", fields, true);
			// The returned key marks fixtures as subscribed; the add paths check it so the table
			// is not subscribed twice.
			fixturesSubscription = client.subscribeTable(ti, fixturesTableListener, true);
		} catch (Exception e) {
			Log.e("JC.LSService", "unable to subscribe fixtures table", e);
		}
	}

	@SuppressLint({ "StringFormatMatches", "StringFormatInvalid" })
	private void subscribeMatch(final String matchId, String language, MatchState state) {
		try {
			String[] items = { getString(R.string.lightstreamer_table_match, matchId, language) };
			String[] fields = { "key", "command", "live", "showStats", "competition", "matchday", "stadium", "location", "timestampUTC", "homeName", "homeLogoURL", "awayName",
					"awayLogoURL", "homeScore", "homeLightLogoURL", "awayLightLogoURL", "awayScore", "homeManagerLastName", "awayManagerLastName", "homeScorers",
					"awayScorers", "optaMatch", "status", "localizedStatus" };
			ExtendedTableInfo ti = new ExtendedTableInfo(items, "MERGE", fields, true);
			// unsubscribeMatch needs this key later. A failed subscribe leaves it null, and the
			// unsubscribe then skips it.
			state.matchSubscription = client.subscribeTable(ti, state.matchHandler, true);
			state.subscribed = true;
		} catch (Exception e) {
			Log.e("JC.LSService", "unable to subscribe match table", e);
		}
	}

	private void unsubscribeMatch(MatchState state) {
		// Each unsubscribe does nothing when the key is null and clears it afterwards, so a second
		// call or a never-subscribed table has no effect.
		if (state.matchSubscription != null) {
			try {
				client.unsubscribeTable(state.matchSubscription);
			} catch (Exception e) {
				Log.e("JC.LSService", "unable to unsubscribe match table", e);
			}
			state.matchSubscription = null;
		}
	}

	private void subscribeHomePlayers(String language, MatchState state) {
		try {
			String[] items = { getString(R.string.lightstreamer_table_homeplayers, state.matchId, language) };
			String[] fields = { "key", "command", "sequence", "jersey", "lastName" };
			ExtendedTableInfo ti = new ExtendedTableInfo(items, "COMMAND", fields, true);
			state.homePlayersSubscription = client.subscribeTable(ti, state.homePlayersHandler, true);
		} catch (Exception e) {
			Log.e("JC.LSService", "unable to subscribe home players table", e);
		}
	}

	private void unsubscribeHomePlayers(MatchState state) {
		if (state.homePlayersSubscription != null) {
			try {
				client.unsubscribeTable(state.homePlayersSubscription);
			} catch (Exception e) {
				Log.e("JC.LSService", "unable to unsubscribe home players table", e);
			}
			state.homePlayersSubscription = null;
		}
	}

	private void subscribeAwayPlayers(String language, MatchState state) {
		try {
			String[] items = { getString(R.string.lightstreamer_table_awayplayers, state.matchId, language) };
			String[] fields = { "key", "command", "sequence", "jersey", "lastName" };
			ExtendedTableInfo ti = new ExtendedTableInfo(items, "COMMAND", fields, true);
			state.awayPlayersSubscription = client.subscribeTable(ti, state.awayPlayersHandler, true);
		} catch (Exception e) {
			Log.e("JC.LSService", "unable to subscribe away players table", e);
		}
	}

	private void unsubscribeAwayPlayers(MatchState state) {
		if (state.awayPlayersSubscription != null) {
			try {
				client.unsubscribeTable(state.awayPlayersSubscription);
			} catch (Exception e) {
				Log.e("JC.LSService", "unable to unsubscribe away players table", e);
			}
			state.awayPlayersSubscription = null;
		}
	}

	@SuppressLint("StringFormatMatches")
	private void subscribeMatchComments(String language, MatchState state) {
		try {
			String[] items = { getString(R.string.lightstreamer_table_comments, state.matchId, language) };
			String[] fields = { "key", "command", "id", "sortabletime", "time", "description" };
			ExtendedTableInfo ti = new ExtendedTableInfo(items, "COMMAND", fields, true);
			state.commentsSubscription = client.subscribeTable(ti, state.commentsHandler, true);
		} catch (Exception e) {
			Log.e("JC.LSService", "unable to subscribe matchComments table", e);
		}
	}

	private void unsubscribeMatchComments(MatchState state) {
		if (state.commentsSubscription != null) {
			try {
				client.unsubscribeTable(state.commentsSubscription);
			} catch (Exception e) {
				Log.e("JC.LSService", "unable to unsubscribe matchComments table", e);
			}
			state.commentsSubscription = null;
		}
	}

	@SuppressLint("StringFormatMatches")
	private void subscribeMatchEvents(String language, MatchState state) {
		try {
			String[] items = { getString(R.string.lightstreamer_table_events, state.matchId, language) };
			String[] fields = { "key", "command", "id", "sortabletime", "time", "type", "player1", "player1ID", "player2", "player2ID", "side" };
			ExtendedTableInfo ti = new ExtendedTableInfo(items, "COMMAND", fields, true);
			state.eventsSubscription = client.subscribeTable(ti, state.eventsHandler, true);
		} catch (Exception e) {
			Log.e("JC.LSService", "unable to subscribe matchEvents table", e);
		}
	}

	private void unsubscribeMatchEvents(MatchState state) {
		if (state.eventsSubscription != null) {
			try {
				client.unsubscribeTable(state.eventsSubscription);
			} catch (Exception e) {
				Log.e("JC.LSService", "unable to unsubscribe matchEvents table", e);
			}
			state.eventsSubscription = null;
		}
	}

	private void subscribeStandings(String competitionId, String language, StandingsState state) {
		try {
			String[] items = { getString(R.string.lightstreamer_table_standings, competitionId, language) };
			String[] fields = { "key", "command", "Team", "Id", "LogoURL", "Position", "GroupID", "Played", "Won", "Drawn", "Lost", "For", "Against", "Points", "Qualify" };
			ExtendedTableInfo ti = new ExtendedTableInfo(items, "COMMAND", fields, true);
			client.subscribeTable(ti, state.handler, true);
			state.subscribed = true;
		} catch (Exception e) {
			Log.e("JC.LSService", "unable to subscribe standings table", e);
		}
	}

	private void subscribePlayerCards(String language) {
		try {
			String[] items = { getString(R.string.lightstreamer_table_playercards, language) };
			String[] fields = { "key", "command", "sequence", "jersey", "fullname", "name", "role", "birthplace", "birthdate", "age", "height", "weight",
					"playedinseason", "goalsscored", "goalsconceded", "thumb", "image", "title", "description" };
			ExtendedTableInfo ti = new ExtendedTableInfo(items, "COMMAND", fields, true);
			playerCardsSubscription = client.subscribeTable(ti, playerCardsTableListener, true);
		} catch (Exception e) {
			Log.e("JC.LSService", "unable to subscribe player cards table", e);
		}
	}

	private void applyData(Data data) {
		// The app language is chosen if the feed offers it (matched ignoring case, keeping the
		// feed's spelling). Otherwise the first offered one is used. If none is offered it stays
		// null.
		if (language == null) {
			// set the language to the app's language, or first available one
			String l = null;
			String[] languages = data.getLanguages();
			if (languages != null) {
				for (String lang : languages) {
					if (lang.equalsIgnoreCase(AppLog.LANGUAGE_CODE)) {
						l = lang;
						break;
					}
				}
			}
			if (l != null)
				language = l;
			else if (languages != null && languages.length > 0)
				language = languages[0];
			// Does nothing while the language is still null; a later data update with languages
			// tries again.
			subscribeForLanguage();
		}

		// apply current info to live match if necessary
		String previousMatch = this.data != null ? this.data.getCurrentMatch() : null;
		String newMatch = data.getCurrentMatch();
		if (!TextUtils.equals(previousMatch, newMatch)) {
			// previous match no longer live, but if some listeners are present, we keep the match alive and subscribed
			if (previousMatch != null && matches.containsKey(previousMatch)) {
				MatchState state = matches.get(previousMatch);
				if (state.listeners.size() == 0) {
					matches.remove(previousMatch);
					unsubscribeMatch(state);
					unsubscribeHomePlayers(state);
					unsubscribeAwayPlayers(state);
					unsubscribeMatchComments(state);
					unsubscribeMatchEvents(state);
				}
			}
			// create the state for the new current match and subscribe it
			if (newMatch != null && !matches.containsKey(newMatch)) {
				MatchState state = new MatchState();
				state.matchId = newMatch;
				state.matchHandler = new MatchHandler(state);
				state.homePlayersHandler = new HomePlayersHandler(state);
				state.awayPlayersHandler = new AwayPlayersHandler(state);
				state.commentsHandler = new MatchCommentsHandler(state);
				state.eventsHandler = new MatchEventsHandler(state);
				state.subscribed = false;
				matches.put(newMatch, state);
				// With no language yet, the state waits in matches until subscribeForLanguage
				// runs.
				if (language != null)
					subscribeMatch(newMatch, language, state);
			}
		}
	}

	/**
	 * "5" becomes the numeric_match_day text built with "5"; "QF" is returned unchanged; null
	 * stays null. Callers pass trimToNull output, so an empty string, which would count as
	 * numeric, never arrives.
	 */
	private static String formatMatchDay(Context context, String jsonValue) {
		// if only contains digits, then use the translated "day" format
		if (jsonValue != null) {
			boolean numeric = true;
			for (int i = 0; i < jsonValue.length(); i++) {
				int pos = "0123456789".indexOf(jsonValue.charAt(i));
				if (pos == -1) {
					numeric = false;
					break;
				}
			}
			if (numeric)
				jsonValue = context.getString(R.string.numeric_match_day, jsonValue);
		}
		return jsonValue;
	}

	/**
	 * getString throws JSONException for a missing key, which is turned into defaultValue here.
	 * Non-string values are coerced to text.
	 */
	private static String getStringOrDefault(JSONObject json, String name, String defaultValue) {
		try {
			return json.getString(name);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	/**
	 * "  " becomes null, and " 12 " becomes "12".
	 */
	private static String trimToNull(String s) {
		if (s != null) {
			s = s.trim();
			if (s.length() == 0)
				s = null;
		}
		return s;
	}

	/**
	 * Unlike Integer.parseInt on a padded value, blank input also throws, so callers handle a
	 * missing field the same as a malformed one.
	 */
	private static int parseInt(String s) throws NumberFormatException {
		s = trimToNull(s);
		if (s != null)
			return Integer.parseInt(s);
		throw new NumberFormatException("input string is null or empty");
	}

	private static long parseLong(String s) throws NumberFormatException {
		s = trimToNull(s);
		if (s != null)
			return Long.parseLong(s);
		throw new NumberFormatException("input string is null or empty");
	}

	/**
	 * Only "true" in lowercase, after trimming, counts; "TRUE", "1" and null all give false.
	 */
	private static boolean parseBoolean(String s) {
		s = trimToNull(s);
		return s != null && "true".equals(s);
	}

	/**
	 * Feed times are read as UTC. A new formatter is built per call because SimpleDateFormat is
	 * not thread-safe and several handlers use this. Unparseable input is logged and gives null.
	 */
	private static Date parseDate(String s) {
		Date d = null;
		if (s != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				d = sdf.parse(s);
			} catch (ParseException e) {
				Log.w("JC.LSService", "unable to parse main feed datetime field with value " + s, e);
			}
		}
		return d;
	}

	private static String requireHttpUrl(String s) {
		// Anything other than an http or https URL becomes null, so callers see null both for
		// missing and for rejected URLs.
		if (s != null && (URLUtil.isHttpUrl(s) || URLUtil.isHttpsUrl(s)))
			return s;
		return null;
	}

	/**
	 * preferredUrl is used over fallbackUrl. The URL is returned unchanged when both are null, when
	 * there is no WindowManager, or when it has no width parameter.
	 */
	private static String withScreenWidth(Context context, String preferredUrl, String fallbackUrl) {
		String url = preferredUrl != null ? preferredUrl : fallbackUrl;
		if (url != null) {
			Point p = new Point();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				wm.getDefaultDisplay().getSize(p);
				// The shorter screen side keeps the value the same across rotation, capped at 800.
				// A 1080×1920 display gives 800; a 480×800 display gives 480.
				int width = Math.min(p.x, p.y);
				if (width > 800)
					width = 800;
				// Only the first width=digits after ? or & is rewritten. Group 1 keeps the
				// separator and group 3 the following & run or end: "...?width=1200&q=1" becomes
				// "...?width=800&q=1".
				Pattern pattern = Pattern.compile("([?&])width=(\\d+)((&*)|$)");
				Matcher matcher = pattern.matcher(url);
				if (matcher.find())
					url = matcher.replaceFirst(matcher.group(1) + "width=" + width + matcher.group(3));
			}
		}
		return url;
	}

	// MERGE command for main data feed, like current match and languages
	private class DataHandler implements HandyTableListener {
		@Override
		public void onRawUpdatesLost(int arg0, String arg1, int arg2) {
			AppLog.log("JC.LSService", "DataHandler.onRawUpdatesLost " + arg2);
		}

		@Override
		public void onSnapshotEnd(int arg0, String arg1) {
			AppLog.log("JC.LSService", "DataHandler.onSnapshotEnd");
		}

		@Override
		public void onUnsubscr(int arg0, String arg1) {
			AppLog.log("JC.LSService", "DataHandler.onUnsubscr");
		}

		@Override
		public void onUnsubscrAll() {
			AppLog.log("JC.LSService", "DataHandler.onUnsubscrAll");
		}

		@Override
		public void onUpdate(int arg0, String itemName, UpdateInfo update) {
			AppLog.log("JC.LSService", "DataHandler.onUpdate");

			// Updates still arriving after stopSession are ignored.
			if (!LightstreamerService.this.active)
				return;

			// not interested in key/command itself
			String currentMatch = trimToNull(update.getNewValue("currentOptaMatch"));

			// languages is a json formatted list of string
			List<String> languages = new ArrayList<String>();
			String json = trimToNull(update.getNewValue("languages"));
			if (json != null) {
				try {
					JSONArray jsonLanguages = new JSONArray(json);
					for (int i = 0; i < jsonLanguages.length(); i++) {
						String s = jsonLanguages.getString(i);
						// Empty entries and duplicates are skipped and first-appearance order is
						// kept, so languages[0] in applyData is the first one listed.
						if (TextUtils.isEmpty(s))
							continue;
						s = s.trim();
						if (languages.contains(s))
							continue;
						languages.add(s);
					}
				} catch (JSONException e) {
					AppLog.log("JC.LSService", "invalid json language list: " + languages, e);
				}
			}

			json = trimToNull(update.getNewValue("competitions"));
			List<Competition> competitions = new ArrayList<Competition>();
			if (json != null) {
				try {
					JSONArray jsonCompetitions = new JSONArray(json);
					for (int i = 0; i < jsonCompetitions.length(); i++) {
						JSONObject jsonCompetition = jsonCompetitions.getJSONObject(i);
						if (jsonCompetition == null)
							continue;
						String code = trimToNull(jsonCompetition.optString("code"));
						String name = trimToNull(jsonCompetition.optString("name"));
						// A localized name for the app language replaces the plain name. A
						// competition is kept only with both a code and some name.
						JSONObject localizedNames = jsonCompetition.optJSONObject("localized_name");
						if (localizedNames != null) {
							String localizedName = trimToNull(localizedNames.optString(AppLog.LANGUAGE_CODE));
							if (localizedName != null)
								name = localizedName;
						}
						if (code == null || name == null) {
							AppLog.log("JC.LSService", "invalid json competition item, missing code or name: " + jsonCompetition);
							continue;
						}
						Competition c = new Competition(code, name);
						// Duplicate detection relies on Competition.equals.
						if (competitions.contains(c))
							continue;
						competitions.add(c);
					}
				} catch (JSONException e) {
					AppLog.log("JC.LSService", "invalid json competition list: " + json, e);
				}
			}
			// Empty lists become null arrays rather than empty ones, so consumers see null for
			// none.
			String[] languagesArray = languages.size() > 0 ? languages.toArray(new String[languages.size()]) : null;
			Competition[] competitionsArray = competitions.size() > 0 ? competitions.toArray(new Competition[competitions.size()]) : null;

			publishData(new Data(currentMatch, languagesArray, competitionsArray));
		}

		private void publishData(final Data data) {
			synchronized (lock) {
				// Equal data is dropped, so a repeated snapshot after a reconnect neither rewrites
				// the cache nor notifies listeners.
				if (!data.equals(LightstreamerService.this.data)) {
					// apply live match changes, while the previous data is still known
					LightstreamerService.this.applyData(data);

					LightstreamerService.this.data = data;
					LightstreamerCache.saveEntry(LightstreamerService.this, "data", LightstreamerService.this.data);

					for (final DataListener listener : dataListeners) {
						// Each listener call is posted to the main thread and wrapped, so a
						// throwing listener is only logged.
						LightstreamerService.this.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									listener.onData(data);
								} catch (Throwable t) {
									Log.e("JC.LSService", "unhandled listener exception", t);
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Keeps live news rows by COMMAND key. While the snapshot is arriving nothing is published;
	 * onSnapshotEnd publishes once, and every later change publishes at once.
	 */
	private class NewsHandler implements HandyTableListener {
		// live news
		private volatile Map<String, News>	newsByKey;
		private volatile boolean	snapshotPending;

		private NewsHandler() {
			reset();
		}

		private void reset() {
			newsByKey = new HashMap<String, News>();
			snapshotPending = true;
		}

		private void publish() {
			synchronized (lock) {
				final News[] n = sortedNews();
				if (differsFrom(n)) {
					LightstreamerService.this.news = n;
					LightstreamerCache.saveEntries(LightstreamerService.this, "news", LightstreamerService.this.news);
					for (final NewsListener listener : newsListeners) {
						LightstreamerService.this.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									listener.onNewsUpdate(n);
								} catch (Throwable t) {
									Log.e("JC.LSService", "unhandled listener exception", t);
								}
							}
						});
					}
				}
			}
		}

		private News[] sortedNews() {
			// selection sort, most recent first
			int count = newsByKey.size();
			News[] n = new News[count];
			int i = 0;
			for (News entry : newsByKey.values())
				n[i++] = entry;
			for (i = 0; i < count - 1; i++) {
				int minj = i;
				for (int j = i + 1; j < count; j++) {
					long k = n[j].timestamp != null ? n[j].timestamp.getTime() : 0;
					long k0 = n[minj].timestamp != null ? n[minj].timestamp.getTime() : 0;
					if (k > k0)
						minj = j;
				}
				if (minj != i) {
					// swap
					News t = n[i];
					n[i] = n[minj];
					n[minj] = t;
				}
			}

			return n;
		}

		private boolean differsFrom(News[] news) {
			// With no previous array, any result counts as a change; otherwise arrays differ on
			// length or on any element by equals.
			if (LightstreamerService.this.news == null || news.length != LightstreamerService.this.news.length)
				return true;

			for (int i = 0, n = LightstreamerService.this.news.length; i < n; i++) {
				if (!LightstreamerService.this.news[i].equals(news[i]))
					return true;
			}

			return false;
		}

		@Override
		public void onRawUpdatesLost(int arg0, String arg1, int arg2) {
			AppLog.log("JC.LSService", "NewsHandler.onRawUpdatesLost " + arg2);
		}

		@Override
		public void onSnapshotEnd(int arg0, String arg1) {
			AppLog.log("JC.LSService", "NewsHandler.onSnapshotEnd");

			if (!LightstreamerService.this.active)
				return;

			snapshotPending = false;
			publish();
		}

		@Override
		public void onUnsubscr(int arg0, String arg1) {
			AppLog.log("JC.LSService", "NewsHandler.onUnsubscr");
		}

		@Override
		public void onUnsubscrAll() {
			AppLog.log("JC.LSService", "NewsHandler.onUnsubscrAll");

			// Empties the map and marks the snapshot pending again, so a resubscription rebuilds
			// from its own snapshot instead of mixing with stale rows.
			reset();
		}

		@Override
		public void onUpdate(int arg0, String arg1, UpdateInfo update) {
			String command = trimToNull(update.getNewValue("command"));
			String key = trimToNull(update.getNewValue("key"));

			AppLog.log("JC.LSService", "NewsHandler.onUpdate " + command + " " + key);

			if (!LightstreamerService.this.active)
				return;

			if (command == null || key == null)
				return;

			if (command.equals("DELETE")) {
				// A DELETE for an unknown key changes nothing and publishes nothing.
				if (newsByKey.remove(key) != null && !snapshotPending) {
					// publish only if there has been a change and not currently receiving snapshot
					publish();
				}
				return;
			}

			if (!"UPDATE".equals(command) && !"ADD".equals(command))
				return;

			String type = trimToNull(update.getNewValue("type"));

			// Only "article" and "highlights-video" rows are stored; other types leave the map as
			// it was.
			if ("article".equals(type)) {
				NewsArticle entry = new NewsArticle();

				entry.id = trimToNull(update.getNewValue("id"));
				entry.timestamp = parseDate(trimToNull(update.getNewValue("timestampUTC")));

				// json data with: title, subtitle, url, imgURLSmall, imgURLBig, images, videos, content
				String json = trimToNull(update.getNewValue("data"));
				if (json != null && json.length() > 0) {
					// A JSON error keeps the fields read before it. The entry is still stored if
					// id and title were read.
					try {
						JSONObject jsonData = new JSONObject(json);
						entry.title = trimToNull(getStringOrDefault(jsonData, "title", null));
						entry.subtitle = trimToNull(getStringOrDefault(jsonData, "subtitle", null));
						entry.url = trimToNull(getStringOrDefault(jsonData, "url", null));
						// The big image is preferred with the small one as fallback. Each must be
						// http or https before the width rewrite.
						String bigImageUrl = requireHttpUrl(trimToNull(getStringOrDefault(jsonData, "imgURLBig", null)));
						String smallImageUrl = requireHttpUrl(trimToNull(getStringOrDefault(jsonData, "imgURLSmall", null)));
						entry.imageUrl = withScreenWidth(LightstreamerService.this, bigImageUrl, smallImageUrl);
						entry.body = trimToNull(getStringOrDefault(jsonData, "content", null));
						if (!jsonData.isNull("images")) {
							List<NewsArticle.Image> images = new ArrayList<NewsArticle.Image>();
							JSONArray jsonImages = jsonData.getJSONArray("images");
							for (int i = 0; i < jsonImages.length(); i++) {
								JSONObject jsonImage = jsonImages.getJSONObject(i);
								String thumbnail = jsonImage.isNull("thumbnail") ? null : jsonImage.optString("thumbnail");
								String mainImage = jsonImage.isNull("url") ? null : jsonImage.optString("url");
								// Items lacking a thumbnail or url are dropped. A present array
								// gives an array, possibly empty; an absent or null "images" gives
								// null.
								if (!TextUtils.isEmpty(thumbnail) && !TextUtils.isEmpty(mainImage)) {
									NewsArticle.Image image = new NewsArticle.Image();
									image.thumbnailUrl = thumbnail;
									image.url = mainImage;
									images.add(image);
								}
							}
							entry.images = images.toArray(new NewsArticle.Image[images.size()]);
						} else {
							entry.images = null;
						}
						if (!jsonData.isNull("videos")) {
							List<NewsArticle.Video> videos = new ArrayList<NewsArticle.Video>();
							JSONArray jsonVideos = jsonData.getJSONArray("videos");
							for (int i = 0; i < jsonVideos.length(); i++) {
								JSONObject jsonVideo = jsonVideos.getJSONObject(i);
								String thumbnail = jsonVideo.isNull("thumbnail") ? null : jsonVideo.optString("thumbnail");
								String mainVideo = jsonVideo.isNull("url") ? null : jsonVideo.optString("url");
								if (!TextUtils.isEmpty(thumbnail) && !TextUtils.isEmpty(mainVideo)) {
									NewsArticle.Video video = new NewsArticle.Video();
									video.thumbnailUrl = thumbnail;
									video.url = mainVideo;
									videos.add(video);
								}
							}
							entry.videos = videos.toArray(new NewsArticle.Video[videos.size()]);
						} else {
							entry.videos = null;
						}
					} catch (JSONException e) {
						// fail silently
					}
				}
				
				// id and title are required
				if (entry.id == null || entry.title == null)
					return;
				
				// ADD or UPDATE on an existing key replaces the whole entry.
				newsByKey.put(key, entry);
				
			} else if ("highlights-video".equals(type)) {
				NewsHighlightsVideo entry = new NewsHighlightsVideo();

				entry.id = trimToNull(update.getNewValue("id"));
				entry.timestamp = parseDate(trimToNull(update.getNewValue("timestampUTC")));

				// json data with: title, imgURL, url
				String json = trimToNull(update.getNewValue("data"));
				if (json != null && json.length() > 0) {
					try {
						JSONObject jsonData = new JSONObject(json);
						entry.title = trimToNull(getStringOrDefault(jsonData, "title", null));
						entry.imageUrl = requireHttpUrl(trimToNull(getStringOrDefault(jsonData, "imgURL", null)));
						entry.configurationUrl = requireHttpUrl(trimToNull(getStringOrDefault(jsonData, "url", null)));
					} catch (JSONException e) {
						// fail silently
					}
				}

				// A highlights video needs an id and an http or https url; the title is optional.
				if (entry.id == null || entry.configurationUrl == null)
					return;
				
				newsByKey.put(key, entry);
			}

			if (!snapshotPending) {
				// publish only if not currently receiving snapshot
				publish();
			}
		}

	}

	/**
	 * Same snapshot and publish rules as NewsHandler, with rows sorted by kick-off, earliest
	 * first.
	 */
	private class FixturesHandler implements HandyTableListener {
		private volatile Map<String, FixturesEntry>	entriesByKey;
		private volatile boolean		snapshotPending;

		private FixturesHandler() {
			reset();
		}

		private void reset() {
			entriesByKey = new HashMap<String, FixturesEntry>();
			snapshotPending = true;
		}

		private void publish() {
			synchronized (lock) {
				final FixturesEntry[] fs = sortedEntries();
				if (differsFrom(fs)) {
					LightstreamerService.this.fixtures = fs;
					LightstreamerCache.saveEntries(LightstreamerService.this, "fixtures", LightstreamerService.this.fixtures);
					for (final FixturesListener listener : fixturesListeners) {
						LightstreamerService.this.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									listener.onFixtures(fs);
								} catch (Throwable t) {
									Log.e("JC.LSService", "unhandled listener exception", t);
								}
							}
						});
					}
				}
			}
		}

		private FixturesEntry[] sortedEntries() {
			// selection sort, earliest kick off first
			int count = entriesByKey.size();
			FixturesEntry[] fs = new FixturesEntry[count];
			int i = 0;
			for (FixturesEntry entry : entriesByKey.values())
				fs[i++] = entry;
			for (i = 0; i < count - 1; i++) {
				int minj = i;
				for (int j = i + 1; j < count; j++) {
					// A null kickOff would count as 0, but onUpdate never stores an entry without
					// one.
					long k = fs[j].kickOff != null ? fs[j].kickOff.getTime() : 0;
					long k0 = fs[minj].kickOff != null ? fs[minj].kickOff.getTime() : 0;
					if (k < k0)
						minj = j;
				}
				if (minj != i) {
					// swap
					FixturesEntry t = fs[i];
					fs[i] = fs[minj];
					fs[minj] = t;
				}
			}

			return fs;
		}

		private boolean differsFrom(FixturesEntry[] fs) {
			if (LightstreamerService.this.fixtures == null || fs.length != LightstreamerService.this.fixtures.length)
				return true;

			for (int i = 0, n = LightstreamerService.this.fixtures.length; i < n; i++) {
				if (!LightstreamerService.this.fixtures[i].equals(fs[i]))
					return true;
			}

			return false;
		}

		@Override
		public void onRawUpdatesLost(int arg0, String arg1, int arg2) {
			AppLog.log("JC.LSService", "FixturesHandler.onRawUpdatesLost " + arg2);
		}

		@Override
		public void onSnapshotEnd(int arg0, String arg1) {
			AppLog.log("JC.LSService", "FixturesHandler.onSnapshotEnd");

			if (!LightstreamerService.this.active)
				return;

			snapshotPending = false;
			publish();
		}

		@Override
		public void onUnsubscr(int arg0, String arg1) {
			AppLog.log("JC.LSService", "FixturesHandler.onUnsubscr");
		}

		@Override
		public void onUnsubscrAll() {
			AppLog.log("JC.LSService", "FixturesHandler.onUnsubscrAll");
			// the session is gone: the next one subscribes fixtures again
			fixturesSubscription = null;

			reset();
		}

		@Override
		public void onUpdate(int arg0, String arg1, UpdateInfo update) {
			String command = trimToNull(update.getNewValue("command"));
			String key = trimToNull(update.getNewValue("key"));

			AppLog.log("JC.LSService", "FixturesHandler.onUpdate " + command + " " + key);

			if (!LightstreamerService.this.active)
				return;

			if (command == null || key == null)
				return;

			if (command.equals("DELETE")) {
				if (entriesByKey.remove(key) != null && !snapshotPending) {
					// publish only if there has been a change and not currently receiving snapshot
					publish();
				}
				return;
			}

			if (!"UPDATE".equals(command) && !"ADD".equals(command))
				return;

			FixturesEntry entry = new FixturesEntry();

			entry.optaMatch = trimToNull(update.getNewValue("optaMatch"));
			entry.matchday = formatMatchDay(LightstreamerService.this, trimToNull(update.getNewValue("matchday")));
			entry.location = trimToNull(update.getNewValue("location"));
			entry.competition = trimToNull(update.getNewValue("competition"));
			entry.kickOff = parseDate(trimToNull(update.getNewValue("kickOffTimeUTC")));
			entry.homeName = trimToNull(update.getNewValue("homeName"));
			entry.awayName = trimToNull(update.getNewValue("awayName"));
			entry.homeLogoUrl = trimToNull(update.getNewValue("homeLogoURL"));
			entry.awayLogoUrl = trimToNull(update.getNewValue("awayLogoURL"));
			entry.homeTeamId = trimToNull(update.getNewValue("homeTeamId"));
			entry.awayTeamId = trimToNull(update.getNewValue("awayTeamId"));
			String sHome = trimToNull(update.getNewValue("homeScore"));
			String sAway = trimToNull(update.getNewValue("awayScore"));
			try {
				// A missing score counts as 0. A non-numeric one drops the whole update, and the
				// key's previous row stays.
				entry.homeScore = sHome != null ? Integer.parseInt(sHome) : 0;
				entry.awayScore = sAway != null ? Integer.parseInt(sAway) : 0;
			} catch (Exception e) {
				// ignore silently
				return;
			}
			entry.status = trimToNull(update.getNewValue("status"));
			entry.localizedStatus = trimToNull(update.getNewValue("localizedStatus"));
			// The feed's localized status is preferred; otherwise a label is derived from the raw
			// status.
			if (TextUtils.isEmpty(entry.localizedStatus))
				entry.localizedStatus = MatchStatus.getStatusLabel(getBaseContext(), entry.status);
			
			if (entry.status == null || entry.kickOff == null || entry.homeName == null || entry.awayName == null)
				return;

			entriesByKey.put(key, entry);
			if (!snapshotPending) {
				// publish only if there has been a change and not currently receiving snapshot
				publish();
			}
		}

	}

	/**
	 * Same snapshot and publish rules as NewsHandler, with cards sorted by sequence, ascending.
	 */
	private class PlayerCardsHandler implements HandyTableListener {
		private volatile Map<String, PlayerCard>	cardsByKey;
		private volatile boolean		snapshotPending;
		/**
		 * Birth dates come as day/month/year; an unparseable one leaves birthdate null while the
		 * card is still kept.
		 */
		private final SimpleDateFormat	birthDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

		private PlayerCardsHandler() {
			reset();
		}

		private void reset() {
			cardsByKey = new HashMap<String, PlayerCard>();
			snapshotPending = true;
		}

		private void publish() {
			synchronized (lock) {
				final PlayerCard[] pcs = sortedCards();
				if (differsFrom(pcs)) {
					playerCards = pcs;
					LightstreamerCache.saveEntries(LightstreamerService.this, "playerCards", playerCards);
					// Entering lock again is allowed, as Java monitors are reentrant.
					synchronized (lock) {
						for (final PlayerCardsListener listener : playerCardsListeners) {
							LightstreamerService.this.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										listener.onPlayerCardsUpdate(pcs);
									} catch (Throwable t) {
										Log.e("JC.LSService", "unhandled listener exception", t);
									}
								}
							});
						}
					}
				}
			}
		}

		private PlayerCard[] sortedCards() {
			PlayerCard[] pcs = new PlayerCard[cardsByKey.size()];
			int i = 0;
			for (PlayerCard card : cardsByKey.values())
				pcs[i++] = card;
			// Arrays.sort on objects is stable, so cards with equal sequence keep the order the
			// map yields them in.
			Arrays.sort(pcs, new Comparator<PlayerCard>() {
				@Override
				public int compare(PlayerCard lhs, PlayerCard rhs) {
					return lhs.sequence < rhs.sequence ? -1 : lhs.sequence > rhs.sequence ? 1 : 0;
				}
			});
			return pcs;
		}

		private boolean differsFrom(PlayerCard[] pcs) {
			if (playerCards == null || pcs.length != playerCards.length)
				return true;

			for (int i = 0, n = playerCards.length; i < n; i++) {
				if (!playerCards[i].equals(pcs[i]))
					return true;
			}

			return false;
		}

		@Override
		public void onRawUpdatesLost(int arg0, String arg1, int arg2) {
			AppLog.log("JC.LSService", "PlayerCardsHandler.onRawUpdatesLost " + arg2);
		}

		@Override
		public void onSnapshotEnd(int arg0, String arg1) {
			AppLog.log("JC.LSService", "PlayerCardsHandler.onSnapshotEnd");

			if (!active)
				return;

			snapshotPending = false;
			publish();
		}

		@Override
		public void onUnsubscr(int arg0, String arg1) {
			AppLog.log("JC.LSService", "PlayerCardsHandler.onUnsubscr");
		}

		@Override
		public void onUnsubscrAll() {
			AppLog.log("JC.LSService", "PlayerCardsHandler.onUnsubscrAll");
			playerCardsSubscription = null;

			reset();
		}

		@Override
		public void onUpdate(int arg0, String arg1, UpdateInfo update) {
			String command = trimToNull(update.getNewValue("command"));
			String key = trimToNull(update.getNewValue("key"));

			AppLog.log("JC.LSService", "PlayerCardsHandler.onUpdate " + command + " " + key);

			if (!LightstreamerService.this.active)
				return;

			if (command == null || key == null)
				return;

			if (command.equals("DELETE")) {
				if (cardsByKey.remove(key) != null && !snapshotPending) {
					// publish only if there has been a change and not currently receiving snapshot
					publish();
				}
				return;
			}

			if (!"UPDATE".equals(command) && !"ADD".equals(command))
				return;

			PlayerCard card = new PlayerCard();

			// A blank or non-numeric sequence throws NumberFormatException out of onUpdate, so the
			// card is not stored.
			card.sequence = parseInt(update.getNewValue("sequence"));
			card.jersey = trimToNull(update.getNewValue("jersey"));
			card.fullname = trimToNull(update.getNewValue("fullname"));
			card.name = trimToNull(update.getNewValue("name"));
			card.role = trimToNull(update.getNewValue("role"));
			card.birthplace = trimToNull(update.getNewValue("birthplace"));
			String s = trimToNull(update.getNewValue("birthdate"));
			if (s != null) {
				try {
					card.birthdate = birthDateFormat.parse(s);
				} catch (ParseException e) {
					card.birthdate = null;
				}
			}
			card.age = trimToNull(update.getNewValue("age"));
			card.height = trimToNull(update.getNewValue("height"));
			card.weight = trimToNull(update.getNewValue("weight"));
			card.playedInSeason = trimToNull(update.getNewValue("playedinseason"));
			card.goalsScored = trimToNull(update.getNewValue("goalsscored"));
			card.goalsConceded = trimToNull(update.getNewValue("goalsconceded"));
			card.thumb = trimToNull(update.getNewValue("thumb"));
			card.image = trimToNull(update.getNewValue("image"));
			card.title = trimToNull(update.getNewValue("title"));
			card.description = trimToNull(update.getNewValue("description"));

			if (card.name == null)
				return;

			cardsByKey.put(key, card);
			if (!snapshotPending) {
				// publish only if there has been a change and not currently receiving snapshot
				publish();
			}
		}

	}

	/**
	 * One handler per competition, writing into its StandingsState and the "standings-" cache
	 * entry.
	 */
	private class StandingsHandler implements HandyTableListener {
		private StandingsState			state;
		private boolean					snapshotPending;
		private Map<String, StandingsEntry>	entriesByKey;

		private StandingsHandler(StandingsState state) {
			this.state = state;
			reset();
		}

		private void reset() {
			entriesByKey = new HashMap<String, StandingsEntry>();
			snapshotPending = true;
		}

		private void publish() {
			synchronized (lock) {
				final StandingsEntry[] entries = sortedEntries();
				if (differsFrom(entries)) {
					state.entries = entries;
					LightstreamerCache.saveEntries(LightstreamerService.this, "standings-" + state.competitionId, state.entries);
					synchronized (lock) {
						for (final StandingsListener listener : state.listeners) {
							LightstreamerService.this.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										listener.onStandingsUpdate(entries);
									} catch (Throwable t) {
										Log.e("JC.LSService", "unhandled listener exception", t);
									}
								}
							});
						}
					}
				}
			}
		}

		/**
		 * Groups B, A and a null group come out as "", A, B, each sorted by position, then
		 * concatenated into dst.
		 */
		private StandingsEntry[] sortedEntries() {
			// to sort the array, we want to first group them by groupId, sort each group by position
			// and finally concatenate the different groups together in our sorted array
			StandingsEntry[] dst = new StandingsEntry[entriesByKey.size()];
			// compute groups
			List<String> groups = new ArrayList<String>();
			Map<String, List<StandingsEntry>> groupedEntries = new HashMap<String, List<StandingsEntry>>();
			for (StandingsEntry e : entriesByKey.values()) {
				// entries without group go to the "" group, which sorts first
				String g = e.group != null ? e.group : "";
				List<StandingsEntry> ge;
				// new groups are inserted keeping the groups list sorted
				if (!groups.contains(g)) {
					ge = new ArrayList<StandingsEntry>();
					int myIndex = groups.size();
					for (int i = 0, n = groups.size(); i < n; i++) {
						if (g.compareTo(groups.get(i)) < 0) {
							myIndex = i;
							break;
						}
					}
					groups.add(myIndex, g);
					groupedEntries.put(g, ge);
				} else {
					ge = groupedEntries.get(g);
				}
				ge.add(e);
			}
			int count = 0;
			// traverse sorted groups list
			for (String group : groups) {
				// sort list by position
				List<StandingsEntry> ge = groupedEntries.get(group);
				for (int i = 0, n = ge.size(); i < n - 1; i++) {
					StandingsEntry minEntry = ge.get(i);
					int minj = i;
					for (int j = i + 1; j < n; j++) {
						StandingsEntry candidate = ge.get(j);
						if (candidate.position < minEntry.position) {
							minEntry = candidate;
							minj = j;
						}
					}
					if (minj != i) {
						StandingsEntry t = ge.get(i);
						ge.set(i, minEntry);
						ge.set(minj, t);
					}
				}
				// rows that were not re-sent still hold the previous publish's numbers
				for (StandingsEntry e : ge)
					e.qualifyType = 0;
				// number the qualify buckets from the top of the group: 1, 2, ... until an entry without qualify
				for (int i = 0, n = ge.size(); i < n; i++) {
					StandingsEntry e = ge.get(i);
					if (TextUtils.isEmpty(e.qualify))
						break;
					if (i == 0) {
						// first line of list
						e.qualifyType = 1;
					} else if (TextUtils.equals(e.qualify, ge.get(i - 1).qualify)) {
						e.qualifyType = ge.get(i - 1).qualifyType;
					} else {
						e.qualifyType = ge.get(i - 1).qualifyType + 1;
					}
				}
				// idem for relegation from bottom of list: -1, -2, ... until an entry already numbered or without qualify
				for (int i = ge.size() - 1; i >= 0; i--) {
					StandingsEntry e = ge.get(i);
					if (e.qualifyType != 0 || TextUtils.isEmpty(e.qualify))
						break;
					if (i == ge.size() - 1) {
						// last line of list, i.e. worst team
						e.qualifyType = -1;
					} else if (TextUtils.equals(e.qualify, ge.get(i + 1).qualify)) {
						// same bucket as the team just below
						e.qualifyType = ge.get(i + 1).qualifyType;
					} else {
						e.qualifyType = ge.get(i + 1).qualifyType - 1;
					}
				}
				for (StandingsEntry e : ge) {
					dst[count++] = e;
				}
			}
			return dst;
		}

		private boolean differsFrom(StandingsEntry[] entries) {
			if (state.entries == null || entries.length != state.entries.length)
				return true;
			for (int i = 0, n = state.entries.length; i < n; i++) {
				if (!state.entries[i].equals(entries[i]))
					return true;
			}
			return false;
		}

		@Override
		public void onRawUpdatesLost(int arg0, String arg1, int arg2) {
			AppLog.log("JC.LSService", "StandingsHandler.onRawUpdatesLost " + arg2);
		}

		@Override
		public void onSnapshotEnd(int arg0, String arg1) {
			AppLog.log("JC.LSService", "StandingsHandler.onSnapshotEnd");
			if (!active)
				return;
			snapshotPending = false;
			publish();
		}

		@Override
		public void onUnsubscr(int arg0, String arg1) {
			AppLog.log("JC.LSService", "StandingsHandler.onUnsubscr");
		}

		@Override
		public void onUnsubscrAll() {
			AppLog.log("JC.LSService", "StandingsHandler.onUnsubscrAll");
			reset();
			state.subscribed = false;
		}

		@Override
		public void onUpdate(int arg0, String arg1, UpdateInfo update) {
			String command = trimToNull(update.getNewValue("command"));
			String key = trimToNull(update.getNewValue("key"));

			AppLog.log("JC.LSService", "StandingsHandler.onUpdate " + command + " " + key);

			if (!active)
				return;
			if (command == null || key == null)
				return;
			if (command.equals("DELETE")) {
				if (entriesByKey.remove(key) != null && !snapshotPending) {
					// publish only if there has been a change and not currently receiving snapshot
					publish();
				}
			} else if ("UPDATE".equals(command) || "ADD".equals(command)) {
				StandingsEntry entry = new StandingsEntry();
				try {
					entry.group = trimToNull(update.getNewValue("GroupID"));
					// Every numeric column must parse; one missing or bad value drops the update
					// and keeps the key's previous row.
					entry.position = parseInt(update.getNewValue("Position"));
					entry.id = trimToNull(update.getNewValue("Id"));
					entry.team = trimToNull(update.getNewValue("Team"));
					entry.logoURL = trimToNull(update.getNewValue("LogoURL"));
					entry.played = parseInt(update.getNewValue("Played"));
					entry.won = parseInt(update.getNewValue("Won"));
					entry.drawn = parseInt(update.getNewValue("Drawn"));
					entry.lost = parseInt(update.getNewValue("Lost"));
					entry.scored = parseInt(update.getNewValue("For"));
					entry.against = parseInt(update.getNewValue("Against"));
					entry.points = parseInt(update.getNewValue("Points"));
					entry.qualify = trimToNull(update.getNewValue("Qualify"));
					// Reset here; sortedEntries assigns the bucket numbers on each publish.
					entry.qualifyType = 0;
				} catch (Exception e) {
					// fail silently
					return;
				}
				if (entry.team == null)
					return;

				entriesByKey.put(key, entry);
				if (!snapshotPending) {
					// publish only if there has been a change and not currently receiving snapshot
					publish();
				}
			}
		}

	}

	/**
	 * Shared snapshot and publish logic for both player lists; subclasses pick the MatchState
	 * field, the comparison and the listener callback.
	 */
	private abstract class MatchPlayersHandler implements HandyTableListener {
		MatchState		state;
		private Map<String, MatchPlayer>	playersByKey;
		private boolean		snapshotPending;

		private MatchPlayersHandler(MatchState state) {
			this.state = state;
			reset();
		}

		private void reset() {
			playersByKey = new HashMap<String, MatchPlayer>();
			snapshotPending = true;
		}

		protected abstract void storePlayers(MatchPlayer[] players);

		protected abstract boolean playersChanged(MatchPlayer[] players);

		protected abstract void notifyListener(MatchListener listener, MatchPlayer[] players) throws RemoteException;

		private void publish() {
			synchronized (lock) {
				final MatchPlayer[] players = sortedPlayers();
				if (playersChanged(players)) {
					storePlayers(players);
					for (final MatchListener listener : state.listeners) {
						LightstreamerService.this.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									notifyListener(listener, players);
								} catch (Throwable t) {
									Log.e("JC.LSService", "unhandled listener exception", t);
								}
							}
						});
					}
				}
			}
		}

		private MatchPlayer[] sortedPlayers() {
			MatchPlayer[] players = new MatchPlayer[playersByKey.size()];
			int i = 0;
			for (MatchPlayer player : playersByKey.values())
				players[i++] = player;
			Arrays.sort(players, new Comparator<MatchPlayer>() {
				@Override
				public int compare(MatchPlayer lhs, MatchPlayer rhs) {
					return lhs.sequence < rhs.sequence ? -1 : lhs.sequence > rhs.sequence ? 1 : 0;
				}
			});
			return players;
		}

		@Override
		public void onRawUpdatesLost(int arg0, String arg1, int arg2) {
			AppLog.log("JC.LSService", "MatchPlayersHandler.onRawUpdatesLost " + arg2);
		}

		@Override
		public void onSnapshotEnd(int arg0, String arg1) {
			AppLog.log("JC.LSService", "MatchPlayersHandler.onSnapshotEnd");
			if (!active)
				return;
			snapshotPending = false;
			publish();
		}

		@Override
		public void onUnsubscr(int arg0, String arg1) {
			AppLog.log("JC.LSService", "MatchPlayersHandler.onUnsubscr");
		}

		@Override
		public void onUnsubscrAll() {
			AppLog.log("JC.LSService", "MatchPlayersHandler.onUnsubscrAll");
			reset();
		}

		@Override
		public void onUpdate(int arg0, String arg1, UpdateInfo update) {
			String command = trimToNull(update.getNewValue("command"));
			String key = trimToNull(update.getNewValue("key"));

			AppLog.log("JC.LSService", "MatchPlayersHandler.onUpdate " + command + " " + key);

			if (!LightstreamerService.this.active)
				return;
			if (command == null || key == null)
				return;
			if (command.equals("DELETE")) {
				if (playersByKey.remove(key) != null && !snapshotPending) {
					// publish only if there has been a change and not currently receiving snapshot
					publish();
				}
			} else if ("UPDATE".equals(command) || "ADD".equals(command)) {
				MatchPlayer player = new MatchPlayer();
				try {
					// sequence is required, while jersey and lastName may be null.
					player.sequence = parseInt(update.getNewValue("sequence"));
					player.jersey = trimToNull(update.getNewValue("jersey"));
					player.lastName = trimToNull(update.getNewValue("lastName"));
				} catch (Exception e) {
					// fail silently
					return;
				}
				playersByKey.put(key, player);
				if (!snapshotPending) {
					// publish only if not currently receiving snapshot
					publish();
				}
			}
		}
	}

	private class HomePlayersHandler extends MatchPlayersHandler {
		private HomePlayersHandler(MatchState state) {
			super(state);
		}

		@Override
		protected void storePlayers(MatchPlayer[] players) {
			state.homePlayers = players;
			LightstreamerCache.saveEntries(LightstreamerService.this, "matchHomePlayers-" + state.matchId, state.homePlayers);
		}

		@Override
		protected boolean playersChanged(MatchPlayer[] players) {
			if (state.homePlayers == null || players.length != state.homePlayers.length)
				return true;
			for (int i = 0, n = state.homePlayers.length; i < n; i++) {
				if (!state.homePlayers[i].equals(players[i]))
					return true;
			}
			return false;
		}

		@Override
		protected void notifyListener(MatchListener listener, MatchPlayer[] players) throws RemoteException {
			listener.onHomePlayers(players);
		}
	}

	private class AwayPlayersHandler extends MatchPlayersHandler {
		private AwayPlayersHandler(MatchState state) {
			super(state);
		}

		@Override
		protected void storePlayers(MatchPlayer[] players) {
			state.awayPlayers = players;
			LightstreamerCache.saveEntries(LightstreamerService.this, "matchAwayPlayers-" + state.matchId, state.awayPlayers);
		}

		@Override
		protected boolean playersChanged(MatchPlayer[] players) {
			if (state.awayPlayers == null || players.length != state.awayPlayers.length)
				return true;
			for (int i = 0, n = state.awayPlayers.length; i < n; i++) {
				if (!state.awayPlayers[i].equals(players[i]))
					return true;
			}
			return false;
		}

		@Override
		protected void notifyListener(MatchListener listener, MatchPlayer[] players) throws RemoteException {
			listener.onAwayPlayers(players);
		}
	}

	/**
	 * Comments are published newest first: by sortableTime descending, then id descending. (90,5),
	 * (90,7), (45,3) become (90,7), (90,5), (45,3).
	 */
	private class MatchCommentsHandler implements HandyTableListener {
		private Map<String, MatchComment>	commentsByKey;
		private boolean		snapshotPending;
		private MatchState		state;

		private MatchCommentsHandler(MatchState state) {
			this.state = state;
			reset();
		}

		private void reset() {
			commentsByKey = new HashMap<String, MatchComment>();
			snapshotPending = true;
		}

		private void publish() {
			synchronized (lock) {
				final MatchComment[] comments = sortedComments();
				if (differsFrom(comments)) {
					state.comments = comments;
					LightstreamerCache.saveEntries(LightstreamerService.this, "matchComments-" + state.matchId, state.comments);
					for (final MatchListener listener : state.listeners) {
						LightstreamerService.this.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									// state.comments is read when the runnable runs, so it may
									// deliver a newer array than the one that triggered this post.
									listener.onComments(state.comments);
								} catch (Throwable t) {
									Log.e("JC.LSService", "unhandled listener exception", t);
								}
							}
						});
					}
				}
			}
		}

		private MatchComment[] sortedComments() {
			MatchComment[] comments = new MatchComment[commentsByKey.size()];
			int i = 0;
			for (MatchComment comment : commentsByKey.values())
				comments[i++] = comment;
			Arrays.sort(comments, new Comparator<MatchComment>() {
				// descending sort
				@Override
				public int compare(MatchComment lhs, MatchComment rhs) {
					return lhs.sortableTime > rhs.sortableTime ? -1 :
							lhs.sortableTime < rhs.sortableTime ? 1 :
							lhs.id > rhs.id ? -1 :
							lhs.id < rhs.id ? 1 : 0;
				}
			});
			return comments;
		}

		private boolean differsFrom(MatchComment[] comments) {
			if (state.comments == null || comments.length != state.comments.length)
				return true;
			for (int i = 0, n = state.comments.length; i < n; i++) {
				if (!state.comments[i].equals(comments[i]))
					return true;
			}
			return false;
		}

		@Override
		public void onRawUpdatesLost(int arg0, String arg1, int arg2) {
			AppLog.log("JC.LSService", "MatchCommentsHandler.onRawUpdatesLost " + arg2);
		}

		@Override
		public void onSnapshotEnd(int arg0, String arg1) {
			AppLog.log("JC.LSService", "MatchCommentsHandler.onSnapshotEnd");
			if (!LightstreamerService.this.active)
				return;
			snapshotPending = false;
			publish();
		}

		@Override
		public void onUnsubscr(int arg0, String arg1) {
			AppLog.log("JC.LSService", "MatchCommentsHandler.onUnsubscr");
		}

		@Override
		public void onUnsubscrAll() {
			AppLog.log("JC.LSService", "MatchCommentsHandler.onUnsubscrAll");
			reset();
		}

		@Override
		public void onUpdate(int arg0, String arg1, UpdateInfo update) {
			String command = trimToNull(update.getNewValue("command"));
			String key = trimToNull(update.getNewValue("key"));

			AppLog.log("JC.LSService", "MatchCommentsHandler.onUpdate " + command + " " + key);

			if (!LightstreamerService.this.active)
				return;
			if (command == null || key == null)
				return;
			if (command.equals("DELETE")) {
				if (commentsByKey.remove(key) != null && !snapshotPending) {
					// publish only if there has been a change and not currently receiving snapshot
					publish();
				}
			} else if ("UPDATE".equals(command) || "ADD".equals(command)) {
				MatchComment comment = new MatchComment();
				try {
					// A missing or bad id becomes 0, and the check below then drops the row.
					comment.id = parseLong(update.getNewValue("id"));
				} catch (Exception e) {
					comment.id = 0;
				}
				comment.time = trimToNull(update.getNewValue("time"));
				// A blank or non-numeric sortabletime throws out of onUpdate, so the comment is
				// not stored.
				comment.sortableTime = parseInt(update.getNewValue("sortabletime"));
				comment.description = trimToNull(update.getNewValue("description"));
				// id and description are required
				if (comment.id == 0 || comment.description == null)
					return;
				commentsByKey.put(key, comment);
				if (!snapshotPending) {
					// publish only if there has been a change and not currently receiving snapshot
					publish();
				}
			}
		}
	}

	/**
	 * Events are published oldest first, by sortableTime then id ascending, the reverse of
	 * comments.
	 */
	private class MatchEventsHandler implements HandyTableListener {
		private boolean		snapshotPending;
		private Map<String, MatchEvent>		eventsByKey;
		private MatchState		state;

		private MatchEventsHandler(MatchState state) {
			this.state = state;
			reset();
		}

		private void reset() {
			eventsByKey = new HashMap<String, MatchEvent>();
			snapshotPending = true;
		}

		private void publish() {
			synchronized (lock) {
				final MatchEvent[] events = sortedEvents();
				if (differsFrom(events)) {
					state.events = events;
					LightstreamerCache.saveEntries(LightstreamerService.this, "matchEvents-" + state.matchId, state.events);
					for (final MatchListener listener : state.listeners) {
						LightstreamerService.this.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									listener.onEvents(state.events);
								} catch (Throwable t) {
									Log.e("JC.LSService", "unhandled listener exception", t);
								}
							}
						});
					}
				}
			}
		}

		private MatchEvent[] sortedEvents() {
			MatchEvent[] events = new MatchEvent[eventsByKey.size()];
			int i = 0;
			for (MatchEvent event : eventsByKey.values())
				events[i++] = event;
			Arrays.sort(events, new Comparator<MatchEvent>() {
				@Override
				public int compare(MatchEvent lhs, MatchEvent rhs) {
					return lhs.sortableTime < rhs.sortableTime ? -1 :
							lhs.sortableTime > rhs.sortableTime ? 1 :
							lhs.id < rhs.id ? -1 :
							lhs.id > rhs.id ? 1 : 0;
				}
			});
			return events;
		}

		private boolean differsFrom(MatchEvent[] events) {
			if (state.events == null || events.length != state.events.length)
				return true;
			for (int i = 0, n = state.events.length; i < n; i++) {
				if (!state.events[i].equals(events[i]))
					return true;
			}
			return false;
		}

		@Override
		public void onRawUpdatesLost(int arg0, String arg1, int arg2) {
			AppLog.log("JC.LSService", "MatchEventsHandler.onRawUpdatesLost " + arg2);
		}

		@Override
		public void onSnapshotEnd(int arg0, String arg1) {
			AppLog.log("JC.LSService", "MatchEventsHandler.onSnapshotEnd");
			if (!LightstreamerService.this.active)
				return;
			snapshotPending = false;
			publish();
		}

		@Override
		public void onUnsubscr(int arg0, String arg1) {
			AppLog.log("JC.LSService", "MatchEventsHandler.onUnsubscr");
		}

		@Override
		public void onUnsubscrAll() {
			AppLog.log("JC.LSService", "MatchEventsHandler.onUnsubscrAll");
			reset();
		}

		@Override
		public void onUpdate(int arg0, String arg1, UpdateInfo update) {
			String command = trimToNull(update.getNewValue("command"));
			String key = trimToNull(update.getNewValue("key"));

			AppLog.log("JC.LSService", "MatchEventsHandler.onUpdate " + command + " " + key);

			if (!LightstreamerService.this.active)
				return;
			if (command == null || key == null)
				return;
			if (command.equals("DELETE")) {
				if (eventsByKey.remove(key) != null && !snapshotPending) {
					// publish only if there has been a change and not currently receiving snapshot
					publish();
				}
			} else if ("UPDATE".equals(command) || "ADD".equals(command)) {
				MatchEvent event = new MatchEvent();
				try {
					event.id = parseLong(update.getNewValue("id"));
				} catch (Exception e) {
					event.id = 0;
				}
				event.time = trimToNull(update.getNewValue("time"));
				event.sortableTime = parseInt(update.getNewValue("sortabletime"));
				event.type = trimToNull(update.getNewValue("type"));
				event.player1 = trimToNull(update.getNewValue("player1"));
				event.player1Id = trimToNull(update.getNewValue("player1ID"));
				event.player2 = trimToNull(update.getNewValue("player2"));
				event.player2Id = trimToNull(update.getNewValue("player2ID"));
				event.side = trimToNull(update.getNewValue("side"));
				// id/type NOT NULL
				if (event.id == 0 || event.type == null)
					return;
				eventsByKey.put(key, event);
				if (!snapshotPending) {
					// publish only if there has been a change and not currently receiving snapshot
					publish();
				}
			}
		}
	}

	/**
	 * Handles the single MERGE row of one match; it has no snapshot bookkeeping, and each update
	 * is published at once.
	 */
	private class MatchHandler implements HandyTableListener {
		private MatchState	state;

		private MatchHandler(MatchState state) {
			this.state = state;
			// This clears the match on the shared state, so any Match already loaded into state is
			// discarded. Callers must build this handler before they load the cache.
			clearMatch();
		}

		private void clearMatch() {
			state.match = null;
		}

		private void publishMatch(final Match match) {
			synchronized (lock) {
				if (!match.equals(state.match)) {
					state.match = match;
					LightstreamerCache.saveEntry(LightstreamerService.this, "match-" + state.matchId, state.match);
					for (final MatchListener listener : state.listeners) {
						LightstreamerService.this.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									listener.onMatch(match);
								} catch (Throwable t) {
									Log.e("JC.LSService", "unhandled listener exception", t);
								}
							}
						});
					}
				}
			}
		}

		@Override
		public void onRawUpdatesLost(int arg0, String arg1, int arg2) {
			AppLog.log("JC.LSService", "MatchHandler.onRawUpdatesLost " + arg2);
		}

		@Override
		public void onSnapshotEnd(int arg0, String arg1) {
			AppLog.log("JC.LSService", "MatchHandler.onSnapshotEnd");
		}

		@Override
		public void onUnsubscr(int arg0, String arg1) {
			AppLog.log("JC.LSService", "MatchHandler.onUnsubscr");
		}

		@Override
		public void onUnsubscrAll() {
			AppLog.log("JC.LSService", "MatchHandler.onUnsubscrAll");
			clearMatch();
			// the session is gone: the next one subscribes the match, and its stats, again
			state.subscribed = false;
			state.statsActive = false;
		}

		@Override
		public void onUpdate(int arg0, String arg1, UpdateInfo update) {
			AppLog.log("JC.LSService", "MatchHandler.onUpdate");

			if (!LightstreamerService.this.active)
				return;
			// The whole Match is rebuilt from each update; publishMatch drops it if it equals the
			// current one.
			Match match = new Match();
			match.optaMatch = trimToNull(update.getNewValue("optaMatch"));
			match.live = parseBoolean(update.getNewValue("live"));
			match.status = trimToNull(update.getNewValue("status"));
			match.localizedStatus = trimToNull(update.getNewValue("localizedStatus"));
			match.showStats = parseBoolean(update.getNewValue("showStats"));
			match.competition = trimToNull(update.getNewValue("competition"));
			match.matchday = formatMatchDay(LightstreamerService.this, trimToNull(update.getNewValue("matchday")));
			match.stadium = trimToNull(update.getNewValue("stadium"));
			match.timestamp = parseDate(trimToNull(update.getNewValue("timestampUTC")));
			match.homeName = trimToNull(update.getNewValue("homeName"));
			match.homeLogoURL = trimToNull(update.getNewValue("homeLogoURL"));
			match.awayName = trimToNull(update.getNewValue("awayName"));
			match.awayLogoURL = trimToNull(update.getNewValue("awayLogoURL"));
			match.homeLightLogoURL = trimToNull(update.getNewValue("homeLightLogoURL"));
			match.awayLightLogoURL = trimToNull(update.getNewValue("awayLightLogoURL"));
			try {
				// A missing or bad score becomes 0 rather than dropping the update, unlike
				// fixtures.
				match.homeScore = parseInt(update.getNewValue("homeScore"));
			} catch (NumberFormatException e) {
				match.homeScore = 0;
			}
			try {
				match.awayScore = parseInt(update.getNewValue("awayScore"));
			} catch (NumberFormatException e) {
				match.awayScore = 0;
			}
			match.homeManagerLastName = trimToNull(update.getNewValue("homeManagerLastName"));
			match.awayManagerLastName = trimToNull(update.getNewValue("awayManagerLastName"));
			match.homeScorers = trimToNull(update.getNewValue("homeScorers"));
			match.awayScorers = trimToNull(update.getNewValue("awayScorers"));
			publishMatch(match);
			// now start/stop subscriptions to home/away players based on "showStats" value
			if (match.showStats) {
				// start subscriptions if they aren't active yet
				if (!state.statsActive) {
					state.statsActive = true;
					subscribeHomePlayers(language, state);
					subscribeAwayPlayers(language, state);
					subscribeMatchComments(language, state);
					subscribeMatchEvents(language, state);
				}
			} else {
				// stats not available for this match, stop subscriptions already active if any
				if (state.statsActive) {
					state.statsActive = false;
					unsubscribeHomePlayers(state);
					unsubscribeAwayPlayers(state);
					unsubscribeMatchComments(state);
					unsubscribeMatchEvents(state);
				}
			}
		}

	}

	private class ConnectionEventHandler implements ConnectionListener {
		@Override
		public void onSessionStarted(boolean isPolling) {
			AppLog.log("JC.LSService", "onSessionStarted " + isPolling);
		}

		@Override
		public void onNewBytes(long arg0) {
		}

		@Override
		public void onFailure(PushConnException arg0) {
			AppLog.log("JC.LSService", "onFailure", arg0);
		}

		@Override
		public void onFailure(PushServerException arg0) {
			AppLog.log("JC.LSService", "onFailure", arg0);
		}

		@Override
		public void onEnd(int arg0) {
			AppLog.log("JC.LSService", "onEnd " + arg0 );
		}

		@Override
		public void onDataError(PushServerException arg0) {
			AppLog.log("JC.LSService", "onDataError", arg0);
		}

		@Override
		public void onConnectionEstablished() {
			AppLog.log("JC.LSService", "onConnectionEstablished");
		}

		@Override
		public void onClose() {
			AppLog.log("JC.LSService", "onClose");

			// reconnect right away while the session is active
			if (active)
				connect();
		}

		@Override
		public void onActivityWarning(boolean arg0) {
			AppLog.log("JC.LSService", "onActivityWarning " + arg0);
		}

	}

	/**
	 * Per-match state: handlers, subscription keys (null when not subscribed), listeners and the
	 * cached values published to new listeners.
	 */
	private static class MatchState {
		private String		matchId;
		private MatchHandler	matchHandler;
		private HomePlayersHandler	homePlayersHandler;
		private AwayPlayersHandler	awayPlayersHandler;
		private MatchCommentsHandler	commentsHandler;
		private MatchEventsHandler	eventsHandler;
		private SubscribedTableKey	matchSubscription;
		private SubscribedTableKey	homePlayersSubscription;
		private SubscribedTableKey	awayPlayersSubscription;
		private SubscribedTableKey	commentsSubscription;
		private SubscribedTableKey	eventsSubscription;
		private boolean		statsActive; // true if home/away subscriptions are subscribed/active
		private boolean		subscribed;
		private List<MatchListener>	listeners = new ArrayList<MatchListener>();

		// cache
		private Match		match;
		private MatchPlayer []	homePlayers;
		private MatchPlayer []	awayPlayers;
		private MatchComment []	comments;
		private MatchEvent []	events;
	}

	/**
	 * Per-competition state: handler, listeners and the cached entries published to new listeners.
	 */
	private static class StandingsState {
		private String competitionId;
		private StandingsHandler handler;
		private boolean subscribed;
		private List<StandingsListener>	listeners = new ArrayList<StandingsListener>();
		// cache
		private StandingsEntry [] entries;
	}
}
