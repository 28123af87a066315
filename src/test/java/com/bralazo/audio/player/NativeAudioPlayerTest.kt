/*
 * Drives NativeAudioPlayer under Robolectric. It watches every MediaPlayer the shadow creates and
 * asks which of those are playing. Timed entries use real time, so several tests mix Thread.sleep
 * with idling the main looper. Every source reports 1000 ms of length and no preparation delay.
 */
package com.bralazo.audio.player

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.telephony.TelephonyManager
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class NativeAudioPlayerTest {
    private lateinit var activity: Activity
    /**
     * The create listener can fire from timer threads, so the list is synchronized. Reads that
     * iterate over it lock it first.
     */
    private val players: MutableList<MediaPlayer> = Collections.synchronizedList(mutableListOf())
    /**
     * The same instance serves every test here. setUp sets each option explicitly, and tearDown
     * stops, unloads and resumes it.
     */
    private val audio = NativeAudioPlayer.instance()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and makes it ready at
        // once. seekToPastTheEndGoesToTheStart depends on this length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        audio.setDataPathType("URL")
        audio.setVolume(0.5f)
        audio.setLoop(false)
        audio.setFade(0f)
        audio.setDelay(0f)
        audio.setRepeat(0)
    }

    @After
    fun tearDown() {
        audio.stop()
        audio.unload()
        audio.resume(0f)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The sources whose player is playing now. */
    private fun playing(): List<DataSource> = synchronized(players) {
        // isPlaying can throw for a player in a state where the query is not allowed. runCatching
        // counts such a player as not playing.
        players.filter { runCatching { it.isPlaying }.getOrDefault(false) }.map { shadowOf(it).dataSource }
    }

    private fun url(name: String) = DataSource.toDataSource("https://example.com/$name")

    /** Lets real timers and the main looper run until [done] holds, for three seconds at most. */
    private fun waitFor(done: () -> Boolean): Boolean {
        // At 150 rounds of 20 ms, this waits about three seconds. The sleep lets real timers fire,
        // and idleFor advances the main looper's clock by the same 20 ms.
        repeat(150) {
            if (done()) return true
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        return done()
    }

    private fun callState(state: Int) {
        // Idling after the change lets whatever the call-state change posts to the main looper run
        // before the test asserts.
        shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setCallState(state)
        idle()
    }

    @Test
    fun playsAUrlWithVolumeLoopAndFadeIn() {
        audio.setLoop(true)
        audio.setFade(0.5f)
        audio.play("https://example.com/a.ogg", 0f)
        // Loading is reported right after play, before the main looper has run. It clears once the
        // looper is idled.
        assertTrue(audio.isLoading)
        idle()
        assertEquals(listOf(url("a.ogg")), playing())
        assertFalse(audio.isLoading)
        val player = players.last()
        assertTrue(player.isLooping)
        // After idling, the left volume reads the configured 0.5 even though a fade is set.
        assertEquals(0.5f, shadowOf(player).leftVolume)
    }

    @Test
    fun playsAStreamingAsset() {
        audio.setDataPathType("StreamingAssets")
        audio.play("beep.ogg", 0f)
        idle()
        assertTrue(audio.isPlaying)
        assertEquals(1, players.size)
    }

    @Test
    fun emptyPathsAndUnknownPathTypesPlayNothing() {
        audio.play("", 0f)
        // The literal text "null" is refused just like an empty path. An unknown path type such as
        // "Bundle" also plays nothing, and none of the three calls creates a player.
        audio.play("null", 0f)
        audio.setDataPathType("Bundle")
        audio.play("https://example.com/a.ogg", 0f)
        idle()
        assertEquals(0, players.size)
        assertFalse(audio.isPlaying)
    }

    @Test
    fun timedEntryEndsAndTheQueuedOnePlays() {
        // Entry a lasts 0.3 s and b is queued with 5 s. The test expects a alone first, then b
        // alone once a's time has passed.
        audio.play("https://example.com/a.ogg", 0.3f)
        audio.playOnTimerFinished("https://example.com/b.ogg", 5f)
        idle()
        assertEquals(listOf(url("a.ogg")), playing())
        assertTrue(waitFor { playing() == listOf(url("b.ogg")) })
    }

    @Test
    fun fadingEntryEndsAndTheDelayedNextOnePlays() {
        audio.setFade(0.05f)
        audio.setDelay(0.05f)
        audio.play("https://example.com/a.ogg", 0.5f)
        // With a delay set, the player reports delaying straight after play. Once a starts, that
        // flag clears, the fade begins at the end of a's 0.5 s, and the fade is over by the time b
        // plays.
        assertTrue(audio.isDelaying)
        audio.playOnTimerFinished("https://example.com/b.ogg", 5f)
        assertTrue(waitFor { playing() == listOf(url("a.ogg")) })
        assertFalse(audio.isDelaying)
        assertTrue(waitFor { audio.isFading })
        assertTrue(waitFor { playing() == listOf(url("b.ogg")) })
        assertFalse(audio.isFading)
    }

    @Test
    fun repeatDataReplaysAfterTheQueue() {
        // With one repeat, the repeat list r1 then r2 plays after the queue empties. The player
        // list shows a new MediaPlayer for each entry, in order a, r1, r2.
        audio.setRepeat(1)
        audio.setRepeatData("https://example.com/r1.ogg", 0.1f)
        audio.appendRepeatData("https://example.com/r2.ogg", 5f)
        audio.play("https://example.com/a.ogg", 0.1f)
        assertTrue(waitFor { playing() == listOf(url("r2.ogg")) })
        assertEquals(listOf("a.ogg", "r1.ogg", "r2.ogg").map(::url), players.map { shadowOf(it).dataSource })
    }

    @Test
    fun aCallStopsTheTimeAndEntriesWhoseTimeRanOutAreSkipped() {
        // init registers the call-state listener that the ringing state below depends on.
        audio.init()
        audio.play("https://example.com/a.ogg", 2f)
        audio.playOnTimerFinished("https://example.com/b.ogg", 0.05f)
        audio.playOnTimerFinished("https://example.com/c.ogg", 5f)
        idle()
        callState(TelephonyManager.CALL_STATE_RINGING)
        // The ring lasts 1.6 s of real time. Afterwards a is still the only source playing.
        Thread.sleep(1600)
        callState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(listOf(url("a.ogg")), playing())
        audio.pause()
        // After this pause and resume(-0.1f), b (0.05 s) is skipped without ever getting a player,
        // and c follows a. Only a and c appear in the player list.
        audio.resume(-0.1f)
        assertTrue(waitFor { playing() == listOf(url("c.ogg")) })
        assertEquals(listOf("a.ogg", "c.ogg").map(::url), players.map { shadowOf(it).dataSource })
    }

    @Test
    fun pauseThenResumeKeepsTheRemainingTime() {
        audio.play("https://example.com/a.ogg", 1.5f)
        audio.playOnTimerFinished("https://example.com/b.ogg", 5f)
        idle()
        Thread.sleep(100)
        audio.pause()
        assertFalse(audio.isPlaying)
        // Sleeping past a's full 1.5 s while paused must not end it. There is still only one
        // player, and a plays again as soon as it resumes.
        Thread.sleep(1600)
        idle()
        assertEquals(1, players.size)
        audio.resume(0f)
        assertEquals(listOf(url("a.ogg")), playing())
        assertTrue(waitFor { playing() == listOf(url("b.ogg")) })
    }

    @Test
    fun untimedEntryPlaysOnAfterPauseAndACall() {
        audio.init()
        // A time of 0 leaves a playing with no end. Neither pause and resume nor a call moves the
        // queue on to b, so only one player is ever made.
        audio.play("https://example.com/a.ogg", 0f)
        audio.playOnTimerFinished("https://example.com/b.ogg", 5f)
        idle()
        audio.pause()
        audio.resume(0f)
        assertEquals(listOf(url("a.ogg")), playing())
        callState(TelephonyManager.CALL_STATE_RINGING)
        callState(TelephonyManager.CALL_STATE_IDLE)
        Thread.sleep(100)
        idle()
        assertEquals(listOf(url("a.ogg")), playing())
        assertEquals(1, players.size)
    }

    @Test
    fun aNewFilePlaysAfterAPausedOne() {
        audio.play("https://example.com/a.ogg", 0f)
        idle()
        // EMULATE makes the shadow react to calls that are invalid in the player's state, the way
        // a real MediaPlayer does, instead of ignoring them. b must still play after a was paused.
        shadowOf(players.last()).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        audio.pause()
        audio.play("https://example.com/b.ogg", 0f)
        idle()
        assertEquals(listOf(url("b.ogg")), playing())
    }

    @Test
    fun seekToPastTheEndGoesToTheStart() {
        audio.play("https://example.com/a.ogg", 0f)
        idle()
        // With the 1000 ms length, 0.5 s seeks to 500 ms. 5 s is past the end, so the position
        // goes back to 0.
        audio.seekTo(0.5f)
        idle()
        assertEquals(500, players.last().currentPosition)
        audio.seekTo(5f)
        idle()
        assertEquals(0, players.last().currentPosition)
    }

    @Test
    fun stopClearsTheQueues() {
        // The repeat list and the queued b are set up before play. After stop, c plays and ends on
        // its own, and no queued or repeat entry follows it. Only a and c ever get players.
        audio.setRepeat(2)
        audio.setRepeatData("https://example.com/r.ogg", 5f)
        audio.playOnTimerFinished("https://example.com/b.ogg", 5f)
        audio.play("https://example.com/a.ogg", 5f)
        idle()
        audio.stop()
        assertFalse(audio.isPlaying)
        audio.play("https://example.com/c.ogg", 0.05f)
        assertTrue(waitFor { !audio.isPlaying })
        Thread.sleep(100)
        idle()
        assertEquals(listOf("a.ogg", "c.ogg").map(::url), players.map { shadowOf(it).dataSource })
    }

    @Test
    fun callsPauseAndResumeUntilUnload() {
        audio.init()
        // Calling init twice still leaves a MyTelephonyCallback as the last callback registered
        // with the telephony service.
        audio.init()
        val telephony = shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        assertTrue(telephony.lastTelephonyCallback is NativeAudioPlayer.MyTelephonyCallback)
        audio.play("https://example.com/a.ogg", 60f)
        idle()
        callState(TelephonyManager.CALL_STATE_RINGING)
        assertFalse(audio.isPlaying)
        callState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(audio.isPlaying)
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertFalse(audio.isPlaying)
        callState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(audio.isPlaying)

        Thread.sleep(20)
        audio.pause()
        callState(TelephonyManager.CALL_STATE_RINGING)
        callState(TelephonyManager.CALL_STATE_IDLE)
        assertFalse(audio.isPlaying)
        audio.resume(0f)
        assertTrue(audio.isPlaying)

        // After unload the call listener no longer acts, so ringing leaves playback running.
        audio.unload()
        callState(TelephonyManager.CALL_STATE_RINGING)
        assertTrue(audio.isPlaying)
    }
}
