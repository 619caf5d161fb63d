/*
 * Tracks which hexagonal game tile the runner is in and how far they have run inside it. Tile
 * shapes are parsed once from a bundled JSON asset into _tegels, on the calling thread or a
 * background thread. Per-tile standings from the server are kept as HexagonState entries in the
 * run data, keyed by tile id. handleNewDataPoint drives everything per GPS point: it checks the
 * current tile, searches for another with a backing-off retry, fetches standings for unknown tiles
 * and adds distance to the matching state. The _isLoadingHexData flag stops a new load or fetch
 * from starting while one is in progress.
 */
package nl.jalnedex.core.activity;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.api.models.HexagonTile;
import nl.jalnedex.core.api.service.HardloopSpelServiceApi;
import nl.jalnedex.core.gis.Coordinate;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.GsonHelper;
import nl.sybelix.common.api.models.HardloopspelTegelModel;

public class HardloopspelManager {
	public static final int BADGE_KONING = 1, BADGE_KONINGIN = 2, BADGE_PLUSKONING = 3;

	private static final String TAG = "HardloopspelManager";

	private BaseApplication _app;
	/**
	 * Null until ensureHardloopspelDataLoaded runs, and an empty list when the asset cannot be
	 * read, which keeps isEnabled false.
	 */
	private List<HexagonTile> _tegels;
	private boolean _isLoadingHexData = false;

	public HardloopspelManager(BaseApplication app) {
		_app = app;
	}

	/**
	 * Tile data is loaded first because findHexById walks _tegels. A second response for a tile
	 * that already has state is ignored.
	 */
	public void loadTegelstand(HardloopspelTegelModel standen) {
		ensureHardloopspelDataLoaded();
		if (standen.Tegel != null) {
			int id = standen.Tegel.Id;
			Log.i(TAG, "Loaded hardloopstanden voor hexagon " + id);
			if (!_app.getRunData().hardloopspelTegelState.containsKey(id)) {
				_app.getRunData().hardloopspelTegelState.put(id, new HexagonState(_app, findHexById(id), standen));
			}
		}
	}

	/**
	 * Linear search by id. It needs _tegels loaded, and returns null for an id not in the asset.
	 */
	public HexagonTile findHexById(int tegelId) {
		for (HexagonTile hex : _tegels) {
			if (hex.id == tegelId)
				return hex;
		}
		return null;
	}

	public HexagonTile findHexByCoord(Coordinate coord) {
		// Search alle hexagons die we kennen, daarna search everything
		for (HexagonState state : _app.getRunData().hardloopspelTegelState.values()) {
			if (HexagonMap.CoordInHex(coord, state.getHexagon())) {
				return state.getHexagon();
			}
		}
		for (HexagonTile tile : _tegels) {
			if (HexagonMap.CoordInHex(coord, tile)) {
				return tile;
			}
		}
		return null;
	}

	public boolean hasStateForHex(int hexId) {
		return _app.getRunData().hardloopspelTegelState.containsKey(hexId);
	}

	public HexagonState getCurrentHexagonState() {
		if (_app.getRunData().currentHardloopspelTegelId == null)
			return null;
		return getHexagonState(_app.getRunData().currentHardloopspelTegelId);
	}

	public HexagonState getHexagonState(int id) {
		return hasStateForHex(id) ? _app.getRunData().hardloopspelTegelState.get(id) : null;
	}

	/**
	 * _lastTry null means the next miss searches at once. _retryTimeout is the minimum gap in
	 * seconds before the following search.
	 */
	private Date _lastTry = null;
	private int _retryTimeout = 1;

	public void handleNewDataPoint(DataPoint dp, double deltaDistance) {
		RunData rd = _app.getRunData();
		if (!isEnabled()) {
			if (_app.getSettings().getIsEnabledAudioCoachHardloopspel() && !_isLoadingHexData) {
				startLoadingHexagonsInBackground();	
			}
			return;
		}

		Coordinate pnt = new Coordinate(dp.latitude, dp.longitude);
		HexagonState state = getCurrentHexagonState();
		boolean hasMatch = state == null ? false : HexagonMap.CoordInHex(pnt, state.getHexagon());
		if (!hasMatch) {
			// Trace: the first miss sets the timeout to 1 and searches. Later misses return until
			// at least 1 whole second has passed (toSeconds truncates), then search and double the
			// timeout, so gaps run 1, 2, 4, 8, 16, 32, 60, 60 seconds.
			if (_lastTry == null) {
				_lastTry = new Date();
				_retryTimeout = 1;
			} else {
				// Back off between searches, doubling up to at most 60 seconds
				if (TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - _lastTry.getTime()) < _retryTimeout) {
					return;
				}
				_lastTry = new Date();
				_retryTimeout = Math.min(60, _retryTimeout * 2);
			}

			Log.i(TAG, "Out of hex, searching for new hexagon...");
			HexagonTile hex = findHexByCoord(pnt);
			if (hex == null) {
				Log.i(TAG, "Out of hexagon map, ignoring.");
				return;
			} else {
				// A tile with known state is resumed straight away and the backoff resets. The
				// goal and the announcement only happen when coming from a different tile.
				if (hasStateForHex(hex.id)) {
					Log.i(TAG, "Reentering previous hexagon (" + hex.id + "), proceeding with state.");
					state = getHexagonState(hex.id);
					hasMatch = true;
					_lastTry = null;
					if (rd.currentHardloopspelTegelId != null && rd.currentHardloopspelTegelId != hex.id) {
						Log.i(TAG, "Changed hexagon " + rd.currentHardloopspelTegelId + " -> " + hex.id + ".");
						maybeCreateFakeDoel(hex.id, hex.name);
						_app.getAudioCoach().hardloopspelNieuweTegel();
					}
				} else if (_app.getSettings().getIsEnabledAudioCoachHardloopspel() && !_isLoadingHexData) {
					Log.i(TAG, "Unknown hexagon (" + hex.id + "), loading data from server...");
					if (rd.currentHardloopspelTegelId != null && rd.currentHardloopspelTegelId != hex.id) {
						_app.getAudioCoach().hardloopspelNieuweTegel();
					}
					// The tile id is set before the response arrives, so getCurrentHexagonState
					// finds the state once loadTegelstand stores it. On failure _lastTry is kept,
					// so the backoff continues.
					_isLoadingHexData = true;
					rd.currentHardloopspelTegelId = hex.id;
					HardloopSpelServiceApi.GetHardloopspelTegelStand(hex.id, new ApiCallback<HardloopspelTegelModel>() {
						@Override
						public void onSuccess(HardloopspelTegelModel response) {
							if (response != null) {
								loadTegelstand(response);
							}
							if (response != null && response.Tegel != null) {
								maybeCreateFakeDoel(response.Tegel.Id, response.Tegel.Naam);
							}
							_isLoadingHexData = false;
							_lastTry = null;
						}

						@Override
						public void onFailure(Throwable error) {
							_isLoadingHexData = false;
						}
					});
					return;
				}
			}
		}

