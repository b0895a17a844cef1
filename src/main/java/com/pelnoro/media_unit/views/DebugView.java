/*
 * Shows a debug overlay with the build number, an ID suffix, place IDs, unit type and name, realm,
 * status list and a message, all read from static service and response data. Change listeners on
 * sync jobs, the debug service, config and a StatusListener route into Debouncer objects that run
 * reloadData or the place/status/color refresh. A self-rescheduling tick posted through ThreadEx
 * recomputes the panel's position each minute and is cancelled on detach. A weak static reference
 * exposes the latest instance so showTemporarilyA can toggle it from elsewhere.
 */
package com.pelnoro.media_unit.views;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnoro.media_unit.ActivityMain;
import com.pelnoro.media_unit.R;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.objects.PLDebugService;
import com.pelnoro.media_unit.objects.PLResponse;
import com.pelnoro.media_unit.objects.PLSyncJob;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLSystemAPI;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.StatusListener;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.DateComponents;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.Debouncer;
import com.pelnoro.shared.objects.ListsEx;
import com.pelnoro.shared.objects.ObjectView;
import com.pelnoro.shared.objects.OnChangedListener;
import com.pelnoro.shared.objects.PLIniFile;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.VersionEx;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DebugView extends ObjectView<PLDebugService>
{
	/**
	 * Overwritten by every constructor, so getInstance returns the most recently built view; being
	 * weak, it does not keep a discarded view alive and then yields null.
	 */
	private static WeakReference<DebugView> instance;

	private static final String TAG = DebugView.class.getSimpleName();

	/**
	 * Holds the last value passed to the public setVisibility; showTemporarily and
	 * reloadVisibility call super directly, so they leave it unchanged.
	 */
	private int requestedVisibility = GONE;
	private TextView lblRevision;
	private TextView lblCompany;
	private TextView lblLocation;
	private TextView lblChannel;
	private TextView lblUnitType;
	private TextView lblUnitName;
	private TextView lblMessage;
	private TextView lblStatuses;
	private TextView lblRealm;
	private TextView lblId;
	private TextView lblSuffix;
	private LinearLayout vwPlace;
	private LinearLayout vwCompany;
	private LinearLayout vwLocation;
	private LinearLayout vwChannel;
	private LinearLayout vwDebugContainer;
	private LinearLayout vwDebugContent;
	private StatusListener statusListener;
	private OnChangedListener<PLIniFile> configListener;
	private OnChangedListener<PLSyncJob> dataAvailableListener;
	/**
	 * Listener callbacks call execute() on these Debouncer objects instead of refreshing directly;
	 * the second one redraws only place, status and color, not the whole panel.
	 */
	private Debouncer reloadData = new Debouncer(100, this::reloadData);
	private Debouncer reloadStatus = new Debouncer(500, () -> {
		reloadPlace();
		reloadStatus();
		reloadColor();
	});
	/**
	 * Kept as a single field so that removeCallbacks can find and cancel the exact Runnable posted
	 * earlier.
	 */
	private Runnable onTickRunnable = this::onTick;
	/**
	 * Flipped by a click on the content; it only affects AUTO positioning in reloadPosition.
	 */
	private boolean reversed;

	public DebugView(final Context context)
	{
		super(context);
		DebugView.instance = new WeakReference<>(this);
	}

	public DebugView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		DebugView.instance = new WeakReference<>(this);
	}

	public DebugView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		DebugView.instance = new WeakReference<>(this);
	}

	@Override
	public void onInflate(final Context context)
	{
		setContentView(R.layout.view_debug);

		vwPlace = findViewById(R.id.vwPlace);
		vwDebugContainer = findViewById(R.id.vwDebugContainer);
		lblRevision = findViewById(R.id.lblRev);
		lblMessage = findViewById(R.id.lblMessage);
		lblRealm = findViewById(R.id.lblRealm);
		lblStatuses = findViewById(R.id.lblStatuses);
		lblSuffix = findViewById(R.id.lblSuffix);
		lblChannel = findViewById(R.id.lblChannel);
		lblLocation = findViewById(R.id.lblLocation);
		lblUnitType = findViewById(R.id.lblUnitType);
		lblUnitName = findViewById(R.id.lblUnitName);
		lblCompany = findViewById(R.id.lblCompany);
		vwCompany = findViewById(R.id.vwCompany);
		vwLocation = findViewById(R.id.vwLocation);
		vwChannel = findViewById(R.id.vwChannel);
		// Registered on each inflation; any sync job change queues a debounced full reload.
		PLSyncJob.OnChangedListenersOnUI.add(job -> reloadData.execute());
		vwDebugContent = findViewById(R.id.vwDebugContent);
		vwDebugContent.setOnLongClickListener(new View.OnLongClickListener()
		{
			// Network manager is listed only when PLConfig reports it available, so the array has
			// three or two entries.
			private CharSequence[] getOptions()
			{
				if (PLConfig.isNetworkManagerAvailable())
				{
					return new CharSequence[] { "Network manager", "Log view", "System settings" };
				}
				else
				{
					return new CharSequence[] { "Log view", "System settings" };
				}
			}

			@Override
			public boolean onLongClick(View v)
			{
				final CharSequence[] options = getOptions();
				final AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationEx.getCurrentActivity());
				builder.setTitle("Debug");
				builder.setItems(options, (dialog, which) -> {
					if (!PLConfig.isNetworkManagerAvailable()) // Offset buttons if `network manager` option not available
					{
						// Example: with two options, tapping "Log view" gives which 0, which
						// shifts to 1 so the switch below matches the three-option indices.
						which = which + 1;
					}
					switch (which)
					{
						case 0:
							((ActivityMain) ApplicationEx.getCurrentActivity()).toggleNetworkManager();
							break;
						case 1:
							((ActivityMain) ApplicationEx.getCurrentActivity()).toggleLogView(0);
							break;
						case 2:
							PLSystemAPI.sendPong(15 * 60 * 1000L);//15minutos
							startAndroidSettingsActivity();
							break;
					}

				});
				builder.show();
				return true;
			}
		});
		// A tap flips the AUTO top/bottom choice and repositions right away rather than waiting
		// for the next minute tick.
		vwDebugContent.setOnClickListener(view ->
		{
			reversed = !reversed;
			onTick();
		});

		PLDebugService.OnChangedListenersOnUI.add(object -> reloadData.execute());

		// Positions the container and starts the minute tick chain.
		onTick();

		final ViewGroup parent = (ViewGroup) vwDebugContainer.getParent();
		// getLayoutTransition returns null unless the parent has a LayoutTransition set, so the
		// layout must provide one; enabling CHANGING animates the gravity moves made by
		// reloadPosition.
		final LayoutTransition transition = parent.getLayoutTransition();

		transition.enableTransitionType(LayoutTransition.CHANGING);

		// The first full refresh is handed to ThreadEx with zero delay and then goes through the
		// Debouncer, not inline.
		ThreadEx.runOnUIThread(() -> reloadData.execute(), 0L);
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Refreshes before showing so stale labels are not displayed.
		if (visibility == VISIBLE)
		{
			reloadData();
		}
		requestedVisibility = visibility;
		super.setVisibility(visibility);
	}

	/**
	 * Does nothing when no instance exists or it has been collected.
	 */
	public static void showTemporarilyA(boolean visible)
	{
		DebugView instance = getInstance();
		if (instance != null)
		{
			instance.showTemporarily(visible);
		}
	}

	public void showTemporarily(boolean visible)
	{
		// Acts only while the view was not explicitly made VISIBLE, so a temporary hide never
		// overrides an explicit show; calling super keeps requestedVisibility at the explicit
		// choice.
		if (requestedVisibility != VISIBLE)
		{
			if (visible)
			{
				super.setVisibility(VISIBLE);
			}
			else
			{
				super.setVisibility(GONE);
			}
		}
	}

	@Override
	public void reloadData()
	{
		// Any failure aborts the rest of the refresh and is logged, so later labels keep their old
		// values.
		try
		{
			if (lblRevision != null)
			{
				lblRevision.setText(String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
			}

			if (lblId != null)
			{
				lblId.setText(PLCredentials.getPelnoRoID());
			}

			if (lblSuffix != null)
			{
				// Takes the last 4 characters of the ID via StringEx.getSuffix, splits them with
				// StringEx.split(..., 2) and joins the pieces with "-"; an empty suffix is shown
				// as is.
				String pl1ayippSuffix = StringEx.getSuffix(PLCredentials.getPelnoRoID(), 4);
				if (!StringUtils.isEmpty(pl1ayippSuffix))
				{
					pl1ayippSuffix = StringUtils.join(StringEx.split(pl1ayippSuffix, 2), "-");
				}
				lblSuffix.setText(pl1ayippSuffix);
			}

			reloadPlace();
			reloadUnitType();
			reloadUnitName();

			// Each listener is registered only on the first reload where its field is still null,
			// so repeated reloads do not stack duplicates; the config listener refreshes just the
			// unit type.
			if (configListener == null)
			{
				configListener = PLConfig.getInstance().OnChangedListenersOnUI.add(configReader -> reloadUnitType());
			}

			if (statusListener == null)
			{
				statusListener = new StatusListener();
				statusListener.OnChangedListenersOnUI.add(listener -> reloadStatus.execute());
				statusListener.start();
			}

			if (dataAvailableListener == null)
			{
				dataAvailableListener = job -> reloadData.execute();
				PLSyncJob.OnDataAvailableListenersOnUI.add(dataAvailableListener);
			}

			reloadStatus();
			reloadMessage();
			reloadPosition();
			// Runs near the end, so after each full reload visibility follows PLDebugService.get()
			// and replaces any temporary show or hide.
			reloadVisibility();
			reloadColor();
			reloadAlpha();
			reloadRealm();
		}
		catch (Exception e)
		{
			Log.e(TAG, "reloadData failed", e);
		}
	}

	private void reloadUnitType()
	{
		String unitTypeName;
		// Falls back to the UNKNOWN constant's name when no unit type is set.
		if (!UnitTypeConstants.isEmpty(UnitTypeConstants.getUnitType()))
		{
			unitTypeName = UnitTypeConstants.getTitle(UnitTypeConstants.getUnitType());
		}
		else
		{
			unitTypeName = UnitTypeConstants.UNKNOWN.name;
		}

		lblUnitType.setText(unitTypeName);
	}

	private void reloadRealm()
	{
		String realm = PLResponse.getRealm(PLResponse.getInstance());
		// Shows "-" rather than a blank label for a missing or empty realm.
		if (StringUtils.isEmpty(realm))
		{
			realm = "-";
		}
		lblRealm.setText(realm);
	}

	private void reloadUnitName()
	{
		String unitName = getUnitName();
		lblUnitName.setText(unitName);
	}

	private void reloadPlace()
	{
		// The whole place row is hidden while the status list contains this marker string.
		if (ListsEx.contains(StatusListener.getValue(), "BrowserStack"))
		{
			vwPlace.setVisibility(GONE);
		}
		else
		{
			vwPlace.setVisibility(VISIBLE);
		}

		// A temporarily placed unit hides the company, channel and location rows without updating
		// their text; otherwise each row is shown only when its ID is non-zero.
		if (isPlacedTemporarily())
		{
			vwCompany.setVisibility(GONE);
			vwChannel.setVisibility(GONE);
			vwLocation.setVisibility(GONE);
		}
		else
		{
			lblChannel.setText(String.valueOf(getChannelID()));
			lblLocation.setText(String.valueOf(getRegionID()));
			lblCompany.setText(String.valueOf(getCompanyID()));
			vwCompany.setVisibility(getCompanyID() != 0 ? VISIBLE : GONE);
			vwLocation.setVisibility(getRegionID() != 0 ? VISIBLE : GONE);
			vwChannel.setVisibility(getChannelID() != 0 ? VISIBLE : GONE);

		}
	}

	private void reloadMessage()
	{
		String message;
		// Combines both messages as "first [second]", e.g. "Syncing" and "3/10" give "Syncing
		// [3/10]"; if only one is present, that one is used, and with none the label is hidden.
		if (!StringEx.isEmpty(PLDebugService.getMessage()) && !StringEx.isEmpty(PLDebugService.getMessage2()))
		{
			message = StringUtils.trim(String.format("%s [%s]", PLDebugService.getMessage(), PLDebugService.getMessage2()));
		}
		else if (!StringEx.isEmpty(PLDebugService.getMessage()))
		{
			message = StringUtils.trim(PLDebugService.getMessage());
		}
		else if (!StringEx.isEmpty(PLDebugService.getMessage2()))
		{
			message = StringUtils.trim(PLDebugService.getMessage2());
		}
		else
		{
			message = null;
		}
		lblMessage.setText(message);
		lblMessage.setVisibility(StringUtils.isEmpty(message) ? GONE : VISIBLE);
		// Raised so the message draws above its siblings.
		lblMessage.bringToFront();
	}

	private void reloadVisibility()
	{
		// Shown or hidden purely by PLDebugService.get(), then raised above siblings in its
		// parent.
		super.setVisibility(PLDebugService.get() ? VISIBLE : GONE);
		super.bringToFront();
	}

	/**
	 * Returns the first match in this order: a parseable configured color, the busy color while
	 * isBusy() reports true, the devel color for a realm containing "devel", and otherwise the
	 * default; exceptions in each check are swallowed so a bad value falls through.
	 */
	private int getColor()
	{
		try
		{
			if (!StringUtils.isEmpty(PLDebugService.getColor()))
			{
				return Color.parseColor(PLDebugService.getColor());
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			if (PLBrowserStackView.isBusy())
			{
				return getResources().getColor(R.color.BrowserStackColor);
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			// The devel color is skipped when the configured color text contains "red"; e.g.
			// "darkred" fails parseColor above and, with a devel realm, still falls through to the
			// default color.
			if (StringUtils.containsIgnoreCase(PLResponse.getRealm(PLResponse.getInstance()), "devel") && !StringUtils.containsIgnoreCase(PLDebugService.getColor(), "red"))
			{
				return getResources().getColor(R.color.DevelDebugBackgroundColor);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return getResources().getColor(R.color.DebugBackgroundColor);
	}

	private void reloadColor()
	{
		vwDebugContainer.setBackgroundColor(getColor());
	}

	private void reloadAlpha()
	{
		// Divides the service alpha by 255, e.g. 128 gives about 0.50; a result of 0 leaves the
		// container's current alpha untouched rather than making it invisible.
		float alpha = PLDebugService.getAlpha() / 255F;
		if (alpha != 0F)
		{
			vwDebugContainer.setAlpha(alpha);
		}
	}

	protected void reloadStatus()
	{
		List<String> status = StatusListener.getValue();
		// A null or empty status list shows the idle string; otherwise the entries are joined with
		// ", ".
		if (CollectionsEx.isEmpty(status))
		{
			lblStatuses.setText(getString(R.string.LogStatusesIdle));
		}
		else
		{
			lblStatuses.setText(StringUtils.join(status, ", "));
		}
	}

	private String getUnitName()
	{
		// Reads the current application data first and falls back to the last saved sync data when
		// the name is empty; the ID getters below do the same, with 0 as the missing value.
		String unitName = PLResponse.getUnitName(ApplicationEx.getInstance().getData());
		if (StringUtils.isEmpty(unitName))
		{
			unitName = PLResponse.getUnitName(PLSyncJob.getLastSavedData(false));
		}
		return unitName;
	}

	private boolean isPlacedTemporarily()
	{
		return PLResponse.isPlacedTemporarily(ApplicationEx.getInstance().getData());
	}

	private int getChannelID()
	{
		int channelID = PLResponse.getChannelID(ApplicationEx.getInstance().getData());
		if (channelID == 0)
		{
			channelID = PLResponse.getChannelID(PLSyncJob.getLastSavedData(false));
		}
		return channelID;
	}

	private int getRegionID()
	{
		int regionID = PLResponse.getRegionID(ApplicationEx.getInstance().getData());
		if (regionID == 0)
		{
			regionID = PLResponse.getRegionID(PLSyncJob.getLastSavedData(false));
		}
		return regionID;
	}

	private int getCompanyID()
	{
		int companyID = PLResponse.getCompanyID(ApplicationEx.getInstance().getData());
		if (companyID == 0)
		{
			companyID = PLResponse.getCompanyID(PLSyncJob.getLastSavedData(false));
		}
		return companyID;
	}

	private void onTick()
	{
		reloadPosition();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Skips positioning until onInflate has set the container, since reloadPosition reads its
		// layout params.
		if (vwDebugContainer != null)
		{
			onTick();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Stops the tick chain so that no position updates are posted for a detached view.
		ThreadEx.removeCallbacks(onTickRunnable);
		super.onDetachedFromWindow();
	}

	private void reloadPosition()
	{
		// Cancels any pending tick first, so calls from reloadData, a click or the tick itself do
		// not queue extra ticks.
		ThreadEx.removeCallbacks(onTickRunnable);

		DateComponents now = DateComponents.createFromDate(new Date());
		PLDebugService.PositionConstants position = PLDebugService.getPosition();
		if (position == null)
		{
			// A missing position is treated as AUTO.
			position = PLDebugService.PositionConstants.AUTO;
		}
		int gravity = Gravity.TOP;
		switch (position)
		{
			case TOP:
				break;
			case BOTTOM:
				gravity = Gravity.BOTTOM;
				break;
			default:
			{
				// Alternates between top and bottom every minute; a click swaps the two
				boolean top = now.minute % 2 == 0;
				// Example: at minute 7 the panel sits at the bottom, or at the top once reversed.
				if (reversed)
				{
					top = !top;
				}
				gravity = top ? Gravity.TOP : Gravity.BOTTOM;
			}
		}
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vwDebugContainer.getLayoutParams();
		params.gravity = gravity;
		vwDebugContainer.setLayoutParams(params);
		// Reschedules itself for the delay DateEx computes from now to the next minute boundary,
		// so AUTO flips as the minute changes.
		ThreadEx.runOnUIThread(onTickRunnable, DateEx.getDurationUntilNextMinuteBoundary(now));
	}

	public static DebugView getInstance()
	{
		return instance != null ? instance.get() : null;
	}

	private void startAndroidSettingsActivity()
	{
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		// NEW_TASK is required because the activity is started from the application context, not
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ApplicationEx.getInstance().startActivity(intent);
	}

	@Override
	public boolean isOpaque()
	{
		// Declared non-opaque so views behind the translucent panel are still drawn.
		return false;
	}

	@Override
	public boolean hasOverlappingRendering()
	{
		// Returning false lets alpha apply without an offscreen layer.
		return false;
	}
}
