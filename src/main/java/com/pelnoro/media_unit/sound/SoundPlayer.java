/*
 * Plays short sound effects by kind through one shared SoundPool. The public no-argument
 * getInstance picks the sources, in order: sounds in the last saved sync data, else a startup file
 * on disk, else the "startup" raw resource, and reloads them on every call. load maps each kind to
 * a pool id and caches ids by file path or resource key, so one source is loaded only once. play
 * starts a sound that is already loaded, or queues its id until the pool's load-complete listener
 * marks it loaded and plays it.
 */
package com.pelnoro.media_unit.sound;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.pelnoro.media_unit.enums.PLSoundConstants;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSound;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.IntegerEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SoundPlayer
{
    private static SoundPlayer instance;

    /**
     * Keys are "file:<absolute path>" or "res:<resource id>"; values are pool ids, reused so one
     * source is never loaded twice.
     */
    private Map<String, Integer> availableSounds;
    private SoundPool pool;
    /**
     * Rebuilt on every load, so only kinds in the latest collection can be played.
     */
    private Map<PLSoundConstants, Integer> kinds;
    /**
     * Ids the pool has reported as load-complete; only these play at once.
     */
    private Set<Integer> loadedSounds;

    /**
     * Ids requested before loading finished; a set, so repeated requests play once.
     */
    private Set<Integer> queue;

    /**
     * Reads saved data and reloads sounds on every call; returns null when saved data exists but
     * has no sounds.
     */
    public static SoundPlayer getInstance()
    {
        PLResponse lastSavedData = PLSyncJob.getLastSavedData(false);
        if (lastSavedData != null)
        {
            Map<PLSoundConstants, PLSound> soundData = lastSavedData.sounds;

            if (!CollectionsEx.isEmpty(soundData))
            {
                SoundPlayer player = SoundPlayer.getInstance(soundData.values());
                return player;
            }
            else
            {
                return null;
            }

        }
        else
        {
            if (PLSound.getFile(PLSoundConstants.STARTUP).exists())
            {
                File file = PLSound.getFile(PLSoundConstants.STARTUP);
                SoundPlayer player = SoundPlayer.getInstance(new PLSound(PLSoundConstants.STARTUP, file));
                return player;
            }
            else
            {
                // getIdentifier returns 0 when no "startup" raw resource exists; load then skips
                // the resource path for this sound.
                Resources pkgResources = SoundPlayer.getContext().getResources();
                final int resourceId = pkgResources.getIdentifier("startup", "raw", SoundPlayer.getContext().getPackageName());

                SoundPlayer player = SoundPlayer.getInstance(new PLSound(PLSoundConstants.STARTUP, resourceId));
                return player;
            }
        }
    }

    public static Context getContext()
    {
        return ApplicationEx.getInstance().getApplicationContext();
    }

    private SoundPlayer()
    {
    }

    private static SoundPlayer getInstance(PLSound sound)
    {
        Collection<PLSound> sounds = new ArrayList<PLSound>();
        sounds.add(sound);

        return getInstance(sounds);
    }

    /**
     * Creates the singleton lazily, then reloads the given sounds into it on every call.
     */
    public static SoundPlayer getInstance(Collection<PLSound> sounds)
    {
        if (instance == null)
        {
            instance = new SoundPlayer();
        }

        instance.load(sounds);

        return instance;
    }

    private void load(Collection<PLSound> sounds)
    {
        if (pool == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // One stream, so at most one effect sounds at a time.
                pool = new SoundPool.Builder().setMaxStreams(1).build();
            }
            else
            {
                // Older APIs: one stream on the music stream, with sample-rate quality 1.
                pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
            }

            pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
            {
                @Override
                public void onLoadComplete(SoundPool soundPool, int soundId, int status)
                {
                    if (loadedSounds == null)
                    {
                        loadedSounds = new HashSet<Integer>();
                    }

                    loadedSounds.add(soundId);

                    // Removed before playing so a queued id plays only once, right after it loads.
                    if (queue != null && queue.contains(soundId))
                    {
                        queue.remove(soundId);
                        play(soundId);
                    }
                }
            });
        }

        kinds = new HashMap<PLSoundConstants, Integer>();
        for (PLSound sound : sounds)
        {
            int id = 0;
            // A non-zero resource id wins over a file; a file is used only if it exists and is
            // non-empty. A result of 0 means nothing loaded, and that kind is left out of the map.
            if (sound.resId != 0)
            {
                id = load(sound.resId);
            }
            else if (sound.getFile().exists() && sound.getFile().length() > 0)
            {
                id = load(sound.getFile());
            }

            if (id != 0)
            {
                kinds.put(sound.kind, id);
            }
        }
    }

    private int load(File file)
    {
        try
        {
            String key = String.format(Locale.ENGLISH, "file:%s", file.getAbsolutePath());

            if (availableSounds == null)
            {
                availableSounds = new HashMap<String, Integer>();
            }

            // A zero id means this key has not been loaded yet.
            int id = IntegerEx.valueOf(availableSounds.get(key));
            if (id == 0)
            {
                // Any exception from loading is caught below and reported as id 0.
                id = pool.load(file.getAbsolutePath(), 1);
                if (id != 0)
                {
                    availableSounds.put(key, id);
                }
            }

            return id;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private int load(int resId)
    {
        try
        {
            String key = String.format(Locale.ENGLISH, "res:%d", resId);

            if (availableSounds == null)
            {
                availableSounds = new HashMap<String, Integer>();
            }

            int id = IntegerEx.valueOf(availableSounds.get(key));
            if (id == 0)
            {
                id = pool.load(getContext(), resId, 1);
                if (id != 0)
                {
                    availableSounds.put(key, id);
                }
            }

            return id;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Goes through the no-argument getInstance, so each call rereads saved data and reloads
     * sounds. Returns false when there is no player or the kind is not mapped.
     */
    public static boolean playSoundEffect(PLSoundConstants kind)
    {
        SoundPlayer player = getInstance();
        if (player != null)
        {
            return player.play(kind);
        }
        else
        {
            return false;
        }
    }

    private boolean play(PLSoundConstants kind)
    {
        if (kinds != null && kinds.containsKey(kind))
        {
            play(kinds.get(kind));
            // True also when the sound was only queued because it is still loading.
            return true;
        }

        return false;
    }

    private void play(int id)
    {
        play(id, 1.0f);
    }

    // plays the sound if already loaded, otherwise queues it until loading completes
    private void play(int id, float volume)
    {
        if (loadedSounds != null && loadedSounds.contains(id))
        {
            // Equal left and right volume, priority 1, no looping (0) and normal playback rate.
            pool.play(id, volume, volume, 1, 0, 1.0f);
        }
        else
        {
            if (queue == null)
            {
                queue = new HashSet<Integer>();
            }

            queue.add(id);
        }
    }
}
