package yo.app.alarm;

import android.media.MediaPlayer;
import android.media.RingtoneManager;

import java.io.IOException;

import rs.lib.LibContext;
import rs.lib.Log2;
import rs.lib.sound.SoundPlayer;

/**
 * Plays the default alarm tune (RingtonePickerActivity.DEFAULT_RINGTONE, the system's alarm sound) in a
 * loop at getVolume(), on the stream the player is held to.
 */
public class RingtoneAlarmProgram extends AlarmPlayer {
    private MediaPlayer myPlayer;

    public RingtoneAlarmProgram(SoundPlayer soundPlayer) {
        super(soundPlayer);
    }

    @Override
    protected void onStart() {
        myPlayer = new MediaPlayer();
        try {
            myPlayer.setDataSource(LibContext.getInstance().getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            myPlayer.setAudioStreamType(soundPlayer.stream);
            myPlayer.setLooping(true);
            myPlayer.setVolume(getVolume(), getVolume());
            myPlayer.prepare();
            myPlayer.start();
        } catch (IOException e) {
            Log2.error(e);
        }
    }

    @Override
    protected void onStop() {
        myPlayer.release();
        myPlayer = null;
    }
}
