/*
 * Pools SimpleExoPlayer instances so players can be reused instead of rebuilt, grouped by the
 * renderers factory class that built them. acquire gets a shared, statically cached factory for
 * the class, refuses when the concurrent-video cap is reached, and then either takes an idle
 * player from that class's queue or builds a new one. New players are appended to two parallel
 * lists, so a player's id is its 1-based position and its factory class sits at the same index.
 * release stops a player, returns it to its class queue and drops its id from the active set,
 * which is what frees a slot for the next acquire.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.shared.objects.ContextEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ThreadEx;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ExoPlayerPool {
  private static final String TAG = ExoPlayerPool.class.getSimpleName();

  /**
   * Delay handed to ThreadEx before requeueing a released player; at 0, release requeues
   * synchronously on the calling thread.
   */
  private final int RELEASE_TIMEOUT = 0;
  /**
   * Ids of players currently handed out; its size is what acquire compares against the cap.
   */
  private final Set<Integer> activeInstances = new HashSet<Integer>();
  /**
   * Every player this pool has built, in creation order; nothing here removes entries, so ids stay
   * stable.
   */
  private final List<SimpleExoPlayer> instances = new ArrayList<SimpleExoPlayer>();
  /**
   * Idle players per renderers factory class, waiting for reuse; a class gets its queue lazily on
   * its first release.
   */
  private final Map<Class<?>, Queue<SimpleExoPlayer>> queues = new HashMap<Class<?>, Queue<SimpleExoPlayer>>();
  /**
   * Parallel to instances: the class at index i is the one that built the player at index i.
   */
  private final List<Class<? extends DefaultRenderersFactory>> classes = new ArrayList<Class<? extends DefaultRenderersFactory>>();

  /**
   * Cached cap: 0 means not yet computed, -1 means no limit, because acquire only enforces values
   * above 0.
   */
  private static int maxNumberOfConcurrentVideos;
  private static final HashMap<Class<? extends DefaultRenderersFactory>, DefaultRenderersFactory> rendersFactories
      = new HashMap<Class<? extends DefaultRenderersFactory>, DefaultRenderersFactory>();
  private static DefaultTrackSelector trackSelector;

  public int getNumberOfActiveConcurrentVideos() {
    return ListsEx.size(activeInstances);
  }

  public static int getMaxNumberOfConcurrentVideos() {
    // The "maxVideos" experimental option wins whenever it is set and is read again on every call,
    // so it is never cached.
    if (!StringUtils.isEmpty(PLResponse.getExperimentalOptions(PLResponse.getInstance()).get("maxVideos"))) {
      return PLResponse.getExperimentalOptions(PLResponse.getInstance()).getInt("maxVideos");

    } else if (maxNumberOfConcurrentVideos == 0) {
      if (PackageManagerEx.isStoreVersion()) {
        maxNumberOfConcurrentVideos = 1;
      } else {
        switch (UnitTypeConstants.getUnitTypeFromSystemProvider()) {
        case PHILIPS_3351T:
        case PHILIPS_5051T:
        case PHILIPS_4150D:
        case PHILIPS_4151T:
        case PHILIPS_5055P:
        case PHILIPS_4650D:
        case PPHD_511:
          maxNumberOfConcurrentVideos = 4;
          break;
        case PPHD:
          maxNumberOfConcurrentVideos = 3;
          break;
        case PHILIPS_4050D:
        case PHILIPS_4551T:
        case VIEWSONIC:
        case VIEWSONIC_CDM:
          maxNumberOfConcurrentVideos = 2;
          break;
        case VOXICON:
        case PHILIPS_4550D:
        case PHILIPS_3050Q:
        case PHILIPS_3550Q:
        case PHILIPS_3051T:
        case PHILIPS_3651T:
        case PPMAX:
        case YAN_101:
        case NEC:
          maxNumberOfConcurrentVideos = 1;
          break;
        default:
          maxNumberOfConcurrentVideos = -1;
          break;
        }
      }
    }

    return maxNumberOfConcurrentVideos;
  }

  private static DefaultTrackSelector getTrackSelector() {
    if (trackSelector == null) {
      trackSelector = new DefaultTrackSelector();
      // Renderer index 2 is explicitly kept enabled on the shared selector.
      trackSelector.setParameters(new DefaultTrackSelector.ParametersBuilder().setRendererDisabled(2, false).build());
    }

    return trackSelector;
  }

  /**
   * Builds one factory per class through its public (Context) constructor, using ContextEx's
   * instance, and caches it statically; on a reflection failure it returns null and caches
   * nothing, so the next call retries.
   */
  private static DefaultRenderersFactory getRendersFactory(Class<? extends DefaultRenderersFactory> rendersFactoryClass) {
    DefaultRenderersFactory rendersFactory = rendersFactories.get(rendersFactoryClass);

    if (rendersFactory == null) {
      try {
        Constructor<? extends DefaultRenderersFactory> rendersFactoryConstructor = rendersFactoryClass.getConstructor(Context.class);
        rendersFactory = rendersFactoryConstructor.newInstance(ContextEx.getInstance());
        rendersFactories.put(rendersFactoryClass, rendersFactory);

      } catch (IllegalAccessException ex) {
        ex.printStackTrace();
      } catch (InstantiationException ex) {
        ex.printStackTrace();
      } catch (InvocationTargetException ex) {
        ex.printStackTrace();
      } catch (NoSuchMethodException ex) {
        ex.printStackTrace();
      }
    }

    return rendersFactory;
  }

  /**
   * Returns null when the factory can't be built, when the cap is reached or on any exception; for
   * example, with a cap of 2 and two ids active, it returns null until one is released.
   */
  public SimpleExoPlayer acquire(Context context, Class<? extends DefaultRenderersFactory> rendersFactoryClass) {
    SimpleExoPlayer instance = null;

    try {
      // getRendersFactory _can_ throw a runtime exception
      DefaultRenderersFactory rendersFactory = getRendersFactory(rendersFactoryClass);
      if (rendersFactory == null) {
        return instance;

      } else if (getMaxNumberOfConcurrentVideos() > 0 && getNumberOfActiveConcurrentVideos() >= getMaxNumberOfConcurrentVideos()) {
        return instance;
      }

      Queue<SimpleExoPlayer> queue = queues.get(rendersFactoryClass);
      if (queue != null) {
        // An idle player is reused only if it was built by the same factory class.
        instance = queue.poll();

        if (instance != null) {
          Log.d(TAG, String.format("Reused instance %d", getInstanceId(instance)));
        }
      }

      if (instance == null) {
        instance = new SimpleExoPlayer.Builder(context, rendersFactory).build();
        instance.addListener(new Player.EventListener() {
          @Override
          public void onPlayerError(ExoPlaybackException error) {
            try {
              if (error.getCause() != null && error.getCause().getMessage() != null) {
                Log.e(TAG, error.getCause().getMessage());
              }

            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        });

        // Both lists are appended together so their indexes stay aligned; getInstanceId and
        // getRenderersFactory depend on that.
        classes.add(rendersFactoryClass);
        instances.add(instance);

        Log.d(TAG, String.format("Creating new instance %d", getInstanceId(instance)));
      }

      activeInstances.add(getInstanceId(instance));

    } catch (Exception ex) {
      Log.d(TAG, "Could not acquire instance");
      ex.printStackTrace();
    }

    return instance;
  }

  public void releaseAll() {
    // Iterates over a copy, because release removes ids from activeInstances during the loop.
    for (Integer instanceId : ListsEx.of(activeInstances)) {
      release(instanceId);
    }
  }

  private void release(Integer instanceId) {
    release(getInstance(instanceId));
  }

  /**
   * A player not built by this pool gets id 0; it is still stopped but never queued or counted.
   */
  public void release(final SimpleExoPlayer instance) {
    int instanceId = getInstanceId(instance);

    Log.d(TAG, String.format("Released instance %d", instanceId));
    // stop(true) resets the player so the next acquirer starts from a clean state.
    instance.stop(true);

    if (instanceId == 0) {
      return;
    }

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // A null class leaves the player out of every queue and its id stays active.
        Class rendersFactoryClass = getRenderersFactory(instance);
        if (rendersFactoryClass == null) {
          return;
        }

        Queue<SimpleExoPlayer> queue = queues.get(rendersFactoryClass);
        if (queue == null) {
          queue = new LinkedList<SimpleExoPlayer>();
          queues.put(rendersFactoryClass, queue);
        }

        queue.add(instance);
        activeInstances.remove(getInstanceId(instance));
      }
    };

    if (RELEASE_TIMEOUT > 0) {
      ThreadEx.runOnUIThread(runnable, RELEASE_TIMEOUT);

    } else {
      runnable.run();
    }
  }

  public int getInstanceId(SimpleExoPlayer instance) {
    // Ids are 1-based; the third player created sits at index 2 and gets id 3, and an unknown
    // player gets indexOf -1, giving 0.
    return 1 + instances.indexOf(instance);
  }

  public SimpleExoPlayer getInstance(int instanceId) {
    // Inverse of getInstanceId; id 0 or an id past the end throws IndexOutOfBoundsException.
    return instances.get(instanceId - 1);
  }

  public Class<? extends DefaultRenderersFactory> getRenderersFactory(SimpleExoPlayer instance) {
    try {
      // An unknown player maps to index -1, and the resulting exception is turned into null.
      return classes.get(getInstanceId(instance) - 1);

    } catch (Exception ex) {
      return null;
    }
  }
}
