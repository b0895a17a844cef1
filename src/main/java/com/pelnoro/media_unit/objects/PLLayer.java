package com.pelnoro.media_unit.objects;

import android.graphics.Color;
import android.util.Log;

import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.PLLayerTypeConstants;
import com.pelnoro.media_unit.enums.PlaybackOrderConstants;
import com.pelnoro.media_unit.utils.LedUnit;
import com.pelnoro.shared.objects.BooleanEx;
import com.pelnoro.shared.objects.ColorUtils;
import com.pelnoro.shared.objects.EqualComparator;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.LongEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.ResourcesEx;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * Слой отображения
 */
public class PLLayer
{
    //region Статические поля

    private static final String TAG = "PLLayer";

    /**
     * Компаратор слоев по приоритету
     */
    public static final Comparator<PLLayer> comparatorByPriority = new Comparator<PLLayer>()
    {
        private static final long EQUALS = 0;

        @Override
        public int compare(PLLayer o1, PLLayer o2)
        {
            // A null layer sorts as priority 0. Lower priority comes first.
            final long p1 = o1 != null ? o1.priority : EQUALS;
            final long p2 = o2 != null ? o2.priority : EQUALS;

            return Long.compare(p1, p2);
        }
    };

    /**
     * Компаратор слоев по типу, порядку и имени
     */
    public static final Comparator<PLLayer> comparatorByOrder = new Comparator<PLLayer>()
    {
        private static final long EQUALS = 0;

        @Override
        public int compare(PLLayer o1, PLLayer o2)
        {
            // Sorts by type code, then order, then name ignoring case. A null layer or a null type
            // counts as 0.
            final long o1Type = o1 != null && o1.type != null ? o1.type.getCode() : EQUALS;
            final long o2Type = o2 != null && o2.type != null ? o2.type.getCode() : EQUALS;

            int result = Long.compare(o1Type, o2Type);

            if (result == EQUALS)
            {
                final long o1Order = o1 != null ? o1.order : EQUALS;
                final long o2Order = o2 != null ? o2.order : EQUALS;

                result = Long.compare(o1Order, o2Order);
                if (result == EQUALS)
                {
                    result = StringUtils.compareIgnoreCase(o1 != null ? o1.name : null, o2 != null ? o2.name : null);
                }
            }

            return result;
        }
    };

    /**
     * Сравниватель, показывающий одинаковые ли слои или нет, по ID слоя.
     */
    public static final EqualComparator<PLLayer> equals = new EqualComparator<PLLayer>()
    {
        @Override
        public boolean equals(PLLayer o1, PLLayer o2)
        {
            // Only the ID matters, so two layers with different data but the same id are equal.
            return LongEx.compare(o1.id, o2.id) == 0;
        }
    };

    //endregion

    //region Публичные поля

    /**
     * layer ID
     */
    public int id;

    /**
     * layer name
     */
    public String name;

    /**
     * layer key
     */
    public String key;

    /**
     * layer type
     */
    public PLLayerTypeConstants type;

    /**
     * hidden layer flag
     */
    public boolean hidden;

    /**
     * active layer flag
     */
    public boolean active;

    /**
     * overlay status
     */
    public boolean overlayStatus;

    public boolean sound;

    /**
     * xpos
     */
    public int xpos;

    /**
     * ypos
     */
    public int ypos;

    /**
     * xres
     */
    public int xres;

    /**
     * yres
     */
    public int yres;

    /**
     * layer background image ID
     */
    public int backgroundImageID;

    /**
     * layer background color
     */
    public int backgroundColor;

    /**
     * order
     */
    public int order;

    /**
     * priority
     */
    public int priority;

    /**
     * заставка
     */
    public boolean splash;

    /**
     * корзинка для заставок
     */
    public boolean splashContainer;

    /**
     * корзинка для плейлистов
     */
    public boolean workerContainer;

    /**
     * gadgets
     */
    public List<PLItemBase> gadgets;

    /**
     * overlays
     */
    public List<PLItemBase> overlays;

    /**
     * layer playlist
     */
    public PLList list;

