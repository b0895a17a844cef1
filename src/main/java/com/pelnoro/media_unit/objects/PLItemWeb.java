/*
 * Builds a web playlist item from JSON: the base constructor fills the common fields, then this
 * constructor resolves the link through the redirect table and lets experimental options override
 * caching, iframe size, mobile flag and crop or login data. Later steps overwrite earlier ones, so
 * the order of the checks decides which source wins. getAutoscroller turns the autoscroll options
 * into a JSON settings object on demand, and getAddress works from getLink, which returns the
 * redirected link.
 */
package com.pelnoro.media_unit.objects;

import android.util.Log;

import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.MediaTypeUtils;
import com.pelnoro.media_unit.utils.NumberUtils;
import com.pelnoro.media_unit.utils.web.WebCacheStrategyConstants;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.SizeEx;
import com.pelnoro.shared.objects.StringEx;

import java.util.List;
import java.util.TreeMap;

import okhttp3.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Обычный web-ресурс
 */
public class PLItemWeb extends PLItemBase
{
    //region Поля

    private static final String TAG = "PLItemWeb";

    /**
     * Set from the item JSON, then from a webcrop object's own flag, then from the experimental
     * option; the last one present wins.
     */
    public boolean mobileDisabled;

    /**
     * Данные обрезки и входа для веб-страницы
     */
    public HtmlCropData webcrop;

    /**
     * Размеры фрейма
     */
    public SizeEx iframe;

    /**
     * Стратегия кеширования
     */
    public WebCacheStrategyConstants cacheStrategy;

    /**
     * Настройки кеширования заголовков
     */
    public String cacheControl;

    //endregion

    //region Свойства
    public String getAddress()
    {
        // Goes through getLink(), so it sees the link as rewritten by the redirect lookup in the
        // constructor.
        return StringEx.trimSuffix(this.getLink(),"?");
    }

    //endregion

    //region Конструкторы

    /**
     * Конструктор без параметров
     */
    public PLItemWeb()
    {
    }

    /**
     * Конструктор со входными данными.
     * @param data  входные данные в формате JSON.
     */
    public PLItemWeb(JSONObjectEx data)
    {
        super(data);

        // Any exception here is ignored and leaves mobileDisabled as set before it; the nested
        // webcrop flag can only turn it on, never off.
        try
        {
            if(data.has("mobileDisabled"))
            {
                this.mobileDisabled = data.getBoolean("mobileDisabled");
            }

            if(data.has("webcrop") && data.getJSONObject("webcrop").getBoolean("mobileDisabled"))
            {
                this.mobileDisabled = true;
            }
        }
        catch (Exception ex)
        {
        }

        // Runs before the option parsing below, so the webcrop query string and the weblogin POST
        // page are built against the redirected link.
        link = PLWebRedirects.getInstance().get(link);

        if (this.getExperimentalOptions().containsKey("cacheControl"))
            this.cacheControl = this.getExperimentalOptions().get("cacheControl");

        if (this.getExperimentalOptions().containsKey("cacheStrategy"))
            this.cacheStrategy = WebCacheStrategyConstants.get(this.getExperimentalOptions().get("cacheStrategy"));

        if (this.getExperimentalOptions().containsKey("iframe"))
        {
            String value = this.getExperimentalOptions().get("iframe");
            if (!StringUtils.isEmpty(value))
                this.iframe = new SizeEx(value);
        }

        // Overrides both JSON-based values above, so an option that parses to false clears a flag
        // the item data set.
        if (this.getExperimentalOptions().containsKey("mobileDisabled"))
            this.mobileDisabled = NumberUtils.parseBool(this.getExperimentalOptions().get("mobileDisabled"));

        // The weblogin or webauth blocks below replace this entirely, since each creates a fresh
        // HtmlCropData.
        if (this.getExperimentalOptions().containsKey("webcrop"))
            this.webcrop = HtmlCropData.createFromQueryString(this.getExperimentalOptions().get("webcrop"), link);

        //experimental option weblogin
        if (this.getExperimentalOptions().containsKey("weblogin"))
        {
            Log.d(TAG, "Found experimental option : weblogin");

            // Expects "username,password,encoding" in that order; without an encoding the login
            // posts plain form parameters.
            List<String> lst = ListsEx.of(StringUtils.split(this.getExperimentalOptions().get("weblogin"), ","));
            // The third entry is optional; StringUtils.split drops empty tokens, so "u,,p" yields
            // [u, p].
            MediaType enc = MediaTypeUtils.get(ListsEx.get(lst, 2));

            this.webcrop = new HtmlCropData();
            this.webcrop.login = new HtmlCropPage(HtmlCropPageMethod.POST, link);
            this.webcrop.login.username = lst.get(0);
            this.webcrop.login.password = lst.get(1);
            this.webcrop.login.encoding = enc;
            // Case-insensitive keys, so "Username" and "username" address the same entry.
            this.webcrop.login.params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            this.webcrop.login.params.put("username", this.webcrop.login.username);
            this.webcrop.login.params.put("pw", this.webcrop.login.password);
        }

        //experimental option webauth
        if (this.getExperimentalOptions().containsKey("webauth"))
        {
            Log.d(TAG, "Found experimental option : webauth");

            // Same comma split as weblogin, but the login page comes from the no-argument
            // constructor with no method, link or form parameters set here; being later, it
            // replaces any weblogin crop data.
            List<String> lst = ListsEx.of(StringUtils.split(this.getExperimentalOptions().get("webauth"), ","));

            this.webcrop = new HtmlCropData();
            this.webcrop.login = new HtmlCropPage();
            this.webcrop.login.username = lst.get(0);
            this.webcrop.login.password = lst.get(1);
        }

        // On these two unit types offline caching is forced off regardless of the item data.
        if (UnitTypeConstants.isVestel(UnitTypeConstants.getUnitType()))
        {
            this.cacheOfflineDisabled = true;
        }

        if (UnitTypeConstants.isBenQ(UnitTypeConstants.getUnitType()))
        {
            this.cacheOfflineDisabled = true;
        }
    }

