/*
 * Connects the IMA SDK to this SDK's own VideoPlayer by acting as the VideoAdPlayer that IMA
 * drives. loadVideo builds an ads request from the ad's VAST URL or inline VAST tag. When the
 * manager arrives, onAdsManagerLoaded wires listeners and initialises it, and its LOADED event
 * starts it. IMA then calls loadAd, playAd, pauseAd and stopAd, which feed the media URL into the
 * player or delegate to play and pause. The listener registered in init turns the player's own
 * state, progress and error events back into IMA callbacks, using the shared currentAdMediaInfo,
 * firstPlay and callbacks fields. Every load or ad error marks the ad data invalid.
 */
package net.sydalor.sdk.video

import b.ExoPlayerImpl
import b.MediaItem
import b.MediaPlayer2
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.FriendlyObstructionPurpose
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.nativo.core.CoreCompositeError
import com.nativo.core.CoreErrorReporting
import com.nativo.core.Log
import net.sydalor.sdk.NtvAdData
import net.sydalor.sdk.injectable.NtvVideoAdInjectable

class VastVideoPlayer(
    adData: NtvAdData, injectable: NtvVideoAdInjectable
) : VideoPlayer(adData, injectable), VideoAdPlayer {
    /**
     * Assigned in init, so it is set once construction finishes; released in release.
     */
    private lateinit var adsLoader: AdsLoader
    /**
     * Null until onAdsManagerLoaded runs and again after release; every use goes through ?. so
     * events arriving outside that window do nothing.
     */
    private var adsManager: AdsManager? = null
    /**
     * Callbacks IMA has registered; every forwarded event goes to each one in insertion order, and
     * a callback added twice receives every event twice.
     */
    private val callbacks = mutableListOf<VideoAdPlayerCallback>()
    private lateinit var adDisplayContainer: AdDisplayContainer
    /**
     * Media IMA last asked to load; error, progress and state events are forwarded only while this
     * is non-null, while onLoaded is forwarded even when it is null.
     */
    private var currentAdMediaInfo: AdMediaInfo? = null
    // The first Play state is reported as onPlay, later ones as onResume
    private var firstPlay = true
    /**
     * Kept as fields so the same listener instances can be added to both the loader and the
     * manager; this one uses the adData constructor argument rather than adDataRef.
     */
    private val adErrorListener = AdErrorListener { onAdError(adData, it) }
    private val adEventListener = AdEventListener { onAdEvent(it) }

    init {
        val sdkFactory: ImaSdkFactory = ImaSdkFactory.getInstance()
        val imaSdkSettings = sdkFactory.createImaSdkSettings()

        // Passing this as the VideoAdPlayer is what makes IMA drive playback through the overrides
        // below; the loader is then built on the same container.
        adDisplayContainer =
            ImaSdkFactory.createAdDisplayContainer(videoInjectable.videoContainer, this)
        adsLoader = sdkFactory.createAdsLoader(
            injectable.view.context, imaSdkSettings, adDisplayContainer
        )

        // Registered as VIDEO_CONTROLS so IMA treats these overlays on the video as player
        // controls rather than as content hiding the ad.
        val playButtonObs = sdkFactory.createFriendlyObstruction(
            injectable.playButton, FriendlyObstructionPurpose.VIDEO_CONTROLS, "play button"
        )

        val restartButtonObs = sdkFactory.createFriendlyObstruction(
            injectable.restartButton, FriendlyObstructionPurpose.VIDEO_CONTROLS, "restart button"
        )

        val mutedIndicatorObs = sdkFactory.createFriendlyObstruction(
            mutedImageView, FriendlyObstructionPurpose.VIDEO_CONTROLS, "mute indicator"
        )

        adDisplayContainer.registerFriendlyObstruction(playButtonObs)
        adDisplayContainer.registerFriendlyObstruction(restartButtonObs)
        adDisplayContainer.registerFriendlyObstruction(mutedIndicatorObs)

        // The progress bar is optional and is registered only when the injectable provides one.
        injectable.progressBar?.let {
            val progressBarObs = sdkFactory.createFriendlyObstruction(
                it, FriendlyObstructionPurpose.VIDEO_CONTROLS, "progress bar"
            )
            adDisplayContainer.registerFriendlyObstruction(progressBarObs)
        }

        // Translates the base player's events into IMA callback calls for the current media.
        addEventListener(object : VideoEventListener {
            override fun onVideoError(error: VideoPlaybackError, player: VideoPlayer) {
                currentAdMediaInfo?.let {
                    callbacks.forEach { videoAdPlayerCallback ->
                        videoAdPlayerCallback.onError(it)
                    }
                }
            }

            override fun onVideoFullscreen(player: VideoPlayer) {
                // A fullscreen request from the player is reported to IMA as a click on the ad.
                adsManager?.clicked()
            }

            override fun onVideoLoaded(player: VideoPlayer) {
                callbacks.forEach {
                    it.onLoaded(currentAdMediaInfo)
                }
            }

            // Position and the player's duration pass straight through, e.g. 5000 and 30000 become
            // VideoProgressUpdate(5000, 30000).
            override fun onVideoProgress(position: Long, player: VideoPlayer) {
                currentAdMediaInfo?.let {
                    callbacks.forEach { videoAdPlayerCallback ->
                        videoAdPlayerCallback.onAdProgress(
                            it, VideoProgressUpdate(position, player.getDuration())
                        )
                    }
                }
            }

            override fun onVideoStateChange(state: VideoState, player: VideoPlayer) {
                currentAdMediaInfo?.let {
                    when (state) {
                        VideoState.Play -> {
                            if (firstPlay) {
                                callbacks.forEach { videoAdPlayerCallback ->
                                    videoAdPlayerCallback.onPlay(it)
                                }
                                firstPlay = false
                            } else {
                                callbacks.forEach { videoAdPlayerCallback ->
                                    videoAdPlayerCallback.onResume(it)
                                }
                            }
                        }
                        VideoState.Pause -> {
                            callbacks.forEach { videoAdPlayerCallback ->
                                videoAdPlayerCallback.onPause(it)
                            }
                        }
                        // Each callback receives onEnded and then onContentComplete before the
                        // next callback is called.
                        VideoState.Finished -> {
                            callbacks.forEach { videoAdPlayerCallback ->
                                videoAdPlayerCallback.onEnded(it)
                                videoAdPlayerCallback.onContentComplete()
                            }
                        }
                        VideoState.Buffering -> {
                            callbacks.forEach { videoAdPlayerCallback ->
                                videoAdPlayerCallback.onBuffering(it)
                            }
                        }
                        else -> {}
                    }
                }
            }

            // Leaving fullscreen and learn-more are not forwarded to IMA.
            override fun onVideoExitFullscreen(player: VideoPlayer) {
            }

            override fun onVideoLearnMore(player: VideoPlayer) {
            }
        })

        // Catches failures of the ads request itself; the manager gets the same listener once
        // loaded.
        adsLoader.addAdErrorListener(adErrorListener)

        // Runs onAdsManagerLoaded when the request succeeds.
        adsLoader.addAdsLoadedListener(::onAdsManagerLoaded)
    }

    override fun addCallback(callback: VideoAdPlayerCallback?) {
        // Null callbacks are ignored rather than stored.
        callback ?: return
        callbacks.add(callback)
    }

    override fun getAdProgress(): VideoProgressUpdate {
        // Before the player leaves Invalid or Init, IMA is told time is not ready; in any later
        // state it gets the player's current position and duration.
        return when (videoState) {
            VideoState.Invalid, VideoState.Init -> {
                VideoProgressUpdate.VIDEO_TIME_NOT_READY
            }
            else -> {
                VideoProgressUpdate(
                    (exoPlayer as ExoPlayerImpl).currentPosition(),
                    (exoPlayer as ExoPlayerImpl).getDuration()
                )
            }
        }
    }

    /**
     * updateVolume runs before volume is read. The value is scaled by 100 and truncated, so 0.5
     * gives 50 and 0.999 gives 99.
     */
    override fun getVolume(): Int {
        (exoPlayer as ExoPlayerImpl).updateVolume()
        return ((exoPlayer) as ExoPlayerImpl).volume.times(100).toInt()
    }

    override fun loadAd(adMediaInfo: AdMediaInfo?, adPodInfo: AdPodInfo?) {
        // Stored and reset even when the URL is null, in which case nothing is loaded.
        currentAdMediaInfo = adMediaInfo
        // Each loaded ad reports its first Play state as onPlay.
        firstPlay = true
        adMediaInfo?.url?.let { url ->
            try {
                // The media item must be set before prepare so the player prepares this ad's file.
                val mediaItem = MediaItem.fromUri(url)
                (exoPlayer as MediaPlayer2).setMediaItem(mediaItem)
                (exoPlayer as ExoPlayerImpl).prepare()
            } catch (e: Exception) {
                // On failure the error is logged, reported with the ad id and URL, and the ad data
                // is marked invalid.
                Log.e("Failed to load Vast video", e)
                CoreErrorReporting.reportCompositeError(
                    CoreCompositeError(
                        e, "Failed to load Vast video. AdId: ${(adDataRef.get()?.adID)}",
                        url
                    )
                )
                adDataRef.get()?.setInvalid()
            }
        }
    }

    override fun loadVideo() {
        try {
            val vastUrl = adDataRef.get()?.vastUrl
            val vastTag = adDataRef.get()?.vastTag
            val asdRequest = ImaSdkFactory.getInstance().createAdsRequest()
            // A non-empty URL wins over the tag, so with both set only adTagUrl is used; with
            // neither, the exception below is caught and the ad is marked invalid.
            when {
                !vastUrl.isNullOrEmpty() -> {
                    asdRequest.adTagUrl = vastUrl
                }
                !vastTag.isNullOrEmpty() -> {
                    asdRequest.adsResponse = vastTag
                }
                else -> {
                    throw Exception("No VAST URL or VAST Tag found")
                }
            }
            // Scroll-to-play ads tell IMA up front that they will start on their own and without
            // sound.
            if (adDataRef.get()?.adType == NtvAdData.AdType.VIDEO_SCROLL_TO_PLAY) {
                asdRequest.setAdWillAutoPlay(true)
                asdRequest.setAdWillPlayMuted(true)
            }
            // Asynchronous: the outcome arrives later through onAdsManagerLoaded or
            // adErrorListener.
            adsLoader.requestAds(asdRequest)
        } catch (e: Exception) {
            Log.e("Failed to load Vast video", e)
            // The report carries both the URL and the tag, written as a list string, since either
            // may have been used.
            CoreErrorReporting.reportCompositeError(
                CoreCompositeError(
                    e, "Failed to load Vast video. AdId: ${adDataRef.get()?.adID}",
                    listOf(adDataRef.get()?.vastUrl, adDataRef.get()?.vastTag).toString()
                )
            )
            adDataRef.get()?.setInvalid()
        }
    }

    /**
     * Pausing and stopping both only pause the player; the media info argument is not used.
     */
    override fun pauseAd(adMediaInfo: AdMediaInfo?) {
        pause()
    }

    override fun playAd(adMediaInfo: AdMediaInfo?) {
        play()
    }

    override fun release() {
        try {
            // Destroyed and cleared first so that later events find no manager and do nothing.
            adsManager?.destroy()
            adsManager = null
            // The loader is released after the manager has been torn down.
            adsLoader.release()
        } catch (e: Exception) {
            Log.e("Failed to release Vast video", e)
            CoreErrorReporting.reportCompositeError(
                CoreCompositeError(
                    e, "Failed to release Vast video. AdId: ${adDataRef.get()?.adID}"
                )
            )
        }
    }

    override fun removeCallback(callback: VideoAdPlayerCallback?) {
        callback ?: return
        // Null is ignored; removing a callback that was never added has no effect.
        callbacks.remove(callback)
    }

    override fun stopAd(adMediaInfo: AdMediaInfo?) {
        pause()
    }

    /**
     * Destroys any manager, then marks the data invalid. The manager reference itself is left set.
     */
    private fun onAdError(adData: NtvAdData, adErrorEvent: AdErrorEvent) {
        Log.e("Vast Ad Error: ${adErrorEvent.error.message}")
        adsManager?.destroy()
        adData.setInvalid()
    }

    /**
     * Listeners are attached before init so events raised during initialisation reach onAdEvent
     * and onAdError.
     */
    private fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent) {
        adsManager = adsManagerLoadedEvent.adsManager
        adsManager?.addAdErrorListener(adErrorListener)
        adsManager?.addAdEventListener(adEventListener)
        val settings = ImaSdkFactory.getInstance().createAdsRenderingSettings()
        // IMA's own ad UI is turned off, leaving the injected controls registered in init as the
        // only controls.
        settings.isDisableUi = true
        adsManager?.init(settings)
    }

    private fun onAdEvent(adEvent: AdEvent) {
        when (adEvent.type) {
            AdEventType.LOADED -> {
                Log.d("Vast Ad Loading")
                // Starting the manager is what leads IMA to call loadAd and then playAd on this
                // player.
                adsManager?.start()
            }
            AdEventType.TAPPED -> {
                // A tap opens fullscreen only while the ad data can still be obtained from
                // adDataRef.
                adDataRef.get()?.let {
                    VideoPlayer.enterFullScreen(it)
                }
            }
            else -> {}
        }
    }
}
