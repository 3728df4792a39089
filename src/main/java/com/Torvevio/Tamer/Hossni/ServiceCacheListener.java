package com.Torvevio.Tamer.Hossni;

/**
 * Reports the cache's item changes as the service's status broadcasts.
 */
final class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		// Each item change becomes one broadcast, passed on with the same uri and state.
		service.broadcastStatus(uri, status);
	}
}