    //endregion

    //region Прочие поля

    /**
     * экспериментальные опции слоя
     */
    public ExperimentalOptions experimentalOptions;

    /**
     * касания отключены
     */
    public boolean notouch;

    /**
     * volume level for sounds
     */
    public float volumeLevel;

    /**
     * ссылка на родительское отображение
     */
    public WeakReference<PLView> parent;

    /**
     * playlist item transition
     */
    public PLTransition transition;

    public int cornerRadius;

    /**
     * playback order
     */
    public PlaybackOrderConstants playbackOrder;

    /**
     * view width
     */
    public int viewWidth;

    /**
     * view height
     */
    public int viewHeight;

    /**
     * длина списка для новых плейлистов
     */
    public int newPlaylistMaxLength;

    /**
     * Светодиодная анимация при появлении нового плейлиста
     */
    public LedUnit.LedUnitAnimation ledNewPlaylistUpdate;

    public Collection<PLAdditionalFile> assetFiles;

    //endregion

    //region Свойства

    /**
     * Определение является ли слой бэкграундом
     * @return  флаг того, что так оно и есть
     */
    public boolean isBackground()
    {
        // True only for a hidden layer that covers the view exactly. For example, in a 1920x1080
        // view the layer must sit at 0,0 with size 1920x1080.
        return hidden && xpos == 0 && ypos == 0 && xres == viewWidth && yres == viewHeight;
    }

    //endregion

    //region Статические методы

    /**
     * Определение является ли слой бэкграундом
     * @param layer слой
     * @return флаг того, что так оно и есть
     */
    public static boolean isBackground(PLLayer layer)
    {
        // A null layer is never a background.
        return layer == null ? false : layer.isBackground();
    }

    //endregion

    //region Методы

    public String getTitle()
    {
        return name;
    }

    /**
     * Проверка на корзинку для хранения заставок
     * @return истина если слой хранит заставки
     */
    public boolean isSplashContainer()
    {
        return splashContainer;
    }

    /**
     * Проверка на корзинку для хранения скрытых плейлистов
     * @return истина если слой - всего лишь корзинка.
     */
    public boolean isWorkerContainer()
    {
        return workerContainer;
    }

    /**
     * Извлечение всех возможных настроек для слоя.
     * @return экземпляр настроечного класса.
     */
    public ExperimentalOptions getExperimentalOptions()
    {
        // Never returns null, so callers can query options without a null check.
        return experimentalOptions != null ? experimentalOptions : ExperimentalOptions.EMPTY();
    }

    /**
     * Конструктор по умолчанию
     */
    public PLLayer()
    {
        // list is always non-null, even before any JSON is parsed.
        list = new PLList();
    }

    /**
     * Конструктор с входными данными
     */
    public PLLayer(JSONObjectEx data)
    {
        this();
        onDataJSON(data);
    }

