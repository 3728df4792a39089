/*
 * Chooses fallback ad networks in turn for an offer wall and passes activity lifecycle events on
 * to the networks it holds. All state is static, so every instance shares one fallback index and
 * one set of fifteen network fields, each of which starts null. showNextFallback moves the shared
 * index forward, scans from there up to maxFallbackIndex, and gives any chosen network the view it
 * finds in the given container. resetFallbackIndex starts the scan over. The onActivity methods
 * must be called from the host activity's matching lifecycle callbacks for created networks to
 * receive those events.
 */
package com.Torvevio.Tamer.Hossni;

import android.app.Activity;
import android.view.View;

public final class AdFallbackManager
		implements FallbackHandler
{
	private static final boolean testMode = false;

	private static final boolean debugMode = false;

	/**
	 * With debugMode false this is the max of 0 and 9, which is 9. With debugMode true it is still
	 * 9, since 1 is smaller. It is the last index the scan in showNextFallback visits.
	 */
	private static final int maxFallbackIndex = Math.max(debugMode ? 1 : 0, 9);

	/**
	 * Every instance shares this because it is static. Only showNextFallback moves it forward, and
	 * only resetFallbackIndex sets it back to 0.
	 */
	private static int currentFallbackIndex = 0;

	private static boolean loadingFlag = false;

	/**
	 * Network fields start null. Once a field is set it keeps its instance, and the lifecycle
	 * methods below reach it from then on.
	 */
	private static AlphaAdNetwork fallbackNetwork1 = null;
	private static EtaAdNetwork fallbackNetwork10 = null;
	private static NoopNetworkE fallbackNetwork11 = null;
	private static ThetaAdNetwork fallbackNetwork12 = null;
	private static NoopNetworkC fallbackNetwork13 = null;
	private static NoopNetworkB fallbackNetwork14 = null;
	private static IotaAdNetwork fallbackNetwork15 = null;
	private static NoopNetworkA fallbackNetwork5 = null;
	private static EpsilonAdNetwork fallbackNetwork6 = null;
	private static LeadboltNetwork fallbackNetwork7 = null;
	private static ZetaAdNetwork fallbackNetwork8 = null;
	private static NoopNetworkD fallbackNetwork9 = null;

	private static BetaAdNetwork fallbackNetwork2 = null;
	private static GammaAdNetwork fallbackNetwork3 = null;
	private static DeltaAdNetwork fallbackNetwork4 = null;

	@Override
	public final void resetFallbackIndex() {
		currentFallbackIndex = 0;
	}

	@Override
	public final void showNextFallback(Activity offerWallParentHandle, View offerWallContainer) {
		// Returning before the increment leaves the shared index unchanged when there is no
		// container to search.
		if (offerWallContainer == null) {
			return;
		}

		AdNetwork fallbackNetwork = null;
		// The pre-increment moves the shared index on every call that gets this far. From 0, the
		// first call scans 1 to 9 and the next scans 2 to 9. Once the index passes 9, the loop
		// body no longer runs until resetFallbackIndex is called.
		for (int i = ++currentFallbackIndex; i <= maxFallbackIndex; ++i) {
			if (debugMode && i == -1) {
				if (fallbackNetwork7 == null) {
					fallbackNetwork7 = new LeadboltNetwork();
				}
				fallbackNetwork = fallbackNetwork7;
				break;
			}
		}

		// Before it is shown, the chosen network gets this handler as its listener and is marked
		// as a fallback, so it holds a reference back to this handler.
		if (fallbackNetwork != null) {
			fallbackNetwork.listener = this;

			fallbackNetwork.isFallback = true;

		}
		if (fallbackNetwork != null) {
			// The ad view is looked up by the network's own container id inside the offer wall
			// container. If that view is missing, nothing is shown, though the index has already
			// advanced.
			View adView = offerWallContainer.findViewById(fallbackNetwork.getContainerViewId());
			if (adView != null) {
				fallbackNetwork.showAd(offerWallParentHandle, adView);
			}
		}
	}

	/**
	 * Passes onCreate to each network created so far, in field-number order from 1 to 15. Null
	 * fields are skipped, so the call does nothing before any network exists.
	 */
	static void onActivityCreate(Activity context) {
		if (fallbackNetwork1 != null) {
			fallbackNetwork1.onActivityCreate(context);
		}
		if (fallbackNetwork2 != null) {
			fallbackNetwork2.onActivityCreate(context);
		}
		if (fallbackNetwork3 != null) {
			fallbackNetwork3.onActivityCreate(context);
		}
		if (fallbackNetwork4 != null) {
			fallbackNetwork4.onActivityCreate(context);
		}
		if (fallbackNetwork5 != null) {
			fallbackNetwork5.onActivityCreate(context);
		}
		if (fallbackNetwork6 != null) {
			fallbackNetwork6.onActivityCreate(context);
		}
		if (fallbackNetwork7 != null) {
			fallbackNetwork7.onActivityCreate(context);
		}
		if (fallbackNetwork8 != null) {
			fallbackNetwork8.onActivityCreate(context);
		}
		if (fallbackNetwork9 != null) {
			fallbackNetwork9.onActivityCreate(context);
		}
		if (fallbackNetwork10 != null) {
			fallbackNetwork10.onActivityCreate(context);
		}
		if (fallbackNetwork11 != null) {
			fallbackNetwork11.onActivityCreate(context);
		}
		if (fallbackNetwork12 != null) {
			fallbackNetwork12.onActivityCreate(context);
		}
		if (fallbackNetwork13 != null) {
			fallbackNetwork13.onActivityCreate(context);
		}
		if (fallbackNetwork14 != null) {
			fallbackNetwork14.onActivityCreate(context);
		}
		if (fallbackNetwork15 != null) {
			fallbackNetwork15.onActivityCreate(context);
		}
	}

	/**
	 * Passes the start event on in the same way and the same order as onActivityCreate.
	 */
	static void onActivityStart(Activity context) {
		if (fallbackNetwork1 != null) {
			fallbackNetwork1.onActivityStart(context);
		}
		if (fallbackNetwork2 != null) {
			fallbackNetwork2.onActivityStart(context);
		}
		if (fallbackNetwork3 != null) {
			fallbackNetwork3.onActivityStart(context);
		}
		if (fallbackNetwork4 != null) {
			fallbackNetwork4.onActivityStart(context);
		}
		if (fallbackNetwork5 != null) {
			fallbackNetwork5.onActivityStart(context);
		}
		if (fallbackNetwork6 != null) {
			fallbackNetwork6.onActivityStart(context);
		}
		if (fallbackNetwork7 != null) {
			fallbackNetwork7.onActivityStart(context);
		}
		if (fallbackNetwork8 != null) {
			fallbackNetwork8.onActivityStart(context);
		}
		if (fallbackNetwork9 != null) {
			fallbackNetwork9.onActivityStart(context);
		}
		if (fallbackNetwork10 != null) {
			fallbackNetwork10.onActivityStart(context);
		}
		if (fallbackNetwork11 != null) {
			fallbackNetwork11.onActivityStart(context);
		}
		if (fallbackNetwork12 != null) {
			fallbackNetwork12.onActivityStart(context);
		}
		if (fallbackNetwork13 != null) {
			fallbackNetwork13.onActivityStart(context);
		}
		if (fallbackNetwork14 != null) {
			fallbackNetwork14.onActivityStart(context);
		}
		if (fallbackNetwork15 != null) {
			fallbackNetwork15.onActivityStart(context);
		}
	}

	/**
	 * Passes the resume event on in the same order. A network created after the activity resumed
	 * does not receive that earlier event.
	 */
	static void onActivityResume(Activity context) {
		if (fallbackNetwork1 != null) {
			fallbackNetwork1.onActivityResume(context);
		}
		if (fallbackNetwork2 != null) {
			fallbackNetwork2.onActivityResume(context);
		}
		if (fallbackNetwork3 != null) {
			fallbackNetwork3.onActivityResume(context);
		}
		if (fallbackNetwork4 != null) {
			fallbackNetwork4.onActivityResume(context);
		}
		
		if (fallbackNetwork5 != null) {
			fallbackNetwork5.onActivityResume(context);
		}
		if (fallbackNetwork6 != null) {
			fallbackNetwork6.onActivityResume(context);
		}
		if (fallbackNetwork7 != null) {
			fallbackNetwork7.onActivityResume(context);
		}
		if (fallbackNetwork8 != null) {
			fallbackNetwork8.onActivityResume(context);
		}
		if (fallbackNetwork9 != null) {
			fallbackNetwork9.onActivityResume(context);
		}
		if (fallbackNetwork10 != null) {
			fallbackNetwork10.onActivityResume(context);
		}
		if (fallbackNetwork11 != null) {
			fallbackNetwork11.onActivityResume(context);
		}
		if (fallbackNetwork12 != null) {
			fallbackNetwork12.onActivityResume(context);
		}
		if (fallbackNetwork13 != null) {
			fallbackNetwork13.onActivityResume(context);
		}
		if (fallbackNetwork14 != null) {
			fallbackNetwork14.onActivityResume(context);
		}
		if (fallbackNetwork15 != null) {
			fallbackNetwork15.onActivityResume(context);
		}
	}

	static void clearNetworks() {
	}

	static void verifyNetworks() {
		if (fallbackNetwork1 != null) {
			AlphaAdNetwork network = fallbackNetwork1;
		}
		if (fallbackNetwork2 != null) {
			BetaAdNetwork network = fallbackNetwork2;
		}
		if (fallbackNetwork3 != null) {
			GammaAdNetwork network = fallbackNetwork3;
		}
		if (fallbackNetwork4 != null) {
			DeltaAdNetwork network = fallbackNetwork4;
		}
		if (fallbackNetwork5 != null) {
			NoopNetworkA network = fallbackNetwork5;
		}
		if (fallbackNetwork6 != null) {
			EpsilonAdNetwork network = fallbackNetwork6;
		}
		if (fallbackNetwork7 != null) {
			LeadboltNetwork network = fallbackNetwork7;
		}
		if (fallbackNetwork8 != null) {
			ZetaAdNetwork network = fallbackNetwork8;
		}
		if (fallbackNetwork9 != null) {
			NoopNetworkD network = fallbackNetwork9;
		}
		if (fallbackNetwork10 != null) {
			EtaAdNetwork network = fallbackNetwork10;
		}
		if (fallbackNetwork11 != null) {
			NoopNetworkE network = fallbackNetwork11;
		}
		if (fallbackNetwork12 != null) {
			ThetaAdNetwork network = fallbackNetwork12;
		}
		if (fallbackNetwork13 != null) {
			NoopNetworkC network = fallbackNetwork13;
		}
		if (fallbackNetwork14 != null) {
			NoopNetworkB network = fallbackNetwork14;
		}
		if (fallbackNetwork15 != null) {
			IotaAdNetwork network = fallbackNetwork15;
		}
	}

	static void verifyNetworksAgain() {
		if (fallbackNetwork1 != null) {
			AlphaAdNetwork network = fallbackNetwork1;
		}
		if (fallbackNetwork2 != null) {
			BetaAdNetwork network = fallbackNetwork2;
		}
		if (fallbackNetwork3 != null) {
			GammaAdNetwork network = fallbackNetwork3;
		}
		if (fallbackNetwork4 != null) {
			DeltaAdNetwork network = fallbackNetwork4;
		}
		if (fallbackNetwork5 != null) {
			NoopNetworkA network = fallbackNetwork5;
		}
		if (fallbackNetwork6 != null) {
			EpsilonAdNetwork network = fallbackNetwork6;
		}
		if (fallbackNetwork7 != null) {
			LeadboltNetwork network = fallbackNetwork7;
		}
		if (fallbackNetwork8 != null) {
			ZetaAdNetwork network = fallbackNetwork8;
		}
		if (fallbackNetwork9 != null) {
			NoopNetworkD network = fallbackNetwork9;
		}
		if (fallbackNetwork10 != null) {
			EtaAdNetwork network = fallbackNetwork10;
		}
		if (fallbackNetwork11 != null) {
			NoopNetworkE network = fallbackNetwork11;
		}
		if (fallbackNetwork12 != null) {
			ThetaAdNetwork network = fallbackNetwork12;
		}
		if (fallbackNetwork13 != null) {
			NoopNetworkC network = fallbackNetwork13;
		}
		if (fallbackNetwork14 != null) {
			NoopNetworkB network = fallbackNetwork14;
		}
		if (fallbackNetwork15 != null) {
			IotaAdNetwork network = fallbackNetwork15;
		}
	}

}