    //endregion

    //region Методы

    public JSONObject getAutoscroller()
	{
        try
        {
            // Returns null when autoscroll is off or when building the object throws.
            if(getExperimentalOptions().getBool("autoscroll"))
			{
				JSONObject result = new JSONObject();
                result.put("enabled", true);
				
				if(!StringEx.isEmpty(getExperimentalOptions().get("autoscrollDiv")))
				{
					result.put("container", getExperimentalOptions().get("autoscrollDiv"));
				}
                // Written after autoscrollDiv, so when both options are set the selector is the
                // container sent.
                if(!StringEx.isEmpty(getExperimentalOptions().get("autoscrollSelector")))
                {
                    result.put("container", getExperimentalOptions().get("autoscrollSelector"));
                }
                // Option values are passed on as strings, not parsed as numbers.
                if(!StringEx.isEmpty(getExperimentalOptions().get("autoscrollTickDelay")))
                {
                    result.put("tickDelay", getExperimentalOptions().get("autoscrollTickDelay"));
                }
                if(!StringEx.isEmpty(getExperimentalOptions().get("autoscrollTickSize")))
                {
                    result.put("tickSize", getExperimentalOptions().get("autoscrollTickSize"));
                }
                if(!StringEx.isEmpty(getExperimentalOptions().get("autoscrollTickInterval")))
                {
                    result.put("tickInterval", getExperimentalOptions().get("autoscrollTickInterval"));
                }
                if(!StringEx.isEmpty(getExperimentalOptions().get("autoscrollOverlaySize")))
                {
                    result.put("overlaySize", getExperimentalOptions().get("autoscrollOverlaySize"));
                }
                if(!StringEx.isEmpty(getExperimentalOptions().get("autoscrollSize")))
                {
                    result.put("size", getExperimentalOptions().get("autoscrollSize"));
                }

				return result;
			}			
        }
		catch (Exception ex)
        {
           ex.printStackTrace();
        }

        return null;
    }

	//endregion
    
    //Region Переопределенные методы
    @Override
    public String getLink()
    {
        return link;
    }

    //endregion
}