    /**
     * Метод парсинга JSON
     * @param data данные в формате JSON
     */
    public void onDataJSON(JSONObjectEx data)
    {
        // Keep the order. JSON fields are read first and the experimental options below override
        // them. A JSONException stops parsing, so fields set before it keep their values and later
        // ones stay at their defaults.
        try
        {
            experimentalOptions = ExperimentalOptions.parse(data);

            // A missing or unparsable color falls back to transparent (0), which isEmpty treats as
            // "no background".
            this.backgroundColor = ColorUtils.parseColor(data.getString("backgroundColor"), Color.TRANSPARENT);

            // "overlayStatus2" takes precedence over "overlayStatus" when both are present.
            if (data.has("overlayStatus2"))
            {
                this.overlayStatus = data.getBoolean("overlayStatus2");
            }
            else
            {
                this.overlayStatus = data.getBoolean("overlayStatus");
            }

            // A layer is active unless the JSON says otherwise.
            this.active = data.getBoolean("active", true);

            this.hidden = data.getBoolean("hidden");

            this.id = data.getInt("id");
            this.name = data.getString("name");

            this.sound = data.getBoolean("sound");

            this.order = data.getInt("order");
            this.priority = data.getInt("priority");

            this.backgroundImageID = data.getInt("backgroundImageID");

            this.type = PLLayerTypeConstants.get(data.getInt("type"));

            Log.d(TAG, "Layer type has been set to " + this.type);

            this.xpos = data.getInt("xpos");
            this.xres = data.getInt("xres");

            this.ypos = data.getInt("ypos");
            this.yres = data.getInt("yres");

            this.newPlaylistMaxLength = data.getInt("newPlaylistMaxLength");

            // Missing volume means full volume, 1.0.
            this.volumeLevel = data.getFloat("volumeLevel", 1.0f);

            // -1 when no corner radius is given.
            this.cornerRadius = data.getInt("cornerRadius", -1);

            // A bad transition is ignored and leaves transition unset, instead of aborting the
            // whole layer.
            try
            {
                if (data.has("transition"))
                {
                    // A string transition value is not parsed. Only the resource default kind and
                    // duration are used.
                    if (data.isString("transition"))
                    {
                        this.transition = new PLTransition(
                                PLTransition.PLTransitionKindConstants.get(ResourcesEx.getString(R.string.TransitionDefaultKind)),
                                ResourcesEx.getInteger(R.integer.TransitionDefaultDuration));
                    }
                    else
                    {
                        this.transition = new PLTransition(data.getJSONObject("transition"));
                    }
                }
            }
            catch (Exception ex)
            {
            }

            // Any "transitionKind" key resets the transition to the resource defaults, whatever
            // its value, overriding the "transition" key.
            if (data.has("transitionKind"))
                this.transition = new PLTransition(PLTransition.PLTransitionKindConstants.get(ResourcesEx.getString(R.string.TransitionDefaultKind)), ResourcesEx.getInteger(R.integer.TransitionDefaultDuration));

            if (data.has("playbackOrder"))
            {
                // playbackOrder may arrive as a number code or as a name.
                if (data.isNumeric("playbackOrder"))
                    this.playbackOrder = PlaybackOrderConstants.get(data.getInt("playbackOrder"));
                else
                    this.playbackOrder = PlaybackOrderConstants.get(data.getString("playbackOrder"));
                }

            // region experimentalOptions processing
            if (!MapEx.isEmpty(this.experimentalOptions))
            {
                // Integer.valueOf throws NumberFormatException for a non-numeric value. This is
                // not a JSONException, so the catch below does not handle it.
                if (this.experimentalOptions.containsKey("cornerRadius"))
                    this.cornerRadius = Integer.valueOf(this.experimentalOptions.get("cornerRadius"));

                // Both kind and duration must be present; either one alone is ignored.
                if (this.experimentalOptions.containsKey("transitionKind") && this.experimentalOptions.containsKey("transitionDuration"))
                {
                    this.transition = new PLTransition(PLTransition.PLTransitionKindConstants.get(this.experimentalOptions.get("transitionKind")),
                            Integer.valueOf(this.experimentalOptions.get("transitionDuration")));
                }

                if (this.experimentalOptions.containsKey("playbackOrder"))
                {
                    this.playbackOrder = PlaybackOrderConstants.get(this.experimentalOptions.get("playbackOrder"));
                }

                // The "overlay" option overrides both JSON overlay flags.
                if (this.experimentalOptions.containsKey("overlay"))
                {
                    this.overlayStatus = BooleanEx.valueOf(this.experimentalOptions.get("overlay"));
                }

                if (this.experimentalOptions.containsKey("touch"))
                {
                    this.notouch = !BooleanEx.valueOf(this.experimentalOptions.get("touch"));
                }
            }
            // endregion

            this.list.playbackOrder = this.playbackOrder != null ? this.playbackOrder : PlaybackOrderConstants.FORWARD;

            // Items are not loaded here
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Проверяет, пуст ли слой
     * @return истина если в слое нет ресурсов и не задан цвет фона.
     */
    public boolean isEmpty()
    {
        // A layer with no items and a transparent (0) background counts as empty.
        return (ListsEx.isEmpty(list.items) && backgroundColor == Color.TRANSPARENT);
    }

    //endregion
}