		// Reached when the point is in a tile without state while loading is disabled or already
		// running.
		if (state == null) {
			Log.i(TAG, "No state yet, ignoring for now.");
			return;
		}

		// True only when the previous point was already counted in this same tile.
		boolean isBinnenDezeHex = rd.currentHardloopspelTegelId != null && rd.currentHardloopspelTegelId == state.getHexagon().id;

		// On entering a tile, the step counts only if it is under 50. For example, a re-entry step
		// of 30 is added, but one of 80 is not.
		if (hasMatch && (isBinnenDezeHex || deltaDistance < 50)) {
			state.afstandInTegel += deltaDistance;
		}

		// Clearing the id when no tile matched makes the next point search again.
		rd.currentHardloopspelTegelId = hasMatch ? state.getHexagon().id : null;
	}

	/**
	 * The registration is overwritten only when there is none or its goal is 7 or -1. A new one is
	 * created if missing, aimed at this tile, and goal listeners are notified.
	 */
	private void maybeCreateFakeDoel(int id, String naam) {
		if (!_app.getRunData().hasInschrijving()
				|| _app.getRunData().getInschrijving().getDoel() == 7
				|| _app.getRunData().getInschrijving().getDoel() == -1) {
			Inschrijving ins = _app.getRunData().hasInschrijving() ? _app.getRunData().getInschrijving() : new Inschrijving();
			ins.setDoel(7);
			ins.DoelHardloopspelTegelId = id;
			ins.DoelHardloopspelTegel = naam;
			_app.getRunData().setInschrijving(ins);

			ActivityNotificationHub.getInstance().notifyGoalChanged();
		}
	}

	/**
	 * Parses synchronously. It runs on whichever thread calls it, including the thread from
	 * startLoadingHexagonsInBackground.
	 */
	public void ensureHardloopspelDataLoaded() {
		if (_tegels == null) {
			_isLoadingHexData = true;
			Log.i(TAG, "Tegels laden...");
			Type result = new TypeToken<ArrayList<HexagonTile>>(){}.getType();
			String json = readHardloopspelJsonFromAssets();
			if (json == null) {
				_tegels = new ArrayList<HexagonTile>();
			} else {
				_tegels = new GsonHelper().createGson().fromJson(json, result);
			}
			_isLoadingHexData = false;
			Log.i(TAG, "Tegels geladen: " + _tegels.size());
		}
	}

	/**
	 * Spawns a thread only while _tegels is null. handleNewDataPoint also checks _isLoadingHexData
	 * before calling this.
	 */
	public void startLoadingHexagonsInBackground() {
		if (_tegels == null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					ensureHardloopspelDataLoaded();
				}
			};
			new Thread(r).start();
		}	
	}

	/**
	 * Lines are joined without separators, which leaves JSON parsing unaffected. An IOException
	 * yields null, which becomes an empty tile list.
	 */
	public String readHardloopspelJsonFromAssets() {
		StringBuilder buf = new StringBuilder();
		try {
			InputStream json = _app.getAssets().open("hardloopspel/hexagons.json");
			if (json == null)
				return null;

			BufferedReader in = new BufferedReader(new InputStreamReader(json));
			String str;
			while ((str = in.readLine()) != null) {
			    buf.append(str);
			}

			in.close();
		} catch (IOException e) {
			return null;
		}

		return buf.toString();
	}

	/**
	 * Needs a non-empty tile list, plus either standings already loaded or the setting turned on.
	 */
	public boolean isEnabled() {
		return _tegels != null && _tegels.size() > 0 && (_app.getRunData().hardloopspelTegelState.size() > 0 || _app.getSettings().getIsEnabledAudioCoachHardloopspel());
	}
}
