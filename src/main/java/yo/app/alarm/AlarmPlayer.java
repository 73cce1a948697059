/*
 * Drives an alarm's side effects around a subclass's own sound. start takes transient alarm audio
 * focus, may start a repeating vibration, locks the alarm stream through an AudioStreamLock and
 * runs the clock, then calls onStart. stop calls onStop first and then undoes these steps. The
 * active flag makes repeated start or stop calls do nothing, and stop expects the lock that start
 * created.
 */
package yo.app.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import rs.lib.LibContext;
import rs.lib.sound.AudioStreamLock;
import rs.lib.sound.SoundPlayer;
import rs.lib.time.Clock;

public abstract class AlarmPlayer {
    /**
     * In an Android vibrate pattern the first value is the delay before the first pulse, so this
     * means 500 ms off, then 500 ms on.
     */
    private static final long[] vibrationPattern = { 500, 500 };
    protected boolean active;
    public boolean quietMode = false;
    public boolean vibrate = false;
    public boolean enabled = true;
    protected SoundPlayer soundPlayer;
    protected AudioStreamLock audioLock;
    protected Clock clock;

    public AlarmPlayer(SoundPlayer soundPlayer) {
        this.soundPlayer = soundPlayer;
        this.clock = new Clock();
    }

    public void start() {
        if(this.active)
            return;

        this.active = true;
        AudioManager am = this.soundPlayer.getAudioManager();
        am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Context context = LibContext.getInstance().getContext();

        // Vibration starts only when the ringer is normal or in vibrate mode, so silent mode
        // suppresses it even with vibrate set. Repeat index 0 loops the whole pattern until stop
        // cancels the vibrator.
        if (vibrate && isRinging(this.soundPlayer.getAudioManager())) {
            Vibrator vibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
            vibrator.vibrate(vibrationPattern, 0 /* repeat at 0 */);
        }


        audioLock = new AudioStreamLock(this.soundPlayer, AudioManager.STREAM_ALARM);
        this.clock.setRunning(true);

        this.onStart();
    }

    public void stop() {
        if(!this.active)
            return;

        this.active = false;
        this.onStop();

        AudioManager am = this.soundPlayer.getAudioManager();
        am.abandonAudioFocus(null);

        Context context = LibContext.getInstance().getContext();
        Vibrator vibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
        vibrator.cancel();

        this.clock.setRunning(false);

        audioLock.release();
        audioLock = null;
    }

    protected void onStop() {
    }

    protected abstract void onStart();

    public float getVolume() {
        // Quiet mode plays at one eighth of full volume (0.125); otherwise the volume is 1.
        return this.quietMode ? 0.125f : 1f;
    }

    private static boolean isRinging(AudioManager am) {
        return am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

}
